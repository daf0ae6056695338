/*
 * Decodes notification frames from a VA-protocol Bluetooth scale and builds the command frames
 * written back through the callback. The first byte of each frame selects a branch. Device info
 * (0x12) triggers the unit and config write. Its reply (0x14) starts one time sync, whose reply
 * (0x21) leads to pending user deletes or the user sync (0xA0); the 0xA1 replies then drive
 * registration, visits and the stored-data read. Live measurement packets collect in one queue and
 * stored-record packets in another, and results reach the callback through a 200 ms post.
 * Per-connection state such as device type, capability flags and one-shot flags lives in fields
 * shared by all branches.
 */
package com.dravanex.scale.decoder.ble.va;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.EightResistanceData;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.VaCustomConfig;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.recieve.OverwriteResistanceData;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One instance serves one connection: capability flags, handshake flags and the packet queues are
 * filled as frames arrive and are never reset as a whole, so the decoder's behaviour depends on
 * which frames it has already seen.
 */
public class VADecoderImpl extends MeasureDecoder implements VADecoder {
    private static final String TAG = "VADecoderImpl";
    /**
     * Compared against valueType; the original mode means muscle, bone and LBM raw values are
     * hundredths of a kilogram.
     */
    private static final int VALUE_TYPE_ORIGINAL = 0;
    /**
     * Percent mode means those raw values are tenths of a percent of the current weight, converted
     * to kilograms in the composition builders.
     */
    private static final int VALUE_TYPE_PERCENT = 1;
    /**
     * Kept with its VA-specific type so the VA callbacks (store data, register, visit, overwrite
     * steps) can be called without casting.
     */
    private VADecoderCallback callback;
    /**
     * Taken from byte 2 of the 0x12 device-info frame and echoed into most outgoing commands; it
     * stays 0 until that frame arrives.
     */
    private int deviceType;
    /**
     * The UUID the 0x12 frame came on, reused when the config is written again; while it is null,
     * setFatMeasurementSwitch returns false.
     */
    private UUID mSetScaleConfigUUID;
    /**
     * Only its scale category is read here, and that category picks the eight-electrode, TN or
     * plain branch in decoding and in the composition builders.
     */
    private ScaleInfo mScaleInfo;
    /**
     * Collects decoded stored records over several frames; it is copied, cleared and handed to
     * onGetStoreData once a record's current count equals the total count.
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();
    /**
     * Raw byte 9 of the 0x12 frame; passed to getScaleInfo together with flag B from byte 11.
     */
    protected int scaleInfoFlagA;//秤的功能
    protected int scaleInfoFlagB;
    /**
     * The isSupport flags below are all false until a 0x12 frame sets them from its bit fields.
     */
    private boolean isSupportJin;
    private boolean isSupportSt;
    private boolean isSupportStLb;// 是否支持st && lb
    private boolean isSupportLAR;
    private boolean isSupportCloseMeasureFat;
    private boolean isSupportUserSetting;
    private boolean isSupportBattery;
    private boolean isSupportHeart;
    private boolean isSupportRestScreenTime;
    /**
     * Bit 0 of byte 3 of the 0x14 reply, so it is 0 until that reply arrives and the composition
     * builders use the original-value formulas until then.
     */
    private int valueType;//0:原始值，1:百分比

    //-------单位系数------
    private double kgWeightRatio = 0.1;
    /**
     * Set from bit 1 of byte 16 of the 0x12 frame: 0.1 when the bit is set, 0.2 otherwise.
     */
    private double lbWeightRatio = 0.2;

    //-------体脂数据-----
    private ConcurrentLinkedQueue<byte[]> bodyDatas = new ConcurrentLinkedQueue<>();
    /**
     * Holds stored-record packets (0x23 first packet, 0x24, 0x25) in arrival order; the 0x25
     * branch polls a fixed count from it.
     */
    private ConcurrentLinkedQueue<byte[]> bodyStoreDatas = new ConcurrentLinkedQueue<>();
    /**
     * Makes getStableWeightData fire once per weighing; each real-time weight frame clears it, and
     * the first measuring or completion frame sets it.
     */
    private boolean hasSendStableWeight;
    /**
     * Null until the first syncUserInfo call decides it; it is then fixed for the connection, even
     * after a successful registration gives the user an index.
     */
    private Boolean isRegister; //本次连接是否是注册
    /**
     * Last real-time weight; reported as the stable weight and compared with the completion weight
     * in buildBodyFatInfo.
     */
    private double lastRealTimeWeight;// 实时体重
    /**
     * Time of that real-time frame; buildBodyFatInfo requires at least 4500 ms since it before it
     * marks a measurement as stable.
     */
    private long lastRealTimeWeightTime;
    //是否已同步时间
    private boolean isSyncTime;
    //同步时间回复后是否已处理待删除用户
    private boolean isSyncUser;
    /**
     * Bit 5 of byte 16 of the 0x12 frame; identifyWeight refuses to send while it is false.
     */
    private boolean isSupportAppIdentifyWeight;
    //-------阻抗系数------
    private double kRatio = 0.1;
    //体脂数据接收超时
    private Runnable measureDataReceiveTimeout = new Runnable() {
        @Override
        public void run() {
            // Runs 3000 ms after the first eight-electrode completion packet unless the closing
            // 0x16 frame cancels it; it drops the partial packets and sends the over command with
            // 0xFF instead of 0x10.
            bodyDatas.clear();
            byte[] overCmd = CmdBuilder.buildOverCmd(deviceType, 0xFF);
            callback.onWriteBleData(null, overCmd);
        }
    };

    /**
     * Category comes from the scale and the unit from the global scale config; the remaining
     * fields wait for the scale's own frames.
     */
    public VADecoderImpl(BleScale scale, BleUser mUser, VADecoderCallback callback) {
        super(scale, mUser, callback);
        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        mScaleInfo.setScaleUnit(ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit());
    }

    /**
     * 结束测量
     */
    @Override
    public void endAutomation() {

    }

    /**
     * 同步用户信息
     */
    @Override
    public void syncUserInfo() {
        // Gender 1 is sent as 0 and any other value as 1; the same mapping is used when deleting
        // users.
        int sex = user.getGender() == 1 ? 0 : 1;
        int age = user.calcAge();
        // Height is sent in tenths in two bytes, so a height of 170 becomes 1700.
        byte[] heightArray = ConvertUtils.int2Bytes(user.getHeight() * 10, 2);
        int type = user.getAlgorithm();
        int level = user.getFatGrade();
        int cmdType;//游客以及单用户都为0x02,用户注册为0x01
        int userIndex;
        int userIndentifyValue1;
        int userIndentifyValue2;
        // Registration is detected only on the first call: a non-visitor whose index is still -1.
        if (isRegister == null) {//第一次连接
            isRegister = !user.isVisitorMode() && user.getUserIndex() == -1;
            QNLogUtils.logAndWrite("本次连接isRegister " + isRegister);
        }
        // Visitors use a fixed index and fixed identity bytes with command type 2; the 0xA1 visit
        // reply later checks byte 3 for that same 0xFE.
        if (user.isVisitorMode()) {
            userIndex = 0xFE;
            userIndentifyValue1 = 0xFF;
            userIndentifyValue2 = 0xEE;
            cmdType = 2;
        } else {//单用户
            userIndex = user.getUserIndex();
            // A missing or non-positive index sends command type 1 with index 0 and asks the scale
            // to assign a slot; the identity bytes are the two bytes of the user key in both
            // branches.
            if (userIndex <= 0) {
                cmdType = 1;//0101
                byte[] userIdArray = ConvertUtils.int2Bytes(user.getUserKey(), 2);
                userIndentifyValue1 = userIdArray[0];
                userIndentifyValue2 = userIdArray[1];
                userIndex = 0;
            } else {
                cmdType = 2;
                byte[] userIdArray = ConvertUtils.int2Bytes(user.getUserKey(), 2);
                userIndentifyValue1 = userIdArray[0];
                userIndentifyValue2 = userIdArray[1];
            }
        }
        // The scale answers this 0xA0 frame with 0xA1, whose byte 2 echoes the command type that
        // decodeData switches on.
        byte[] cmd = CmdBuilder.buildCmd(0xA0, cmdType, userIndex, userIndentifyValue1, userIndentifyValue2, sex, age,
                heightArray[0], heightArray[1], type, level);
        QNLogUtils.logAndWrite(TAG, "syncUserInfo: " + ConvertUtils.bytesToHexStr(cmd));
        callback.onWriteBleData(null, cmd);
    }

    /**
     * 按位删除用户
     */
    @Override
    public void deleteUser(int userIndex, int hsUserNum) {
        // Sends 0xA0 with command type 4. The user-index slot carries whatever number the caller
        // passes (the list overloads pass a bitmask), the identity bytes are zero, and the body
        // fields come from the current user.
        int userType = user.getGender() == 1 ? 0 : 1;
        int userAge = user.calcAge();
        byte[] heightArray = ConvertUtils.int2Bytes(user.getHeight() * 10, 2);
        int userAlgorithm = user.getAlgorithm();
        int userLevel = user.getFatGrade();
        byte[] cmd = CmdBuilder.buildCmd(0xA0, 4, userIndex, 0, 0, userType, userAge, heightArray[0], heightArray[1],
                userAlgorithm, userLevel);
        QNLogUtils.logAndWrite(TAG, "deleteUser: " + ConvertUtils.bytesToHexStr(cmd));
        callback.onWriteBleData(null, cmd);
    }

    /**
     * 同步时间
     */
    @Override
    public void syncTime() {
        // Called once from the first 0x14 reply; the scale's 0x21 answer continues the handshake.
        byte[] cmd = CmdBuilder.builderTimeCmd(deviceType, System.currentTimeMillis());
        callback.onWriteBleData(null, cmd);
    }

    @Override
    public void decode(UUID uuid, byte[] value) {
        // A null frame is dropped before the first byte is read.
        if (value == null) {
            return;
        }
        decodeData(uuid, value);
    }

    @Override
    public void sendFatAndBmiLevel(UUID uuid, double bodyFatScore, int bodyFatLevel, double bmiScore, int bmiLevel) {
    }

    /**
     * 发送访客模式的数据
     */
    @Override
    public void sendAdjustVisitorData(ScaleMeasuredBean scaleMeasuredBean) {
        // Each value is multiplied by 10 and truncated, so a body fat of 23.46 becomes 234 and is
        // sent as 0x00, 0xEA.
        int BFRValue = (int) (scaleMeasuredBean.getData().getBodyfat() * 10);
        int BMIValue = (int) (scaleMeasuredBean.getData().getBmi() * 10);
        int SMMValue = (int) (scaleMeasuredBean.getData().getMuscle() * 10);
        List<Byte> cmdList = new ArrayList<>();
        // The second byte, 0x0B, equals the finished frame length: four header bytes, six value
        // bytes and one checksum byte make 11.
        cmdList.add((byte) 0x1C);
        cmdList.add((byte) 0x0B);
        cmdList.add((byte) deviceType);
        cmdList.add((byte) 0x10);
        cmdList.add((byte) ((BFRValue >> 8) & 0xff));//bfr
        cmdList.add((byte) (BFRValue & 0xff));
        cmdList.add((byte) ((BMIValue >> 8) & 0xff));//bmi
        cmdList.add((byte) (BMIValue & 0xff));
        cmdList.add((byte) ((SMMValue >> 8) & 0xff));//smm
        cmdList.add((byte) (SMMValue & 0xff));
        // Signed bytes are summed and the cast keeps the low 8 bits, which equals the unsigned sum
        // modulo 256; for example 0xEA adds -22, the same as adding 234 and dropping a multiple of
        // 256.
        int checkSum = 0;
        for (int i = 0; i < cmdList.size(); i++) {
            byte b = cmdList.get(i);
            checkSum += b;
        }
        cmdList.add((byte) checkSum);
        byte[] bytes = ConvertUtils.listToBytes(cmdList);
        QNLogUtils.logAndWrite(TAG, "sendAdjustVisitorData: " + ConvertUtils.bytesToHexStr(bytes));
        callback.onWriteBleData(null, bytes);
    }

    /**
     * 解析数据
     */
    @Override
    public void decodeData(UUID uuid, byte[] value) {
        // The first byte is read signed, which is why the cases for 0xA1, 0xA3 and 0xA5 cast their
        // constants to byte to match the negative values.
        int cmd = value[0];
        switch (cmd) {
            case 0x12://设备信息
                // Device type and capability bits are read before setScaleConfig, because the unit
                // choice there depends on the flags set in these lines.
                deviceType = ConvertUtils.byte2Int(value[2]);
                scaleInfoFlagA = value[9];
                scaleInfoFlagB = value[11];
                callback.getScaleInfo(value[9], value[11]);

                // Byte 10 is a bit field. Bit 0 picks the weight ratio, bit 1 or bit 2 enables
                // jin, bits 1 and 2 together enable st, and bit 2 alone enables st-with-lb. Bits
                // 3, 4, 5 and 7 mark user setting, battery, heart and LAR.
                kgWeightRatio = (value[10] & 0x01) == 0x01 ? 0.01 : 0.1;
                isSupportJin = (((value[10] >> 1) & 0x01) == 1) || (((value[10] >> 2) & 0x01) == 1);
                isSupportSt = (((value[10] >> 1) & 0x01) == 1) && (((value[10] >> 2) & 0x01) == 1);
                isSupportStLb = ((value[10] >> 2) & 0x01) == 1;
                isSupportUserSetting = ((value[10] >> 3) & 0x01) == 1;
                isSupportBattery = ((value[10] >> 4) & 0x01) == 1;
                isSupportHeart = ((value[10] >> 5) & 0x01) == 1;
                isSupportLAR = ((value[10] >> 7) & 0x01) == 1;
                // Bit 5 of byte 15 and bits 1, 4, 5 and 7 of byte 16 carry the remaining
                // capabilities; bit 7 is stored on the scale model rather than in this decoder.
                isSupportRestScreenTime = ((value[15] >> 5) & 0x01) == 1;
                lbWeightRatio = ((value[16] >> 1) & 0x01) == 1 ? 0.1 : 0.2;
                isSupportCloseMeasureFat = ((value[16] >> 4) & 0x01) == 1;
                isSupportAppIdentifyWeight = ((value[16] >> 5) & 0x01) == 1;
                scale.setSupportOverwriteResistance(((value[16] >> 7) & 0x01) == 1);
                // The 0x13 config write is the first outgoing step of the handshake, and its UUID
                // is kept for later rewrites.
                mSetScaleConfigUUID = uuid;
                setScaleConfig(mSetScaleConfigUUID);
                break;
            case 0x14://设置单位等
                // Byte 5 is the success flag; byte 3 bit 0 switches the composition builders
                // between original and percent values.
                boolean isChangeSuccess = value[5] == 1;
                valueType = value[3] & 0x01;
                QNLogUtils.logAndWrite(TAG, "设置秤端单位与息屏时间的回复: " + isChangeSuccess);
                // Only the first 0x14 reply starts the time sync, so config rewrites from
                // setFatMeasurementSwitch do not restart the user handshake.
                if (!isSyncTime) {
                    isSyncTime = true;
                    syncTime();
                }
                callback.onStartInteracting();
                callback.onSetScaleConfigResult(isChangeSuccess);
                break;
            case 0x10://发送测量过程数据
                // In eight-electrode frames the high nibble of byte 4 is the packet count and the
                // low nibble is the packet number; byte 3 is the measuring step.
                if (mScaleInfo.getScaleCategory() == ScaleType.SCALE_BLE_VA_EIGHT) {//VA八电极秤
                    int currentPacketNO = (value[4] >> 4) & 0x0f;
                    int measureStep = value[3];
                    final double weight = multiplyToRange(ConvertUtils.bytes2Int(value[5], value[6]), kgWeightRatio);
                    // A one-packet step-0 frame is a real-time weight; it re-arms the
                    // stable-weight callback and records the weight with its time.
                    if (measureStep == 0 && currentPacketNO == 1) {//实时数据
                        hasSendStableWeight = false;
                        QNLogUtils.logAndWrite(TAG, "实时的重量数据");
                        setMeasureState(6);
                        lastRealTimeWeight = weight;
                        lastRealTimeWeightTime = System.currentTimeMillis();
                    } else if (measureStep == 1 && currentPacketNO == 1) {//正在测量
                        QNLogUtils.logAndWrite(TAG, "正在测量体脂");
                        setMeasureState(7);
                        if (!hasSendStableWeight) {
                            hasSendStableWeight = true;
                            callback.getStableWeightData(lastRealTimeWeight);
                        }
                    } else if (currentPacketNO == 3) {//体脂数据
                        if (!hasSendStableWeight) {
                            hasSendStableWeight = true;
                            callback.getStableWeightData(lastRealTimeWeight);
                        }
                        int dataNo = value[4] & 0x0f;
                        QNLogUtils.logAndWrite(TAG, "收到VA八电极秤测量完成数据 当前包数: " + dataNo + " 总包数: " + currentPacketNO);
                        if (dataNo == 1) {
                            mainHandler.removeCallbacks(measureDataReceiveTimeout);
                            bodyDatas.clear();
                            bodyDatas.add(value);
                            mainHandler.postDelayed(measureDataReceiveTimeout, 3000);//避免第二个包没有收到
                        } else if (dataNo == 2 || dataNo == 3) {
                            bodyDatas.add(value);
                        }
                        QNLogUtils.logAndWrite(TAG, "收到VA八电极秤测量完成数据 bodyDatas长度: " + bodyDatas.size());
                        return;
                    } else {
                        return;
                    }
                    // Reached only by real-time and measuring frames.
                    callback.onGetRealTimeWeight(weight, 0);
                } else {
                    int weightUnit = value[3];
                    // States other than 0, 1 and 2 return without any callback.
                    int state = value[4]; //0:实时体重，1:测阻抗，2:测完成
                    double realTimeWeight = multiplyToRange(ConvertUtils.bytes2Int(value[5], value[6]), kgWeightRatio);
                    switch (state) {
                        case 0:
                            hasSendStableWeight = false;
                            QNLogUtils.logAndWrite(TAG, "实时的重量数据");
                            setMeasureState(6);
                            lastRealTimeWeight = realTimeWeight;
                            lastRealTimeWeightTime = System.currentTimeMillis();
                            break;
                        case 1:
                            QNLogUtils.logAndWrite(TAG, "正在测量体脂");
                            setMeasureState(7);
                            if (!hasSendStableWeight) {
                                hasSendStableWeight = true;
                                callback.getStableWeightData(lastRealTimeWeight);
                            }
                            break;
                        case 2:
                            if (!hasSendStableWeight) {
                                hasSendStableWeight = true;
                                callback.getStableWeightData(lastRealTimeWeight);
                            }
                            // For TN scales the completion frame becomes the first of three
                            // packets, and the 0x15 and 0x16 frames complete the set; clearing
                            // first drops anything left from an earlier measurement.
                            if (mScaleInfo.getScaleCategory() == ScaleType.SCALE_BLE_VA_TN) {
                                QNLogUtils.logAndWrite(TAG, "进入VA TN屏多指标逻辑");
                                bodyDatas.clear();
                                bodyDatas.add(value);
                            } else {
                                // Other scales get the whole result in this one frame. The over
                                // command is written first, and the bean is built 200 ms later;
                                // the measureState check stops a second delivery if state 9 was
                                // already reached.
                                QNLogUtils.logAndWrite(TAG, "本次测量完成");
                                byte[] overCmd = CmdBuilder.buildOverCmd(deviceType, 0x10);
                                callback.onWriteBleData(uuid, overCmd);
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        final ScaleMeasuredBean bodyFatInfo = buildBodyFatInfo(value);
                                        bodyFatInfo.setScaleProtocolType(2);
                                        if (measureState != 9) {
                                            setMeasureState(9);
                                            callback.onGetData(bodyFatInfo);
                                        }
                                    }
                                }, 200);
                            }
                            return;
                        default:
                            return;
                    }
                    callback.onGetRealTimeWeight(realTimeWeight, 0);
                }
                break;
            // 0x15 frames are appended without checks; the 0x16 branch validates the queued total.
            case 0x15:
                bodyDatas.add(value);
                break;
            // 0x16 closes a live measurement: it is appended and then the queue is checked.
            case 0x16:
                {
                    bodyDatas.add(value);
                    if (mScaleInfo.getScaleCategory() == ScaleType.SCALE_BLE_VA_EIGHT) {//Va八电极秤
                        // The 3000 ms timeout is cancelled whether or not the packet set turns out
                        // complete.
                        mainHandler.removeCallbacks(measureDataReceiveTimeout);
                        // A complete set is five packets: the three completion packets plus the
                        // 0x15 and 0x16 frames. The lengths must be 20, 20, 20, 16 and 16;
                        // otherwise the polled packets are discarded and the queue cleared.
                        if (bodyDatas.size() == 5) {
                            final byte[] bodyBytes1 = bodyDatas.poll();
                            final byte[] bodyBytes2 = bodyDatas.poll();
                            final byte[] bodyBytes3 = bodyDatas.poll();
                            final byte[] bodyBytes4 = bodyDatas.poll();
                            final byte[] bodyBytes5 = bodyDatas.poll();
                            if (bodyBytes1.length == 20 && bodyBytes2.length == 20 && bodyBytes3.length == 20 &&
                                    bodyBytes4.length == 16 && bodyBytes5.length == 16) {
                                QNLogUtils.logAndWrite(TAG, "VA八电极秤 本次测量完成");
                                byte[] overCmd = CmdBuilder.buildOverCmd(deviceType, 0x10);
                                callback.onWriteBleData(uuid, overCmd);
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        final ScaleMeasuredBean bodyFatInfo = createEightData(bodyBytes1, bodyBytes2, bodyBytes3, bodyBytes4, bodyBytes5);
                                        if (measureState != 9) {
                                            setMeasureState(9);
                                            callback.onGetVATNData(bodyFatInfo);
                                        }
                                    }
                                }, 200);
                            } else {
                                bodyDatas.clear();
                                QNLogUtils.logAndWrite(TAG, "VA八电极秤 人体成分数据长度异常");
                            }
                        } else {
                            QNLogUtils.logAndWrite(TAG, "VA八电极秤 人体成分数据接收异常");
                            bodyDatas.clear();
                            byte[] overCmd = CmdBuilder.buildOverCmd(deviceType, 0xFF);
                            callback.onWriteBleData(uuid, overCmd);
                        }
                    } else {
                        // Three packets with at least 47 bytes in total are required. The short
                        // case returns after the polls have already emptied the queue, while a
                        // wrong count only logs and leaves the queue for the next TN completion
                        // frame to clear.
                        if (bodyDatas.size() == 3) {
                            final byte[] bodyBytes1 = bodyDatas.poll();
                            final byte[] bodyBytes2 = bodyDatas.poll();
                            final byte[] bodyBytes3 = bodyDatas.poll();
                            if (bodyBytes1.length + bodyBytes2.length + bodyBytes3.length < 47) {
                                QNLogUtils.logAndWrite(TAG, "人体成分数据长度异常");
                                return;
                            }
                            QNLogUtils.logAndWrite(TAG, "本次测量完成");
                            byte[] overCmd = CmdBuilder.buildOverCmd(deviceType, 0x10);
                            callback.onWriteBleData(uuid, overCmd);
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The first packet supplies weight, resistances and fat, and
                                    // the second and third add composition fields to the same bean
                                    // in that order.
                                    final ScaleMeasuredBean bodyFatInfo = buildBodyFatInfo(bodyBytes1);
                                    buildSecBodyComposition(bodyBytes2, bodyFatInfo);
                                    buildThirdBodyComposition(bodyBytes3, bodyFatInfo);
                                    if (measureState != 9) {
                                        setMeasureState(9);
                                        callback.onGetVATNData(bodyFatInfo);
                                    }
                                }
                            }, 200);
                        } else {
                            QNLogUtils.logAndWrite(TAG, "人体成分数据接收异常");
                        }
                    }
                }
                break;
            case 0x21:
                {
                    // Byte 3 equal to 1 is logged as success; the handshake continues either way.
                    QNLogUtils.logAndWrite(TAG, "同步时间的回复: " + (value[3] == 1));
                    // The one-time flag makes only the first time-sync reply run the
                    // delete-or-sync step.
                    if (isSyncUser) {//如果之前再针对用户同步后删除过一次用户就不再删除
                        return;
                    }
                    isSyncUser = true;
                    // Pending deletes take priority: the list is copied, the shared list emptied
                    // and the manager reset, so each entry is sent once; the scale's delete reply
                    // then triggers syncUserInfo.
                    List<VisitUser> deleteList = WspUserDeleteConfig.getInstance().getDeleteUser();
                    if (deleteList != null && !deleteList.isEmpty()) {
                        ArrayList<VisitUser> userList = new ArrayList<>();
                        userList.addAll(deleteList);
                        deleteList.clear();
                        WspUserDeleteConfig.getInstance().setDeleteUser(null);
                        deleteUser(userList);
                        return;
                    }
                    syncUserInfo();
                }
                break;
            case 0x1E:
                {
                    // Byte 3 equal to 0x01 is only logged; nothing else depends on this frame.
                    boolean isSimplify = ((value[3] & 0xFF) == 0x01);
                    QNLogUtils.logAndWrite(TAG, "访客模式平滑结果 => " + isSimplify);
                }
                break;
            case 0x23:
                {
                    // Eight-electrode stored first packets carry the record index in byte 3 and
                    // the packet count and number as nibbles of byte 4; a count of 0 means the
                    // scale has no stored records.
                    if (mScaleInfo.getScaleCategory() == ScaleType.SCALE_BLE_VA_EIGHT) {//Va八电极秤
                        int userNum = value[3] & 0xFF;
                        int totalPackage = (value[4] >> 4) & 0x0f;
                        int packageNum = value[4] & 0x0f;
                        if (totalPackage == 0) {
                            QNLogUtils.logAndWrite(TAG, "VA八电极 没有存储数据");
                            return;
                        }
                        QNLogUtils.logAndWrite(TAG, "curCNT: " + userNum);
                        QNLogUtils.logAndWrite(TAG, "收到VA八电极秤存储数据 当前包数: " + packageNum + " 总包数: " + totalPackage);
                        QNLogUtils.logAndWrite(TAG, "收到VA八电极秤存储数据 bodyDatas长度: " + bodyStoreDatas.size());
                        // Packet 1 resets the queue and reads the record's user index from byte 1
                        // and the total count from byte 2 before its time is checked.
                        if (packageNum == 1) {
                            bodyStoreDatas.clear();
                            int totalCNT = value[2] & 0xFF;
                            int storeUserIndex = value[1] & 0xFF;

                            QNLogUtils.logAndWrite(TAG, "totalCNT: " + totalCNT);
                            QNLogUtils.logAndWrite(TAG, "storeUserIndex: " + storeUserIndex);
                            long measureTimes = 0;
                            // The four time bytes start at byte 5, least significant first; bytes
                            // 0x10, 0x00, 0x00, 0x00 give 16 seconds, stored as (16 + 946656000) ×
                            // 1000 ms.
                            for (int i = 0; i < 4; i++) {
                                measureTimes |= ((value[i + 5] & 0xFFL) << (8 * i));
                            }
                            long currentTimestamp = System.currentTimeMillis();
                            long measureTimestamp = (measureTimes + 946656000) * 1000;//946656000秒 即 2000-1-1 0:0:0 (UTC+8)
                            // Records dated in the future or more than 365 days (31,536,000,000
                            // ms) old are dropped. Because the queue was already cleared, the
                            // later packets of that record cannot reach the five that 0x25
                            // requires.
                            if ((currentTimestamp < measureTimestamp) || (currentTimestamp - measureTimestamp > 365 * 24 * 60 * 60 * 1000L)) {
                                QNLogUtils.logAndWrite(TAG, "VA八电极秤 存储的测量时间不正确，则丢弃数据");
                                return;
                            }
                            bodyStoreDatas.add(value);
                        } else if (packageNum == 2 || packageNum == 3) {
                            bodyStoreDatas.add(value);
                        }
                        // The eight-electrode store path always returns here; decoding waits for
                        // the 0x25 frame.
                        return;
                    }
                    // Other scales put the total count in byte 3, the current index in byte 4, the
                    // user index in byte 5 and the time in bytes 6 to 9, least significant first.
                    int totalCNT = value[3] & 0xFF;
                    if (totalCNT == 0) {
                        QNLogUtils.logAndWrite(TAG, "没有存储数据");
                        return;
                    }
                    int curCNT = value[4] & 0xFF;
                    int storeUserIndex = 0xFF & value[5];
                    QNLogUtils.logAndWrite(TAG, "totalCNT: " + totalCNT);
                    QNLogUtils.logAndWrite(TAG, "curCNT: " + curCNT);
                    QNLogUtils.logAndWrite(TAG, "storeUserIndex: " + storeUserIndex);
                    long measureTimes = 0;
                    for (int i = 0; i < 4; i++) {
                        measureTimes |= ((value[i + 6] & 0xFFL) << (8 * i));
                    }
                    long currentTimestamp = System.currentTimeMillis();
                    long measureTimestamp = (measureTimes + 946656000) * 1000;//946656000秒 即 2000-1-1 0:0:0 (UTC+8)
                    if ((currentTimestamp < measureTimestamp) || (currentTimestamp - measureTimestamp > 365 * 24 * 60 * 60 * 1000L)) {
                        QNLogUtils.logAndWrite(TAG, "存储的测量时间不正确，则丢弃数据");
                        return;
                    }
                    // TN records span three packets, so only the first is queued here and 0x24 and
                    // 0x25 finish it.
                    if (mScaleInfo.getScaleCategory() == ScaleType.SCALE_BLE_VA_TN) {
                        QNLogUtils.logAndWrite(TAG, "存储数据 进入VA-TN逻辑");
                        bodyStoreDatas.clear();
                        bodyStoreDatas.add(value);
                        return;
                    }
                    //本次测量结果
                    double storeBodyWeight = multiplyToRange(ConvertUtils.bytes2Int(value[10], value[11]), kgWeightRatio);
                    int storeResistance50 = ConvertUtils.bytes2Int(value[12], value[13]);
                    int storeResistance500 = ConvertUtils.bytes2Int(value[14], value[15]);
                    if (storeResistance50 >= 60000) {
                        storeResistance50 = 0;
                    }
                    if (storeResistance500 >= 60000) {
                        storeResistance500 = 0;
                    }
                    double storeBodyFat = ConvertUtils.bytes2Int(value[16], value[17]) * 0.1;
                    // The record is dated with the scale's stored time and is never marked stable.
                    BleScaleData storeScaleData = createBasicData(storeBodyWeight, new Date(measureTimestamp), storeResistance50, storeResistance500, false);
                    storeScaleData.setMethod(scale.getAlgorithm());
                    ScaleMeasuredBean storeBodyFatInfo = createMeasuredBean(storeScaleData, this.user.clone());
                    storeBodyFatInfo.setScaleProtocolType(2);
                    storeBodyFatInfo.getUser().setUserIndex(storeUserIndex);
                    // Records whose user byte is 0xF0 skip generate() and keep only the basic
                    // data. If generate() returns null the record is dropped, and the completion
                    // check below still runs.
                    if (value[5] != (byte) 0xF0) {
                        storeBodyFatInfo = storeBodyFatInfo.generate();
                        if (storeBodyFatInfo != null) {
                            storeBodyFatInfo.getData().setBodyfat(storeBodyFat);
                        }
                    }
                    if (storeBodyFatInfo != null) {
                        storeList.add(storeBodyFatInfo);
                    }
                    QNLogUtils.log(TAG, "storeList:" + storeList.size());
                    // The batch is delivered only when the current index equals the total; the
                    // copy keeps the list handed to the callback unaffected by the clear that
                    // follows.
                    if (totalCNT == curCNT && storeList.size() > 0) {
                        ArrayList<ScaleMeasuredBean> storeListCopy = new ArrayList<>(storeList);
                        storeList.clear();
                        callback.onGetStoreData(storeListCopy);
                    }
                }
                break;
            case 0x24:
                // 0x24 packets are appended without checks; the 0x25 branch validates the queued
                // set.
                bodyStoreDatas.add(value);
                break;
            case 0x25:
                {
                    bodyStoreDatas.add(value);
                    if (mScaleInfo.getScaleCategory() == ScaleType.SCALE_BLE_VA_EIGHT) {//Va八电极秤
                        // A stored eight-electrode record needs five packets of 20, 20, 20, 19 and
                        // 16 bytes, so the fourth packet is 3 bytes longer than in a live
                        // measurement. Any other count does nothing yet, and the wrong-length case
                        // only logs after the polls.
                        if (bodyStoreDatas.size() == 5) {
                            final byte[] bodyBytes1 = bodyStoreDatas.poll();
                            final byte[] bodyBytes2 = bodyStoreDatas.poll();
                            final byte[] bodyBytes3 = bodyStoreDatas.poll();
                            final byte[] bodyBytes4 = bodyStoreDatas.poll();
                            final byte[] bodyBytes5 = bodyStoreDatas.poll();

                            if (bodyBytes1.length == 20 && bodyBytes2.length == 20 && bodyBytes3.length == 20 &&
                                    bodyBytes4.length == 19 && bodyBytes5.length == 16) {
                                // The counts come from bytes 2 and 3 of the first packet, the same
                                // bytes the 0x23 branch read as total count and record index.
                                int totalCNT = bodyBytes1[2] & 0xFF;
                                int curCNT = bodyBytes1[3] & 0xFF;
                                ScaleMeasuredBean storeScaleData = createEightStorageData(bodyBytes1, bodyBytes2, bodyBytes3, bodyBytes4, bodyBytes5);
                                storeList.add(storeScaleData);
                                QNLogUtils.log(TAG, "storeList:" + storeList.size());
                                if (totalCNT == curCNT && storeList.size() > 0) {
                                    ArrayList<ScaleMeasuredBean> storeListCopy = new ArrayList<>(storeList);
                                    storeList.clear();
                                    callback.onGetStoreData(storeListCopy);
                                }
                            } else {
                                QNLogUtils.logAndWrite(TAG, "VA八电极秤 存储数据人体成分数据长度异常");
                            }
                        }
                    } else {
                        // Other scales need three packets with at least 52 bytes in total; a wrong
                        // count waits for more frames.
                        if (bodyStoreDatas.size() == 3) {
                            final byte[] bodyBytes1 = bodyStoreDatas.poll();
                            final byte[] bodyBytes2 = bodyStoreDatas.poll();
                            final byte[] bodyBytes3 = bodyStoreDatas.poll();
                            if (bodyBytes1.length + bodyBytes2.length + bodyBytes3.length < 52) {
                                QNLogUtils.logAndWrite(TAG, "人体成分存储数据长度异常");
                                return;
                            }
                            int totalCNT = bodyBytes1[3] & 0xFF;
                            int curCNT = bodyBytes1[4] & 0xFF;
                            ScaleMeasuredBean storeScaleData = buildStoreFirstData(bodyBytes1);
                            buildSecBodyComposition(bodyBytes2, storeScaleData);
                            buildThirdBodyComposition(bodyBytes3, storeScaleData);
                            storeList.add(storeScaleData);
                            QNLogUtils.log(TAG, "storeList:" + storeList.size());
                            if (totalCNT == curCNT && storeList.size() > 0) {
                                ArrayList<ScaleMeasuredBean> storeListCopy = new ArrayList<>(storeList);
                                storeList.clear();
                                callback.onGetStoreData(storeListCopy);
                            }
                        }
                    }
                }
                break;
            case (byte) 0xA1://用户注册、访问、删除的回复
                {
                    // Byte 2 echoes the 0xA0 command type (1 register, 2 visit, anything else
                    // delete), byte 3 is the user index and byte 4 the result.
                    int userIndex = value[3] & 0xFF;
                    if (value[2] == 0x01) {
                        UserRegisterResult userRegisterResult = new UserRegisterResult();
                        boolean isSuccess = value[4] == 1;
                        userRegisterResult.setSuccess(isSuccess);
                        if (isSuccess) {//注册成功
                            userRegisterResult.setUserIndex(userIndex);
                            userRegisterResult.setUserId(user.getUserId());
                            // The assigned index is stored on the user before the resend, so
                            // syncUserInfo now takes the command-type-2 path when that index is
                            // positive.
                            user.setUserIndex(userIndex);
                            user.setNeedSyncUserInfo(true);
                            syncUserInfo();
                            QNLogUtils.logAndWrite(TAG, "注册用户成功,userIndex=" + userIndex);
                        } else {
                            userRegisterResult.setUserId(user.getUserId());
                            QNLogUtils.logAndWrite(TAG, "注册用户失败，超过秤端最大用户");
                        }
                        callback.onUserRegisterResult(userRegisterResult);
                    } else if (value[2] == 0x02) {
                        //访客模式用户结果
                        int result = value[4] & 0xFF;
                        UserVisitResult userVisitResult = new UserVisitResult();
                        userVisitResult.setUserIndex(userIndex);
                        userVisitResult.setVisitResult(result);
                        callback.onUserVisitResult(userVisitResult);
                        QNLogUtils.logAndWrite(TAG, "用户(" + userIndex + ")访问结果：" + result + "，1-访问成功 0-访问失败");
                        // 访问用户成功
                        if (result == 1) {
                            // The read mask sets bit 0 and bit index, so index 3 gives 8 | 1 = 9;
                            // the visitor index 0xFE sends only 1. The delete overloads use bit
                            // (index − 1) instead.
                            final int userNum = 1 << userIndex;
                            byte[] userNumberBytes = ConvertUtils.int2Bytes(value[3] != (byte) 0xFE ? userNum | 1 : 1, 2);
                            // 0x22 asks the scale for stored records, which arrive as 0x23, 0x24
                            // and 0x25 frames.
                            byte[] readData = CmdBuilder.buildCmd(0x22, deviceType, userNumberBytes[0], userNumberBytes[1]);
                            callback.onWriteBleData(uuid, readData);
                            QNLogUtils.logAndWrite(TAG, "发送读取用户存储数据指令：" + ConvertUtils.bytesToHexStr(readData));
                            // For eight-electrode scales a resistance adapter, when one is
                            // registered, is told whether this connection began as a registration
                            // or a plain connect.
                            if (mScaleInfo.getScaleCategory() == ScaleType.SCALE_BLE_VA_EIGHT) {//VA八电极秤
                                ResistanceAdjust resistanceAdjust = ResistanceAdjustManager.getInstance().getAdjustAdapter();
                                if (resistanceAdjust != null) {
                                    String scene = isRegister ? "scene_register_scale_user" :
                                            "scene_overwrite_when_connect";
                                    resistanceAdjust.shouldOfferEightResData(scale.getMac(), scene, user.getUserId(),
                                            scale.getScaleCategory());
                                }
                            }
                        }
                    } else {
                        // The delete result is reported for the current user's id, and the user is
                        // then synced again.
                        boolean isSuccess = value[4] == 1;
                        UserDefinedDeleteResult userDefinedDeleteResult = new UserDefinedDeleteResult();
                        userDefinedDeleteResult.setDeleteSuccess(isSuccess);
                        callback.onDeleteUserResult(user.getUserId(), userDefinedDeleteResult);
                        QNLogUtils.logAndWrite(TAG, "删除用户结果： " + isSuccess);
                        QNLogUtils.logAndWrite(TAG, "开始同步用户信息");
                        syncUserInfo();
                    }
                }
                break;
            case (byte) 0xA3:
                //设置用户回复秤识别重量
                boolean isSuccess = value[2] == 0x01;
                QNLogUtils.log(TAG, "秤端回复设置识别重量结果 " + isSuccess);
                callback.onGetIdentifyWeightResult(isSuccess);
                if (isSuccess) {
                    callback.tryOverwriteResistance(1);
                } else {
                    QNLogUtils.logAndWrite("反写体重失败，直接结束反写阻抗的任务");
                    callback.tryOverwriteResistance(-1);
                }
                break;
            case (byte) 0xA5:
                //是否设置反写阻抗成功
                if (value[2] == 0x21) {
                    QNLogUtils.logAndWrite(TAG, "反写阻抗第一包完成");
                    callback.tryOverwriteResistance(2);
                } else if (value[2] == 0x22) {
                    QNLogUtils.logAndWrite(TAG, "反写阻抗第二包完成");
                    callback.tryOverwriteResistance(0);
                } else if (value[2] == 0x00) {
                    QNLogUtils.logAndWrite("反写阻抗失败，直接结束反写阻抗的任务");
                    callback.tryOverwriteResistance(-1);
                }
                break;
            default:
                break;
        }
    }

    private ScaleMeasuredBean buildBodyFatInfo(byte[] value) {
        // Single-packet layout: weight in bytes 5 and 6, resistances in 7 to 10, fat in tenths in
        // 11 and 12, heart rate in byte 13.
        double weight = multiplyToRange(ConvertUtils.bytes2Int(value[5], value[6]), kgWeightRatio);
        int resistance50 = ConvertUtils.bytes2Int(value[7], value[8]);
        int resistance500 = ConvertUtils.bytes2Int(value[9], value[10]);
        if (resistance50 >= 60000) {
            resistance50 = 0;
        }
        if (resistance500 >= 60000) {
            resistance500 = 0;
        }
        boolean hasStable = false;
        // Stable only when the completion weight equals the last real-time weight exactly and at
        // least 4500 ms have passed since that frame; a later real-time frame with a different
        // weight makes it false.
        if (lastRealTimeWeight == weight && (System.currentTimeMillis() - lastRealTimeWeightTime) >= 4500) {
            hasStable = true;
        }
        QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasStable);
        double fat = 0.1 * (ConvertUtils.bytes2Int(value[11], value[12]));
        int heartRate = 0;
        if (isSupportHeart) {
            heartRate = value[13] & 0xFF;
        }

        // Live results are dated now; heart rate stays 0 unless the heart capability bit was set.
        final BleScaleData scaleData = createBasicData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, hasStable);
        scaleData.setMethod(scale.getAlgorithm());
        scaleData.setHeartRate(heartRate);
        scaleData.setBodyfat(fat);
        return createMeasuredBean(scaleData, user.clone());
    }

    private void buildSecBodyComposition(byte[] value, ScaleMeasuredBean bodyFatInfo) {
        BleScaleData data = bodyFatInfo.getData();
        // Second composition packet layout: BMI and water in tenths, muscle mass in bytes 7 and 8,
        // visceral fat and body age as single bytes, BMR, then protein in tenths.
        data.setBmi((0.1) * (ConvertUtils.bytes2Int(value[3], value[4])));
        data.setWater((0.1) * (ConvertUtils.bytes2Int(value[5], value[6])));
        double smmOriginData = ConvertUtils.bytes2Int(value[7], value[8]);
        double smm = smmOriginData * 0.01;
        // Percent mode turns the raw value into kilograms of the current weight: raw 350 with a
        // weight of 70 gives 35.0 % and 24.5, whereas original mode gives 3.50. The weight must
        // already be set on the data.
        if (valueType == VALUE_TYPE_PERCENT) {
            smm = ((smmOriginData * 0.1) * data.getWeight()) / 100;
        }
        data.setMuscleMass(smm);
        data.setVisfat(value[9] & 0xFF);
        data.setBodyAge(value[10] & 0xFF);
        if (mScaleInfo.getScaleCategory() != ScaleType.SCALE_BLE_VA_EIGHT) {//VA八电极秤不设置BMR
            data.setBmr((ConvertUtils.bytes2Int(value[11], value[12])));
        }
        data.setProtein(0.1 * (ConvertUtils.bytes2Int(value[13], value[14])));

        // Packets longer than 16 bytes also carry body fat in bytes 15 and 16, overwriting the fat
        // already set, and a heart rate in byte 17 when supported.
        if (value.length > 16) {
            data.setBodyfat(ConvertUtils.twoByte2Double(value[15], value[16], 0.1));
            if (isSupportHeart) {
                data.setHeartRate(value[17] & 0xff);
            }
        }
    }

    private void buildThirdBodyComposition(byte[] value, ScaleMeasuredBean bodyFatInfo) {
        BleScaleData data = bodyFatInfo.getData();
        if (isSupportHeart) { //VA秤心脏指数
            // Heart index is byte 3 in tenths, read only when the heart capability bit was set.
            data.setHeartIndex((value[3] & 0xff) * 0.1);
        }
        int boneOriginData = ConvertUtils.bytes2Int(value[4], value[5]);
        // Bone follows the muscle rule: raw 40 is 0.40 in original mode and 4.0 % of the weight in
        // percent mode.
        double bone = boneOriginData * 0.01;
        if (valueType == VALUE_TYPE_PERCENT) {
            bone = ((boneOriginData * 0.1) * data.getWeight()) / 100;
        }
        data.setBone(bone);
        // LBM in bytes 6 and 7 follows the same two formulas and is skipped for eight-electrode
        // scales, as is the score in bytes 12 and 13.
        if (mScaleInfo.getScaleCategory() != ScaleType.SCALE_BLE_VA_EIGHT) {//VA八电极秤无LBM字段
            int lbmOriginData = ConvertUtils.bytes2Int(value[6], value[7]);
            if (valueType == VALUE_TYPE_PERCENT) {
                data.setLbm((lbmOriginData * 0.1 * data.getWeight()) / 100);
            } else {
                data.setLbm(lbmOriginData * 0.01);
            }
        }
        // Subcutaneous fat and muscle rate are tenths in bytes 8 to 11, and body shape is the
        // single byte 14.
        data.setSubfat((0.1) * (ConvertUtils.bytes2Int(value[8], value[9])));
        data.setMuscle((0.1) * (ConvertUtils.bytes2Int(value[10], value[11])));
        if (mScaleInfo.getScaleCategory() != ScaleType.SCALE_BLE_VA_EIGHT) {//VA八电极秤不设置评分
            data.setScore(0.1 * (ConvertUtils.bytes2Int(value[12], value[13])));
        }
        data.setBodyShape(value[14] & 0xff);
    }

    /**
     * 组装VA八电极秤测量数据
     */
    private ScaleMeasuredBean createEightData(byte[] firstBytes, byte[] secondBytes, byte[] thirdBytes, byte[] fourthBytes, byte[] fiveBytes) {
        // Live layout: the user index is in byte 2 of packet 1, weight in bytes 5 and 6, and six
        // raw resistances in bytes 7 to 18, each scaled by kRatio. In packets 2 and 3 byte 4 is
        // the packet-number byte, so reads skip from byte 3 to byte 5.
        int fromUserID = firstBytes[2] & 0xFF;//0xFE 游客模式
        //-----体重-G------
        double weight = multiplyToRange(ConvertUtils.bytes2Int(firstBytes[5], firstBytes[6]), kgWeightRatio);
        //-----阻抗-----
        double originLH20K = ConvertUtils.twoByte2Double(firstBytes[7], firstBytes[8], kRatio);
        double originLH100K = ConvertUtils.twoByte2Double(firstBytes[9], firstBytes[10], kRatio);
        double originRH20K = ConvertUtils.twoByte2Double(firstBytes[11], firstBytes[12], kRatio);
        double originRH100K = ConvertUtils.twoByte2Double(firstBytes[13], firstBytes[14], kRatio);
        double originLF20K = ConvertUtils.twoByte2Double(firstBytes[15], firstBytes[16], kRatio);
        double originLF100K = ConvertUtils.twoByte2Double(firstBytes[17], firstBytes[18], kRatio);
        double originRF20K = ConvertUtils.twoByte2Double(secondBytes[2], secondBytes[3], kRatio);
        double originRF100K = ConvertUtils.twoByte2Double(secondBytes[5], secondBytes[6], kRatio);
        double originT20K = ConvertUtils.twoByte2Double(secondBytes[7], secondBytes[8], kRatio);
        double originT100K = ConvertUtils.twoByte2Double(secondBytes[9], secondBytes[10], kRatio);
        // Bytes 11 to 18 of packet 2 and 11 to 14 of packet 3 hold the ten resistances without the
        // origin prefix, which are passed to createFullMeasureData first.
        double LH20K = ConvertUtils.twoByte2Double(secondBytes[11], secondBytes[12], kRatio);
        double LH100K = ConvertUtils.twoByte2Double(secondBytes[13], secondBytes[14], kRatio);
        double RH20K = ConvertUtils.twoByte2Double(secondBytes[15], secondBytes[16], kRatio);
        double RH100K = ConvertUtils.twoByte2Double(secondBytes[17], secondBytes[18], kRatio);
        double LF20K = ConvertUtils.twoByte2Double(thirdBytes[2], thirdBytes[3], kRatio);
        double LF100K = ConvertUtils.twoByte2Double(thirdBytes[5], thirdBytes[6], kRatio);
        double RF20K = ConvertUtils.twoByte2Double(thirdBytes[7], thirdBytes[8], kRatio);
        double RF100K = ConvertUtils.twoByte2Double(thirdBytes[9], thirdBytes[10], kRatio);
        double T20K = ConvertUtils.twoByte2Double(thirdBytes[11], thirdBytes[12], kRatio);
        double T100K = ConvertUtils.twoByte2Double(thirdBytes[13], thirdBytes[14], kRatio);
        //---体脂率----
        double fat = ConvertUtils.twoByte2Double(thirdBytes[15], thirdBytes[16], 0.1);
        QNLogUtils.logAndWrite(TAG, "originLH20K: " + originLH20K);
        QNLogUtils.logAndWrite(TAG, "originLH100K: " + originLH100K);
        QNLogUtils.logAndWrite(TAG, "originRH20K: " + originRH20K);
        QNLogUtils.logAndWrite(TAG, "originRH100K: " + originRH100K);
        QNLogUtils.logAndWrite(TAG, "originLF20K: " + originLF20K);
        QNLogUtils.logAndWrite(TAG, "originLF100K: " + originLF100K);
        QNLogUtils.logAndWrite(TAG, "originRF20K: " + originRF20K);
        QNLogUtils.logAndWrite(TAG, "originRF100K: " + originRF100K);
        QNLogUtils.logAndWrite(TAG, "originT20K: " + originT20K);
        QNLogUtils.logAndWrite(TAG, "originT100K: " + originT100K);

        QNLogUtils.logAndWrite(TAG, "LH20K: " + LH20K);
        QNLogUtils.logAndWrite(TAG, "LH100K: " + LH100K);
        QNLogUtils.logAndWrite(TAG, "RH20K: " + RH20K);
        QNLogUtils.logAndWrite(TAG, "RH100K: " + RH100K);
        QNLogUtils.logAndWrite(TAG, "LF20K: " + LF20K);
        QNLogUtils.logAndWrite(TAG, "LF100K: " + LF100K);
        QNLogUtils.logAndWrite(TAG, "RF20K: " + RF20K);
        QNLogUtils.logAndWrite(TAG, "RF100K: " + RF100K);
        QNLogUtils.logAndWrite(TAG, "T20K: " + T20K);
        QNLogUtils.logAndWrite(TAG, "T100K: " + T100K);

        int heartRate = 0;
        if (isSupportHeart) {
            heartRate = thirdBytes[17] & 0xFF;
        }
        boolean hasStable = false;
        // Stability here means a positive raw left-hand 20K resistance, not the weight-and-time
        // check used for single-packet scales.
        if (originLH20K > 0) {//有阻抗
            hasStable = true;
        }
        QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasStable);

        final BleScaleData scaleData = createFullMeasureData(weight, Calendar.getInstance().getTime(), hasStable,
                LH20K, LH100K, RH20K, RH100K, LF20K, LF100K, RF20K, RF100K, T20K, T100K,
                originLH20K, originLH100K, originRH20K, originRH100K, originLF20K, originLF100K, originRF20K, originRF100K,
                originT20K, originT100K);
        scaleData.setMethod(7);
        scaleData.setHeartRate(heartRate);

        // The bean carries a clone of the user, so the index taken from the packet does not change
        // the decoder's own user.
        final ScaleMeasuredBean bodyFatInfo = createMeasuredBean(scaleData, user.clone());
        bodyFatInfo.setScaleProtocolType(2);
        bodyFatInfo.getUser().setUserIndex(fromUserID);
        bodyFatInfo.getData().setBodyfat(fat);
        // calcEightData runs before the two builders, so fields that both of them set keep the
        // builders' values.
        bodyFatInfo.getData().calcEightData(bodyFatInfo.getUser(), BleScaleData.CATEGORY_SINGLE_BLE_EIGHT);
        // The visitor index 0xFE, the same one syncUserInfo sends for visitors, skips packets 4
        // and 5; visitors get weight, resistances, fat and the eight-electrode calculation only.
        if (bodyFatInfo.getUser().getUserIndex() != 0xFE) {//如果是登陆用户则解析并继续补充其他数据
            buildSecBodyComposition(fourthBytes, bodyFatInfo);
            buildThirdBodyComposition(fiveBytes, bodyFatInfo);
            //体脂率仍然以此前解析的值为准
            bodyFatInfo.getData().setBodyfat(fat);
        }
        if (isSupportHeart) {
            scaleData.setHeartRate(heartRate);
        }
        QNLogUtils.logAndWrite("VA八电极秤 最终得到 " + bodyFatInfo);
        return bodyFatInfo;
    }

    /**
     * 组装VA八电极秤存储测量数据
     */
    private ScaleMeasuredBean createEightStorageData(byte[] firstBytes, byte[] secondBytes, byte[] thirdBytes, byte[] fourthBytes, byte[] fiveBytes) {
        // Stored layout: user index in byte 1, weight in bytes 9 and 10, raw left-hand and
        // right-hand resistances in bytes 11 to 18, each scaled by kRatio.
        int fromUserID = firstBytes[1] & 0xFF;//0xF0代表游客模式
        //-----体重-G------
        double weight = multiplyToRange(
                ConvertUtils.bytes2Int(firstBytes[9], firstBytes[10]), kgWeightRatio);
        //-----阻抗-----
        double originLH20K = ConvertUtils.twoByte2Double(firstBytes[11], firstBytes[12], kRatio);
        // 100K频率下的阻抗
        double originLH100K = ConvertUtils.twoByte2Double(firstBytes[13], firstBytes[14], kRatio);
        double originRH20K = ConvertUtils.twoByte2Double(firstBytes[15], firstBytes[16], kRatio);
        double originRH100K = ConvertUtils.twoByte2Double(firstBytes[17], firstBytes[18], kRatio);

        //-------------------------------
        double originLF20K = ConvertUtils.twoByte2Double(secondBytes[1], secondBytes[2], kRatio);
        double originLF100K = ConvertUtils.twoByte2Double(secondBytes[5], secondBytes[6], kRatio);
        double originRF20K = ConvertUtils.twoByte2Double(secondBytes[7], secondBytes[8], kRatio);
        double originRF100K = ConvertUtils.twoByte2Double(secondBytes[9], secondBytes[10], kRatio);
        double originT20K = ConvertUtils.twoByte2Double(secondBytes[11], secondBytes[12], kRatio);
        double originT100K = ConvertUtils.twoByte2Double(secondBytes[13], secondBytes[14], kRatio);
        double LH20K = ConvertUtils.twoByte2Double(secondBytes[15], secondBytes[16], kRatio);
        double LH100K = ConvertUtils.twoByte2Double(secondBytes[17], secondBytes[18], kRatio);

        //-------------------------------
        double RH20K = ConvertUtils.twoByte2Double(thirdBytes[1], thirdBytes[2], kRatio);
        double RH100K = ConvertUtils.twoByte2Double(thirdBytes[5], thirdBytes[6], kRatio);
        double LF20K = ConvertUtils.twoByte2Double(thirdBytes[7], thirdBytes[8], kRatio);
        double LF100K = ConvertUtils.twoByte2Double(thirdBytes[9], thirdBytes[10], kRatio);
        double RF20K = ConvertUtils.twoByte2Double(thirdBytes[11], thirdBytes[12], kRatio);
        double RF100K = ConvertUtils.twoByte2Double(thirdBytes[13], thirdBytes[14], kRatio);
        double T20K = ConvertUtils.twoByte2Double(thirdBytes[15], thirdBytes[16], kRatio);
        double T100K = ConvertUtils.twoByte2Double(thirdBytes[17], thirdBytes[18], kRatio);

        boolean hasStable = false;
        // Stability is taken from the adjusted left-hand 20K value rather than the raw one used
        // for live data.
        if (LH20K > 0) {//有阻抗
            hasStable = true;
        }
        QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasStable);

        for (int i = 0; i < 4; i++) {
            byte b = firstBytes[i + 7];
        }
        // Stored eight-electrode beans are dated with the current time and use method 7, like live
        // ones.
        final BleScaleData scaleData = createFullMeasureData(weight, Calendar.getInstance().getTime(), hasStable,
                LH20K, LH100K, RH20K, RH100K, LF20K, LF100K, RF20K, RF100K, T20K, T100K,
                originLH20K, originLH100K, originRH20K, originRH100K, originLF20K, originLF100K, originRF20K, originRF100K,
                originT20K, originT100K);
        scaleData.setMethod(7);

        final ScaleMeasuredBean bodyFatInfo = createMeasuredBean(scaleData, user.clone());
        bodyFatInfo.setScaleProtocolType(2);
        bodyFatInfo.getUser().setUserIndex(fromUserID);
        // Only non-visitor records get fat, the eight-electrode calculation and the composition
        // packets. The 19-byte fourth packet also makes buildSecBodyComposition read fat from the
        // same bytes 15 and 16, so the value stays the same.
        if (bodyFatInfo.getUser().getUserIndex() != 0xF0) {
            double fat = ConvertUtils.twoByte2Double(fourthBytes[15], fourthBytes[16], 0.1);
            bodyFatInfo.getData().setBodyfat(fat);
            bodyFatInfo.getData().calcEightData(bodyFatInfo.getUser(), BleScaleData.CATEGORY_SINGLE_BLE_EIGHT);
            buildSecBodyComposition(fourthBytes, bodyFatInfo);
            buildThirdBodyComposition(fiveBytes, bodyFatInfo);
        }
        QNLogUtils.logAndWrite("VA八电极秤 存储数据 最终得到 " + bodyFatInfo);
        return bodyFatInfo;
    }

    private ScaleMeasuredBean buildStoreFirstData(byte[] value) {
        // Same layout as the plain 0x23 frame: user index in byte 5, time in bytes 6 to 9 least
        // significant first, weight in bytes 10 and 11, resistances in 12 to 15, fat in 16 and 17.
        int fromUserID = value[5] & 0xFF;
        //本次测量结果
        double storeBodyWeight = multiplyToRange(ConvertUtils.bytes2Int(value[10], value[11]), kgWeightRatio);
        int storeResistance50 = ConvertUtils.bytes2Int(value[12], value[13]);
        int storeResistance500 = ConvertUtils.bytes2Int(value[14], value[15]);
        if (storeResistance50 >= 60000) {
            storeResistance50 = 0;
        }
        if (storeResistance500 >= 60000) {
            storeResistance500 = 0;
        }
        double storeBodyFat = 0.1 * (ConvertUtils.bytes2Int(value[16], value[17]));
        long measureTimes = 0;
        for (int i = 0; i < 4; i++) {
            measureTimes |= ((value[i + 6] & 0xFFL) << (8 * i));
        }
        // Unlike the eight-electrode stored path, this record keeps the scale's stored time rather
        // than the current time.
        Date date = new Date((measureTimes + 946656000) * 1000);//946656000秒 即 2000-1-1 0:0:0 (UTC+8)
        final BleScaleData storeScaleData = createBasicData(
                storeBodyWeight,
                date,
                storeResistance50,
                storeResistance500,
                false
        );
        storeScaleData.setMethod(scale.getAlgorithm());
        storeScaleData.setBodyfat(storeBodyFat);
        ScaleMeasuredBean storeBodyFatInfo = createMeasuredBean(storeScaleData, this.user.clone());
        storeBodyFatInfo.setScaleProtocolType(2);
        storeBodyFatInfo.getUser().setUserIndex(fromUserID);
        return storeBodyFatInfo;
    }

    /**
     * 切换当前用户并同步用户信息
     */
    @Override
    public void switchUser(BleUser user) {
        // The new user is synced straight away; isRegister keeps the value decided on the first
        // sync of the connection.
        this.user = user;
        QNLogUtils.logAndWrite(TAG, "switchUser: " + user.getUserIndex());
        syncUserInfo();
    }

    /**
     * 设置秤端单位、息屏时间与自定义功能
     */
    private void setScaleConfig(UUID uuid) {
        // Without a global config the unit defaults to 1 and the sleep time to 16; custom feature
        // bits come from the user's VA config, or 0 when there is none.
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        int scaleUnit = 1;
        if (config != null) {
            scaleUnit = config.getScaleUnit();
        }
        int scaleSleepTime = 16;  //息屏时间默认16
        if (config != null) {
            scaleSleepTime = config.getLightInterval();
        }
        int user_custom = 0;//自定义功能
        if (user.getVaCustomConfig() != null) {
            user_custom = user.getVaCustomConfig().getHexIntByBit();
        }
        int unit = 0;
        // Requested units fall back by capability: 8 becomes 2 without st-with-lb, 4 becomes 1
        // without jin, 16 becomes 2 without st, 2 is kept, and any other value becomes 1.
        switch (scaleUnit) {
            case 8:
                if (isSupportStLb) {
                    unit = 8;
                } else {
                    unit = 2;
                }
                break;
            case 4:
                if (isSupportJin) {
                    unit = 4;
                } else {
                    unit = 1;
                }
                break;
            case 2:
                unit = 2;
                break;
            case 16:
                if (isSupportSt) {
                    unit = 16;
                } else {
                    unit = 2;
                }
                break;
            default:
                unit = 1;
                break;
        }
        // The 0x13 frame carries the device type, unit, sleep time and custom bits, and the scale
        // answers with 0x14.
        byte[] scalesInfo = CmdBuilder.buildCmd(0x13, deviceType, unit, scaleSleepTime, user_custom,
                0x00, 0x00);
        callback.onWriteBleData(uuid, scalesInfo);
    }

    /**
     * 删除列表中的用户
     */
    @Override
    public void deleteUser(ArrayList<VisitUser> fromNeedDeleteUser) {
        // Each positive index sets bit (index − 1), so indexes 1 and 3 give 0b101 = 5; indexes of
        // 0 or below are skipped, and an empty list sends mask 0.
        int fromDeleteNum = 0;
        for (VisitUser visitUser : fromNeedDeleteUser) {
            if (visitUser.getUserIndex() > 0) {
                fromDeleteNum |= 1 << (visitUser.getUserIndex() - 1);
            }
        }
        deleteUser(fromDeleteNum, 0);
    }

    @Override
    public void deleteUserByIndexes(List<Integer> userIndexes) {
        // Same mask rule as the VisitUser overload, applied to raw indexes.
        int fromDeleteNum = 0;
        for (Integer fromNeedDeleteUser : userIndexes) {
            if (fromNeedDeleteUser > 0) {
                fromDeleteNum |= 1 << (fromNeedDeleteUser - 1);
            }
        }
        deleteUser(fromDeleteNum, 0);
    }

    @Override
    public boolean identifyWeight(Double weight) {
        // Sends only when the scale reported the capability, the weight is positive and the user
        // holds a slot from 1 to 7; otherwise nothing is written and false is returned.
        if (!isSupportAppIdentifyWeight || weight <= 0 || user == null || user.getUserIndex() <= 0 ||
                user.getUserIndex() >= 8) {
            return false;
        }
        // Weight is sent in hundredths, high byte first: 65.43 becomes 6543, sent as 0x19 and
        // 0x8F. The masks keep only 16 bits, so 655.36 and above lose their upper bits.
        int iWeight = (int) (weight * 100);
        int highNoByte = (iWeight >> 8) & 0xff;
        int lowNoByte = iWeight & 0xff;
        byte[] cmd = CmdBuilder.buildCmd(0xA2, user.getUserIndex(), highNoByte, lowNoByte);
        QNLogUtils.logAndWrite(TAG, "identifyWeight: " + ConvertUtils.bytesToHexStr(cmd));
        callback.onWriteBleData(null, cmd);
        return true;
    }

    @Override
    public void overwriteResistance(int packetType, OverwriteResistanceData data) {
        // A missing payload writes nothing; packet types other than 1 and 2 also write nothing.
        if (data == null || data.getData() == null) {
            return;
        }
        if (1 == packetType) {
            EightResistanceData d = data.getData();
            // Packet 1, sub-type 0x21, carries LH20, LH100, RH20, RH100 and LF20. Each is ×10
            // truncated and sent high byte first, so 512.3 becomes 5123, sent as 0x14 and 0x03.
            int lh20k = (int) (d.getResistanceLH20() * 10);
            int lh20kHigh = (lh20k >> 8) & 0xFF;
            int lh20kLow = lh20k & 0xFF;
            int lh100k = (int) (d.getResistanceLH100() * 10);
            int lh100kHigh = (lh100k >> 8) & 0xFF;
            int lh100kLow = lh100k & 0xFF;
            int rh20k = (int) (d.getResistanceRH20() * 10);
            int rh20kHigh = (rh20k >> 8) & 0xFF;
            int rh20kLow = rh20k & 0xFF;
            int rh100k = (int) (d.getResistanceRH100() * 10);
            int rh100kHigh = (rh100k >> 8) & 0xFF;
            int rh100kLow = rh100k & 0xFF;
            int lf20k = (int) (d.getResistanceLF20() * 10);
            int lf20kHigh = (lf20k >> 8) & 0xFF;
            int lf20kLow = lf20k & 0xFF;

            List<Byte> pack1List = new ArrayList<>();
            pack1List.add((byte) 0xA4);
            // 0x0F equals the frame length: four header bytes, ten value bytes and the checksum
            // make 15.
            pack1List.add((byte) 0x0F);
            pack1List.add((byte) data.getUserIndex());
            pack1List.add((byte) 0x21);
            pack1List.add((byte) lh20kHigh);
            pack1List.add((byte) lh20kLow);
            pack1List.add((byte) lh100kHigh);
            pack1List.add((byte) lh100kLow);
            pack1List.add((byte) rh20kHigh);
            pack1List.add((byte) rh20kLow);
            pack1List.add((byte) rh100kHigh);
            pack1List.add((byte) rh100kLow);
            pack1List.add((byte) lf20kHigh);
            pack1List.add((byte) lf20kLow);

            // Same checksum as the visitor frame: the low 8 bits of the sum of all preceding
            // bytes.
            int checkSum = 0;
            for (int i = 0; i < pack1List.size(); i++) {
                byte b = pack1List.get(i);
                checkSum += b;
            }
            pack1List.add((byte) checkSum);
            byte[] cmd = ConvertUtils.listToBytes(pack1List);
            QNLogUtils.logAndWrite(TAG, "overwriteResistance pack1：" + ConvertUtils.bytesToHexStr(cmd));
            callback.onWriteBleData(null, cmd);
        } else if (2 == packetType) {
            EightResistanceData d = data.getData();
            // Packet 2, sub-type 0x22, carries the other five values (LF100, RF20, RF100, T20,
            // T100) in the same format and length; the scale's 0xA5 reply echoes 0x21 or 0x22 to
            // show which packet landed.
            int lf100k = (int) (d.getResistanceLF100() * 10);
            int lf100kHigh = (lf100k >> 8) & 0xFF;
            int lf100kLow = lf100k & 0xFF;
            int rf20k = (int) (d.getResistanceRF20() * 10);
            int rf20kHigh = (rf20k >> 8) & 0xFF;
            int rf20kLow = rf20k & 0xFF;
            int rf100k = (int) (d.getResistanceRF100() * 10);
            int rf100kHigh = (rf100k >> 8) & 0xFF;
            int rf100kLow = rf100k & 0xFF;
            int t20k = (int) (d.getResistanceT20() * 10);
            int t20kHigh = (t20k >> 8) & 0xFF;
            int t20kLow = t20k & 0xFF;
            int t100k = (int) (d.getResistanceT100() * 10);
            int t100kHigh = (t100k >> 8) & 0xFF;
            int t100kLow = t100k & 0xFF;

            List<Byte> pack2List = new ArrayList<>();
            pack2List.add((byte) 0xA4);
            pack2List.add((byte) 0x0F);
            pack2List.add((byte) data.getUserIndex());
            pack2List.add((byte) 0x22);
            pack2List.add((byte) lf100kHigh);
            pack2List.add((byte) lf100kLow);
            pack2List.add((byte) rf20kHigh);
            pack2List.add((byte) rf20kLow);
            pack2List.add((byte) rf100kHigh);
            pack2List.add((byte) rf100kLow);
            pack2List.add((byte) t20kHigh);
            pack2List.add((byte) t20kLow);
            pack2List.add((byte) t100kHigh);
            pack2List.add((byte) t100kLow);

            int checkSum = 0;
            for (int i = 0; i < pack2List.size(); i++) {
                byte b = pack2List.get(i);
                checkSum += b;
            }
            pack2List.add((byte) checkSum);
            byte[] cmd = ConvertUtils.listToBytes(pack2List);
            QNLogUtils.logAndWrite(TAG, "overwriteResistance pack2：" + ConvertUtils.bytesToHexStr(cmd));
            callback.onWriteBleData(null, cmd);
        }
    }

    @Override
    public boolean setFatMeasurementSwitch(boolean closed, boolean effective) {
        // Needs the capability bit and a prior 0x12 frame, because the rewrite goes out on the
        // UUID saved there; otherwise false is returned and nothing is sent.
        if (isSupportCloseMeasureFat && mSetScaleConfigUUID != null) {
            VaCustomConfig vaCustomConfig;
            if (user.getVaCustomConfig() != null) {
                //8电极秤关闭体脂测量需要发送custom字段到秤端
                vaCustomConfig = user.getVaCustomConfig();
            } else {
                vaCustomConfig = new VaCustomConfig();
            }
            // The stored close flag is the negation of the argument, and the config is saved on
            // the user before the 0x13 rewrite so setScaleConfig reads the new custom bits.
            vaCustomConfig.setCloseMeasureFat(!closed);
            vaCustomConfig.setEffectDurable(effective);
            user.setVaCustomConfig(vaCustomConfig);
            // The 0x14 reply to this rewrite does not repeat the time sync, because isSyncTime is
            // already set.
            setScaleConfig(mSetScaleConfigUUID);
            return true;
        }
        return false;
    }
}
