/*
 * Pages through a fixed list of ImageViews. instantiateItem detaches a view from any parent it
 * still has before adding it to the ViewPager, and returns the view itself as the page key, which
 * isViewFromObject compares by identity. destroyItem removes nothing, so the detach step is what
 * lets a page be added again.
 */
package com.raltavel.natives.aim.adapter;

import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {
	private ArrayList<ImageView> mImageViews;

	public ImagePagerAdapter(ArrayList<ImageView> imageViews) {
		this.mImageViews = imageViews;
	}

	@Override
	public int getCount() {
		return mImageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView img = mImageViews.get(position);
		ViewParent vp = img.getParent();
		if (vp != null) {
			ViewGroup parent = (ViewGroup) vp;
			parent.removeView(img);
		}
		((ViewPager) container).addView(mImageViews.get(position));
		return mImageViews.get(position);
	}
}
