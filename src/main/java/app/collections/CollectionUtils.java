/*
 * Thin static wrappers that pass a list's last-index lookup and an int-array range copy straight
 * to the Kotlin standard library, so Java callers get exactly its behaviour.
 */
package app.collections;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

/**
 * List and array helpers of UsbBulkReader, handed on to the Kotlin standard library.
 */
public final class CollectionUtils {
    /** Index of the last element, -1 for an empty list. */
    public static int getLastIndex(List<?> list) {
        return CollectionsKt.getLastIndex(list);
    }

    /** Copies src[from, to) into dst starting at dstOffset. */
    public static int[] copyInto(int[] src, int[] dst, int dstOffset, int from, int to) {
        return ArraysKt.copyInto(src, dst, dstOffset, from, to);
    }
}
