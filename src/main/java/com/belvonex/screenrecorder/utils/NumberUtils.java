/*
 * Two small int helpers: a clamp that rejects an inverted range, and a linear membership test over
 * varargs.
 */
package com.belvonex.screenrecorder.utils;

public abstract class NumberUtils {

    /**
     * Example: clamp(0, 15, 10) returns 10, clamp(0, -3, 10) returns 0, and clamp(10, 5, 0) throws
     * IllegalArgumentException.
     */
    public static int clamp(int min, int value, int max) {
        if (max < min) {
            throw new IllegalArgumentException("max value must be greater or equal to min value");
        }

        int finalValue = value;
        if (min > value) {
            finalValue = min;
        } else if (max < value) {
            finalValue = max;
        }

        return finalValue;
    }

    /**
     * @return true if list contains the value, false otherwise
     */
    public static boolean containsValue(int value, int... list) {
        boolean result = false;
        for (int i : list) {
            if (i == value) {
                result = true;
                break;
            }
        }
        return result;
    }
}
