/*
 * Runs the payment screen for one order. It reads the order amount, trade serial number and any
 * offered point or red-packet deduction from the launching intent, then splits what is left of the
 * amount between the account balance and a bank card. When balance use is on, mOrderAmount minus
 * mDeduAmount is covered first by CommonData.available and the card takes the rest; balanceUsed,
 * balanceNotUsed, actualPayCalculate, saveAccountInfo and the point toggle in onClick each
 * recompute that split into mBalancePayAmount and mBankPayAmount. Paying fetches a salt for the
 * stored cellphone, hashes the entered password with it, posts the split, and hands the outcome to
 * AimPayResultActivity. A countdown built from the order detail's ttl disables the confirm button
 * when it runs out, and leaving the screen cancels it.
 */
package com.raltavel.natives.aim.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.ui.TradePswDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.BankUtil;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AimPayActivity extends BaseActivity implements View.OnClickListener{
	public static final String TAG = "AimPayActivity";
	/**
	 * Set to this instance in initLayout and used as the Context for dialogs, prefs, intents and
	 * API calls; it is null until initLayout has run.
	 */
	private BaseActivity activity;
	private ImageView iv_pay_option;	
	private Button btn_pay_confirm;
	private TextView tv_order_amount, tv_pay_actual_amount, tv_pay_balance_desc;
	private ImageView iv_pay_bank_icon;
	private TextView tv_pay_bankname, tv_pay_bank_tail, tv_ttl_1, tv_ttl_2, tv_ttl_3;
	private FrameLayout fl_balance;
	private ImageView iv_balance_select,iv_point_select,iv_redpacket_select;
	private FrameLayout fl_point,fl_redpacket;
	
	private TextView tv_point_desc,tv_dedu_point,tv_redpacket_desc,tv_redpacket_amount;
    private RelativeLayout rl_point,rl_redpacket;
	
	private TradePswDialog pswDialog;
	
	/**
	 * Created only when the order detail request succeeds, so it stays null if that request fails
	 * or is never made; the confirm path and cancelAndFinish check for null.
	 */
	private PayCountdownTimer timer;
	
	/**
	 * redAmount and redAssetId come from the intent or from the red-packet picker and go into the
	 * pay request as given; assetCode and assetPolicy are only forwarded to the point picker.
	 */
	private String redAmount, redAssetId, assetCode, assetPolicy;
	
	@Override
	public void initLayout() {
		activity = this;
		setContentView(R.layout.aim_activity_pay);
	}

	@Override
	public void initViews() {
		// Every clickable view registers this activity as its listener, so all taps go through the
		// id checks in onClick.
		findViewById(R.id.btn_pay_back).setOnClickListener(this);		
		btn_pay_confirm = (Button) findViewById(R.id.btn_pay_confirm);
		btn_pay_confirm.setOnClickListener(this);
		findViewById(R.id.rl_pay_option).setOnClickListener(this);
		findViewById(R.id.tv_pay_deal).setOnClickListener(this);		
		iv_pay_option = (ImageView)findViewById(R.id.iv_pay_option_select);
		tv_order_amount = (TextView)findViewById(R.id.tv_order_amount);
		tv_pay_actual_amount = (TextView)findViewById(R.id.tv_pay_actual_amount);
		tv_pay_balance_desc = (TextView)findViewById(R.id.tv_pay_balance_desc);

		iv_pay_bank_icon = (ImageView)findViewById(R.id.iv_pay_bank_icon);
		tv_pay_bankname = (TextView)findViewById(R.id.tv_pay_bankname);
		findViewById(R.id.rl_bank_pay).setOnClickListener(this);
		tv_pay_bank_tail = (TextView)findViewById(R.id.tv_pay_bank_tail);
		
		tv_ttl_1 = (TextView)findViewById(R.id.tv_ttl_1);
		tv_ttl_2 = (TextView)findViewById(R.id.tv_ttl_2);
		tv_ttl_3 = (TextView)findViewById(R.id.tv_ttl_3);
		
		fl_balance = (FrameLayout)findViewById(R.id.fl_balance);
		fl_balance.setOnClickListener(this);
		
		iv_balance_select = (ImageView)findViewById(R.id.iv_balance_select);	
		

		tv_point_desc = (TextView)findViewById(R.id.tv_point_desc);
		rl_point = (RelativeLayout) findViewById(R.id.rl_point);
		rl_point.setOnClickListener(this);
		tv_dedu_point  = (TextView)findViewById(R.id.tv_dedu_point);
		fl_point = (FrameLayout)findViewById(R.id.fl_point);		
		fl_point.setOnClickListener(this);		
		iv_point_select = (ImageView)findViewById(R.id.iv_point_select);
		
		tv_redpacket_desc = (TextView)findViewById(R.id.tv_redpacket_desc);
		rl_redpacket = (RelativeLayout)findViewById(R.id.rl_redpacket);
		rl_redpacket.setOnClickListener(this);
		tv_redpacket_amount = (TextView)findViewById(R.id.tv_redpacket_amount);
		fl_redpacket = (FrameLayout)findViewById(R.id.fl_redpacket);		
		fl_redpacket.setOnClickListener(this);		
		iv_redpacket_select = (ImageView)findViewById(R.id.iv_redpacket_select);

	}

	@Override
	public void doEvent() {
		mTradeSerialNo = getIntent().getStringExtra("tradeSerialNo");

		String amountStr = getIntent().getStringExtra("amount");
		// parseDouble throws on a null or non-numeric value, so the launching intent must carry
		// "amount" as a numeric string.
		mOrderAmount = Double.parseDouble(amountStr);
		AppLog.info(TAG, "000 mOrderAmount: " + mOrderAmount);
		
		mProductName = getIntent().getStringExtra("productName");
		mProductId = getIntent().getStringExtra("productId");
		mOrderNo = getIntent().getStringExtra("orderNo");
		// -1 marks that no order index was passed, and it is then left out of both result intents.
		mOrderIndex = getIntent().getIntExtra("orderIndex", -1);		
		

		boolean hasPoint = getIntent().getBooleanExtra("hasPoint", false);
		pointAmount = getIntent().getStringExtra("pointAmount");
		assetCode = getIntent().getStringExtra("assetCode");
		assetPolicy = getIntent().getStringExtra("assetPolicy");
		AppLog.info(TAG, "AAA mAssetPolicy: " + assetPolicy);
		AppLog.info(TAG, "AAA mMaxDeduPoints: " + assetCode);
		AppLog.info(TAG, "AAA mMaxDeduAmount: " + pointAmount);
		
		// With no points offered, the row is greyed and both of its click targets are disabled, so
		// neither can open the point picker.
		if(!hasPoint) {
			rl_point.setBackgroundResource(R.color.aim_height_gray_bg);			
			rl_point.setEnabled(false);
			fl_point.setEnabled(false);
			tv_point_desc.setTextColor(getResources().getColor(R.color.aim_hint_color));
		} else {
			fl_point.setEnabled(true);
			rl_point.setEnabled(true);	
			// Points start switched on whenever they are offered, even when pointAmount is empty;
			// in that case mDeduAmount stays 0.
			usePoint = true;

			if(!SystemUtils.isNullOrEmpty(pointAmount)) {
				mDeduAmount = Double.parseDouble(pointAmount);				
				iv_point_select.setVisibility(View.VISIBLE);
				// Computes with CommonData.available as it stands at this point, because
				// loadMyFinance is only called further down; parseDouble needs that value to be a
				// number.
				actualPayCalculate();
			}
			// The deduction label is filled from assetCode and pointAmount whether or not
			// pointAmount was empty.
			tv_dedu_point.setText(getString(R.string.aim_deduction_point, assetCode, pointAmount));
			
		}
				
		boolean hasRedPacket = getIntent().getBooleanExtra("hasRedPacket", false);
		if(!hasRedPacket) {
			rl_redpacket.setBackgroundResource(R.color.aim_height_gray_bg);			
			rl_redpacket.setEnabled(false);
			fl_redpacket.setEnabled(false);
			tv_redpacket_desc.setTextColor(getResources().getColor(R.color.aim_hint_color));
		} else {
			// The red packet is preselected from the intent's ids; unlike points, it never enters
			// the balance/card split.
			useRedPacket = true;
			redAssetId = getIntent().getStringExtra("redAssetId");
			redAmount = getIntent().getStringExtra("redAmount");			
			tv_redpacket_amount.setText(getString(R.string.aim_common_amount_yuan, redAmount));
			iv_redpacket_select.setVisibility(View.VISIBLE);
			fl_redpacket.setEnabled(true);
			rl_redpacket.setEnabled(true);				
		}
		
		
		AppLog.info(TAG, "AAA amountStr: " + amountStr);
		AppLog.info(TAG, "AAA amount format: " + String.format("%.02f", mOrderAmount));
		AppLog.info(TAG, "AAA AimPayActivity,mTradeSerialNo: " + mTradeSerialNo);
		AppLog.info(TAG, "AAA AimPayActivity,mOrderNo: " + mOrderNo);
		// "%.02f" rounds to two decimals, so an order amount of 1234.5 shows as "1234.50".
		String total = getString(R.string.aim_common_amount_yuan, String.format("%.02f", mOrderAmount));
		tv_order_amount.setText(total);		

		// loadMyFinance is inherited; saveAccountInfo below is the override in this class that
		// stores the balance and applies it to the split.
		loadMyFinance();	
		// An empty "bankNo" in PrefsStore means no card is bound: the row shows the add-card
		// prompt, and confirm opens binding instead of paying.
		mBankNo = PrefsStore.getString("bankNo", activity);
    	BankUtil.setBankIcon(mBankNo, iv_pay_bank_icon);			
    	if(SystemUtils.isNullOrEmpty(mBankNo)) {
    		tv_pay_bankname.setText(R.string.aim_pay_bankcard);
    		tv_pay_bank_tail.setText(R.string.aim_pay_addcard);
    	} else {
    		tv_pay_bankname.setText(BankUtil.getBankName(mBankNo, activity));
    		String bankStr = getString(R.string.aim_product_pay_tail, BankUtil.getCardTailDigits(activity));
    		tv_pay_bank_tail.setText(bankStr);
    	}
		// The order detail supplies the ttl that starts the payment countdown.
		requestOrder();
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.info(TAG, "onResume ");
}


	
	@Override
	protected void saveAccountInfo(JSONObject json){
		// optInt returns 0 when "error" is absent, so a response without that key takes the
		// success branch.
		int errorCode = json.optInt("error");
		if(errorCode == 0) {
			JSONObject resultObj = json.optJSONObject("data");					
			// Writes totalAsset, available and both profit figures into the shared CommonData
			// fields, and persists totalAsset and available through PrefsStore.
			CommonData.totalAsset = resultObj.optString("totalAsset");
			JSONObject dataObj = resultObj.optJSONObject("asset");					
			JSONObject jsonObject = resultObj.optJSONObject("balance");
			CommonData.available = jsonObject.optString("available");									
			CommonData.yesterProfit = dataObj.optString("yesterProfit");
			CommonData.totalProfit = dataObj.optString("totalProfit");
					
			PrefsStore.putString("totalAsset", String.valueOf(CommonData.totalAsset), activity);
			PrefsStore.putString("available", String.valueOf(CommonData.available), activity);
			
			String total = getString(R.string.aim_common_amount_yuan, CommonData.available);
			tv_pay_balance_desc.setText(total);
			
			// Example: order 100, deduction 10, available 30 gives card 60 and balance 30; with
			// available 120 the card result is -30, so the balance takes 90 and the card 0.
			mBankPayAmount = mOrderAmount - mDeduAmount - Double.parseDouble(CommonData.available);
			if(mBankPayAmount > 0) {//计算出来的银行卡支付金额，大于0，说明要用银行卡
				mBalancePayAmount = Double.parseDouble(CommonData.available);				
				tv_pay_actual_amount.setText(String.format("%.02f", mBankPayAmount));
			} else {
				mBalancePayAmount = mOrderAmount-mDeduAmount;
				mBankPayAmount = 0;		
				tv_pay_actual_amount.setText("0.00");
			}
		}
	}
	
	
	/**
	 * A network type of 0 is handled as offline: the error dialog shows, no request is made and no
	 * countdown starts.
	 */
	private void requestOrder() {
		if(ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
		} else {

			String url = ApiEndpoints.orderDetailUrl(mOrderNo);

        	ApiClient.getInstance(activity)
        		.get(url, new ApiClient.ResponseCallback() {

        			@Override
        			public void onFailure(String message) {
        				showRequestError(activity, message);
        				try {
							new JSONObject(message);
						} catch (JSONException e) {
						}        				
        			}
        			@Override
        			public void onSuccess(JSONObject result) {
        				onOrderResult(result);
        			}
        		});
		}		
	}	
	/**
	 * The "ttl" value is passed straight to CountDownTimer as milliseconds with 1000 ms ticks; on
	 * an error code, only the server message is toasted and no countdown runs.
	 */
	private void onOrderResult(JSONObject result) {
		AppLog.info(TAG, "AAA ORDER RESULT: " + result);
		int errorCode = result.optInt("error");		
		if (errorCode == 0) {
			JSONObject resultObj = result.optJSONObject("data");
			mTimeCount = resultObj.optLong("ttl");
			timer = new PayCountdownTimer(mTimeCount, 1000);
			timer.start();				
		} else {
			String msg = result.optString("message");
			showToast(msg);			
		}		
	}	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 reacts only to the first event of a held back key; the caller
		// receives status 0, and the timer is cancelled before finishing.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.putExtra("status", 0);	
			setResult(Activity.RESULT_OK, intent);
			cancelAndFinish();
		   return true;
		}else{
		   return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onClick(View v) {

		// Confirm checks in order: a bound card, then the ticked agreement, then a password.
		if(v.getId() == R.id.btn_pay_confirm) {			
			
			if(SystemUtils.isNullOrEmpty(mBankNo)) {
				openBankBinding();
				return;
			}
			if(!isDealSelect) {
				showToast(R.string.aim_common_deal_select);
				return;
			}
			// With no cached password, a dialog asks for one; its confirm stores it and disables
			// the button until the request chain re-enables it. Once a password is cached, later
			// taps skip the dialog and cancel the countdown first.
			if(SystemUtils.isNullOrEmpty(mPayPassword)) {
				pswDialog = new TradePswDialog(activity, R.style.myDialog, new TradePswDialog.TradePswConfirmListener() {

					@Override
					public void onConfirm(String password) {						
						mPayPassword = password;
						btn_pay_confirm.setEnabled(false);
						requestSaltAndPay(mPayPassword);		
					}
				});
				pswDialog.show();
			} else {
				if (timer != null) {
					timer.cancel();
		        }
				btn_pay_confirm.setEnabled(false);
				requestSaltAndPay(mPayPassword);
			}			
		} else if(v.getId() == R.id.fl_balance) {			
			// useBalance starts true, so the first tap on fl_balance turns the balance off.
			if(!useBalance) {
				balanceUsed();
			} else {				
				balanceNotUsed();				
			}
		} else if(v.getId() == R.id.fl_point) {
			// Turning points off resets mDeduAmount to 0 and recomputes the split inline with no
			// deduction. With the balance on, an order of 100 and 30 available gives card 70 and
			// balance 30.
			if(!usePoint) {
				openPointSelect();
			} else {
				
				mDeduAmount = 0;
				tv_dedu_point.setText("");
				usePoint = false;		
				iv_point_select.setVisibility(View.INVISIBLE);
				if(!useBalance) {
					mBalancePayAmount = 0;
					mBankPayAmount = mOrderAmount;
					AppLog.info(TAG, "BBB mBalancePayAmount: " + mBalancePayAmount);
					AppLog.info(TAG, "BBB mBankPayAmount: " + mBankPayAmount);
					tv_pay_actual_amount.setText(String.format("%.02f", mBankPayAmount));
				} else {
					mBankPayAmount = mOrderAmount - Double.parseDouble(CommonData.available);
					if(mBankPayAmount > 0) {//计算出来的银行卡支付金额，大于0，说明要用银行卡
						mBalancePayAmount = Double.parseDouble(CommonData.available);				
						tv_pay_actual_amount.setText(String.format("%.02f", mBankPayAmount));
					} else {
						mBalancePayAmount = mOrderAmount;
						mBankPayAmount = 0;		
						tv_pay_actual_amount.setText("0.00");
					}
				}				
			}
		} else if (v.getId() == R.id.btn_pay_back) {
			Intent intent = new Intent();
			intent.putExtra("status", 0);	
			setResult(Activity.RESULT_OK, intent);
			cancelAndFinish();		
		} else if(v.getId() == R.id.rl_pay_option) {
        	// isDealSelect starts true, so the agreement begins ticked and the first tap unticks
        	// it.
        	if(isDealSelect) {
        		isDealSelect = false;
        		iv_pay_option.setBackgroundResource(R.drawable.aim_register_option_normal);
        	} else {
        		isDealSelect = true;
        		iv_pay_option.setBackgroundResource(R.drawable.aim_register_option_clicked);
        	}      	
        } else if(v.getId() == R.id.tv_pay_deal) {
        	Intent intent = new Intent();
			intent.putExtra("url", ApiEndpoints.entrustAgreeUrl());
			intent.setClass(activity, AimWebViewActivity.class);
			startActivity(intent);
        } else if (v.getId() == R.id.rl_point) {
        	openPointSelect();
        } else if (v.getId() == R.id.rl_bank_pay) {
        	// The card row opens binding only while no card is bound; with a card bound, the tap
        	// does nothing.
        	if(SystemUtils.isNullOrEmpty(mBankNo)) {
        		openBankBinding();
        	}
        } else if (v.getId() == R.id.rl_redpacket) {
        	openRedPacketList();
        } else if (v.getId() == R.id.fl_redpacket) {
        	// Deselecting clears redAmount and hides the tick; the split is not recomputed,
        	// because red packets never enter it.
        	if(!useRedPacket) {
				openRedPacketList();
			} else {
				tv_redpacket_amount.setText("");
				redAmount = "";
				useRedPacket = false;		
				iv_redpacket_select.setVisibility(View.INVISIBLE);				
				
			}
        }
	}
	
	/**
	 * Order and payment state shared by the click handlers, the split calculators and the request
	 * callbacks; all amounts are doubles in currency units, not cents.
	 */
	private String pointAmount = "";
	private String mTradeSerialNo = "";
	private boolean isDealSelect = true;
	private boolean useBalance = true;
	private boolean usePoint = false;
	private boolean useRedPacket = false;
	private String mOrderNo = "";
	private int mOrderIndex = -1;
	private long mTimeCount = 0;
	private double mOrderAmount = 0d;
	private double mBankPayAmount = 0d;
	private double mBalancePayAmount = 0d;
	private double mDeduAmount = 0d;	
	/**
	 * The plain password is kept after entry so that a retry skips the dialog. The salt error
	 * branch, the payment failure callback and non-success pay results empty it, so the next
	 * confirm asks again.
	 */
	private String mPayPassword = "";
	private String mBankNo = "";
	
	private String mProductName = "";
	private String mProductId = "";
	/**
	 * The picker's choice comes back in onActivityResult under REQUEST_CODE_RED_PACKET as
	 * "assetId" and "amount".
	 */
	private void openRedPacketList() {
    	Intent intent = new Intent();
    	intent.putExtra("productId", mProductId);
    	intent.putExtra("orderAmount", String.valueOf(mOrderAmount));
    	intent.setClass(activity, AimRedPacketListActivity.class);
		startActivityForResult(intent, REQUEST_CODE_RED_PACKET);
	}
	/**
	 * Binding reports back under REQUEST_CODE_PAY_BINDING; a status of 0 reloads the card from
	 * prefs.
	 */
	private void openBankBinding() {
    	Intent intent = new Intent();
    	intent.setClass(activity, AimPayBindingActivity.class);
		startActivityForResult(intent, REQUEST_CODE_PAY_BINDING);
	}
	/**
	 * The picker's choice comes back under REQUEST_CODE_POINT_SELECT as "deduPoint" and
	 * "deduAmount".
	 */
	private void openPointSelect() {
    	Intent intent = new Intent();
    	intent.putExtra("pointAmount", pointAmount);
    	intent.putExtra("assetCode", assetCode);
    	intent.putExtra("assetPolicy", assetPolicy);
    	intent.setClass(activity, AimPointSelectActivity.class);
		startActivityForResult(intent, REQUEST_CODE_POINT_SELECT);
	}

	private void balanceNotUsed() {
		//计算出这种情况下， 的金额
		mBankPayAmount = mOrderAmount-mDeduAmount;			
		mBalancePayAmount = 0;
		AppLog.info(TAG, "BBB mBalancePayAmount: " + mBalancePayAmount);
		AppLog.info(TAG, "BBB mBankPayAmount: " + mBankPayAmount);
		useBalance = false;		
		iv_balance_select.setVisibility(View.INVISIBLE);	
		tv_pay_actual_amount.setText(String.format("%.02f", mBankPayAmount));
	}
	private void balanceUsed() {
		useBalance = true;
		iv_balance_select.setVisibility(View.VISIBLE);
		// Same split as the balance branch of actualPayCalculate, with the tick also made visible.
		mBankPayAmount = mOrderAmount-mDeduAmount - Double.parseDouble(CommonData.available);
		if(mBankPayAmount > 0) {//计算出来的银行卡支付金额，大于0，说明要用银行卡
			mBalancePayAmount = Double.parseDouble(CommonData.available);				
			tv_pay_actual_amount.setText(String.format("%.02f", mBankPayAmount));
		} else {
			mBalancePayAmount = mOrderAmount-mDeduAmount;
			mBankPayAmount = 0;		
			tv_pay_actual_amount.setText("0.00");
		}		
		AppLog.info(TAG, "AAA actualPayCalculate mOrderAmount: " + mOrderAmount);
		AppLog.info(TAG, "actualPayCalculate CommonData.available: " + CommonData.available);
		AppLog.info(TAG, "actualPayCalculate mBankPayAmount: " + mBankPayAmount);
		AppLog.info(TAG, "actualPayCalculate mBalancePayAmount: " + mBalancePayAmount);
	}
	/**
	 * Declared as a non-static inner class so its callbacks can reach the activity's views and
	 * resources.
	 */
	class PayCountdownTimer extends CountDownTimer{    	
		 
        public PayCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture,countDownInterval);
        }
        @Override
        public void onFinish() {
        	AppLog.info(TAG, "AAA TimeCount onFinish");        	

        	// On expiry, the first label switches to the timeout text, the countdown labels are
        	// hidden, and confirm is disabled with a different background.
        	tv_ttl_1.setText(R.string.aim_product_pay_timeout);
        	tv_ttl_1.setTextColor(getResources().getColor(R.color.aim_text_orange));
        	tv_ttl_2.setVisibility(View.INVISIBLE);
        	tv_ttl_3.setVisibility(View.INVISIBLE);
        	btn_pay_confirm.setEnabled(false);
        	btn_pay_confirm.setBackgroundResource(R.color.aim_register_agree_color);
        }
 
        @Override
        public void onTick(long millisUntilFinished) {   
        	// Example: 605000 ms gives 10 minutes and 5 seconds; 65000 ms gives 1 minute and 5
        	// seconds.
        	long minutes = millisUntilFinished/1000/60;
        	long seconds = millisUntilFinished/1000%60;
        	
        	// Each field is zero-padded by hand: 605000 ms shows "10" and "05", 65000 ms shows
        	// "01" and "05", and 9000 ms takes the ttl2_1 string with "00" and "09".
        	if(seconds >= 10) {
        		if(minutes >= 10) {
        			tv_ttl_2.setText(getString(R.string.aim_product_pay_ttl2, minutes, seconds));
        		} else if(minutes>0 && minutes<10) {
        			tv_ttl_2.setText(getString(R.string.aim_product_pay_ttl2, "0"+minutes, seconds));
        		} else {
        			tv_ttl_2.setText(getString(R.string.aim_product_pay_ttl2_1, "00", seconds));
        		}
        		
        	} else {
        		if(minutes >= 10) {
        			tv_ttl_2.setText(getString(R.string.aim_product_pay_ttl2, minutes, "0"+seconds));
        		} else if(minutes>0 && minutes<10) {
        			tv_ttl_2.setText(getString(R.string.aim_product_pay_ttl2, "0"+minutes, "0"+seconds));
        		} else {
        			tv_ttl_2.setText(getString(R.string.aim_product_pay_ttl2_1, "00", "0"+seconds));
        		}
        		
        	}        	
        }
    }
	
	private void requestSaltAndPay(final String payPsw) {
		// The loading indicator shows first, and each early exit below hides it and re-enables
		// confirm so the user can retry.
		showLoading();
		if(ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
			hideLoading();
			btn_pay_confirm.setEnabled(true);
		} else {

			// The salt is looked up by the cellphone stored in PrefsStore.
			String url = ApiEndpoints.signinSaltUrl(PrefsStore.getString("cellphone", activity));

        	ApiClient.getInstance(activity)
        		.get(url, new ApiClient.ResponseCallback() {
        			@Override
        			public void onFailure(String message) {
        				hideLoading();
        				btn_pay_confirm.setEnabled(true);
        				showRequestError(activity, message);
        				try {
							new JSONObject(message);
						} catch (JSONException e) {
						}        				
        			}
        			@Override
        			public void onSuccess(JSONObject result) {
		    			int errorCode = result.optInt("error");
		    			// A salt error drops the cached password, so the next confirm prompts for
		    			// it again.
		    			if (errorCode != 0) {//没有查到这个salt值
		    				hideLoading();
		    				btn_pay_confirm.setEnabled(true);
		    				mPayPassword = "";
		    				showToast(R.string.aim_common_login_error);
		    				return;
		    			} else {
		    				JSONObject data = result.optJSONObject("data");
		    				String salt = data.optString("salt");
		    				// Only the salted hash from PasswordWrapper is passed on to
		    				// submitPayment; payPsw itself is not.
		    				String wrapperPsw = PasswordWrapper.hashPasswordPlain(payPsw, salt);
		        			submitPayment(wrapperPsw);
		    			}   
        			}
        		});
		}
	}
	
	private void submitPayment(String wrapperPsw) {
		// The loading indicator from requestSaltAndPay is still showing here, so the offline path
		// hides it and re-enables confirm.
		if(ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
			hideLoading();
			btn_pay_confirm.setEnabled(true);
		} else {	
			
			AppLog.info(TAG, "AAA pay mBalancePayAmount: " + mBalancePayAmount);
			AppLog.info(TAG, "AAA pay mBankPayAmount: " + mBankPayAmount);
			AppLog.info(TAG, "AAA pay mDeduAmount: " + mDeduAmount);
			AppLog.info(TAG, "AAA pay redAmount: " + redAmount);
			AppLog.info(TAG, "AAA pay redAssetId: " + redAssetId);
			String url = ApiEndpoints.tradesPayUrl();
			// The balance, card and deduction amounts are each rounded through toCents; redAmount
			// and redAssetId go in as strings and may be empty or null when no packet is chosen.
			String json = ApiEndpoints.payItemsJson(mTradeSerialNo, wrapperPsw, toCents(mBalancePayAmount), toCents(mBankPayAmount), toCents(mDeduAmount), redAmount, redAssetId).toString();
			
        	ApiClient.getInstance(activity)
        		.post(url, json, new ApiClient.ResponseCallback() {
        			@Override
        			public void onFailure(String message) {
        				// A transport failure opens the result screen with "error" and the message
        				// and also shows the error toast; that screen is started with
        				// startActivity, so its status does not come back to onActivityResult.
        				hideLoading();
        				btn_pay_confirm.setEnabled(true);
        				mPayPassword = "";
        				Intent intent = new Intent();
            			intent.putExtra("payResult", "error");
                		intent.putExtra("payResultPrompt", message);                		
                		intent.setClass(activity, AimPayResultActivity.class);
    					startActivity(intent);
        				showRequestError(activity, message);
        			}
        			@Override
        			public void onSuccess(JSONObject result) {
        				AppLog.info(TAG, "AAA pay succ result: " + result);
        				btn_pay_confirm.setEnabled(true);
        				onPayResult(result);
        			}
        		});
		}	
	}
	/**
	 * An amount rounded to the cent shown on screen, as String.valueOf of the double, so 0 is
	 * still sent as "0.0".
	 */
	private static String toCents(double amount) {
		// Example: 12.345 becomes 1234.5, rounds to 1235 and returns 12.35; 0.1 + 0.2 scales to
		// 30.000000000000004, rounds to 30 and returns 0.3.
		return String.valueOf(Math.round(amount * 100) / 100.0);
	}

	private void onPayResult(JSONObject result) {
		hideLoading();
		int errorCode = result.optInt("error");
		
		Intent intent = new Intent();
		// Code 0 opens the result screen with success. Codes 2055 and 2056 only toast and stay on
		// this screen, with confirm already re-enabled in onSuccess. Any other code opens the
		// result screen with error.
		if (errorCode == 0) {
			intent.putExtra("payResult", "success");
		} else if (errorCode == 2055||errorCode == 2056) {
			String msg = result.optString("message");
			showToast(msg);	
			mPayPassword = "";
			return;
    	} else {
    		mPayPassword = "";
    		intent.putExtra("payResult", "error");
    		intent.putExtra("payResultPrompt", result.optString("message")); 		    		
    	}
		
		// The result screen gets the whole order amount, not the balance/card split, along with
		// the trade number and product name.
		intent.putExtra("payTime", SystemUtils.currentDateTime());
		intent.putExtra("payAmount", String.valueOf(mOrderAmount));
		intent.putExtra("tradeNo", mTradeSerialNo);
		intent.putExtra("name", mProductName);
		if(mOrderIndex != -1) intent.putExtra("orderIndex", mOrderIndex);
		intent.setClass(activity, AimPayResultActivity.class);
		// Started for a result, so a status of 1 reported back closes this screen too.
		startActivityForResult(intent, REQUEST_CODE_PAY_RESULT);
	}	
	
	/**
	 * Cancelling the timer before finish stops onTick and onFinish from updating views after the
	 * screen closes.
	 */
	protected void cancelAndFinish() {
		if (timer != null) {
			timer.cancel();
        }
		finish();
	}
	@Override
       protected void onActivityResult(int requestCode, int resultCode, Intent data) {
             super.onActivityResult(requestCode, resultCode, data);
             AppLog.info(TAG,"AAA pay Result,data: " + data);
             AppLog.info(TAG,"AAA pay,requestCode: " + requestCode);
             AppLog.info(TAG,"AAA pay,resultCode: " + resultCode);
             AppLog.info(TAG,"AAA pay,RESULT_OK: " + Activity.RESULT_OK);
             
             // Every branch needs RESULT_OK and non-null data, so a cancelled picker or screen
             // changes nothing.
             if (resultCode == Activity.RESULT_OK && data != null) {
            	 if (requestCode == REQUEST_CODE_PAY_RESULT) {
            		int status = data.getIntExtra("status", -1);
            		AppLog.info(TAG," status："+status);
                    // Status 1 passes the status and order index back to this screen's caller and
                    // closes; any other status re-enables confirm for another try.
                    if (status == 1){
	                	Intent intent = new Intent();
	                	intent.putExtra("status", status);
	                	if(mOrderIndex != -1) intent.putExtra("orderIndex", mOrderIndex);
	        			setResult(Activity.RESULT_OK, intent);	        			
	        			cancelAndFinish();
	                } else {
	                	btn_pay_confirm.setEnabled(true);
	                }
            	 }
            	 if (requestCode == REQUEST_CODE_RED_PACKET) {
         			redAssetId = data.getStringExtra("assetId");
         			redAmount = data.getStringExtra("amount");
         			// An empty amount leaves the selection flag and tick unchanged, although
         			// redAssetId and redAmount have already been overwritten.
         			if(!SystemUtils.isNullOrEmpty(redAmount)) {
         				useRedPacket = true;
         				tv_redpacket_amount.setText(getString(R.string.aim_common_amount_yuan, redAmount));
         				iv_redpacket_select.setVisibility(View.VISIBLE);
         			}
         		}
            	 if (requestCode == REQUEST_CODE_POINT_SELECT) {
          			String point = data.getStringExtra("deduPoint");
          			String amount = data.getStringExtra("deduAmount");
          			// A non-empty amount switches points on and recomputes the split with the new
          			// deduction; the label is rewritten either way.
          			if(!SystemUtils.isNullOrEmpty(amount)) {
          				usePoint = true;
          				mDeduAmount = Double.parseDouble(amount);				
          				iv_point_select.setVisibility(View.VISIBLE);
          				actualPayCalculate();
          			}
          			tv_dedu_point.setText(getString(R.string.aim_deduction_point, point, amount));
          		}
            	 if (requestCode == REQUEST_CODE_PAY_BINDING) {
            		int status = data.getIntExtra("status", -1);
          			AppLog.info(TAG," pay BINDING status："+status);
          			// Status 0 from binding reloads the card number, icon, name and tail digits
          			// from prefs, so confirm can now pay instead of opening binding.
          			if (status == 0) {
          				mBankNo = PrefsStore.getString("bankNo", activity);
          				AppLog.info(TAG, "AAA REQUEST_CODE_FOR_PAY_BINDING,mBankNo: " + mBankNo);
          				AppLog.info(TAG, "AAA REQUEST_CODE_FOR_PAY_BINDING,tail: " + BankUtil.getCardTailDigits(activity));
          				BankUtil.setBankIcon(mBankNo, iv_pay_bank_icon);   				
          				
          		    	tv_pay_bankname.setText(BankUtil.getBankName(mBankNo, activity));
          		    	String bankStr = getString(R.string.aim_product_pay_tail, BankUtil.getCardTailDigits(activity));
          		    	tv_pay_bank_tail.setText(bankStr);
          			}
          		}
             }
       }
	/**
	 * Recomputes the split from useBalance and mDeduAmount and syncs the balance tick. With the
	 * balance off, order 100 and deduction 10 put 90 on the card.
	 */
	private void actualPayCalculate() {
		if(useBalance) {
			iv_balance_select.setVisibility(View.VISIBLE);
			mBankPayAmount = mOrderAmount-mDeduAmount - Double.parseDouble(CommonData.available);
			if(mBankPayAmount > 0) {//计算出来的银行卡支付金额，大于0，说明要用银行卡
				mBalancePayAmount = Double.parseDouble(CommonData.available);				
				tv_pay_actual_amount.setText(String.format("%.02f", mBankPayAmount));
			} else {
				mBalancePayAmount = mOrderAmount-mDeduAmount;
				mBankPayAmount = 0;		
				tv_pay_actual_amount.setText("0.00");
			}		
			AppLog.info(TAG, "actualPayAmount mOrderAmount: " + mOrderAmount);
			AppLog.info(TAG, "actualPayAmount CommonData.available: " + CommonData.available);
			AppLog.info(TAG, "actualPayAmount mBankPayAmount: " + mBankPayAmount);
			AppLog.info(TAG, "actualPayAmount mBalancePayAmount: " + mBalancePayAmount);
		} else {
			iv_balance_select.setVisibility(View.INVISIBLE);	
			mBankPayAmount = mOrderAmount - mDeduAmount;
			mBalancePayAmount = 0;
			AppLog.info(TAG, "actualPayAmount BBB mOrderAmount: " + mOrderAmount);
			AppLog.info(TAG, "actualPayAmount BBB mDeduAmount: " + mDeduAmount);
			AppLog.info(TAG, "actualPayAmount BBB mBalancePayAmount: " + mBalancePayAmount);
			AppLog.info(TAG, "actualPayAmount BBB mBankPayAmount: " + mBankPayAmount);
			tv_pay_actual_amount.setText(String.format("%.02f", mBankPayAmount));
		}
	}	
	@Override
     protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog here keeps a still-showing password window from outliving this
		// activity.
		if(pswDialog != null) {
    		pswDialog.dismiss();
    		pswDialog = null;
    	}
	}
	
	
}
