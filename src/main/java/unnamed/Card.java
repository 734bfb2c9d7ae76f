package unnamed;

/** One playing card: value 3..15 (3 to 2), 16 the small joker and 17 the big joker. */
public class Card {
    public int value;
    public int suit;
    public boolean selected;

    public Card(int value, int suit) {
        this.value = value;
        this.suit = suit;
    }
}
