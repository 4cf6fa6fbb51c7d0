/*
 * Runs the online services of the verification libraries against the local Server: SMS code
 * request and registration, version query and channel-info upload through Cipl, and the local
 * file, parameter and parsing rules of the library classes. A fresh server starts before each
 * test. Cipl SDK events are funnelled into one queue that next() reads with a 20 s timeout, and
 * codes sent by SMS are read back from the server's outbox file.
 */
package com.soldalio.verificationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplCallback;
import com.soldalio.cipl.CiplError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.Server;

@RunWith(RobolectricTestRunner.class)
public class OnlineServicesTest {
    final Context app = RuntimeEnvironment.getApplication();
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        Server.start();
    }

    /** A Cipl opened with a Context, its SDK events going to {@link #events}. */
    Cipl open() {
        Cipl cipl = new Cipl();
        cipl.loadLibrary("lib/");
        cipl.createManager();
        cipl.openManager(app, (char) 26);
        cipl.setEventCallback(new CiplCallback() {
            public void eventCallback(String[] e) {
                // Only SDK events are queued, so other engine events cannot get in the way of
                // next().
                if (e[1].startsWith("CIPL_SDK_")) {
                    events.add(e[1]);
                }
            }

            public void subtitleCallback(int[] argb, int x, int y, int width, boolean clear) {
            }

            public void videoFrameCallback(String info, long[] video, int width, int height, int[] pixels) {
            }
        });
        return cipl;
    }

    String next() throws InterruptedException {
        // Returns null if no event comes within 20 s.
        return events.poll(20, TimeUnit.SECONDS);
    }

    /** The last code the SMS outbox holds for the phone. */
    static String code(String phone) throws Exception {
        String code = null;
        for (String line : Files.readAllLines(Server.outbox.toPath())) {
            // The trailing space stops a longer number that starts with the same digits from
            // matching. The last matching line wins.
            code = line.startsWith(phone + " ") ? line.substring(phone.length() + 1) : code;
        }
        return code;
    }

    static String read(File f) throws Exception {
        // A missing file reads as the empty string.
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    @Test
    public void job2SmsCodeRequestAndStatus() throws Exception {
        Cipl cipl = open();
        assertEquals(CiplError.CI_SOK, cipl.registerPhoneNum("tuner", "13800138000"));
        assertEquals("CIPL_SDK_RegisterSuccess\t0\tNo Error", next());
        // A successful request leaves a 6-digit code in the outbox.
        assertTrue(code("13800138000").matches("\\d{6}"));
        cipl.registerPhoneNum("tuner", "12345");
        assertEquals("CIPL_SDK_RegisterFailed\t-3\tRefused", next());
        cipl.registerPhoneNum("tuner", null);
        // A null phone number asks for the status rather than registering.
        assertEquals("CIPL_SDK_RegisterStatus\t-1\tNot registered", next());
    }

    @Test
    public void job3RegisterWithCode() throws Exception {
        CiSmsRegisterLibrary lib = new CiSmsRegisterLibrary(app);
        BlockingQueue<String> out = new LinkedBlockingQueue<>();
        CiSmsRegisterLibrary.SmsVerificationListener l = new CiSmsRegisterLibrary.SmsVerificationListener() {
            public void onFinished(int errorCode, String errorDesc) {
                out.add("finished " + errorCode);
            }

            public void onStatus(int errorCode, String errorDesc, int status, String statusDesc) {
                out.add("status " + status + " " + statusDesc);
            }
        };
        lib.setOemId("OemId");
        lib.setPhoneNumber("13900139000");
        lib.requestSMSVerificationCodeAsync(l);
        assertEquals("finished 0", out.poll(20, TimeUnit.SECONDS));
        lib.setVerificationCode("000000x");
        lib.registerByVerificationCodeAsync(l);
        // A wrong code gives finished -3 and then a status of -1.
        assertEquals("finished -3", out.poll(20, TimeUnit.SECONDS));
        assertEquals("status -1 Register Failure", out.poll(20, TimeUnit.SECONDS));
        // The real code is taken from the outbox.
        lib.setVerificationCode(code("13900139000"));
        lib.registerByVerificationCodeAsync(l);
        assertEquals("finished 0", out.poll(20, TimeUnit.SECONDS));
        assertEquals("status 0 Registered", out.poll(20, TimeUnit.SECONDS));
        lib.checkSmsRegisterStatusAsync(l);
        assertEquals("status 0 Already Registered", out.poll(20, TimeUnit.SECONDS));
        // the device registration that follows: the licence host refuses, the refusal is kept
        File reg = new File(app.getApplicationInfo().dataDir, "verification_lib_reg.data");
        // The registration file is written in the background, so the test polls for up to 10 s.
        for (int i = 0; i < 100 && !read(reg).equals("result=no\ncode=\n"); i++) {
            Thread.sleep(100);
        }
        assertEquals("result=no\ncode=\n", read(reg));
    }

    @Test
    public void job4VersionInfo() throws Exception {
        assertTrue(open().retrieveVersionInfo("tuner", "D203player"));
        // The event carries the version, and on its second line the download address.
        assertEquals("CIPL_SDK_VersionStr\t2.1.0\nhttps://verify.example:9090/download/D203player-2.1.0.apk", next());
    }

    @Test
    public void job5ChannelInfoUpload() throws Exception {
        Cipl cipl = open();
        File list = new File(app.getFilesDir(), "channels.txt");
        Files.write(list.toPath(), "473143 479143 485143".getBytes());
        // The MD5 of the list is sent as both md5 and md5_zip. Parameters are key=value pairs
        // separated by semicolons.
        String md5 = Server.hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(list.toPath())));
        String p = "city=x;standard=isdb-t;frequency=473143,479143,485143;md5=" + md5 + ";file=" + list + ";md5_zip=" + md5;
        assertTrue(cipl.isChannelInfoUploaded("tuner", p));
        assertEquals("CIPL_SDK_CheckChannelInfoExists\tfalse", next());
        assertTrue(cipl.uploadChannelInfo("tuner", p));
        assertEquals("CIPL_SDK_ChannelInfoUpload\t0", next());
        assertTrue(cipl.isChannelInfoUploaded("tuner", p));
        // The check reports false before the upload and true after it.
        assertEquals("CIPL_SDK_CheckChannelInfoExists\ttrue", next());
    }

    @Test
    public void localFileRules() throws Exception {
        File sms = new File(app.getApplicationInfo().dataDir, "verification_lib_sms.data");
        sms.getParentFile().mkdirs();
        // The # line is ignored and keys match regardless of case. A later phone line replaces
        // Phone=1, but the later code=1=2 does not replace the empty code, so a line with two '='
        // is skipped.
        Files.write(sms.toPath(), "# note\nRESULT=Yes\ncode=\ncode=1=2\nPhone=1\nphone=13800138000\n".getBytes());
        LocalSmsRegisterManager m = new LocalSmsRegisterManager(app);
        assertTrue(m.isRegistered());
        assertEquals("", m.getSmsCode());
        assertEquals("13800138000", m.getPhoneNumber());
        m.saveRegisterData(false, "13800138000", "123456");
        // Saving a failure writes empty code and phone values, whatever was passed in.
        assertEquals("result=no\ncode=\nphone=\n", read(sms));

        CiVerificationLib lib = new CiVerificationLib(app);
        CiVerificationLib.LocalRegCodeSetting reg = lib.new LocalRegCodeSetting(app);
        assertFalse(reg.isExist());
        reg.saveSetting(true, "abc");
        // A new LocalRegCodeSetting reads back the saved code, so the setting is kept on disk.
        assertEquals("abc", lib.new LocalRegCodeSetting(app).getRegCode());
        reg.saveSetting(false, "abc");
        assertFalse(lib.new LocalRegCodeSetting(app).isRegged());
    }

    @Test
    public void channelCollectorParameterRules() throws Exception {
        CiChannelCollector c = new CiChannelCollector(app);
        CiVerificationLibraryDefines.CommandListener l = (task, code, text, result) -> { };
        File zip = new File(app.getFilesDir(), "list.zip");
        Files.write(zip.toPath(), new byte[1]);
        int bad = InternalDefines.ErrorCode_Function_InputParameter;
        assertEquals(bad, c.checkExistsAsync("standard=isdb-t;frequency=f", l));
        // The call is refused if md5 is missing or the standard is upper case. An upload is
        // refused if md5_zip is missing, the file does not exist, or the listener is null.
        assertEquals(bad, c.checkExistsAsync("standard=ISDB-T;md5=m;frequency=f", l));
        assertEquals(bad, c.uploadAsync("standard=isdb-t;md5=m;frequency=f;file=" + zip, l));
        assertEquals(bad, c.uploadAsync("standard=isdb-t;md5=m;frequency=f;file=/no/such.zip;md5_zip=z", l));
        assertEquals(bad, c.uploadAsync("standard=isdb-t;md5=m;frequency=f;file=" + zip + ";md5_zip=z", null));
        // a call without md5 is refused after one that had it as well
        assertEquals(0, c.checkExistsAsync("standard=isdb-t;md5=m;frequency=f", l));
        assertEquals(bad, c.checkExistsAsync("standard=isdb-t;frequency=f", l));
    }

    @Test
    public void channelCollectorCallsKeepTheirOwnValuesAndListener() throws Exception {
        CiChannelCollector c = new CiChannelCollector(app);
        BlockingQueue<String> first = new LinkedBlockingQueue<>(), second = new LinkedBlockingQueue<>();
        // nanoTime keeps each md5 new, so the server holds no earlier record of it.
        String a = "city=x;standard=isdb-t;frequency=473143;md5=a" + System.nanoTime();
        String b = "city=y;standard=isdb-t;frequency=479143;md5=b" + System.nanoTime();
        assertEquals(0, c.uploadAsync(a, (task, code, text, result) -> first.add(task + " " + code + " " + result)));
        assertEquals(0, c.checkExistsAsync(b, (task, code, text, result) -> second.add(task + " " + code + " " + result)));
        // Each call reports to its own listener with its own values, even when the two run at the
        // same time. The upload's result text is empty.
        assertEquals("upload_channel_info 0 ", first.poll(20, TimeUnit.SECONDS));
        assertEquals("is_channel_info_exists 0 false", second.poll(20, TimeUnit.SECONDS));
        c.checkExistsAsync(a, (task, code, text, result) -> first.add(task + " " + code + " " + result));
        // After the upload, the same parameters are reported as existing.
        assertEquals("is_channel_info_exists 0 true", first.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void parsingRules() {
        VersionManager v = new VersionManager(app);
        // Only the first value after the key is kept, so oemid:A:x gives A. Unknown keys are
        // ignored.
        v.setParameters("oemid:A:x;appid:B;other:C");
        assertEquals("A", v.mDataInfo.oemId);
        assertEquals("B", v.mDataInfo.appId);

        CiVerificationLib lib = new CiVerificationLib(app);
        lib.mContainer = new CiVerificationContainer() {
            public byte[] getCPUInfo() {
                // The value comes from the first Serial line, trimmed. The later Serial line with
                // two colons does not replace it.
                return "processor : 0\nSerial\t\t: 0000abcd\nSerial : 1:2\n".getBytes();
            }
        };
        lib.refreshDeviceInfo();
        assertEquals("0000abcd", lib.getDeviceInfo().cpuSerial);

        assertEquals("Server Return Failure", InternalDefines.getErrorDescription(InternalDefines.ErrorCode_ServerReturnFailure));
        // Some error codes have no description and give an empty string.
        assertEquals("", InternalDefines.getErrorDescription(InternalDefines.ErrorCode_RegisterCodeVerificationFailure));
    }
}
