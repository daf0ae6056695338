/*
 * Plain holder pairing a GATT service ID with a characteristic ID; both fields start null and
 * change only through their setters, which check nothing.
 */
package com.dravanex.qnble.bluetooth;

/**
 * 页面上的 GATT 特征值（所属服务 ID 与特征值 ID）
 */
public class Characteristic {
    private String serviceId;
    private String characteristicId;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getCharacteristicId() {
        return characteristicId;
    }

    public void setCharacteristicId(String characteristicId) {
        this.characteristicId = characteristicId;
    }
}
