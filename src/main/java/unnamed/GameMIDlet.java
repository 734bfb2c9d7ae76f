/*
 * Builds the Game canvas on the first startApp and shows it again on every later start; pausing
 * and destroying do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the one Game canvas. */
public class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        if (this.game == null) {
            this.game = new Game();
        }
        Display.getDisplay(this).setCurrent(this.game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
