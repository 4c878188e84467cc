/*
 * Shows the user's account balance and links to withdraw, recharge, bill and card binding screens.
 * Each resume fetches the account data, writes the available amount into the view and copies
 * totals into CommonData. The bank fields filled by that response are passed as extras by the
 * withdraw and recharge buttons. Those buttons are wired only when a card number is already stored
 * at creation time.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiClient.ResponseCallback;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.ui.NetErrorDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class aimAccountBalance extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener {
	/**
	 * Filled only by a successful loadAccount response; until then the buttons pass empty strings
	 * as extras.
	 */
	private String balance = "";
	private String bankName = "";
	private String cardNo = "";
	private String bankNo = "";
	
	private LinearLayout billLayout;
	
	@Override
	public void initLayout() {
		activity = this;
		setContentView(R.layout.aim_account_balance);
	}
	
	@Override
	public void onResume() {
		// The request runs asynchronously, so the view is updated later, after super.onResume has
		// run.
		loadAccount();
		
		super.onResume();
	}
	/**
	 * Unlike saveAccountInfo, this uses getJSONObject and similar methods. A missing key throws
	 * JSONException, which silently ends the update, and values assigned before the throw stay
	 * assigned.
	 */
	private void loadAccount(){
		if (ApiClient.getNetworkType(activity)==0) {
			new NetErrorDialog(activity).showThenDismiss();	
		}
		else {
			String url = ApiEndpoints.accountUrl();
			ApiClient.getInstance(activity)
			.get(url, new ResponseCallback() {
				
				@Override
				public void onFailure(String text) {
					showRequestError(activity, text);
				}
				
				@Override
				public void onSuccess(JSONObject result) {	
					try {
						JSONObject data = result.getJSONObject("data");
		
						PrefsStore.putInt("lockExpire", data.getInt("lockExpire"), activity);
						
						JSONObject balance = data.getJSONObject("balance");
						// Qualified because the local JSONObject named balance hides the field.
						aimAccountBalance.this.balance = balance.optString("available");
						JSONArray cards = data.getJSONArray("cards");
						// With no cards, the bank fields keep their previous values rather than
						// being cleared.
						if (cards.length() > 0) {
							JSONObject card = (JSONObject)cards.get(0);
							bankName = card.getString("bankName");
							cardNo = card.getString("cardNo");
							bankNo = card.getString("bankNo");
						}
						
						TextView tv = (TextView)findViewById(R.id.available);
						String availableText = aimAccountBalance.this.balance.trim();
						tv.setText(availableText);
						
						//更新CommonData的值
						JSONObject asset = data.getJSONObject("asset");
						
						// Filled from the asset's yesterProfit key.
						CommonData.expectProfit = asset.optString("yesterProfit");
			
						CommonData.totalAsset = data.optString("totalAsset");
						CommonData.totalProfit = asset.optString("totalProfit");
						CommonData.available = aimAccountBalance.this.balance.trim();
						
					} catch (JSONException e) {
						return;	
					}
				}

			});
		}
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_bind_back).setOnClickListener(this);
		
		findViewById(R.id.goToCard).setOnClickListener(this);
		
		// Read from preferences once, when the screen is created. With no stored card, the noCard
		// layout stays visible and withdraw and recharge get no listeners; request codes 1 and 2
		// tell the two results apart.
		if (!PrefsStore.getStringOrDefault("cardNo", "",activity).equals("")) {
			LinearLayout layout = (LinearLayout)findViewById(R.id.noCard);
			layout.setVisibility(View.GONE);
			Button button = (Button)findViewById(R.id.button_withdraw);
			button.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(activity,
						aimAccountWithDraw.class);
					intent.putExtra("bankName", bankName);
					intent.putExtra("cardNo", cardNo);
					intent.putExtra("bankNo", bankNo);
					intent.putExtra("available", balance);
					startActivityForResult(intent, 1);
				}
				
			});
			
			Button btnRecharge = (Button)findViewById(R.id.button_recharge);
			btnRecharge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(activity, aimAccountRecharge.class);
					intent.putExtra("bankName", bankName);
					intent.putExtra("cardNo", cardNo);
					intent.putExtra("bankNo", bankNo);
					intent.putExtra("available", balance);
					startActivityForResult(intent, 2);
				}
				
			});
		}//end if
		
		billLayout = (LinearLayout)findViewById(R.id.tv_my_bill);
		billLayout.setOnClickListener(this);
	}//end init views


	@Override
	public void doEvent() {
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_my_bill:
				Intent intent = new Intent();
				intent.setClass(activity, AimMyBillActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_bind_back:
				// Result code 1111 is handed back to the caller before closing.
				setResult(1111);
				finish();
				break;
			case R.id.goToCard:
				// Only the exact string "true" goes straight to bank binding; otherwise identity
				// verification runs first with the addCard extra. Both paths pass goToBlance and
				// close this screen, and ids other than the three cases are ignored.
				if (PrefsStore.getStringOrDefault("authed", "",activity).equals("true")) {
					
					Intent addCardIntent = new Intent();
					addCardIntent.setClass(activity, AimBindBankActivity.class);
					addCardIntent.putExtra("goToBlance", "true");
					startActivity(addCardIntent);
					finish();
				}else {
					Intent addCardIntent = new Intent();
					addCardIntent.setClass(activity, AimIDVerifyActivity.class);
					addCardIntent.putExtra("addCard", "true");
					addCardIntent.putExtra("goToBlance", "true");
					startActivity(addCardIntent);
					finish();
				}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// Delegating to BaseActivity keeps its fast double click filter for this screen.
		return super.dispatchTouchEvent(ev);
	}
}
