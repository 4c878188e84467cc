/*
 * Lists product records passed in through the fragment arguments, and shapes each row by a mode
 * index. onCreateView reads "index" into the type field and copies the non-null entries of the
 * "infos" argument into the infos field. The inner ProductAdapter then serves infos to the
 * ListView. getView reuses rows through a ProductViewHolder kept as the row tag, and picks each
 * row's text and icon by type.
 */
package com.raltavel.natives.aim.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.entity.MyFinanceProductInfo;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;

public class MyFinanceProductFragment extends BaseFragment {

    private View rootView;

    private ArrayList<MyFinanceProductInfo> infos = new ArrayList<>();
    private ListView listView;
    private ProductAdapter adapter;
    private FragmentActivity activity;
    /**
     * Row mode from the "index" argument: 0 selects the plus-sign, icon-hidden row in getView, and
     * any other value selects the plain, icon-visible one.
     */
    private int type;
    private static String TAG = "MyFinanceProductFragment";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (FragmentActivity) getActivity();
        rootView = inflater.inflate(R.layout.aim_fragment_my_finance_product, null, false);
        listView = (ListView) rootView.findViewById(R.id.lv_my_finance_product);

        Bundle bundle = getArguments();
        // Bundle.getInt returns 0 when "index" is absent, so a missing key selects mode 0.
        type = bundle.getInt("index");
        ArrayList<MyFinanceProductInfo> mInfos = (ArrayList<MyFinanceProductInfo>) bundle.get("infos");
        //加载数据
        if (mInfos != null) {
            // With an empty or missing list no adapter is set, so the ListView shows no rows.
            if (!mInfos.isEmpty()) {
                for (int index = 0; index < mInfos.size(); index ++) {
                    MyFinanceProductInfo mfi = mInfos.get(index);
                    // Null entries are skipped, and copying stops once infos is as long as the
                    // argument list, so a repeated call with the same all-non-null list adds
                    // nothing.
                    if (mfi != null && infos.size() <mInfos.size()) {
                        AppLog.info(TAG, "AAA  add mfi");
                        infos.add(mfi);
                    }
                }
                adapter = new ProductAdapter();
                listView.setAdapter(adapter);
            }
        }
        return rootView;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    public class ProductAdapter extends BaseAdapter {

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
            ProductViewHolder vh;
            if(convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.aim_my_finance_product_item, null);
                vh = new ProductViewHolder();
                vh.time = (TextView) convertView.findViewById(R.id.tv_finance_product_time);
                vh.amount = (TextView) convertView.findViewById(R.id.tv_finance_product_amount);
                vh.buyIcon = (ImageView) convertView.findViewById(R.id.iv_finance_product_buy);
                convertView.setTag(vh);
            }

            vh = (ProductViewHolder) convertView.getTag();
            MyFinanceProductInfo mfp = infos.get(position);
            // Splits the product code on each "T". st[0] is the text before the first "T", or the
            // whole code if it has none; a code of "aTb" gives st[0] "a".
            String[] st =  mfp.getProductCode().split("T");
            // Mode 0 shows only the part before "T" as a slash date and prefixes "+" to the
            // product name; other modes format the full code and show the buy icon.
            if (type == 0) {
                vh.time.setText(SystemUtils.toSlashDate(st[0]));
                vh.amount.setText("+" + mfp.getProductName());
                vh.buyIcon.setVisibility(View.INVISIBLE);
            } else {
                vh.time.setText(SystemUtils.formatDateTimeSlash(mfp.getProductCode()));
                vh.amount.setText(mfp.getProductName());
                vh.buyIcon.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }


    public class ProductViewHolder {
        public TextView time;
        public TextView amount;
        public ImageView buyIcon;
    }
}
