package com.selrivio.mancala.board;

import com.selrivio.mancala.model.StoneType;

/**
 * Lookup table from each StoneType ordinal to a switch case number 1 to 3. Any constant not listed
 * here stays 0.
 */
public final class StoneTypeSwitchMap {
    public static final int[] $SwitchMap$com$selrivio$mancala$model$StoneType = new int[StoneType.values().length];

    static {
        $SwitchMap$com$selrivio$mancala$model$StoneType[StoneType.TYPE_1.ordinal()] = 1;
        $SwitchMap$com$selrivio$mancala$model$StoneType[StoneType.TYPE_2.ordinal()] = 2;
        $SwitchMap$com$selrivio$mancala$model$StoneType[StoneType.TYPE_3.ordinal()] = 3;
    }
}
