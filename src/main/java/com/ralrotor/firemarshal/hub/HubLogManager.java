/*
 * Keeps one shared connection to a hub logging service over two Thrift ports. The control client
 * on port 17143 lists or rolls log files, reads and sets per-ident configs and sets checkpoints.
 * The logger client on port 17144 uploads analytics rows queued in the local database. Each client
 * is opened lazily under its own lock and cached until close() drops it, and each failed control
 * call runs close() so the next request reconnects. Control RPCs run on a single-thread scheduler
 * and deliver results on the Android main thread. logAnalyticsToEscargot pairs the queued rows
 * with the logger client, sends each row, then deletes the rows that were sent.
 */
package com.ralrotor.firemarshal.hub;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralrotor.firemarshal.DataUtil;
import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.InstallationIdentifier;
import com.ralrotor.firemarshal.PreferencesManager;
import com.ralrotor.firemarshal.db.DatabaseManager;
import com.ralrotor.firemarshal.db.EscargotLogs;
import com.ralrotor.firemarshal.db.EscargotLogsDao;
import com.ralrotor.firemarshal.thrift.BoundTSocket;
import com.ralrotor.firemarshal.thrift.generated.analytics.AppIdentMetadata;
import com.ralrotor.firemarshal.thrift.generated.analytics.RearVisionUnavailable;
import com.ralrotor.firemarshal.thrift.generated.escargot.DataEscrowControl;
import com.ralrotor.firemarshal.thrift.generated.escargot.DataLogger;
import com.ralrotor.firemarshal.thrift.generated.escargot.IdentConfig;
import com.ralrotor.firemarshal.thrift.generated.escargot.LogArtifact;
import com.ralrotor.firemarshal.thrift.generated.escargot.Priority;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Implements the client connection to the Escargot service running on the hub device.
 *
 * This uses synchronous Thrift clients to make network calls, wrapped in Observables.
 *
 */
public class HubLogManager {

    /**
     * Used only to parse a stored JSON blob into a RearVisionUnavailable struct before it is
     * Thrift-encoded.
     */
    private static final Gson GSON = new Gson();
    /**
     * One serializer shared by all callers; encodeThriftObject locks on it so two serializations
     * never run through its internal buffer at once.
     */
    private static final TSerializer T_SERIALIZER = new TSerializer();

    private static final boolean VERBOSE = false;
    /**
     * Set on the first getSharedInstance call; after that the Context passed to later calls is
     * ignored.
     */
    private static HubLogManager hubLogManager;

    private Context context;
    /**
     * Source of the queued analytics rows; logAnalyticsToEscargot reads them through it and
     * deletes the ones it sent.
     */
    private EscargotLogsDao escargotLogsDao;
    /**
     * The static block below fills it with ALGO_FILES then CORE_DUMP_FILES.
     */
    public static final ArrayList<String> LARGE_IDENT_SPECS = new ArrayList<>(2);
    public static final String ALGO_FILES  = "algo";
    public static final String CORE_DUMP_FILES ="hub_coredump";

    static
    {
        HubLogManager.LARGE_IDENT_SPECS.add(ALGO_FILES);
        HubLogManager.LARGE_IDENT_SPECS.add(CORE_DUMP_FILES);
    }
    /**
     * The system property hub.host overrides the fixed default address, and it is read once when
     * the class loads.
     */
    public static final String host = System.getProperty("hub.host", "192.168.5.1");
    public static final int controlPort = 17143; //must match the hub port
    public static final int loggerControlPort = 17144; // must match the hub port

    /**
     * A single thread runs every control-port RPC, so the one synchronous control client is never
     * used by two threads at once.
     */
    private static final Scheduler controlPortScheduler = Schedulers
            .from(Executors.newSingleThreadExecutor());

    /**
     * A single thread runs every logger upload, so two upload batches never write through the
     * logger client at the same time.
     */
    private static final Scheduler loggerPortScheduler = Schedulers
            .from(Executors.newSingleThreadExecutor());

    /**
     * Null until the first successful open and again after close(); read and written only while
     * holding controlClientLock.
     */
    private DataEscrowControl.Client controlClient;
    private final Object controlClientLock = new Object();

    /**
     * Kept apart from the client so close() can shut the underlying connection.
     */
    private TSocket controlClientSocket;

    /**
     * Same life cycle as controlClient, but guarded by loggerClientLock.
     */
    private DataLogger.Client loggerClient;
    private final Object loggerClientLock = new Object();
    /**
     * Every logString and logData call uses this as its log name, and the ident metadata lists it
     * first in its spec.
     */
    private static final String LOG_FILE_NAME = "app_droid_analytics";
    private TSocket loggerClientSocket;

    /**
     * Starts empty; list() and roll() send it unchanged as the ident spec.
     */
    private ArrayList<String> identSpec = new ArrayList<>();
    /**
     * Artifact type sent with every getFiles request.
     */
    private com.ralrotor.firemarshal.thrift.generated.escargot.LogArtifact logArtifactType = com.ralrotor.firemarshal.thrift.generated.escargot.LogArtifact.LOG_PACKAGE_ZIP;
    /**
     * Singleton constructor
     */
    private HubLogManager(Context context) {
        // Only the application context is kept, so the long-lived singleton holds no Activity.
        this.context = context.getApplicationContext();
        this.escargotLogsDao = DatabaseManager.getEscargotLogsDao(context);
    }

    /**
     * Creates a singleton instance for the HubLogManager
     */
    public static HubLogManager getSharedInstance(Context context) {
        // Lazy creation: only the first call builds the instance, and later calls return it.
        if(hubLogManager == null) {
            hubLogManager = new HubLogManager(context);
        }
        return hubLogManager;
    }

    /**
     * Creates an observable which will will open a network connection (if needed) and pass down a
     * DataEscrowControl.Client.
     */
    private Observable<DataEscrowControl.Client> getControlClient() {
        Timber.d("getControlClient");
        // The dummy item plus observeOn moves the connect work off the subscriber's thread onto
        // the background scheduler.
        return Observable.just(true)
                .observeOn(com.ralrotor.firemarshal.rx.Schedulers.background)
                .flatMap(ignored -> {
                    // The lock makes the null check and the creation one step, so concurrent
                    // subscribers share one connection rather than each opening a socket.
                    synchronized (controlClientLock) {

                        if (null != controlClient) {
                            // There's an existing client, just pass it along
                            return Observable.just(controlClient);
                        }

                        // There's no existing client, so we need to create one.
                        HubWifiManager wifiManager = HubWifiManager.getSharedInstance(context);
                        // The socket is built with the network that HubWifiManager reports, then
                        // stored in the field so close() can shut it.
                        controlClientSocket =
                                new  BoundTSocket(host, controlPort, wifiManager.getWifiNetwork());
                        try {
                            Timber.d("Opening DataEscrowControl.Client Socket on port %d",
                                    controlPort);
                            controlClientSocket.open();

                            Timber.d("Opened DataEscrowControl.Client Socket");

                            // Framed transport with the binary protocol; the hub side must use the
                            // same framing and protocol or no call can be decoded.
                            TFramedTransport controlClientTransport = new TFramedTransport(
                                    controlClientSocket);
                            TBinaryProtocol controlClientProtocol = new TBinaryProtocol(
                                    controlClientTransport);
                            controlClient = new DataEscrowControl.Client.Factory()
                                    .getClient(controlClientProtocol);

                            return Observable.just(controlClient);
                        }
                        catch (TTransportException e) {
                            // If the open fails, the error goes downstream and controlClient stays
                            // null, so the next subscription tries to connect again.
                            return Observable.error(e);
                        }
                    }
                });
    }

    /**
     * Creates an observable which will will open a network connection (if needed) and pass down a
     * DataLogger.Client.
     */
    private Observable<DataLogger.Client> getLoggerClient() {

        Timber.d("getEscargotLoggerClient: loggerClient: " + loggerClient);

        return Observable.just(true)
                .observeOn(com.ralrotor.firemarshal.rx.Schedulers.background)
                .flatMap(ignored -> {
                    // Same check-and-create pattern as the control client, but this path also
                    // sends the session setup calls before it hands the client on.
                    synchronized (loggerClientLock) {

                        if (null != loggerClient) {
                            // There's an existing client, just pass it along
                            return Observable.just(loggerClient);
                        }

                        // There's no existing client, so we need to create one.
                        HubWifiManager wifiManager = HubWifiManager.getSharedInstance(context);
                        loggerClientSocket =
                                new  BoundTSocket(host, loggerControlPort, wifiManager.getWifiNetwork());
                        Timber.d("loggerClientSocket: " + loggerClientSocket);

                        try {
                            Timber.d("Opening DataLogger.Client Socket on port %d",
                                    loggerControlPort);
                            loggerClientSocket.open();

                            Timber.d("Opened DataLogger.Client Socket");

                            TFramedTransport loggerClientTransport = new TFramedTransport(
                                    loggerClientSocket);
                            TBinaryProtocol loggerClientProtocol = new TBinaryProtocol(
                                    loggerClientTransport);
                            loggerClient = new DataLogger.Client.Factory()
                                    .getClient(loggerClientProtocol);


                    /* Set up the sessionHostID and identMetadata for the session. */
                            loggerClient.setSessionHostID(InstallationIdentifier.getUuid(context));
                            // One timestamp serves both as the metadata time and as the instant
                            // for the UTC offset, so the two agree.
                            final long localTimeMs = System.currentTimeMillis();

                            // The ident spec sent with the metadata has two entries: the analytics
                            // log name and "magnetometer".
                            final List<String> identMetadataSpec = new ArrayList<String>();
                            identMetadataSpec.add(LOG_FILE_NAME);
                            identMetadataSpec.add("magnetometer");
                            // Type name sent next to the payload, naming the struct that the bytes
                            // hold.
                            final String identMetadataTypeStr =
                                    "firemarshal.analytics.ttypes.AppIdentMetadata";
                            final AppIdentMetadata identMetadata = new AppIdentMetadata();
                            identMetadata.setPlatform("droid");
                            identMetadata.setDevice_system_name(DataUtil.getAndroidName());
                            identMetadata.setDevice_system_version(Build.VERSION.RELEASE);
                            identMetadata.setDevice_model_identifier(
                                    Build.BRAND + ":" + Build.MODEL);
                            identMetadata.setApp_marketing_version("1.0");
                            identMetadata.setApp_logging_uuid(InstallationIdentifier.getUuid(context));

                        /* Get the Hub version. */
                            final PreferencesManager preferencesManager =
                                    PreferencesManager.getInstance(context);
                            // The hub firmware branch and number saved in preferences go into the
                            // app version fields.
                            final HubVersion hubVersion = preferencesManager.getHubFirmwareVersion();
                            identMetadata.setApp_version_branch(hubVersion.branch);
                            identMetadata.setApp_version_number(hubVersion.number);

                            final TimeZone timezone = TimeZone.getDefault();
                            // getOffset gives milliseconds at that instant, daylight saving
                            // included; dividing by 1000 gives seconds, so a zone five hours
                            // behind UTC gives -18000000 ms, which becomes -18000.
                            identMetadata.setApp_utc_offset(timezone.getOffset(localTimeMs) / 1000);

                            // Serialized to Thrift binary form by the shared, locked serializer.
                            final ByteBuffer identPayload = encodeThriftObject(identMetadata);

                            loggerClient.setIdentMetaData(
                                    localTimeMs, identMetadataSpec, identMetadataTypeStr,
                                    identPayload);

                            return Observable.just(loggerClient);
                        }
                        catch (TTransportException e) {
                            // TTransportException extends TException, so it must be caught first.
                            // Both branches send the failure downstream as an error.
                            return Observable.error(e);
                        } catch (TException te)
                        {
                            return Observable.error(te);
                        }
                    }
                });
    }

    /*  Close the client sockets and drop both clients; the next request opens new connections. */

    public void close()
    {
        Timber.d("closing client sockets");
        // Each client is cleared under its own lock, so a getter waiting on that lock finds null
        // afterwards and opens a fresh connection.
        synchronized (controlClientLock) {
                if(controlClientSocket != null) {
                    controlClientSocket.close();
                    controlClientSocket = null;
                }
                // The client is dropped even when no socket was stored, so the next request always
                // rebuilds it.
                controlClient = null;
        }
        synchronized (loggerClientLock) {
            if(loggerClientSocket != null) {
                loggerClientSocket.close();
                loggerClientSocket = null;
            }
            loggerClient = null;
        }
    }
    /**
     * Get the currently staged log files without rolling them.
     *
     * @return an observable emitting the list of available log files once they are available
     */
    public Observable<List<String>> list() {

        // Lists with the default spec held in the identSpec field.
        return list(identSpec);
    }

    /**
     * Get the log files without rolling them, with custom identSpec.
     *
     * @param identSpec What log files to get
     * @return An observable emitting the list of available log files once they are available
     */
    public Observable<List<String>> list(List<String> identSpec) {

        // doRoll false makes getFiles report what is staged without rolling.
        return getFiles(false, identSpec);
    }

    /**
     * Roll the currently staged log files and get them.
     *
     * @see #list()
     *
     * @return an observable emitting the list of available log files once they are available
     */
    public Observable<List<String>> roll() {

        // Rolls with the default spec held in the identSpec field.
        return roll(identSpec);
    }

    /**
     * Roll the log files and get them, with custom identSpec.
     *
     * @param identSpec What log files to get
     * @return An observable emitting the list of available log files once they are available
     */
    public Observable<List<String>> roll(List<String> identSpec) {

        // doRoll true asks the hub to roll the staged files as part of the same getFiles call.
        return getFiles(true, identSpec);
    }

    /**
     * Shared by list() and roll(). The connection is made on the background scheduler, the
     * blocking RPC runs on the control thread, and the result is delivered on the main thread.
     */
    private Observable<List<String>> getFiles(boolean doRoll, List<String> identSpec) {
        // Taken before connecting, so the elapsed time logged below includes any socket open.
        final long startTimeMs = System.currentTimeMillis();

        return getControlClient()
                .observeOn(controlPortScheduler)
                .flatMap(controlClient -> {

                    try {
                        Timber.d("Issuing DataEscrowControl.Client#getFiles");
                        // Blocking Thrift call; it holds the control thread until the hub answers
                        // or the transport fails.
                        List<String> files = controlClient.getFiles(identSpec,
                                        logArtifactType, doRoll);

                        Timber.d("%s %d log files (%s)", doRoll ? "rolled" : "listed", files.size(),
                                files);

                        Timber.d("%s files after %s ms",
                                doRoll ? "rolled" : "listed",
                                System.currentTimeMillis() - startTimeMs);

                        return Observable.just(files);
                    } catch (TException e) {

                        Timber.e(e, "Failed to list logs: %s", e.getMessage());

                        // Any RPC failure drops both cached connections, so the next call
                        // reconnects instead of reusing a transport in an unknown state.
                        close();
                        return Observable.error(e);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Set log configuration for a single ident
     */
    public Observable<Boolean> config(@NonNull String ident,
                                      @NonNull Priority priority,
                                      boolean includingThread,
                                      @NonNull Priority watchPriority) {
        // Builds one IdentConfig from the arguments and sends it as a one-element list.
        IdentConfig config = new IdentConfig(ident);
        config.setLogPriority(priority);
        config.setIncludeThread(includingThread);
        config.setWatchPriority(watchPriority);
        ArrayList<IdentConfig> configs = new ArrayList<>();
        configs.add(config);

        return getControlClient()
                .observeOn(controlPortScheduler)
                .flatMap(client -> {
                    try {
                        client.setConfigs(configs, false);
                        return Observable.just(true);
                    } catch (TException e) {
                        Timber.e(e, "Failed to set configs");

                        close();
                        return Observable.error(e);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Read back all configurations from Escargot
     */
    public Observable<List<IdentConfig>> getConfigs() {

        return getControlClient()
                .observeOn(controlPortScheduler)
                .flatMap(client -> {

                    try {
                        // The configs the hub returns are passed on as they are.
                        return Observable.just(client.getConfigs());
                    } catch (TException e) {
                        Timber.e("Failed to get identConfigs");

                        close();
                        return Observable.error(e);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Set a checkpoint in the logs
     */
    public Observable<Boolean> setCheckpoint() {
        return getControlClient()
                .observeOn(controlPortScheduler)
                .flatMap(client -> {
                    try {
                        // The checkpoint call sends no arguments, and success is reported as true.
                        client.checkpoint();
                        return Observable.just(true);
                    } catch (TException e) {
                        Timber.e(e, "Failed to set checkpoint");

                        close();
                        return Observable.error(e);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * A wrapper method that fetches the logs from the escargo db and sends it to escargot after successful
     * retrieval of getLoggerClient
     */

    public void logAnalyticsToEscargot()
    {

        // Each source is cut to its first item, so combineLatest emits one pair, the queued rows
        // plus a ready logger client, and only after both are ready. An error from either source
        // skips straight to the error handler below.
        Observable.combineLatest(this.escargotLogsDao.getAllEscargotLogs().first(),
                this.getLoggerClient().first(),(escargotlogs, loggerClient) -> new Pair(escargotlogs, loggerClient))
                .observeOn(loggerPortScheduler)
                .flatMap(escargotLogsAndLoggerClient -> {

                    // Holds only the ids of rows the hub accepted, so a failure partway deletes
                    // just those.
                    ArrayList<Integer> rowIds = new ArrayList<>();
                    List<EscargotLogs> escargotLogs =
                        (List<EscargotLogs>) escargotLogsAndLoggerClient.first;
                    DataLogger.Client  loggerClient =
                        (DataLogger.Client) escargotLogsAndLoggerClient.second;


                    Timber.d("Sending the following logs to escargot: \n");
                    // log to escargot
                    try  {

                        for (int i = 0; i < escargotLogs.size(); i++) {

                            long timestamp = escargotLogs.get(i).getTimestamp();
                            int priority = escargotLogs.get(i).getPriority();
                            // The tag comes from the message column and the body from the data
                            // blob column.
                            String tag = escargotLogs.get(i).getMessage();
                            String message = escargotLogs.get(i).getDataBlob();

                            Timber.d(escargotLogs.get(i).getId() + "\t" +
                                escargotLogs.get(i).getTimestamp() + "\t" +
                                Priority.findByValue(escargotLogs.get(i).getPriority())
                                + "\t" + escargotLogs.get(i).getMessage() + "\t" +
                                escargotLogs.get(i).getDataBlob());

                            // Three cases: a null or empty blob sends the tag as a plain string
                            // entry. A tag naming RearVisionUnavailable parses the blob as JSON
                            // and sends Thrift binary. Any other tag sends the blob as UTF-8 JSON
                            // bytes.
                            if (null == message || message.equals("")) {
                                // The stored timestamp is multiplied by 1000 before sending, so a
                                // stored 5 goes out as 5000.
                                loggerClient.logString((1000 * timestamp), LOG_FILE_NAME,
                                    Priority.findByValue(priority), tag);
                            } else if (tag.contains("firemarshal.analytics.ttypes.RearVisionUnavailable")) {
                                // Malformed JSON throws JsonParseException, which the catch below
                                // handles like a transport failure.
                                RearVisionUnavailable rearVisionUnavailable = GSON.fromJson(message, RearVisionUnavailable.class);

                                final ByteBuffer payload = encodeThriftObject(rearVisionUnavailable);
                                // A null payload means serialization failed. It is raised as a
                                // TException so this row is not counted as sent and the loop
                                // stops.
                                if (null == payload) {
                                    throw new TException("Failed to encode thrift payload for " + tag);
                                }
                                loggerClient.logData((1000 * timestamp), LOG_FILE_NAME,
                                    Priority.findByValue(priority),
                                    tag, payload,
                                    LogArtifact.THRIFT_BINARY_STRUCT);
                            } else {
                                final ByteBuffer payload = encodeString(escargotLogs.get(i).getDataBlob());
                                loggerClient.logData((1000 * timestamp), LOG_FILE_NAME,
                                    Priority.findByValue(priority),
                                    tag, payload, com.ralrotor.firemarshal.thrift.generated.escargot.LogArtifact.JSON);
                            }

                            // The id is added only after the send call returns, so a row whose
                            // send throws is kept.
                            rowIds.add(escargotLogs.get(i).getId());
                        }
                        return Observable.just(rowIds);
                    }
                    catch (TException | JsonParseException e)
                    {
                        // Rows sent before the failure are deleted so a later run does not send
                        // them twice, while the failed row and the rows after it stay queued.
                        Timber.e(e,"Failed to send logs to escargot");
                        // delete the logs that were already sent before the failure
                        escargotLogsDao.deleteLogs(rowIds);

                        return Observable.error(e);
                    }

                }).subscribe((rowIds) -> {
                    // if successful delete those logs from Escargot db
                    escargotLogsDao.deleteLogs(((ArrayList<Integer>) rowIds));
                    Timber.d("Successfully completed sending %s logs to escargot.",
                        ((ArrayList<Integer>) rowIds).size());
                },
                    customException -> {
                        Timber.e(customException, "Error fetching logs from DB or sending logs" +
                            " to hub");
                        // Closes both connections, so the next upload opens a new logger client
                        // and sends the session ID and ident metadata again.
                        close();
                    }
                );
    }

    /**
     * Convert a string to bytes using UTF-8 encoding; null if encoding fails.
     */
    private ByteBuffer encodeString(String message) {
        ByteBuffer messageBytes = null;
        // A new encoder is made on each call because a CharsetEncoder keeps state between uses and
        // must not be shared.
        CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
        try {
            // A null message makes wrap throw. That exception, and any coding error from encode,
            // is caught below, and the method then returns null.
            CharBuffer c = CharBuffer.wrap(message);
            messageBytes = encoder.encode(c);

        } catch (Exception e) {
            Timber.e(e, "Failed to encode string: %s", message);
        }

        return messageBytes;
    }

    /**
     * Convert a thrift object to bytes as binary representation of the object; null if serialization fails.
     */
    private ByteBuffer encodeThriftObject(TBase object) {
        ByteBuffer messageBytes = null;
        try {
            // Serialization and wrapping both happen under the lock; wrap uses the byte array that
            // serialize returned.
            synchronized (T_SERIALIZER) {
                byte[] buffer = T_SERIALIZER.serialize(object);
                messageBytes = ByteBuffer.wrap(buffer);
            }

        } catch (TException e) {
            // On failure the method returns null, and callers check that result themselves.
            Timber.e(e, "Failed to encode thrift object: %s", object);
        }

        return messageBytes;
    }
}
