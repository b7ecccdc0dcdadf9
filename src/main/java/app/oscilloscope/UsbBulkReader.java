/*
 * A background thread reads 1024-byte bulk transfers from a USB endpoint while streaming is on. It
 * checks the per-packet counters and turns each transfer that stays in sequence into a block of
 * 496 decoded sample words, added to a bounded list. Other threads read totals and copy sample
 * ranges under blockLock, while connectionLock covers the streaming check and each transfer.
 * Failed transfers, lost sync and resumed data are reported to ScopeController. Sample positions
 * are global: sample n lives in the block whose index is n / 496, at offset n % 496.
 */
package app.oscilloscope;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import app.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class UsbBulkReader extends Thread {

    /**
     * A block's index is the value blockCount had when the block was built, so it stays a running
     * sequence number after older blocks are evicted.
     */
    public static final class Block {
        public final long index;
        public final int[] words;

        public final long getIndex() {
            return index;
        }

        public Block(long index, int[] words) {
            this.index = index;
            this.words = words;
        }
    }

    public UsbDeviceConnection connection;
    public UsbEndpoint endpoint;
    public boolean streaming;
    public long blockCount;
    public long errorCount;
    public long transferCount;
    public int syncLosses;
    public boolean active = true;
    /**
     * Held across the streaming check and the bulk transfer, so code holding it can change
     * connection, endpoint or streaming only between transfers.
     */
    public final ReentrantLock connectionLock = new ReentrantLock();
    /**
     * Guards blocks and blockCount; run writes both under it and every getter reads them under it.
     */
    public final ReentrantLock blockLock = new ReentrantLock();
    /**
     * Ordered oldest first and capped at 2500 blocks, so at most 2500 * 496 = 1,240,000 samples
     * are held.
     */
    public List<Block> blocks = new ArrayList<>();
    public final int[] conversionTable;

    public UsbBulkReader() {
        // One entry per possible 16-bit word, so decoding a sample is a single array lookup.
        int[] table = new int[65536];
        int[] permutation = new int[]{155, 166, 83, 250, 218, 65, 184, 39, 73, 235, 221, 75, 140, 251, 183, 50, 60, 186, 206, 160, 144, 233, 132, 59, 228, 121, 43, 167, 191, 113, 78, 142, 1, 74, 193, 109, 199, 103, 95, 56, 219, 8, 15, 76, 217, 133, 171, 84, 46, 202, 201, 123, 216, 85, 96, 35, 147, 134, 214, 153, 32, 70, 146, 172, 231, 16, 151, 92, 185, 117, 45, 240, 179, 21, 9, 187, 111, 34, 189, 164, 163, 41, 125, 3, 118, 198, 223, 4, 237, 90, 157, 253, 20, 127, 149, 213, 67, 255, 254, 244, 181, 190, 137, 99, 200, 22, 48, 222, 247, 44, 131, 94, 212, 7, 178, 196, 108, 27, 156, 53, 203, 245, 209, 63, 177, 88, 168, 176, 71, 249, 224, 105, 148, 66, 116, 194, 227, 106, 36, 139, 11, 6, 112, 86, 2, 226, 5, 173, 14, 145, 47, 64, 62, 195, 87, 243, 49, 38, 115, 138, 241, 234, 28, 152, 239, 79, 57, 29, 93, 238, 143, 136, 72, 82, 159, 124, 246, 120, 97, 33, 174, 110, 211, 81, 10, 236, 55, 122, 13, 77, 162, 207, 89, 248, 169, 80, 37, 252, 232, 205, 197, 225, 31, 12, 150, 91, 165, 17, 42, 100, 128, 208, 69, 23, 61, 54, 102, 170, 230, 40, 52, 104, 101, 25, 24, 114, 107, 192, 30, 0, 182, 154, 19, 180, 98, 135, 141, 130, 51, 18, 161, 119, 204, 129, 210, 215, 175, 58, 229, 220, 158, 242, 126, 68, 26, 188};
        // Inverse of the byte-wise permutation applied to each 16-bit sample word
        for (int i = 0; i < table.length; i++) {
            // Each byte goes through permutation and the two bytes swap places; for example,
            // i = 0x0100 is stored at permutation[1] | permutation[0] << 8.
            table[permutation[i >> 8] | permutation[i & 0xff] << 8] = i;
        }
        this.conversionTable = table;
    }

    public final long getOldestSampleIndex() {
        Lock blockLock = this.blockLock;
        blockLock.lock();
        try {
            // Global index of the first buffered sample; once eviction starts, an oldest block
            // index of 10 gives 4960. An empty list gives 0.
            return this.blocks.size() == 0 ? 0L : this.blocks.get(0).index * 496;
        } finally {
            blockLock.unlock();
        }
    }

    public final long getTotalSamples() {
        Lock blockLock = this.blockLock;
        blockLock.lock();
        long count;
        try {
            count = this.blockCount;
        } finally {
            blockLock.unlock();
        }
        // Counts every block ever added, evicted ones included, so this keeps rising after the
        // buffer is full.
        return count * 496;
    }

    public final int getBufferedSamples() {
        Lock blockLock = this.blockLock;
        blockLock.lock();
        int size;
        try {
            size = this.blocks.size();
        } finally {
            blockLock.unlock();
        }
        // Only what is still held, so this stops growing at 1,240,000.
        return size * 496;
    }

    /**
     * Returns count samples starting at global index start, or null when the range starts before
     * the oldest block or ends past the newest one; block positions are found relative to the
     * first buffered block.
     */
    public final int[] readSamples(long start, int count) {
        int[] result = new int[count];
        Lock blockLock = this.blockLock;
        blockLock.lock();
        // Stays 496 when the words after the first block fill the last block exactly.
        int lastCount = 496;
        try {
            // For example, start = 1000 and count = 600 start 8 words into block 2, copy 488
            // words from it, then take the last 112 words from block 3.
            int blockIdx = (int) (start / 496L - this.blocks.get(0).getIndex());
            int firstOffset = (int) (start % 496L);
            int firstCount = 496 - firstOffset;
            if (firstCount > count) {
                firstCount = count;
            }
            int remaining = count - firstCount;
            // Ceiling division; in the example, remaining 112 gives lastBlock 1 + 2 = 3, and
            // remaining 0 gives lastBlock = blockIdx, so only the first block is used.
            int lastBlock = (remaining + 496 - 1) / 496 + blockIdx;
            int rest = remaining % 496;
            if (rest != 0) {
                lastCount = rest;
            }
            // lastBlock is the last block needed; if it is not buffered yet, the result is null.
            if (blockIdx >= 0 && lastBlock <= CollectionUtils.getLastIndex(this.blocks)) {
                CollectionUtils.copyInto(this.blocks.get(blockIdx).words, result, 0, firstOffset, firstOffset + firstCount);
                int offset = firstCount;
                // When the whole request fits in the first block, the middle copies and the last
                // copy are skipped.
                if (offset != count) {
                    // Copies whole blocks strictly between the first and last, each adding 496 to
                    // the output offset.
                    while (++blockIdx < lastBlock) {
                        int[] words = this.blocks.get(blockIdx).words;
                        CollectionUtils.copyInto(words, result, offset, 0, words.length);
                        offset += 496;
                    }
                    CollectionUtils.copyInto(this.blocks.get(lastBlock).words, result, offset, 0, lastCount);
                }
            } else {
                result = null;
            }
        } finally {
            blockLock.unlock();
        }
        return result;
    }

    @Override
    public void run() {
        // 1024 bytes are 16 packets of 64 bytes each; TIMEOUT is the bulkTransfer timeout in
        // milliseconds.
        final int TRANSFER_LENGTH = 1024;
        final int TIMEOUT = 100;
        try {
            setPriority(Thread.MAX_PRIORITY);
            byte[] buffer = new byte[TRANSFER_LENGTH];
            int bytesTransferred = 0;
            do {
                Lock connectionLock = this.connectionLock;
                connectionLock.lock();
                boolean idle;
                try {
                    idle = !this.streaming;
                    if (!idle) {
                        // A negative result means the transfer failed; otherwise it is the number
                        // of bytes received.
                        bytesTransferred = this.connection.bulkTransfer(this.endpoint, buffer, TRANSFER_LENGTH, TIMEOUT);
                    }
                } finally {
                    connectionLock.unlock();
                }
                if (idle) {
                    // Sleeps while streaming is off so the loop does not spin.
                    Thread.sleep(50L);
                } else if (bytesTransferred < 0) {
                    this.errorCount += 1L;
                    ScopeController controller = ScopeController.getInstance();
                    long count = this.errorCount;
                    long currentBlockCount = this.blockCount;
                    // errorCountAtBlock holds the error count from when blockCount last changed;
                    // the stall path runs once more than 10 errors pass with no new block. For
                    // example, if that count was 5, the 16th error triggers it.
                    if (currentBlockCount != controller.lastBlockCount) {
                        controller.lastBlockCount = currentBlockCount;
                        controller.errorCountAtBlock = count;
                    } else if (count > controller.errorCountAtBlock + 10) {
                        controller.handleStall();
                        controller.stalled = true;
                        controller.awaitingData = true;
                        controller.updateConnectButton();
                    }
                } else if (bytesTransferred == TRANSFER_LENGTH) {
                    // Each 64-byte packet ends with a 16-bit counter that rises by one (mod 2^16)
                    int prev = (buffer[62] & 0xff) | ((buffer[63] & 0xff) << 8);
                    boolean inSync = true;
                    // Offset 126 is the second packet's counter, and steps of 64 cover packets 2
                    // to 16, so 15 counters are compared against the one before.
                    for (int idx = 126; idx < TRANSFER_LENGTH; idx += 64) {
                        int curr = (buffer[idx] & 0xff) | ((buffer[idx + 1] & 0xff) << 8);
                        if (curr != ((prev + 1) & 0xFFFF)) {
                            inSync = false;
                            break;
                        }
                        prev = curr;
                    }
                    // A single counter break discards the whole transfer; no block is added.
                    if (!inSync) {
                        this.syncLosses++;
                        ScopeController.getInstance().onSyncLost();
                    } else {
                        Lock blockLock = this.blockLock;
                        blockLock.lock();
                        try {
                            // Evicts the oldest blocks before adding, so the list never exceeds
                            // 2500.
                            while (this.blocks.size() >= 2500) {
                                this.blocks.remove(0);
                            }
                            int[] convTable = this.conversionTable;
                            // Uses blockCount before it is incremented, so buffered indices are
                            // consecutive; readSamples depends on this to map a global index to a
                            // list position.
                            Block block = new Block(this.blockCount, new int[496]);
                            int outIndex = 0;
                            int idx = 0;
                            // 16 packets of 31 sample words, skipping each packet's counter
                            for (int packet = 0; packet < 16; packet++) {
                                for (int word = 0; word < 31; word++) {
                                    block.words[outIndex] = convTable[(buffer[idx] & 0xff) | ((buffer[idx + 1] & 0xff) << 8)];
                                    idx += 2;
                                    outIndex++;
                                }
                                // Skips the 2-byte counter, so each packet consumes 31 * 2 + 2 =
                                // 64 bytes.
                                idx += 2;
                            }
                            this.blocks.add(block);
                            this.blockCount += 1L;
                        } finally {
                            blockLock.unlock();
                        }
                        ScopeController controller = ScopeController.getInstance();
                        // The first good block after a stall clears awaitingData and refreshes the
                        // button once.
                        if (controller.awaitingData) {
                            controller.awaitingData = false;
                            controller.updateConnectButton();
                        }
                    }
                } else if (bytesTransferred > 0) {
                    this.transferCount += 1L;
                }
            } while (this.active);
        } catch (InterruptedException e) {
            // An interrupt during the sleep ends the thread with the original exception,
            // unwrapped.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the caller's exception is thrown as it is; the
        // RuntimeException return type lets the caller write throw.
        throw (T) thrown;
    }
}
