/*
 * Checks the home screen, scene 13, opened from place 2. It covers spending skill points, the
 * reward popup for task 0, and scrolling of long task text. enterHome reaches a tab by pressing
 * RIGHT and closes any dialog with key 5, so the presses that follow reach the tab itself.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HomeTest extends GameTestBase {
    private void enterHome(int tab) {
        Game.girlIndex = 2;
        press(FIRE);
        assertEquals(13, Game.scene);
        for (int i = 0; i < tab; ++i) {
            press(Canvas.RIGHT);
        }
        // Some tabs open with a dialog. Without key 5 the assertion below would fail and later
        // presses would hit the dialog.
        if (game.dialogOn) {
            pressKey(Canvas.KEY_NUM5);
        }
        assertFalse(game.dialogOn);
    }

    @Test
    public void spendingTheLastSkillPointCompletesTaskZero() {
        enterHome(1);
        // DOWN picks the second row. The first two FIREs change no task; the third raises
        // smallKingLevel to 3, spends the last point, and marks task 0 done and current.
        press(Canvas.DOWN);
        press(FIRE);
        press(FIRE);
        assertNull(Game.currentTask);
        press(FIRE);
        assertEquals(3, romance.smallKingLevel);
        assertEquals(0, romance.skillPoints);
        Task task = (Task) Game.tasks.elementAt(0);
        assertTrue(task.done);
        assertSame(task, Game.currentTask);
        // With no points left, a further FIRE must change nothing.
        press(FIRE);
        assertEquals(3, romance.smallKingLevel);
        assertEquals(0, romance.skillPoints);
    }

    @Test
    public void taskZeroPopupAddsItsMoneyOnce() {
        // Done flag and popup are set directly, so the reward path runs without spending points.
        // After 60 frames the task is cleared, money is 500 and turnCount is unchanged. Another 60
        // frames must not pay again.
        Task task = (Task) Game.tasks.elementAt(0);
        task.done = true;
        Game.currentTask = task;
        romance.popupShown = true;
        int turns = Game.turnCount;
        frames(60);
        assertNull(Game.currentTask);
        assertFalse(romance.popupShown);
        assertEquals(500, Game.money);
        assertEquals(turns, Game.turnCount);
        frames(60);
        assertEquals(500, Game.money);
    }

    @Test
    public void taskTextScrollsWithinItsBottom() {
        StringBuffer text = new StringBuffer();
        // Forty copies make a description far taller than the text area, so scrolling has room to
        // move.
        for (int i = 0; i < 40; ++i) {
            text.append("很长的任务说明^");
        }
        ((Task) Game.tasks.elementAt(0)).description = text.toString();
        enterHome(3);
        // UP at the top must keep the offset at 0.
        press(Canvas.UP);
        assertEquals(0, romance.scrollOffset);
        for (int i = 0; i < 60; ++i) {
            press(Canvas.DOWN);
        }
        assertTrue(romance.scrollOffset > 0);
        // After 60 DOWN presses, the scrolled text bottom sits at or above y 296 but within one
        // font height of it. Scrolling therefore stops once the last line fits. FIRE then resets
        // the offset.
        assertTrue(romance.textBottomY - romance.scrollOffset <= 296);
        assertTrue(romance.textBottomY - romance.scrollOffset > 296 - Game.font.getHeight());
        press(FIRE);
        assertEquals(0, romance.scrollOffset);
    }
}
