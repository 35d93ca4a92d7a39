/*
 * A form for editing the logged-in user's name, email, phone and, if chosen, password, filled at
 * start from the intent extras named by the KEY_ constants. On save, the input is checked here
 * first, then passed to RInfraCommon.requestSetMyInfo along with mSetMyInfoCallback, and a
 * progress dialog that cannot be cancelled is shown. The callback closes that dialog, stores a new
 * password when the server returns one, and shows the outcome. A success notice closes the screen
 * through noticeAlertWithFinish.
 */
package com.ObviMex.rinfra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ObviMex.R;
import com.ObviMex.RappManager;

public class RInfraEditMe extends Activity implements View.OnClickListener {

    private ProgressDialog mProgressDialog = null;
    private RInfraCommon mRInfraCommon;
    EditText mUserPassword;
    EditText mPasswordConf;
    EditText mUserName;
    EditText mUserEmail;
    EditText mUserPhone;
    /**
     * Extra keys that callers use to fill in the form.
     */
    public static final String KEY_USER_NAME 			= "KEY_USER_NAME";
    public static final String KEY_USER_EMAIL 			= "KEY_USER_EMAIL";
    public static final String KEY_USER_PHONE 			= "KEY_USER_PHONE";

    public RInfraAlert mAlert= new RInfraAlert(this);

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.rinfra_edit_me);

        mRInfraCommon = RInfraCommon.getInstance();

        // title back button
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mUserPassword 		= (EditText)findViewById(R.id.password);
        mPasswordConf		= (EditText)findViewById(R.id.passwd_confirm);
        mUserName 			= (EditText)findViewById(R.id.user_name);
        mUserEmail 			= (EditText)findViewById(R.id.user_email);
        mUserPhone 			= (EditText)findViewById(R.id.user_phone);

        mUserName.setText(getIntent().getStringExtra(KEY_USER_NAME));
        mUserEmail.setText(getIntent().getStringExtra(KEY_USER_EMAIL));
        mUserPhone.setText(getIntent().getStringExtra(KEY_USER_PHONE));
        findViewById(R.id.cb_password).setOnClickListener(this);
        findViewById(R.id.btn_editme).setOnClickListener(this);
    }
    @Override
    public void onStart() {
        super.onStart();
        RappManager.activityStart(this, false);
    }
    @Override
    public void onStop() {
        RappManager.activityStop(this);
        super.onStop();
    }
    @Override
    public void onClick(View v) {
        final int btn_id = v.getId();
        // The password fields are shown only while the box is checked.
        if( btn_id==R.id.cb_password ) {		// 비밀번호 변경 체크 버튼
            CheckBox checkPWChange = (CheckBox)v;
            if (checkPWChange.isChecked()) {
                findViewById(R.id.ll_password).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.ll_password).setVisibility(View.GONE);
            }
        }
        else if( btn_id==R.id.btn_editme ) {	// 저장 버튼
            // Stays null when the password is not being changed, so the request is sent with a
            // null password.
            String updatePW = null;

            CheckBox checkPWChange = (CheckBox)findViewById(R.id.cb_password);

            // 비밀번호 변경 체크 되어있는 경우
            if (checkPWChange.isChecked()) {
                // The two password entries must match exactly before the password rule is checked.
                if (mUserPassword.getText().toString().equals(mPasswordConf.getText().toString()) == false) {
                    mAlert.warningAlert(getString(R.string.rinfra_pw_same_warning));
                    return;
                }
                if (mRInfraCommon.isValidPW(mUserPassword.getText().toString()) == false) {
                    mAlert.warningAlert(getString(R.string.rinfra_pw_warning2));
                    return;
                }
                updatePW = mUserPassword.getText().toString();
            }

            // The name, email and phone must all be non-empty; the password is not part of this
            // check.
            if (mUserName.getText().toString().length() > 0 && mUserEmail.getText().toString().length() > 0 && mUserPhone.getText().toString().length() > 0) {
                int ret = mRInfraCommon.requestSetMyInfo(updatePW, mUserName.getText().toString(), mUserPhone.getText().toString(), mUserEmail.getText().toString(), mSetMyInfoCallback);
                // The progress dialog is shown only when the request was accepted with a return of
                // 0; for any other value nothing is shown and no callback is awaited here.
                if (ret == 0) {
                    mProgressDialog = ProgressDialog.show(this, null, getString(R.string.rinfra_waiting), true, false);
                }
            }
            else {
                mAlert.warningAlert(getString(R.string.rinfra_all_input_warning));
            }
        }
    }
    // callback for requestSetMyInfo
    private Handler.Callback mSetMyInfoCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Closes the progress dialog opened after requestSetMyInfo returned 0.
            mProgressDialog.dismiss();	//프로그레스 창 닫기
            // A nonzero result means the request itself failed; only after that does returnValue
            // decide between success and a server message.
            final RInfraCommon.RspSetMyInfo rsp = (RInfraCommon.RspSetMyInfo)msg.obj;

            // request 오류 확인
            if (rsp.result != 0) {

                // 서버 오류!!
                mAlert.warningAlert(RInfraEditMe.this.getString(R.string.rinfra_server_warning));
                return false;
            }

            // success 확인
            if (rsp.returnValue.equals("success")) {
                // The stored login password is updated only when the response carries a new one,
                // so later logins use it.
                if (rsp.new_pw != null) {
                    mRInfraCommon.setLoginPW(rsp.new_pw);
                }
                mAlert.noticeAlertWithFinish(RInfraEditMe.this.getString(R.string.rinfra_user_set_success));
            }
            else {
                // Any other return value is shown as it is, under a general message.
                mAlert.noticeAlert(getString(R.string.rinfra_known) + "\n" + rsp.returnValue);
            }
            // Returns false in every case.
            return false;
        }
    };
}
