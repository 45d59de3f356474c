/*
 * Runs firmware updates of the primary hub from this app and keeps records of the downloaded
 * builds. startOta handles compatibility builds copied from the app's bundled assets, and
 * startDevOta handles a developer-chosen build that DownloadManager fetches when it is not already
 * on disk. Both paths fill the single shared OtaInfo and reach startOtaUpdate, which sends the
 * file to the hub. Progress from the hub and download streams goes to the one registered
 * OtaProgressListener, and a timer stream finishes the bar before reset clears subscriptions,
 * listener and OtaProgressManager state. Two serialized OtaBuild records, an attempt record and a
 * success record, track downloaded builds; promoteDownload and cleanup keep them in step with the
 * files in the ota_builds folder.
 */
package com.ralrotor.app.ota;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrotor.app.AppVersion;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.Util;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.RxUtil;
import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.hub.OtaBuild;
import com.ralrotor.firemarshal.hub.OtaJobStateHelper;
import com.ralrotor.firemarshal.hub.OtaProgressManager;
import com.ralrotor.firemarshal.rx.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import rx.Observable;
import rx.Subscription;

import timber.log.Timber;

/**
 * One process-wide instance holds the four subscription fields and the listener, so every caller
 * shares them. Each stream starts only while its field is null, which stops a second request from
 * opening a duplicate hub send or watcher.
 */
public class OtaManager {

    /**
     * OTA types:
     *
     * ONBOARDING_COMPAT_OTA: compatibility OTA started during onboarding
     *
     * COMPAT_OTA: regular compatibility OTA
     *
     * DEV_FORCED_OTA: forced OTA started from developer preferences
     */
    public static final int ONBOARDING_COMPAT_OTA = 1;
    /**
     * These values are stored in OtaInfo.type. startOta acts only on ONBOARDING_COMPAT_OTA and
     * COMPAT_OTA, while startDevOta sets DEV_FORCED_OTA itself.
     */
    public static final int COMPAT_OTA = 2;
    public static final int DEV_FORCED_OTA = 5;

    /**
     * Marker annotation for int parameters and fields that hold one of the type constants. It
     * declares no members and lists no allowed values, so it documents intent without restricting
     * the int.
     */
    public @interface OtaType {
    }

    public static final int OTA_TYPE_UNKNOWN = -1;
    public static final String OTA_TYPE = "OTA_TYPE";
    /**
     * Subfolder of the external files directory that holds downloaded builds. getOtaFolder creates
     * it on demand, and shouldDownload, startDownload, cleanup and deleteOtaDownloads resolve file
     * names against it.
     */
    private static final String OTA_BUILDS_DIR = "ota_builds";

    public static final String OTA_FROM_ASSETS = "OTA_FROM_ASSETS";

    /**
     * Names of two private app files, opened with openFileInput and openFileOutput, each holding
     * one serialized OtaBuild. One is the build most recently being downloaded; the other is the
     * build last confirmed present on disk.
     */
    private static final String BUILD_FILE_DOWNLOAD_ATTEMPT = "build_attempt";
    private static final String BUILD_FILE_DOWNLOAD_SUCCESS = "build_success";

    /**
     * Bundle keys read by startDevOta. OTA_FILE_VERSION is read with getInt, so a missing entry
     * yields Bundle's default of 0.
     */
    public static final String OTA_URL = "OTA_URL";
    public static final String OTA_FILE_NAME = "OTA_FILE_NAME";
    public static final String OTA_ABSOLUTE_FILEPATH = "OTA_ABS_FILEPATH";
    public static final String OTA_FILE_VERSION = "OTA_FILE_VERSION";
    public static final String OTA_FILE_BRANCH = "OTA_FILE_BRANCH";

    /**
     * Result codes saved to preferences with the last OTA. A failure that carries a thrift error
     * saves that error's value instead of RESULT_OTA_FAILURE.
     */
    private static final int RESULT_OTA_FAILURE = -1;
    private static final int RESULT_OTA_SUCCESS = 0;

    /**
     * Returns the live shared instance, so changes the caller makes to it affect the next update.
     */
    public OtaInfo getOtaInfo() {
        return otaInfo;
    }

    /**
     * Holds whichever context was passed to the first getSharedInstance call. It is used for
     * files, assets, system services and the other shared managers for the life of the process.
     */
    private Context context;
    /**
     * One OtaInfo is reused by every OTA, and its fields are overwritten rather than cleared. A
     * url set by a developer OTA therefore stays in place for later compatibility OTAs.
     */
    private final OtaInfo otaInfo;
    /**
     * Each subscription is null while its stream is not running, and the start methods test for
     * null before subscribing. unsubscribeFromSubs stores back whatever RxUtil.safeUnSubscribe
     * returns.
     */
    private Subscription otaUpdateSubscription;
    private Subscription otaProgressWatcherSubscription;
    private Subscription otaDownloadProgressSubscription;
    private Subscription otaProgressCompletionSubscription;
    /**
     * There is only one listener: setting a new one replaces the old, and reset sets it to null.
     * For this reason every callback site checks for null first.
     */
    private OtaProgressListener otaProgressListener;

    private static OtaManager otaManager = null;

    /**
     * These messages are wrapped in Throwables and passed to handleOtaError, so the reason for the
     * failure appears in its log line.
     */
    private static final String GOT_NULL_ARGUMENTS
            = "GOT_NULL_ARGUMENTS";
    private static final String FAILED_TO_ACCESS_OTA_FILE_DIRECTORY
            = "FAILED_TO_ACCESS_OTA_FILE_DIRECTORY";
    private static final String FAILED_TO_COPY_OTA_FILE_FROM_ASSETS
            = "FAILED_TO_COPY_OTA_FILE_FROM_ASSETS";

    /**
     * Replaces the listener without starting anything. The start methods call this themselves
     * before any stream begins.
     */
    public void setOtaProgressListener(OtaProgressListener otaProgressListener) {
        this.otaProgressListener = otaProgressListener;
    }

    /**
     * progressStateIdx is an OtaJobStateHelper job-state index, such as OtaJobStateSuccess.
     * onProgressComplete is sent when the completion timer finishes or fails, just before reset
     * drops the listener.
     */
    public interface OtaProgressListener {
        void onError(Result result);
        void onProgressUpdated(float progress, int progressStateIdx);
        void onProgressComplete();
    }

    /**
     * Private, so instances come only from getSharedInstance.
     */
    private OtaManager(Context context) {
        this.context = context;
        this.otaInfo = new OtaInfo();
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards. The
     * context passed to any later call is ignored.
     */
    public static OtaManager getSharedInstance(Context context) {
        return (otaManager == null) ?
                otaManager = new OtaManager(context)
                : otaManager;
    }

    /**
     * Compatibility OTAs copy the RearVision ota file from the firmware assets.
     *
     * @param otaProgressListener callbacks
     */
    public void startOta(@OtaType int otaType, OtaProgressListener otaProgressListener) {
        // The type and listener are stored before the switch, so other types such as
        // DEV_FORCED_OTA are recorded but start nothing here. The two compatibility types mark the
        // OTA in progress, force it so the progress watcher runs, and copy the bundled build.
        Timber.d("Got OTA request: %d", otaType);
        otaInfo.setType(otaType);
        setOtaProgressListener(otaProgressListener);

        switch (otaType) {
            case ONBOARDING_COMPAT_OTA:
            case COMPAT_OTA:
                // Setting the in-progress flag before the copy makes isBlockedOnOta report true
                // before any hub work starts.
                OtaProgressManager.getSharedInstance(context).setOtaInProgress(true);
                otaInfo.setForcedOta(true);
                startCompatOta();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when the asset was opened, written and recorded in otaInfo. Any
     * IOException, including a missing asset or files directory, returns false. For app branch dev
     * and number 42, the name is ota_dev_42.tar.sig; it is read from assets at
     * firmware/ota_dev_42.tar.sig and written under the same name in the app's internal files
     * directory.
     */
    private boolean copyOtaFileFromAssets() {
        boolean success;

        try {
            AppVersion appVersion = AppVersion.getSharedInstance(context);

            String otaFileName = "ota_" + appVersion.getBranch() + "_"+ appVersion.getNumber() + ".tar.sig";
            File filesDir = context.getFilesDir();
            if (filesDir == null) throw new FileNotFoundException("Failed to find external files directory.");
            String otaFileDstPath = new File(filesDir, otaFileName).getAbsolutePath();

            File otaFile = new File(otaFileDstPath);

            // try-with-resources closes the asset stream even when the write throws.
            try (InputStream otaInputStream = context.getAssets().open("firmware/" + otaFileName)) {
                Util.writeBytesToFile(otaInputStream, otaFile);
            }
            // The file properties are recorded only after the write succeeds, so a failed copy
            // leaves the previous values in otaInfo.
            otaInfo.setOtaFileProperties(otaFile, otaFileName, otaFileDstPath, appVersion.getNumber(), appVersion.getBranch());

            Timber.d("Copied OTA file from assets to external files directory.");
            success = true;
        } catch (IOException e) {
            Timber.e(e, "Failed to copy OTA file from assets to external files directory.");
            success = false;
        }

        return success;
    }

    private void startCompatOta() {
        // On failure the listener is told first, because handleOtaError calls reset, which sets
        // the listener to null. Every error path in this class uses the same order.
        if (copyOtaFileFromAssets()) {
            startOtaUpdate(otaInfo);
        } else {
            Timber.e("Failed to start compatibility OTA update because couldn't copy OTA file from assets to files directory.");
            if (otaProgressListener != null) {
                otaProgressListener.onError(Result.createWithThrowable(new IOException("")));
            }
            handleOtaError(Result.createWithThrowable(new Throwable(FAILED_TO_COPY_OTA_FILE_FROM_ASSETS)));
        }
    }

    private void startAutoOta() {
        Timber.d("Starting auto OTA.");
        OtaBuild currentBuildInfo = getPreviousDownloadInfo(context);
        String otaFolderPath = getOtaFolder(context);
        if (otaFolderPath != null) {
            File file = new File(otaFolderPath, currentBuildInfo.getBinaryFilename());
            otaInfo.setOtaFileProperties(file, currentBuildInfo.getBinaryFilename(), file.getAbsolutePath(), currentBuildInfo.getNumber(), currentBuildInfo.getBranch());
            startOtaUpdate(otaInfo);
        } else {
            Timber.e("Auto OTA push failed because couldn't access the downloaded OTA file.");
        }
    }

    /**
     *
     * @param args bundle holding
     * - OTA_URL
     * - OTA_FILE_NAME
     * - OTA_ABSOLUTE_FILEPATH
     * - OTA_FILE_VERSION
     * - OTA_FILE_BRANCH
     */
    public void startDevOta(@NonNull Bundle args, OtaProgressListener otaProgressListener) {
        // A non-null bundle marks the OTA in progress and fills otaInfo. The hub file is the
        // bundle's name resolved inside the OTA folder, while OTA_ABSOLUTE_FILEPATH is kept only
        // as localFilePath. A null bundle or an unreachable folder goes to handleOtaError without
        // calling onError.
        Timber.d("Starting forced OTA by developer settings.");
        if (args != null) {
            setOtaProgressListener(otaProgressListener);
            OtaProgressManager.getSharedInstance(context).setOtaInProgress(true);

            String otaFolderPath = getOtaFolder(context);
            if (otaFolderPath != null) {
                otaInfo.setUrl(args.getString(OTA_URL));
                otaInfo.setForcedOta(true);
                otaInfo.setType(DEV_FORCED_OTA);

                String name = args.getString(OTA_FILE_NAME, null);
                String filePath = args.getString(OTA_ABSOLUTE_FILEPATH, null);
                File file = new File(otaFolderPath, name);
                int fileVersion = args.getInt(OTA_FILE_VERSION);
                String fileBranch = args.getString(OTA_FILE_BRANCH);

                otaInfo.setOtaFileProperties(file, name, filePath, fileVersion, fileBranch);

                // Downloads only when shouldDownload says so. Otherwise the hub send starts at
                // once with the file already in the folder.
                if (shouldDownload(name)) {
                    startDownload(otaInfo);
                } else {
                    startOtaUpdate(otaInfo);
                }
            } else {
                Timber.e("Developer forced OTA failed because couldn't access the OTA file directory.");
                handleOtaError(Result.createWithThrowable(new Throwable(FAILED_TO_ACCESS_OTA_FILE_DIRECTORY)));
            }
        } else {
            Timber.e("Could not start forced OTA: got null args.");
            handleOtaError(Result.createWithThrowable(new Throwable(GOT_NULL_ARGUMENTS)));
        }
    }

    /**
     * Returns true only when the name contains neither .. nor a path separator, the folder is
     * reachable, and no file of that name exists there. If the file already exists, the attempt
     * record is promoted to the success record first, so the kept file counts as the last good
     * download. For example, a name already present in ota_builds returns false after that
     * promotion.
     */
    private boolean shouldDownload(@NonNull String name) {
        boolean shouldDownload = false;

        if (name.contains("..") || name.contains(File.separator)) {
            Timber.d("Skipped OTA file download due to potential path traversal: %s", name);
        } else {
            String otaFolderPath = getOtaFolder(context);
            if (otaFolderPath != null) {
                File file = new File(otaFolderPath, name);
                if (file.exists()) {
                    Timber.d("OTA file " + file.getName() + " already exists, skipping download");
                    OtaBuild newBuildInfo = getCurrentDownloadAttemptInfo(context);
                    promoteDownload(newBuildInfo, context);
                } else {
                    shouldDownload = true;
                }
            }
        }
        return shouldDownload;
    }

    /**
     * True while OtaProgressManager's shared in-progress flag is set. startOta, startDevOta and
     * startOtaUpdate set that flag before doing hub work.
     */
    public boolean isBlockedOnOta() {
        return OtaProgressManager.getSharedInstance(context).isOtaInProgress();
    }

    /**
     * Returns the path of ota_builds under the external files directory, creating it when absent.
     * It returns null when external storage is unavailable or the path is still not a directory;
     * every caller shown here treats null as an unreachable folder.
     */
    @Nullable
    public static String getOtaFolder(@NonNull Context context) {
        String otaFolder = null;
        File externalFilesDirectory = context.getExternalFilesDir(null);
        if (externalFilesDirectory != null) {
            File folder = new File(externalFilesDirectory.toString(), OTA_BUILDS_DIR);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            // Checked again after mkdirs because mkdirs can fail. An existing plain file with this
            // name would also fail isDirectory.
            if (folder.exists() && folder.isDirectory()) {
                Timber.d("Got directory for OTA downloads: " + folder.getPath());
                otaFolder = folder.getPath();
            } else {
                Timber.e("Could not create and/or access directory for OTA downloads.");
            }
        } else {
            Timber.e("Could not access external files directory for OTA downloads.");
        }

        return otaFolder;
    }

    /**
     * Queues the download straight into the OTA folder under otaInfo's file name and passes the
     * returned id to the watcher. If the folder is unreachable it only logs, so no listener
     * callback or error handling follows.
     */
    private void startDownload(@NonNull OtaInfo otaInfo){
        String otaFolderPath = getOtaFolder(context);
        if (otaFolderPath != null) {
            File otaFile = new File(otaFolderPath, otaInfo.getFileName());

            Timber.d("Starting download of OTA: " + otaInfo.getFileName());
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The request is hidden from the system Downloads UI; the title and description are
            // what the system shows for it.
            DownloadManager.Request otaDownloadRequest = new DownloadManager.Request(Uri.parse(otaInfo.getUrl()))
                    .setTitle("Pearl Auto OTA")
                    .setDescription("Downloading RearVision Firmware")
                    .setVisibleInDownloadsUi(false)
                    .setDestinationUri(Uri.fromFile(otaFile));

            DeveloperPreferenceManager devPrefManager = DeveloperPreferenceManager.getInstance(context.getApplicationContext());
            boolean allowCellDownloads = devPrefManager.isCellDownloadsAllowed();
            // Metered networks are allowed only when the developer preference permits cellular
            // downloads.
            if (allowCellDownloads) {
                otaDownloadRequest.setAllowedOverMetered(true);
            } else {
                otaDownloadRequest.setAllowedOverMetered(false);
            }

            // enqueue returns the id that OtaProgressManager uses to watch this particular
            // download.
            long downloadId = dm.enqueue(otaDownloadRequest);
            Timber.d("Adding OTA download to queue: " + Uri.parse(otaInfo.getUrl()) + " -> " + Uri.fromFile(otaInfo.getFile()) + ", id " + downloadId);
            startOtaDownloadWatcher(otaInfo, downloadId);
        } else {
            Timber.e("Failed to start download of OTA file because couldn't access OTA file directory.");
        }
    }

    /**
     * Only one download watch can run; a call made while the field is set does nothing. Successful
     * states forward progress, while a failed result or a stream error reports to the listener and
     * resets. Completion moves on to the hub update.
     */
    private void startOtaDownloadWatcher(@NonNull OtaInfo otaInfo, long downloadId) {
        if (otaDownloadProgressSubscription == null) {
            otaDownloadProgressSubscription = OtaProgressManager.getSharedInstance(context).watchOtaDownloadProgress(downloadId)
                    .subscribeOn(Schedulers.background)
                    .subscribe(otaUpdateState -> {
                        if (otaUpdateState.getResult().isSuccessful()) {
                            if (otaProgressListener != null) {
                                Timber.d("Got OTA progress: %f. Job state: %s", otaUpdateState.getProgress(), otaUpdateState.getProgressStateTitle(context));
                                otaProgressListener.onProgressUpdated(otaUpdateState.getProgress(), otaUpdateState.getProgressStateIdx());
                            }
                        } else {
                            if (otaProgressListener != null) {
                                otaProgressListener.onError(otaUpdateState.getResult());
                            }
                            handleOtaError(otaUpdateState.getResult());
                        }
                    }, throwable -> {
                        Timber.e(throwable, "Error while watching OTA download progress");
                        if (otaProgressListener != null) {
                            otaProgressListener.onError(Result.createWithThrowable(throwable));
                        }
                        handleOtaError(Result.createWithThrowable(throwable));
                    }, () -> {
                        Timber.d("OTA download for ID: %d is complete", downloadId);
                        // Order matters here: the previous success record is read before
                        // promoteDownload overwrites it, so cleanup can still find and delete the
                        // prior build's file.
                        OtaBuild newBuildInfo = getCurrentDownloadAttemptInfo(context);
                        OtaBuild oldBuildInfo = getPreviousDownloadInfo(context);
                        cleanup(oldBuildInfo, context);
                        promoteDownload(newBuildInfo, context);
                        // The update starts before this subscription is released. startOtaUpdate
                        // does not use this field.
                        startOtaUpdate(otaInfo);
                        otaDownloadProgressSubscription = RxUtil.safeUnSubscribe(otaDownloadProgressSubscription);
                    });
        }
    }

    /**
     * Attaches a caller to an OTA that may already be running by replacing the type and listener
     * before watching.
     */
    public void startProgressWatcher(@OtaType int otaType, OtaProgressListener otaProgressListener) {
        this.otaInfo.setType(otaType);
        setOtaProgressListener(otaProgressListener);
        startProgressWatcher();
    }

    private void startProgressWatcher() {
        // If an OTA is already under way, the listener first gets the current state rather than
        // waiting for the next emission. When that state is the completing-progress stage, only
        // the timer is left, so no hub watch is opened.
        if (isBlockedOnOta() && otaProgressListener != null) {
            OtaProgressManager.OtaUpdateState otaUpdateState = OtaProgressManager.getSharedInstance(context).getOtaUpdateState();
            otaProgressListener.onProgressUpdated(otaUpdateState.getProgress(), otaUpdateState.getProgressStateIdx());

            if (otaUpdateState.getProgressStateIdx() == OtaJobStateHelper.OtaJobStateCompletingProgress) {
                return;
            }
        }

        Timber.d("Starting progress watcher");
        // The watch is opened inside the primary-hub subscription. The null check stops repeated
        // hub emissions or calls from opening a second watch. On OtaJobStateSuccess the watch is
        // released and the completion timer drives the remaining progress.
        HubManager.getSharedInstance(context).getPrimaryHub()
                .subscribe(hub -> {
                    if (otaProgressWatcherSubscription == null) {
                        otaProgressWatcherSubscription = OtaProgressManager.getSharedInstance(context).watchOtaProgress()
                                .subscribe(state -> {
                                    if (state.getResult().isSuccessful()) {
                                        Timber.d("Got OTA progress: %f. Job state: %s", state.getProgress(), state.getProgressStateTitle(context));
                                        if (otaProgressListener != null) {
                                            otaProgressListener.onProgressUpdated(state.getProgress(), state.getProgressStateIdx());
                                        }

                                        if (state.getProgressStateIdx() == OtaJobStateHelper.OtaJobStateSuccess) {
                                            RxUtil.safeUnSubscribe(otaProgressWatcherSubscription);
                                            // The field is set to null explicitly after release,
                                            // so a later startProgressWatcher can open a new
                                            // watch.
                                            otaProgressWatcherSubscription = null;
                                            startProgressCompletionTimer();
                                        }
                                    } else {
                                        Timber.d("Something went wrong in progress watcher. Result: %s", state.getResult().toString());
                                        if (otaProgressListener != null) {
                                            otaProgressListener.onError(state.getResult());
                                        }
                                        handleOtaError(state.getResult());
                                    }
                                }, throwable -> {
                                    Timber.e(throwable, "Something went wrong while watching progress");
                                    if (otaProgressListener != null) {
                                        otaProgressListener.onError(Result.createWithThrowable(throwable));
                                    }
                                    handleOtaError(Result.createWithThrowable(throwable));
                                });
                    }
                }, throwable -> {
                    Timber.e(throwable, "Error in startProgressWatcher");
                });
    }

    /**
     * Marks the OTA in progress and waits for the primary hub. Forced updates also start the
     * progress watcher, which reports job states while the file is sent. The send runs only when
     * no otaUpdateSubscription exists, so a second call during an update adds no duplicate
     * transfer.
     */
    private void startOtaUpdate(@NonNull OtaInfo otaInfo) {
        Timber.d("Starting OTA update. OTA info: " + otaInfo.toString());
        OtaProgressManager.getSharedInstance(context).setOtaInProgress(true);
        HubManager.getSharedInstance(context).getPrimaryHub()
                .subscribe(hub -> {
                    if (otaInfo.isForcedUpdate) {
                        startProgressWatcher();
                    }

                    if (otaUpdateSubscription == null) {
                        otaUpdateSubscription =
                                hub.sendOtaToHubAndUpdate(otaInfo.getFile(), otaInfo.getFileVersion(),
                                    otaInfo.getFileBranch(), otaInfo.getForcedUpdate())
                                    .subscribe(otaUpdateState -> {
                                        // On success the listener gets final progress, and all
                                        // streams are released before the completion timer starts.
                                        // The outcome is then saved with a timestamp, and
                                        // PROGRESS_WITHOUT_HUB_REBOOT is stored as the last
                                        // completed progress state.
                                        if (otaUpdateState.getResult().isSuccessful()) {
                                            Timber.d("Update was successful");
                                            if (otaProgressListener != null) {
                                                otaProgressListener.onProgressUpdated(otaUpdateState.getProgress(), otaUpdateState.getProgressStateIdx());
                                            }
                                            unsubscribeFromSubs();
                                            startProgressCompletionTimer();
                                            saveLastOtaInfoToPreferences(otaInfo, RESULT_OTA_SUCCESS);
                                            OtaProgressManager.getSharedInstance(context).setLastCompletedProgressState(OtaProgressManager.PROGRESS_WITHOUT_HUB_REBOOT);
                                        } else {
                                            Timber.d("Update failed with result: %s", otaUpdateState.getResult().toString());
                                            if (otaProgressListener != null) {
                                                otaProgressListener.onError(otaUpdateState.getResult());
                                            }
                                            handleOtaError(otaUpdateState.getResult());
                                        }
                                    }, throwable -> {
                                        Timber.e(throwable, "Something went wrong while updating hub.");
                                        if (otaProgressListener != null) {
                                            otaProgressListener.onError(Result.createWithThrowable(throwable));
                                        }
                                        handleOtaError(Result.createWithThrowable(throwable));
                                    });
                    }
                }, throwable -> {
                    Timber.e(throwable, "Error in startOtaUpdate");
                    if (otaProgressListener != null) {
                        otaProgressListener.onError(Result.createWithThrowable(throwable));
                    }
                    handleOtaError(Result.createWithThrowable(throwable));
                });
    }

    /**
     * Guarded by its field, so only one timer stream exists at a time. Both its error handler and
     * its completion handler end with onProgressComplete followed by reset.
     */
    private void startProgressCompletionTimer() {
        // Advances the remaining progress on a timer until completion
        if (otaProgressCompletionSubscription == null) {
            Timber.d("Completing progress...");
            otaProgressCompletionSubscription = OtaProgressManager.getSharedInstance(context).updateProgressByTimer()
                    .subscribe(state -> {
                        if (otaProgressListener != null) {
                            otaProgressListener.onProgressUpdated(state.getProgress(), state.getProgressStateIdx());
                        }
                    }, throwable -> {
                        Timber.d("Failed to complete progress.");
                        if (otaProgressListener != null) {
                            otaProgressListener.onProgressComplete();
                        }
                        // As in the completion path below, reset() clears the subscriptions and
                        // OtaProgressManager state and drops the listener after it is told the
                        // OTA is complete.
                        reset();
                    }, () -> {
                        Timber.d("Update complete!");
                        if (otaProgressListener != null) {
                            otaProgressListener.onProgressComplete();
                        }
                        reset();
                    });
        }
    }

    /**
     * Releases the hub send, the progress watch, the download watch and the completion timer,
     * storing RxUtil.safeUnSubscribe's return in each field.
     */
    private void unsubscribeFromSubs() {
        otaUpdateSubscription = RxUtil.safeUnSubscribe(otaUpdateSubscription);
        otaProgressWatcherSubscription = RxUtil.safeUnSubscribe(otaProgressWatcherSubscription);
        otaDownloadProgressSubscription = RxUtil.safeUnSubscribe(otaDownloadProgressSubscription);
        otaProgressCompletionSubscription = RxUtil.safeUnSubscribe(otaProgressCompletionSubscription);
    }

    /**
     * Resets first, then saves the outcome along with the branch and version of the OTA that
     * failed. A Result without a thriftError is saved as RESULT_OTA_FAILURE (-1); otherwise the
     * thrift error's value is saved. Because reset drops the listener, callers must notify it
     * before calling this.
     */
    private void handleOtaError(Result result) {
        Timber.d("handleOtaError: %s", result.toString());
        reset();
        int resultCode = (result.thriftError == null) ? RESULT_OTA_FAILURE : result.thriftError.getValue();
        saveLastOtaInfoToPreferences(otaInfo, resultCode);
    }

    /**
     * Leaves the manager idle: streams released, listener removed, and shared progress state
     * reset. otaInfo keeps its values.
     */
    private void reset() {
        Timber.d("reset");
        unsubscribeFromSubs();
        setOtaProgressListener(null);
        OtaProgressManager.getSharedInstance(context).reset();
    }

    /**
     * Saves the branch and version from otaInfo, the result code, and the current wall-clock time
     * in milliseconds.
     */
    private void saveLastOtaInfoToPreferences(OtaInfo otaInfo, int result) {
        PreferencesManager pm = PreferencesManager.getInstance(context);
        pm.setLastOtaInfo(otaInfo.getFileBranch(), otaInfo.getFileVersion(), result, System.currentTimeMillis());
    }

    /**
     * Returns the OtaBuild from the success record. It returns null when the file is missing or
     * unreadable or holds an unknown class; such failures are only logged.
     */
    public static OtaBuild getPreviousDownloadInfo(Context context) {
        OtaBuild oldBuildInfo = null;
        try {
            FileInputStream fileInputStream =
                    context.openFileInput(BUILD_FILE_DOWNLOAD_SUCCESS);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            oldBuildInfo = (OtaBuild) objectInputStream.readObject();
            objectInputStream.close();
            fileInputStream.close();
        } catch (IOException | ClassNotFoundException e ) {
            Timber.w("Failed to get previous successful OTA download info from file: %s. Error: %s", BUILD_FILE_DOWNLOAD_SUCCESS, e.getMessage());
        }
        return oldBuildInfo;
    }

    /**
     * Deletes the old downloaded build. This method should be called before you promote the
     * current download
     */
    public static void cleanup(OtaBuild oldBuildInfo, Context context) {
        // Deletes the file named by the record's binary filename inside the OTA folder. A null
        // record, an unreachable folder or an absent file deletes nothing.
        if (oldBuildInfo != null) {
            String otaFolderPath = getOtaFolder(context);
            if (otaFolderPath != null) {
                File oldOtaFile = new File(otaFolderPath, oldBuildInfo.getBinaryFilename());
                if (oldOtaFile.exists()) {
                    Timber.d("Deleting old OTA file: %s", oldOtaFile.getPath());
                    oldOtaFile.delete();
                } else {
                    Timber.d("Couldn't find old OTA file for cleanup: %s", oldOtaFile.getPath());
                }
            }
        } else {
            Timber.w("Got null OtaBuild info for cleanup.");
        }
    }

    /**
     * Works like getPreviousDownloadInfo but reads the attempt record written by
     * saveCurrentDownloadAttemptInfo.
     */
    public static OtaBuild getCurrentDownloadAttemptInfo(Context context) {
        OtaBuild newBuildInfo = null;
        try {
            FileInputStream fileInputStream =
                    context.openFileInput(BUILD_FILE_DOWNLOAD_ATTEMPT);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            newBuildInfo = (OtaBuild) objectInputStream.readObject();
            objectInputStream.close();
            fileInputStream.close();
        } catch (IOException | ClassNotFoundException e ) {
            Timber.w("Failed to get current OTA download attempt info from file: %s. Error: %s", BUILD_FILE_DOWNLOAD_ATTEMPT, e.getMessage());
        }
        return newBuildInfo;
    }

    public static void saveCurrentDownloadAttemptInfo(Context context,
                                                      OtaBuild otaBuild) {
        // Overwrites the attempt record; promoteDownload later copies it into the success record
        // once the file is known to be on disk. An IOException is only logged.
        try {
            FileOutputStream fileOutputStream =
                    context.openFileOutput(BUILD_FILE_DOWNLOAD_ATTEMPT,
                            Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(otaBuild);
            objectOutputStream.close();
            fileOutputStream.close();

            Timber.d("Persisted OTA download info into file %s for version %s", BUILD_FILE_DOWNLOAD_ATTEMPT, otaBuild.getNumber());
        } catch (IOException ioe) {
            Timber.e("Failed to persist OTA download info into file: %s. Error: %s", BUILD_FILE_DOWNLOAD_ATTEMPT, ioe.getMessage());
        }
    }

    /**
     * Writes the given build as the success record, replacing the previous one; a null build
     * leaves the record untouched. Callers in this class pass the attempt record, which is how an
     * attempt becomes the last good download.
     */
    public static void promoteDownload(OtaBuild newBuildInfo, Context context) {
        if (newBuildInfo != null) {
            try {
                FileOutputStream fileOutputStream =
                        context.openFileOutput(BUILD_FILE_DOWNLOAD_SUCCESS,
                                Context.MODE_PRIVATE);
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(newBuildInfo);
                objectOutputStream.close();
                fileOutputStream.close();
                Timber.d("Promoted OTA download info from file: %s to %s for version %s", BUILD_FILE_DOWNLOAD_ATTEMPT, BUILD_FILE_DOWNLOAD_SUCCESS, newBuildInfo.getNumber());
            } catch (IOException ioe) {
                Timber.e("Failed to promote OTA download info from file: %s to %s. Error: %s", BUILD_FILE_DOWNLOAD_ATTEMPT, BUILD_FILE_DOWNLOAD_SUCCESS, ioe.getMessage());
            }
        } else {
            Timber.w("Got null OtaBuild info to promote.");
        }
    }

    /**
     * Deletes every file in the OTA folder and the success record, leaving the attempt record in
     * place. Nothing happens when the folder is unreachable.
     */
    public static void deleteOtaDownloads(Context context) {
        String otaFolderPath = getOtaFolder(context);
        if (otaFolderPath != null) {
            File folder = new File(otaFolderPath);
            for (File child : folder.listFiles()) {
                child.delete();
            }
            File file = new File(context.getFilesDir(), BUILD_FILE_DOWNLOAD_SUCCESS);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Emits one compatibility code per primary-hub emission. It fetches the hub's firmware info
     * and passes its branch, number and minimum compatible number, with the app's branch, number
     * and minimum firmware number, to CompatibilityManager.
     */
    public Observable<Integer> checkVersion() {
        return HubManager.getSharedInstance(context)
                .getPrimaryHub()
                .flatMap(hub -> hub.getHubInfo())
                .map(hubInfo -> {
                    Timber.d("HUB CHECK - hub version: " + hubInfo.hubFwVersion.number + ", " + hubInfo.hubFwVersion.branch);
                    AppVersion appVersion = AppVersion.getSharedInstance(context);
                    Timber.d("HUB CHECK - app min fw version: " + appVersion.getMinFwNumber() + ", branch: " + appVersion.getBranch());

                    return CompatibilityManager.checkCompatibility(context,
                            appVersion.getBranch(),
                            appVersion.getNumber(),
                            appVersion.getMinFwNumber(),
                            hubInfo.hubFwVersion.branch,
                            hubInfo.hubFwVersion.number,
                            hubInfo.hubFwVersion.minimumCompatibleNumber);
                });
    }

    /**
     * Mutable description of the current update: which build file to send, where it came from, its
     * version and branch, and whether it is forced. Defaults mark an unset build with fileVersion
     * -1 and empty strings, and isForcedUpdate starts true.
     */
    public static class OtaInfo {

        // Type of update requested for hub
        @OtaType
        private int type = OtaManager.COMPAT_OTA;
        private File file = null;
        private String fileName = "";
        private String url = "";
        private String localFilePath = "";
        private int fileVersion = -1;
        private String fileBranch = "";
        private boolean isForcedUpdate = true;

        /**
         * Private, so the only instance is the one OtaManager creates.
         */
        private OtaInfo() {
        }

        /**
         * Sets the five file fields together. type, url and isForcedUpdate keep their values.
         */
        public void setOtaFileProperties(File file, String fileName, String localFilePath,
                                          int fileVersion, String fileBranch) {
            this.file = file;
            this.fileName = fileName;
            this.localFilePath = localFilePath;
            this.fileVersion = fileVersion;
            this.fileBranch = fileBranch;
        }

        /**
         * Used by startOtaUpdate's log line to show every field.
         */
        @Override
        public String toString() {
            return "OtaInfo{" +
                    "type=" + type +
                    ", file=" + file +
                    ", fileName='" + fileName + '\'' +
                    ", url='" + url + '\'' +
                    ", localFilePath='" + localFilePath + '\'' +
                    ", fileVersion=" + fileVersion +
                    ", fileBranch='" + fileBranch + '\'' +
                    ", isForcedUpdate=" + isForcedUpdate +
                    '}';
        }

        /**
         * startOtaUpdate reads this flag to decide whether to start the progress watcher, and
         * passes it to the hub as the forced flag.
         */
        public void setForcedOta(boolean forcedOta) {
            isForcedUpdate = forcedOta;
        }

        public boolean getForcedUpdate() {
            return isForcedUpdate;
        }

        public void setType(int type) {
            this.type = type;
        }

        @OtaType
        public int getType() {
            return type;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }

        public void setLocalFilePath(String localFilePath) {
            this.localFilePath = localFilePath;
        }

        public String getLocalFilePath() {
            return localFilePath;
        }

        public void setFileVersion(int fileVersion) {
            this.fileVersion = fileVersion;
        }

        public int getFileVersion() {
            return fileVersion;
        }

        public void setFileBranch(String fileBranch) {
            this.fileBranch = fileBranch;
        }

        public String getFileBranch() {
            return fileBranch;
        }
    }
}
