/*
 * Keeps one lazily opened Thrift connection to the hub for each of five services (infod, acceld,
 * pigeon/OTA, rsmd, video) and runs caller-supplied RxJava tasks against it. Each service has its
 * own single-thread scheduler, where its cached connection is checked, opened and handed on. Each
 * send*Task method chains get, then flatMap(task), then doOnError(close), so any failure drops the
 * cached connection and the next call opens a fresh socket. The socket timeout is reset on every
 * get. Infod alone retries its connect and shares one in-flight attempt among concurrent callers,
 * and close() queues every service's close onto that service's own thread.
 */
package com.ralrotor.firemarshal.hub;

import android.content.Context;

import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.av.ThriftStreamSource;
import com.ralrotor.firemarshal.thrift.BoundTSocket;
import com.ralrotor.firemarshal.thrift.TSafeBinaryProtocol;
import com.ralrotor.firemarshal.thrift.generated.acceld.Acceld;
import com.ralrotor.firemarshal.thrift.generated.common.Host;
import com.ralrotor.firemarshal.thrift.generated.infod.Infod;
import com.ralrotor.firemarshal.thrift.generated.ota.Hub;
import com.ralrotor.firemarshal.thrift.generated.rsmd.Control;
import com.ralrotor.firemarshal.thrift.generated.video.VideoSource;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransportException;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * A process-wide holder of hub connections: each connection stays open across calls until an error
 * or close() nulls its field.
 */
public class HubClientManager {
    private static final boolean VERBOSE = false;

    private static HubClientManager instance;

    /**
     * The context is used only when the instance is first created; later calls return the existing
     * instance and ignore their argument.
     */
    public static HubClientManager getSharedInstance(final Context context) {
        if(instance == null) {
            instance = new HubClientManager(context);
        }
        return instance;
    }

    /**
     * Defaults in milliseconds, applied with setSocketTimeout each time a connection is handed
     * out: 10 s for control services and 25 s for video.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT_MS = 10000;
    private static final int DEFAULT_VIDEO_SOCKET_TIMEOUT_MS = 25000;
    /**
     * Every scheduler wraps one thread, so the null check and open for a service run one
     * subscription at a time. Two callers therefore cannot both see no connection and open two
     * sockets.
     */
    private static final Scheduler infodScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
    private static final Scheduler acceldScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
    private static final Scheduler pigeonScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
    private static final Scheduler rsmdScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
    private static final Scheduler videoScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
    /**
     * Pairs a generated client with the socket beneath it so the close method can shut the socket
     * and forget both together.
     */
    private static class InfodConnectionInfo {
        final Infod.Client client;
        final BoundTSocket transport;

        InfodConnectionInfo(final Infod.Client client, final BoundTSocket transport) {
            this.client = client;
            this.transport = transport;
        }
    }
    private static class AcceldConnectionInfo {
        final Acceld.Client client;
        final BoundTSocket transport;

        AcceldConnectionInfo(final Acceld.Client client, final BoundTSocket transport) {
            this.client = client;
            this.transport = transport;
        }
    }

    private static class RsmdConnectionInfo {
        final Control.Client client;
        final BoundTSocket transport;

        RsmdConnectionInfo(final Control.Client client, final BoundTSocket transport) {
            this.client = client;
            this.transport = transport;
        }
    }

    /**
     * Besides the client, carries the phone-side address (phone IP and ThriftStreamSource.PORT)
     * that video tasks pass to the hub.
     */
    static class VideoConnectionInfo {
        final VideoSource.Client client;
        final BoundTSocket transport;
        final Host host;

        VideoConnectionInfo(
                final Host host,
                final VideoSource.Client client,
                final BoundTSocket transport) {
            this.client = client;
            this.transport = transport;
            this.host = host;
        }
    }



    /**
     * Carries the phone-side address for OTA transfers (phone IP and OtaFileServer.PORT) and the
     * file server, which closePigeonClient stops along with the socket.
     */
    static class PigeonConnectionInfo {
        final Host host;
        final Hub.Client client;
        final OtaFileServer server;
        final BoundTSocket transport;

        PigeonConnectionInfo(final Host host, final Hub.Client client, final OtaFileServer server, final BoundTSocket transport) {
            this.host = host;
            this.client = client;
            this.server = server;
            this.transport = transport;
        }
    }

    /**
     * A null field means the service has no open connection; the get methods open one on demand,
     * and the close methods reset it to null.
     */
    private InfodConnectionInfo infodConnectionInfo;
    /**
     * Non-null only while an infod connect attempt is running, so concurrent callers join that
     * attempt instead of starting their own.
     */
    private Observable<Infod.Client> infodClientConnectingObservable;
    private AcceldConnectionInfo acceldConnectionInfo;
    private PigeonConnectionInfo pigeonConnectionInfo;
    private RsmdConnectionInfo rsmdConnectionInfo;
    private VideoConnectionInfo videoConnectionInfo;
    private HubWifiManager hubWifiManager;

    private HubClientManager(final Context context) {
        hubWifiManager = HubWifiManager.getSharedInstance(context);
    }

    <T> Observable<T> sendInfodClientTask(final int socketTimeoutMs, final Func1<Infod.Client, Observable<T>> task) {
        // An error from either the connect or the task closes the infod connection, so the next
        // task reconnects rather than reusing a possibly broken socket.
        return getInfodClient(socketTimeoutMs)
                .flatMap(task)
                .doOnError(throwable -> closeInfodClient());
    }

    <T> Observable<T> sendInfodClientTask(final Func1<Infod.Client, Observable<T>> task) {
        // Uses the 10 s default timeout.
        return sendInfodClientTask(DEFAULT_SOCKET_TIMEOUT_MS, task);
    }

    @SuppressWarnings("all")
    private Observable<Infod.Client> getInfodClient(final int socketTimeoutMs) {
        // While a connect is in flight, every caller gets the same observable and its
        // socketTimeoutMs argument is ignored. The field is read once: the infod thread clears it.
        Observable<Infod.Client> connecting = infodClientConnectingObservable;
        if (connecting != null) {
            return orAgain(connecting, socketTimeoutMs);
        }

        // The loop runs while the attempt count is at most 5, which allows 6 opens (counts 0 to
        // 5), matching the retryLimit + 1 in the error log.
        final int retryLimit = 5;
        // Each failure sleeps count × 250 ms: 250, 500, … up to 1500 ms after the sixth failure,
        // for 5250 ms in total before giving up.
        final long SLEEP_MULTIPLIER = 250l;

        // defer builds a fresh attempt counter for each new connect, so a later attempt starts
        // again from zero.
        connecting =
                Observable.defer(() -> Observable.just(new AtomicInteger(0)))
                .observeOn(infodScheduler)
                .flatMap((retryAttempt) -> {
                    // retry in place, sleeping a little longer after each failed attempt
                    Exception cause = null;
                    // If a connection is already open, the loop is skipped and the cached client
                    // is returned straight away.
                    while(infodConnectionInfo == null && retryAttempt.get() <= retryLimit) {
                        Timber.d("Opening Infod client");
                        BoundTSocket transport = new BoundTSocket(
                                HubLogManager.host,
                                19896,
                                hubWifiManager.getWifiNetwork());

                        try {
                            TProtocol protocol = new TSafeBinaryProtocol(transport);
                            transport.open();
                            Infod.Client client = new Infod.Client.Factory().getClient(protocol);
                            infodConnectionInfo = new InfodConnectionInfo(client, transport);
                        } catch (TTransportException e) {
                            cause = e;
                            // Warns only when another try will follow; after the sixth failure the
                            // count becomes 6, which exceeds 5, and the warning is skipped.
                            if (retryAttempt.incrementAndGet() <= retryLimit) {
                                Timber.w("Failed to open infod client. Waiting and retrying with attempt %d/%d. %s",
                                        retryAttempt.get(), retryLimit, e.getMessage());
                            }
                            closeInfodClient();
                            try {
                                Thread.sleep(retryAttempt.get() * SLEEP_MULTIPLIER);
                            } catch (InterruptedException e1) {
                                Timber.w("Retry sleep interrupted");
                            }
                        }
                    }
                    if (infodConnectionInfo == null) {
                        return cause == null ? Observable.error(new Exception()) : Observable.error(cause);
                    }
                    // The timeout comes from the caller that started this attempt; callers that
                    // joined it get that same value.
                    infodConnectionInfo.transport.setSocketTimeout(socketTimeoutMs);
                    return Observable.just(infodConnectionInfo.client);
                })
                .doOnError((throwable -> {
                    Timber.e("Failed to open infod client after %s tries", retryLimit + 1);
                    // Clearing the field on failure lets the next caller start a fresh attempt
                    // instead of joining a failed one.
                    infodClientConnectingObservable = null;
                }))
                .doOnNext((client) -> infodClientConnectingObservable = null)
                .share();
        // The field is published before the first subscription, so any caller arriving from now on
        // joins this attempt.
        infodClientConnectingObservable = connecting;

        return orAgain(connecting, socketTimeoutMs);
    }

    /**
     * A caller that subscribes to the shared attempt just after it emitted sees only its
     * completion; it then asks again, and finds the connection open.
     */
    private Observable<Infod.Client> orAgain(Observable<Infod.Client> connecting, final int socketTimeoutMs) {
        // defer postpones the new lookup until the shared attempt completes empty, when the field
        // has already been cleared and the connection is cached.
        return connecting.switchIfEmpty(Observable.defer(() -> getInfodClient(socketTimeoutMs)));
    }

    <T> Observable<T> sendAcceldClientTask(final Func1<Acceld.Client, Observable<T>> task) {
        // Works like the infod path but with a single connect attempt and no shared in-flight
        // observable.
        return getAcceldClient()
                .flatMap(task)
                .doOnError(throwable -> closeAcceldClient());
    }

    @SuppressWarnings("all")
    private Observable<Acceld.Client> getAcceldClient() {
        // The constant only starts the chain; observeOn moves the check-and-open onto the acceld
        // thread.
        return Observable.just(true)
                .observeOn(acceldScheduler)
                .flatMap((source) -> {
                    if (acceldConnectionInfo == null) {
                        Timber.d("Opening Acceld client");
                        BoundTSocket transport = new BoundTSocket(
                                HubLogManager.host,
                                16589,
                                hubWifiManager.getWifiNetwork());
                        try {
                            TProtocol protocol = new TSafeBinaryProtocol(transport);
                            transport.open();
                            Acceld.Client client = new Acceld.Client.Factory().getClient(protocol);
                            acceldConnectionInfo = new AcceldConnectionInfo(client, transport);
                        } catch (TTransportException e) {
                            Timber.e(e, "Failed to open acceld client");
                            closeAcceldClient();
                            return Observable.error(e);
                        }
                    }

                    // The timeout is always 30 s (three times the default) and cannot be set by
                    // callers.
                    acceldConnectionInfo.transport.setSocketTimeout(DEFAULT_SOCKET_TIMEOUT_MS * 3);
                    return Observable.just(acceldConnectionInfo.client);
                });
    }

    <T> Observable<T> sendPigeonClientTask(HubWifiManager.WiFiConnection wiFiConnection, final int socketTimeoutMs, final Func1<PigeonConnectionInfo, Observable<T>> task) {
        // Tasks receive the whole connection info, not just the client, so they can use the
        // phone-side host and the file server.
        return getPigeonClient(wiFiConnection, socketTimeoutMs)
                .flatMap(task)
                .doOnError(throwable -> closePigeonClient());
    }

    <T> Observable<T> sendOtaClientTask(HubWifiManager.WiFiConnection wiFiConnection, final Func1<PigeonConnectionInfo, Observable<T>> task) {
        // OTA tasks run over the pigeon connection with the 10 s default timeout.
        return sendPigeonClientTask(wiFiConnection, DEFAULT_SOCKET_TIMEOUT_MS, task);
    }

    @SuppressWarnings("all")
    private Observable<PigeonConnectionInfo> getPigeonClient(
            HubWifiManager.WiFiConnection wiFiConnection,
            final int socketTimeoutMs) {

        return Observable.just(true)
                .observeOn(pigeonScheduler)
                .flatMap((source) -> {
                    // wiFiConnection is read only while opening; later calls reuse the host built
                    // then, even if they pass a different connection.
                    if (pigeonConnectionInfo == null) {
                        Timber.d("Opening pigeon client");
                        String host = HubLogManager.host;
                        int port = 8281;
                        BoundTSocket transport = new BoundTSocket(
                                host,
                                port,
                                hubWifiManager.getWifiNetwork());
                        TProtocol protocol = new TSafeBinaryProtocol(transport);
                        OtaFileServer server = new OtaFileServer();
                        try {
                            transport.open();
                            Timber.d("opened hub transport for hub thrift client for OTA update at " + host + ":" + port);
                            Hub.Client client = new Hub.Client.Factory().getClient(protocol);
                            // The hub is told to reach the phone at this address, so the IP must
                            // be the phone's address on the hub's Wi-Fi network.
                            String phoneAddr = HubWifiManager.stringifyIpAddress(wiFiConnection.ipAddress);
                            Host pigeonHost = new Host(phoneAddr, OtaFileServer.PORT);
                            Timber.d("created host for OTA update at %s:%d", phoneAddr, OtaFileServer.PORT);
                            pigeonConnectionInfo = new PigeonConnectionInfo(pigeonHost, client, server, transport);
                        } catch (TTransportException e) {
                            Timber.e(e, "Failed to open pigeon client/server");
                            closePigeonClient();
                            // The error reaches the subscriber, and sendPigeonClientTask's
                            // doOnError then calls closePigeonClient again, which does nothing
                            // once the field is null.
                            return Observable.error(e);
                        }
                    }

                    pigeonConnectionInfo.transport.setSocketTimeout(socketTimeoutMs);
                    return Observable.just(pigeonConnectionInfo);
                });
    }

    <T> Observable<T> sendRsmdClientTask(final int socketTimeoutMs, final Func1<Control.Client, Observable<T>> task) {
        // Same pattern as infod: an error from the connect or the task closes the rsmd connection
        // so the next call reconnects.
        return getRsmdClient(socketTimeoutMs)
                .flatMap(task)
                .doOnError(throwable -> closeRsmdClient());
    }

    <T> Observable<T> sendRsmdClientTask(final Func1<Control.Client, Observable<T>> task) {
        return sendRsmdClientTask(DEFAULT_SOCKET_TIMEOUT_MS, task);
    }

    @SuppressWarnings("all")
    private Observable<Control.Client> getRsmdClient(final int socketTimeoutMs) {
        // The check-and-open runs on the rsmd thread, so concurrent rsmd calls do not open
        // duplicate sockets.
        return Observable.just(true)
                .observeOn(rsmdScheduler)
                .flatMap((source) -> {
                    if (rsmdConnectionInfo == null) {
                        Timber.d("Opening rsmd client");
                        BoundTSocket transport = new BoundTSocket(
                                HubLogManager.host,
                                14528,
                                hubWifiManager.getWifiNetwork());
                        try {
                            transport.open();
                            TProtocol protocol = new TSafeBinaryProtocol(transport);
                            Control.Client client = new Control.Client.Factory().getClient(protocol);
                            rsmdConnectionInfo = new RsmdConnectionInfo(client, transport);
                        } catch (TTransportException e) {
                            Timber.e(e, "Failed to open rsmd client");
                            closeRsmdClient();
                            return Observable.error(e);
                        }
                    }

                    // Each call sets the timeout again, so the value from the latest caller
                    // applies to the shared socket.
                    rsmdConnectionInfo.transport.setSocketTimeout(socketTimeoutMs);
                    return Observable.just(rsmdConnectionInfo.client);
                });
    }

    <T> Observable<T> sendVideoClientTask(HubWifiManager.WiFiConnection wiFiConnection, final int socketTimeoutMs, final Func1<VideoConnectionInfo, Observable<T>> task) {
        // An error from the connect or the task closes the video connection.
        return getVideoClient(wiFiConnection, socketTimeoutMs)
                .flatMap(task)
                .doOnError(throwable -> closeVideoClient());

    }

    <T> Observable<T> sendVideoClientTask(HubWifiManager.WiFiConnection wiFiConnection, final Func1<VideoConnectionInfo, Observable<T>> task) {
        // Video tasks default to the longer 25 s timeout.
        return sendVideoClientTask(wiFiConnection, DEFAULT_VIDEO_SOCKET_TIMEOUT_MS, task);
    }

    @SuppressWarnings("all")
    private Observable<VideoConnectionInfo> getVideoClient(
            HubWifiManager.WiFiConnection wiFiConnection,
            final int socketTimeoutMs) {

        return Observable.just(true)
                .observeOn(videoScheduler)
                .flatMap((source) -> {
                    // As with pigeon, wiFiConnection is used only on first open to build the
                    // phone-side video address.
                    if (videoConnectionInfo == null) {
                        Timber.d("Opening video client");
                        BoundTSocket transport = new BoundTSocket(
                                HubLogManager.host,
                                9500,
                                hubWifiManager.getWifiNetwork());
                        String host = HubWifiManager.stringifyIpAddress(wiFiConnection.ipAddress);
                        Timber.d("startStream with host %s:%d", host, ThriftStreamSource.PORT);
                        Host videoHost = new Host(host, ThriftStreamSource.PORT);
                        TProtocol protocol = new TSafeBinaryProtocol(transport);
                        VideoSource.Client client = new VideoSource.Client.Factory().getClient(protocol);
                        Timber.d("Opening VideoSource client videoSocket");

                        try {
                            transport.open();
                            Timber.d("Opened VideoSource client videoSocket");
                            videoConnectionInfo = new VideoConnectionInfo(videoHost, client, transport);
                        } catch (TTransportException e) {
                            Timber.e(e, "Failed to open video client");
                            closeVideoClient();
                            return Observable.error(e);
                        }
                    }

                    // The timeout is reapplied on every call, so a caller passing a different
                    // value changes it for later users of the same socket.
                    videoConnectionInfo.transport.setSocketTimeout(socketTimeoutMs);
                    return Observable.just(videoConnectionInfo);
                });
    }

    /**
     * Does nothing when no connection is cached. Afterwards the field is null, so the next
     * getInfodClient opens a new socket.
     */
    final void closeInfodClient() {
        Timber.d("closing infod client");
        if (infodConnectionInfo != null) {
            infodConnectionInfo.transport.close();
            infodConnectionInfo = null;
        }
    }

    final void closeAcceldClient() {
        Timber.d("closing acceld client");
        if (acceldConnectionInfo != null) {
            acceldConnectionInfo.transport.close();
            acceldConnectionInfo = null;
        }
    }

    /**
     * Closes the socket and stops the OTA file server before dropping the cached info.
     */
    final void closePigeonClient() {
        Timber.d("closing pigeon client");
        if (pigeonConnectionInfo != null) {
            pigeonConnectionInfo.transport.close();
            pigeonConnectionInfo.server.stop();
            pigeonConnectionInfo = null;
        }
    }

    final void closeRsmdClient() {
        Timber.d("closing rsmd client");
        if(rsmdConnectionInfo != null) {
            rsmdConnectionInfo.transport.close();
            rsmdConnectionInfo = null;
        }
    }

    /**
     * Once the field is null, the next video task reconnects and rebuilds the phone-side host from
     * its own wiFiConnection.
     */
    final void closeVideoClient() {
        Timber.d("closing video client");
        if(videoConnectionInfo != null) {
            videoConnectionInfo.transport.close();
            videoConnectionInfo = null;
        }
    }

    /**
     * Each close is queued on its service's thread, so it runs after work already queued there and
     * never overlaps an open on that thread. The method returns without waiting for the closes to
     * run.
     */
    protected void close() {
        infodScheduler.createWorker().schedule(this::closeInfodClient);
        acceldScheduler.createWorker().schedule(this::closeAcceldClient);
        pigeonScheduler.createWorker().schedule(this::closePigeonClient);
        rsmdScheduler.createWorker().schedule(this::closeRsmdClient);
        videoScheduler.createWorker().schedule(this::closeVideoClient);
        // Cleared at once rather than on the infod thread, so the next infod caller starts a new
        // attempt instead of joining one that is still running.
        infodClientConnectingObservable = null;
    }


}
