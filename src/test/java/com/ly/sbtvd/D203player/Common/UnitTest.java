package com.ly.sbtvd.D203player.Common;

import com.ly.sbtvd.D203player.Model.EPG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.TimeZone;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UnitTest {

    @Test
    public void timeFormats() {
        assertEquals("01:02:05", Unit.generateTime(3725000));
        assertEquals("01:05", Unit.generateTime(65000));
        TimeZone tz = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            ShadowSettings.set24HourTimeFormat(true);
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
    public void sizeFormats() {
        assertEquals("500B", Unit.getFileSize(500));
        assertEquals("1.50K", Unit.getFileSize(1536));
        assertEquals("2.25M", Unit.getFileSize(9 * 256 * 1024));
        assertEquals("3.00G", Unit.getFileSize(3L * 1024 * 1024 * 1024));
    }

    @Test
    public void epgGroupsByDay() {
        EPG day = epg("2024-03-23", "Saturday");
        assertEquals(day, epg("2024-03-23", null));
        assertNotEquals(day, epg("2024-03-24", "Saturday"));
        assertEquals(detail(day, "20:00", "21:00", "News"), detail(day, "20:00", "21:00", "News"));
        assertNotEquals(detail(day, "20:00", "21:00", "News"), detail(day, "20:00", "21:00", "Sport"));
        assertNotEquals(detail(day, "20:00", "21:00", "News"), detail(day, "20:00", "21:30", "News"));
    }

    private static EPG epg(String date, String week) {
        EPG e = new EPG();
        e.setDate(date);
        e.setWeek(week);
        return e;
    }

    private static EPG.Detail detail(EPG e, String start, String end, String name) {
        EPG.Detail d = e.new Detail();
        d.setStartTime(start);
        d.setEndTime(end);
        d.setName(name);
        return d;
    }
}
