/*
 * Turns advertisements from connectionless kitchen scales into measurement events and app-wide
 * reading broadcasts. A receiver registered at construction listens to the scan service's local
 * broadcasts. Advertisements named "KitchenScale" are decoded by a decoder picked from the scale
 * category, while other devices are rebroadcast as scan results. The decoder reports back through
 * the callback methods, which forward to a presenter; each reading also marks the scale connected
 * and rearms a 3-second timeout that reports it lost. Callers get the singleton, call
 * startFoodScan so a presenter exists, and end with stopFoodScan, which tears the instance down so
 * the next getInstance builds a new one.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodietDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodietDoubleDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastManagerCallbacks;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.ArrayList;
import java.util.List;

public class ScaleFoodBroadcastServiceManager implements FoodMeasureCallback, BroadcastManagerCallbacks {
    private static final String TAG = "ScaleFoodBroadcastServiceManager";
    /**
     * Cleared by stopFoodScan, so one instance lives from the first getInstance until the next
     * stop.
     */
    private static ScaleFoodBroadcastServiceManager instance;
    /**
     * Tags this manager's scan session, and start or stop broadcasts carrying another id are
     * ignored.
     */
    private static final String SCAN_ID = "FOODFIT_BROADCAST_SCAN_ID";
    private Context mContext;
    private Handler mHandler;
    private MeasurePresenter mPresenter;// 测量界面 presenter
    private FoodietMeaureDecoder mDecoder;
    private BleScale bleScale = new BleScale();
    private BleUser bleUser = new BleUser();
    /**
     * MAC of the last KitchenScale advertisement. It goes into every reading broadcast and is set
     * to an empty string when a final measurement arrives through onGetData.
     */
    private String currentDevice;
    /**
     * Set by the first reading and cleared by the timeout or stopFoodScan. It decides whether
     * state 1 or state 5 gets reported.
     */
    private boolean isConnected;

    /**
     * Each reading reschedules the timeout, so readings at 0 s, 1 s and 2.5 s leave it due at 5.5
     * s. A scale that stops advertising is reported lost 3 s after its last reading.
     */
    protected long timeoutMillis = 3 * 1000;

    // 超时未收到数据时，视为断开
    protected Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            isConnected = false;
            onMeasureStateChange(0);
        }
    };
    /**
     * Set by startFoodScan and read only when a double-category decoder is built.
     */
    private boolean useDoubleFunction = false;


    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "action_start_scan":
                    // 开始扫描
                    final String startId = intent.getStringExtra("extra_scan_id");
                    if (startId == null || !startId.equals(SCAN_ID)) {
                        return;
                    }
                    // State 5 is reported as soon as this session's own scan starts.
                    onMeasureStateChange(5);
                    break;
                case "action_scan_fail":
                    // 扫描失败
                    final int extraScanFailType = intent.getIntExtra("extra_scan_fail_type", 0);
                    if (extraScanFailType == 0) {
                        return;
                    }
                    break;
                case "action_stop_scan":
                    // 扫描结束
                    final String stopId = intent.getStringExtra("extra_scan_id");
                    if (stopId == null || !stopId.equals(SCAN_ID)) {
                        return;
                    }
                    break;
                case "action_device_appear":
                    // 发现设备
                    ScanResult scanResultData = intent.getParcelableExtra("extra_device_appear");
                    if (null == scanResultData) {
                        return;
                    }

                    // Devices with other names are not decoded here but handed to onScanScale,
                    // which rebroadcasts them for listeners of scan results.
                    if (!"KitchenScale".equals(scanResultData.getLocalName())) {
                        onScanScale(scanResultData);
                        return;
                    }

                    // The MAC is stored before the presenter check, so it is kept even when
                    // startFoodScan has not yet created a presenter.
                    currentDevice = scanResultData.getMac();


                    if (TextUtils.isEmpty(currentDevice)) {
                        return;
                    }

                    // Before startFoodScan there is no presenter, and the advertisement is dropped
                    // without decoding.
                    if (mPresenter == null) {
                        return;
                    }

                    mPresenter.setDeviceAddress(currentDevice);

                    bleScale.setMac(currentDevice);
                    // Model id and category come from the advertisement itself, so the shared
                    // bleScale object is rewritten for every KitchenScale packet.
                    bleScale.setModelId(ScaleBleUtils.decodeInternalModel(scanResultData));
                    bleScale.setScaleCategory(ScaleBleUtils.checkScaleType(scanResultData));
                    // A new decoder is built for every KitchenScale advertisement. Only the double
                    // category gets useDoubleFunction and has the manager passed to it twice as a
                    // callback.
                    if (bleScale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET) {
                        mDecoder = new BroadcastFoodietDoubleDecoderImpl(mContext, bleScale, bleUser, useDoubleFunction, ScaleFoodBroadcastServiceManager.this, ScaleFoodBroadcastServiceManager.this);
                    } else {
                        mDecoder = new BroadcastFoodietDecoderImpl(mContext, bleScale, bleUser, ScaleFoodBroadcastServiceManager.this);
                    }

                    if (TextUtils.isEmpty(currentDevice)) {
                        return;
                    }

                    if (!scanResultData.getMac().equals(currentDevice)) {
                        return;
                    }

                    // State 5 is reported for matching advertisements, before their payload is
                    // checked, only while no reading has set isConnected.
                    if (!isConnected) {
                        onMeasureStateChange(5);
                    }
                    // The raw advertisement bytes and the full scan result go to the decoder,
                    // whose callbacks drive getFoodScaleData and the other methods below.
                    byte[] scanData = scanResultData.getScanRecord().getBytes();
                    if (scanData == null || scanData.length <= 0) {
                        return;
                    }
                    mDecoder.decodeData(scanData, scanResultData);

                    break;
            }
        }
    };
    /**
     * Stops the scan when run, and onDeviceDisconnected removes it from the handler before
     * stopping.
     */
    private final Runnable mConnectedOut = new Runnable() {
        @Override
        public void run() {
            stopFoodScan();
        }
    };

    private ScaleFoodBroadcastServiceManager(Context context) {
        mContext = context;
        // The handler uses the main looper, so the timeout and the delayed scan start run on the
        // main thread.
        mHandler = new Handler(Looper.getMainLooper());

        // Only the device, start and stop actions are registered, through LocalBroadcastManager,
        // so only in-process broadcasts reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(mScanReceiver, filter);
    }

    /**
     * Builds the instance on first use with the given context. Later calls ignore their context
     * until stopFoodScan clears the instance.
     */
    protected static ScaleFoodBroadcastServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleFoodBroadcastServiceManager(context);
        }
        return instance;
    }

    @Override
    public void getFoodScaleData(boolean isWeightPeel, boolean isWeightNegative, boolean isWeightOverload, double weight, int scaleVersion, boolean isSteady, ScanResult result, double weightRatio, boolean isStandby, boolean isSupportAppSwitchUnit, boolean isSupportAppPeel, ArrayList<Integer> supportUnitList,

                                 double scaleOvertime, int curUnitRatio, boolean isSupportSetScaleOvertime, boolean isSupportMicroMeasureMode, int bleVersion) {

        // The first reading after a start or a timeout reports state 1, and later readings only
        // rearm the timeout.
        if (!isConnected) {
            isConnected = true;
            onMeasureStateChange(1);
        }

        // Removing before posting keeps at most one pending timeout per handler.
        mHandler.removeCallbacks(timeoutTask);
        mHandler.postDelayed(timeoutTask, timeoutMillis);

        // Every reading, steady or not, is rebroadcast locally with the last seen MAC.
        Intent intent = foodScaleDataIntent(currentDevice, isWeightPeel, isWeightNegative, isWeightOverload, weight, scaleVersion, isSteady, result, weightRatio, isStandby,
                isSupportAppSwitchUnit, isSupportAppPeel, supportUnitList, scaleOvertime, curUnitRatio, isSupportSetScaleOvertime, isSupportMicroMeasureMode, bleVersion);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The reading broadcast; the connectable scale's manager sends the same one.
     */
    public static Intent foodScaleDataIntent(String address, boolean isWeightPeel, boolean isWeightNegative, boolean isWeightOverload, double weight, int scaleVersion, boolean isSteady, ScanResult result, double weightRatio, boolean isStandby,
                                             boolean isSupportAppSwitchUnit, boolean isSupportAppPeel, ArrayList<Integer> supportUnitList, double scaleOvertime, int curUnitRatio, boolean isSupportSetScaleOvertime, boolean isSupportMicroMeasureMode, int bleVersion) {
        // Receivers read these extras by the same keys. Weight and ratios go in as doubles, and
        // the unit list goes in as an Integer list.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", address);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isWeightPeel);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isWeightNegative);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isWeightOverload);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", scaleVersion);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", isSteady);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", result);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHTRADIO", weightRatio);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STANDBY", isStandby);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_SWITCH_UNIT", isSupportAppSwitchUnit);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_PEEL", isSupportAppPeel);
        intent.putIntegerArrayListExtra("com.dravanex.scale.constant.EXTRA_SUPPORT_UNIT_LIST", supportUnitList);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_OVERTIME", scaleOvertime);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_CUR_UNIT_RATIO", curUnitRatio);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_SET_SCALE_OVERTIME", isSupportSetScaleOvertime);
        intent.putExtra("com.dravanex.scale.constant.IS_SUPPORT_MICRO_MEASURE_MODE", isSupportMicroMeasureMode);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_BLE_VERSION", bleVersion);
        return intent;
    }

    @Override
    public void onDeviceConnected() {
        // State 5 is reported only while no reading has arrived and a presenter exists.
        if (!isConnected) {
            if (mPresenter != null) {
                onMeasureStateChange(5);
            }
        }
    }

    @Override
    public void onDeviceDisconnected() {
        mHandler.removeCallbacks(mConnectedOut);
        stopFoodScan();
    }

    @Override
    public void onError(String mac, int errorCode) {
        // The error is passed on before teardown, since stopFoodScan clears the presenter.
        if (mPresenter != null) {
            mPresenter.onError(mac, errorCode);
        }
        stopFoodScan();
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        // A final measurement clears the MAC, and the next KitchenScale advertisement sets it
        // again.
        currentDevice = "";
        if (mPresenter != null) {
            mPresenter.onGetData(bean);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double ratio) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(weight, ratio);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> dataList) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(dataList);
        }
    }


    @Override
    public void onMeasureStateChange(int status) {
        // Every state change goes through here and is lost when no presenter exists.
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(status);
        }
    }

    @Override
    public void onScanScale(ScanResult result) {
        // Non-KitchenScale scan results are rebroadcast unfiltered under a separate action.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", result);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * 开始服务
     */
    public void startFoodScan(boolean useDoubleFunction) {
        // Only decoders built after this call pick up the new useDoubleFunction value.
        this.useDoubleFunction = useDoubleFunction;
        // A new presenter is made on each start, bound to currentDevice, which is still null on a
        // fresh instance.
        mPresenter = new MeasurePresenter(currentDevice, mContext);
        // The scan starts 500 ms later on the main thread. A stopFoodScan within that delay
        // removes it before it runs.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(mContext, SCAN_ID, BleUtils.isRunOnAndroid12Mode(mContext));
            }
        }, 500);

    }

    /**
     * 停止服务
     */
    public void stopFoodScan() {
        if (mPresenter != null) {
            // State 0 is reported only if a reading had marked the scale connected, and it is sent
            // before the presenter is dropped.
            if (isConnected) {
                mPresenter.onMeasureStateChange(0);
            }
        }
        isConnected = false;
        BleScanService.stop(mContext);

        if (mPresenter != null) mPresenter = null;
        if (mDecoder != null) mDecoder = null;
        // The delayed scan start and the timeouts are dropped, then the handler is null, so this
        // instance cannot start a new scan. getInstance returns a fresh one because instance is
        // cleared below.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        // Any exception from unregistering is printed, and the teardown still goes on to clear
        // instance.
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        instance = null;
    }
}
