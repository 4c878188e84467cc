package com.raltavel.natives.aim.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.r;
import android.support.v4.app.t;
import android.support.v4.app.v;
import android.view.ViewGroup;

import com.raltavel.natives.aim.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * Fragment 列表的分页适配器
 */
public class FragmentListAdapter extends t {

	private ArrayList<BaseFragment> mFragments;
	private r mFragmentManager;

	/**
	 * mFragments stays null here, so b() and a(int) throw until setFragments is called.
	 */
	public FragmentListAdapter(r fm) {
		super(fm);
		mFragmentManager = fm;
	}

	/**
	 * 构造函数
	 * 
	 * @param fm
	 * @param list
	 */
	public FragmentListAdapter(r fm, ArrayList<BaseFragment> list) {
		super(fm);
		mFragmentManager = fm;
		mFragments = new ArrayList<BaseFragment>(list);
	}

	@Override
	public int b() {
		return mFragments.size();
	}

	@Override
	public Fragment a(int position) {
		return mFragments.get(position);
	}

	@Override
	public int a(Object object) {
		return -2;
	}

	public void setFragments(ArrayList<BaseFragment> fragments) {
		// All old fragments are removed in a single transaction before the list is swapped.
		if (mFragments != null) {
			v ft = mFragmentManager.a();
			for (Fragment f : mFragments) {
				ft.a(f);
			}
			ft.h();
			mFragmentManager.c();
			// The adapter keeps its own copy of each list, so clearing it leaves the caller's list
			// as it was, and the same list may be passed again.
			mFragments.clear();
		}
		mFragments = new ArrayList<BaseFragment>(fragments);
		c();
	}

	@Override
	public Object a(ViewGroup container, int position) {
		 return super.a(container, position);
	}
}
