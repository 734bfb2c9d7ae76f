package unnamed;

/** A task of the player's task list; id picks its reward in RomanceScene.drawTaskPopup. */
public class Task {
    public int id;
    public String title;
    public String description;
    public boolean done;

    public Task(int id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }
}
