// Stand-in for Mob SecVerify (com.mob.secverify.SecVerify), the operators' one-click phone login.
// The operators' gateways can't be had. Pre-verify needs the privacy policy granted
// (MobSDK.submitPolicyGrantResult) and a SIM of China Mobile, Unicom or Telecom (the SIM's
// MCC-MNC); verify() then shows the login page (OAuthPageActivity with the app's LoginAdapter),
// and pressing its login button with the agreement ticked gives a fresh token through the
// VerifyCallback; back gives onUserCanceled.
package com.mob.secverify;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.mob.MobProvider;
import com.mob.MobSDK;
import com.mob.secverify.common.exception.VerifyException;
import com.mob.secverify.ui.component.LoginAdapter;

public class SecVerify {
    static Class<? extends LoginAdapter> adapterClass;
    static VerifyCallback verifyCallback;
    static String operator;

    public static void setAdapterClass(Class<? extends LoginAdapter> clazz) {
        adapterClass = clazz;
    }

    public static void preVerify(OperationCallback<Void> callback) {
        try {
            operator = checkOperator();
            callback.onComplete(null);
        } catch (VerifyException e) {
            callback.onFailure(e);
        }
    }

    public static void verify(VerifyCallback callback) {
        try {
            operator = checkOperator();
        } catch (VerifyException e) {
            callback.onFailure(e);
            return;
        }
        verifyCallback = callback;
        Context context = MobProvider.getContext(true);
        Intent intent = new Intent(context, OAuthPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void finishOAuthPage() {
        OAuthPageActivity.finishAll();
    }

    /** The operator of the SIM, or a VerifyException when one-click login can't run. */
    private static String checkOperator() throws VerifyException {
        if (!MobSDK.isPolicyGranted()) {
            throw new VerifyException(6119140, "privacy policy not granted");
        }
        Context context = MobProvider.getContext(true);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mccMnc = tm == null ? null : tm.getSimOperator();
        if (mccMnc == null) mccMnc = "";
        switch (mccMnc) {
            case "46000": case "46002": case "46004": case "46007": case "46008":
                return "CMCC";
            case "46001": case "46006": case "46009":
                return "CUCC";
            case "46003": case "46005": case "46011":
                return "CTCC";
            default:
                throw new VerifyException(6119002, "no SIM of an operator with one-click login: " + mccMnc);
        }
    }
}
