/*
 * Dialog that reads a trade password and hands it to a listener. Its forget link opens one of two
 * reset screens, chosen by whether a stored bankNo value is empty, and then closes. OK closes only
 * when the trimmed input is not empty. Cancel just closes.
 */
package com.raltavel.natives.aim.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.activity.BaseActivity;
import com.raltavel.natives.aim.activity.aimResetTradeAcitivity;
import com.raltavel.natives.aim.activity.aimResetTradeNOBindActivity;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SystemUtils;
import com.raltavel.natives.aim.widget.ClearEditText;

/**
 * 交易密码输入对话框
 */
public class TradePswDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "TradePswDialog";
    private BaseActivity activity;

    /** 密码输入框 */
    private ClearEditText pswInput;

    public interface TradePswConfirmListener {
        public void onConfirm(String psw);
    }

    /**
     * Set only by the three-argument constructor; when it is null, OK just closes the dialog.
     */
    private TradePswConfirmListener listener;

    public TradePswDialog(BaseActivity activity) {
        super(activity);
        this.activity = activity;
    }

    public TradePswDialog(BaseActivity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
    }

    public TradePswDialog(BaseActivity activity, int theme, TradePswConfirmListener listener) {
        super(activity, theme);
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aim_dialog_trade_psw);
        this.pswInput = (ClearEditText) findViewById(R.id.cet_pay_psw);
        findViewById(R.id.tv_forget_psw).setOnClickListener(this);
        findViewById(R.id.tv_psw_cancel).setOnClickListener(this);
        findViewById(R.id.tv_psw_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tv_forget_psw) {
                // 忘记密码，开始重置交易密码流程
                if (PrefsStore.getString("bankNo",activity).equals("")) {
                	Intent intent = new Intent();
            		intent.setClass(activity, aimResetTradeNOBindActivity.class);
            		activity.startActivity(intent);
                }else{
                Intent intent = new Intent();
        		intent.setClass(activity, aimResetTradeAcitivity.class);
        		activity.startActivity(intent);}
                dismiss();

        } else if (viewId == R.id.tv_psw_cancel) {
                // 取消
                dismiss();

        } else if (viewId == R.id.tv_psw_ok) {
                // 确定
                String psw = this.pswInput.getText().toString().trim();
                // Spaces alone count as empty, so a toast is shown and the dialog stays open for
                // another try.
                if (SystemUtils.isNullOrEmpty(psw)) {
                    activity.showToast(R.string.aim_common_input_trade_psw);

                } else {
                    if (this.listener != null) {
                        this.listener.onConfirm(psw);
                    }
                    dismiss();
                }
        }
    }
}
