/*
 * Base activity that gives its subclasses a shared set of request codes, an action bar whose up
 * button closes the screen, and title setters that go to the support action bar. It also provides
 * one reused toast and a show/hide pair for a single progress dialog. Both are held in fields so
 * repeated calls reuse or guard them: showLoading builds a dialog only when none is held, and
 * hideLoading dismisses it and clears the field so the next showLoading builds a fresh one.
 */
package com.raltavel.natives.aim.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.ui.CommonProgressDialog;

/** 基类Activity */
public class SupportActivity extends AppCompatActivity {

    private final static String TAG = "BaseSupportActionBarActivity";

    /**
     * Request codes shared by screens that start activities for a result. For example, AimHomeTab
     * starts the new-user detail screen with REQUEST_CODE_PRODUCT_DETAIL (530). All values in this
     * block are distinct, so a result handler can tell each request apart.
     */
    public final static int REQUEST_CODE_REGISTER = 513;
    public final static int REQUEST_CODE_FIND_PASSWORD = 514;
    public final static int REQUEST_CODE_RESET_FORGOTTEN_PASSWORD = 515;
    public final static int REQUEST_CODE_ID_VERIFY = 516;
    public final static int REQUEST_CODE_BIND_BANK = 517;
    public final static int REQUEST_CODE_PAY = 518;
    public final static int REQUEST_CODE_ACCOUNT_INFO = 519;
    public final static int REQUEST_CODE_RESET_LOGIN_PASSWORD = 520;
    public final static int REQUEST_CODE_MODIFY_GESTURE = 521;

    public final static int REQUEST_CODE_RESET_TRADE_PASSWORD = 528;
    public final static int REQUEST_CODE_BIND_PHONE = 529;
    public final static int REQUEST_CODE_PRODUCT_DETAIL = 530;
    public final static int REQUEST_CODE_531 = 531;
    public final static int REQUEST_CODE_PAY_RESULT = 532;
    public final static int REQUEST_CODE_533 = 533;
    public final static int REQUEST_CODE_SET_GESTURE = 534;
    public final static int REQUEST_CODE_USE_EXP = 535;
    public final static int REQUEST_CODE_BIND_EMAIL = 536;
    public final static int REQUEST_CODE_EXP_LIST = 537;

    public final static int REQUEST_CODE_EXP_PAY = 544;
    public final static int REQUEST_CODE_POINT_SELECT = 545;
    public final static int REQUEST_CODE_PAY_BINDING = 546;
    public final static int REQUEST_CODE_INVITE_BINDING = 547;
    public final static int REQUEST_CODE_RED_PACKET = 548;
    public final static int REQUEST_CODE_ORDER_PAY = 549;


    private int pendingCode;

    /**
     * Created on the first showToast call and then reused, so a new message replaces the text of
     * the existing toast instead of stacking another one.
     */
    private Toast toast;

    /**
     * Non-null only between showLoading and hideLoading; protected so subclasses can check whether
     * a dialog is up.
     */
    protected CommonProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the window's decor view a fixed resource id, so this root view can be found by
        // R.id.content_parent_id.
        getWindow().getDecorView().setId(R.id.content_parent_id);
        // 获取ActionBar
        try {
            // getSupportActionBar returns null when the theme has no action bar, and setup is then
            // skipped. Any exception during setup is only printed, and creation continues.
            if (getSupportActionBar() != null) {
                // 配置ActionBar的显示选项和Home图标
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.aim_drawer_icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 系统头部按钮点击事件
     * @param item 获取选中的MenuItem
     * @return 事件处理结果
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up/home button finishes this activity. The event is still passed to the
            // superclass, and its result is returned.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles are set on the support action bar rather than through the framework's default
        // title handling.
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        getSupportActionBar().setTitle(titleId);
    }

    public void showToast(String hint) {
        // Two quick calls show one toast whose text switches from the first message to the second.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, hint, Toast.LENGTH_SHORT);
        } else {
            this.toast.setText(hint);
        }
        this.toast.show();
    }

    public void showToast(int hint) {
        // Same reuse as the String overload. The first call resolves the resource id with
        // getString; later calls pass the id to setText.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, getString(hint), Toast.LENGTH_SHORT);
        } else {
            this.toast.setText(hint);
        }
        this.toast.show();
    }

    public void showLoading() {
        // A second showLoading while a dialog is held does nothing. setDimBackground is applied
        // after show.
        if (loadingDialog == null) {
            loadingDialog = new CommonProgressDialog(this);
            loadingDialog.show();
            loadingDialog.setDimBackground();
        }
    }

    public void hideLoading() {
        // Clearing the field after dismiss lets a later showLoading create and show a new dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
