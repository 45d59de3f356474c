package com.ralrotor.firemarshal.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.thrift.generated.common.Error;
import com.ralrotor.firemarshal.thrift.generated.escargot.IdentConfig;
import com.ralrotor.firemarshal.thrift.generated.escargot.Priority;
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import org.apache.thrift.TException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.functions.Func1;
import stubs.host.Radios;
import stubs.host.TestPhone;

/** One call of each Thrift client the app uses, through its own client managers, to the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.Wifi.class)
public class HubClientsTest {

    @BeforeClass
    public static void startHub() throws Exception {
        TestPhone.startHub();
    }

    @AfterClass
    public static void stopHub() {
        TestPhone.hub.stop();
    }

    interface Call<C, T> {
        T on(C client) throws TException;
    }

    private static <C, T> Func1<C, Observable<T>> call(Call<C, T> call) {
        return client -> {
            try {
                return Observable.just(call.on(client));
            } catch (TException e) {
                return Observable.error(e);
            }
        };
    }

    private final TestPhone phone = new TestPhone();

    /** Waits for the first item, letting the phone run (the managers hand results to its main looper). */
    private <T> T await(Observable<T> observable) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        observable.first().subscribe(result::set, result::set);
        assertTrue(phone.runUntil(() -> result.get() != null, 20000));
        if (result.get() instanceof Throwable) throw new AssertionError((Throwable) result.get());
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    @Test
    public void eachClientGetsItsAnswerFromTheHub() throws Exception {
        Context context = phone.app;
        HubWifiManager.getSharedInstance(context).start();
        HubWifiManager.WiFiConnection wifi = await(HubWifiManager.getSharedInstance(context)
                .connectToWpaSsid(TestPhone.hub.ssid, TestPhone.hub.password));
        HubClientManager clients = HubClientManager.getSharedInstance(context);

        assertTrue(await(clients.sendAcceldClientTask(call(c -> c.rsmTilt()))).isSetMean());
        assertTrue(await(clients.sendRsmdClientTask(call(c -> c.is_rsm_up()))));
        assertEquals(Error.BadParameters, await(clients.sendVideoClientTask(wifi,
                call(v -> v.client.configureStream(VideoStream.App, new FrameInfo())))));
        assertFalse(await(clients.sendOtaClientTask(wifi, call(o -> o.client.isOtaRunning()))));

        assertEquals(TestPhone.hub.serial, await(clients.sendInfodClientTask(call(c -> c.getSerialNumber()))));

        HubLogManager logs = HubLogManager.getSharedInstance(context);
        assertTrue(await(logs.config("app", Priority.ESC_INFO, false, Priority.ESC_ERROR)));
        List<IdentConfig> configs = await(logs.getConfigs());
        assertEquals("app", configs.get(0).ident);
    }
}
