// Stand-in for Mob SecVerify's login page (the SDK's own activity): a title, the masked number,
// the agreement box and the login button, handed to the app's LoginAdapter. Login with the
// agreement ticked gives the VerifyCallback a fresh token, then the page closes.
package com.mob.secverify;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mob.secverify.datatype.VerifyResult;
import com.mob.secverify.ui.component.LoginAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OAuthPageActivity extends Activity {
    private static final List<OAuthPageActivity> PAGES = new ArrayList<>();
    private LoginAdapter adapter;
    private boolean answered;

    public static void finishAll() {
        for (OAuthPageActivity page : new ArrayList<>(PAGES)) page.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PAGES.add(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout title = new RelativeLayout(this);
        TextView titleText = new TextView(this);
        titleText.setText("一键登录");
        title.addView(titleText);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView phone = new TextView(this);
        phone.setText(maskedNumber());
        CheckBox agreement = new CheckBox(this);
        agreement.setText("同意《认证服务协议》");
        Button login = new Button(this);
        login.setText("本机号码一键登录");
        login.setOnClickListener(v -> {
            if (!agreement.isChecked()) {
                Toast.makeText(this, "请先同意服务协议", Toast.LENGTH_SHORT).show();
                return;
            }
            VerifyCallback callback = takeCallback();
            answered = true;
            // The token and its companion value are random UUIDs made on the device, whereas
            // SecVerify obtains them from the operator's gateway.
            if (callback != null) callback.onComplete(new VerifyResult(UUID.randomUUID().toString(), UUID.randomUUID().toString(), SecVerify.operator));
            finish();
        });
        body.addView(phone);
        body.addView(agreement);
        body.addView(login);
        container.addView(title);
        container.addView(body);
        setContentView(container);
        try {
            adapter = SecVerify.adapterClass.newInstance();
        } catch (Exception e) {
            adapter = new LoginAdapter();
        }
        adapter.attach(this, container, title, body, phone, agreement, login);
        adapter.onCreate();
    }

    @Override
    public void onBackPressed() {
        VerifyCallback callback = takeCallback();
        answered = true;
        if (callback != null) callback.onUserCanceled();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        PAGES.remove(this);
        if (!answered) {
            VerifyCallback callback = takeCallback();
            if (callback != null) callback.onUserCanceled();
        }
        adapter.onDestroy();
        super.onDestroy();
    }

    private static VerifyCallback takeCallback() {
        VerifyCallback callback = SecVerify.verifyCallback;
        SecVerify.verifyCallback = null;
        return callback;
    }

    /** The SIM's number with the middle digits hidden, when the app may read it. */
    private String maskedNumber() {
        String number = null;
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            number = tm.getLine1Number();
        } catch (SecurityException ignored) {
        }
        // Without the phone permission, or when the SIM holds no number, the page shows an empty
        // number. SecVerify gets the masked number from the operator during pre-verify.
        if (number == null || number.length() < 7) return "";
        if (number.startsWith("+86")) number = number.substring(3);
        return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }
}
