// Stand-in for Mob SecVerify (com.mob.secverify.ui.component.LoginAdapter): the app's hook into
// the login page; the page's views are handed to it before onCreate.
package com.mob.secverify.ui.component;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoginAdapter {
    private Activity activity;
    private ViewGroup containerView;
    private RelativeLayout titlelayout;
    private ViewGroup bodyView;
    private TextView securityPhoneText;
    private CheckBox agreementCheckbox;
    private Button loginBtn;

    public final void attach(Activity activity, ViewGroup containerView, RelativeLayout titlelayout, ViewGroup bodyView,
                             TextView securityPhoneText, CheckBox agreementCheckbox, Button loginBtn) {
        this.activity = activity;
        this.containerView = containerView;
        this.titlelayout = titlelayout;
        this.bodyView = bodyView;
        this.securityPhoneText = securityPhoneText;
        this.agreementCheckbox = agreementCheckbox;
        this.loginBtn = loginBtn;
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public Activity getActivity() {
        return activity;
    }

    public ViewGroup getContainerView() {
        return containerView;
    }

    public RelativeLayout getTitlelayout() {
        return titlelayout;
    }

    public ViewGroup getBodyView() {
        return bodyView;
    }

    public TextView getSecurityPhoneText() {
        return securityPhoneText;
    }

    public CheckBox getAgreementCheckbox() {
        return agreementCheckbox;
    }

    public Button getLoginBtn() {
        return loginBtn;
    }
}
