/*
 * Feeds a bill list from SkuPriceInfo entries: each row shows the creation time formatted by
 * SystemUtils, the amount as text, and a status icon picked by setStatusIcon from the trade type.
 * setBills replaces the whole list and refreshes it, and getView reuses row views through the
 * BillViewHolder kept in each view's tag.
 */
package com.raltavel.natives.aim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.entity.SkuPriceInfo;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;

/**
 * 我的账单 适配器
 */
public class BillListAdapter extends BaseAdapter {

	private static final String TAG = "MyBillListAdapter";
	private Context mContext;
	private ArrayList<SkuPriceInfo> mBills = new ArrayList<SkuPriceInfo>();

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public BillListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * 设置账单列表
	 * 
	 * @param bills
	 */
	public void setBills(ArrayList<SkuPriceInfo> bills) {
		if (!mBills.isEmpty())
			mBills.clear();
		// The entries are copied into the adapter's own list, so the caller's list can change
		// afterwards without affecting the rows shown.
		mBills.addAll(bills);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mBills.size();
	}

	@Override
	public Object getItem(int position) {
		return mBills.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BillViewHolder holder;
		// A new row is inflated only when no view can be recycled; the holder stored in its tag
		// spares later findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.aim_my_bill_item, null);
			holder = new BillViewHolder();
			holder.timeView = (TextView) convertView.findViewById(R.id.tv_bill_time);
			holder.amountView = (TextView) convertView.findViewById(R.id.tv_bill_amount);
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_bill_status);
			
			convertView.setTag(holder);
		} else {
			holder = (BillViewHolder) convertView.getTag();
		}

		SkuPriceInfo bill = mBills.get(position);
		// The time comes from getCreatedAt and the amount from getAmount; these getters carry the
		// bill fields.
		holder.timeView.setText(SystemUtils.formatDateTimeSlash(bill.getCreatedAt()));
		// Prefixing with an empty string turns the amount into text; a bare int passed to setText
		// would be read as a string resource id.
		holder.amountView.setText(""+bill.getAmount());
		
		/**
		 * 根据账单类型，设置图标
		 */
		setStatusIcon(holder.statusIcon, bill.getTradeType());

		return convertView;
	}

	/**
	 * Sets a background for types 0, 1, 2, 3, 5, 10, 15 and 16 only; any other type sets nothing,
	 * so a recycled ImageView keeps the icon it showed before.
	 */
	private void setStatusIcon(ImageView icon, int type) {
		switch (type) {
		case 0:
			icon.setBackgroundResource(R.drawable.aim_bill_0_trans);
			break;
		case 1:
			icon.setBackgroundResource(R.drawable.aim_bill_1_charge);
			break;
		case 2:
			icon.setBackgroundResource(R.drawable.aim_bill_2_withdraw);
			break;
		case 3:
			icon.setBackgroundResource(R.drawable.aim_bill_3_coupon);
			break;
		case 5:
			icon.setBackgroundResource(R.drawable.aim_bill_5_redeem);
			break;
		case 10:
			icon.setBackgroundResource(R.drawable.aim_bill_10_fee);
			break;
		case 15:
			icon.setBackgroundResource(R.drawable.aim_bill_15_reward);
			break;
		case 16:
			icon.setBackgroundResource(R.drawable.aim_bill_16_reward);
			break;
		}
	}

	public class BillViewHolder {
		public TextView timeView;
		public TextView amountView;
		public ImageView statusIcon;
	}
}
