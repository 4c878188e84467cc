/*
 * Shows a fixed grid of six service cells. Tapping a cell opens a web page, the questionnaire
 * activity, or a dialog that places a phone call. Cells 2 and 3 show a badge dot. Each time such a
 * cell is drawn, fetchBadge requests the latest id from the server, and showBadge compares it with
 * the id saved in PrefsStore. A tap saves the last fetched id and calls notifyDataSetChanged, and
 * the redraw fetches again and hides the dot. The newsId and bulletinId fields carry the fetched
 * ids from showBadge to the click handler.
 */
package com.raltavel.natives.aim.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.activity.AimQues1Activity;
import com.raltavel.natives.aim.activity.AimWebViewActivity;
import com.raltavel.natives.aim.activity.BaseActivity;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.ui.CustomAlertDialog;
import com.raltavel.natives.aim.ui.MyGridView;
import com.raltavel.natives.aim.ui.NetErrorDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "ServiceFragment";

    /**
     * Also serves as the marker that onCreateView has run, which refresh checks before touching
     * the adapter.
     */
    private View rootView;
    private MyGridView gridView;
    private ServiceAdapter adapter;
    /**
     * Kept as a field so that the negative button's listener can dismiss it. A new dialog replaces
     * it on every tap of cell 4.
     */
    private Dialog callDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is attached by the fragment machinery, not
        // here.
        rootView = inflater.inflate(R.layout.aim_fragment_service, null, false);

        gridView = (MyGridView) rootView.findViewById(R.id.gv_service);
        adapter = new ServiceAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position,
                                    long id) {
                // One Intent is prepared up front for cases 0, 1 and 5. Cases 2 and 3 replace it
                // with an Intent built directly for AimWebViewActivity.
                Intent intent = new Intent();
                // Positions match the cases in ServiceAdapter.getView, and the adapter reports
                // exactly six cells, so no other position reaches this switch.
                switch (position) {
                    case 0:
                        intent.putExtra("url", ApiEndpoints.insuranceUrl());
                        intent.setClass(getActivity(), AimWebViewActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent.setClass(getActivity(), AimQues1Activity.class);
                        startActivity(intent);
                        break;
                    case 2://文章
                        // Saving the current newsId marks the article as seen. The redraw then
                        // refetches, showBadge finds the stored id equal, and the dot turns
                        // invisible. If no fetch has succeeded yet, whatever newsId holds at that
                        // moment is stored.
                        PrefsStore.putString("newsId", newsId, getActivity());
                        adapter.notifyDataSetChanged();
                        intent = new Intent(getActivity(), AimWebViewActivity.class);
                        intent.putExtra("url", ApiEndpoints.articleInfoUrl());
                        startActivity(intent);
                        break;
                    case 3://公告
                        // Same seen-marking as case 2, but it uses the bulletinId key and field,
                        // so the two badges are tracked independently.
                        PrefsStore.putString("bulletinId", bulletinId, getActivity());
                        adapter.notifyDataSetChanged();
                        intent = new Intent(getActivity(), AimWebViewActivity.class);
                        intent.putExtra("url", ApiEndpoints.articleNewsUrl());
                        startActivity(intent);
                        break;
                    case 4://客服
                        callDialog = new CustomAlertDialog.Builder(getActivity())
                                .setTitle(R.string.aim_grid_name_4)
                                .setMessage(R.string.aim_grid_desc_4)
                                .setPositiveButton(R.string.aim_grid_call, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent callIntent = new Intent();
                                        // ACTION_CALL dials the number directly rather than
                                        // opening the dialer, so Android requires the CALL_PHONE
                                        // permission for this to start.
                                        callIntent.setAction(Intent.ACTION_CALL);
                                        callIntent.setData(Uri.parse("tel:" + getString(R.string.aim_common_service_number)));
                                        startActivity(callIntent);
                                    }
                                })
                                .setNegativeButton(R.string.aim_common_button_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppLog.info(TAG, "AAA mCallDlg negative click");
                                        callDialog.dismiss();
                                    }
                                }).create();

                        // The dismiss listener only logs. It fires for both the cancel button and
                        // any other dismissal.
                        callDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AppLog.info(TAG, "AAA mCallDlg onDismiss");
                            }
                        });
                        callDialog.show();
                        break;
                    case 5:
                        intent.putExtra("url", ApiEndpoints.aboutUsUrl());
                        intent.setClass(getActivity(), AimWebViewActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });

        return rootView;
    }

    /**
     * Does nothing before the view exists. Otherwise it redraws every cell, which also re-requests
     * both badges.
     */
    public void refresh() {
        if (rootView != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    /**
     * Serves six fixed cells with no backing data list; the position alone selects the icon, texts
     * and badge behaviour.
     */
    private class ServiceAdapter extends BaseAdapter {
        public class ViewHolder {
            public ImageView iconView;
            public ImageView pointView;
            public TextView nameView;
            public TextView descView;
        }

        /**
         * Must stay in step with the cases in getView and the click switch; a larger count would
         * yield cells that are never bound.
         */
        private int count = 6;

        public ServiceAdapter() {
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            // The item is just the boxed position, since every cell is defined by its index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppLog.info(TAG, "position: " + position);
            ViewHolder viewHolder;
            // Standard holder reuse: findViewById runs only when a row is first inflated, and
            // recycled rows bring their holder back through the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.aim_griditem_service, null);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.iv_grid_icon);
                viewHolder.pointView = (ImageView) convertView.findViewById(R.id.iv_grid_point);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_grid_name);
                viewHolder.descView = (TextView) convertView.findViewById(R.id.tv_grid_desc);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            switch (position) {
                case 0:
                    viewHolder.iconView.setBackgroundResource(R.drawable.aim_grid_service_0);
                    viewHolder.nameView.setText(R.string.aim_grid_name_0);
                    viewHolder.descView.setText(R.string.aim_grid_desc_0);
                    break;
                case 1:
                    viewHolder.iconView.setBackgroundResource(R.drawable.aim_grid_service_1);
                    viewHolder.nameView.setText(R.string.aim_grid_name_1);
                    viewHolder.descView.setText(R.string.aim_grid_desc_1);
                    break;
                case 2://文章
                    viewHolder.iconView.setBackgroundResource(R.drawable.aim_grid_service_2);
                    // Every bind of this cell issues a network request whose response sets
                    // pointView later. For example, three redraws mean three requests, and the
                    // last response to arrive decides the visibility.
                    fetchBadge(viewHolder.pointView, position);
                    viewHolder.nameView.setText(R.string.aim_grid_name_2);
                    viewHolder.descView.setText(R.string.aim_grid_desc_2);
                    break;
                case 3://公告
                    viewHolder.iconView.setBackgroundResource(R.drawable.aim_grid_service_3);
                    AppLog.info(TAG, "AAA getView get new bulltin ");
                    fetchBadge(viewHolder.pointView, position);
                    viewHolder.nameView.setText(R.string.aim_grid_name_3);
                    viewHolder.descView.setText(R.string.aim_grid_desc_3);
                    break;
                case 4://客服
                    viewHolder.iconView.setBackgroundResource(R.drawable.aim_grid_service_4);
                    viewHolder.nameView.setText(R.string.aim_grid_name_4);
                    viewHolder.descView.setText(R.string.aim_grid_desc_4);
                    break;
                case 5:
                    viewHolder.iconView.setBackgroundResource(R.drawable.aim_grid_service_5);
                    viewHolder.nameView.setText(R.string.aim_grid_name_5);
                    viewHolder.descView.setText(R.string.aim_grid_desc_5);
                    break;
            }

            return convertView;
        }
    }

    /**
     * With network type 0, a network-error dialog is shown and the badge keeps its current
     * visibility. Otherwise type 2 requests bulletinUrl12 and type 3 requests bulletinNoticeUrl,
     * and the JSON reply goes to showBadge.
     */
    protected void fetchBadge(final ImageView imageView, final int type) {
        if (ApiClient.getNetworkType(getActivity()) == 0) {
            new NetErrorDialog(getActivity()).showThenDismiss();
        } else {
            String url = "";
            if (type == 2) {
                url = ApiEndpoints.bulletinUrl12();
            } else if (type == 3) {
                url = ApiEndpoints.bulletinNoticeUrl();
            }
            ApiClient.getInstance(getActivity()).get(url,
                    new ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            showBadge(result, imageView, type);
                        }

                        @Override
                        public void onFailure(String error) {
                            // The cast requires that the hosting activity is a BaseActivity.
                            showRequestError((BaseActivity) getActivity(), error);
                            AppLog.info(TAG, "Error: " + error);
                            try {
                                new JSONObject(error);
                            } catch (JSONException e) {

                            }
                        }
                    });
        }
    }

    /**
     * Acts only when the error field is 0, which optInt also returns when the key is absent. It
     * reads the first element of the data array, and both types take their id from the bulletinId
     * key. If data is missing or empty, the badge is left untouched. For example, with "12" stored
     * and "12" received, the dot is hidden; with "13" received, it is shown. The comparison
     * ignores case.
     */
    protected void showBadge(final JSONObject json, final ImageView imageView, final int type) {
        AppLog.info(TAG, "AAA new bulltin RESULT: " + json);

        if (json.optInt("error") == 0) {
            JSONArray dataArray = json.optJSONArray("data");
            JSONObject dataObj = dataArray == null ? null : dataArray.optJSONObject(0);

            if (type == 2 && dataObj != null) {
                // Remembers the fetched id so that a later tap on cell 2 can save it as seen.
                newsId = dataObj.optString("bulletinId");
                if (!PrefsStore.getString("newsId", getActivity())
                        .equalsIgnoreCase(newsId)) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
            if (type == 3 && dataObj != null) {
                // Kept for cell 3's tap handler, in the same way as newsId for cell 2.
                bulletinId = dataObj.optString("bulletinId");
                if (!PrefsStore.getString("bulletinId", getActivity())
                        .equalsIgnoreCase(bulletinId)) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }

        }
    }


}
