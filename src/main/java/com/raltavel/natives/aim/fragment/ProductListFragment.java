/*
 * Shows a list of products split into four term tabs. onCreateView inflates the list and the four
 * tab layouts and makes this fragment their click listener. onActivityCreated reads the "entity"
 * array and "index" from the arguments and sorts the products by getProdTermType() into four
 * period lists. It then copies period 1 into currentList and creates the adapter, which always
 * reads currentList. Tapping a tab restyles the eight tab labels and swaps that period's products
 * into currentList through setItems. Tapping a row whose getProdStatus() is 1 opens the detail
 * activity for a result.
 */
package com.raltavel.natives.aim.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.activity.AimProductDetailActivity;
import com.raltavel.natives.aim.activity.SupportActivity;
import com.raltavel.natives.aim.entity.ProductDetailInfo;
import com.raltavel.natives.aim.ui.RoundProgressBar;
import com.raltavel.natives.aim.util.AppLog;

import java.util.ArrayList;

/**
 * One instance handles both the tab clicks (onClick) and the row taps (onItemClick), since it
 * registers itself for both in onCreateView.
 */
public class ProductListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private View rootView;   
	private ListView lvProductList;
	private ProductListAdapter adapter;
	private FragmentActivity activity;
	private static String TAG = "ProductListFragment";
	  
	/**
	 * The first digit is the tab number from 0 to 3. onClick styles each X0 label with the large
	 * styles and each X1 label with the medium styles.
	 */
	private TextView tvPeriod00;
	private TextView tvPeriod30;
	private TextView tvPeriod01;
	private TextView tvPeriod31;
	private TextView tvPeriod10;
	private TextView tvPeriod20;
	private TextView tvPeriod11;
	private TextView tvPeriod21;
	private LinearLayout llPeriod0;
	private LinearLayout llPeriod1;
	private LinearLayout llPeriod2;
	private LinearLayout llPeriod3;
	/**
	 * The adapter always reads currentList. period0Products to period3Products hold the products of each period and
	 * are only copied into it, so clearing currentList never empties a period list.
	 */
	private ArrayList<ProductDetailInfo> currentList = new ArrayList<ProductDetailInfo>();
	private ArrayList<ProductDetailInfo> period0Products = new ArrayList<ProductDetailInfo>();
	private ArrayList<ProductDetailInfo> period1Products = new ArrayList<ProductDetailInfo>();
	private ArrayList<ProductDetailInfo> period2Products = new ArrayList<ProductDetailInfo>();
	private ArrayList<ProductDetailInfo> period3Products = new ArrayList<ProductDetailInfo>();
	
	/**
	 * Set from the "index" argument in onActivityCreated and otherwise only stored.
	 */
	private int index = -1;
	
	@Override   
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	  }          
	     
	  // Inflates the list and the four period tabs.
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		  activity = (FragmentActivity) getActivity();
			
		  // Inflated with no parent and not attached, so the fragment manager adds the returned
		  // view itself.
		  rootView = inflater.inflate(R.layout.aim_fragment_product_list, null, false);
	 	  lvProductList = (ListView) rootView.findViewById(R.id.lv_product_list);	
	 	  lvProductList.setOnItemClickListener(this);
		  
	 	  llPeriod0 = (LinearLayout) rootView.findViewById(R.id.ll_period_0);
	 	  llPeriod1 = (LinearLayout) rootView.findViewById(R.id.ll_period_1);
	 	  llPeriod2 = (LinearLayout) rootView.findViewById(R.id.ll_period_2);
	 	  llPeriod3 = (LinearLayout) rootView.findViewById(R.id.ll_period_3);
		  
	 	  llPeriod0.setOnClickListener(this);
	 	  llPeriod1.setOnClickListener(this);
	 	  llPeriod2.setOnClickListener(this);
	 	  llPeriod3.setOnClickListener(this);
		  
		  tvPeriod00 = (TextView) rootView.findViewById(R.id.tv_period_0_0);
		  tvPeriod01 = (TextView) rootView.findViewById(R.id.tv_period_0_1);
		  tvPeriod10 = (TextView) rootView.findViewById(R.id.tv_period_1_0);
		  tvPeriod11 = (TextView) rootView.findViewById(R.id.tv_period_1_1);
		  tvPeriod20 = (TextView) rootView.findViewById(R.id.tv_period_2_0);
		  tvPeriod21 = (TextView) rootView.findViewById(R.id.tv_period_2_1);
		  tvPeriod30 = (TextView) rootView.findViewById(R.id.tv_period_3_0);
		  tvPeriod31 = (TextView) rootView.findViewById(R.id.tv_period_3_1);
		  
		  return rootView;
	  }
	  
	  // Sorts the passed products into the period lists and shows period 1 first.
	  @Override    
	  public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    Bundle mbundle = getArguments();    
	    // Every element is cast to ProductDetailInfo in the loop, so the array may hold only that
	    // type. The "index" argument must be present, because unboxing a missing value throws a
	    // NullPointerException.
	    Parcelable[] allParcelables = (Parcelable[]) mbundle.get("entity");
	    index = (Integer) mbundle.get("index");
	  
 	    // With a null array no adapter is set and the list stays empty.
 	    if(allParcelables != null){
 	    	for (int i = 0; i < allParcelables.length; i++) {
 	    		  ProductDetailInfo pdi = (ProductDetailInfo) allParcelables[i];
 	    		  AppLog.info(TAG, "AAA show allParcelables.length:" + allParcelables.length);
 	    		  AppLog.info(TAG, "AAA pdi.getRiskType():" + pdi.getRiskLevel());
 	    		  AppLog.info(TAG, "AAA pdi.getPeriodType():" + pdi.getProdTermType());
 	    		  
 	    		  // A getProdTermType() value from 0 to 3 picks the period list, and any other value
 	    		  // leaves the product out of every tab. contains goes by equals, so an equal item
 	    		  // already present is skipped and running d again does not double entries.
 	    		  switch(pdi.getProdTermType()){
 	    		  case 0:
 	    			  if(!period0Products.contains(pdi))period0Products.add(pdi);//如果不存在才加
 	    			  break;
 	    		  case 1:
 	    			  if(!period1Products.contains(pdi))period1Products.add(pdi);
 	    			  break;
 	    		  case 2:
 	    			  if(!period2Products.contains(pdi))period2Products.add(pdi);
 	    			  break;
 	    		  case 3:
 	    			  if(!period3Products.contains(pdi))period3Products.add(pdi);
 	    			  break;
 	    		  default:
 	    			  break;
 	    		  }
			}
 	    	
 	    	AppLog.info(TAG, "AAA m0List.size：" + period0Products.size());
 	    	AppLog.info(TAG, "AAA m1List.size：" + period1Products.size());
 	    	AppLog.info(TAG, "AAA m2List.size：" + period2Products.size());
 	    	AppLog.info(TAG, "AAA m3List.size：" + period3Products.size());
 	    	
 	    	// Rebuilding currentList from period1Products is what makes tab 1 the one shown first.
 	    	if(!currentList.isEmpty())currentList.clear();
 	    	currentList.addAll(period1Products);
 	    	AppLog.info(TAG, "AAA mcurList.size：" + currentList.size());   
 	    	adapter = new ProductListAdapter();	 
			lvProductList.setAdapter(adapter);		
 	    	
		}
  
	  }
	
	    /**
	     * Backed by the outer currentList rather than a list of its own, so replacing the contents
	     * of currentList changes what every row shows.
	     */
	    public class ProductListAdapter extends BaseAdapter {
	    	@Override
			public int getCount() {
	    		return currentList.size();  
			}    	
   
	    	@Override    
			public Object getItem(int position) {
	    		return currentList.get(position);
			}    
    
	    	@Override    
			public long getItemId(int position) {
				// The row position doubles as the id, so ids are stable only while currentList is
				// unchanged.
				return position;    
			}	    	
	    	
	    	/**
	    	 * Clears currentList and then copies list into it. The argument must be one of the
	    	 * period lists and not currentList itself, because clearing first would leave nothing
	    	 * to copy. notifyDataSetChanged makes the ListView redraw its rows from the new
	    	 * contents.
	    	 */
	    	public void setItems(ArrayList<ProductDetailInfo> list) {
				if (!currentList.isEmpty()) {
					currentList.clear();
				}
				currentList.addAll(list);
				super.notifyDataSetChanged();
			}
	    	
	    	@Override
	    	public View getView(final int position, View convertView, ViewGroup parent) {
	    		ProductViewHolder holder = null;
	    		// A fresh row is inflated and its child views are cached in a holder stored as the
	    		// tag. A recycled row gets its holder back from the tag, which skips the
	    		// findViewById lookups.
	    		if (null == convertView) {   
		    		LayoutInflater inflater = LayoutInflater.from(getActivity()); 
		    		convertView = inflater.inflate(R.layout.aim_product_list_item, null);
		    		holder = new ProductViewHolder();    
		    		holder.icon = (ImageView) convertView.findViewById(R.id.iv_invest_category);  
		    		holder.name = (TextView) convertView.findViewById(R.id.tv_invest_product_name);
		    		holder.rate = (TextView) convertView.findViewById(R.id.tv_invest_expect_rate);
		    		holder.period = (TextView) convertView.findViewById(R.id.tv_invest_period);
		    		holder.progressBar = (RoundProgressBar) convertView.findViewById(R.id.rpb_raise);
		    		holder.progressText = (TextView) convertView.findViewById(R.id.tv_amount_progress);
		    		convertView.setTag(holder);			
	    		}else {
	    			holder = (ProductViewHolder) convertView.getTag();
				}
	    		
	    		ProductDetailInfo pdi = currentList.get(position);
    	    	holder.name.setText(pdi.getProdName()); 
	            AppLog.info(TAG, "pos: " + position + " ; tvProductName: " + pdi.getProdName());  
	    		// Appending "" turns the value into text, so setText never takes a number as a
	    		// string resource id.
	    		holder.rate.setText(pdi.getExpectYearReturn() + "");
	    		holder.period.setText(pdi.getProdPeriod() + "");   
	    		pdi.getMinApplyAmount();   
	    		// Both branches set the progress and the text visibility, since a recycled row
	    		// still holds the previous item's values. For example, getQuotaProgress() of 35 gives a
	    		// progress and text of 65. INVISIBLE keeps the text's space in the row.
	    		if(pdi.getProdStatus() == 1){
	    			holder.progressBar.setProgress(100 - pdi.getQuotaProgress());
	    			holder.progressText.setVisibility(View.VISIBLE);
	    			holder.progressText.setText(String.valueOf(100 - pdi.getQuotaProgress()));
	    		}else {
					holder.progressBar.setProgress(0);
					holder.progressText.setVisibility(View.INVISIBLE);
				}

	    		return convertView;	
	    	}	
	    }	
	     
		public class ProductViewHolder {
				public ImageView icon;
				public TextView name;
				public TextView rate;
				public TextView period;	  
				public RoundProgressBar progressBar; 
				public TextView progressText;	
		}   
		/**
		 * Each branch marks the tapped tab's two labels as selected and the other six as normal,
		 * then loads that tab's period list. For example, tapping ll_period_2 enlarges tvPeriod20
		 * and tvPeriod21 and shows period2Products. Any other id changes nothing.
		 */
		@Override   
		public void onClick(View v) {
			int id = v.getId();
			
			if(id == R.id.ll_period_0){
				applyLargeSelected(tvPeriod00);
				applyMediumSelected(tvPeriod01);
				applyLargeNormal(tvPeriod10);  
				applyMediumNormal(tvPeriod11);  
				applyLargeNormal(tvPeriod20);
				applyMediumNormal(tvPeriod21);
				applyLargeNormal(tvPeriod30);
				applyMediumNormal(tvPeriod31);
				
				adapter.setItems(period0Products);
			}else if (id == R.id.ll_period_1) {
				applyLargeSelected(tvPeriod10);
				applyMediumSelected(tvPeriod11);
				applyLargeNormal(tvPeriod00);
				applyMediumNormal(tvPeriod01);
				applyLargeNormal(tvPeriod20);
				applyMediumNormal(tvPeriod21);
				applyLargeNormal(tvPeriod30);
				applyMediumNormal(tvPeriod31);
				
				adapter.setItems(period1Products);
			}else if (id == R.id.ll_period_2) {
				applyLargeSelected(tvPeriod20);
				applyMediumSelected(tvPeriod21);
				applyLargeNormal(tvPeriod00);
				applyMediumNormal(tvPeriod01);
				applyLargeNormal(tvPeriod10);
				applyMediumNormal(tvPeriod11);
				applyLargeNormal(tvPeriod30);
				applyMediumNormal(tvPeriod31);
				
				
				adapter.setItems(period2Products);
			}else if (id == R.id.ll_period_3) {
				applyLargeSelected(tvPeriod30);
				applyMediumSelected(tvPeriod31);
				applyLargeNormal(tvPeriod00);
				applyMediumNormal(tvPeriod01);
				applyLargeNormal(tvPeriod10);
				applyMediumNormal(tvPeriod11);
				applyLargeNormal(tvPeriod20);
				applyMediumNormal(tvPeriod21);
				
				adapter.setItems(period3Products);
			}
		}
		
		/**
		 * Selected labels use aim_invest_amount and normal labels use aim_text_color_hint. Large
		 * labels are 24sp when selected and 16sp otherwise, and medium labels are 18sp and 14sp.
		 */
		public void applyLargeSelected(TextView textView){
			textView.setTextColor(getResources().getColor(R.color.aim_invest_amount));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		} 
		
		public void applyLargeNormal(TextView textView){
			textView.setTextColor(getResources().getColor(R.color.aim_text_color_hint));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);   
		} 
		
		public void applyMediumSelected(TextView textView){
			textView.setTextColor(getResources().getColor(R.color.aim_invest_amount));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
		
		public void applyMediumNormal(TextView textView){
			textView.setTextColor(getResources().getColor(R.color.aim_text_color_hint));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AppLog.info(TAG, "AAA POS: " + position);
			// position indexes currentList, the same list the adapter shows. Only items with
			// getProdStatus() == 1 open the detail screen, and getProdCodeId() is sent as
			// "productId".
			ProductDetailInfo pdi = currentList.get(position);
			if(pdi.getProdStatus() == 1){
				Intent intent = new Intent();
				intent.setClass(activity, AimProductDetailActivity.class);
				intent.putExtra("productId", pdi.getProdCodeId());
				// Starting the activity from the fragment sends the result back to this fragment's
				// onActivityResult, tagged with REQUEST_CODE_PRODUCT_DETAIL.
				startActivityForResult(intent, SupportActivity.REQUEST_CODE_PRODUCT_DETAIL);
			}
		}
		
}
