package unnamed;

import java.util.Vector;

/** One seat at the card table. */
public class Player {
    public Vector cards = new Vector();
    public Vector played = new Vector();
    public Vector swapCards = new Vector();
    public int cardIndex;
    public boolean active;
    public String label = "";
    public int seat;
}
