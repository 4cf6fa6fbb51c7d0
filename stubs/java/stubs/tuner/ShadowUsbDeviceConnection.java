// Stand-in for the USB host stack behind UsbDeviceConnection: carries Bridge's bulk messages to the tuner model.
package stubs.tuner;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbDeviceConnection {
    private boolean closed;

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return TunerDevice.device != null;
    }

    /** OUT 0x02 hands the message to the device; -1 for anything else, as a failed transfer. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        TunerDevice device = TunerDevice.device;
        if (closed || device == null || endpoint.getAddress() != 0x02) {
            return -1;
        }
        device.write(Arrays.copyOf(buffer, length));
        return length;
    }

    /** The next request the device completed, or null after a short wait. */
    @Implementation
    protected UsbRequest requestWait() {
        TunerDevice device = TunerDevice.device;
        try {
            if (closed || device == null) {
                Thread.sleep(100);
                return null;
            }
            ShadowUsbRequest request = device.complete();
            return request == null ? null : request.real;
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Implementation
    protected void close() {
        closed = true;
        if (TunerDevice.device != null) {
            TunerDevice.device.drop();
        }
    }
}
