/*
 * Shows one order's details. doEvent reads the order number, product id and free-trial flag from
 * the launching intent, and loadOrderDetail fetches the order and fills the labels. onClick later
 * acts on the fields that response stored. The contract image, contract description and product
 * name views are looked up once in initViews, while the other labels are looked up inside the
 * success callback. contractFile, contractFileThumb, productStatus and contractRequired keep their
 * defaults until that callback runs, so clicks made before the response arrives see null or false
 * values.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class aimOrderDetailActivity extends BaseActivity{

	/**
	 * Set in initLayout and used by initViews and the callbacks, so initLayout must run before
	 * them; because it holds this, findViewById on it is the same as on the activity itself.
	 */
	private BaseActivity activity;
	private ImageView contractImage;
	private TextView contractDesc;
	private TextView productName;
	/**
	 * Comes from the freeTrial intent extra and decides in onClick which product screen opens.
	 */
	private boolean freeTrial;
	private boolean contractRequired;
	private String contractFileThumb;
	/**
	 * Stays null until the detail response arrives; a click on the contract image does nothing
	 * while it is null or empty.
	 */
	private String contractFile;
	/**
	 * Passed on as the status extra, but only for products that are not free trials.
	 */
	private String productStatus;
	private String productId;
	
	@Override
	public void initLayout() {
		activity = this;
		setContentView(R.layout.aim_order_detail);
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_orderdetail_back).setOnClickListener(this);
		contractImage = (ImageView) findViewById(R.id.iv_contract_img);  
		contractImage.setOnClickListener(this);
		productName = (TextView) activity.findViewById(R.id.name);
		productName.setOnClickListener(this);
		contractDesc = (TextView) findViewById(R.id.tv_contract_desc);
	}

	@Override
	public void doEvent() {
		// aimOrdersActivity puts these three extras when it starts this screen; a missing
		// freeTrial extra defaults to false.
		String orderNo = getIntent().getStringExtra("orderNo");	
		productId = getIntent().getStringExtra("productId");	
		freeTrial = getIntent().getBooleanExtra("freeTrial", false);
		loadOrderDetail(orderNo);
	}

	/**
	 * Maps the server status code to a display label. Codes 0, 2, 3 and 11 each have their own
	 * label, 1, 4, 6, 8, 9 and 10 share the paid label, 5 and 7 share the refunded label, and any
	 * other code gives an empty string. A switch on a null String throws, but the caller passes an
	 * optString result, which is never null.
	 */
	private String statusText(String statusCode){
		String statusText = "";
		switch (statusCode) {
		case "0":
			statusText = "未支付";
			break;
		case "1":
		case "4":
		case "6":
		case "8":
		case "9":
		case "10":
			statusText = "已支付";
			break;
		case "2":
			statusText = "支付失败";
			break;
		case "3":
			statusText = "已过期 ";
			break;
		case "5":
		case "7":
			statusText = "已退款";
			break;
		case "11":
			statusText = "支付中";
			break;
		default:
			break;
		}
		return statusText;
	}
	
	/**
	 * Labels are filled only when error is 0 and data is present. A nonzero error shows the server
	 * message instead, and a missing data object leaves every label unchanged.
	 */
	private void loadOrderDetail(String orderNo) {
		String url = ApiEndpoints.orderInfoUrl(orderNo);
		ApiClient.getInstance(activity).get(url,new ApiClient.ResponseCallback(){
			@Override
			public void onSuccess(JSONObject result){
				AppLog.info("AbsSupportActivity", "AAA order detail RESULT: " + result);
			if (result.optInt("error") == 0){	//根据error判断
				JSONObject orderObj = result.optJSONObject("data");	//获取data信息
				TextView status = (TextView) activity.findViewById(R.id.status);//成功失败视图
				TextView entrustAmount = (TextView) activity.findViewById(R.id.entrustAmount);
				TextView expectedProfit = (TextView) activity.findViewById(R.id.expectedProfit);
				TextView createdAt = (TextView) activity.findViewById(R.id.createdAt);
				TextView orderNo = (TextView) activity.findViewById(R.id.orderNo);
				TextView productBeginAt = (TextView) activity.findViewById(R.id.productBeginAt);
				TextView productBackAt = (TextView) activity.findViewById(R.id.productBackAt);
				if (orderObj != null){
					productStatus = orderObj.optString("productStatus");
					productName.setText(orderObj.optString("productName"));
					status.setText(statusText(orderObj.optString("status")));
					entrustAmount.setText(orderObj.optString("entrustAmount"));
					expectedProfit.setText(orderObj.optString("expectedProfit"));
					// Each T becomes a space and each hyphen a slash, which turns a date-time
					// value into a slash-separated date followed by a space and the time; a
					// missing field gives an empty string.
					createdAt.setText(orderObj.optString("createdAt").replace("T", " ").replace("-", "/"));
					orderNo.setText(orderObj.optString("orderNo"));
		            String beginAt =  orderObj.optString("productBeginAt").replace("T", " ").replace("-", "/");
		            // optString yields an empty string for a missing key, so this label is cleared
		            // rather than left with earlier text.
		            if(SystemUtils.isNullOrEmpty(beginAt)){
		            	productBeginAt.setText("");
		            }else{
		            	productBeginAt.setText(beginAt);
		            }
		            String endAt = orderObj.optString("productEndAt").replace("T", " ").replace("-", "/");
		            if(SystemUtils.isNullOrEmpty(endAt)){
		            	productBackAt.setText("");
		            }else{
		            	productBackAt.setText(endAt);
		            }
		            // optBoolean gives false when the key is missing, which takes the else branch
		            // and hides the contract image.
		            contractRequired = orderObj.optBoolean("contractRequired");
		            contractFileThumb = orderObj.optString("contractFileThumb");
		            contractFile = orderObj.optString("contractFile");
		            if(contractRequired){
		            	// When either contract value reads as the text null, nothing is shown.
		            	// Only when both the file and the thumbnail pass does the description
		            	// appear and the thumbnail load into the image view.
		            	if(contractFile==null || "null".equalsIgnoreCase(contractFile) 
		            			|| contractFileThumb==null || "null".equalsIgnoreCase(contractFileThumb)){
		            	}else{
		            		contractDesc.setVisibility(View.VISIBLE);
		            		loadImage(contractImage,contractFileThumb);
		            	}
		            }else{
		            	// INVISIBLE keeps the image's space in the layout, and disabling the view
		            	// stops onClick from reacting to it.
		            	contractImage.setVisibility(View.INVISIBLE);
		            	contractImage.setEnabled(false);
		            }
		          }
                }else {
	           		showToast(result.optString("message"));
				}
	       }
			
			@Override
			public void onFailure(String message){
				// The error body is parsed only to test whether it is JSON; the extra toast
				// appears only when parsing fails.
				showRequestError(activity, message);
				try {
					JSONObject result = new JSONObject(message);
				   } catch (JSONException ee) {
					showToast("取现不成功");
				   }
		       }
		 });	
	}
	
	public boolean handleTouch(View view, MotionEvent ev) {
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
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.btn_orderdetail_back:
				// aimOrdersActivity started this screen with startActivityForResult, so RESULT_OK
				// goes back to its onActivityResult.
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.iv_contract_img:
				// Downloads the full contract file, not the thumbnail, to the path
				// getDownloadedFilePath derives from it; with no download directory only a toast
				// is shown.
				if(contractFile != null&& !"".equalsIgnoreCase(contractFile)){
					if(this.getDownloadDir() == null){
						this.showToast(R.string.toast_sdcard_error);
					}else{
						String filepath = this.getDownloadedFilePath(contractFile);
						this.downloadFile(this.contractFile, filepath);
					}
				}
				break;	
			case R.id.name:
					Intent intent = new Intent();
					intent.putExtra("productId", productId);
	    			// Trial orders open the trial detail screen with the product id alone. Other
	    			// orders also pass productStatus, which is still null if the detail response
	    			// has not arrived yet.
	    			if(freeTrial){
	    				intent.setClass(activity, AimExpDetailActivity.class);
	    			}else{
	    				intent.putExtra("status", productStatus);
	    				intent.setClass(activity, AimProductDetailActivity.class);
	    			}
	    			  activity.startActivity(intent);
				break;	
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
}
