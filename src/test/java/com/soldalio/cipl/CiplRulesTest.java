/*
 * Checks CSplitBlob's row, cell and escape handling, the Cipl manager's lifecycle and event
 * delivery, and how CiplError maps between names and codes. The blob tests build their input with
 * the escape character E.
 */
package com.soldalio.cipl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CiplRulesTest {
	// the escape character CiplContainer hands to the session
	private static final String E = String.valueOf((char)26);

	@Test
	public void blobSplitsRowsAndCellsThenUnescapes() {
		// Rows split on newline and cells on tab, and unescaping comes after splitting. E t
		// becomes a tab, E n a newline and E E a single E. The tab before the first newline closes
		// an empty third cell.
		CSplitBlob blob = new CSplitBlob("a" + E + "tb\t" + E + E + "c\t\nd" + E + "ne\n", (char)26);
		assertTrue(blob.isArray());
		assertEquals(2, blob.getNumberRows());
		assertEquals(3, blob.getNumberCols(0));
		assertEquals("a\tb", blob.getItem(0, 0));
		assertEquals(E + "c", blob.getItem(0, 1));
		assertEquals("", blob.getItem(0, 2));
		assertEquals("d\ne", blob.getItem(1, 0));
		// A cell or row outside the blob returns null rather than throwing.
		assertNull(blob.getItem(0, 3));
		assertNull(blob.getItem(2, 0));
		// Without an escape character nothing is unescaped, and the one-argument form of a
		// tab-only text does not report an array.
		assertEquals("a" + E + "tb", new CSplitBlob("a" + E + "tb").getItem(0, 0));
		assertFalse(new CSplitBlob("x\ty").isArray());
		assertNull(new CSplitBlob(null).getItem(0, 0));
	}

	@Test
	public void escapedEscapeBeforeTOrNStaysTheLetter() {
		// E E yields one E, and the letter after it stays a letter, so "a E E t b" becomes "a E t
		// b" rather than a tab.
		CSplitBlob blob = new CSplitBlob("a" + E + E + "tb\t" + E + E + "n" + E + "t\n", (char)26);
		assertEquals("a" + E + "tb", blob.getItem(0, 0));
		assertEquals(E + "n\t", blob.getItem(0, 1));
		// E E t gives E and t. E E E n gives E followed by a newline.
		assertEquals(E + "t" + E + "\n", CSplitBlob.unescapeString(E + E + "t" + E + E + E + "n", (char)26));
	}

	@Test
	public void managerReopensAndKeepsItsLibraryWhileItExists() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		Cipl cipl = new Cipl();
		assertEquals(CiplError.CI_SOK, cipl.loadLibrary("lib/"));
		assertEquals(CiplError.CI_SOK, cipl.createManager());
		assertEquals(CiplError.CI_SOK, cipl.openManager(null, (char)26));
		// Loading the library again while a manager exists is refused. The manager can still be
		// closed and reopened.
		assertEquals(CiplError.CI_EUNEXPECTED, cipl.loadLibrary("lib/"));
		assertEquals(CiplError.CI_SOK, cipl.closeManager());
		assertEquals(CiplError.CI_SOK, cipl.openManager(null, (char)26));
		cipl.setEventCallback(new CiplCallback() {
			public void eventCallback(String[] e) {
				events.add(e[1]);
			}

			public void subtitleCallback(int[] argb, int x, int y, int width, boolean clear) {
			}

			public void videoFrameCallback(String info, long[] video, int width, int height, int[] pixels) {
			}
		});
		cipl.eventCallback(new String[] {"", "CIPL_TVC_ScanEnd"});
		// The event may arrive on another thread, so the test waits up to 5 s for it.
		assertEquals("CIPL_TVC_ScanEnd", events.poll(5, TimeUnit.SECONDS));
		// Teardown runs in reverse order: close, destroy, then free the library.
		assertEquals(CiplError.CI_SOK, cipl.closeManager());
		assertEquals(CiplError.CI_SOK, cipl.destroyManager());
		assertEquals(CiplError.CI_SOK, cipl.freeLibrary());
	}

	@Test
	public void errorNamesAndCodes() {
		// An empty name means success, and names match regardless of case.
		assertEquals(CiplError.CI_SOK, CiplError.getError(""));
		assertEquals(CiplError.CI_EFAIL, CiplError.getError("ci_efail"));
		assertTrue(CiplError.getError("CI_EFAIL").failed());
		// CI_SFALSE still counts as success.
		assertTrue(CiplError.getError("CI_SFALSE").succeeded());
		assertEquals(CiplError.CI_EUNKNOWN, CiplError.getError("no such error"));
		assertEquals(0x80070057, CiplError.getCode("CI_EINVALIDARG"));
		// An unknown name gives CI_EUNKNOWN as an error and -1 as a code, and an unknown code is
		// named CI_EUNKNOWN.
		assertEquals(-1, CiplError.getCode("bogus"));
		assertEquals("CI_ELICENSE", CiplError.getName(0x80040fff));
		assertEquals("CI_EUNKNOWN", CiplError.getName(12345));
		assertEquals(CiplError.CI_EPENDING, CiplError.getError(0x8000000a));
	}
}
