// Stand-in for the USB tuner stick (VID 0x1F4D, PID 0xA230): a small model of the chip behind bulk endpoints 0x02/0x81.
package stubs.tuner;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Map;

public class TunerDevice {
    /** The plugged-in stick, or null. */
    public static TunerDevice device;

    public final UsbDevice usb;
    /** Firmware bytes accepted so far, in load-address order, and whether the trigger started them. */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public boolean running;
    private int firmwareStart;
    private final Map<Integer, String> air = Air.blocks();
    /** When the air was put on: from then on each block's stream time runs. */
    private final long onAir = System.currentTimeMillis();
    private int tunedHz;
    private int level;
    /** The locked frequency's block, or null. */
    private String locked;
    private long nextData;
    private final LinkedList<ShadowUsbRequest> pending = new LinkedList<>();
    private final LinkedList<byte[]> out = new LinkedList<>();

    private TunerDevice() {
        UsbInterface intf = new UsbInterface(0, 0, "tuner", 0xFF, 0, 0);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "tuner", 0x80, 250);
        config.setInterfaces(new Parcelable[]{intf});
        usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1F4D, 0xA230, 0, 0, 0, "Siano", "SMS2230", "1.0",
                new UsbConfiguration[]{config}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }
        });
    }

    private static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs a new stick in, with the user's permission granted. */
    public static TunerDevice plugIn() {
        unplug();
        device = new TunerDevice();
        Shadows.shadowOf(manager()).addOrUpdateUsbDevice(device.usb, true);
        return device;
    }

    public static void unplug() {
        if (device != null) {
            Shadows.shadowOf(manager()).removeUsbDevice(device.usb);
            device = null;
        }
    }

    private static ByteBuffer words(int n) {
        return ByteBuffer.allocate(4 * n).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A message as it lands in an IN buffer: the 4-byte prefix, then type, source, destination, length, flags. */
    private static byte[] message(int type, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).putShort((short) type).put((byte) 0x0B).put((byte) 0).putShort((short) (8 + payload.length));
        return b.putShort((short) 0).put(payload).array();
    }

    /** A control message from the host (bulk OUT 0x02): answered with type + 1, plus a lock indication for a tune. */
    synchronized void write(byte[] msg) {
        ByteBuffer in = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN);
        int type = in.getShort(0) & 0xFFFF;
        int length = in.getShort(4) & 0xFFFF;
        in.position(8);
        byte[] payload = new byte[0];
        switch (type) {
            case 660: // DATA_DOWNLOAD: load address, then a chunk that must follow the previous one
                int address = in.getInt();
                if (firmware.size() == 0 || address == firmwareStart) { // a new download
                    firmware.reset();
                    firmwareStart = address;
                    running = false;
                }
                boolean next = address == firmwareStart + firmware.size();
                if (next) {
                    firmware.write(msg, 12, length - 12);
                }
                payload = words(1).putInt(next ? 0 : 1).array();
                break;
            case 664: // SWDOWNLOAD_TRIGGER: runs the loaded firmware from its start address
                running = firmware.size() > 0 && in.getInt() == firmwareStart;
                payload = words(1).putInt(running ? 0 : 1).array();
                break;
            case 668: // GET_VERSION_EX: 92 bytes, the label tells the ROM from the loaded firmware
                byte[] label = ("SMS2230 " + (running ? "ISDBT" : "ROM")).getBytes(UTF_8);
                payload = words(23).putShort(0, (short) 0x2230).put(14, label).array();
                break;
            case 653: // GET_STATISTICS_EX: the tuned frequency's level as power, SNR, BER and quality
                ByteBuffer s = words(69).putInt(4, 5).putInt(8, 276).putInt(40, tunedHz);
                if (locked != null) {
                    s.putInt(12, 1).putInt(16, 1).putInt(24, level / 4).putInt(28, level - 100).putInt(32, level - 100);
                    for (int layer = 0; layer < 3; layer++) {
                        s.putInt(88 + 48 * layer, (100 - level) * 400);
                    }
                    s.putInt(232, level);
                }
                payload = s.array();
                break;
            case 776: // ISDBT_TUNE: frequency in Hz; a listed frequency with level 10 or more locks
                tunedHz = in.getInt();
                String block = air.get(tunedHz / 1000);
                level = block == null ? 0 : Integer.parseInt(Air.value(block, "level"));
                locked = level >= 10 ? block : null;
                break;
        }
        out.add(message(type + 1, payload));
        if (type == 776) {
            out.add(message(locked != null ? 827 : 828, new byte[0]));
        }
        notifyAll();
    }

    synchronized void queue(ShadowUsbRequest request) {
        pending.add(request);
        notifyAll();
    }

    synchronized void cancel(ShadowUsbRequest request) {
        pending.remove(request);
    }

    /** The connection closed: queued requests and undelivered messages are gone. */
    synchronized void drop() {
        pending.clear();
        out.clear();
    }

    /**
     * Completes the oldest queued request with the next message, or with the locked block (type 607) as it is on
     * air now every 50 ms; null after 100 ms without either.
     */
    synchronized ShadowUsbRequest complete() throws InterruptedException {
        long end = System.currentTimeMillis() + 100;
        while (true) {
            long now = System.currentTimeMillis();
            boolean data = locked != null && now >= nextData;
            if (!pending.isEmpty() && (!out.isEmpty() || data)) {
                ShadowUsbRequest request = pending.remove(0);
                if (out.isEmpty()) {
                    nextData = now + 50;
                }
                request.buffer.put(0, out.isEmpty() ? message(607, Air.at(locked, (int) ((now - onAir) / 1000)).getBytes(UTF_8)) : out.remove(0));
                return request;
            }
            if (now >= end) {
                return null;
            }
            wait(Math.max(1, (locked != null && !pending.isEmpty() ? Math.min(end, nextData) : end) - now));
        }
    }
}
