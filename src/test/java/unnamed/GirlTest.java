/*
 * Drives the place screens through key presses and checks buying, talking, gifts and favour levels
 * against the static Game fields and the romance object. Each test calls enter, which sets
 * Game.girlIndex, opens that place with FIRE and moves DOWN once per phase. Later presses act on
 * the chosen phase. Item stock lives in the count of each Message in Game.messages, so tests set
 * counts and money before or after entering to reach each branch.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GirlTest extends GameTestBase {
    /**
     * Returns the Message at that index of Game.messages; its count is the number of that item
     * held.
     */
    private Message item(int item) {
        return (Message) Game.messages.elementAt(item);
    }

    /** Enters the place under the cursor and picks a phase, waiting out its intro. */
    private void enter(int place, int phase) {
        // FIRE opens whichever place girlIndex points at, so this must be set first.
        Game.girlIndex = place;
        press(FIRE);
        for (int i = 0; i < phase; ++i) {
            press(Canvas.DOWN);
        }
        waitDialog();
    }

    @Test
    public void buyingAndItsTwoRefusals() {
        // Cleared so the test can check that buying does not set the next flag, unlockFlags[1][1].
        romance.unlockFlags[1][0] = false;
        enter(1, 0);
        assertEquals(14, Game.scene);
        // Worked numbers: 1500 minus one purchase leaves 500, so the item costs 1000 and the
        // second purchase below must fail.
        Game.money = 1500;
        press(FIRE);
        assertEquals(500, Game.money);
        assertEquals(1, item(0).count);
        assertFalse(romance.unlockFlags[1][1]);
        press(FIRE);
        assertTrue(romance.notEnoughMoney);
        waitDialog();
        assertFalse(romance.notEnoughMoney);
        assertEquals(1, item(0).count);
        // With 9 held and 5000 in hand, the purchase is refused for the limit. Money and count
        // both stay put, so the limit is checked before any charge.
        item(0).count = 9;
        Game.money = 5000;
        press(FIRE);
        assertTrue(romance.itemLimitReached);
        assertEquals(9, item(0).count);
        assertEquals(5000, Game.money);
    }

    @Test
    public void talkingChangesFavourOnceAHand() {
        enter(0, 2);
        press(FIRE);
        // Indexed by stateLevel - 3, so the test expects stateLevel between 3 and 5. At level 5,
        // skill points fall by 1 while favour still rises by 1.
        int[] gains = { 2, 0, -1 };
        assertEquals(gains[romance.stateLevel - 3], romance.skillOnePoints);
        assertEquals(romance.stateLevel == 5 ? 1 : gains[romance.stateLevel - 3], romance.favorDelta);
        assertTrue(romance.showFavor);
        waitDialog();
        // A second talk in the same hand opens a dialog but must leave the points unchanged.
        int points = romance.skillOnePoints;
        press(FIRE);
        assertTrue(game.dialogOn);
        assertEquals(points, romance.skillOnePoints);
    }

    @Test
    public void giftRaisesFavourAndLevelsUp() {
        // One of item 8 makes a gift possible. In the gift scene (16), a single gift gives 100
        // points, which is enough for skill two level 1 and 4 skill points.
        item(8).count = 1;
        enter(3, 1);
        press(FIRE);
        assertEquals(16, Game.scene);
        press(FIRE);
        assertEquals(100, romance.skillTwoPoints);
        assertEquals(1, romance.skillTwoLevel);
        assertEquals(4, romance.skillPoints);
        assertEquals(0, item(8).count);
        waitDialog();
        assertEquals(15, Game.scene);
        // One frame lets scene 15 settle before FIRE is expected to raise the pending tip.
        frames(1);
        press(FIRE);
        assertTrue(romance.tipPending);
    }

    @Test
    public void specialGiftNeedsFavourLevelThree() {
        // Item 10 is refused while skillThreeLevel is under 3. The hint shows, the item is kept,
        // and the hint is gone within 15 frames.
        item(10).count = 1;
        Game.money = 50000;
        enter(4, 1);
        press(FIRE);
        press(FIRE);
        assertTrue(romance.showNoGiftHint);
        assertEquals(1, item(10).count);
        frames(15);
        assertFalse(romance.showNoGiftHint);
        romance.skillThreeLevel = 3;
        press(FIRE);
        assertEquals(0, item(10).count);
        assertEquals(4, romance.skillPoints);
    }

    @Test
    public void eachFavourThresholdGivesItsOwnLevel() {
        // Each round adds 8 points. When that allows a level-up, another 10 must use it up. Ten
        // rounds over the four types bring all four skill levels to 3 and leave 15 skill points.
        int[] types = { 0, 3, 4, 5 };
        for (int t = 0; t < types.length; ++t) {
            for (int gift = 0; gift < 10; ++gift) {
                romance.gainSkill(types[t], 8);
                if (romance.canLevelUp(types[t])) {
                    romance.gainSkill(types[t], 10);
                    assertFalse(romance.canLevelUp(types[t]));
                }
            }
        }
        assertEquals(3, romance.skillOneLevel);
        assertEquals(3, romance.skillTwoLevel);
        assertEquals(3, romance.skillThreeLevel);
        assertEquals(3, romance.skillFourLevel);
        assertEquals(15, romance.skillPoints);
    }
}
