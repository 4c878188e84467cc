/*
 * Lets the user pick a red packet to apply to an order and returns the choice to the caller.
 * doEvent reads the "productId" and "orderAmount" extras and requests the matching coupons.
 * handleDetailResult parses the reply, keeps only entries whose status is 0, and hands them to
 * RedPacketAdapter. The adapter and the item click listener share the expInfos list, so a tapped
 * position maps straight to the coupon shown there. Picking a coupon finishes with RESULT_OK and
 * the extras "amount" and "assetId"; the back button finishes with RESULT_OK and no data.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.SystemUtils;
import com.raltavel.natives.aim.entity.ExpInfo;
import com.raltavel.natives.aim.ui.NetErrorDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>选择红包
 * 只有可用的红包才可以选择
 * </p>
 * 
 */
public class AimRedPacketListActivity extends BaseActivity {
    
    private static final String TAG = "AimRedPacketListActivity";
    
    /**
     * This activity, used as the Context for network calls, dialogs and row inflation from the
     * inner classes.
     */
    private BaseActivity activity;
    
    /**
     * Backing list owned by the adapter. setData replaces its contents, and the click listener
     * reads it by position.
     */
    private ArrayList<ExpInfo> expInfos = new ArrayList<ExpInfo>();
    
    private ListView listView;
    /**
     * Query inputs for the coupon request. doEvent overwrites them from the intent, and they
     * become null if the caller did not pass them.
     */
    private String productId = "";
    private String orderAmount = "";
    
    private RedPacketAdapter adapter;
    
    @Override
    public void initLayout() {
        activity = this;
        setContentView(R.layout.aim_activity_redpacket_list);
    }
    
    @Override
    public void initViews() {
        
        findViewById(R.id.btn_redpacketlist_back).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lv_redpacket_list);
        // The adapter is attached empty; rows appear when the request returns and setData notifies
        // the list.
        adapter = new RedPacketAdapter();
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only status 0 can be selected; tapping a row with any other status does nothing
                // and the screen stays open.
                ExpInfo info = expInfos.get(position);
                if (info.getStatus() == 0) {
                    Intent data = new Intent();
                    // The caller receives the coupon amount as "amount" and its couponId under the
                    // key "assetId".
                    data.putExtra("amount", info.getAmount());
                    data.putExtra("assetId", info.getCouponId());
                    setResult(RESULT_OK, data);
                    finish();
                } 
            }
        });
    }
    
    @Override
    public void doEvent() {
        productId = this.getIntent().getStringExtra("productId");
        orderAmount = this.getIntent().getStringExtra("orderAmount");
        
        loadRedPackets();
    }
    
    private void loadRedPackets() {
        
        // A network type of 0 is treated as offline: a dialog is shown, no request is made, and
        // the list stays empty.
        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
            return;
        }
        
        String url = ApiEndpoints.couponsForAmountUrl(productId, orderAmount);
        
        // The reply arrives in a callback, and on success the parsed JSON goes to
        // handleDetailResult.
        ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                handleDetailResult(result);
            }
            
            @Override
            public void onFailure(String error) {
                // On failure the error is shown to the user and the list is left unchanged.
                showRequestError(activity, error);
                try {
                    new JSONObject(error);
                } catch (JSONException e) {
                }
                
            }
        });
    }
    
    private void handleDetailResult(JSONObject result) {
        // optInt returns 0 when "error" is absent, so a reply without that field is handled as a
        // success.
        int error = result.optInt("error");
        AppLog.debug(TAG, "AAA redpacket list detail result: " + result);
        
        if (error == 0) {
            JSONArray items = result.optJSONArray("data");
            
            // A missing or empty "data" array, or a nonzero error, skips setData and leaves any
            // rows shown before in place.
            if (items != null && items.length() > 0) {
                ArrayList<ExpInfo> tmpInfos = new ArrayList<ExpInfo>();
                for (int i = 0; i < items.length(); i++) {
                    ExpInfo info = new ExpInfo();
                    
                    // A null entry still adds an ExpInfo, with none of its fields set.
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        info.setAmount(item.optString("amount"));
                        info.setMinInvestAmount(item.optString("minInvestAmount"));
                        info.setCouponId(item.optString("couponId"));
                        info.setStatus(item.optInt("status"));
                        
                        if (info.getStatus() != 0) { // 不是可用状态，直接跳过不添加
                            continue;
                        }
                        info.setCouponCode(item.optString("couponCode"));
                        info.setExpectProfit(item.optString("expectProfit"));
                        info.setSummary(item.optString("summary"));
                        AppLog.debug(TAG, "AAA expectProfit: " + info.getExpectProfit());
                        AppLog.debug(TAG, "AAA status: " + info.getStatus());
                        AppLog.debug(TAG, "AAA couponCode: " + info.getCouponCode());
                        // validFrom and validThru go through SystemUtils.getDatePart before being
                        // stored; getView later combines them with formatDateRange.
                        String tmp = SystemUtils.getDatePart(item.optString("validFrom"));
                        AppLog.debug(TAG, "AAA validFrom: " + tmp);
                        info.setValidFrom(tmp);
                        
                        tmp = SystemUtils.getDatePart(item.optString("validThru"));
                        AppLog.debug(TAG, "AAA validThru: " + tmp);
                        info.setValidThru(tmp);
                        
                        // Product names are joined with " ; " between them. For example, products
                        // A, B and C give "A ; B ; C", and no products gives an empty string.
                        JSONArray products = item.optJSONArray("products");
                        StringBuilder sb = new StringBuilder();
                        if (products != null && products.length() > 0) {

                            for (int j = 0; j < products.length(); j++) {
                                JSONObject product = products.optJSONObject(j);
                                if (product != null) {
                                    String name = product.optString("prodName");

                                    if (j != products.length() - 1) {
                                        sb.append(name + " ; ");
                                    } else {
                                        sb.append(name);
                                    }
                                }
                            }
                        }
                        info.setProductNames(sb.toString());
                    }
                    tmpInfos.add(info);
                }
                // tmpInfos is built in full first, so the shown list is swapped in a single
                // notify.
                adapter.setData(tmpInfos);
            }
            
        } 
    }
    
    public class RedPacketAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            return expInfos.size();
        }
        
        @Override
        public Object getItem(int position) {
            return expInfos.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Clears the shared list, copies in the new entries, then notifies the ListView to redraw.
         */
        public void setData(ArrayList<ExpInfo> data) {
            if (expInfos.isEmpty() == false) {
                expInfos.clear();
            }
            expInfos.addAll(data);
            notifyDataSetChanged();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RedPacketViewHolder holder = null;
            // Inflates a row once and caches its seven views in the view's tag; a recycled row
            // reuses that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.aim_redpackets_list_item, null);
                holder = new RedPacketViewHolder();
                holder.background = (LinearLayout) convertView.findViewById(R.id.ll_my_exp_item_bg);
                holder.amount = (TextView) convertView.findViewById(R.id.tv_exp_pay_amount);
                holder.ruleDesc = (TextView) convertView.findViewById(R.id.tv_redpacket_rule_desc);
                holder.couponCode = (TextView) convertView.findViewById(R.id.tv_exp_pay_couponcode);
                holder.period = (TextView) convertView.findViewById(R.id.tv_exp_pay_period);
                holder.range = (TextView) convertView.findViewById(R.id.tv_exp_pay_range);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_packet_status);
                convertView.setTag(holder);
            } else {
                holder = (RedPacketViewHolder) convertView.getTag();
            }
            
            ExpInfo info = expInfos.get(position);
            
            // Status 0 gets the normal background with the icon hidden. Any other status gets the
            // gray background and a visible icon, with the used image for 1 and the overdue image
            // for 2.
            if (info.getStatus() == 0) {
                holder.background.setBackgroundResource(R.drawable.aim_redpackets_list_item);
                holder.statusIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.background.setBackgroundResource(R.drawable.aim_redpackets_gray);
                holder.statusIcon.setVisibility(View.VISIBLE);
                if (info.getStatus() == 1) {
                    holder.statusIcon.setBackgroundResource(R.drawable.aim_redpacket_used);
                }
                if (info.getStatus() == 2) {
                    holder.statusIcon.setBackgroundResource(R.drawable.aim_redpacket_overdued);
                }
            }
            
            holder.amount.setText(info.getAmount());
            
            // Each text is put into a format string resource; for example, the coupon code is
            // substituted into aim_newer_exp_couponcode.
            String couponCodeText = getString(R.string.aim_newer_exp_couponcode, info.getCouponCode());
            
            String ruleDescText = getString(R.string.aim_redpacket_rule_desc, info.getRuleDesc());
            
            holder.ruleDesc.setText(ruleDescText);
            
            holder.couponCode.setText(couponCodeText);
            
            // The two validity dates are combined into one range before being wrapped in the
            // period string.
            String period = SystemUtils.formatDateRange(info.getValidFrom(), info.getValidThru());
            period = getString(R.string.aim_newer_exp_period, period);
            holder.period.setText(period);
            holder.range.setText(getString(R.string.aim_newer_exp_range, info.getProductNames()));
            
            return convertView;
        }
        
    }
    
    @Override
    public void onClick(View v) {
        // Back returns RESULT_OK with no data intent, so only a pick carries the "amount" and
        // "assetId" extras.
        if (v.getId() == R.id.btn_redpacketlist_back) {
            setResult(RESULT_OK);
            finish();
        }
        
    }
    
    /**
     * Caches the views of one coupon row; getView fills it when the row is inflated.
     */
    public class RedPacketViewHolder {
        public LinearLayout background;
        public TextView amount;
        public TextView ruleDesc;
        public TextView couponCode;
        public TextView period;
        public TextView range;
        public ImageView statusIcon;
    }
}
