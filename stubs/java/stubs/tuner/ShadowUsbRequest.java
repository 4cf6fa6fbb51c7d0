// Stand-in for the USB host stack behind UsbRequest: a queued read waits in the tuner model's pending list.
package stubs.tuner;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowUsbRequest {
    @RealObject
    UsbRequest real;
    /** Where the device writes the message that completes this request, from index 0. */
    ByteBuffer buffer;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        TunerDevice device = TunerDevice.device;
        if (device == null) {
            return false;
        }
        this.buffer = buffer;
        device.queue(this);
        return true;
    }

    @Implementation
    protected boolean cancel() {
        if (TunerDevice.device != null) {
            TunerDevice.device.cancel(this);
        }
        return true;
    }

    @Implementation
    protected void close() {
        cancel();
    }
}
