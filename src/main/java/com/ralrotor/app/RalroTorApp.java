/*
 * Sets up the app process at startup, but only outside the LeakCanary analyzer process. Stored
 * preferences are migrated when a hub beacon UUID exists, leak watching is installed if enabled,
 * and a disk logger is planted. Analytics and the default font are initialized, and each
 * background task is scheduled once per install using preference flags. The bundled models
 * database is copied on a background scheduler so file work stays off the main thread.
 */
package com.ralrotor.app;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.ralrotor.app.db.AutoModelsAssetDatabase;
import com.ralrotor.app.log.DiskLogger;
import com.ralrotor.app.service.PearlGcmTaskService;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.firemarshal.rx.Schedulers;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;

import net.hockeyapp.android.utils.HockeyLog;

import rx.Observable;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class RalroTorApp extends MultiDexApplication {

    private RefWatcher refWatcher;

    /**
     * Returns null when the developer LeakCanary setting was off at startup, so callers must check
     * the result. The cast assumes the application context is this class.
     */
    public static RefWatcher getRefWatcher(final Context context) {
        final RalroTorApp application = (RalroTorApp)context.getApplicationContext();
        return application.refWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The analyzer process runs only LeakCanary's heap analysis, so it skips all app setup.
        if (!LeakCanary.isInAnalyzerProcess(this)) {
            final PreferencesManager preferencesManager
                    = PreferencesManager.getInstance(getApplicationContext());
            final com.ralrotor.firemarshal.PreferencesManager fmPreferencesManager
                    = com.ralrotor.firemarshal.PreferencesManager.getInstance(getApplicationContext());

            // preference version migration
            if (!preferencesManager.isCurrentPreferencesVersionSet()) {
                // An unset version is stored as 1, giving the migration check below a base to
                // compare against.
                preferencesManager.setCurrentPreferencesVersion(1);
            }

            final String hubUuid = fmPreferencesManager.getPrimaryHubBeaconUuid();
            // With no hub UUID the stored version is left unchanged, so migration is tried again
            // on the next launch.
            if (hubUuid == null) {
                Timber.d("no hub uuid found, cannot perform migration");
            } else if (AppConstants.PREFERENCES_VERSION > preferencesManager.getCurrentPreferencesVersion()) {
                Timber.d("migrating existing preferences (%s -> %s)",
                        preferencesManager.getCurrentPreferencesVersion(), AppConstants.PREFERENCES_VERSION);
                preferencesManager.migratePreferences(hubUuid);
                fmPreferencesManager.migratePreferences(hubUuid);
                DeveloperPreferenceManager.getInstance(getApplicationContext()).migratePreferences(hubUuid);
                // The version is written only after all three managers have migrated. If one
                // throws, the old version stays and migration reruns next start.
                preferencesManager.setCurrentPreferencesVersion(AppConstants.PREFERENCES_VERSION);
            }

            // The developer toggle is read only here, so changing it takes effect at the next
            // process start.
            if (DeveloperPreferenceManager.getInstance(getApplicationContext()).getLeakCanary()) {
                refWatcher = LeakCanary.install(this);
            }
            // Lines logged before this call, including the migration messages above, do not reach
            // the disk logger.
            Timber.plant(DiskLogger.getSharedInstance(getApplicationContext()));
            AppVersion appVersion = AppVersion.getSharedInstance(this);

            Timber.d("app version: %s", appVersion);

            copyModelDbOnScheduler();

            String branchVersion = appVersion.getBranchVersion();
            Analytics.init(this, branchVersion);
            com.ralrotor.firemarshal.Analytics.init(this, branchVersion);

            PreferencesManager prefs = PreferencesManager.getInstance(getApplicationContext());
            // The flag is set only after scheduling succeeds, so the task is scheduled once per
            // install rather than on every launch.
            if (!prefs.didScheduleUpdate()) {
                PearlGcmTaskService.scheduleAutoUploadLogTask(this);
                prefs.setDidScheduleUpdate(true);
            }

            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/GraphikApp-Regular.ttf")
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            );

            if (!prefs.didScheduleLogCleanupTask()) {
                PearlGcmTaskService.scheduleDiskLoggerCleanupTask(this);
                prefs.setDidScheduleLogCleanupTask();
            }

            if (!prefs.didScheduleUrlSyncTask()) {
                PearlGcmTaskService.scheduleUrlSyncTask(this);
                prefs.setDidScheduleUrlSyncTask();
            }

            HockeyLog.setLogLevel(Log.VERBOSE);
        }
    }

    // copies the bundled models database off the main thread
    private void copyModelDbOnScheduler() {
        // Emits a single item so copyModelDb runs once on the background scheduler, and onCreate
        // returns without waiting for it.
        Observable
                .just(null)
                .observeOn(Schedulers.background)
                .subscribe(o -> copyModelDb());
    }

    private void copyModelDb() {
        File dbDir = this.getDatabasePath("models.db").getParentFile();
        if (!dbDir.exists()) {
            Timber.d("First run, need to create db folder "+ dbDir.getPath());
            dbDir.mkdirs();
        }
        else {
            Timber.d("Found db folder "+ dbDir.getPath());
        }
        File assetFile = new File(dbDir, "models.db");
        // Copies only when no file exists yet, then checks the outcome on disk rather than
        // trusting initDb.
        if (!assetFile.exists()) {
            AutoModelsAssetDatabase adb = new AutoModelsAssetDatabase(this);
            adb.initDb();
            if (!assetFile.exists()) {
                Timber.e("Copying db file to " + assetFile.getPath() + " failed: file does not exist");
            }
            else if (assetFile.exists() && assetFile.length() == 0) {
                Timber.e("Copying db file to "+assetFile.getPath()+" failed: file is empty");
                // Deleting a zero-length file makes the exists check fail next launch, so the copy
                // is retried.
                assetFile.delete();
            }
            else {
                Timber.d("Copying db file to " + assetFile.getPath() + " succeeded");
            }
        }
        else {
            Timber.d("Found db file "+ assetFile.getPath());
        }
    }
}
