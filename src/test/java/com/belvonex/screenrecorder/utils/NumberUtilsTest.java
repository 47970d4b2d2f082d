/*
 * Checks NumberUtils.clamp(min, value, max): values above max or below min are pulled back to the
 * bound, values in range pass through unchanged, min equal to max is allowed, and min greater than
 * max throws.
 */
package com.belvonex.screenrecorder.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class NumberUtilsTest {

    @Test
    public void clampKeepsTheValueWithinMinAndMax() {
        assertEquals(10, NumberUtils.clamp(0, 15, 10));
        assertEquals(0, NumberUtils.clamp(0, -3, 10));
        assertEquals(7, NumberUtils.clamp(0, 7, 10));
        // When min and max are equal, every value clamps to that single number, 5 here.
        assertEquals(5, NumberUtils.clamp(5, 9, 5));
        assertThrows(IllegalArgumentException.class, () -> NumberUtils.clamp(10, 5, 0));
    }
}
