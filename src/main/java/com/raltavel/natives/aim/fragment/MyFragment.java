/*
 * Runs the account page: it shows cached amounts at once, then refreshes them from the account
 * endpoint whenever the fragment resumes. onCreateView fills the three amount views from
 * CommonData, wires the buttons and the seven-cell grid, and sets up the wave view. onResume
 * starts the wave animator and calls refresh, which calls loadAccountInfo. A successful response
 * updates CommonData, the amount views and the "lockExpire" preference, while a failed one acts on
 * CommonData.loginStatus. Grid taps and the top-up, withdrawal and account buttons act only when
 * loginStatus is 1, and top-up and withdrawal read the bound card from the "bankNo" and "cardNo"
 * preferences.
 */
package com.raltavel.natives.aim.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.activity.AimInviteActivity;
import com.raltavel.natives.aim.activity.AimMyAccountActivity;
import com.raltavel.natives.aim.activity.AimMyBillActivity;
import com.raltavel.natives.aim.activity.AimMyExpActivity;
import com.raltavel.natives.aim.activity.AimMyFinanceActivity;
import com.raltavel.natives.aim.activity.AimPointListActivity;
import com.raltavel.natives.aim.activity.AimRedPacketsActivity;
import com.raltavel.natives.aim.activity.BaseActivity;
import com.raltavel.natives.aim.activity.aimAccountRecharge;
import com.raltavel.natives.aim.activity.aimAccountWithDraw;
import com.raltavel.natives.aim.activity.aimOrdersActivity;
import com.raltavel.natives.aim.login.AimLoginActivity;
import com.raltavel.natives.aim.login.AimRegisterActivity;
import com.raltavel.natives.aim.ui.MyGridView;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.ui.WaveAnimationController;
import com.raltavel.natives.aim.ui.WaveView;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.BankUtil;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account page with header amounts, a seven-item menu grid, login and register prompts, and top-up
 * and withdrawal buttons. Most actions depend on CommonData.loginStatus.
 */
public class MyFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "MyFragment";
    /**
     * Host activity cast to BaseActivity in onCreateView; it is used for toasts, preferences, the
     * network check and starting activities.
     */
    protected BaseActivity activity;

    private WaveView waveView;
    private WaveAnimationController waveAnimator;


    private RelativeLayout headerLayout;
    private TextView balanceText;
    private TextView profitText;
    private TextView assetText;

    private MyGridView gridView;
    private GridAdapter gridAdapter;

    /**
     * Stays null until onCreateView runs; refresh checks it, so a call before the view exists does
     * nothing.
     */
    private View rootView = null;

    /**
     * These bank fields take the first card from the account response, but the top-up and
     * withdrawal handlers overwrite them from preferences and BankUtil before use.
     */
    private String bankName;
    private String cardNo;
    private String bankNo;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        // Inflated with a null parent, so the layout_* attributes on the layout's root element are
        // not applied.
        rootView = inflater.inflate(R.layout.aim_fragment_my, null, false);

        balanceText = (TextView) rootView.findViewById(R.id.tv_balance_amount);
        profitText = (TextView) rootView.findViewById(R.id.tv_total_profit);
        assetText = (TextView) rootView.findViewById(R.id.tv_total_asset);
        // Seeds the amounts from CommonData, so the page shows the last known values until
        // loadAccountInfo replaces them.
        balanceText.setText(CommonData.available);
        profitText.setText(CommonData.totalProfit);
        assetText.setText(CommonData.totalAsset);

        rootView.setTag(TAG);
        // Opening the account page from this area also requires loginStatus 1, which onClick
        // checks.
        rootView.findViewById(R.id.ll_my_account).setOnClickListener(this);
        FrameLayout noLoginLayout = (FrameLayout) rootView.findViewById(R.id.nologin);
        // The "nologin" layout's login and register buttons are wired in any state, since
        // onFailure may show the layout again later. State 0 keeps it visible; any other state
        // hides it.
        rootView.findViewById(R.id.my_login).setOnClickListener(this);
        rootView.findViewById(R.id.my_register).setOnClickListener(this);
        if(CommonData.loginStatus != 0){
            noLoginLayout.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.btn_my_charge).setOnClickListener(this);
        rootView.findViewById(R.id.btn_my_withdraw).setOnClickListener(this);

        gridView = (MyGridView) rootView.findViewById(R.id.gv_my);
        gridAdapter = new GridAdapter();
        gridView.setAdapter(gridAdapter);
        // The anonymous listener reads CommonData and preferences at tap time, so a status change
        // after the view is built still takes effect.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps do nothing unless loginStatus is exactly 1. A nonzero "lockExpire"
                // preference, stored by loadAccountInfo, then blocks every entry with a lock
                // toast.
                if (CommonData.loginStatus == 1) {
                    int period = PrefsStore.getInt("lockExpire", activity);
                    if(period != 0) {
                        activity.showToast(R.string.aim_common_account_lock);
                    } else {
                        Intent intent = new Intent();
                        // Positions match GridAdapter's icon and label order. Positions 0 and 1
                        // start for a result with request code 1; the rest start without a result.
                        switch (position) {
                            case 0:
                                intent.setClass(activity, AimMyFinanceActivity.class);
                                startActivityForResult(intent, 1);
                                break;
                            case 1:
                                intent.setClass(activity, aimOrdersActivity.class);
                                startActivityForResult(intent, 1);
                                break;
                            case 2:
                                intent.setClass(activity, AimMyBillActivity.class);
                                startActivity(intent);
                                break;
                            case 3:
                                intent.setClass(activity, AimMyExpActivity.class);
                                startActivity(intent);
                                break;
                            case 4:
                                intent.setClass(activity, AimPointListActivity.class);
                                startActivity(intent);
                                break;
                            case 5:
                                intent.setClass(activity, AimInviteActivity.class);
                                startActivity(intent);
                                break;
                            case 6:
                                intent.setClass(activity, AimRedPacketsActivity.class);
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        });

        waveView = (WaveView) rootView.findViewById(R.id.wv_my);
        waveView.setBorder(0, getResources().getColor(R.color.transparent));
        waveAnimator = new WaveAnimationController(waveView);
        waveView.setShapeType(WaveView.ShapeType.SQUARE);
        int wave0 = getResources().getColor(R.color.aim_wave_0);
        int wave1 = getResources().getColor(R.color.aim_wave_1);
        int wave2 = getResources().getColor(R.color.aim_wave_2);
        waveView.setWaveColors(wave0, wave1, wave2);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the animator that onResume() starts, so each start is matched by this stop.
        waveAnimator.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.info(TAG, "AAA onResume");
        // This runs on every onResume() call, so the account request repeats each time.
        waveAnimator.start();
        refresh();
    }

    public void refresh() {
        // Skipped while the view isn't built. A nonzero loginStatus hides the login prompt before
        // the request, but a zero status leaves it as it is here, and onFailure may show it.
        if(rootView != null) {
            if(CommonData.loginStatus != 0) {
                FrameLayout noLoginLayout = (FrameLayout) rootView.findViewById(R.id.nologin);
                noLoginLayout.setVisibility(View.GONE);
            }
            loadAccountInfo();
        }
    }

    private void loadAccountInfo() {
        // A network type of 0 from ApiClient shows NetErrorDialog through showThenDismiss and
        // sends no request.
        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
        } else {
            String url = ApiEndpoints.accountUrl();
            ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    AppLog.info(TAG, "AAA myfragment acount info: " + jsonObject);
                    try {
                        // getJSONObject, getJSONArray and getInt throw JSONException when "data",
                        // "lockExpire", "cards", "asset" or "balance" is missing, which ends
                        // parsing at that point. The catch only logs, so later fields and the
                        // three text views keep their old values.
                        JSONObject account = jsonObject.getJSONObject("data");
                        int clocknum = account.getInt("lockExpire");
                        // Stored so the grid click handler can block entries while the account is
                        // locked.
                        PrefsStore.putInt("lockExpire", clocknum, activity);
                        JSONArray cardsInfo = account.getJSONArray("cards");
                        // Only the first card is read; an empty array leaves the previous bank
                        // fields unchanged.
                        if(cardsInfo.length() > 0) {
                            JSONObject obj = (JSONObject) cardsInfo.get(0);
                            bankName = obj.getString("bankName");
                            cardNo = obj.getString("cardNo");
                            bankNo = obj.getString("bankNo");
                        }

                        // optString returns an empty string for a missing key, so an absent amount
                        // replaces the cached value instead of throwing.
                        CommonData.expectProfit = account.getJSONObject("asset").optString("expectProfit");
                        CommonData.totalAsset = account.optString("totalAsset");
                        CommonData.totalProfit = account.getJSONObject("asset").optString("totalProfit");
                        CommonData.available = account.getJSONObject("balance").optString("available");
                        // The views are set from CommonData after it is updated, so this page and
                        // any view later seeded from CommonData show the same figures.
                        balanceText.setText(CommonData.available);
                        profitText.setText(CommonData.totalProfit);
                        assetText.setText(CommonData.totalAsset);

                    }catch (JSONException e) {
                        AppLog.info(TAG, "Error: " + e);
                    }
                }

                @Override
                public void onFailure(String error) {
                    AppLog.info(TAG, "CommonData.isLogin: " + CommonData.loginStatus);
                    // Status 0 shows the login and register prompt, and status 2 shows the request
                    // error through showRequestError; any other status changes nothing on screen.
                    if(CommonData.loginStatus == 0) {
                        AppLog.info(TAG, "AAA SHOW LOGIN UI  ");
                        FrameLayout noLoginLayout = (FrameLayout) rootView.findViewById(R.id.nologin);
                        noLoginLayout.setVisibility(View.VISIBLE);
                    } else if(CommonData.loginStatus == 2) {
                            showRequestError(activity, error);
                     }

                    try {
                        JSONObject obj = new JSONObject(error);
                    } catch(JSONException e) {}
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Login and register open in any login state; the other buttons act only when loginStatus
        // is 1.
        if(id == R.id.my_login) {
            Intent intent = new Intent();
            intent.setClass(activity, AimLoginActivity.class);
            activity.startActivity(intent);
        } else if(id == R.id.my_register) {
            Intent intent = new Intent();
            intent.setClass(activity, AimRegisterActivity.class);
            activity.startActivity(intent);
        } else if(id == R.id.btn_my_charge) {
            if(CommonData.loginStatus == 1) {
                // The bound card comes from the "bankNo" preference, not from the response. A null
                // or empty value shows the bind-card toast instead of opening top-up.
                bankNo = PrefsStore.getString("bankNo", activity);
                if(SystemUtils.isNullOrEmpty(bankNo)) {
                    activity.showToast(R.string.aim_common_bind_bank_prompt);
                }else {
                    cardNo = PrefsStore.getString("cardNo", activity);
                    // The bank name is derived from the bank number through BankUtil, replacing
                    // any name taken from the account response.
                    bankName = BankUtil.getBankName(bankNo, activity);
                    Intent intent = new Intent();
                    intent.setClass(activity, aimAccountRecharge.class);

                    intent.putExtra("bankName", bankName);
                    intent.putExtra("cardNo", cardNo);
                    intent.putExtra("bankNo", bankNo);
                    // The cached available balance goes along as a string extra, as last set by
                    // loadAccountInfo or an earlier source.
                    intent.putExtra("available", CommonData.available);
                    // Top-up starts with request code 2, while withdrawal below uses request code
                    // 1, the same code as the first two grid entries.
                    startActivityForResult(intent, 2);
                }
            }

        }else if(id == R.id.btn_my_withdraw) {
            if (CommonData.loginStatus == 1) {
                // Same preference check as top-up: without a stored bank number, the bind-card
                // toast shows.
                bankNo = PrefsStore.getString("bankNo", activity);
                if(SystemUtils.isNullOrEmpty(bankNo)) {
                    activity.showToast(R.string.aim_common_bind_bank_prompt);
                }else {
                    cardNo = PrefsStore.getString("cardNo", activity);
                    bankName = BankUtil.getBankName(bankNo, activity);
                    Intent intent = new Intent();
                    intent.setClass(activity, aimAccountWithDraw.class);

                    intent.putExtra("bankName", bankName);
                    intent.putExtra("cardNo", cardNo);
                    intent.putExtra("bankNo", bankNo);
                    intent.putExtra("available", CommonData.available);
                    startActivityForResult(intent, 1);
                }
            }
        } else if(id == R.id.ll_my_account) {
            if (CommonData.loginStatus == 1) {
                // The account page opens only at loginStatus 1; other states ignore the tap.
                Intent intent = new Intent();
                intent.setClass(activity, AimMyAccountActivity.class);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Feeds seven fixed menu cells to the grid. getItem and getItemId both return the position,
     * and getView picks each cell's icon and label from it.
     */
    private class GridAdapter extends BaseAdapter {

        /**
         * Seven cells, positions 0 to 6, each with its own case in getView and in the grid click
         * handler.
         */
        private int itemCount = 7;

        public GridAdapter() {}

        @Override
        public int getCount() {
            return itemCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridViewHolder viewHolder;

            AppLog.info(TAG, "position: " + position);
            // A new cell is inflated and its views looked up once; a recycled cell already has its
            // GridViewHolder as the tag.
            if(convertView == null) {
                viewHolder = new GridViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.aim_griditem_my, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_grid_my_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.tv_grid_my_name);
                convertView.setTag(viewHolder);
            }

            viewHolder = (GridViewHolder) convertView.getTag();
            // Positions 0 to 6 each set both the icon and the label, so a recycled cell takes on
            // the new position's content.
            switch(position) {
                case 0:
                    viewHolder.icon.setBackgroundResource(R.drawable.aim_grid_my_0);
                    viewHolder.name.setText(R.string.aim_grid_my_name_0);
                    break;
                case 1:
                    viewHolder.icon.setBackgroundResource(R.drawable.aim_grid_my_1);
                    viewHolder.name.setText(R.string.aim_grid_my_name_1);
                    break;
                case 2:
                    viewHolder.icon.setBackgroundResource(R.drawable.aim_grid_my_2);
                    viewHolder.name.setText(R.string.aim_grid_my_name_2);
                    break;
                case 3:
                    viewHolder.icon.setBackgroundResource(R.drawable.aim_grid_my_3);
                    viewHolder.name.setText(R.string.aim_grid_my_name_3);
                    break;
                case 4:
                    viewHolder.icon.setBackgroundResource(R.drawable.aim_grid_my_4);
                    viewHolder.name.setText(R.string.aim_grid_my_name_4);
                    break;
                case 5:
                    viewHolder.icon.setBackgroundResource(R.drawable.aim_grid_my_5);
                    viewHolder.name.setText(R.string.aim_grid_my_name_5);
                    break;
                case 6:
                    viewHolder.icon.setBackgroundResource(R.drawable.aim_grid_my_6);
                    viewHolder.name.setText(R.string.aim_grid_my_name_6);
                    break;
                default:
                    break;
            }

            return convertView;
        }

        public class GridViewHolder {
            public ImageView icon;
            public TextView name;
        }
    }

}
