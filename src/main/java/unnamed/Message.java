package unnamed;

/** One inventory entry: how many of an item the player holds, with the item's description. */
public class Message {
    public int item;
    public int count;
    public String text;

    public Message(int item, String text) {
        this.item = item;
        this.text = text;
    }
}
