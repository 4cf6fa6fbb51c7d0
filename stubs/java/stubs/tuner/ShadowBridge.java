// Stand-in for the native library CiUSBTuner (Bridge's NInitLibrary/NDeInitLibrary): keeps the Bridge and its buffers for the engine.
package stubs.tuner;

import com.soldalio.usbtuner.Bridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(value = Bridge.class, isInAndroidSdk = false)
public class ShadowBridge {
    /**
     * The initialised Bridge and its data buffers, or null. ReadData's low byte indexes the buffers; a data
     * message's payload starts at byte 12 (4-byte prefix, 8-byte header) and is (ReadData() >> 8) - 8 bytes long.
     */
    public static Bridge bridge;
    public static ByteBuffer[] buffers;

    /** Puts array-backed buffers of the same size into the array, as Android's direct buffers are. */
    @Implementation
    protected static int NInitLibrary(Bridge pBridge, ByteBuffer[] buffs) {
        for (int i = 0; i < buffs.length; i++) {
            buffs[i] = ByteBuffer.allocate(buffs[i].capacity());
        }
        bridge = pBridge;
        buffers = buffs;
        return 0;
    }

    @Implementation
    protected static int NDeInitLibrary() {
        bridge = null;
        buffers = null;
        return 0;
    }
}
