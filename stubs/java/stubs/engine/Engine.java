// Stands for the native CIPL TV engine: answers the text commands and raises events, decoding services,
// EPG, stream time and captions from the broadcast it reads through the USB tuner's Bridge.ReadData.
package stubs.engine;

import com.soldalio.cipl.CiplCallback;
import com.soldalio.cipl.CiplError;
import com.soldalio.usbtuner.Bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import stubs.tuner.Air;
import stubs.tuner.ShadowBridge;

public class Engine {
    public static final String TUNER = "Soldalio USB Tuner";
    /** Country, numeric id (ISO 3166), number of 6 MHz channels from 473143 kHz up. */
    private static final Object[][] COUNTRIES = {
        {"Argentina", 32, 38}, {"Brazil", 76, 38}, {"Chile", 152, 38}, {"Japan", 392, 40},
        {"Peru", 604, 38}, {"Philippines", 608, 38}, {"Paraguay", 600, 38}, {"Venezuela", 862, 38},
        {"Guatemala", 320, 38}, {"Honduras", 340, 38}, {"Nicaragua", 558, 38},
    };
    private static final String SCAN_FILE = "cipl_scan.air";

    /** A service decoded from its frequency's block: "service <sid> <lcn> <WxH> <name>". */
    static final class Service {
        final int freq;
        final String block;
        final String sid, lcn, size, name;

        Service(int freq, String block, String line) {
            String[] f = line.split(" ", 4);
            this.freq = freq;
            this.block = block;
            sid = f[0];
            lcn = f[1];
            size = f[2];
            name = f[3];
        }

        List<String> lines(String key) {
            List<String> out = new ArrayList<>();
            for (String v : Air.values(block, key)) {
                if (v.startsWith(sid + " ")) out.add(v.substring(sid.length() + 1));
            }
            return out;
        }
    }

    volatile CiplCallback callback;
    private final char esc;
    private final List<Service> services = new ArrayList<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private volatile Bridge bridge;
    private Thread device, scan, reader;
    private volatile boolean cancel, reading;
    private int current = -1;
    private boolean playing;
    private volatile int track = 0;
    private volatile OutputStream record;

    Engine(char esc) {
        this.esc = esc;
    }

    private static String[] reply(CiplError err, String blob) {
        return new String[] {err == CiplError.CI_SOK ? "" : err.errname(), blob, ""};
    }

    private static String[] ok(String blob) {
        return reply(CiplError.CI_SOK, blob);
    }

    private static String[] fail(CiplError err) {
        return reply(err, "");
    }

    /** One blob row: cells escaped with the manager's escape character and joined by tabs. */
    private String row(Object... cells) {
        StringBuilder sb = new StringBuilder();
        for (Object c : cells) {
            String e = String.valueOf(esc);
            sb.append(sb.length() > 0 ? "\t" : "").append(String.valueOf(c).replace(e, e + e)
                    .replace("\t", e + "t").replace("\n", e + "n"));
        }
        return sb.append('\n').toString();
    }

    private void event(String extra, Object... cells) {
        CiplCallback cb = callback;
        if (cb != null) cb.eventCallback(new String[] {"", row(cells).trim(), extra});
    }

    synchronized String[] execute(String command) {
        String[] w = command.trim().split("\\s+");
        String args = command.trim().substring(w[0].length()).trim();
        String rest = w.length > 2 ? args.substring(w[1].length()).trim() : "";
        try {
            switch (w[0]) {
                case "show": return show(w[1], rest);
                case "get": return get(w[1]);
                case "set":
                    values.put(w[1], rest);
                    return ok("");
                case "open":
                    if (!w[1].equals("device") || !rest.equals("0")) return fail(CiplError.CI_EINVALIDARG);
                    stopAll();
                    device = new Thread(this::openDevice, "cipl-device");
                    device.start();
                    return ok("");
                case "wait":
                    if (device != null) device.join();
                    return ok("");
                case "close":
                    if (bridge == null) return fail(CiplError.CI_EUNEXPECTED);
                    stopAll();
                    bridge = null;
                    return ok("");
                case "startscan":
                    if (!w[1].equals("region") || country(w[2]) == null) return fail(CiplError.CI_EINVALIDARG);
                    if (bridge == null) return fail(CiplError.CI_EUNEXPECTED);
                    stopAll();
                    Object[] c = country(w[2]);
                    cancel = false;
                    scan = new Thread(() -> scan((Integer) c[2]), "cipl-scan");
                    scan.start();
                    return ok("");
                case "stopscan":
                    cancel = true;
                    return ok("");
                case "storescan":
                case "restorescan":
                    if (args.isEmpty()) return fail(CiplError.CI_EINVALIDARG);
                    File file = new File(args, SCAN_FILE);
                    return w[0].equals("storescan") ? store(file) : restore(file);
                case "select": return select(w[1], Integer.parseInt(rest));
                case "play":
                    if (bridge == null || current < 0) return fail(CiplError.CI_EUNEXPECTED);
                    playing = true;
                    if (reader == null) startReader();
                    return ok("");
                case "stop":
                    if (w.length > 1) return stopRecord();
                    playing = false;
                    stopReader();
                    return ok("");
                case "start":
                    if (!w[1].equals("record")) return fail(CiplError.CI_EINVALIDARG);
                    return current < 0 ? fail(CiplError.CI_EUNEXPECTED) : startRecord(rest);
                default: return fail(CiplError.CI_ENOTIMPL);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            return fail(CiplError.CI_EINVALIDARG);
        } catch (InterruptedException e) {
            return fail(CiplError.CI_EABORT);
        }
    }

    private static Object[] country(String id) {
        for (Object[] c : COUNTRIES) {
            if (c[1].toString().equals(id)) return c;
        }
        return null;
    }

    private String[] show(String what, String arg) {
        StringBuilder sb = new StringBuilder();
        switch (what) {
            case "device": return ok(row(0, TUNER, "USB", 1, "ISDB-T"));
            case "country":
                for (Object[] c : COUNTRIES) sb.append(row(c[0], c[1]));
                return ok(sb.toString());
            case "region": return country(arg) == null ? fail(CiplError.CI_EINVALIDARG) : ok(row("All", 0));
            case "service":
                synchronized (services) {
                    for (Service s : services) {
                        sb.append(row(s.sid, s.name, s.freq, "TV", "ISDB-T " + s.freq + " kHz", s.size, 0, s.lcn));
                    }
                }
                return ok(sb.toString());
            case "program":
                Service s = service(Integer.parseInt(arg));
                if (s == null) return fail(CiplError.CI_EINVALIDARG);
                int zone = zone(s.block);
                for (String e : s.lines("event")) {
                    String[] f = e.split(" ", 5);
                    String[] text = f[4].split("\\|", 2);
                    sb.append(row(text[0], text.length > 1 ? text[1] : "",
                            Air.shift(f[0] + " " + f[1], -zone), Air.shift(f[2] + " " + f[3], -zone)));
                }
                return ok(sb.toString());
            case "subtitle": return ok(tracks() > 0 ? row("CC1") : "");
            default: return fail(CiplError.CI_EINVALIDARG);
        }
    }

    private String[] get(String what) {
        Service s = service(current);
        switch (what) {
            case "tunertype": return ok(row(bridge != null ? "USB" : "None").trim());
            case "csubtitle": return ok(String.valueOf(tracks() > 0 ? track : -1));
            case "videoinfo": return s == null ? fail(CiplError.CI_EUNEXPECTED) : ok(row(s.size).trim());
            default:
                return values.containsKey(what) ? ok(values.get(what)) : fail(CiplError.CI_EINVALIDARG);
        }
    }

    private Service service(int i) {
        synchronized (services) {
            return i >= 0 && i < services.size() ? services.get(i) : null;
        }
    }

    /** Caption tracks of the current service: one when its block carries caption lines. */
    private int tracks() {
        Service s = service(current);
        return s != null && !s.lines("caption").isEmpty() ? 1 : 0;
    }

    private String[] select(String what, int n) throws InterruptedException {
        if (what.equals("subtitle")) {
            if (n < -1 || n >= tracks()) return fail(CiplError.CI_EINVALIDARG);
            track = n;
            return ok("");
        }
        if (!what.equals("service") || n < -2 || (n >= 0 && service(n) == null)) return fail(CiplError.CI_EINVALIDARG);
        if (bridge == null) return fail(CiplError.CI_EUNEXPECTED);
        stopAll();
        if (n == -2) {
            bridge.Tune(0, 0, 0);
            current = -1;
            playing = false;
        } else if (n >= 0) {
            current = n;
            if (playing) startReader();
        }
        return ok("");
    }

    private void openDevice() {
        bridge = ShadowBridge.bridge;
        boolean ok = bridge != null && bridge.IsAttached();
        if (!ok) bridge = null;
        event("", "CIPL_TVC_InitialEnd", ok ? 0 : 1, 0);
    }

    /** Ends a running scan and the player's reader, waiting for their threads. */
    private void stopAll() throws InterruptedException {
        cancel = true;
        if (scan != null) scan.join();
        scan = null;
        stopReader();
    }

    // ---- reading the broadcast

    /** The next block of the given frequency read through Bridge.ReadData, or null after the timeout. */
    private String read(int freq, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            int r = bridge.ReadData();
            if (r < 0 || ShadowBridge.buffers == null) {
                Thread.sleep(10);
                continue;
            }
            // the data message: 4-byte prefix, 8-byte header whose length word counts itself, then the payload
            byte[] a = ShadowBridge.buffers[r & 0xFF].array();
            String block = new String(a, 12, Math.max(0, (r >> 8) - 8), StandardCharsets.UTF_8);
            OutputStream out = record;
            if (out != null) try {
                out.write(a, 12, Math.max(0, (r >> 8) - 8));
            } catch (IOException ignored) {
                // closed by "stop record" meanwhile
            }
            if (String.valueOf(freq).equals(Air.value(block, "freq"))) return block;
        }
        return null;
    }

    private List<Service> decode(int freq, String block) {
        List<Service> found = new ArrayList<>();
        for (String line : Air.values(block, "service")) found.add(new Service(freq, block, line));
        return found;
    }

    private void scan(int channels) {
        event("", "CIPL_TVC_ScanBegin");
        synchronized (services) {
            services.clear();
        }
        try {
            for (int i = 0; i < channels && !cancel; i++) {
                int freq = 473143 + 6000 * i;
                event(row(i * 100 / channels, freq + " kHz").trim(), "CIPL_TVC_ScanProgress", i * 100 / channels, freq);
                if (!bridge.Tune(freq, 6000, 0) || !bridge.StartTSData()) continue;
                String block = read(freq, 2000);
                bridge.StopTSData();
                for (Service s : block == null ? new ArrayList<Service>() : decode(freq, block)) {
                    int n;
                    synchronized (services) {
                        services.add(s);
                        n = services.size() - 1;
                    }
                    event("", "CIPL_PGD_ServiceAdd", n, s.sid);
                }
            }
        } catch (InterruptedException e) {
            cancel = true;
        }
        if (cancel) {
            event("", "CIPL_TVC_ScanCanceled");
        } else {
            int last = 473143 + 6000 * (channels - 1);
            event(row(100, last + " kHz").trim(), "CIPL_TVC_ScanProgress", 100, last);
            event("", "CIPL_TVC_ScanEnd");
        }
    }

    private void startReader() {
        Service s = service(current);
        reading = true;
        reader = new Thread(() -> play(s), "cipl-player");
        reader.start();
    }

    private void stopReader() throws InterruptedException {
        reading = false;
        if (reader != null) reader.join();
        reader = null;
    }

    /** Plays a service: tunes its frequency and raises video, stream time, signal and caption events from the data. */
    private void play(Service s) {
        boolean locked = bridge.Tune(s.freq, 6000, 0) && bridge.StartTSData();
        long start = 0;
        int caption = -1, level = -1;
        String time = null;
        List<String> captions = s.lines("caption");
        try {
            while (reading) {
                int q = bridge.GetSignalQuality();
                int lv = locked && q > 0 ? Math.min(4, (q + 12) / 25) : 0;
                if (lv != level) event("", "CIPL_TVC_SignalChanged", locked ? 0 : 2, level = lv);
                String block = locked ? read(s.freq, 200) : null;
                if (block == null) {
                    Thread.sleep(50);
                    continue;
                }
                String[] size = s.size.split("x");
                if (start == 0) {
                    start = System.currentTimeMillis();
                    event("", "CIPL_MPL_VideoSrcChanged", size[0], size[1]);
                }
                int sec = (int) ((System.currentTimeMillis() - start) / 1000);
                String now = Air.value(block, "time");
                if (!now.equals(time)) {
                    String[] t = (time = now).split(" ");
                    event(row(t[0] + " " + t[1], t[2]).trim(), "CIPL_TVC_StreamTimeGet");
                }
                boolean show = !"0".equals(values.get("subtitle")) && track >= 0 && !captions.isEmpty();
                int c = show ? sec / 3 % captions.size() : -1;
                if (c != caption && callback != null) {
                    // a transparent plane of a quarter of the video size with one solid bar per caption line
                    caption = c;
                    int w = c < 0 ? 0 : Integer.parseInt(size[0]) / 4, h = c < 0 ? 0 : Integer.parseInt(size[1]) / 4;
                    int[] argb = new int[w * h];
                    int bar = c < 0 ? 0 : Math.min(w - 8, 4 * captions.get(c).length());
                    for (int y = h - h / 6; y < h - h / 12; y++) {
                        Arrays.fill(argb, y * w + (w - bar) / 2, y * w + (w + bar) / 2, 0xE0FFFFFF);
                    }
                    callback.subtitleCallback(argb, w, h, 1, c >= 0);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (caption >= 0 && callback != null) callback.subtitleCallback(new int[0], 0, 0, 1, false);
        if (locked) bridge.StopTSData();
    }

    // ---- time

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    /** The block's zone offset in seconds, from "time <date> <time> ±hh:mm:ss". */
    private static int zone(String block) {
        String[] z = Air.value(block, "time").split(" ")[2].split(":");
        int s = Math.abs(Integer.parseInt(z[0])) * 3600 + Integer.parseInt(z[1]) * 60 + Integer.parseInt(z[2]);
        return z[0].startsWith("-") ? -s : s;
    }

    // ---- scan store and recording

    private String[] store(File file) {
        StringBuilder sb = new StringBuilder();
        synchronized (services) {
            for (Service s : services) {
                if (sb.indexOf(s.block) < 0) sb.append(s.block.endsWith("\n") ? s.block : s.block + "\n");
            }
        }
        try {
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            return ok("");
        } catch (IOException e) {
            return fail(CiplError.CI_EACCESSDENIED);
        }
    }

    private String[] restore(File file) {
        if (!file.isFile()) return fail(CiplError.CI_EFAIL);
        try {
            List<Service> found = new ArrayList<>();
            for (Map.Entry<Integer, String> b : Air.blocks(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).entrySet()) {
                found.addAll(decode(b.getKey(), b.getValue()));
            }
            synchronized (services) {
                services.clear();
                services.addAll(found);
            }
            return ok("");
        } catch (IOException e) {
            return fail(CiplError.CI_EFAIL);
        }
    }

    private String[] startRecord(String dir) {
        if (record != null) return fail(CiplError.CI_EUNEXPECTED);
        String name = service(current).name + "_" + format("yyyyMMdd_HHmmss").format(new Date()) + ".ts";
        try {
            record = new FileOutputStream(new File(dir, name));
            return ok(row(new File(dir, name)).trim());
        } catch (IOException e) {
            return fail(CiplError.CI_EACCESSDENIED);
        }
    }

    private String[] stopRecord() {
        if (record == null) return fail(CiplError.CI_EUNEXPECTED);
        try {
            record.close();
        } catch (IOException ignored) {
        }
        record = null;
        return ok("");
    }

    synchronized void close() {
        try {
            stopAll();
        } catch (InterruptedException ignored) {
        }
        if (record != null) stopRecord();
        callback = null;
    }
}
