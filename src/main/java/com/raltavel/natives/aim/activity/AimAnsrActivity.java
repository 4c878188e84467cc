/*
 * Shows one question and its answer, chosen by the int "index" intent extra. showQa maps each
 * index from 0 to 27 to a pair of string resources: 0–5 the aim_ques_account_* pairs, 6–7 psw, 8–9
 * card, 10–13 charge, 14–17 withdraw, 18–23 invest and 24–27 benefit. With no extra, or with any
 * other index, both views keep what the layout gives them. The only click handled is the back
 * button, which returns RESULT_OK.
 */
package com.raltavel.natives.aim.activity;

import android.view.View;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.ui.AutoSplitTextView;

/**
 * 答案详情
 * 
 * Class: com.raltavel.natives.aim.activity.AimAnsrActivity
 */
public class AimAnsrActivity extends BaseActivity {
	private BaseActivity baseActivity;
	private TextView titleView;
	private AutoSplitTextView descView;

	@Override
	public void initLayout() {
		baseActivity = this;
		setContentView(R.layout.aim_activity_ansr);
	}

	@Override
	public void initViews() {
		titleView = (TextView) findViewById(R.id.tv_ansr_title);
		descView = (AutoSplitTextView) findViewById(R.id.ast_ansr_desc);

		View btn_ansr_back = findViewById(R.id.btn_ansr_back);
		btn_ansr_back.setOnClickListener(this);
	}

	@Override
	public void doEvent() {
		// -1 is the default when the extra is absent; in that case showQa is not called at all.
		int index = getIntent().getIntExtra("index", -1);
		if (index != -1) {
			showQa(index);
		}
	}

	/**
	 * Each case sets the title and the answer text from the matching pair of resources. For
	 * example, index 9 shows aim_ques_card_1 with aim_ansr_card_1, and index 14 shows
	 * aim_ques_withdraw_0 with aim_ansr_withdraw_0. Callers must send the extra as an int, because
	 * getIntExtra reads no other type.
	 */
	private void showQa(int index) {
		switch (index) {
		case 0:

			titleView.setText(R.string.aim_ques_account_0);
			descView.setText(R.string.aim_ansr_account_0);

			break;
		case 1:

			titleView.setText(R.string.aim_ques_account_1);
			descView.setText(R.string.aim_ansr_account_1);

			break;
		case 2:

			titleView.setText(R.string.aim_ques_account_2);
			descView.setText(R.string.aim_ansr_account_2);

			break;
		case 3:

			titleView.setText(R.string.aim_ques_account_3);
			descView.setText(R.string.aim_ansr_account_3);

			break;
		case 4:

			titleView.setText(R.string.aim_ques_account_4);
			descView.setText(R.string.aim_ansr_account_4);

			break;
		case 5:

			titleView.setText(R.string.aim_ques_account_5);
			descView.setText(R.string.aim_ansr_account_5);

			break;
		case 6:

			titleView.setText(R.string.aim_ques_psw_0);
			descView.setText(R.string.aim_ansr_psw_0);

			break;
		case 7:

			titleView.setText(R.string.aim_ques_psw_1);
			descView.setText(R.string.aim_ansr_psw_1);

			break;
		case 8:

			titleView.setText(R.string.aim_ques_card_0);
			descView.setText(R.string.aim_ansr_card_0);

			break;
		case 9:

			titleView.setText(R.string.aim_ques_card_1);
			descView.setText(R.string.aim_ansr_card_1);

			break;
		case 10:

			titleView.setText(R.string.aim_ques_charge_0);
			descView.setText(R.string.aim_ansr_charge_0);

			break;
		case 11:

			titleView.setText(R.string.aim_ques_charge_1);
			descView.setText(R.string.aim_ansr_charge_1);

			break;
		case 12:

			titleView.setText(R.string.aim_ques_charge_2);
			descView.setText(R.string.aim_ansr_charge_2);

			break;
		case 13:

			titleView.setText(R.string.aim_ques_charge_3);
			descView.setText(R.string.aim_ansr_charge_3);

			break;
		case 14:

			titleView.setText(R.string.aim_ques_withdraw_0);
			descView.setText(R.string.aim_ansr_withdraw_0);

			break;
		case 15:

			titleView.setText(R.string.aim_ques_withdraw_1);
			descView.setText(R.string.aim_ansr_withdraw_1);
			break;

		case 16:

			titleView.setText(R.string.aim_ques_withdraw_2);
			descView.setText(R.string.aim_ansr_withdraw_2);
			break;

		case 17:

			titleView.setText(R.string.aim_ques_withdraw_3);
			descView.setText(R.string.aim_ansr_withdraw_3);
			break;
		case 18:

			titleView.setText(R.string.aim_ques_invest_0);
			descView.setText(R.string.aim_ansr_invest_0);
			break;
		case 19:

			titleView.setText(R.string.aim_ques_invest_1);
			descView.setText(R.string.aim_ansr_invest_1);
			break;
		case 20:

			titleView.setText(R.string.aim_ques_invest_2);
			descView.setText(R.string.aim_ansr_invest_2);
			break;
		case 21:

			titleView.setText(R.string.aim_ques_invest_3);
			descView.setText(R.string.aim_ansr_invest_3);
			break;

		case 22:

			titleView.setText(R.string.aim_ques_invest_4);
			descView.setText(R.string.aim_ansr_invest_4);
			break;

		case 23:

			titleView.setText(R.string.aim_ques_invest_5);
			descView.setText(R.string.aim_ansr_invest_5);
			break;

		case 24:

			titleView.setText(R.string.aim_ques_benefit_0);
			descView.setText(R.string.aim_ansr_benefit_0);
			break;

		case 25:

			titleView.setText(R.string.aim_ques_benefit_1);
			descView.setText(R.string.aim_ansr_benefit_1);
			break;

		case 26:

			titleView.setText(R.string.aim_ques_benefit_2);
			descView.setText(R.string.aim_ansr_benefit_2);
			break;

		case 27:

			titleView.setText(R.string.aim_ques_benefit_3);
			descView.setText(R.string.aim_ansr_benefit_3);
			break;

		// Indices below 0 or above 27 fall through here, so neither view is changed.
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Returns RESULT_OK before finishing, so a caller waiting for a result sees success.
		if (v.getId() == R.id.btn_ansr_back) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
