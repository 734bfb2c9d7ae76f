package unnamed;

/** A bidding button of the card table. */
public class Button {
    public boolean pressed;
}
