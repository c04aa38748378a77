/**
 * Card pools and fixed deals. tableOffsets[p] is the index in tableData of pool p: a count, then the card codes.
 * presetC-presetG join power-up cards to the hard-mode deals; presetH-presetQ are the how-to-play deals.
 */
public interface Tables
{
    /** Pool 0 at 0: the 52 cards; pool 2 at 53: 21 pairs of equal codes (Memory); pool 3 at 96: the 48 cards but the Aces
     *  (the fan game, whose foundations start with the Aces); pool 1 at 145: the row game's cards. */
    static final int[] tableOffsets = { 0, 145, 53, 96 };

    static final int[] tableData =
    {
        52,
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
        13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
        26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
        39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51,
        42,
        0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13,
        14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20,
        48,
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
        14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
        27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
        40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51,
        0
    };

    static final int[] presetC = {};
    static final int[] presetD = {};
    static final int[] presetE = {};
    static final int[] presetF = {};
    static final int[] presetG = {};
    static final int[] presetH = {};
    static final int[] presetI = {};
    static final int[] presetJ = {};
    static final int[] presetK = {};
    static final int[] presetL = {};
    static final int[] presetM = {};
    static final int[] presetN = {};
    static final int[] presetO = {};
    static final int[] presetP = {};
    static final int[] presetQ = {};
}
