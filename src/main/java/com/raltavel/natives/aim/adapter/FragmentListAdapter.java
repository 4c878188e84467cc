package com.raltavel.natives.aim.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.raltavel.natives.aim.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * Fragment 列表的分页适配器
 */
public class FragmentListAdapter extends FragmentPagerAdapter {

	private ArrayList<BaseFragment> mFragments;
	private FragmentManager mFragmentManager;

	/**
	 * mFragments stays null here, so getCount() and getItem(int) throw until setFragments is called.
	 */
	public FragmentListAdapter(FragmentManager fm) {
		super(fm);
		mFragmentManager = fm;
	}

	/**
	 * 构造函数
	 * 
	 * @param fm
	 * @param list
	 */
	public FragmentListAdapter(FragmentManager fm, ArrayList<BaseFragment> list) {
		super(fm);
		mFragmentManager = fm;
		mFragments = new ArrayList<BaseFragment>(list);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public void setFragments(ArrayList<BaseFragment> fragments) {
		// All old fragments are removed in a single transaction before the list is swapped.
		if (mFragments != null) {
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			for (Fragment f : mFragments) {
				ft.remove(f);
			}
			ft.commit();
			mFragmentManager.executePendingTransactions();
			// The adapter keeps its own copy of each list, so clearing it leaves the caller's list
			// as it was, and the same list may be passed again.
			mFragments.clear();
		}
		mFragments = new ArrayList<BaseFragment>(fragments);
		notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		 return super.instantiateItem(container, position);
	}
}
