/*
 * Builds a table indexed by StoneType ordinal that holds 1, 2 and 3 for TYPE_1, TYPE_2 and TYPE_3,
 * and 0 for any other constant.
 */
package com.selrivio.mancala.board;

import com.selrivio.mancala.model.StoneType;

public final class StoneTypeSwitchMap {
    public static final int[] STONE_TYPE_CASES = new int[StoneType.values().length];

    static {
        STONE_TYPE_CASES[StoneType.TYPE_1.ordinal()] = 1;
        STONE_TYPE_CASES[StoneType.TYPE_2.ordinal()] = 2;
        STONE_TYPE_CASES[StoneType.TYPE_3.ordinal()] = 3;
    }
}
