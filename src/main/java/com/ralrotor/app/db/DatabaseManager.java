/*
 * Lazily builds three sqlbrite DaoManagers, one per database file, and hands out static DAO
 * instances shared by the whole process. Every getter first runs initDaoManagers, which builds any
 * manager that is still null. So the first getter call sets up all three databases, and later
 * calls only do null checks. Each DAO is added to one manager: make, model and obd to the asset
 * database, guest, vehicle, session and stream to the app database, and the app log DAO to its own
 * file.
 */
package com.ralrotor.app.db;

import android.content.Context;
import android.support.annotation.NonNull;

import com.hannesdorfmann.sqlbrite.dao.DaoManager;

/**
 * Manage app database, app log database and asset database initialisation.
 *
 *  Version codes:
 *  After version code one, we use named version like ADD_HUB_UUID_FOR_STREAM
 */
public class DatabaseManager {

    public static final int FIRST_VERSION = 1;      // Initial database version
    /**
     * Each new schema version is one above the one before it. APP_DATABASE_VERSION must name the
     * newest one, so that older installs get an onUpgrade call, for example from 1 to 2.
     */
    public static final int ADD_HUB_UUID_FOR_STREAM = FIRST_VERSION + 1;

    /** This variable contains the current version of the database */
    private static final int APP_DATABASE_VERSION = ADD_HUB_UUID_FOR_STREAM;
    private static final String APP_DATABASE_NAME = "ralrotor.db";

    private static final int APP_LOG_DB_VERSION = 1;
    private static final String APP_LOG_DB_NAME = "ralrotor.db.app_log";

    private static final int ASSET_DATABASE_VERSION = 1;
    /**
     * This name is the same as AutoModelsAssetDatabase.DATABASE_NAME, so both helpers open the
     * same database file.
     */
    private static final String ASSET_DATABASE_NAME = "models.db";

    /**
     * The DAOs are created eagerly, but each one is only tied to a database when initDaoManagers
     * adds it to a manager.
     */
    private static MakeDao makeDao = new MakeDao();
    private static ModelDao modelDao = new ModelDao();
    private static ObdDao obdDao = new ObdDao();
    private static GuestDao guestDao = new GuestDao();
    private static VehicleDao vehicleDao = new VehicleDao();
    private static SessionDao sessionDao = new SessionDao();
    private static StreamDao streamDao = new StreamDao();
    private static AppLogDao appLogDao = new AppLogDao();

    private static DaoManager appDaoManager;
    private static DaoManager autoAssetDaoManager;
    private static DaoManager appLogDaoManager;

    private static void initAppDaoManager(@NonNull Context appContext) {

        // The null check means the manager is built once per process, and contexts passed on later
        // calls are ignored.
        if (appDaoManager == null) {

            appDaoManager = DaoManager.with(appContext)
                    .databaseName(APP_DATABASE_NAME)
                    .version(APP_DATABASE_VERSION)
                    .add(guestDao).add(vehicleDao).add(sessionDao).add(streamDao)
                    .build();
        }
    }

    private static void initAssetDaoManager(@NonNull Context appContext) {

        if (autoAssetDaoManager == null) {
            autoAssetDaoManager = DaoManager.with(appContext)
                    .databaseName(ASSET_DATABASE_NAME)
                    .version(ASSET_DATABASE_VERSION)
                    .add(makeDao).add(modelDao).add(obdDao)
                    .build();
        }
    }

    private static void initAppLogDaoManager(@NonNull Context appContext) {

        if (appLogDaoManager == null) {
            appLogDaoManager = DaoManager.with(appContext)
                    .databaseName(APP_LOG_DB_NAME)
                    .version(APP_LOG_DB_VERSION)
                    .add(appLogDao)
                    .build();
        }
    }

    //use this general method to initialise all Dao's
    private static void initDaoManagers(@NonNull Context context) {
        //use the application context to ensure we can't leak activity contexts
        Context appContext = context.getApplicationContext();

        // Every init is skipped once its manager exists, so repeated getter calls cost only three
        // null checks.
        initAssetDaoManager(appContext);
        initAppDaoManager(appContext);
        initAppLogDaoManager(appContext);
    }

    /**
     * Every getter sets up all three managers, even though the DAO it returns belongs to only one
     * of them.
     */
    public static MakeDao getMakeDao(@NonNull Context context) {
        initDaoManagers(context);
        return makeDao;
    }

    public static ModelDao getModelDao(@NonNull Context context) {
        initDaoManagers(context);
        return modelDao;
    }

    public static ObdDao getObdDao(@NonNull Context context) {
        initDaoManagers(context);
        return obdDao;
    }

    public static GuestDao getGuestDao(@NonNull Context context) {
        initDaoManagers(context);
        return guestDao;
    }

    public static VehicleDao getVehicleDao(@NonNull Context context) {
        initDaoManagers(context);
        return vehicleDao;
    }

    public static SessionDao getSessionDao(@NonNull Context context) {
        initDaoManagers(context);
        return sessionDao;
    }

    public static StreamDao getStreamDao(@NonNull Context context) {
        initDaoManagers(context);
        return streamDao;
    }

    public static AppLogDao getAppLogDao(@NonNull Context context) {
        initDaoManagers(context);
        return appLogDao;
    }
}
