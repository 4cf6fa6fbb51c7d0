/*
 * Pins the output of the Unit and FileType helpers. The time-format checks move the default zone
 * to UTC and restore it in a finally block, so the zone change cannot leak into other tests even
 * if an assertion fails.
 */
package com.ly.sbtvd.D203player.Common;

import android.app.ProgressDialog;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.TimeZone;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UnitTest {

    @Test
    public void timeFormats() {
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s; 65000 ms is 1 min 5 s, and there the hour
        // field is dropped.
        assertEquals("01:02:05", Unit.generateTime(3725000));
        assertEquals("01:05", Unit.generateTime(65000));
        TimeZone tz = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            ShadowSettings.set24HourTimeFormat(true);
            // 1700000000123 ms and 1700000000 s give the same text, so formatTime accepts the
            // value in either unit. The 24-hour setting decides whether 22:13 or 10:13 is shown.
            assertEquals("2023_11_14 22:13:20", Unit.formatTime(1700000000123L));
            assertEquals("2023_11_14 22:13:20", Unit.formatTime(1700000000L));
            ShadowSettings.set24HourTimeFormat(false);
            assertEquals("2023_11_14 10:13:20", Unit.formatTime(1700000000123L));
        } finally {
            TimeZone.setDefault(tz);
        }
        assertEquals("Saturday", Unit.dateToWeek("2024-03-23"));
    }

    @Test
    public void horizontalProgressShowsABar() {
        ProgressDialog dialog = new ProgressDialog(RuntimeEnvironment.getApplication());
        // With these arguments the dialog's progress bar must be determinate, meaning it is drawn
        // as a bar rather than a spinner.
        Unit.showProgress(dialog, true, "Scanning", true);
        assertFalse(((ProgressBar) dialog.findViewById(android.R.id.progress)).isIndeterminate());
    }

    @Test
    public void fileTypesFollowTheirExtensions() {
        // The .mid extension counts as audio. An extension such as md maps to 0. The extension tar
        // must not be taken for RAR. Both .mov and .qt share one MIME type.
        assertTrue(FileType.isAudio(FileType.getFileTypeByPath("/sd/song.mid")));
        assertEquals(0, FileType.getFileTypeByExt("md"));
        assertEquals("application/x-rar-compressed", FileType.getMimeTypeForFile("a.rar"));
        assertNotEquals(FileType.FILE_TYPE_RAR, FileType.getFileTypeByExt("tar"));
        assertEquals("video/quicktime", FileType.getMimeTypeForFile("a.mov"));
        assertEquals("video/quicktime", FileType.getMimeTypeForFile("a.qt"));
    }
}
