/*
 * Maps Storage objects to rows of the STORAGE table and back. Properties lists seven columns with
 * ordinals 0 to 6, and createTable declares them in the same order. bindValues fills statement
 * parameters 1 to 7 from an entity, and both readEntity forms read cursor columns offset to
 * offset+6. These orders must stay aligned: a column added or moved in one place but not the
 * others shifts every later value. After an insert, updateKeyAfterInsert writes the new row id
 * into the entity so later updates and deletes find it by key.
 */
package com.dravanex.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.dravanex.greendao.table.Storage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "STORAGE".
 */
public class StorageDao extends AbstractDao<Storage, Long> {

    public static final String TABLENAME = "STORAGE";

    /**
     * Properties of entity Storage; read by DaoConfig through reflection.
     */
    public static class Properties {
        /**
         * The primary-key flag marks _id as the Long key of AbstractDao<Storage, Long>.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
        public final static Property UserId = new Property(3, String.class, "userId", false, "USER_ID");
        /**
         * Declared as int, not Integer, matching the NOT NULL INTEGER column; an unset value is 0,
         * never null.
         */
        public final static Property IsServer = new Property(4, int.class, "isServer", false, "IS_SERVER");
        public final static Property CleanLogout = new Property(5, int.class, "cleanLogout", false, "CLEAN_LOGOUT");
        public final static Property Status = new Property(6, String.class, "status", false, "STATUS");
    }

    public StorageDao(DaoConfig config) {
        super(config);
    }

    public StorageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS "STORAGE" and
        // succeeds when the table is already there; with false it fails in that case.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT on _id means an insert with no bound id gets a new row id from SQLite that
        // is not reused after deletes.
        db.execSQL("CREATE TABLE " + constraint + "\"STORAGE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"KEY\" TEXT," +
                "\"VALUE\" TEXT," +
                "\"USER_ID\" TEXT," +
                "\"IS_SERVER\" INTEGER NOT NULL ," +
                "\"CLEAN_LOGOUT\" INTEGER NOT NULL ," +
                "\"STATUS\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STORAGE\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Storage entity) {
        // Clearing first matters because null fields are skipped below. Without it, a reused
        // statement would keep, say, the previous entity's KEY instead of binding NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so the INSERT passes NULL and SQLite assigns the
        // next id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(4, userId);
        }
        // The two int values are bound unconditionally: their columns are NOT NULL and the entity
        // fields cannot be null.
        stmt.bindLong(5, entity.getIsServer());
        stmt.bindLong(6, entity.getCleanLogout());
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(7, status);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Storage entity) {
        // Wraps the raw Android statement so both bind paths share the one implementation above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // Checks isNull first so a NULL key comes back as null instead of whatever getLong yields
        // for NULL.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected Storage readEntity(Cursor cursor, int offset) {
        // Arguments follow the Storage constructor order (id, key, value, userId, isServer,
        // cleanLogout, status), which must match the column offsets. The two int columns skip the
        // isNull check because the schema forbids NULL there.
        return new Storage(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.getInt(offset + 4),
                cursor.getInt(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected void readEntity(Cursor cursor, Storage entity, int offset) {
        // Uses the same layout as the constructor form, but writes into an existing entity instead
        // of creating one.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsServer(cursor.getInt(offset + 4));
        entity.setCleanLogout(cursor.getInt(offset + 5));
        entity.setStatus(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(Storage entity, long rowId) {
        // Stores SQLite's row id as the entity's id. Because _id is an INTEGER PRIMARY KEY, the
        // row id and the key are the same value.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Storage entity) {
        // A null entity and an unsaved one both give null.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Storage entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class run UPDATE statements for this entity.
        return true;
    }
}
