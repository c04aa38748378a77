/**
 * Card and move helpers: the length of a sprite's move and a poker hand put in rank order.
 */
public final class Shuffler {

    /** The length of a move, at least 1 (Sprite.startMove divides by it). */
    public static final int distance(int dx, int dy) {
        // Squaring as double cannot overflow int.
        int d = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
        return d < 1 ? 1 : d;
    }

    /** Sorts the hand by rank (code % 13), Ace first. */
    public static final void sortByRank(int[] hand) {
        for (int i = 1; i < hand.length; i++) {
            int card = hand[i], j = i - 1;
            // The strict > keeps cards of equal rank in their old order.
            while (j >= 0 && hand[j] % 13 > card % 13) {
                hand[j + 1] = hand[j];
                j--;
            }
            hand[j + 1] = card;
        }
    }
}
