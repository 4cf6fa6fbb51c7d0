/*
 * Robolectric tests that launch the app through a Launcher, drive it with text steps such as "tap
 * Records", and check lists, dialogs, files and started intents. Each records test writes its own
 * files into the storage's record path before launching. The records tests cover filtering,
 * playing through an ACTION_VIEW intent, and deleting through the swipe menu after a confirmation.
 * The settings test covers group expansion and the exit confirmation; the last test checks that
 * TextAct opens.
 */
package com.ly.sbtvd.D203player;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.ly.sbtvd.D203player.Act.TextAct;
import com.ly.sbtvd.D203player.Common.SPStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import start.Launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's screens as a user reaches them from Home, driven through the start's launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppScreensTest {
    private final Launcher app = new Launcher();

    private File record(String name) throws Exception {
        File f = new File(SPStorage.getInstance().getRecordPath(), name);
        // 2048 zero bytes; the listing test expects a file of this size to be listed, while an
        // empty file is not.
        Files.write(f.toPath(), new byte[2048]);
        return f;
    }

    private ListView records() {
        return (ListView) app.find("lvRecord");
    }

    private void menuItem(int index) throws Exception {
        // Swipes the first row open; child 1 of the row wrapper is its menu.
        Launcher.swipe(records(), 0);
        ViewGroup menu = (ViewGroup) ((ViewGroup) records().getChildAt(0)).getChildAt(1);
        assertTrue(menu.isShown());
        menu.getChildAt(index).performClick();
        app.settle();
    }

    @Test
    public void recordsListFilterAndPlay() throws Exception {
        File news = record("news_1.ts");
        record("sport_1.ts");
        // An empty file next to the two records; the count of 2 below shows it is left out.
        new File(news.getParent(), "tiny.ts").createNewFile();
        app.launch(null);
        app.step("tap Records");
        assertEquals(2, records().getAdapter().getCount());
        // Filtering ignores case here: NEWS matches news_1.ts.
        app.step("type etName NEWS");
        assertEquals(1, records().getAdapter().getCount());
        Launcher.tap(app.find("news_1.ts"));
        Launcher.idle(0);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        // The viewer receives the record's file URI.
        assertEquals(Uri.fromFile(news), view.getData());
    }

    @Test
    public void recordsDeleteAsksFirst() throws Exception {
        File news = record("news_1.ts");
        app.launch(null);
        app.step("tap Records");
        // Item 1 is the delete entry, as the Delete dialog that follows shows.
        menuItem(1);
        app.find("Delete news_1.ts?");
        // Answering No must leave the file in place; the menu is then opened again for the Yes
        // path.
        app.step("tap No");
        assertTrue(news.exists());
        menuItem(1);
        app.step("tap Yes");
        assertFalse(news.exists());
        assertEquals(0, records().getAdapter().getCount());
    }

    @Test
    public void settingsExpandAndExitAsksFirst() throws Exception {
        app.launch(null);
        app.step("tap Settings");
        app.step("tap System");
        // Tapping System expands group 1.
        assertTrue(((ExpandableListView) app.find("lvSet")).isGroupExpanded(1));
        // After trapExit, the exit call surfaces as Launcher.ExitTrap carrying its status, which
        // assertThrows catches. The finally block removes the security manager so later tests are
        // unaffected.
        Launcher.trapExit();
        try {
            app.step("tap Exit app");
            app.find("Exit the app?");
            Launcher.ExitTrap exit = assertThrows(Launcher.ExitTrap.class, () -> app.step("tap Yes"));
            // Status 0 together with a finishing top activity matches an exit that finishes
            // activities before calling System.exit(0).
            assertEquals(0, exit.status);
            assertTrue(app.top().isFinishing());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void textActOpens() throws Exception {
        app.launch(new Intent(RuntimeEnvironment.getApplication(), TextAct.class));
        // Passes only if a view on the opened screen shows the app_name text.
        app.find(app.top().getString(R.string.app_name));
    }
}
