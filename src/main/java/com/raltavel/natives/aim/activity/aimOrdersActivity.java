/*
 * Lists the user's orders. initViews wires the list and calls loadOrders, which checks the network
 * and fetches the order list. parseOrders turns each JSON entry into a UserInfo2, appends it to
 * the shared orders list and hands that list to the adapter. Tapping a row opens
 * aimOrderDetailActivity for that order, and both the back key and the back button return to
 * AimMainActivity with the my extra set. onActivityResult can update one order's signature and
 * redraw the list.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.adapter.OrdersListAdapter;
import com.raltavel.natives.aim.entity.UserInfo2;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class aimOrdersActivity extends BaseActivity implements View.OnClickListener ,View.OnTouchListener{
	/**
	 * Built in initViews before any response can arrive, so parseOrders always has an adapter to
	 * hand data to.
	 */
	private OrdersListAdapter adapter;
	/**
	 * Row positions in the ListView match indexes in this list, because the adapter receives this
	 * list after each parse.
	 */
	private ArrayList<UserInfo2> orders = new ArrayList<UserInfo2>();
	private ListView listView;
	
    @Override
   	public void initLayout() {
       setContentView(R.layout.aim_orders_activity);
   	   activity = this; 
    }

    @Override
    public void initViews() {
    	listView = (ListView) findViewById(R.id.listView);
    	findViewById(R.id.btn_order_back).setOnClickListener(this);
		adapter = new OrdersListAdapter(activity); 
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try {
					// UserInfo2 fields carry order data here: email holds the order number,
					// enabled holds the free-trial flag and nickname holds the product id, and
					// these become the extras aimOrderDetailActivity reads. Any exception, such as
					// a position outside the list, is swallowed and no screen opens.
					UserInfo2 order = orders.get(position);
					Intent intent = new Intent();
					intent.setClass(activity, aimOrderDetailActivity.class);
					intent.putExtra("orderNo", order.getEmail());
					intent.putExtra("freeTrial", order.isEnabled());
					intent.putExtra("productId", order.getNickname());
		    	    // The detail screen's back button returns RESULT_OK to this request code 1.
		    	    startActivityForResult(intent, 1);
				} catch (Exception e) { 
				}
			}
		});
		// Runs once per screen instance, so the orders list is filled once; parseOrders only
		// appends and never clears it.
		loadOrders();
	}
    
    @Override
    public void doEvent(){
    	
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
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
    
    private void loadOrders() {
		int status = ApiClient.getNetworkType(activity);	
		// A network type of 0 shows the error dialog and sends no request, which leaves the list
		// empty.
		if(status == 0){
			new NetErrorDialog(activity).showThenDismiss();
		}else{
			String url = ApiEndpoints.bizOrdersUrl();
		 	ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback(){
	            @Override
	            public void onSuccess(JSONObject object){
	            	AppLog.info("AbsSupportActivity", "AAA order list RESULT: " + object);
	            	parseOrders(object);
	            }
	            @Override
	            public void onFailure(String errorResponse) {
	            	showRequestError(activity, errorResponse);
	            	// The parse only tests whether the body is JSON; the extra toast appears only
	            	// for a body that is not JSON.
	            	try {
	            		JSONObject error = new JSONObject(errorResponse);
	            	} catch (JSONException ee) {
	            		showToast("获取数据不成功");
	            	}
	            }
	        });
		}
	}
    
    /**
     * Adds one UserInfo2 for each non-null array entry and then refreshes the adapter. An empty or
     * missing data array leaves both the list and the adapter unchanged, and a nonzero error shows
     * the server message.
     */
    private void parseOrders(JSONObject result){
    	if (result.optInt("error") == 0){//根据error判断 
    	JSONArray ordersArray = result.optJSONArray("data");//获取data信息
		  if (ordersArray != null && ordersArray.length()>0){	//判断不为空
			for(int i=0;i<ordersArray.length();i++){
                JSONObject object = ordersArray.optJSONObject(i);
                if (object !=null){
                	UserInfo2 info = new UserInfo2();
                	boolean freeTrial = object.optBoolean("freeTrial");
                	int bizStatus = object.optInt("bizStatus");
                	String productId = object.optString("productId");
                	String productName = object.optString("productName");
                	String createdAt = object.optString("createdAt");
                	String entrustAmount = object.optString("entrustAmount");
                	String status = object.optString("status");
                	String orderNo = object.optString("orderNo");
                    String tradeSerialNo = object.optString("tradeSerialNo");
                    info.setEnabled(freeTrial);
                    info.setLevel(bizStatus);
                	info.setNickname(productId);
                	info.setAvatar(productName);
                    info.setBirthday(createdAt);
                    info.setPhone(entrustAmount);
                    // Free-trial orders store a signature of 98 when bizStatus is 1 and 99
                    // otherwise, in place of the server status. For example, freeTrial true with
                    // bizStatus 2 stores 99, while a non-trial order with status 4 stores 4.
                    if(freeTrial){
                    	if(bizStatus == 1){
                    		info.setSignature("98"); 
                    	}else{
                    		info.setSignature("99");
                    	}
                    }else{
                    	info.setSignature(status);
                    }
                    info.setEmail(orderNo);
                    info.setAddress(tradeSerialNo);
                	orders.add(info);
					}
            	 }
			 // Passes the whole accumulated list, not only the entries added in this call.
			 adapter.setOrders(orders);
	    	}
		 }else{
			showToast(result.optString("message"));
		 }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the first press of the back key goes this way; held-key repeats fall through to the
    	// default handling. CLEAR_TOP removes any activities above an existing AimMainActivity
    	// before it receives the my extra.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		Intent intent = new Intent();
			intent.setClass(activity, AimMainActivity.class);
			intent.putExtra("my", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//清除当前栈所有顶层的Activity 
			startActivity(intent);
			finish();
			return true;
        } 
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		   case R.id.btn_order_back:
			   Intent intent = new Intent();
			   intent.setClass(activity, AimMainActivity.class);
			   // Unlike the back key, this clears the whole task and starts AimMainActivity fresh
			   // in it, so nothing remains to return to.
			   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);//在新任务中启动并清空原有任务栈
			   intent.putExtra("my", true);
			   startActivity(intent);
               AppLog.info("AbsSupportActivity", "AAA ibtn_order_back ");	
			   finish();
		   break;
	  }
	}
	
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode ==RESULT_OK && data != null) {
	    	// Only a result for REQUEST_CODE_ORDER_PAY with status 1 changes data: the order at
	    	// orderIndex gets signature 1 and the adapter is given the list again. A missing
	    	// status or orderIndex reads as -1, and either leaves the list alone.
	    	if(requestCode == REQUEST_CODE_ORDER_PAY){
	    		int status = data.getIntExtra("status",-1);
	    		AppLog.info("AbsSupportActivity", " status："+status);
	    		if(status == 1){
	    			int orderIndex = data.getIntExtra("orderIndex", -1);
	    			if(orderIndex != -1){
	    				orders.get(orderIndex).setSignature("1");
	    				adapter.setOrders(orders);
	    			}
	    		}
	    	}
	    }
	}
}
