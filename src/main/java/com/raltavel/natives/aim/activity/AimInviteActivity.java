/*
 * Invitation page. On every resume it reads the stored real name and bank number to pick which
 * block to show. It then calls the inherited loadMyFinance and requests the referral data and the
 * points, and each request fills its own view when its response arrives. The four share buttons
 * send a title, text, the app icon and shareUrl through the share SDK. onActivityResult passes
 * results on to UMShareAPI so the SDK can finish shares that return from other apps.
 */
package com.raltavel.natives.aim.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SystemUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import org.json.JSONObject;

/*** 邀请页面 */
public class AimInviteActivity extends BaseActivity {

    private static final String TAG = "AimInviteActivity";

    private BaseActivity context;
    private Button bindButton;
    private LinearLayout verifiedLayout, bindLayout;
    private ImageView qrImageView;
    private String realName = "";
    private String bankNo = "";
    private String qrCode = "";
    /**
     * Stays empty until handleRefResult builds it, so a share tapped before then carries an empty
     * target URL.
     */
    private String shareUrl = "";
    private RelativeLayout pointLayout, cashLayout;
    private TextView cashRewardView, pointRewardView;

    /**
     * Shared by all four share buttons; it only reports success, error or cancel as a toast.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {
            showToast(R.string.aim_share_ok);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            showToast(R.string.aim_share_failed);
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            showToast(R.string.aim_share_canceld);
        }
    };

    @Override
    public void initLayout() {
        context = this;
        setContentView(R.layout.aim_activity_invite);
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_invite_back).setOnClickListener(this);
        verifiedLayout = (LinearLayout) findViewById(R.id.ll_bind_0);
        bindLayout = (LinearLayout) findViewById(R.id.ll_bind_1);
        bindButton = (Button) findViewById(R.id.btn_invite_bind);
        bindButton.setOnClickListener(this);
        qrImageView = (ImageView) findViewById(R.id.iv_invite_img);
        pointLayout = (RelativeLayout) findViewById(R.id.rl_point);
        pointLayout.setOnClickListener(this);
        cashLayout = (RelativeLayout) findViewById(R.id.rl_cash);
        cashLayout.setOnClickListener(this);
        cashRewardView = (TextView) findViewById(R.id.tv_cash_reward);
        pointRewardView = (TextView) findViewById(R.id.tv_point_reward);

        findViewById(R.id.btn_invite_circle).setOnClickListener(this);
        findViewById(R.id.btn_invite_wechat).setOnClickListener(this);
        findViewById(R.id.btn_invite_qq).setOnClickListener(this);
        findViewById(R.id.btn_invite_weibo).setOnClickListener(this);
    }

    @Override
    public void doEvent() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        realName = PrefsStore.getString("userNamePsw", context);
        bankNo = PrefsStore.getString("bankNo", context);
        // Three states. With no stored real name, the prompt block shows and the button reads
        // "verify". With a name but no bank number, the same block shows with "bind now". With
        // both, the bound block shows instead.
        if (SystemUtils.isNullOrEmpty(realName)) {
            verifiedLayout.setVisibility(View.VISIBLE);
            bindLayout.setVisibility(View.GONE);
            bindButton.setText(R.string.aim_common_verify);
        } else if (SystemUtils.isNullOrEmpty(bankNo)) {
            verifiedLayout.setVisibility(View.VISIBLE);
            bindLayout.setVisibility(View.GONE);
            bindButton.setText(R.string.aim_common_bind_imme);
        } else {
            verifiedLayout.setVisibility(View.GONE);
            bindLayout.setVisibility(View.VISIBLE);
        }
        loadMyFinance();
        loadInviteRef();
        loadPointReward();
    }

    /**
     * Override of a base-class hook. When the error code is 0, it copies data.asset.totalReward
     * into CommonData.totalReward and shows it in the cash text.
     */
    @Override
    protected void saveAccountInfo(JSONObject jsonObject) {
        if(jsonObject.optInt("error") == 0){
            JSONObject dataObject = jsonObject.optJSONObject("data");
            JSONObject assetObject = dataObject.optJSONObject("asset");
            CommonData.totalReward = assetObject.optString("totalReward");
            AppLog.info(TAG,"CommonData.totalReward :" +CommonData.totalReward);
            cashRewardView.setText(getString(R.string.aim_common_invite_cash_2,CommonData.totalReward));
        }
    }

    // 请求用户的链接，以及推荐码
    private void loadInviteRef() {
        if (ApiClient.getNetworkType(context) == 0) {
            new NetErrorDialog(context).showThenDismiss();
        } else {
            // The request is sent only when CommonData.loginStatus is 1; any other status silently
            // skips it.
            if (CommonData.loginStatus == 1) {
                String requestUrl = ApiEndpoints.referUrl();
                ApiClient.getInstance(context)
                        .get(requestUrl,
                                new ApiClient.ResponseCallback() {
                                    @Override
                                    public void onSuccess(JSONObject jsonObject) {
                                        AppLog.info(TAG, "AAA get user ref result: " + jsonObject);
                                        handleRefResult(jsonObject);
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        showRequestError(context, error);
                                    }
                                });
            }
        }
    }

    private void handleRefResult(JSONObject jsonObject) {
        if (jsonObject.optInt("error") == 0) {
            JSONObject dataObject = jsonObject.optJSONObject("data");
            qrCode = dataObject.optString("qrCode");
            loadImage(qrImageView, qrCode);
            String link = dataObject.optString("link");
            // Keeps the piece of "link" between its first and second "=", which is appended as the
            // token parameter. For example, "a?ref=abc" gives "abc".
            shareUrl = "https://m.share.example/#/refer?token=" + link.split("=")[1];
            AppLog.info(TAG, "aaa shareUrl：" + shareUrl);
        }
    }

    //积分
    private void loadPointReward(){
        if (ApiClient.getNetworkType(context) == 0) {
            new NetErrorDialog(context).showThenDismiss();
        } else {
            if (CommonData.loginStatus == 1) {
                String requestUrl = ApiEndpoints.pointsUrl();
                ApiClient.getInstance(context)
                        .get(requestUrl,
                                new ApiClient.ResponseCallback() {
                                    @Override
                                    public void onSuccess(JSONObject jsonObject) {
                                        AppLog.info(TAG, "AAA get point reward result: " + jsonObject);
                                        handlePointResult(jsonObject);
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        showRequestError(context, error);
                                    }
                                });
            }
        }
    }

    /**
     * Writes data.point into the points text only when the error code is 0; other responses change
     * nothing.
     */
    private void handlePointResult(JSONObject jsonObject){
        if(jsonObject.optInt("error") == 0){
            JSONObject dataObject = jsonObject.optJSONObject("data");
            String point = dataObject.optString("point");
            pointRewardView.setText(getString(R.string.aim_common_invite_point_2, point));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_invite_bind) {
            Intent checkIntent = new Intent();
            checkIntent.setClass(context, AimPayBindingActivity.class);
            checkIntent.putExtra("invite", true);
            // Opens the binding flow marked with the "invite" extra. Whatever the result, the next
            // onResume re-reads the stored name and bank number, so the blocks update when the
            // user comes back.
            startActivityForResult(checkIntent, REQUEST_CODE_INVITE_BINDING);
        } else if (id == R.id.rl_point) {
        } else if (id == R.id.rl_cash) {

        } else if (id == R.id.btn_invite_back) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (id == R.id.btn_invite_circle) {
            // The four share branches differ only in the SHARE_MEDIA target. Title and text come
            // from string resources, and the image is the app icon resource.
            UMImage image = new UMImage(this, R.drawable.aim_app_icon);
            new ShareAction(context)
                    .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                    .setCallback(shareListener)
                    .withTitle(getString(R.string.aim_share_title))
                    .withText(getString(R.string.aim_share_text))
                    .withMedia(image)
                    .withTargetUrl(shareUrl)
                    .share();
        } else if (id == R.id.btn_invite_wechat) {
            UMImage image = new UMImage(this, R.drawable.aim_app_icon);
            new ShareAction(context)
                    .setPlatform(SHARE_MEDIA.WEIXIN)
                    .setCallback(shareListener)
                    .withTitle(getString(R.string.aim_share_title))
                    .withText(getString(R.string.aim_share_text))
                    .withMedia(image)
                    .withTargetUrl(shareUrl)
                    .share();
        } else if (id == R.id.btn_invite_qq) {
            UMImage image = new UMImage(this, R.drawable.aim_app_icon);
            new ShareAction(context)
                    .setPlatform(SHARE_MEDIA.QQ)
                    .setCallback(shareListener)
                    .withTitle(getString(R.string.aim_share_title))
                    .withText(getString(R.string.aim_share_text))
                    .withMedia(image)
                    .withTargetUrl(shareUrl)
                    .share();
        } else if (id == R.id.btn_invite_weibo) {
            UMImage image = new UMImage(this, R.drawable.aim_app_icon);
            new ShareAction(context)
                    .setPlatform(SHARE_MEDIA.SINA)
                    .setCallback(shareListener)
                    .withTitle(getString(R.string.aim_share_title))
                    .withText(getString(R.string.aim_share_text))
                    .withMedia(image)
                    .withTargetUrl(shareUrl)
                    .share();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share SDK needs this call to receive results from the target apps; super still runs
        // first for the base-class handling.
        UMShareAPI.get(context).onActivityResult(requestCode, resultCode, data);
    }
}
