/*
 * Reads and writes string-valued settings in a Storage table, keyed by the pair of key and user
 * id. An empty user id is the default scope. The typed getters all run the same single-row query,
 * convert the stored string, and fall back to the caller's default when no row matches. Both save
 * methods first look up the existing row for the pair, so insertOrReplace overwrites that row
 * instead of adding a duplicate. Rows saved with cleanLogout equal to 1 can be removed together by
 * deleteAllValueRemovable.
 */
package com.dravanex.taste.db

import com.dravanex.greendao.api.DBManger
import com.dravanex.greendao.dao.StorageDao
import com.dravanex.greendao.table.Storage

object SystemConfigRepositoryImpl {
    /**
     * Resolved lazily on first access, not when the object is loaded.
     */
    private val mDao by lazy {
        DBManger.getInstance().daoSession.storageDao
    }

    // Removes every entry flagged to be cleared on logout
    fun deleteAllValueRemovable() {
        mDao.queryBuilder().where(StorageDao.Properties.CleanLogout.eq(1)).list().forEach { mDao.delete(it) }
    }

    fun getDoubleValue(key: String, defaultValue: Double, userId: String = ""): Double {
        val value = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key),
            StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        // A missing row returns defaultValue, but a stored value that isn't numeric throws
        // instead; for example, "abc" raises NumberFormatException while "2.5" gives 2.5.
        return value?.let { it.value.toDouble() } ?: defaultValue
    }

    fun getFloatValue(key: String, defaultValue: Float, userId: String = ""): Float {
        val value = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key),
            StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        return value?.let { it.value.toFloat() } ?: defaultValue
    }

    fun getIntValue(key: String, defaultValue: Int, userId: String = ""): Int {
        val value = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key),
            StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        return value?.let { it.value.toInt() } ?: defaultValue
    }

    fun getLongValue(key: String, defaultValue: Long, userId: String = ""): Long {
        val value = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key),
            StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        return value?.let { it.value.toLong() } ?: defaultValue
    }

    /**
     * Unlike the getters, userId has no default here, and a missing row comes back as null.
     */
    fun getStorage(key: String, userId: String): Storage? {
        return mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key),
            StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
    }

    fun getStringValue(key: String, defaultValue: String, userId: String = ""): String {
        val value = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key),
            StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        return value?.let { it.value.toString() } ?: defaultValue
    }

    /**
     * Returns rows for every key and every user id, with no filtering.
     */
    fun loadAllValue(): List<Storage>? {
        return mDao.loadAll()
    }

    fun saveStorage(storage: Storage) {
        // When a row matches, its fields are overwritten and its id is kept, so the row is updated
        // in place; otherwise a fresh Storage is inserted.
        var newData = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(storage.key),
            StorageDao.Properties.UserId.eq(storage.userId)
        ).limit(1).unique()
        if (newData == null) {
            newData = Storage()
        }
        newData.userId = storage.userId
        newData.key = storage.key
        newData.value = storage.value
        newData.isServer = storage.isServer
        newData.cleanLogout = storage.cleanLogout
        newData.status = storage.status
        mDao.insertOrReplace(newData)
    }

    fun saveValue(key: String, value: String, userId: String = "", cleanLogout: Int = 0, isServer: Int = 0) {
        val newData = Storage()
        newData.key = key
        newData.value = value
        newData.userId = userId
        newData.cleanLogout = cleanLogout
        newData.isServer = isServer
        // Reusing the old row's id makes insertOrReplace overwrite it; without this step, each
        // save would add another row for the same key and user id. The status field is not copied
        // from the old row.
        val old = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key),
            StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        if (old != null) {
            newData.id = old.id
        }
        mDao.insertOrReplace(newData)
    }

    fun deleteValueByKey(key: String, userId: String = "") {
        val result = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key),
            StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        if (result != null) {
            mDao.delete(result)
        }
    }

    fun getBooleanValue(key: String, defaultValue: Boolean, userId: String = ""): Boolean {
        val value = mDao.queryBuilder().where(
            StorageDao.Properties.Key.eq(key),
            StorageDao.Properties.UserId.eq(userId)
        ).limit(1).unique()
        // Booleans are read as numeric strings, and only a value of 1 is true; for example, "0" or
        // "2" give false.
        return value?.let { it.value.toInt() == 1 } ?: defaultValue
    }
}
