/*
 * Runs the first-run guide: a ViewPager shows one image page per entry of guideImages plus a
 * trailing blank page. Pressing the image button or swiping onto that last page stores
 * "navigation" as true, opens AimMainActivity and finishes the guide. One object acts as both the
 * pager adapter and the page-change listener, and its page list never changes after setup.
 */
package com.raltavel.natives.aim.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

public class aimNavigationActivity extends Activity{
     
	Activity activity;
	ViewPager viewPager;
	/**
	 * Each drawable here becomes one page in this order. Adding one adds a page before the
	 * trailing blank page.
	 */
	public int[] guideImages = new int[]{R.drawable.a,R.drawable.b,R.drawable.c};
	public int[] guideTitles = new int[]{R.string.aim_common_icon1,R.string.aim_common_icon2,R.string.aim_common_icon3};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aim_navigation);
		activity = this;
		viewPager = (ViewPager) findViewById(R.id.viewFlipper1);
		ImageButton ib = (ImageButton) findViewById(R.id.imageButton);
		ib.setVisibility(View.VISIBLE);
		ib.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is stored before starting the main screen, the same steps as in
				// onPageSelected.
				PrefsStore.putBoolean("navigation", true, activity);
				Intent intent = new Intent();
		        intent.setClass(activity, AimMainActivity.class);
		        activity.startActivity(intent);      
		        activity.finish(); 
			}
		});
		
		setupPager();
	}
	
	private static final String TAG = "aimNavigationActivity";

	public void setupPager() {
            List<View> pages = new ArrayList<View>();
            LayoutInflater inflater = LayoutInflater.from(this);
            
            for(int i : guideImages){
                // Each page is inflated without a parent, and the adapter adds it to the pager
                // later.
                View view = inflater.inflate(R.layout.aim_pageguid_item, null);
                ((ImageView)view.findViewById(R.id.icon)).setBackgroundResource(i);
                
                pages.add(view);
            }
            
            // Trailing empty page; reaching it leaves the guide
            View view = inflater.inflate(R.layout.aim_pageguid_item, null);
            // With three images the list holds 4 pages, so the blank page is index 3.
            pages.add(view);
            
            GuidePagerAdapter adapter = new GuidePagerAdapter(pages);
            viewPager.setAdapter(adapter);
            // The adapter is registered as the page listener, so onPageSelected sees the same list
            // it serves.
            viewPager.addOnPageChangeListener(adapter);
            viewPager.setCurrentItem(0);
	}

	class GuidePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{
            private List<View> pages;
	    
	    public GuidePagerAdapter(List<View> list){
	        this.pages = list;
	    }

	    @Override
	    public int getCount() {
	        return this.pages.size();
	    }
	    
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A position equal to the list size returns null instead of indexing past the end.
            if(position == this.pages.size())
                return null;
                
            // The stored view is added and returned as the page key, which is why isViewFromObject
            // compares by identity.
            container.addView(this.pages.get(position), 0);
            return this.pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Pages are kept in the list after removal, so a page scrolled away and back reuses
            // the same view.
            collection.removeView(this.pages.get(position));
        }

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // With 4 pages, only position 3 passes. The position-0 test matters only for a
            // one-page list, where size-1 is 0, and it keeps the guide open on its first page.
            if(position == 0 || position != (this.pages.size() - 1))
                return;
            
            
            // Stores the same flag and performs the same exit as the image button.
            PrefsStore.putBoolean("navigation", true, activity);
            Intent intent = new Intent();
    		intent.setClass(activity, AimMainActivity.class);
    		activity.startActivity(intent);      
    		activity.finish();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
