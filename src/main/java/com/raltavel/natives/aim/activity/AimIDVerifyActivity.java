/*
 * Real-name verification page. It checks the entered name and ID number locally, then posts them
 * to the account auth endpoint. On success it stores the returned idNo and name, plus an "authed"
 * flag of "true", in PrefsStore; AimInviteActivity later reads the stored "userNamePsw" to decide
 * what to show. When the activity was started with a non-empty "addCard" extra, a successful check
 * goes on to AimBindBankActivity before this page closes.
 */
package com.raltavel.natives.aim.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.login.AimLoginBaseActivity;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.InputValidator;
import com.raltavel.natives.aim.util.PrefsStore;

import org.json.JSONObject;

/*** 实名认证页面 */
public class AimIDVerifyActivity extends AimLoginBaseActivity {

    private static final String TAG = "AimIDVerifyActivity";
    private EditText nameEdit;
    private EditText idEdit;
    /**
     * Both fields are set from intent extras in doEvent and only read in handleVerifyResult after
     * a successful response.
     */
    private boolean fromAddCard = false;
    private String goToBalance = "";

    @Override
    public void initLayout() {
        setContentView(R.layout.aim_activity_id_verify);
    }

    @Override
    public void initViews() {
        findViewById(R.id.btn_id_verify).setOnClickListener(this);
        findViewById(R.id.btn_idverify_back).setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.cet_name);
        idEdit = (EditText) findViewById(R.id.cet_id_num);

        idEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void doEvent() {
        // Any non-null, non-empty "addCard" value turns on the bank-binding follow-up. The key
        // "goToBlance" must be spelled exactly as senders spell it.
        String addCard = getIntent().getStringExtra("addCard");
        goToBalance = getIntent().getStringExtra("goToBlance");
        if(addCard != null && !addCard.equals("")){
            fromAddCard = true;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_id_verify) {
            submitVerify();
        } else if (id == R.id.btn_idverify_back) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void submitVerify(){
        String userName = nameEdit.getText().toString().trim();
        String idNum = idEdit.getText().toString().trim();

        // The checks run in order: name empty, name format, ID empty, ID format. The first failure
        // shows a toast and stops. Only the two empty cases move focus to the field.
        if(TextUtils.isEmpty(userName)){
            nameEdit.requestFocus();
            showToast(R.string.aim_common_name_not_empty);
            return;
        }else if(!InputValidator.isValidName(userName)){
            showToast(R.string.aim_common_name_not_correct);
            return;
        }
        if(TextUtils.isEmpty(idNum)){
            idEdit.requestFocus();
            showToast(R.string.aim_common_num_not_empty);
            return;
        }else if(!InputValidator.isValidIdNumber(idNum)){
            showToast(R.string.aim_common_id_not_correct);
            return;
        }

        // A network type of 0 is treated as offline: a dialog shows and no request is sent.
        if (ApiClient.getNetworkType(activity) == 0) {
            new NetErrorDialog(activity).showThenDismiss();
        } else {
            String requestUrl = ApiEndpoints.accountAuthUrl();
            JSONObject requestBody = ApiEndpoints.realNameJson(userName,idNum);
            ApiClient.getInstance(this)
                    .setShowLoading(true)
                    .post(requestUrl, requestBody.toString(),
                            new ApiClient.ResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    handleVerifyResult(jsonObject);
                                }

                                @Override
                                public void onFailure(String error) {
                                    showRequestError(activity, error);
                                }
                            });
        }
    }

    private void handleVerifyResult(JSONObject jsonObject) {
        // optInt gives 0 when "error" is missing, so such a response counts as success too. The
        // server's "data.idNo" and "data.name" are stored, not the typed values. On a non-zero
        // error code, the server's "message" is shown instead.
        if (jsonObject.optInt("error") == 0) {
            showToast(R.string.aim_idverify_ok);
            JSONObject dataObject = jsonObject.optJSONObject("data");
            String idNo = dataObject.optString("idNo");
            String userName = dataObject.optString("name");
            PrefsStore.putString("idNo", idNo, activity);
            PrefsStore.putString("userNamePsw", userName, activity);
            PrefsStore.putString("authed", "true", activity);
            AppLog.info(TAG, "idNo: " + idNo);
            AppLog.info(TAG, "name: " + userName);
            // The bind page is started before this page finishes, so going back from it skips
            // verification. "goToBlance" is forwarded only when its value is exactly "true".
            if(fromAddCard){
                Intent intent = new Intent();
                intent.setClass(activity, AimBindBankActivity.class);
                if(goToBalance !=null && goToBalance.equals("true")){
                    intent.putExtra("goToBlance",goToBalance);
                }
                startActivity(intent);
            }
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showToast(jsonObject.optString("message"));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
