package com.raltavel.natives.aim.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ByteLengthWatcher implements TextWatcher {
	/*
	 * This class watches the input field and ensures that the text length
	 * does not exceed a given length. It also shows the button only while
	 * the field is not empty and keeps an optional counter view up to date.
	 */

	private EditText editText = null;
	private Button button = null;
	private TextView counterView = null;
	private int maxLength = 0;

	/**
	 * Reset and recomputed by every countLength call. updateCounter reads the value left by the
	 * last count.
	 */
	private boolean wideCharSeen = false;
	private boolean countChars = false;

	// to count characters or bytes. If it is true, text length is counted by character.
	
	public ByteLengthWatcher(EditText editText, Button button) {
		this.editText = editText;
		this.button = button;
		this.counterView = null;
		this.maxLength = 0;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (editText.length() != 0) {
			if (button != null)
				button.setVisibility(View.VISIBLE);
		} else {
			if (button != null)
				button.setVisibility(View.GONE);
		}

		if (maxLength > 0) {
			int selEnd = editText.getSelectionEnd();
			// Detached while deleting, so the deletions below do not re-enter afterTextChanged.
			editText.removeTextChangedListener(this);
			// Removes characters just before the cursor until the text fits. If the cursor reaches
			// the start, it stops even when the text is still too long.
			while (countLength(s.toString()) > maxLength && selEnd > 0) {
				s.delete(selEnd - 1, selEnd);
				selEnd--;
			}
			editText.setSelection(selEnd);
			editText.addTextChangedListener(this);

			updateCounter();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		return;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		return;
	}

	private int countLength(CharSequence text) {
		/*
		 * Counts the length of this text by counting bytes rather than
		 * characters.
		 * 
		 * If a wide character is found, all characters are counted as 2 bytes,
		 * even if they appear before the wide character. Once a wide character
		 * has been found, all subsequent characters are counted as two bytes.
		 * A character counts as wide unless it lies between 1 and 126.
		 * 
		 * If countChars is true, CharSequence length is just counted normally.
		 */

		int accum = 0;
		wideCharSeen = false;

		if (!countChars) {
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				// Only '\0' and chars from 0x7f up count as wide. Example: "ab" = 2, while "ab中" =
				// 2*2 + 2 = 6.
				if (c <= 0 || c >= 0x7f) {
					if (!wideCharSeen) {
						accum *= 2;
						wideCharSeen = true;
					}
					accum += 2;
				} else {
					accum += wideCharSeen ? 2 : 1;
				}
			}
		} else {
			accum = text.length();
		}

		return accum;
	}

	private void updateCounter() {
		if (counterView != null) {
			// Once a wide char is seen, the limit is shown halved, since each char then costs 2.
			// For example, max 20 shows "/10". The count shown is in chars.
			if (wideCharSeen && !countChars)
				counterView.setText(editText.getText().toString().length() + "/" + maxLength / 2);
			else
				counterView.setText(editText.getText().toString().length() + "/" + maxLength);
		}
	}

	public void setMaxLength(int max) {
		this.maxLength = max;
	}

	public void setMaxCharLength(int max) {
		this.maxLength = max;
		// countChars stays true, even after a later setMaxLength call.
		countChars = true;
	}

	public void setCounterView(TextView tv) {
		this.counterView = tv;
		updateCounter();
	}
}
