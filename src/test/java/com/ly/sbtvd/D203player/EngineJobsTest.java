/*
 * Drives the app screen by screen against a TunerDevice that is plugged in before launch, and
 * checks each user-visible job. Each test starts from a cleared engine and a fresh launch, waits
 * until a tuner is current, and ends by tearing down every activity and unplugging. Steps go
 * through Launcher.step, and asynchronous results are awaited with until, which idles the main
 * looper. The scan and play helpers chain into each other: play first scans, then returns home and
 * reopens Live TV, which now lists the saved channels.
 */
package com.ly.sbtvd.D203player;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ly.sbtvd.D203player.Act.HomeAct;
import com.ly.sbtvd.D203player.Act.PlayerAct;
import com.ly.sbtvd.D203player.Act.ProgramAct;
import com.ly.sbtvd.D203player.Act.ScanAct;
import com.ly.sbtvd.D203player.cipl.Channel;
import com.ly.sbtvd.D203player.cipl.CiplContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import start.Launcher;
import stubs.tuner.Air;
import stubs.tuner.TunerDevice;

import static org.junit.Assert.*;

/** Every screen's job on the broadcast file, with the stand-in tuner plugged in before the app starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class EngineJobsTest {
    private final Launcher app = new Launcher();

    @Before
    public void start() throws Exception {
        // Clearing the engine first stops a tuner or saved state from an earlier test carrying
        // over. The device must be plugged in before launch so the app finds it at start-up.
        CiplContainer.deinitCipl();
        TunerDevice.plugIn();
        app.launch(null);
        until(() -> CiplContainer.getCurrentTuner() != null);
    }

    @After
    public void end() throws Exception {
        // Only the top activity is resumed, so only it is paused and stopped before being
        // destroyed. The activities below it are only destroyed.
        if (!app.stack.isEmpty()) app.stack.pop().pause().stop().destroy();
        while (!app.stack.isEmpty()) app.stack.pop().destroy();
        // The engine is cleared and the device unplugged so that the next test's start finds
        // neither.
        CiplContainer.deinitCipl();
        TunerDevice.unplug();
    }

    /**
     * Polls every 50 ms for up to 10 s while idling the app. It then asserts the condition once
     * more, so a timeout fails the test instead of letting it continue.
     */
    private static void until(BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !ok.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Launcher.idle(50);
        }
        assertTrue(ok.getAsBoolean());
    }

    private String text(String id) {
        // Looks up the view by its id name and returns its text as a String.
        return ((TextView) app.find(id)).getText().toString();
    }

    private String shown() {
        // Collects the texts of all views in the window. The assertions look for bracketed entries
        // such as [Japan].
        return Launcher.texts(app.window(), new StringBuilder()).toString();
    }

    private boolean image(String id, int res) {
        // Returns false when the view holds no BitmapDrawable. Otherwise it compares pixels with
        // the given resource as the top activity loads it.
        Drawable d = ((ImageView) app.find(id)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap()
                .sameAs(((BitmapDrawable) app.top().getDrawable(res)).getBitmap());
    }

    private static List<String> airServices() {
        List<String> names = new ArrayList<>();
        for (String block : Air.blocks().values()) {
            // The split is limited to 4 parts, so a name that contains spaces stays whole. For
            // example, "a b c TV Uno" yields "TV Uno". Names come in block order, which the scan
            // grid must match.
            for (String s : Air.values(block, "service")) names.add(s.split(" ", 4)[3]);
        }
        return names;
    }

    private void scan() throws Exception {
        app.step("tap Live TV");
        app.step("tap btnScan");
        // The scan is finished only when the progress text reads 100%.
        until(() -> text("tvPro").equals("Progress: 100%"));
    }

    private void play(String name) throws Exception {
        scan();
        // Returning home and reopening Live TV with channels now saved leads to the channel list
        // rather than the scan screen.
        app.step("back");
        app.step("tap Live TV");
        app.step("tap " + name);
        // The pause icon on ivPlay means playback is running.
        until(() -> image("ivPlay", R.drawable.ic_pause));
    }

    @Test
    public void tunerOpensOnStart() {
        assertTrue(CiplContainer.getCurrentTuner().isActivated());
        assertEquals("ISDB-T", CiplContainer.getCurrentTuner().getDeviceType());
    }

    @Test
    public void liveTvWithNothingSavedGoesToScanWithTheCountries() throws Exception {
        app.step("tap Live TV");
        assertTrue(app.top() instanceof ScanAct);
        // With no channels saved, Live TV opens the scan screen, and its country spinner holds 11
        // entries.
        assertEquals(11, ((AdapterView<?>) app.find("spCountry")).getCount());
    }

    @Test
    public void scanShowsProgressAndFindsTheBroadcastServices() throws Exception {
        scan();
        assertTrue(text("tvFreq").matches("Frequency: \\d+ kHz"));
        AdapterView<?> grid = (AdapterView<?>) app.find("gvProgram");
        List<String> found = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) found.add(((Channel) grid.getItemAtPosition(i)).getName());
        // The grid must list exactly the services found on air, in the same order.
        assertEquals(airServices(), found);
    }

    @Test
    public void cancelledScanStops() throws Exception {
        app.step("tap Live TV");
        // Taps go straight to Launcher here, so the cancel arrives while the scan is still
        // running.
        Launcher.tap(app.find("btnScan"));
        Launcher.tap(app.find("btnCanalScan"));
        Launcher.idle(1000);
        String progress = text("tvPro");
        Launcher.idle(1000);
        // If the progress text is the same after another second, the scan has stopped. The text
        // must not be 100%, so it stopped before finishing, and the scan button is shown again.
        assertEquals(progress, text("tvPro"));
        assertNotEquals("Progress: 100%", progress);
        assertTrue(app.find("btnScan").isShown());
    }

    @Test
    public void channelListFiltersAndOpensThePlayer() throws Exception {
        scan();
        app.step("back");
        app.step("tap Live TV");
        assertTrue(app.top() instanceof ProgramAct);
        app.step("type etName Cinco");
        // Filtering on "Cinco" leaves exactly one channel.
        assertEquals(1, ((AdapterView<?>) app.find("lvChannel")).getCount());
        app.step("tap Canal Cinco");
        assertTrue(app.top() instanceof PlayerAct);
        assertEquals("Canal Cinco", text("tvVideoTitle"));
    }

    @Test
    public void playerWithNoChannelsSavedStaysOpen() throws Exception {
        // Opens the player directly, with no channels saved. The next, EPG and channel-list taps
        // must leave it open and show the no-programme image.
        app.launch(new Intent(app.top(), PlayerAct.class));
        app.step("tap ivNext");
        app.step("tap ivEpg");
        app.step("tap ivISDBT");
        assertTrue(app.find("ivNoProgram").isShown());
        app.step("back");
        // Going back from the player leads home.
        assertTrue(app.top() instanceof HomeAct);
    }

    @Test
    public void playerShowsTitleVideoSignalAndStreamTime() throws Exception {
        play("TV Uno");
        assertEquals("TV Uno", text("tvVideoTitle"));
        until(() -> text("tvSignal").equals("100%"));
        // The time value is split into date, time and offset. The first 6 characters of the offset
        // build the zone, so -03:00:00 becomes GMT-03:00.
        String[] t = Air.value(Air.blocks().get(473143), "time").split(" ");
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT" + t[2].substring(0, 6)));
        // Date.toString cut to 16 characters keeps the day name, month, day and hours:minutes in
        // the default zone. The shown stream time must begin with that minute.
        String minute = f.parse(t[0] + " " + t[1]).toString().substring(0, 16);
        // The actual text serves as the failure message.
        assertTrue(text("tvStreamTime"), text("tvStreamTime").startsWith(minute));
    }

    @Test
    public void nextPreviousAndTheChannelListZap() throws Exception {
        play("TV Uno");
        app.step("tap ivNext");
        // TV Uno Kids comes after TV Uno, and Rede Nove comes before it, so two previous steps
        // from TV Uno Kids land on Rede Nove.
        assertEquals("TV Uno Kids", text("tvVideoTitle"));
        app.step("tap ivPre");
        app.step("tap ivPre");
        assertEquals("Rede Nove", text("tvVideoTitle"));
        app.step("tap ivISDBT");
        app.step("tap Canal Cinco");
        assertEquals("Canal Cinco", text("tvVideoTitle"));
        // After zapping from the channel list, playback must resume.
        until(() -> image("ivPlay", R.drawable.ic_pause));
    }

    @Test
    public void playButtonPausesAndResumesTheStream() throws Exception {
        play("TV Uno");
        // onResume probes the channel again, and that reader reports video too (which sets the
        // play state); the stream time changing shows that its report has arrived
        until(() -> !text("tvStreamTime").isEmpty());
        String first = text("tvStreamTime");
        until(() -> !text("tvStreamTime").equals(first));
        app.step("tap ivPlay");
        String paused = text("tvStreamTime");
        app.step("wait 1500");
        // While paused, the stream time must not move for 1.5 s.
        assertEquals(paused, text("tvStreamTime"));
        app.step("tap ivPlay");
        until(() -> !text("tvStreamTime").equals(paused));
        // After resuming, the new time must sort after the paused one as text.
        assertTrue(text("tvStreamTime").compareTo(paused) > 0);
    }

    @Test
    public void dragsZapAndSetVolumeAndBrightness() throws Exception {
        play("TV Uno");
        // The screen is 960×540 px at mdpi. A 130 px rightward drag zaps to the next channel, and
        // the same drag to the left zaps back.
        app.step("touch 300 270 430 270");
        assertEquals("TV Uno Kids", text("tvVideoTitle"));
        app.step("touch 430 270 300 270");
        assertEquals("TV Uno", text("tvVideoTitle"));
        // a long swipe passes the threshold on four of its moves and still zaps once
        app.step("touch 300 270 700 270");
        assertEquals("TV Uno Kids", text("tvVideoTitle"));
        app.step("touch 800 450 800 250");
        // An upward drag of 200 px on the right side sets the volume to 33%, and one VOLUME_DOWN
        // step takes it to 26%.
        assertEquals("33%", text("tvVolume"));
        app.step("key VOLUME_DOWN");
        assertEquals("26%", text("tvVolume"));
        app.step("touch 200 450 200 300");
        // An upward drag of 150 px on the left side sets the brightness to 77%.
        assertEquals("77%", text("tvVideoBright"));
    }

    @Test
    public void chosenCountrySetsTheScanPlanAndIsKept() throws Exception {
        app.step("tap Live TV");
        app.step("tap spCountry");
        app.step("tap Japan");
        app.step("tap Scan");
        until(() -> text("tvPro").equals("Progress: 100%"));
        // The Japan plan ends its scan at 707143 kHz.
        assertEquals("Frequency: 707143 kHz", text("tvFreq"));
        app.step("back");
        app.step("tap Settings");
        app.step("tap Channels");
        app.step("tap Scan channels");
        // The chosen country is still shown the next time the scan screen opens from Settings.
        assertTrue(shown().contains("[Japan]"));
    }

    @Test
    public void epgShowsTheDaysAndThatDaysProgrammes() throws Exception {
        play("TV Uno");
        // A tap in the middle of the screen comes before the EPG button is used.
        app.step("touch 480 270");
        app.step("tap ivEpg");
        // The EPG offers 2 days. The first day lists News and Movie Night but not Morning Show,
        // and choosing Friday brings Morning Show.
        assertEquals(2, ((AdapterView<?>) app.find("lvWeek")).getCount());
        assertTrue(shown().contains("20:00--21:00      News]"));
        assertTrue(shown().contains("Movie Night") && !shown().contains("Morning Show"));
        app.step("tap Friday");
        assertTrue(shown().contains("08:00--09:00      Morning Show]"));
        app.step("touch 150 300");
        // A touch on the left side closes the EPG panel.
        assertFalse(app.find("llyEpg").isShown());
    }

    @Test
    public void recordingShowsTheTimerAndRecordsListsTheFile() throws Exception {
        play("TV Uno");
        app.step("tap iv_record");
        app.step("wait 2100");
        // After 2.1 s of recording, the timer reads 00:02.
        assertEquals("00:02", text("tvRecordTime"));
        app.step("tap flyRecord");
        app.step("tap ivPBack");
        app.step("back");
        app.step("tap Records");
        // The Records screen lists a file whose name starts with the channel name and an
        // underscore.
        assertTrue(shown().contains("[TV Uno_"));
    }

    @Test
    public void captionsReachTheSubtitleView() throws Exception {
        play("TV Uno");
        // Captions count as delivered once the subtitle view holds a bitmap.
        until(() -> ((ImageView) app.find("ivSubtitle")).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void settingsScanChannelsOpensScan() throws Exception {
        app.step("tap Settings");
        app.step("tap Channels");
        app.step("tap Scan channels");
        assertTrue(app.top() instanceof ScanAct);
    }
}
