/*
 * Checks the rules the app applies to engine events, by feeding event rows straight into
 * CiplContainer and reading what ISDBTClient and the container derive from them. Each test gets a
 * fresh client from client(), which clears the engine, installs a listener that records the last
 * event and the connected flag, and waits for the connection.
 */
package com.ly.sbtvd.D203player;

import android.os.Bundle;
import android.os.Parcel;

import com.ly.sbtvd.D203player.ISDBT.ISDBTClient;
import com.ly.sbtvd.D203player.ISDBT.ISDBTEvent;
import com.ly.sbtvd.D203player.cipl.CiplContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Launcher;

import static org.junit.Assert.*;

/** The rules the jobs rest on: how the app reads the engine's events and error replies. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    /**
     * Both fields are set by the listener in client().
     */
    private boolean connected;
    private ISDBTEvent last;

    private ISDBTClient client() throws InterruptedException {
        CiplContainer.deinitCipl();
        ISDBTClient client = new ISDBTClient(RuntimeEnvironment.getApplication());
        client.setEventListener(new ISDBTClient.OnEventListener() {
            public void onEvent(ISDBTClient c, ISDBTEvent e) {
                last = e;
            }

            public void onSubtitle(int[] pix, int w, int h, int i, boolean enable) {
            }

            public void onConnected(ISDBTClient c) {
                connected = true;
            }
        });
        client.connect();
        // Waits at most 100 × 20 ms = 2 s. It does not assert that the connection was made.
        for (int i = 0; i < 100 && !connected; i++) Launcher.idle(20);
        return client;
    }

    private static void event(String cells, String extra) {
        // The row has three parts: an empty first cell, the tab-separated event name and values,
        // and the extra text.
        CiplContainer.getInstance().eventCallback(new String[] {"", cells, extra});
    }

    @Test
    public void signalLevelsMapToQuality() throws Exception {
        ISDBTClient client = client();
        // Signal levels 0 to 5 map to quality 0, 30, 67, 90 and 100, and level 5 maps to -1.
        int[] quality = {0, 30, 67, 90, 100, -1};
        for (int level = 0; level <= 5; level++) {
            event("CIPL_TVC_SignalChanged\t0\t" + level, "");
            assertEquals(quality[level], client.getQuality());
        }
    }

    @Test
    public void initialEndWithNoTunerPendingReachesTheListener() throws Exception {
        client();
        // the event of a source that activateCurrentTuner reopened: no tuner is pending
        event("CIPL_TVC_InitialEnd\t0\t0", "");
        assertEquals("CIPL_TVC_InitialEnd", last.getEventName());
        // The event reaches the listener even though no tuner becomes current.
        assertNull(CiplContainer.getCurrentTuner());
    }

    @Test
    public void eventWithOneValueKeepsIt() throws Exception {
        client();
        event("CIPL_PGD_ServiceAdd\t3", "");
        assertEquals(3, last.value);
    }

    @Test
    public void countryBundleSurvivesAParcel() throws Exception {
        Parcel p = Parcel.obtain();
        p.writeBundle(client().getCountryInfo());
        p.setDataPosition(0);
        Bundle b = p.readBundle(getClass().getClassLoader());
        // The country list is Serializable, so it survives a Parcel round trip with all 11
        // entries.
        assertEquals(11, ((ISDBTClient.CountryInfoBundle) b.getSerializable("countries")).getmCountryList().size());
    }

    @Test
    public void streamTimeIsLocalTimeWithItsZoneOffset() throws Exception {
        ISDBTClient client = client();
        event("CIPL_TVC_StreamTimeGet", "2026/12/17 20:00:00\t-03:00:00");
        // The offset is in seconds: -03:00:00 becomes -10800. Local 20:00 on 2026/12/17 is 23:00
        // UTC, which gives 1797548400.
        assertEquals(-3 * 3600, CiplContainer.getInstance().getTimeOffset());
        assertEquals(1797548400, client.epg_get_utc_time());
        event("CIPL_TVC_StreamTimeGet", "2026/12/17 20:00:00\t-05:30:00");
        // The sign applies to the minutes too: -05:30 is -(5·3600 + 30·60) = -19800.
        assertEquals(-19800, CiplContainer.getInstance().getTimeOffset());
        event("CIPL_TVC_StreamTimeGet", "2026/12/17 20:00:00\t+05:30:00");
        assertEquals(19800, CiplContainer.getInstance().getTimeOffset());
    }
}
