/*
 * Fetches two lists from the server through ApiClient: the newbie product fills a header above the
 * ListView, and the product list fills the rows below it. Setup runs in a fixed order.
 * onCreateView adds the header, onActivityCreated sets the adapter, and onResume or refreshData
 * issues both GET requests, whose callbacks bind the results. The newbie response also stores
 * productId and peoples, which the header's click handler later sends to AimExpDetailActivity.
 * Taps on product rows pass through onItemClick, where ListView positions are offset by one for
 * the header.
 */
package com.raltavel.natives.aim.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.activity.AimExpDetailActivity;
import com.raltavel.natives.aim.activity.AimProductDetailActivity;
import com.raltavel.natives.aim.activity.AimProductListActivity;
import com.raltavel.natives.aim.activity.BaseActivity;
import com.raltavel.natives.aim.activity.SupportActivity;
import com.raltavel.natives.aim.entity.ProductDetailInfo;
import com.raltavel.natives.aim.ui.HorizontalProgressBar;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists up to four products under a header for the newer-product offer. Both are reloaded from the
 * server each time onResume() runs and on refreshData().
 */
public class ProductInvestFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	
	private static final String TAG = "ProductInvestFragment";
	
	private View rootView;
	private FragmentActivity activity;
	
	private ListView listView;
	private InvestAdapter listAdapter;
	private LinearLayout headerView;
	private TextView tvExpectRate, tvPeriod, tvNums;
	
	/**
	 * Filled by bindNewUserProduct and read by the header click. They stay "" until the first
	 * usable newbie response, so an earlier header tap sends empty extras.
	 */
	private String productId = "";
	private String peoples = "";
	
	/**
	 * Rows for InvestAdapter, holding at most four entries. Each successful list response clears
	 * and refills it, and the adapter reads it directly.
	 */
	private ArrayList<ProductDetailInfo> products = new ArrayList<ProductDetailInfo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		rootView = inflater.inflate(R.layout.aim_fragment_investment, null);
		activity = (FragmentActivity) getActivity();

		listView = (ListView) rootView.findViewById(R.id.lv_invest_list);
		// The fragment itself handles row taps. The positions it receives count the header as
		// position 0.
		listView.setOnItemClickListener(this);
		
		// The header must be added before setAdapter is called in onActivityCreated(). On older
		// Android versions ListView throws if a header is added after an adapter is set.
		addHeaderView();
		
		return rootView;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.info(TAG, "AAA fragment onActivityCreated");
		
		// Created here rather than in onCreateView, which keeps the
		// addHeaderView-before-setAdapter order noted there.
		listAdapter = new InvestAdapter();
		listView.setAdapter(listAdapter);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppLog.info(TAG, "AAA onResume");
		// Both requests are issued on every resume, so coming back from a detail screen reloads
		// the header and the rows.
		loadNewUserProduct();
		loadProductList();
	}
	
	/**
	 * Does nothing until onCreateView has set rootView. Before that, tvExpectRate and listAdapter
	 * would not exist for the bind methods.
	 */
	public void refreshData(){
		if(rootView != null){
			AppLog.info(TAG, "AAA invest FRAG REFRESH");
			loadNewUserProduct();
			loadProductList();
		}
	}
	
	public void addHeaderView(){
		
		// The three TextViews are cached in fields so bindNewUserProduct can fill them when the
		// response arrives.
		headerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.aim_list_head_newer, null);
		tvExpectRate = (TextView) headerView.findViewById(R.id.tv_newer_expect_rate);
		tvPeriod = (TextView) headerView.findViewById(R.id.tv_newer_period);
		tvNums = (TextView) headerView.findViewById(R.id.tv_newer_nums);
		
		headerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(activity, AimExpDetailActivity.class);
				intent.putExtra("productId", productId);
				intent.putExtra("peoples", peoples);
				// Uses the same request code as a tap on a product row.
				startActivityForResult(intent, SupportActivity.REQUEST_CODE_PRODUCT_DETAIL);
				
			}
		});
		
		listView.addHeaderView(headerView);
	}
	
	/**
	 * Loads the newbie offer into the header. The failure callback only logs, so the header keeps
	 * whatever it last showed.
	 */
	private void loadNewUserProduct(){
		
		// 0 means no network connection
		if(ApiClient.getNetworkType(activity) == 0){
			// When offline, each resume builds this dialog here and again in loadProductList, and
			// neither request is sent.
			new NetErrorDialog(activity).showThenDismiss();
		}else{
			String url = ApiEndpoints.newbieProductsUrl();
			
			ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback() {
				
				@Override
				public void onSuccess(JSONObject jsonObject) {
					AppLog.info(TAG, "AAA newUser RESULT: " + jsonObject);
					bindNewUserProduct(jsonObject);
				}
				
				@Override
				public void onFailure(String err) {
					AppLog.info(TAG, "Error: " + err);
					try {
						JSONObject jsonObject = new JSONObject(err);
						
					} catch (JSONException e) {
						
					}
				}
			});
		}
	}
	
	private void bindNewUserProduct(JSONObject rs){
		// optInt returns 0 when "error" is missing, so a response without that key is treated as
		// success. Only the first element of "data" is read; without one the header keeps its
		// values.
		int error = rs.optInt("error");
		if(error == 0){
			JSONArray dataArray = rs.optJSONArray("data");
			JSONObject dataJson = dataArray == null ? null : dataArray.optJSONObject(0);
			if(dataJson == null){
				return;
			}
			
			// Stored for the header click, which passes it to AimExpDetailActivity as "productId".
			productId = dataJson.optString("prodCodeId");
			
			AppLog.info(TAG, "AAA expectYearReturn: " + dataJson.optString("expectYearReturn"));
			
			tvExpectRate.setText(dataJson.optString("expectYearReturn"));
			tvPeriod.setText(dataJson.optString("prodPeriod"));

			AppLog.info(TAG, "AAA investCount: " + dataJson.optString("investCount"));
			
			// The investor count is both displayed and kept for the header click's "peoples"
			// extra.
			peoples = dataJson.optString("investCount");
			tvNums.setText(peoples);
			
		}
	}
	
	private void loadProductList(){
		if(ApiClient.getNetworkType(activity) == 0){
			new NetErrorDialog(activity).showThenDismiss();
		}else{
			
			
			String url = ApiEndpoints.productsUrl();
			
			ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback() {
				
				@Override
				public void onSuccess(JSONObject jsonObject) {
					AppLog.info(TAG, "AAA product list RESULT: " + jsonObject);
					bindProductList(jsonObject);
				}
				
				@Override
				public void onFailure(String err) {
					AppLog.info(TAG, "Error: " + err);
					try {
						JSONObject jsonObject = new JSONObject(err);
						
					} catch (JSONException e) {
						
					}
				}
			});
		}
	}
	
	/**
	 * A response whose "error" is missing or 0 replaces the list. Any other value leaves the
	 * current rows untouched.
	 */
	private void bindProductList(JSONObject jsonObject){
		
		int error = jsonObject.optInt("error");
		if(error == 0){
			
			if(!products.isEmpty()){
				// The list is cleared before parsing. A successful response with no "data" array
				// therefore empties the list, and only the header remains.
				products.clear();
			}
			
			JSONArray dataArray = jsonObject.optJSONArray("data");
			
			parseProducts(dataArray);
			
			// Required because the adapter reads products directly; without this call the ListView
			// keeps drawing the old rows.
			listAdapter.notifyDataSetChanged();
		}
	}
	
	private void parseProducts(JSONArray dataArray){
		
		if(dataArray != null && dataArray.length() > 0){
			for(int i = 0; i < dataArray.length(); i++){
				try {
					
					// Every entry is still parsed. The i < 4 check below counts array indices, so
					// an entry among the first four that fails with JSONException, or lacks a
					// number, leaves fewer than four rows.
					JSONObject tempJson = dataArray.getJSONObject(i);
					
					String prodCodeId = tempJson.optString("prodCodeId");
					String prodName = tempJson.optString("prodName");
					// optString returns "" for a missing key, and Integer.parseInt of "" or of a
					// decimal such as "3.0" throws NumberFormatException, which skips this entry.
					int riskLevel = Integer.parseInt(tempJson.optString("riskLevel"));
					int prodPeriod = Integer.parseInt(tempJson.optString("prodPeriod"));
					int prodTermType = tempJson.optInt("prodTermType");
					
					String expectYearReturn = SystemUtils.formatOneDecimal(tempJson.optString("expectYearReturn"));
					// Parsed as a double and then truncated toward zero, so "1000.50" becomes 1000
					// and "87.9" in quotaProgress becomes 87.
					int minApplyAmount = (int) Double.parseDouble(tempJson.optString("minApplyAmount"));
					
					double availableAmount = Double.parseDouble(tempJson.optString("availableAmount"));
					int quotaProgress = (int) Double.parseDouble(tempJson.optString("quotaProgress"));
					
					AppLog.info(TAG, "AAA prodName: " + prodName);
					
					// The status chooses how getView draws the progress bar and the status icon.
					// Only 1 shows real progress.
					int prodStatus = Integer.parseInt(tempJson.optString("prodStatus"));
					
					String maxRaisedAmount = tempJson.optString("maxRaisedAmount");
					
					ProductDetailInfo pdi = new ProductDetailInfo(prodCodeId, prodName, riskLevel, prodPeriod, prodTermType, expectYearReturn, 
							minApplyAmount, availableAmount, quotaProgress, prodStatus, maxRaisedAmount);
					
					// only the first four products are shown
					if(i < 4){
						products.add(pdi);
					}
					
					
					
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Row views cached per inflated row. The "more" button listener is attached once, when the row
	 * is first inflated.
	 */
	public class InvestItemHolder{
		public ImageView categoryIcon;
		public TextView productName;
		public TextView expectRate;
		public TextView period;
		public RelativeLayout titleLayout;
		public TextView moreButton;
		public ImageView statusIcon;
		
		public TextView amount;
		public TextView progressText;
		public HorizontalProgressBar progressBar;
	}
	
	public class InvestAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return products.size();
		}
		
		@Override
		public Object getItem(int position) {
			return products.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			InvestItemHolder holder = null;
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.aim_product_list_item, null);
				
				holder = new InvestItemHolder();
				holder.categoryIcon = (ImageView) convertView.findViewById(R.id.iv_invest_category);
				holder.productName = (TextView) convertView.findViewById(R.id.tv_invest_product_name);
				holder.expectRate = (TextView) convertView.findViewById(R.id.tv_invest_expect_rate);
				holder.period = (TextView) convertView.findViewById(R.id.tv_invest_period);
				holder.amount = (TextView) convertView.findViewById(R.id.tv_invest_amount);
				holder.progressBar = (HorizontalProgressBar) convertView.findViewById(R.id.rpb_raise);
				holder.progressText = (TextView) convertView.findViewById(R.id.tv_amount_progress);
				holder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item_title);
				holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_product_status);
				
				holder.moreButton = (TextView) convertView.findViewById(R.id.tv_product_more);
				holder.moreButton.setVisibility(View.VISIBLE);
				
				// Every row's "more" button opens the full product list screen, whatever product
				// the row shows.
				holder.moreButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Intent intent = new Intent();
						intent.setClass(activity, AimProductListActivity.class);
						startActivity(intent);
					}
				});
				
				convertView.setTag(holder);
			}else{
				holder = (InvestItemHolder) convertView.getTag();
			}
			
			// The title bar containing the "more" button shows only on the first row, so it
			// appears once above the products.
			if(position == 0){
				holder.titleLayout.setVisibility(View.VISIBLE);
			}else{
				holder.titleLayout.setVisibility(View.GONE);
			}
			
			ProductDetailInfo pdi = products.get(position);
			
			holder.productName.setText(pdi.getProdName());
			AppLog.info(TAG, "pos: " + position + " ; tvProductName: " + pdi.getProdName());
			
			// Concatenating with "" passes a String. Passing an int to setText would make TextView
			// treat it as a resource id.
			holder.expectRate.setText("" + pdi.getExpectYearReturn());
			holder.period.setText("" + pdi.getProdPeriod());
			// The host activity must be a BaseActivity, or this cast throws ClassCastException.
			holder.amount.setText(SystemUtils.formatAmountWan(pdi.getMaxRaisedAmount(), (BaseActivity)activity));
			
			// For status 1 the bar shows quotaProgress and the icon is hidden. Every other status
			// fills the bar to 100 and shows the icon.
			if(pdi.getProdStatus() == 1){
				holder.progressBar.setProgress(pdi.getQuotaProgress());
				holder.progressText.setText(String.valueOf(pdi.getQuotaProgress()));
				
				holder.statusIcon.setVisibility(View.INVISIBLE);
			}else{
				holder.progressBar.setProgress(100);
				holder.progressText.setText("100");
				holder.statusIcon.setVisibility(View.VISIBLE);
				
				// Only statuses 2, 3, 4 and 7 set a drawable. Any other status leaves the icon
				// with the background this view was last given, which may come from an earlier
				// product on a recycled row.
				switch (pdi.getProdStatus()) {
				case 2:
					holder.statusIcon.setBackgroundResource(R.drawable.aim_product_selledover);
					break;
				case 3:
					holder.statusIcon.setBackgroundResource(R.drawable.aim_product_inreturn);
					break;
				case 4:
					holder.statusIcon.setBackgroundResource(R.drawable.aim_product_failed);
					break;
				case 7:
					holder.statusIcon.setBackgroundResource(R.drawable.aim_product_cleared);
					break;
				default:
					break;
				}
				
			}
			
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Position n maps to products[n - 1], so a tap on the first product row arrives as 1 and
		// opens products[0].
		AppLog.info(TAG, "AAA POS: " + position);
		
		// position 0 is the list header
		ProductDetailInfo pdi = products.get(position-1);
		
		Intent intent = new Intent();
		intent.setClass(activity, AimProductDetailActivity.class);
		intent.putExtra("productId", pdi.getProdCodeId());
		startActivityForResult(intent, SupportActivity.REQUEST_CODE_PRODUCT_DETAIL);
	}
}
