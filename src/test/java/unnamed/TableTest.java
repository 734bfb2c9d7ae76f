/*
 * Tests the card table, scene 9 at stage 1, reached by two FIREs on a place. It covers dealing and
 * the items used from keys 1, 2 and 3. sit enters the table and settle waits out the opening
 * hints, so later presses reach the table. Hands are read from Game.players and are expected
 * sorted by falling value.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TableTest extends GameTestBase {
    private void sit(int place) {
        Game.girlIndex = place;
        press(FIRE);
        press(FIRE);
        assertEquals(9, Game.scene);
        assertEquals(1, Game.stage);
    }

    /** Waits out the first-deal hint, the log box and the log box's hint. */
    private void settle() {
        waitDialog();
        frames(21);
        waitDialog();
    }

    /**
     * Element index of that seat's hand, cast to Card.
     */
    private static Card card(int seat, int index) {
        return (Card) Game.players[seat].cards.elementAt(index);
    }

    /**
     * Each card must be no lower than the next; equal values are allowed.
     */
    private static void assertSorted(int seat) {
        for (int i = 1; i < Game.players[seat].cards.size(); ++i) {
            assertTrue(card(seat, i - 1).value >= card(seat, i).value);
        }
    }

    @Test
    public void dealSortsTheHandsAndRollsTheSkills() {
        // Bomb level 20 with 50000 in hand at place 4 makes the bomb skill trigger during the
        // deal. The deal gives 54 cards over four seats with exactly one seat active.
        romance.bombLevel = 20;
        Game.money = 50000;
        sit(4);
        assertEquals(4, Game.players.length);
        int cards = 0;
        int active = 0;
        for (int seat = 0; seat < 4; ++seat) {
            cards += Game.players[seat].cards.size();
            active += Game.players[seat].active ? 1 : 0;
            assertSorted(seat);
        }
        assertEquals(54, cards);
        assertEquals(1, active);
        assertEquals("触发了技能：炸弹手,", romance.skillLog);
        assertTrue(game.logTick > 0);
    }

    @Test
    public void swapTakesTheHighestOpposingCard() {
        ((Message) Game.messages.elementAt(2)).count = 1;
        // One of item 2 is held. After RIGHT, card(0, 1) is the one given away. Since hands are
        // sorted, card 0 of seats 1 and 2 is each hand's highest.
        sit(0);
        settle();
        press(Canvas.RIGHT);
        Card mine = card(0, 1);
        int highest = Math.max(card(1, 0).value, card(2, 0).value);
        // Key 1 opens the item dialog. The first FIRE does not spend the item; after the dialog,
        // the second FIRE does the swap.
        pressKey(Canvas.KEY_NUM1);
        assertTrue(Game.showingItemDialog);
        press(FIRE);
        assertEquals(1, ((Message) Game.messages.elementAt(2)).count);
        waitDialog();
        press(FIRE);
        assertEquals(0, ((Message) Game.messages.elementAt(2)).count);
        assertFalse(Game.players[0].cards.contains(mine));
        // The hand stays at 18, holds the highest opposing value, and its given card now sits with
        // seat 1 or 2. All hands stay sorted, and the action ends within 10 frames.
        assertEquals(18, Game.players[0].cards.size());
        boolean found = false;
        for (int i = 0; i < 18; ++i) {
            found |= card(0, i).value == highest;
        }
        assertTrue(found);
        assertTrue(Game.players[1].cards.contains(mine) || Game.players[2].cards.contains(mine));
        for (int seat = 0; seat < 3; ++seat) {
            assertSorted(seat);
        }
        frames(10);
        assertFalse(Game.actionBusy);
    }

    @Test
    public void takingTheLeadGivesPlayerZeroTheTurn() {
        ((Message) Game.messages.elementAt(4)).count = 1;
        // Seat 2 is made the only active seat. Using item 4 through key 2 must hand the turn to
        // seat 0 and move to stage 2.
        sit(3);
        settle();
        for (int seat = 0; seat < 3; ++seat) {
            Game.players[seat].active = seat == 2;
        }
        pressKey(Canvas.KEY_NUM2);
        waitDialog();
        press(FIRE);
        assertTrue(Game.players[0].active);
        assertFalse(Game.players[2].active);
        assertEquals(2, Game.stage);
        assertFalse(Game.actionBusy);
    }

    @Test
    public void itemDialogShowsANoticeWhenTheItemCannotBeUsed() {
        sit(0);
        settle();
        // Key 3 with no item held shows a notice and no dialog. Key 2 with item 4 while seat 0 is
        // already active also shows no dialog, spends nothing and leaves actionType at -1.
        pressKey(Canvas.KEY_NUM3);
        assertFalse(Game.showingItemDialog);
        assertTrue(game.noticeTick > 0);
        ((Message) Game.messages.elementAt(4)).count = 1;
        Game.players[0].active = true;
        pressKey(Canvas.KEY_NUM2);
        assertFalse(Game.showingItemDialog);
        press(FIRE);
        assertEquals(1, ((Message) Game.messages.elementAt(4)).count);
        assertEquals(-1, romance.actionType);
    }

    @Test
    public void eventItemStartsAnEventFromTheLastSeat() {
        ((Message) Game.messages.elementAt(5)).count = 1;
        // One of item 5, a cleared event flag and 250000 in hand at place 5. Key 3 then FIRE must
        // start an event for player 3 and spend the item.
        Game.eventStarted = false;
        Game.money = 250000;
        sit(5);
        settle();
        pressKey(Canvas.KEY_NUM3);
        waitDialog();
        press(FIRE);
        assertTrue(Game.eventStarted);
        assertEquals(3, Game.eventPlayer);
        assertEquals(0, ((Message) Game.messages.elementAt(5)).count);
    }
}
