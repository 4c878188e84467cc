/*
 * Builds the points screen once per onCreateView. It inflates the layout, copies the non-null
 * PointInfo entries from the "pointInfos" argument into the points field, and hands that field to
 * an inner BaseAdapter that draws one row per entry. The adapter reads points directly, so the
 * list is filled before setAdapter is called. When the argument is missing, neither visibility is
 * set, and both views keep whatever the layout declares.
 */
package com.raltavel.natives.aim.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.entity.PointInfo;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;

/**
 * Shows the "pointInfos" list passed in through getArguments(), or an empty-state view when that list is
 * empty.
 */
public class PointListFragment extends BaseFragment {
	
	private static String TAG = "PointListFragment";
	
	private View rootView;
	private FragmentActivity activity;
	private ListView listView;
	private PointListAdapter listAdapter;
	private RelativeLayout emptyView;
	
	/**
	 * Backing list read by PointListAdapter. It is a field, so it outlives the view and can
	 * already hold entries when onCreateView runs again for the same fragment.
	 */
	private ArrayList<PointInfo> points = new ArrayList<PointInfo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		activity = (FragmentActivity) getActivity();
		
		rootView = inflater.inflate(R.layout.aim_fragment_point_list, null, false);
		emptyView = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
		listView = (ListView) rootView.findViewById(R.id.lv_point_list);
		
		// getArguments() must be non-null, so the fragment has to be created with a Bundle. The
		// value is cast unchecked to ArrayList<PointInfo>.
		@SuppressWarnings("unchecked")
		ArrayList<PointInfo> pois = (ArrayList<PointInfo>) getArguments().get("pointInfos");
		
		if(pois != null){
			if(!pois.isEmpty()){
				
				for(int i =0; i<pois.size(); i++){
					PointInfo pi = pois.get(i);
					
					// Null entries are skipped, and entries are added only while points is smaller
					// than pois. Three entries with one null give two rows. A re-created view
					// whose points already holds all earlier copies adds none.
					if( pi!= null &&  points.size()< pois.size() ){
						AppLog.info(TAG, "AAA  add pi");
						points.add(pi);
					}
				}
				
				// The adapter is created only when there is data. In the empty case the ListView
				// keeps no adapter and is hidden.
				listAdapter = new PointListAdapter();
				listView.setAdapter(listAdapter);
				
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.INVISIBLE);
			}else{
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
			}
		}
		
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	public class PointListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return points.size();
		}

		@Override
		public Object getItem(int position) {
			return points.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			
			PointItemHolder holder = null;
			// Holder pattern: row views are looked up once when a row is inflated, then fetched
			// from the tag when ListView hands back a recycled row.
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.aim_point_list_item, null);
				holder = new PointItemHolder();
				
				holder.createdAt = (TextView) convertView.findViewById(R.id.tv_point_creatAt);
				holder.subject = (TextView) convertView.findViewById(R.id.tv_point_subject);
				holder.deltaAmount = (TextView) convertView.findViewById(R.id.tv_point_deltaAmount);
				
				convertView.setTag(holder);
			}else{
				holder = (PointItemHolder) convertView.getTag();
			}
			
			
			PointInfo pi = points.get(position);
			
			holder.createdAt.setText(SystemUtils.toSlashDate(pi.getCreatedAt()));
			holder.subject.setText(pi.getSubject());
			int delta = pi.getDeltaAmount();
			// Positive deltas get an explicit plus sign, while negatives already carry theirs. 5
			// shows "+5", -3 shows "-3", and 0 shows "0".
			String da = delta > 0 ? "+" + delta : String.valueOf(delta);
			holder.deltaAmount.setText(da);
			
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches the three TextViews of one row so getView can rebind a recycled row without calling
	 * findViewById again.
	 */
	public class PointItemHolder{
		public TextView createdAt;
		public TextView subject;
		public TextView deltaAmount;
	}

}
