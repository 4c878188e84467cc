/*
 * Draws a 3×3 grid of dots for pattern input, lighting each cell whose index appears as a digit in
 * the last string passed to setDigits. For example, "048" lights cells 0, 4 and 8.
 */
package com.raltavel.natives.aim.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.raltavel.natives.aim.R;

/**
 * 九宫格密码输入适配器
 */
public class PointGridAdapter extends BaseAdapter{
	public Context mContext;
	private char[] mDigits;
	
	public PointGridAdapter(Context context) {
		mContext = context;
	}
	
	public void setDigits(String digits) {
		// A null string is ignored, so the digits given before stay lit.
		if(digits == null) return;
		this.mDigits = digits.toCharArray();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return 9;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh ImageView is made on every call, and convertView is never reused.
		ImageView imageView = new ImageView(mContext);
		imageView.setImageResource(R.drawable.aim_point_unselected);
		if(mDigits!=null) {
			for(int i=0;i<mDigits.length;i++){
				// Digit characters are turned into cell indexes; '9' and any non-digit match no
				// cell among 0 to 8.
				if((mDigits[i]-'0') == position)
					imageView.setImageResource(R.drawable.aim_point_selected);
			}
		}
		
		return imageView;
	}
}
