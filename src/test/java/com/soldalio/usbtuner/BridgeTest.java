/*
 * Exercises the Bridge singleton against a TunerDevice in the order the engine uses: Init, Tune,
 * StartTSData, ReadData, StopTSData. DeInit runs after every test so the next one starts detached.
 * Signal values come from a background thread, so await reads data while it polls.
 */
package com.soldalio.usbtuner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.ly.sbtvd.D203player.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.IntSupplier;

import stubs.tuner.Air;
import stubs.tuner.ShadowBridge;
import stubs.tuner.TunerDevice;

/** Bridge against the stand-in tuner, called as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Bridge.getBridge returns the same object in every test, which is why the after-test DeInit
     * matters.
     */
    private final Bridge bridge = Bridge.getBridge();
    private final Context app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);

    @After
    public void deInit() {
        bridge.DeInit();
    }

    private boolean init() {
        return bridge.Init(usb, app, 0, 0);
    }

    /** Waits up to 7 s (the signal thread asks every 5 s) for the value, reading data meanwhile as the engine does. */
    private int await(IntSupplier value, int expected) throws InterruptedException {
        // Up to 700 × 10 ms = 7 s. It returns the last value so the caller's assertion shows what
        // was read.
        for (int i = 0; i < 700 && value.getAsInt() != expected; i++) {
            bridge.ReadData();
            Thread.sleep(10);
        }
        return value.getAsInt();
    }

    @Test
    public void initDownloadsTheFirmwareToThePluggedInTuner() throws Exception {
        TunerDevice.unplug();
        assertFalse(init());
        TunerDevice device = TunerDevice.plugIn();
        assertTrue(init());
        byte[] file = app.getResources().openRawResource(R.raw.sms2230_isdbt).readAllBytes();
        // The device must have received the raw firmware file minus its first 12 bytes.
        assertArrayEquals(Arrays.copyOfRange(file, 12, file.length), device.firmware.toByteArray());
        assertTrue(device.running);
        assertTrue(bridge.DeInit());
        // After DeInit, the bridge can be initialised again.
        assertTrue(init());
    }

    @Test
    public void detachOrAFailedInitReleasesTheTuner() throws Exception {
        TunerDevice.plugIn();
        assertTrue(init());
        TunerDevice.unplug();
        bridge.SetDetach();
        // A detach clears the shadowed bridge reference.
        assertNull(ShadowBridge.bridge);

        // the stick is pulled while its firmware starts, so the next init command fails
        TunerDevice device = TunerDevice.plugIn();
        Thread pull = new Thread(() -> {
            for (boolean running = false; !running; ) {
                // Reading running under the device's lock makes the other thread's change visible,
                // so the loop ends.
                synchronized (device) {
                    running = device.running;
                }
            }
            TunerDevice.unplug();
        });
        pull.start();
        assertFalse(init());
        pull.join();
        assertFalse(bridge.IsAttached());
        assertFalse(bridge.isInitializing());
        TunerDevice.plugIn();
        // A failed init leaves the bridge neither attached nor initialising, so a later plug-in
        // and init succeed.
        assertTrue(init());
    }

    @Test
    public void tuneLocksOnAListedFrequencyAndReadDataReturnsItsBlock() throws Exception {
        TunerDevice.plugIn();
        assertTrue(init());
        // 491143 is not in the listed frequencies, so the tune fails, and data cannot start
        // without a lock.
        assertFalse(bridge.Tune(491143, 6000, 0));
        assertFalse(bridge.StartTSData());
        assertTrue(bridge.Tune(473143, 6000, 0));
        assertTrue(bridge.StartTSData());
        int data = bridge.ReadData();
        for (int i = 0; i < 200 && data == -1; i++) {
            Thread.sleep(10);
            data = bridge.ReadData();
        }
        // ReadData packs a buffer index in the low 8 bits and a length above them. For example,
        // 0x1003 means buffer 3 and length 16, giving 8 bytes of text from offset 12.
        String block = new String(ShadowBridge.buffers[data & 0xFF].array(), 12, (data >> 8) - 8, UTF_8);
        assertEquals(Air.blocks().get(473143), block);

        assertTrue(bridge.StopTSData());
        Thread.sleep(200);
        // Blocks already queued are drained first. After a pause, no more data may come.
        while (bridge.ReadData() != -1) {
        }
        Thread.sleep(200);
        assertEquals(-1, bridge.ReadData());

        app.sendBroadcast(new Intent("com.soldalio.enterbackground"));
        shadowOf(Looper.getMainLooper()).idle();
        // The enter-background broadcast drops the lock.
        assertFalse(bridge.CheckLock());
    }

    @Test
    public void signalQualityFollowsTheLevel() throws Exception {
        TunerDevice.plugIn();
        assertTrue(init());
        assertTrue(bridge.Tune(473143, 6000, 0)); // level 86
        assertTrue(bridge.StartTSData());
        assertEquals(100, await(bridge::GetSignalQuality, 100));
        assertEquals(21, bridge.GetSnr());
        assertEquals(5, bridge.GetBer());
        assertTrue(bridge.Tune(485143, 6000, 0)); // level 25: weak, and its BER over the limit costs 20
        // Strength 20 at level 25 drives the quality to 0.
        assertEquals(20, await(bridge::GetStrength, 20));
        assertEquals(0, bridge.GetSignalQuality());
    }
}
