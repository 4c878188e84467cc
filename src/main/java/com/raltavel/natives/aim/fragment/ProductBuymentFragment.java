/*
 * Shows the BuyMentItemEntity list passed as the "bmies" argument in a ListView, one row per entry
 * with masked user name, date, time and amount. onCreateView reuses the root view kept from an
 * earlier call, refills the items field from the argument, and installs a new BuymentAdapter that
 * reads items directly.
 */
package com.raltavel.natives.aim.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.entity.BuyMentEntity;
import com.raltavel.natives.aim.entity.BuyMentItemEntity;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;

public class ProductBuymentFragment extends BaseFragment {
	
	private static String TAG = "ProductBuymentFragment";
	
	private View rootView;
	
	private ListView listView;
	private BuymentAdapter listAdapter;
	/**
	 * Backing list for BuymentAdapter. It is a field, so it keeps its contents between
	 * onCreateView calls until cleared below.
	 */
	private ArrayList<BuyMentItemEntity> items = new ArrayList<BuyMentItemEntity>();
	
	private BuyMentEntity buyment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The root view is inflated only on the first call. Later calls reuse it, so the ListView
		// found below is the same object each time.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.aim_fragment_buyment, null);
		}
		
		listView = (ListView) rootView.findViewById(R.id.lv_buyitem_list);
		
		// getArguments() must be non-null. A missing or empty "bmies" list leaves items empty, and
		// the list then shows no rows.
		@SuppressWarnings("unchecked")
		ArrayList<BuyMentItemEntity> bmies = (ArrayList<BuyMentItemEntity>) getArguments().get("bmies");
		// Clearing first keeps a repeated onCreateView from appending the same entries again.
		// Three entries would otherwise become six rows on the second call.
		if(!items.isEmpty()){
			items.clear();
		}
		
		if(bmies != null && bmies.size() > 0){
			for(int i = 0; i<bmies.size(); i++){
				BuyMentItemEntity bmie = bmies.get(i);
				items.add(bmie);
				
				AppLog.info(TAG, "AAA bmie.getAmmount(): " + bmie.getEntrustAmount());
			}
		}
		
		
		// A new adapter is set on each call, and it is bound to the shared items list filled just
		// above.
		listAdapter = new BuymentAdapter();
		listView.setAdapter(listAdapter);
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	public class BuymentAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// The holder is created and stored as the tag only for a newly inflated row. The tag
			// read further down serves both new and recycled rows.
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.aim_product_buyment_item, null);
				
				BuymentItemHolder holder = new BuymentItemHolder();
				
				holder.cellphone = (TextView) convertView.findViewById(R.id.tv_product_cellphone);
				holder.date = (TextView) convertView.findViewById(R.id.tv_product_date);
				holder.time = (TextView) convertView.findViewById(R.id.tv_product_time);
				holder.amount = (TextView) convertView.findViewById(R.id.tv_product_ammount);
				
				convertView.setTag(holder);
			}
			
			BuyMentItemEntity bmie = items.get(position);
			
			BuymentItemHolder holder = (BuymentItemHolder) convertView.getTag();
			holder.cellphone.setText(bmie.getMaskedUsername());
			
			// The date goes through toSlashDate before display. The time and amount are shown as
			// the entity returns them.
			holder.date.setText(SystemUtils.toSlashDate(bmie.getDate()));
			holder.time.setText(bmie.getTime());
			holder.amount.setText(bmie.getEntrustAmount());
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches the four TextViews of one row so a recycled row can be rebound without calling
	 * findViewById again.
	 */
	public class BuymentItemHolder{
		public TextView cellphone;
		public TextView date;
		public TextView time;
		public TextView amount;
	}

}
