/*
 * Maps a bank code to a display name and a colored round icon through a case-insensitive linear
 * search of a fixed table. It also reads the bound card number from PrefsStore to produce its last
 * four digits and a formatted label. Unknown codes fall back to the code itself for the name and
 * to gray for the icon.
 */
package com.raltavel.natives.aim.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.raltavel.natives.aim.R;

/**
 * 银行卡显示：由银行代码（bankNo）得到银行名称和图标，由 PrefsStore 里的 "cardNo" 得到卡号尾号。
 */
public class BankUtil {

	/** 银行代码、名称、图标底色 */
	private static final String[][] BANKS = {
			{"ICBC", "工商银行", "#C7000B"},
			{"CCB", "建设银行", "#0066B3"},
			{"ABC", "农业银行", "#009A61"},
			{"BOC", "中国银行", "#B81C22"},
			{"CMB", "招商银行", "#D7000F"},
			{"COMM", "交通银行", "#1D2088"},
			{"PSBC", "邮储银行", "#007F3D"},
			{"CIB", "兴业银行", "#004B97"},
			{"CMBC", "民生银行", "#00A0E9"},
			{"CEB", "光大银行", "#6A1B7F"},
			{"CITIC", "中信银行", "#E60012"},
			{"SPDB", "浦发银行", "#00305F"},
			{"GDB", "广发银行", "#E60012"},
			{"PAB", "平安银行", "#F36F21"},
			{"HXB", "华夏银行", "#D7000F"},
	};

	/**
	 * equalsIgnoreCase is called on the table entry, so a null bankNo matches no row and returns
	 * null without throwing. "icbc" finds the ICBC row.
	 */
	private static String[] find(String bankNo) {
		for (String[] bank : BANKS) {
			if (bank[0].equalsIgnoreCase(bankNo)) {
				return bank;
			}
		}
		return null;
	}

	/** 银行名称；代码不认识时返回代码本身 */
	public static String getBankName(String bankNo, Context context) {
		String[] bank = find(bankNo);
		// A null code gives an empty name, and an unknown code such as "XYZ" is returned
		// unchanged.
		return bank == null ? (bankNo == null ? "" : bankNo) : bank[1];
	}

	/** 银行图标：银行底色的圆点；代码不认识时为灰色 */
	public static void setBankIcon(String bankNo, ImageView view) {
		String[] bank = find(bankNo);
		GradientDrawable icon = new GradientDrawable();
		icon.setShape(GradientDrawable.OVAL);
		icon.setColor(bank == null ? Color.GRAY : Color.parseColor(bank[2]));
		view.setImageDrawable(icon);
	}

	/** 已绑定卡号的后四位（卡号不足四位时为整个卡号） */
	public static String getCardTailDigits(Context context) {
		String cardNo = PrefsStore.getString("cardNo", context);
		// Taking the last four characters turns "6222021234567890" into "7890", while "123" stays
		// "123".
		return cardNo.length() > 4 ? cardNo.substring(cardNo.length() - 4) : cardNo;
	}

	/** “尾号1234” */
	public static String getCardTailText(Context context) {
		// The string resource formats the tail digits into the displayed label.
		return context.getString(R.string.aim_drawer_tailnum, getCardTailDigits(context));
	}
}
