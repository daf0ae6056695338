/*
 * Plain entity for one row of the STORAGE table. StorageDao fills it from a cursor and reads its
 * getters when writing rows.
 */
package com.dravanex.greendao.table;

/**
 * 本地键值存储表：按 key + userId 保存字符串值
 */
public class Storage {

    /**
     * Null until the row is inserted; StorageDao then sets it to the new row id.
     */
    private Long id;
    private String key;
    private String value;
    private String userId;
    /**
     * This and cleanLogout are int rather than Integer because their columns are NOT NULL; a new
     * Storage() starts both at 0.
     */
    private int isServer;
    private int cleanLogout;
    private String status;

    public Storage() {
    }

    /**
     * Parameter order matches the column order StorageDao.readEntity reads. Several parameters
     * share a type, so reordering them here silently swaps values there.
     */
    public Storage(Long id, String key, String value, String userId, int isServer, int cleanLogout, String status) {
        this.id = id;
        this.key = key;
        this.value = value;
        this.userId = userId;
        this.isServer = isServer;
        this.cleanLogout = cleanLogout;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getIsServer() {
        return isServer;
    }

    public void setIsServer(int isServer) {
        this.isServer = isServer;
    }

    public int getCleanLogout() {
        return cleanLogout;
    }

    public void setCleanLogout(int cleanLogout) {
        this.cleanLogout = cleanLogout;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
