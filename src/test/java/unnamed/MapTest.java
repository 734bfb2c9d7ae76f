/*
 * Checks the map, scene 11 on a 240 by 320 canvas. It covers the panel content for each place,
 * events that unlock places and move the cursor, and a money pickup that leads through a hint into
 * home. Each test moves the cursor with RIGHT or DOWN, enters with FIRE, leaves with BACK, and
 * lets frames run so that pending events fire.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest extends GameTestBase {
    @Test
    public void panelShowsPlaceLineOrLockText() {
        frames(1);
        assertEquals(11, Game.scene);
        assertEquals(240, game.getWidth());
        assertEquals(320, game.getHeight());
        assertFalse(Game.locked);
        // Place 0 is open and shows message 0 with portrait 10. RIGHT moves to a locked place that
        // shows no message (-1) and portrait 1.
        assertEquals(0, romance.messageId);
        assertEquals(10, romance.portraitId);
        press(Canvas.RIGHT);
        assertTrue(Game.locked);
        assertEquals(-1, romance.messageId);
        assertEquals(1, romance.portraitId);
        // A locked place with no lock text of its own leaves the panel empty.
        romance.drawCardTip(Image.createImage(240, 320).getGraphics(), 3);
        assertEquals(0, romance.lineCount);
    }

    @Test
    public void eventsUnlockPlacesAndMoveTheCursor() {
        // Leaving place 0 with BACK raises an event dialog. Once it ends, the cursor is on place
        // 1, the event is no longer pending, and the next frame unlocks it.
        press(FIRE);
        assertEquals(15, Game.scene);
        pressKey(BACK);
        assertTrue(game.dialogOn);
        waitDialog();
        assertEquals(1, Game.girlIndex);
        assertFalse(romance.eventPending[0]);
        frames(1);
        assertFalse(Game.locked);

        press(FIRE);
        assertEquals(14, Game.scene);
        waitDialog();
        // Exactly 1000 buys one item and leaves 0. Leaving returns to map scene 12, and 25 frames
        // later scene 14 opens in gift mode.
        Game.money = 1000;
        press(FIRE);
        assertEquals(0, Game.money);
        pressKey(BACK);
        waitDialog();
        assertEquals(12, Game.scene);
        frames(25);
        assertEquals(14, Game.scene);
        assertTrue(Game.giftMode);

        // In gift mode the item is gained with no money spent. Leaving then moves the cursor to
        // place 3.
        press(Canvas.DOWN);
        press(FIRE);
        assertEquals(1, ((Message) Game.messages.elementAt(1)).count);
        assertEquals(0, Game.money);
        pressKey(BACK);
        waitDialog();
        assertEquals(3, Game.girlIndex);

        // Raising money to 60000 starts the place 3 event on the next frame. After it ends no
        // dialog remains.
        Game.money = 60000;
        frames(1);
        assertTrue(game.dialogOn);
        waitDialog();
        assertFalse(romance.eventPending[3]);
        frames(1);
        assertFalse(game.dialogOn);
    }

    @Test
    public void moneyPickUpGoesThroughTheHintToHome() {
        // RIGHT is pressed up to 1000 times until the money bonus is pending. The money is added
        // only when the dialog closes, then the popup shows. Twenty-five frames later home opens
        // on tab 1, and after 60 more the task is cleared with 2 tasks left.
        for (int i = 0; i < 1000 && !romance.moneyBonusPending; ++i) {
            press(Canvas.RIGHT);
        }
        assertEquals(1, Game.currentTask.id);
        assertEquals(0, Game.money);
        waitDialog();
        assertEquals(10000, Game.money);
        assertEquals(12, Game.scene);
        assertTrue(romance.popupShown);
        frames(25);
        assertEquals(13, Game.scene);
        assertEquals(1, Game.romanceTab);
        frames(60);
        assertNull(Game.currentTask);
        assertEquals(2, Game.tasks.size());
    }
}
