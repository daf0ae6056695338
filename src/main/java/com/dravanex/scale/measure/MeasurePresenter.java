/*
 * Relays measurement events for an advertising scale. State changes become a local broadcast that
 * carries the state code and the current address; the other events are only logged.
 */
package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * Passes the state of an advertising scale on as the same connection-state broadcast the GATT
 * scale sends (1 receiving readings, 0 gone, 5 scanning).
 */
public class MeasurePresenter {
    private static final String TAG = "MeasurePresenter";
    private String mac;
    private final Context mContext;

    public MeasurePresenter(String mac, Context context) {
        this.mac = mac;
        this.mContext = context;
    }

    /**
     * Later state broadcasts carry the new address, while onError logs the address it is given.
     */
    public void setDeviceAddress(String mac) {
        this.mac = mac;
    }

    public void onMeasureStateChange(int status) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", status);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
        // LocalBroadcastManager delivers only inside this app process, to receivers registered for
        // the same action.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void onError(String mac, int errorCode) {
        Log.w(TAG, "scale " + mac + " error " + errorCode);
    }

    public void onGetData(ScaleMeasuredBean bean) {
        Log.d(TAG, "measured " + mac);
    }

    public void onGetRealTimeWeight(double weight, double ratio) {
        Log.d(TAG, "real-time weight " + weight);
    }

    public void onGetStoreData(List<ScaleMeasuredBean> dataList) {
        // dataList must not be null, since its size is logged.
        Log.d(TAG, "stored data " + dataList.size());
    }
}
