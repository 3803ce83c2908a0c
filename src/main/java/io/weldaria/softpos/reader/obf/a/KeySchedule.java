package io.weldaria.softpos.reader.obf.a;

/**
 * The expanded key of the block decoder: round keys and four 256-entry tables, and the schedule shared by
 * RoundFunction. The expansion itself is part of the hidden decoder and is not in the tree: a schedule holds
 * no keys or tables, so the block decoder stops at its first block.
 */
public class KeySchedule {

    public static KeySchedule shared;

    public int[] keys;

    public int[][] tables;

    public KeySchedule(int[] keyInfo, int rounds, boolean reversed) {
    }
}
