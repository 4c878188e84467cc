/*
 * Shows the coupons that can be used for one product and hands the chosen one back to the activity
 * that started it. doEvent reads the productId extra and requests the coupon list.
 * handleExpListResult keeps only entries with status 0 and passes them to the adapter, whose
 * setData replaces the contents of the activity's expInfos list. The adapter and the item click
 * listener both index that same list by position, so rows and clicks stay in step. A click on a
 * usable row returns amount, couponId and expectProfit with RESULT_OK and finishes.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.entity.ExpInfo;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的体验券页面
 */
public class AimExpListActivity extends BaseActivity {
    private static final String TAG = "AimExpListActivity";
    /**
     * Holds this activity once initLayout has run; the network check, the request callbacks and
     * the adapter's inflater all use it, so it must be set before loadExpList runs.
     */
    private BaseActivity activity;
    private ListView expListView;
    private ExpListAdapter adapter;
    private String productId;
    /**
     * Shared backing list: the adapter reads it for count, items and rows, and the click listener
     * reads it by position; only ExpListAdapter.setData changes its contents.
     */
    private ArrayList<ExpInfo> expInfos = new ArrayList<ExpInfo>();

    @Override
    public void initLayout() {
        activity = this;
        setContentView(R.layout.aim_activity_exp_list);
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_explist_back).setOnClickListener(this);
        expListView = (ListView)findViewById(R.id.lv_newer_exp_list);
        adapter = new ExpListAdapter();
        expListView.setAdapter(adapter);
        expListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches expInfos because the adapter's getCount and getView read
                // the same list.
                ExpInfo expInfo = expInfos.get(position);
                if (expInfo.getStatus() == 0) {// 可用
                    Intent intent = new Intent();
                    // These extras are read back by AimExpPayActivity.onActivityResult, which
                    // parses amount with Double.parseDouble and stores couponId, so amount must be
                    // a numeric string.
                    intent.putExtra("amount", expInfo.getAmount());
                    intent.putExtra("couponId", expInfo.getCouponId());// 体验券id
                    intent.putExtra("expectProfit", expInfo.getExpectProfit());// 预期收益
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    showToast(R.string.aim_coupon_not_available);
                }
            }
        });
    }

    @Override
    public void doEvent() {
        // The request URL is built from this product id, so it must be read before loadExpList.
        productId = getIntent().getStringExtra("productId");
        loadExpList();
    }

    /**
     * 加载体验券列表
     */
    private void loadExpList() {
        // When getNetworkType returns 0 an error dialog is shown and no request is made, so the
        // list keeps whatever it held before.
        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
            return;
        }
        String url = ApiEndpoints.couponsByProductUrl(productId);
        ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                handleExpListResult(response);
            }

            @Override
            public void onFailure(String errorResult) {
                showRequestError(activity, errorResult);
                try {
                    new JSONObject(errorResult);
                } catch (JSONException e1) {
                }
            }
        });

    }

    /**
     * 具体解析体验券信息列表，只保留可用的体验券
     * 
     * @param jsonResult
     */
    private void handleExpListResult(JSONObject jsonResult) {
        // optInt returns 0 when the key is missing, so a response without an error field is
        // handled as a success; any other code leaves the list unchanged without a message.
        int resultCode = jsonResult.optInt("error");
        AppLog.info(TAG, "AAA exp list detail result: " + jsonResult);
        if (resultCode == 0) {
            JSONArray dataArray = jsonResult.optJSONArray("data");
            // A missing or empty data array skips setData, so rows from an earlier load stay on
            // screen.
            if (dataArray != null && dataArray.length() > 0) {
                ArrayList<ExpInfo> infos = new ArrayList<ExpInfo>();
                for (int i = 0; i < dataArray.length(); i++) {
                    ExpInfo expInfo = new ExpInfo();
                    JSONObject item = dataArray.optJSONObject(i);
                    if (item != null) {
                        expInfo.setAmount(item.optString("amount"));// amount
                        expInfo.setCouponId(item.optString("couponId"));// couponId

                        expInfo.setStatus(item.optInt("status"));// 0:can
                        // Only status 0 coupons (commented as usable) get their detail fields
                        // filled and are added; any other status hits continue and never reaches
                        // infos.add.
                        if (expInfo.getStatus() == 0) {
                            expInfo.setCouponCode(item.optString("couponCode"));// 体验券号
                            expInfo.setExpectProfit(item.optString("expectProfit"));// 体验券预期收益
                            AppLog.info(TAG, "AAA expectProfit: " + expInfo.getExpectProfit());
                            AppLog.info(TAG, "AAA status: " + expInfo.getStatus());
                            AppLog.info(TAG, "AAA couponCode: " + expInfo.getCouponCode());
                            // Both validity bounds pass through SystemUtils.getDatePart before
                            // they are stored; the adapter later joins them with formatDateRange
                            // for the period line.
                            String validFrom = SystemUtils.getDatePart(item.optString("validFrom"));
                            AppLog.info(TAG, "AAA validFrom: " + validFrom);
                            expInfo.setValidFrom(validFrom);// validFrom
                            String validThru = SystemUtils.getDatePart(item.optString("validThru"));
                            AppLog.info(TAG, "AAA validThru: " + validThru);
                            expInfo.setValidThru(validThru);// validThru
                            JSONArray products = item.optJSONArray("products");
                            // Product names are joined with " ; " between them and nothing after
                            // the last: products A, B, C give "A ; B ; C"; a missing or empty
                            // products array leaves an empty string.
                            StringBuilder stringBuilder = new StringBuilder();
                            if (products != null && products.length() > 0) {
                                for (int j = 0; j < products.length(); j++) {
                                    JSONObject product = products.optJSONObject(j);
                                    String prodName = "";
                                    if (product != null) {
                                        prodName = product.optString("prodName");
                                        if (j != products.length() - 1) {
                                            stringBuilder.append(prodName + " ; ");
                                        } else {
                                            stringBuilder.append(prodName);
                                        }
                                    }
                                }
                            }
                            expInfo.setProductNames(stringBuilder.toString());// 可用于的产品列表
                        } else {
                            continue;
                        }
                    }
                    infos.add(expInfo);
                }
                // Replaces rather than appends, so repeated loads do not duplicate rows.
                adapter.setData(infos);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_explist_back) {
            // Finishing with RESULT_OK but no Intent makes the caller receive null data, which
            // AimExpPayActivity.onActivityResult skips, so its current coupon stays selected.
            setResult(RESULT_OK);
            finish();
        }
    }

    public class ExpListAdapter extends BaseAdapter {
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
         * Clears the shared expInfos, copies infos into it and notifies the ListView; an empty
         * infos empties the screen.
         */
        public void setData(ArrayList<ExpInfo> infos) {
            if (!expInfos.isEmpty()) {
                expInfos.clear();
            }
            expInfos.addAll(infos);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ExpListViewHolder viewHolder = null;
            // Rows are recycled: a new row is inflated and its child views looked up once, then
            // cached in the tag so later binds skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.aim_exp_list_item, null);
                viewHolder = new ExpListViewHolder();
                viewHolder.background = (LinearLayout)convertView.findViewById(R.id.ll_my_exp_item_bg);
                viewHolder.amountView = (TextView)convertView.findViewById(R.id.tv_exp_pay_amount);
                viewHolder.couponCodeView = (TextView)convertView.findViewById(R.id.tv_exp_pay_couponcode);
                viewHolder.periodView = (TextView)convertView.findViewById(R.id.tv_exp_pay_period);
                viewHolder.rangeView = (TextView)convertView.findViewById(R.id.tv_exp_pay_range);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ExpListViewHolder)convertView.getTag();
            }
            ExpInfo expInfo = expInfos.get(position);
            if (expInfo.getStatus() == 0) {
                viewHolder.background.setBackgroundResource(R.drawable.aim_bg_newer_exp_list_item);
            } else {
                viewHolder.background.setBackgroundResource(R.drawable.aim_exp_item_bg_gray);
            }
            viewHolder.amountView.setText(expInfo.getAmount());
            /**couponCode*/
            String couponCode = getString(R.string.aim_newer_exp_couponcode, expInfo.getCouponCode());
            viewHolder.couponCodeView.setText(couponCode);
            /**period*/
            String period = SystemUtils.formatDateRange(expInfo.getValidFrom(), expInfo.getValidThru());
            String couponPeriod = getString(R.string.aim_newer_exp_period, period);
            viewHolder.periodView.setText(couponPeriod);

            viewHolder.rangeView.setText(getString(R.string.aim_newer_exp_range, expInfo.getProductNames()));
            return convertView;
        }
    }

    /**
     * Caches one row's views; stored as the row's tag in getView and read back when the row is
     * reused.
     */
    public class ExpListViewHolder {
        public LinearLayout background;
        public TextView amountView;
        public TextView couponCodeView;
        public TextView periodView;
        public TextView rangeView;
    }
}
