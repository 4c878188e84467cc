/*
 * Shows the purchase records for one product. doEvent reads the "productId" extra and calls
 * loadBuyments, which fetches that product's trades unless the device is offline.
 * handleBuymentResult turns the response's data array into BuyMentItemEntity rows and hands them
 * to BuymentAdapter.setItems, which replaces the activity's items list and refreshes the ListView.
 * The adapter keeps no list of its own, so initViews must have created it before a response
 * arrives.
 */
package com.raltavel.natives.aim.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.entity.BuyMentEntity;
import com.raltavel.natives.aim.entity.BuyMentItemEntity;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AimBuymentActivity extends BaseActivity {

	private static final String LOG_TAG = "AimBuymentActivity";

	private BaseActivity activity;

	/**
	 * Shared by the activity and BuymentAdapter, and changed only by setItems, so every adapter
	 * method sees the rows of the last successful load.
	 */
	private ArrayList<BuyMentItemEntity> items = new ArrayList<BuyMentItemEntity>();

	private ListView listView;

	private BuymentAdapter adapter;

	private String productId = "";

	private BuyMentEntity buyMent;

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_buyment);
		// loadBuyments and the adapter's getView both use activity as their context, so it must
		// be set before either runs.
		activity = this;
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_buy_back).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lv_buyitem_list);
		adapter = new BuymentAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void doEvent() {
		productId = getIntent().getStringExtra("productId");
		loadBuyments();
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.btn_buy_back) {
			setResult(RESULT_OK);
			finish();
		} 
	}
	
	private void loadBuyments(){
		// A network type of 0 counts as offline: a dialog is shown and no request is sent.
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
		} else {
			String url = ApiEndpoints.productTradesUrl(productId);
			ApiClient.getInstance(activity).get(url,new ApiClient.ResponseCallback() {
				@Override
				public void onSuccess(JSONObject json) {
					handleBuymentResult(json);
				}

				@Override
				public void onFailure(String error) {
					showRequestError(activity, error);
					try {
						new JSONObject(error);
					} catch (JSONException e) {
					}
				}
			});
		}
		
	}
	
	private void handleBuymentResult(JSONObject result){
		// The list is replaced only when error is 0, which optInt also returns when the field is
		// absent; any other value leaves the current rows in place.
		int ret = result.optInt("error");
		AppLog.info(LOG_TAG, "AAA product buyment RESULT: "+result);
		if(ret==0){
			try {
				// This local items shadows the field; rows are built apart and handed over in one
				// setItems call, so a JSONException part-way leaves the shown list unchanged.
				JSONArray items = result.getJSONArray("data");
				ArrayList<BuyMentItemEntity> buymentlist = new ArrayList<BuyMentItemEntity>();
				for (int i=0; i< items.length(); i++) {
					JSONObject itemJson = items.getJSONObject(i);
					BuyMentItemEntity  item = new BuyMentItemEntity();
					item.setMaskedUsername(itemJson.getString("maskedUsername"));
					item.setEntrustAmount(itemJson.getString("entrustAmount"));
					// createdAt is split at "T": the part before it becomes the date, which
					// getView reformats with toSlashDate, and the part after it becomes the time,
					// shown as is.
					String[] datetime = itemJson.getString("createdAt").split("T");
					item.setDate(datetime[0]);
					item.setTime(datetime[1]);
					buymentlist.add(item);
				}
				adapter.setItems(buymentlist);
			} catch (JSONException e) {
			}
		}
	}

	public class BuymentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			return items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		public void setItems(ArrayList<BuyMentItemEntity> list){
			// Clearing and then adding replaces every row, and an empty list empties the view;
			// notifyDataSetChanged makes the ListView call getView again.
			if(!items.isEmpty()){
				items.clear();
			}
			items.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup group) {
			View view = convertView;
			// A row is inflated only when no recycled view is offered; the ViewHolder set as its
			// tag lets a reused row skip the findViewById lookups.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(activity);
				view = inflater.inflate(R.layout.aim_product_buyment_item, null);

				ViewHolder holder = new ViewHolder();
				holder.cellphoneView = (TextView) view.findViewById(R.id.tv_product_cellphone);
				holder.dateView = (TextView) view.findViewById(R.id.tv_product_date);
				holder.timeView = (TextView) view.findViewById(R.id.tv_product_time);
				holder.amountView = (TextView) view.findViewById(R.id.tv_product_ammount);
				view.setTag(holder);
			}
			final BuyMentItemEntity purchase = items.get(pos);
			final ViewHolder holder = (ViewHolder) view.getTag();
			holder.cellphoneView.setText(purchase.getMaskedUsername());
			holder.dateView.setText(SystemUtils.toSlashDate(purchase.getDate()));
			holder.timeView.setText(purchase.getTime());
			holder.amountView.setText(purchase.getEntrustAmount());
			return view;
		}
	}

	/**
	 * Holds the four text views of one list row and is attached to that row with setTag.
	 */
	public class ViewHolder {
		public TextView cellphoneView;
		public TextView dateView;
		public TextView timeView;
		public TextView amountView;
	}
	
}
