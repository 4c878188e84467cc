/*
 * Shows the user's bound bank card from stored preferences, or an add-card panel when no card
 * number is stored. With a card, it fills the number, bank name and icon from the stored bank
 * number, then fetches that bank's single-withdrawal limit and shows it in units of ten thousand.
 * Clicks go back, dial the service line, or route the add button to bank binding when "authed" is
 * stored as "true", and otherwise to identity verification. Both add routes finish this screen.
 */
package com.raltavel.natives.aim.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.BankUtil;
import com.raltavel.natives.aim.util.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class aimMyBankCardAcitivity extends BaseActivity{
	/**
	 * Set in initLayout and read in initViews, so initLayout has to run first.
	 */
	private Context context;
	@Override
	public void initLayout() {
		setContentView(R.layout.aim_my_bankcard);
		context = this;
	}
	
	@Override
	public void initViews() {
		findViewById(R.id.btn_bankcard_back).setOnClickListener(this);	
		findViewById(R.id.tv_customer).setOnClickListener(this);
		// An empty stored value is the only sign that no card is bound.
		String cardNo = PrefsStore.getStringOrDefault("cardNo", "", context);
		try {
			if("".equals(cardNo)){
				findViewById(R.id.noCard).setVisibility(View.VISIBLE);
				findViewById(R.id.existCard).setVisibility(View.GONE);
				// The add button gets its listener only in this branch, so its click case is
				// reached only when no card is stored.
				findViewById(R.id.add).setOnClickListener(this);
			}else{
				findViewById(R.id.noCard).setVisibility(View.GONE);
				findViewById(R.id.existCard).setVisibility(View.VISIBLE);
				
				ImageView bankLogo = (ImageView) findViewById(R.id.bank_icon);
				TextView bankName = (TextView) findViewById(R.id.bankName);
				TextView bankCardNum = (TextView) findViewById(R.id.cardNo);
				// The full stored number is shown here, unlike the last-four display on the
				// withdraw screen.
				bankCardNum.setText(cardNo);
				String bankNo = PrefsStore.getStringOrDefault("bankNo", "", context);
				bankName.setText(BankUtil.getBankName(bankNo, context));
				BankUtil.setBankIcon(bankNo,bankLogo);
				
				// The limit is fetched only when a card is stored.
				loadCardLimit(bankNo);
			}
		} catch (Exception e) {
		}
			
	}

	@Override
	public void doEvent() {	
	}

	private void loadCardLimit(final String bankNo){
		// A network type of 0 shows the offline dialog and skips the request.
		if(ApiClient.getNetworkType(context)==0){
            new NetErrorDialog(context).showThenDismiss();
        }else {
            String url = ApiEndpoints.bankByNoUrl(bankNo);
            ApiClient.getInstance(context).get(url, new ApiClient.ResponseCallback() {

                @Override
                public void onSuccess(JSONObject result) {
                    AppLog.info("AbsSupportActivity", "AAA RESULT: " + result);
                    try {
                        // "data" and the limit are read before the error code, so a response
                        // missing them goes straight to the generic toast instead of the server
                        // message.
                        JSONObject jsonData = result.getJSONObject("data");
                        String limit = jsonData.getString("oneUpperLimitOut");
                        int resultCode = result.getInt("error");
                        if (resultCode == 0) {
                            if(!"".equals(limit)){
                                TextView limitOut = (TextView) findViewById(R.id.LimitOut);
                                Double limitValue = Double.valueOf(limit);
                                if (limitValue > 1) {
                                	// Shown in units of ten thousand
                                	int amount = limitValue.intValue() / 10000;
                                    String limitText = amount + "万";
                                    limitOut.setText(limitText);
                                } else {
                                	// INVISIBLE, so the space stays reserved.
                                	limitOut.setVisibility(View.INVISIBLE);
                                }
                            }
                        } else {
                            showToast(result.getString("message"));
                        }
                    } catch (JSONException e) {
                        showToast("获取银行信息不成功");
                    }
                }

                @Override
                public void onFailure(String errString) {
                	// context is this activity, so the cast holds. The generic toast appears only
                	// when errString is not valid JSON.
                	showRequestError((BaseActivity)context,errString);
                    try {
                        @SuppressWarnings("unused")
                        JSONObject result = new JSONObject(errString);
                    } catch (JSONException e2) {
                        showToast("获取银行信息不成功");
                    }
                }

            });
        }
    }
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
        if (id == R.id.btn_bankcard_back) {
        	setResult(RESULT_OK);
            aimMyBankCardAcitivity.this.finish();
		}else if(id == R.id.tv_customer){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			// ACTION_CALL dials the configured service number directly rather than opening the
			// dialer.
			intent.setData(Uri.parse("tel:" + getString(R.string.aim_common_service_number)));
			startActivity(intent);
		}else if(id == R.id.add){
			// The stored flag is compared as the string "true", with the default "" for users
			// never authenticated.
			String authed = PrefsStore.getStringOrDefault("authed", "", context);
			if(authed.equals("true")){
				Intent intent = new Intent();
				intent.setClass(context, AimBindBankActivity.class);
				startActivity(intent);
				finish();
			}else{
				Intent intent = new Intent();
				intent.setClass(context, AimIDVerifyActivity.class);
				// The extra is the string "true", not a boolean.
				intent.putExtra("addCard", "true");
				startActivity(intent);
				finish();
			}
		}
		
	}
}
