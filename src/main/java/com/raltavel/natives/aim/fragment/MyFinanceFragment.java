/*
 * Shows a list of finance records passed in through the fragment arguments, or an empty-state
 * panel when that list is empty. onCreateView copies the non-null records from the "financeInfos"
 * argument into the infos field. It then hands infos to an inner FinanceAdapter, which the
 * ListView reads through getCount and getView. The adapter and the fragment share infos, and each
 * row's text views are cached in a FinanceViewHolder stored as the row's tag.
 */
package com.raltavel.natives.aim.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.entity.MyFinanceInfo;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;

public class MyFinanceFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private View rootView;

    private RelativeLayout emptyView;

    /**
     * Backing list read by FinanceAdapter; as a field, it keeps its entries when onCreateView runs
     * again on the same fragment instance.
     */
    private ArrayList<MyFinanceInfo> infos = new ArrayList<>();
    private ListView listView;
    private FinanceAdapter adapter;
    private FragmentActivity activity;
    private static String TAG = "MyFinanceFragment";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (FragmentActivity) getActivity();
        rootView = inflater.inflate(R.layout.aim_fragment_my_finance, null, false);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
        listView = (ListView) rootView.findViewById(R.id.lv_my_finance);
        listView.setOnItemClickListener(this);

        Bundle args = getArguments();
        // An unchecked cast of the "financeInfos" argument. A missing key gives null, which skips
        // both branches below and leaves the list and the empty panel at their layout visibility.
        ArrayList<MyFinanceInfo> mInfos = (ArrayList<MyFinanceInfo>) args.get("financeInfos");
        if(mInfos != null) {
            if(!mInfos.isEmpty()) {
                for (int index = 0; index < mInfos.size(); index ++) {
                    MyFinanceInfo mfi = mInfos.get(index);
                    // Null entries are skipped. The size check stops copying once infos holds as
                    // many entries as the argument list: with three non-null entries, a later call
                    // finds infos.size() at 3, not below 3, and adds nothing.
                    if (mfi != null && infos.size() < mInfos.size()) {
                        AppLog.info(TAG, "AAA  add mfi");
                        infos.add(mfi);
                    }
                }
                // A new adapter is built on each pass, but it reads the shared infos field rather
                // than a copy of it.
                adapter = new FinanceAdapter();
                listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
            } else {
                //显示空对象 暂无投资纪录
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


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }



    /**
     * getItemId returns the position itself, so an id names a row slot rather than a record.
     */
    public class FinanceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return infos.size();
        }

        @Override
        public Object getItem(int position) {

            return infos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FinanceViewHolder vh;
            // Only a fresh row is inflated and has its child views looked up; a recycled
            // convertView already carries its FinanceViewHolder as the tag set below.
            if(convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.aim_my_finance_item, null);
                vh = new FinanceViewHolder();
                vh.productName = (TextView) convertView.findViewById(R.id.tv_finance_product_name);
                vh.updateAt = (TextView) convertView.findViewById(R.id.tv_finance_updateAt);
                vh.investAmount = (TextView) convertView.findViewById(R.id.tv_finance_invest_amount);
                vh.investBenefit = (TextView) convertView.findViewById(R.id.tv_finance_invest_benefit);
                vh.period = (TextView) convertView.findViewById(R.id.tv_finance_period);
                vh.investRate = (TextView) convertView.findViewById(R.id.tv_finance_invest_rate);
                vh.dueTime = (TextView) convertView.findViewById(R.id.tv_finance_duetime);
                convertView.setTag(vh);
            }

            vh = (FinanceViewHolder) convertView.getTag();
            MyFinanceInfo invest = infos.get(position);
            vh.productName.setText(invest.getProductName());
            vh.updateAt.setText(SystemUtils.formatDateTimeSlash(invest.getStartDate()));
            vh.investAmount.setText(invest.getEndDate());
            vh.investBenefit.setText(invest.getYieldRate());
            // The period text is getStatus() followed by the localized day unit from
            // aim_common_day.
            vh.period.setText(invest.getStatus() + activity.getString(R.string.aim_common_day));
            vh.investRate.setText(invest.getBankName());
            String dateString = SystemUtils.formatDateChinese(invest.getRemark(), getActivity());
            // aim_finance_due_time is a format string whose placeholder is filled by the
            // Chinese-style date built from getRemark().
            vh.dueTime.setText(getString(R.string.aim_finance_due_time, dateString));
            return convertView;
        }
    }


    public class FinanceViewHolder {
        public TextView productName;
        public TextView updateAt;
        public TextView investAmount;
        public TextView investBenefit;
        public TextView period;
        public TextView investRate;
        public TextView dueTime;
    }
}
