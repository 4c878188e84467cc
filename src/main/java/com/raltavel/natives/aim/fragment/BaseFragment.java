/*
 * Base fragment for the tabs. It holds a title, tab index and icon id through plain setters, a
 * guarded progress dialog, an image loading helper, and the shared bulletin request. loadBulletin
 * checks the network, requests the notice endpoint and passes a successful response to
 * handleBulletin. Subclasses override handleBulletin and call super first, so bulletinId is
 * already updated when they compare it with stored state.
 */
package com.raltavel.natives.aim.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.activity.BaseActivity;
import com.raltavel.natives.aim.ui.CommonProgressDialog;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.image.ImageHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";
    private String title;
    private int tabIndex;
    /** Tab icon drawable shown by the main tab strip. */
    private int iconId;
    /**
     * Starts empty and is changed only by handleBulletin. AimHomeTab compares it with the stored
     * id and saves it when the bell is tapped.
     */
    protected String bulletinId = "";
    /**
     * Last news id seen, read like bulletinId.
     */
    protected String newsId = "";
    /**
     * This fragment's own dialog, separate from any dialog held by the host activity. Non-null
     * only between showLoading and hideLoading.
     */
    private CommonProgressDialog loadingDialog;
    protected String emptyText = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String mTitle) {
        this.title = mTitle;
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Default view shows only the title. Subclasses such as AimHomeTab return their own layout
        // without calling this.
        View view = inflater.inflate(R.layout.aim_fragment_base, null, false);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(getTitle());
        return view;
    }

    protected void showLoading() {
        // A second call while a dialog is held does nothing; hideLoading clears the field so a new
        // one can be shown.
        if (loadingDialog == null) {
            loadingDialog = new CommonProgressDialog(getActivity());
            loadingDialog.show();
            loadingDialog.setDimBackground();
        }
    }

    protected void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    protected void loadImage(ImageView imageView, String url) {
        // All four callbacks are empty, so a failed or cancelled load leaves the ImageView as it
        // was and reports nothing.
        ImageHelper.display(imageView, url, new Callback.CommonCallback<Drawable>() {
            @Override
            public void onSuccess(Drawable drawable) {
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    protected void loadBulletin() {
        // A network type of 0 shows the network error dialog and sends no request.
        if (ApiClient.getNetworkType(getActivity()) == 0) {
            new NetErrorDialog(getActivity()).showThenDismiss();
        } else {
            String url = ApiEndpoints.bulletinNoticeUrl();
            ApiClient.getInstance(getActivity()).get(url, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    AppLog.info(TAG, "AAA new bulltin RESULT: " + result);
                    // Called only on success. Failures go to showRequestError and the log, and
                    // leave bulletinId unchanged.
                    handleBulletin(result);
                }

                @Override
                public void onFailure(String err) {
                    showRequestError((BaseActivity) getActivity(), err);
                    AppLog.info(TAG, "Error: " + err);
                    try {
                        JSONObject obj = new JSONObject(err);

                    } catch (JSONException e) {

                    }
                }
            });
        }
    }

    /**
     * Only error 0 is handled. The id is read from the first object of the "data" array; a missing
     * array or element leaves the id as it was. A missing "bulletinId" key gives an empty id.
     */
    protected void handleBulletin(JSONObject result) {
        AppLog.info(TAG, "AAA result: " + result);
        if (result.optInt("error") == 0) {
            JSONArray msgArray = result.optJSONArray("data");
            JSONObject msg = msgArray == null ? null : msgArray.optJSONObject(0);
            if (msg != null) {
                bulletinId = msg.optString("bulletinId");
            }
        }
    }
}
