/*
 * Builds the greenDAO session for four entity tables. For each table it copies the DaoConfig from
 * the supplied map, gives the copy an identity scope of the requested type, creates the DAO over
 * that copy and registers it for its entity class. Callers then fetch DAOs through the getters,
 * and clear() drops the cached entities in all four identity scopes.
 */
package com.norrezo.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig transferFilesDaoConfig;
    private final DaoConfig uploadEntryDaoConfig;
    private final DaoConfig deviceDaoConfig;
    private final DaoConfig myDeviceDaoConfig;

    private final TransferFilesDao transferFilesDao;
    private final UploadEntryDao uploadEntryDao;
    private final DeviceDao deviceDao;
    private final MyDeviceDao myDeviceDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get(...) yields null and clone() throws NullPointerException if the map lacks this DAO
        // class; cloning keeps this session's identity scope separate from the shared config.
        transferFilesDaoConfig = daoConfigMap.get(TransferFilesDao.class).clone();
        transferFilesDaoConfig.initIdentityScope(type);

        uploadEntryDaoConfig = daoConfigMap.get(UploadEntryDao.class).clone();
        uploadEntryDaoConfig.initIdentityScope(type);

        deviceDaoConfig = daoConfigMap.get(DeviceDao.class).clone();
        deviceDaoConfig.initIdentityScope(type);

        myDeviceDaoConfig = daoConfigMap.get(MyDeviceDao.class).clone();
        myDeviceDaoConfig.initIdentityScope(type);

        // Each DAO is created only after its config has an identity scope, because the DAO
        // receives that config.
        transferFilesDao = new TransferFilesDao(transferFilesDaoConfig, this);
        uploadEntryDao = new UploadEntryDao(uploadEntryDaoConfig, this);
        deviceDao = new DeviceDao(deviceDaoConfig, this);
        myDeviceDao = new MyDeviceDao(myDeviceDaoConfig, this);

        registerDao(TransferFiles.class, transferFilesDao);
        registerDao(UploadEntry.class, uploadEntryDao);
        registerDao(Device.class, deviceDao);
        registerDao(MyDevice.class, myDeviceDao);
    }
    
    /**
     * Clears only the in-memory identity caches, not database rows, so later loads build their
     * entities from the database again.
     */
    public void clear() {
        transferFilesDaoConfig.getIdentityScope().clear();
        uploadEntryDaoConfig.getIdentityScope().clear();
        deviceDaoConfig.getIdentityScope().clear();
        myDeviceDaoConfig.getIdentityScope().clear();
    }

    public TransferFilesDao getTransferFilesDao() {
        return transferFilesDao;
    }

    public UploadEntryDao getUploadEntryDao() {
        return uploadEntryDao;
    }

    public DeviceDao getDeviceDao() {
        return deviceDao;
    }

    public MyDeviceDao getMyDeviceDao() {
        return myDeviceDao;
    }
    
}
