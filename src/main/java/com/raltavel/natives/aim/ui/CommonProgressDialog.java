/*
 * Progress dialog that drops the platform progress layout for a custom inflated view and always
 * uses the dialog theme, and can dim the screen behind itself. The view is inflated from the
 * constructor's context and set in onCreate, so it first appears when the dialog is shown.
 */
package com.raltavel.natives.aim.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.raltavel.natives.aim.R;

public class CommonProgressDialog extends ProgressDialog {

    private View contentView;

    private Context context;

    public CommonProgressDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater flater = LayoutInflater.from(this.context);
        this.contentView = flater.inflate(R.layout.aim_common_progress_dialog, null);
        setContentView(this.contentView);
    }


    /**
     * Needs the dialog's window; it sets a 0.5 dim on what lies behind while keeping the dialog
     * itself fully opaque with alpha 1.
     */
    public void setDimBackground(){
        Window window = getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.alpha = 1f;
        lp.dimAmount = 0.5f;

        window.setAttributes(lp);
    }
}
