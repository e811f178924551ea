/*
 * Converts a condensed battery level, as reported in response bytes, into a Percentage through a
 * fixed table of seventeen entries.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.stg.android.util.Percentage;

final class PercentageLookup {
    /**
     * Entries 0 to 6 all give the minimum, entries 7 to 15 rise from 5 to 99 percent, and entry 16
     * gives the maximum.
     */
    private static final Percentage[] levels = buildLevels();

    private static Percentage[] buildLevels() {
        Percentage[] array = new Percentage[17];
        array[0] = Percentage.MIN;
        array[1] = Percentage.MIN;
        array[2] = Percentage.MIN;
        array[3] = Percentage.MIN;
        array[4] = Percentage.MIN;
        array[5] = Percentage.MIN;
        array[6] = Percentage.MIN;
        array[7] = new Percentage(5);
        array[8] = new Percentage(10);
        array[9] = new Percentage(20);
        array[10] = new Percentage(40);
        array[11] = new Percentage(60);
        array[12] = new Percentage(80);
        array[13] = new Percentage(95);
        array[14] = new Percentage(98);
        array[15] = new Percentage(99);
        array[16] = Percentage.MAX;
        return array;
    }

    /**
     * Levels outside the table are clamped instead of throwing: negative values map to entry 0,
     * and anything from 17 upward maps to entry 16. Example: 9 gives 20 percent, while an unsigned
     * byte of 200 gives Percentage.MAX.
     */
    static Percentage lookup(int condensedLevel) {
        Percentage percentage;
        if (condensedLevel < 0) {
            percentage = levels[0];
        }
        else if (condensedLevel >= levels.length) {
            percentage = levels[levels.length - 1];
        }
        else {
            percentage = levels[condensedLevel];
        }
        return percentage;
    }
}
