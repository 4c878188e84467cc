/*
 * Lists the user's bill entries with pull-to-refresh paging. loadBills checks the network and
 * requests ApiEndpoints.journalUrl for one page. parseBills appends entries not already held to
 * bills and hands the whole list to the adapter. pageIndex is shared state: each pull advances it,
 * and the failure paths step it back. finishLoading closes the list's refresh and load-more
 * indicators and stamps the refresh time.
 */
package com.raltavel.natives.aim.activity;

import android.content.Context;
import android.view.View;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.adapter.BillListAdapter;
import com.raltavel.natives.aim.entity.SkuPriceInfo;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AimMyBillActivity extends BaseActivity {

    private Context context;

    private XListView listView;

    private BillListAdapter adapter;

    /**
     * Page numbers start at 1: doEvent requests page 1, and each pull-to-refresh requests the next
     * one.
     */
    private int pageIndex = 1;

    /**
     * Accumulates entries across pages and is never cleared, so the adapter always receives every
     * entry loaded so far.
     */
    private ArrayList<SkuPriceInfo> bills = new ArrayList<SkuPriceInfo>();

    @Override
    public void initLayout() {
        setContentView(R.layout.aim_activity_mybill);
        context = this;
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_bill_back).setOnClickListener(this);

        listView = (XListView) findViewById(R.id.lv_my_bill);
        // Load-more is off, so onLoadMore stays empty and later pages arrive only through
        // pull-to-refresh.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        adapter = new BillListAdapter(context);
        listView.setAdapter(adapter);
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                // Advancing before the request means the first pull after the initial load asks
                // for page 2, and the next pull for page 3.
                pageIndex++;
                loadBills(pageIndex);
            }

            @Override
            public void onLoadMore() {

            }
        });
    }

    @Override
    public void doEvent() {
        loadBills(pageIndex);
    }

    private void loadBills(int pageIndex) {
        // A network state of 0 shows the error dialog and sends no request. Like a failed request,
        // it closes the refresh header and steps pageIndex back, so the next pull asks for this
        // page again.
        if (ApiClient.getNetworkType(context) == 0) {
            new NetErrorDialog(context).showThenDismiss();
            // The parameter shadows the field, so this. is needed to store the step back. For
            // example, a failed page 3 leaves pageIndex at 2, and the next pull requests 3 again.
            this.pageIndex = pageIndex - 1;
            finishLoading();
            return;
        }
        String url = ApiEndpoints.journalUrl(pageIndex);
        ApiClient.getInstance(context).setShowLoading(true).get(url,
                new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                AppLog.info(TAG,
                        "AAA get my bill result: " + result);
                parseBills(result);
            }

            @Override
            public void onFailure(String error) {
                showRequestError((BaseActivity) context, error);
                // The same step back from inside the callback, where AimMyBillActivity.this
                // reaches the field past the shadowing parameter.
                AimMyBillActivity.this.pageIndex = pageIndex - 1;
                finishLoading();
            }
        });
    }

    private void parseBills(JSONObject response) {
        // Items are parsed only when "error" is 0; otherwise pageIndex steps back so the next pull
        // asks for this page again. finishLoading runs either way to close the refresh header.
        if (response.optInt("error") == 0) {
            JSONArray datas = response.optJSONArray("data");
            for(int i = 0 ; i < datas.length(); i++){
                SkuPriceInfo bill = new SkuPriceInfo();
                JSONObject data = datas.optJSONObject(i);
                bill.setAmount(data.optString("amount"));
                bill.setCreatedAt(data.optString("createdAt"));
                bill.setTradeType(data.optInt("tradeType"));
                // 去重filter
                if(!bills.contains(bill))
                    bills.add(bill);
            }
            // The adapter is given the full accumulated list, not just this page's entries.
            adapter.setBills(bills);
        } else {
            // parseBills has no pageIndex parameter, so this decrements the field directly.
            pageIndex--;
        }
        finishLoading();
    }

    protected void finishLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        Calendar cal = Calendar.getInstance();
        // The stamp uses a 24-hour clock, e.g. 14:05:09.
        SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm:ss");
        Date today = cal.getTime();
        String strDate = dateformat.format(today);
        listView.setRefreshTime(strDate);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (R.id.btn_bill_back == vId) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
