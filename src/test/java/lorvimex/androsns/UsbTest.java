package lorvimex.androsns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDeviceConnection;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.oscilloscope.UsbBulkReader;
import standin.UsbScopeStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The USB jobs: connect and stream, no device, start/stop, stall, the reader's rules, the device browser. */
public class UsbTest extends AppTestSupport {


    @Test
    public void connectsToTheScopeAndDecodesItsBlocks() {
        attachScope();
        start();
        await("streaming", () -> scope.reader.streaming);
        assertEquals(0x81, scope.reader.endpoint.getAddress());
        await("a plotted window", () -> scope.view.samples.length == 2000);
        UsbBulkReader.Block first = scope.reader.blocks.get(0);
        assertEquals(496, first.words.length);
        for (int i = 0; i < 496; i++)
            assertEquals(Math.round(32768 + 20000 * Math.sin(2 * Math.PI * i / 1000)), first.words[i]);
        assertEquals(0, scope.reader.syncLosses);
        await("status", () -> scope.view.statusText.matches("80[.,]5 % \\| 20[.,]0 ms"));
        await("pause shown", () -> icon(activity.startStopButton) == R.drawable.ic_pause_white_24dp);
        assertEquals(View.VISIBLE, activity.startStopButton.getVisibility());
    }

    @Test
    public void withoutADeviceShowsTheErrorUntilOneIsPluggedIn() {
        start();
        await("error shown", () -> scope.view.errorText.equals("no USB connection"));
        assertEquals(View.GONE, activity.startStopButton.getVisibility());

        attachScope();
        await("connected", () -> scope.reader.streaming && scope.view.errorText.isEmpty());
        await("start/stop shown", () -> activity.startStopButton.getVisibility() == View.VISIBLE);
    }

    @Test
    public void startStopDisconnectsAndConnects() {
        attachScope();
        start();
        await("streaming", () -> scope.reader.streaming);
        activity.startStopButton.performClick();
        // This is checked right after the click, without await, so the click must stop streaming
        // before it returns.
        assertFalse(scope.reader.streaming);
        await("play shown", () -> icon(activity.startStopButton) == R.drawable.ic_play_white_24dp);
        assertEquals(View.VISIBLE, activity.startStopButton.getVisibility());

        activity.startStopButton.performClick();
        assertTrue(scope.reader.streaming);
        await("pause shown", () -> icon(activity.startStopButton) == R.drawable.ic_pause_white_24dp);
    }

    @Test
    public void aStallClosesTheConnectionAndTheTimerReconnects() {
        UsbScopeStandIn standIn = attachScope();
        start();
        await("data", () -> scope.reader.blockCount > 0);
        UsbDeviceConnection first = scope.reader.connection;

        // Only attached is cleared, so every bulkTransfer sleeps its timeout and returns -1, but
        // the device stays listed by UsbManager and can be opened again.
        UsbScopeStandIn.attached = null; // the device stops answering
        await("stall handled", () -> scope.stalled && scope.awaitingData);
        // A connection other than the first shows that a new one was opened rather than the old
        // one resumed.
        await("reconnected", () -> scope.reader.streaming && scope.reader.connection != first);

        long blocks = scope.reader.blockCount;
        UsbScopeStandIn.attached = standIn;
        // A block count above the one taken before re-plugging shows that data flows on the new
        // connection.
        await("data again", () -> !scope.awaitingData && scope.reader.blockCount > blocks);
        await("pause shown", () -> icon(activity.startStopButton) == R.drawable.ic_pause_white_24dp);
    }

    /** Runs a reader of its own on the given stand-in; the app's reader has no device to open. */
    private UsbBulkReader readFrom(UsbScopeStandIn standIn) {
        return readFrom(new UsbBulkReader(), standIn);
    }

    private UsbBulkReader readFrom(UsbBulkReader reader, UsbScopeStandIn standIn) {
        start();
        UsbScopeStandIn.attached = standIn;
        reader.connection = new UsbDeviceConnection(standIn.device);
        reader.endpoint = standIn.device.getInterface(0).getEndpoint(1);
        reader.streaming = true;
        reader.start();
        return reader;
    }

    /** Ends the reader's loop and waits for it, so that its counters stand still. */
    private static void stop(UsbBulkReader reader) throws InterruptedException {
        // Clearing active lets the loop end, and join waits for the thread to finish, so the
        // counts read afterwards are final.
        reader.active = false;
        reader.join();
    }

    @Test
    public void counterMismatchDropsTheTransferAndCounterWrapDoesNot() throws InterruptedException {
        UsbBulkReader reader = readFrom(new UsbScopeStandIn(1000, 20000) {
            int transfers;

            @Override
            public int transfer(byte[] buffer, int length, int timeoutMs) throws InterruptedException {
                int n = super.transfer(buffer, length, timeoutMs);
                // Every second transfer gets the counter of packet 5 raised by one; that counter
                // sits at byte 382, after the packet's 31 words. This breaks the run of counters
                // that rise by one.
                if (transfers++ % 2 == 1)
                    buffer[5 * 64 + 62]++; // a lost packet
                return n;
            }
        });
        await("transfers", () -> reader.blockCount >= 3 && reader.syncLosses >= 3);
        stop(reader);
        // Intact and corrupted transfers alternate, so the blocks kept and the sync losses counted
        // differ by at most one.
        assertTrue(Math.abs(reader.blockCount - reader.syncLosses) <= 1);

        UsbScopeStandIn wrapping = new UsbScopeStandIn(1000, 20000);
        // Packet 5 of the first transfer carries 65535 and packet 6 carries 0, so the 16-bit wrap
        // falls inside a transfer and must not count as a loss.
        wrapping.counter = 65530;
        UsbBulkReader wrapReader = readFrom(wrapping);
        await("blocks", () -> wrapReader.blockCount >= 3);
        stop(wrapReader);
        assertEquals(0, wrapReader.syncLosses);
    }

    @Test
    public void shortTransfersAreOnlyCounted() throws InterruptedException {
        UsbBulkReader reader = readFrom(new UsbScopeStandIn(1000, 20000) {
            @Override
            public int transfer(byte[] buffer, int length, int timeoutMs) throws InterruptedException {
                // Halving gives 512 of the 1024 bytes; the test expects such a short transfer to
                // raise transferCount but to give neither a block nor an error.
                return super.transfer(buffer, length, timeoutMs) / 2;
            }
        });
        await("short transfers", () -> reader.transferCount >= 3);
        stop(reader);
        assertEquals(0, reader.blockCount);
        assertEquals(0, reader.errorCount);
    }

    @Test
    public void theOldestBlocksAreEvictedPast2500() throws InterruptedException {
        UsbBulkReader reader = new UsbBulkReader();
        // blockCount moves in step with the 2500 empty blocks, so the reader starts full and its
        // next block is numbered 2500.
        for (; reader.blockCount < 2500; reader.blockCount++)
            reader.blocks.add(new UsbBulkReader.Block(reader.blockCount, new int[496]));
        UsbBulkReader running = readFrom(reader, new UsbScopeStandIn(1000, 20000));
        await("new blocks", () -> running.blockCount > 2500);
        stop(running);
        assertEquals(2500, running.blocks.size());
        // With 2500 blocks of 496 kept, a blockCount of 2503 gives an oldest sample of 3 × 496 =
        // 1488 and a total of 2503 × 496 = 1241488.
        assertEquals((running.blockCount - 2500) * 496, running.getOldestSampleIndex());
        assertEquals(running.blockCount * 496, running.getTotalSamples());
    }

    @Test
    public void deviceBrowserListsShowsDetailsRescansAndGoesUp() {
        UsbScopeStandIn standIn = attachScope();
        ActivityController<DevsBrowser> browser = Robolectric.buildActivity(DevsBrowser.class).setup();
        DevsBrowser devs = browser.get();
        ListView list = devs.findViewById(R.id.lvDevs);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(standIn.device.getDeviceName(), ((TextView) row).getText());

        row.performClick();
        assertEquals(View.VISIBLE, devs.devInfoView.getVisibility());
        String info = devs.devInfoView.getText().toString();
        assertTrue(info, info.contains("VID: 0xACE2; PID: 0x3AC;"));
        assertTrue(info, info.contains("Endpoint #1: 129") && info.contains("dev2host"));

        // detach also removes the device from UsbManager, so the rescan lists nothing.
        standIn.detach(devs);
        devs.onClickRescan(list);
        assertEquals(0, list.getAdapter().getCount());

        View up = upButton(devs.findViewById(R.id.toolbar));
        // The first Up only hides the details and keeps the browser open; the second one finishes
        // it.
        up.performClick();
        assertEquals(View.INVISIBLE, devs.devInfoView.getVisibility());
        assertFalse(devs.isFinishing());
        up.performClick();
        assertTrue(devs.isFinishing());
    }

}
