/*
 * Gives each session its own StorageDao. The DAO is built from a copy of the master's config, with
 * the identity scope type chosen by the caller, and getStorageDao exposes it.
 */
package com.dravanex.greendao.dao;

import com.dravanex.greendao.table.Storage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Hands out the DAOs of one database.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig storageDaoConfig;
    private final StorageDao storageDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The config is cloned so each session gets its own identity scope instead of sharing the
        // master's. The lookup finds an entry because DaoMaster registers StorageDao.class in its
        // constructor.
        storageDaoConfig = daoConfigMap.get(StorageDao.class).clone();
        storageDaoConfig.initIdentityScope(type);
        storageDao = new StorageDao(storageDaoConfig, this);
        // Registers the DAO under the entity class so the session's generic entity methods can
        // find it.
        registerDao(Storage.class, storageDao);
    }

    public StorageDao getStorageDao() {
        return storageDao;
    }
}
