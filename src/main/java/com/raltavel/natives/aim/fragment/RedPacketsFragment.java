/*
 * Lists the ExpInfo items passed in the "packets" argument, or shows a no-data view when that list
 * is empty. onCreateView copies the non-null items into the packets field, which RedPacketsAdapter
 * reads by position. getView picks a background and status icon from getStatus(). It then fills
 * the amount, rule text, coupon code, validity range and product names, using format string
 * resources for all but the amount. If the argument is null, no adapter is set and neither view's
 * visibility is changed.
 */
package com.raltavel.natives.aim.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.entity.ExpInfo;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;

public class RedPacketsFragment extends BaseFragment {
	private View rootView;   
	private ListView listView;
	private RedPacketsAdapter adapter;
	private FragmentActivity activity;   
	private static String TAG = "RedPacketsFragment";    
				
	private RelativeLayout noDataView;
	
	private ArrayList<ExpInfo> packets = new ArrayList<ExpInfo>();   
	  
	@Override   
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	 	
	  }          
	     
	  // Inflates the view and fills the list from the "packets" argument.
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		  activity = (FragmentActivity) getActivity();   
		   
	 	  rootView = inflater.inflate(R.layout.aim_fragment_red_packets, null, false);
	 	  
	 	  noDataView = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);  
	 	  listView = (ListView) rootView.findViewById(R.id.lv_red_packets);
		  
	 	  // An unchecked cast, so the argument must be an ArrayList of ExpInfo. Arguments must be
	 	  // set, or getArguments() returns null and this line throws.
	 	  ArrayList<ExpInfo> allPackets = (ArrayList<ExpInfo>) getArguments().get("packets");   
	 	  if(allPackets != null){  
	 		  if(!allPackets.isEmpty()){
	 			  // packets is a field and keeps the items of an earlier call, so it is emptied
	 			  // first and filled again from the argument.
	 			  packets.clear();
	 			  for (int i = 0; i < allPackets.size(); i++) {
	 				  ExpInfo info = allPackets.get(i);
	 				  // Null entries are skipped, and the size check keeps the list within the
	 				  // argument's length.
	 				  if(info != null && packets.size() < allPackets.size())packets.add(info);
				  }
	 			  
	 			  // An adapter is created only for a non-empty argument, and then the list is
	 			  // shown and the no-data view hidden. An empty argument does the reverse.
	 			  adapter = new RedPacketsAdapter();	 
	 			  listView.setAdapter(adapter);	
	 			  listView.setVisibility(View.VISIBLE);
	 	 		  noDataView.setVisibility(View.INVISIBLE);
	 		  }else {  		  
	 		  	  noDataView.setVisibility(View.VISIBLE);
	 		  	  listView.setVisibility(View.INVISIBLE);
	 		  }
	 	  }	 	    
		  
		  return rootView;
	  }
	  
	  @Override    
	  public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	  }
	  
	    /**
	     * Reads the outer packets field, so the rows reflect whatever onCreateView last copied
	     * into it.
	     */
	    public class RedPacketsAdapter extends BaseAdapter {
	    	@Override
			public int getCount() {   
	    		return packets.size();   	
			}    	
 
	    	@Override    
			public Object getItem(int position) {
				return packets.get(position);
			}    
   
	    	@Override    
			public long getItemId(int position) {
				return position;    
			}	    	
	    	
	    	 
	    	@Override
	    	public View getView(final int position, View convertView, ViewGroup parent) {
	    		//整个listitem的一些初始化都在该方法
	    		RedPacketViewHolder holder = null;
	    		if (null == convertView) {   
		    		// Uses the activity field that onCreateView sets, so rows can only be built
		    		// after that call.
		    		LayoutInflater inflater = LayoutInflater.from(activity); 
		    		convertView = inflater.inflate(R.layout.aim_redpackets_list_item, null);
		    		holder = new RedPacketViewHolder();     		
		    		holder.itemBackground = (LinearLayout) convertView.findViewById(R.id.ll_my_exp_item_bg);
		    		holder.amountText = (TextView) convertView.findViewById(R.id.tv_exp_pay_amount);
		    		holder.ruleDescText = (TextView) convertView.findViewById(R.id.tv_redpacket_rule_desc);
		    		holder.couponCodeText = (TextView) convertView.findViewById(R.id.tv_exp_pay_couponcode);
		    		holder.periodText = (TextView) convertView.findViewById(R.id.tv_exp_pay_period);  
		    		holder.rangeText = (TextView) convertView.findViewById(R.id.tv_exp_pay_range);  
		    		holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_packet_status); 
		    		convertView.setTag(holder); 
	    		}else {   
	    			holder = (RedPacketViewHolder) convertView.getTag();
				}    
	    		
	    		
	    		// The position indexes packets, the same list that getCount sizes.
	    		ExpInfo one = packets.get(position);
	    		// getStatus() of 0 shows the normal background with no status icon. 1 shows the
	    		// used icon and 2 the overdue icon, both on a gray background. Any other non-zero
	    		// value is gray with the icon visible but its image not set here, so it keeps what
	    		// the recycled row had.
	    		if(one.getStatus() == 0)
	    		{
	    			holder.itemBackground.setBackgroundResource(R.drawable.aim_redpackets_list_item);
	    			holder.statusIcon.setVisibility(View.INVISIBLE);
	    		}else {
	    			holder.itemBackground.setBackgroundResource(R.drawable.aim_redpackets_gray);
	    			holder.statusIcon.setVisibility(View.VISIBLE);
	    			
	    			if(one.getStatus() == 1){
			    		holder.statusIcon.setBackgroundResource(R.drawable.aim_redpacket_used);
			    	}
	    			
	    			if(one.getStatus() == 2){
			    		holder.statusIcon.setBackgroundResource(R.drawable.aim_redpacket_overdued);
			    	}
				}
	    		
	    		holder.amountText.setText(one.getAmount());   
	    		// The rule description is filled into the aim_redpacket_rule_desc format string as
	    		// its argument.
	    		holder.ruleDescText.setText(activity.getString(R.string.aim_redpacket_rule_desc,
						one.getRuleDesc()));
	    		String code = getString(R.string.aim_newer_exp_couponcode, one.getCouponCode());
	    		holder.couponCodeText.setText(code);	
	    		// formatDateRange turns the validFrom and validThru values into one range string,
	    		// which then fills the aim_newer_exp_period format.
	    		String period = SystemUtils.formatDateRange(one.getValidFrom(), one.getValidThru());
				period = getString(R.string.aim_newer_exp_period, period);
				holder.periodText.setText(period);
	    		String range = getString(R.string.aim_newer_exp_range, one.getProductNames());
	    		holder.rangeText.setText(range);

	    		return convertView;	
	    	}	
	    }	
	     
		/**
		 * Holds the row's child views once they are found, so a recycled row can be refilled
		 * without looking them up again.
		 */
		public class RedPacketViewHolder {
				public TextView amountText;   
				public TextView couponCodeText;  
				public TextView ruleDescText;
				public TextView periodText;    
				public TextView rangeText;    
				public ImageView statusIcon;    
				public LinearLayout itemBackground;
		}    
}
