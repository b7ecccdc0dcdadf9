/*
 * Checks that readSamples copies a run of consecutive samples out of whichever buffered blocks
 * hold it, and gives null when any part of the run lies outside them. The helper fills a reader
 * with three blocks whose words equal their own sample indices, so each expected result is just an
 * ascending range.
 */
package lorvimex.androsns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import app.oscilloscope.UsbBulkReader;

import org.junit.Test;

/** UsbBulkReader.readSamples over the buffered blocks. */
public class UsbBulkReaderTest {

    /** Blocks 2, 3 and 4 (the older ones evicted), each word its own sample index. */
    private static UsbBulkReader bufferedFrom2To4() {
        UsbBulkReader reader = new UsbBulkReader();
        for (long index = 2; index <= 4; index++) {
            int[] words = new int[496];
            for (int i = 0; i < 496; i++)
                words[i] = (int) (index * 496 + i);
            reader.blocks.add(new UsbBulkReader.Block(index, words));
        }
        return reader;
    }

    private static int[] range(int from, int count) {
        int[] samples = new int[count];
        for (int i = 0; i < count; i++)
            samples[i] = from + i;
        return samples;
    }

    @Test
    public void readsWithinAndAcrossBlockBorders() {
        UsbBulkReader reader = bufferedFrom2To4();
        assertArrayEquals(range(1000, 10), reader.readSamples(1000, 10));
        assertArrayEquals(range(1000, 600), reader.readSamples(1000, 600));
        // Blocks 2 to 4 hold samples 992 to 2479; this run starts exactly at the oldest sample,
        // and the next one ends exactly at the border of block 4 at 1984.
        assertArrayEquals(range(992, 1000), reader.readSamples(992, 1000));
        assertArrayEquals(range(1000, 984), reader.readSamples(1000, 984));
    }

    @Test
    public void outsideTheBufferedRangeIsNull() {
        UsbBulkReader reader = bufferedFrom2To4();
        // A read from 991 starts one sample before the oldest, and one of 100 from 2400 would end
        // at 2499, past the newest sample 2479.
        assertNull(reader.readSamples(991, 10));
        assertNull(reader.readSamples(2400, 100));
    }
}
