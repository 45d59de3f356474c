package com.ralrotor.firemarshal.db;

import android.content.Context;
import android.support.annotation.NonNull;

import com.hannesdorfmann.sqlbrite.dao.DaoManager;

public class DatabaseManager {

    /**
     * DB Versions
     */
    public static final int FIRST_DB_VERSION = 1;
    /**
     * Each schema change gets its own constant. DATABASE_VERSION points at the newest one, and
     * HubDao.onUpgrade switches on these values.
     */
    public static final int ADD_HUB_DATE_DB_VERSION = 2;

    /**
     * Current database version.
     */
    private static final int DATABASE_VERSION = ADD_HUB_DATE_DB_VERSION;

    /**
     * Name of the database file
     */
    private static final String DATABASE_NAME = "firemarshal.db";

    /**
     * Instance of DaoManager
     */
    private static DaoManager daoManager;

    /**
     * Instances of Dao Class for each table
     */
    private static HubDao hubDao = new HubDao();
    private static EscargotLogsDao escargotLogsDao = new EscargotLogsDao();
    /**
     * Method used to get pro-activate DAO Manager, which help create and
     * instantiate tables
     *
     * @param appContext - application Context
     */
    private static DaoManager getDaoManager(@NonNull Context appContext) {
        // Built once, on the first DAO request. The shared hubDao and escargotLogsDao are
        // registered with it here, so their queries depend on this having run first.
        if (daoManager == null) {
            daoManager = DaoManager.with(appContext).databaseName(DATABASE_NAME)
                    .version(DATABASE_VERSION)
                    .add(hubDao)
                    .add(escargotLogsDao)
                    .build();
        }
        return daoManager;
    }

    /**
     * Gets a hub dao instance
     */
    public static HubDao getHubDao(@NonNull Context context){
        // Called only to make sure the manager exists. The application context is passed so the
        // manager does not keep an activity alive.
        getDaoManager(context.getApplicationContext());
        return hubDao;
    }

    public static EscargotLogsDao getEscargotLogsDao(@NonNull Context context) {
        getDaoManager(context.getApplicationContext());
        return  escargotLogsDao;
    }

}
