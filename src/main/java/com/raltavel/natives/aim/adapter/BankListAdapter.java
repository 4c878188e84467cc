/*
 * Feeds a bank list from ShopOrderInfo rows: each row shows an icon chosen by title, a name taken
 * from getStatus and a limit line built from getRemark (daily) and getCreateTime (per
 * transaction). Tapping a row stores its code in mSelectedCode, marks that row selected and resets
 * the marker on every other row view in mConvertViews, then reports the code to the StringCallback
 * 100 ms later. getView reapplies the marker on recycled rows from mSelectedCode, which setBanks
 * does not reset.
 */
package com.raltavel.natives.aim.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.entity.ShopOrderInfo;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.BankUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 银行列表 适配器
 */
public class BankListAdapter extends BaseAdapter {

	private static final String TAG = "BankListAdapter";
	private Context mContext;
	private ArrayList<ShopOrderInfo> mBanks = new ArrayList<ShopOrderInfo>();
	/**
	 * Every row view handed out since the last setBanks, so a tap can reach rows other than the
	 * one tapped; it holds each view once.
	 */
	private ArrayList<View> mConvertViews = new ArrayList<View>();
	/**
	 * Empty means nothing picked yet; getView then leaves the select markers as they are.
	 */
	private String mSelectedCode = "";

	private StringCallback mSelectListener;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public BankListAdapter(Context context, StringCallback selectListener) {
		mContext = context;
		this.mSelectListener = selectListener;
	}

	/**
	 * 设置银行列表
	 * 
	 * @param banks
	 */
	public void setBanks(ArrayList<ShopOrderInfo> banks) {
		// The adapter keeps its own list, so later changes to the caller's list do not show until
		// setBanks is called again.
		if (!mBanks.isEmpty())
			mBanks.clear();
		mBanks.addAll(banks);
		if (!mConvertViews.isEmpty())
			mConvertViews.clear();

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mBanks.size();
	}

	@Override
	public Object getItem(int position) {
		return mBanks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BankViewHolder holder;
		if (convertView == null) {
			AppLog.info(TAG, "AAA new convertView,postion: " + position);
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.aim_ui_banklist_item, null);
			holder = new BankViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_bank_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_bank_name);
			holder.limitView = (TextView) convertView.findViewById(R.id.tv_bank_limit);
			holder.selectView = (ImageView) convertView.findViewById(R.id.iv_bank_select);
			
			convertView.setTag(holder);
		} else {
			holder = (BankViewHolder) convertView.getTag();
		}

		ShopOrderInfo bank = mBanks.get(position);
		
		/**
		 * 设置图标
		 */
		BankUtil.setBankIcon(bank.getTitle(), holder.icon);
		
		/**
		 * 银行卡名称
		 */
		holder.nameView.setText(bank.getStatus());
		// The title doubles as the selection code that a tap stores and later compares against.
		holder.code = bank.getTitle();
		setLimitText(holder.limitView, bank);
		
		// The contains check keeps the list free of duplicates, so it grows only to the number of
		// distinct views the ListView creates.
		if (!mConvertViews.contains(convertView))
			mConvertViews.add(convertView);

		// 设置点击事件
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Walks all tracked views, so a tap clears the selected marker on rows other than
				// the tapped one.
				for (Iterator<View> iterator = mConvertViews.iterator(); iterator
						.hasNext();) {
					View view = iterator.next();
					BankViewHolder viewHolder = (BankViewHolder) view.getTag();
					if (view == v) {
						mSelectedCode = viewHolder.code;
						AppLog.info(TAG, "selectCode: " + mSelectedCode);
						viewHolder.selectView.setBackgroundResource(R.drawable.aim_common_select_selected);

						// The Handler is made in onClick on the UI thread, and the callback reads
						// mSelectedCode when it fires, so two taps within 100 ms both report the
						// later code.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mSelectListener.onResult(mSelectedCode);
							}
						}, 100);

					} else {
						viewHolder.selectView
								.setBackgroundResource(R.drawable.aim_common_select_normal);
					}
				}

			}
		});

		// 如果已经有选中的，则滚动时记录当前选择
		if(!mSelectedCode.equalsIgnoreCase("")) {
			// Rows are recycled while scrolling, so the marker must be set on every bind, or a
			// reused view would keep the marker of the bank it showed before.
			if(holder.code.equalsIgnoreCase(mSelectedCode)) {
				AppLog.info(TAG,"AAA 如果已经有选中的，则滚动时记录当前选择的 mSelectCode："+mSelectedCode);
				holder.selectView.setBackgroundResource(R.drawable.aim_common_select_selected);
			} else {
				holder.selectView.setBackgroundResource(R.drawable.aim_common_select_normal);
			}
		}

		return convertView;
	}

	/**
	 * 设置限额
	 * 
	 * @param textView
	 */
	public void setLimitText(TextView textView, ShopOrderInfo bank) {
		String dayLimit;
		// The text "0.00" means no limit; other values must parse as numbers, or parseDouble
		// throws NumberFormatException.
		if ("0.00".equalsIgnoreCase(bank.getRemark())) {
			dayLimit = mContext
					.getString(R.string.aim_common_bank_day_no_limit);
			
		} else {
			dayLimit = bank.getRemark();
			double day = Double.parseDouble(dayLimit);
			// Only values above 10000 are shortened and the int cast truncates: "50000.00" gives
			// "5万", "15000.00" gives "1万", while "10000.00" stays as it is.
			if (day>10000) dayLimit = String.valueOf((int)(day/10000))+"万";
		}

		// 单笔限额
		String unitLimit;
		if ("0.00".equalsIgnoreCase(bank.getCreateTime())) {
			unitLimit = mContext
					.getString(R.string.aim_common_bank_day_no_limit);
			
		} else {
			unitLimit = bank.getCreateTime();
			double unit = Double.parseDouble(unitLimit);
			if (unit>10000) unitLimit = String.valueOf((int)(unit/10000))+"万";
		}

		// The string resource takes the per-transaction limit first and the daily limit second.
		textView.setText(mContext.getString(R.string.aim_common_bank_limit_desc, unitLimit, dayLimit));
	}

	public class BankViewHolder {
		public String code;
		public ImageView icon;
		public TextView nameView;
		public TextView limitView;
		public ImageView selectView;
	}

}
