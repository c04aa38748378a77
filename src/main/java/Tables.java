/**
 * Card pools and fixed deals. tableOffsets[p] is the index in tableData of pool p: a count, then the card codes.
 * The power...Cards arrays join power-up cards to the hard-mode deals; the ...Demo arrays are the how-to-play deals.
 */
public interface Tables
{
    /** Pool 0 at 0: the 52 cards; pool 2 at 53: 21 pairs of equal codes (Memory); pool 3 at 96: the 48 cards but the Aces
     *  (the fan game, whose foundations start with the Aces); pool 1 at 145: the row game's cards. */
    static final int[] tableOffsets = { 0, 145, 53, 96 };

    /**
     * Each pool is its count followed by that many codes, so the next pool starts at offset +
     * count + 1: 0 + 52 + 1 = 53, 53 + 42 + 1 = 96, 96 + 48 + 1 = 145. Pools are stored in the
     * order 0, 2, 3, 1. Resizing or inserting a pool moves every pool after it, and tableOffsets
     * must move with them.
     */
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
        55, // pool 1 (Ace Climb): a full deck and three more Aces, seven Aces in all
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
        13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
        26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
        39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51,
        0, 13, 26
    };

    /** Power Klondike: 0-4 go face down into the stock, 5-11 make pile 13 (then dealt among the tableau).
     *  54 Pick Any, 55 Shuffle, 56 Peek, 57 Draw One, 58 Dig Out (the waste fan). */
    static final int[] powerKlondikeCards = { 54, 55, 56, 57, 58, 54, 55, 56, 57, 58, 54, 56 };
    /** Power Ace Climb: shuffled into the hand. 59-62 Free Row 1-4, 63 Back to Hand, 64 Bottom Card, 65 Jump. */
    static final int[] powerAceClimbCards = { 59, 60, 61, 62, 63, 64, 65, 59, 60, 61, 62, 63, 64, 65, 63, 64, 65 };
    /** Power FreeCell: one onto each tableau pile. 66 Extra Cell, 54 Pick Any, 55 Shuffle. */
    static final int[] powerFreeCellCards = { 66, 54, 55, 66, 54, 55, 66, 54 };
    /** Power Golf: p and 7+p onto fan 3+p. 54 Pick Any, 55 Shuffle, 67 Free Move, 68 Bottom Rush. */
    static final int[] powerGolfCards = { 54, 67, 55, 68, 54, 67, 55, 68, 54, 67, 55, 68, 54, 67 };
    /** Power Fans: one onto each of fans 6-15, then all are dealt again. 70 Reverse, 71 Both Ways, 72 Any Suit,
     *  69 Dig Out (the bottom card of a fan). Pool 3 (48) + 10 = 58 cards: fits the 62 places, five a fan. */
    static final int[] powerFansCards = { 70, 71, 72, 69, 70, 71, 72, 69, 71, 72 };
    /** Klondike (13, 8) how-to-play deal (sc0) */
    static final int[] klondikeDemo =
    {
        24, 24, 19, 22, 14, 17, 11, 46, 48, 10, 6, 40, 16, 49, 3, 39, 41, 31, 26, 24, 36, 2, 42, 34, 23, 4, // 1 stock: the 2nd card dealt (one at a time) and the 6th (three at a time) are red Jacks
        0, 0, // 2 waste
        0, 0, // 3 foundation
        0, 0, // 4 foundation
        0, 0, // 5 foundation
        0, 0, // 6 foundation
        1, 0, 0, // 7 tableau: the Ace of suit 0
        2, 1, 29, 44, // 8 tableau
        3, 2, 35, 1, 20, // 9 tableau: a red 8 over the 2 of suit 0
        4, 3, 28, 32, 43, 12, // 10 tableau: a King
        5, 4, 9, 18, 15, 21, 47, // 11 tableau: a black 9
        6, 5, 45, 8, 7, 13, 51, 25, // 12 tableau
        7, 6, 30, 27, 38, 5, 37, 33, 50, // 13 tableau: a black Queen
    };
    /** Yukon (14) how-to-play deal (sc1) */
    static final int[] yukonDemo =
    {
        0, 0, // 1 foundation
        0, 0, // 2 foundation
        0, 0, // 3 foundation
        0, 0, // 4 foundation
        1, 0, 13, // 5 tableau: the Ace of suit 1
        6, 1, 6, 43, 49, 46, 37, 18, // 6 tableau
        7, 2, 20, 19, 21, 4, 32, 22, 30, // 7 tableau: a red 5 on top
        8, 3, 33, 28, 47, 7, 8, 35, 31, 10, // 8 tableau
        9, 4, 11, 36, 34, 29, 23, 25, 50, 41, 44, // 9 tableau: a black 6 on top
        10, 5, 5, 45, 27, 42, 0, 40, 1, 15, 9, 14, // 10 tableau: the 2 of suit 1 on top
        11, 6, 48, 17, 26, 2, 38, 3, 39, 51, 16, 24, 12, // 11 tableau: a King on top
    };
    /** FreeCell (0, 10) how-to-play deal (sc2) */
    static final int[] freeCellDemo =
    {
        0, 0, // 1 free cell
        0, 0, // 2 free cell
        0, 0, // 3 free cell
        0, 0, // 4 free cell
        0, 0, // 5 foundation
        0, 0, // 6 foundation
        0, 0, // 7 foundation
        0, 0, // 8 foundation
        7, 0, 29, 31, 5, 20, 38, 37, 0, // 9 tableau: the Ace of suit 0 on top
        7, 0, 30, 23, 36, 27, 45, 1, 25, // 10 tableau: a King over the 2 of suit 0
        7, 0, 16, 47, 11, 12, 3, 46, 19, // 11 tableau: a run of a black 8 and a red 7
        7, 0, 7, 51, 6, 42, 43, 44, 34, // 12 tableau: a red 9 on top
        6, 0, 21, 40, 50, 35, 41, 32, // 13 tableau
        6, 0, 49, 13, 18, 33, 4, 8, // 14 tableau
        6, 0, 9, 15, 26, 22, 10, 17, // 15 tableau
        6, 0, 24, 28, 2, 48, 14, 39, // 16 tableau
    };
    /** Golf (1, 11) how-to-play deal (sc3) */
    static final int[] golfDemo =
    {
        16, 16, 9, 47, 4, 20, 8, 40, 35, 39, 30, 31, 7, 3, 19, 0, 15, 28, // 1 stock: a 3 on top
        1, 0, 17, // 2 waste: a 5
        5, 0, 16, 24, 33, 18, 51, // 3 fan
        5, 0, 50, 45, 23, 37, 46, // 4 fan: an 8 over a Queen
        5, 0, 42, 12, 27, 22, 5, // 5 fan: a 6 over a 10
        5, 0, 34, 26, 49, 25, 10, // 6 fan
        5, 0, 44, 36, 21, 43, 32, // 7 fan: a 7 over a 5
        5, 0, 11, 6, 41, 48, 14, // 8 fan: a 2 on top
        5, 0, 1, 13, 2, 29, 38, // 9 fan
    };
    /** Ace Climb (2, 9) how-to-play deal (sc4) */
    static final int[] aceClimbDemo =
    {
        0, 0, // 1 top row
        0, 0, // 2 top row
        0, 0, // 3 top row
        0, 0, // 4 top row
        0, 0, // 5 top row
        0, 0, // 6 top row
        0, 0, // 7 top row
        1, 0, 25, // 8 row 1: a King
        1, 0, 34, // 9 row 1: a 9
        1, 0, 0, // 10 row 1: an Ace
        1, 0, 4, // 11 row 1
        1, 0, 6, // 12 row 1
        1, 0, 13, // 13 row 1
        1, 0, 24, // 14 row 1
        1, 0, 11, // 15 row 2
        1, 0, 45, // 16 row 2
        1, 0, 20, // 17 row 2
        1, 0, 17, // 18 row 2
        1, 0, 41, // 19 row 2
        1, 0, 14, // 20 row 2
        1, 0, 46, // 21 row 2
        1, 0, 3, // 22 row 3
        1, 0, 40, // 23 row 3
        1, 0, 50, // 24 row 3
        1, 0, 29, // 25 row 3
        1, 0, 27, // 26 row 3
        1, 0, 35, // 27 row 3
        1, 0, 51, // 28 row 3
        1, 0, 30, // 29 row 4
        1, 0, 38, // 30 row 4
        1, 0, 18, // 31 row 4
        1, 0, 36, // 32 row 4
        1, 0, 2, // 33 row 4
        1, 0, 42, // 34 row 4
        1, 0, 1, // 35 row 4
        27, 26, 12, 15, 44, 13, 49, 47, 0, 33, 21, 8, 48, 32, 43, 19, 39, 37, 9, 26, 23, 28, 26, 7, 5, 22, 10, 31, 16, // 36 hand
    };
    /** Poker Squares (3) how-to-play deal (sc5) */
    static final int[] pokerSquaresDemo =
    {
        22, 0, 33, 32, 13, 10, 11, 27, 3, 48, 6, 9, 47, 38, 22, 24, 26, 1, 5, 2, 41, 19, 42, 23, // 1 stock: a Jack, a 4, a 7 on top
        1, 0, 14, // 2 grid row 0 column 0
        1, 0, 21, // 3 grid row 0 column 1
        1, 0, 17, // 4 grid row 0 column 2
        0, 0, // 5 grid row 0 column 3
        0, 0, // 6 grid row 0 column 4
        0, 0, // 7 grid row 1 column 0
        0, 0, // 8 grid row 1 column 1
        0, 0, // 9 grid row 1 column 2
        0, 0, // 10 grid row 1 column 3
        0, 0, // 11 grid row 1 column 4
        0, 0, // 12 grid row 2 column 0
        0, 0, // 13 grid row 2 column 1
        0, 0, // 14 grid row 2 column 2
        0, 0, // 15 grid row 2 column 3
        0, 0, // 16 grid row 2 column 4
        0, 0, // 17 grid row 3 column 0
        0, 0, // 18 grid row 3 column 1
        0, 0, // 19 grid row 3 column 2
        0, 0, // 20 grid row 3 column 3
        0, 0, // 21 grid row 3 column 4
        0, 0, // 22 grid row 4 column 0
        0, 0, // 23 grid row 4 column 1
        0, 0, // 24 grid row 4 column 2
        0, 0, // 25 grid row 4 column 3
        0, 0, // 26 grid row 4 column 4
    };
    /** Aces Up (4) how-to-play deal (sc6) */
    static final int[] acesUpDemo =
    {
        48, 48, 20, 25, 9, 31, 37, 13, 8, 7, 3, 48, 23, 6, 19, 21, 22, 15, 12, 30, 44, 39, 34, 49, 1, 26, 29, 50, 28, 41, 45, 43, 14, 35, 46, 42, 51, 17, 36, 38, 18, 40, 11, 33, 5, 27, 10, 2, 24, 16, // 1 stock: the next deal brings a 4 and a Queen of suit 1, a 3 and a Jack of suit 0
        0, 0, // 2 spare pile
        1, 0, 47, // 3 pile
        1, 0, 0, // 4 pile: an Ace
        1, 0, 4, // 5 pile
        1, 0, 32, // 6 pile
    };
    /** Fans (5, 12) how-to-play deal (sc7) */
    static final int[] fansDemo =
    {
        1, 0, 52, // 1 redeal pile: a card back
        1, 0, 0, // 2 foundation
        1, 0, 13, // 3 foundation
        1, 0, 26, // 4 foundation
        1, 0, 39, // 5 foundation
        4, 0, 47, 22, 29, 41, // 6 fan
        4, 0, 4, 36, 21, 1, // 7 fan: the 2 of suit 0 on top
        4, 0, 6, 14, 10, 30, // 8 fan
        4, 0, 37, 45, 2, 19, // 9 fan: a 7 of suit 1 over the 3 of suit 0
        4, 0, 16, 23, 44, 24, // 10 fan
        4, 0, 42, 3, 48, 18, // 11 fan: a 6 of suit 1 on top
        4, 0, 9, 17, 11, 8, // 12 fan
        4, 0, 40, 27, 5, 7, // 13 fan
        4, 0, 20, 46, 38, 32, // 14 fan
        4, 0, 25, 35, 43, 49, // 15 fan
        4, 0, 28, 33, 31, 51, // 16 fan
        4, 0, 50, 15, 34, 12, // 17 fan
    };
    /** Memory (6) how-to-play deal (sc8): piles 9 and 11 a pair, 17 and 31 a pair */
    static final int[] memoryDemo =
    {
        1, 1, 20,  1, 1, 3,  1, 1, 18,  1, 1, 9,  1, 1, 2,  1, 1, 1,  1, 1, 3, // piles 1-7: one card each, face down
        1, 1, 13,  1, 1, 12,  1, 1, 10,  1, 1, 12,  1, 1, 9,  1, 1, 14,  1, 1, 14, // piles 8-14: one card each, face down
        1, 1, 7,  1, 1, 6,  1, 1, 0,  1, 1, 19,  1, 1, 5,  1, 1, 5,  1, 1, 16, // piles 15-21: one card each, face down
        1, 1, 4,  1, 1, 8,  1, 1, 10,  1, 1, 2,  1, 1, 11,  1, 1, 6,  1, 1, 17, // piles 22-28: one card each, face down
        1, 1, 15,  1, 1, 7,  1, 1, 0,  1, 1, 17,  1, 1, 8,  1, 1, 1,  1, 1, 11, // piles 29-35: one card each, face down
        1, 1, 18,  1, 1, 13,  1, 1, 4,  1, 1, 19,  1, 1, 16,  1, 1, 15,  1, 1, 20, // piles 36-42: one card each, face down
    };
    /** Pyramid (7) how-to-play deal (sc9) */
    static final int[] pyramidDemo =
    {
        24, 24, 25, 10, 31, 3, 4, 40, 6, 28, 47, 38, 16, 2, 5, 39, 36, 45, 7, 34, 22, 35, 1, 23, 41, 50, // 1 stock: a Queen on top
        1, 0, 33, // row 0: piles 2-2
        1, 0, 27,  1, 0, 42, // row 1: piles 3-4
        1, 0, 15,  1, 0, 24,  1, 0, 51, // row 2: piles 5-7
        1, 0, 0,  1, 0, 9,  1, 0, 32,  1, 0, 46, // row 3: piles 8-11
        1, 0, 44,  1, 0, 48,  1, 0, 30,  1, 0, 19,  1, 0, 14, // row 4: piles 12-16
        1, 0, 8,  1, 0, 49,  1, 0, 13,  1, 0, 11,  1, 0, 18,  1, 0, 17, // row 5: piles 17-22, the 9 on pile 17 pairs with the 4 on pile 25
        1, 0, 20,  1, 0, 43,  1, 0, 29,  1, 0, 12,  1, 0, 37,  1, 0, 21,  1, 0, 26, // row 6: piles 23-29: 8 + 5, a King, 4 + 9
        0, 0, // 30 waste
    };
}
