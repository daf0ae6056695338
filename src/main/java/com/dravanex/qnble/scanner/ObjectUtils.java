/*
 * Static helpers for comparing, hashing and printing values that tolerate null and compare arrays
 * by content rather than by identity.
 */
package com.dravanex.qnble.scanner;

import java.util.Arrays;

class ObjectUtils {
    ObjectUtils() {
    }

    /**
     * The varargs become one array that is hashed element by element; an element that is itself an
     * array hashes by identity, not content.
     */
    static int hash(Object... values) {
        return Arrays.hashCode(values);
    }

    static String toStringOrNull(Object o) {
        return o == null ? "null" : o.toString();
    }


    /**
     * Two nulls are equal and one null is not. Arrays of the same kind compare by content, so two
     * separate byte arrays {1, 2} are equal. Arrays of different kinds, such as int[] against
     * long[], fall through to equals and are unequal.
     */
    static boolean deepEquals(Object a, Object b) {
        if (a != null && b != null) {
            if (a instanceof Object[] && b instanceof Object[]) {
                return Arrays.deepEquals((Object[]) a, (Object[]) b);
            } else if (a instanceof boolean[] && b instanceof boolean[]) {
                return Arrays.equals((boolean[]) a, (boolean[]) b);
            } else if (a instanceof byte[] && b instanceof byte[]) {
                return Arrays.equals((byte[]) a, (byte[]) b);
            } else if (a instanceof char[] && b instanceof char[]) {
                return Arrays.equals((char[]) a, (char[]) b);
            } else if (a instanceof double[] && b instanceof double[]) {
                return Arrays.equals((double[]) a, (double[]) b);
            } else if (a instanceof float[] && b instanceof float[]) {
                return Arrays.equals((float[]) a, (float[]) b);
            } else if (a instanceof int[] && b instanceof int[]) {
                return Arrays.equals((int[]) a, (int[]) b);
            } else if (a instanceof long[] && b instanceof long[]) {
                return Arrays.equals((long[]) a, (long[]) b);
            } else {
                return a instanceof short[] && b instanceof short[] ? Arrays.equals((short[]) a, (short[]) b) : a.equals(b);
            }
        } else {
            return a == b;
        }
    }

    static boolean equalsNullSafe(Object firstValue, Object secondValue) {
        return firstValue == null ? secondValue == null : firstValue.equals(secondValue);
    }

}
