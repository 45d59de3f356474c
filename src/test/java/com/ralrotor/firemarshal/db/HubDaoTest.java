package com.ralrotor.firemarshal.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HubDaoTest {

    @Test
    public void addedHubIsFoundByMacAndBeaconAndDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        HubDao hubDao = DatabaseManager.getHubDao(context);

        long id = hubDao.addHub("AA:BB:CC:DD:EE:FF", "beacon-1", "hub-ssid", "secret").toBlocking().first();
        assertTrue(id > 0);

        Hub byMac = hubDao.getHubByBtleMac("AA:BB:CC:DD:EE:FF").toBlocking().first();
        assertEquals("beacon-1", byMac.getBeaconUuid());
        assertEquals("hub-ssid", byMac.getWifiSsid());
        assertEquals("secret", byMac.getWiFiPass());
        assertEquals(id, hubDao.getHubByBeaconUuid("beacon-1").toBlocking().first().getId());

        assertEquals(1, (int) hubDao.updateBtleMacForBeacon("beacon-1", "11:22:33:44:55:66").toBlocking().first());
        List<Hub> hubs = hubDao.getAllHubs().toBlocking().first();
        assertEquals(1, hubs.size());
        assertEquals("11:22:33:44:55:66", hubs.get(0).getBtleMac());

        assertEquals(1, (int) hubDao.deleteHubByBtleMac("11:22:33:44:55:66").toBlocking().first());
        assertTrue(hubDao.getAllHubs().toBlocking().first().isEmpty());
    }
}
