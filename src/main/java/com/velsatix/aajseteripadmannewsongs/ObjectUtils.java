/*
 * Null-tolerant equality: two nulls are equal, a null and a non-null never are.
 */
package com.velsatix.aajseteripadmannewsongs;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** @return true when both are null or a equals b. */
    public static boolean equal(final Object a, final Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
