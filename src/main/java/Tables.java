/**
 * Card pools and fixed deals. tableOffsets[p] is the index in tableData of pool p: a count, then the card codes.
 * presetC-presetG join power-up cards to the hard-mode deals; presetH-presetQ are the how-to-play deals.
 */
public interface Tables
{
    static final int[] tableOffsets = { 0 };

    static final int[] tableData =
    {
        52,
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
        13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
        26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
        39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51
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
