// Stand-in for the USB scope device (vendor 0xACE2, product 0x03AC), which can't be had here.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.oscilloscope.UsbBulkReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the USB scope device (vendor 0xACE2, product 0x03AC), which can't be had here.
 * attach() lists it through Robolectric's UsbManager shadow, with permission; its interface 0 has
 * a bulk OUT endpoint 0 and the bulk IN endpoint 1 that the app reads. ConnectionShadow (named in
 * robolectric.properties) answers bulkTransfer on IN endpoints, which Robolectric's own shadow
 * does not: each transfer is 16 packets of 31 sample words and a 16-bit little-endian counter that
 * rises by one from packet to packet, each word encoded so that UsbBulkReader's conversion table
 * gives it back. The samples are a sine of the given period and amplitude around mid-range, paced
 * at 100 samples a millisecond. Detached, a transfer times out and returns -1.
 */
public class UsbScopeStandIn {
    public static final int VENDOR_ID = 0xACE2;
    public static final int PRODUCT_ID = 0x03AC;
    /** The stand-in that is plugged in, or null. */
    public static volatile UsbScopeStandIn attached;

    public final UsbDevice device;
    public final int period;
    public final int amplitude;
    public long sampleIndex;
    public int counter;
    private long nextDueNanos;
    private final int[] encoding = new int[65536];

    public UsbScopeStandIn(int period, int amplitude) {
        this.period = period;
        this.amplitude = amplitude;
        UsbInterface iface = new UsbInterface(0, 0, "scope", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        iface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration config = new UsbConfiguration(1, "scope", 0x80, 50);
        config.setInterfaces(new UsbInterface[] { iface });
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID,
                UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0, "Stand-in", "USB scope stand-in", "1.0",
                new UsbConfiguration[] { config }, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        int[] table = new UsbBulkReader().conversionTable;
        for (int raw = 0; raw < table.length; raw++)
            encoding[table[raw]] = raw;
    }

    public void attach(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        attached = this;
    }

    public void detach(Context context) {
        attached = null;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
    }

    /** Waits until the next 496 samples are due and fills one transfer; -1 if not due within timeoutMs. */
    public int transfer(byte[] buffer, int length, int timeoutMs) throws InterruptedException {
        long now = System.nanoTime();
        long wait = nextDueNanos - now;
        if (wait > timeoutMs * 1_000_000L) {
            Thread.sleep(timeoutMs);
            return -1;
        }
        if (wait > 0)
            Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        nextDueNanos = Math.max(nextDueNanos, now) + 4_960_000L;
        for (int packet = 0; packet < 16; packet++) {
            int at = packet * 64;
            for (int word = 0; word < 31; word++, at += 2) {
                double phase = 2 * Math.PI * (sampleIndex++ % period) / period;
                int raw = encoding[(int) Math.round(32768 + amplitude * Math.sin(phase))];
                buffer[at] = (byte) raw;
                buffer[at + 1] = (byte) (raw >> 8);
            }
            buffer[at] = (byte) counter;
            buffer[at + 1] = (byte) (counter >> 8);
            counter = (counter + 1) & 0xFFFF;
        }
        // The length argument is ignored here: 1024 bytes are always written and reported, while
        // Android's bulkTransfer moves at most length bytes.
        return 1024;
    }

    @Implements(UsbDeviceConnection.class)
    public static class ConnectionShadow {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
                throws InterruptedException {
            UsbScopeStandIn scope = attached;
            // A real connection can send on an OUT endpoint, but in this shadow such a transfer
            // always sleeps and gives -1. A timeout of 0, which Android treats as no limit, here
            // gives -1 at once whenever no block is due.
            if (scope == null || endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                Thread.sleep(timeout);
                return -1;
            }
            return scope.transfer(buffer, length, timeout);
        }
    }
}
