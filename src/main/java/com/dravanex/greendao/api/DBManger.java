/*
 * Holds one process-wide DaoSession over the "taste.db" database. init creates it, and
 * getDaoSession hands it out afterwards.
 */
package com.dravanex.greendao.api;

import android.content.Context;

import com.dravanex.greendao.dao.DaoMaster;
import com.dravanex.greendao.dao.DaoSession;

/**
 * 数据库管理：init 在 Application 启动时调用一次，之后通过 getDaoSession 取 DAO
 */
public class DBManger {
    private static final String DB_NAME = "taste.db";
    private static final DBManger INSTANCE = new DBManger();

    private DaoSession daoSession;

    public static DBManger getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized and guarded by the null check, so repeated or concurrent calls open the
     * database only once. The helper gets the application context, not the caller's context.
     */
    public synchronized void init(Context context) {
        if (daoSession == null) {
            DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context.getApplicationContext(), DB_NAME);
            daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
    }

    public DaoSession getDaoSession() {
        // Returns null until init has run.
        return daoSession;
    }
}
