/*
 * Shows a full-screen page whose title, main image and row of three media thumbnails depend on the
 * "index" and "imgUrl" intent extras. doEvent only chooses the title. onResume reloads the image
 * and sets the thumbnails and layout visibility each time the activity comes back to the front.
 * Tapping the large image or the back button returns RESULT_OK and closes the page. Tapping a
 * thumbnail opens AimWebViewActivity with that thumbnail's fixed article address in the "url"
 * extra.
 */
package com.raltavel.natives.aim.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.image.ImageHelper;

import org.xutils.image.ImageOptions;

public class AimFullScreenActivity extends BaseActivity {

    private TextView titleView;
    private ImageView fullScreenView;
    private String imgUrl;
    private LinearLayout mediaLayout;
    private ImageView media0View,media1View,media2View;

    /**
     * Fixed article addresses, one per thumbnail: onClick sends newsUrl0 for iv_media_0, newsUrl1
     * for iv_media_1 and newsUrl2 for iv_media_2.
     */
    private String newsUrl0 = "http://hkstock.cnfol.com/gangguzixun/20160429/22673737.shtml";
    private String newsUrl1 = "http://finance.sina.com.cn/stock/hkstock/ggscyd/20160211/084324280265.shtml";
    private String newsUrl2 = "http://hainan.ifeng.com/news/jujiao/detail_2015_12/23/4688545_0.shtml";

    @Override
    public void initLayout() {
        // Hides the status bar for this window so the image can use the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.aim_activity_fullscreen);
    }

    @Override
    public void initViews() {

        titleView = (TextView) findViewById(R.id.tv_aboutus_title);

        fullScreenView = (ImageView) findViewById(R.id.iv_fullscren);
        fullScreenView.setOnClickListener(this);
        findViewById(R.id.btn_aboutus_back).setOnClickListener(this);

        mediaLayout = (LinearLayout) findViewById(R.id.ll_media);
        media0View = (ImageView) findViewById(R.id.iv_media_0);
        media0View.setOnClickListener(this);
        media1View = (ImageView) findViewById(R.id.iv_media_1);
        media1View.setOnClickListener(this);
        media2View = (ImageView) findViewById(R.id.iv_media_2);
        media2View.setOnClickListener(this);
    }

    @Override
    public void doEvent() {
        // A missing extra falls back to -2, which matches no branch, so the title keeps its layout
        // default. Index 4 is handled in onResume but gets no title here.
        int index = getIntent().getIntExtra("index",-2);
        if(index == -1){
            titleView.setText(R.string.aim_product_detail_file);
        }else if(index == 0){
            titleView.setText(R.string.aim_grid_desc_5);
        }else if(index == 3){
            titleView.setText(R.string.aim_common_media);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_fullscren) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (id == R.id.btn_aboutus_back) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (id == R.id.iv_media_0) {
            Intent intent = new Intent();
            intent.setClass(activity, AimWebViewActivity.class);
            intent.putExtra("url",newsUrl0);
            startActivity(intent);
        } else if (id == R.id.iv_media_1) {
            Intent intent = new Intent();
            intent.setClass(activity, AimWebViewActivity.class);
            intent.putExtra("url",newsUrl1);
            startActivity(intent);
        } else if (id == R.id.iv_media_2) {
            Intent intent = new Intent();
            intent.setClass(activity, AimWebViewActivity.class);
            intent.putExtra("url",newsUrl2);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 设置产品详情图片
        imgUrl = getIntent().getStringExtra("imgUrl");
        // A non-null imgUrl is loaded with FIT_CENTER, so the whole image fits inside the view at
        // its own aspect ratio, and the thumbnail row is hidden.
        if (imgUrl != null && fullScreenView != null) {
            ImageHelper.display(fullScreenView, imgUrl,
                    new ImageOptions.Builder()
                            .setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                            .build());
            mediaLayout.setVisibility(View.INVISIBLE);
        }
        // This default (-1) differs from the one in doEvent, but neither value matches a branch
        // here. Index 3 fills the three thumbnails and leaves the row visible unless imgUrl hid
        // it. Indexes 0 and 4 hide the row, and index 0 also sets a fixed background image.
        int index = getIntent().getIntExtra("index",-1);
        if(index == 0){
            mediaLayout.setVisibility(View.INVISIBLE);

            fullScreenView.setBackgroundResource(R.drawable.aim_aboutus_0);
        }else if(index == 3){
            media0View.setBackgroundResource(R.drawable.aim_media_0);
            media1View.setBackgroundResource(R.drawable.aim_media_1);
            media2View.setBackgroundResource(R.drawable.aim_media_2);
        }else if(index == 4){
            mediaLayout.setVisibility(View.INVISIBLE);
        }
    }

}
