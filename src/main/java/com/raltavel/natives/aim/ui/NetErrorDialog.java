/*
 * Dialog that shows a network-error notice and can close itself. showThenDismiss shows it and
 * queues a message with what 0 that is delivered 2000 ms later to the dialog's own handler, which
 * then dismisses it. Nothing cancels that message, so it is delivered even if the dialog was
 * closed sooner.
 */
package com.raltavel.natives.aim.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.raltavel.natives.aim.R;

/**
 * 网络异常对话框
 */
public class NetErrorDialog extends Dialog {

    private Context context;

    /** 关闭消息 */
    private Handler dismissHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 0) {
                dismiss();
            }
        }
    };

    public NetErrorDialog(Context context) {
		super(context);
	}

    public NetErrorDialog(Context context, int theme) {
        super(context, theme);
    }

    protected NetErrorDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aim_net_error_dialog);
    }

    /** 弹出对话框，2秒后自动关闭 */
    public void showThenDismiss() {

        show();
        Message msg = new Message();
        msg.what = 0;
        this.dismissHandler.sendMessageDelayed(msg, 2000);
    }
    
}
