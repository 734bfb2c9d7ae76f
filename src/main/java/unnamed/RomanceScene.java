/*
 * Keeps the state of the card game's dating side and draws its text overlays on a 240×320 screen.
 * The skill methods roll, raise and spend skill levels and points, and the gift and talk results
 * change favor. resolveAction applies a used item to the players' hands or turn, and drawEffects
 * then animates or releases it. Most draw methods wrap text with wrapText or splitLines into a
 * centred banded box, count frames in animTick or taskPopupTick, and clear their flags once enough
 * frames have passed. The static scroll positions are shared: textScrollY by the three scrolling
 * tickers, and textStartY by the dialog panel and by every method that resets it to 292.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One instance carries every skill, favor, intro-prompt and event flag. The GameData tables are
 * still reached through the GameData name.
 */
public final class RomanceScene implements GameData {
    /**
     * Six rows of three flags. drawDialog indexes the rows by Game.girlIndex. In this starting
     * table, entries [0][1], [1][1] and [1][2] are all true, so scene-11 events 0 to 2 stay hidden
     * until other code clears them.
     */
    public boolean[][] unlockFlags = new boolean[][] {
            { true, true, false },
            { true, true, true },
            { false, false, false },
            { true, true, false },
            { true, true, false },
            { true, true, false }
    };
    /**
     * Set by applyRandomEffect to 2, 0 or 1. drawDialog prints the value 1 as a favor loss and the
     * other values as a gain.
     */
    public byte favorDelta;
    public boolean showFavor;
    public boolean showGiftFavor;
    public boolean askedForGift;
    public byte giftFavorGain;
    public boolean purchasing;
    /**
     * Index into both GameData.messages and hintShown, so it must stay below 4, the length of
     * hintShown.
     */
    public byte messageIndex;
    /**
     * drawDialog sets an entry to false when scene 9 shows that message.
     */
    public boolean[] hintShown = new boolean[] { true, true, true, true };
    /**
     * Each intro flag starts true and is cleared once its prompt has been chosen or has timed out,
     * so each prompt is shown only once.
     */
    public boolean shopIntroPending = true;
    public boolean talkIntroPending = true;
    public boolean giftIntroPending = true;
    public boolean homeIntroPending = true;
    public boolean skillIntroPending = true;
    public boolean photoIntroPending = true;
    /**
     * One flag per scene-11 event text. An entry is cleared when its text times out in drawDialog.
     */
    public boolean[] eventPending = { true, true, true, true, true };
    public boolean moneyBonusPending;
    public boolean stateChanged;
    /**
     * Pixels the task text is shifted up in drawTaskText.
     */
    public int scrollOffset;
    /**
     * Set by drawTaskText to 40 plus the wrapped line count times the font height, the unscrolled
     * bottom of the task text.
     */
    public int textBottomY;
    /**
     * -1 means no pending action. resolveAction handles 2 (card swap), 4 and 5, and does nothing
     * extra for 3. drawEffects reacts to 2 and 4.
     */
    public int actionType = -1;
    public boolean popupShown;
    /**
     * Frame counter for drawTaskPopup. It resets when the popup closes.
     */
    public int taskPopupTick;
    /**
     * One frame counter shared by drawEffects, drawDialog and drawScrollText. Each of them resets
     * it to 0, so only one timed overlay should run at a time.
     */
    public int animTick;
    /**
     * The two swapped cards are kept from resolveAction so drawEffects can show them for ten
     * frames.
     */
    private Card swapTarget;
    private Card swapSource;
    /**
     * Index of the opponent who received swapSource.
     */
    private byte swapIndex;
    /**
     * Column index into GameData.dialogTexts and dialogEffects for the current place. drawCardTip
     * sets it to -1 for the locked-place messages, which stops any effect from being drawn.
     */
    public int messageId;
    /**
     * Line count of the text drawCardTip drew last, or 0 when it drew none.
     */
    public int lineCount;
    /**
     * Compared with lineCount to decide which way the page arrow points.
     */
    public int visibleLines = 3;
    public int portraitId;
    /**
     * Outcome code chosen by the skill and gift methods. drawCardTip maps it to a portrait per
     * place, and scene-15 talk text needs 3 or more.
     */
    public int stateLevel;
    /**
     * Point totals and levels for the four skills that gainSkill and canLevelUp number 0, 3, 4 and
     * 5. The levels go 0 to 3 at 100, 400 and 1000 points.
     */
    public int skillThreePoints;
    public int skillThreeLevel;
    public int skillOnePoints;
    public int skillOneLevel;
    public int skillTwoPoints;
    public int skillTwoLevel;
    public int skillFourPoints;
    public int skillFourLevel;
    /**
     * Unspent points. It starts at 3 and is spent one at a time by addSkillChance. gainSkill
     * level-ups and some task rewards each add one.
     */
    public int skillPoints = 3;
    /**
     * Each hand skill's level, raised by addSkillChance, sets its trigger chance in rollSkills.
     * The matching Played flag records that it fired.
     */
    public int bigKingLevel;
    public boolean bigKingPlayed;
    public int smallKingLevel;
    public boolean smallKingPlayed;
    public int bombLevel;
    public boolean bombPlayed;
    public int sanshunLevel;
    public boolean sanshunPlayed;
    /**
     * Grab call has no played flag. rollSkills doubles its level when it works out the chance.
     */
    public int grabCallLevel;
    public boolean dialogBlocked = false;
    public boolean playCount;
    /**
     * Number of skills rollSkills triggered. It is set to 10 when grab call is the only one.
     */
    public byte handPlays;
    public int pendingScore;
    public boolean hasSpecialGift;
    public boolean giftReady;
    /**
     * Running text that rollSkills appends to and drawLogBox shows. Nothing in this class shortens
     * it after construction.
     */
    public String skillLog = "触发了技能：";
    public boolean hasGifts;
    public boolean showNoGiftHint;
    public boolean roundPlayed;
    public boolean tipPending;
    public boolean notEnoughMoney;
    public boolean itemLimitReached;
    /**
     * Last text chosen by drawDialog. It persists between frames, so a branch that sets nothing
     * leaves the previous text on screen.
     */
    public String[] textLines;

    /**
     * Scroll position shared by drawScrollText, drawTicker and drawHint. Switching between them
     * continues from wherever the last one stopped.
     */
    public static int textScrollY = 279;
    /**
     * Static initialisation reads Game.font, so the font must be set before this class is first
     * used. Example: with a 16-pixel font this is 56.
     */
    public static int panelHeight = Game.font.getHeight() * 3 + 8;
    /**
     * Computed once, right after panelHeight. Example: 320 - 56 - 28 = 236.
     */
    public static final int panelTop = 320 - panelHeight - 28;
    /**
     * Top of the dialog panel text. Setting it to 292 restarts the upward scroll for messages of
     * more than three lines.
     */
    public static int textStartY = 292;

    /**
     * Most of these assignments repeat the field initialisers. The last two also zero the game's
     * money and turn score, so creating this object resets them.
     */
    public RomanceScene() {
        this.shopIntroPending = true;
        this.talkIntroPending = true;
        this.giftIntroPending = true;
        this.homeIntroPending = true;
        this.skillIntroPending = true;
        this.photoIntroPending = true;

        this.actionType = -1;
        this.visibleLines = 3;
        this.skillPoints = 3;
        this.dialogBlocked = false;
        this.skillLog = "触发了技能：";
        this.textLines = null;
        Game.money = 0;
        Game.turnScore = 0;
    }

    /**
     * Each hand skill fires when a 1..100 roll is at or below its level times Game.chanceScale.
     * Example: level 2 with a scale of 5 passes on rolls 1 to 10. Each hit adds to handPlays and
     * skillLog and sets its Played flag. Neither the count nor the flags are cleared here.
     */
    public final void rollSkills() {
        if (Game.randomInt(1, 100) <= this.bigKingLevel * Game.chanceScale) {
            ++this.handPlays;
            this.skillLog += "大王手,";
            this.bigKingPlayed = true;
        }

        if (Game.randomInt(1, 100) <= this.smallKingLevel * Game.chanceScale) {
            ++this.handPlays;
            this.skillLog += "小王手,";
            this.smallKingPlayed = true;
        }

        if (Game.randomInt(1, 100) <= this.bombLevel * Game.chanceScale) {
            ++this.handPlays;
            this.skillLog += "炸弹手,";
            this.bombPlayed = true;
        }

        if (Game.randomInt(1, 100) <= this.sanshunLevel * Game.chanceScale) {
            this.sanshunPlayed = true;
            ++this.handPlays;
            this.skillLog += "三顺手,";
        }

        // Grab call counts its level twice. Example: level 2 with a scale of 5 passes on rolls 1
        // to 20.
        if (Game.randomInt(1, 100) <= this.grabCallLevel * 2 * Game.chanceScale) {
            this.skillLog += "抢叫,";
            if (this.handPlays != 0) {
                ++this.handPlays;
            } else {
                // When grab call is the only hit, the count becomes 10 instead of 1.
                this.handPlays = 10;
            }
        }

        // no skill triggered: grant one at random
        if (this.handPlays == 0 && Game.bonusDraw) {
            // Only when nothing fired and Game.bonusDraw is set, one of the four hand skills is
            // granted at random.
            int roll = Game.randomInt(1, 4);
            if (roll == 1) {
                ++this.handPlays;
                this.skillLog += "大王手,";
                this.bigKingPlayed = true;
                // The early returns keep the bonus to exactly one skill.
                return;
            }

            if (roll == 2) {
                ++this.handPlays;
                this.skillLog += "小王手,";
                this.smallKingPlayed = true;
                return;
            }

            if (roll == 3) {
                ++this.handPlays;
                this.skillLog += "炸弹手,";
                this.bombPlayed = true;
                return;
            }

            if (roll == 4) {
                this.sanshunPlayed = true;
                ++this.handPlays;
                this.skillLog += "三顺手,";
            }
        }

    }

    /**
     * Shows skillLog in a full-width box centred vertically. All lines but the last start at x 0,
     * and the last is centred.
     */
    public final void drawLogBox(Graphics g) {
        String[] lines = wrapText(this.skillLog, Game.font, 240, '^');
        // Centring offset for the final line. Example: 120 pixels of text gives x = 60.
        int lastX = (240 - Game.font.stringWidth(lines[lines.length - 1])) / 2;
        // Three pixels of padding above and below the text rows. Example: two 16-pixel lines give
        // 38 and top = (320 - 38) / 2 = 141.
        int boxHeight = Game.font.getHeight() * lines.length + 6;
        int top = (320 - boxHeight) / 2;
        // Three one-pixel colour bands edge the top of the box. The bottom bands are drawn after
        // the body, so they paint over its last three rows.
        g.setColor(12924928);
        g.fillRect(0, top, 240, 1);
        g.setColor(15400704);
        g.fillRect(0, top + 1, 240, 1);
        g.setColor(16747008);
        g.fillRect(0, top + 2, 240, 1);
        g.setColor(12924928);
        g.fillRect(0, top + 3, 240, boxHeight);
        g.setColor(12924928);
        g.fillRect(0, top + boxHeight, 240, 1);
        g.setColor(15400704);
        g.fillRect(0, top + 1 + boxHeight, 240, 1);
        g.setColor(16747008);
        g.fillRect(0, top + 2 + boxHeight, 240, 1);
        g.setColor(255, 255, 255);
        // A single line is simply centred.
        if (lines.length == 1) {
            g.drawString(lines[0], lastX, top + 5, 0);
            return;
        }
        for (int i = 0; i < lines.length; ++i) {
            if (i != lines.length - 1) {
                g.drawString(lines[i], 0, top + 5 + i * Game.font.getHeight(), 0);
            } else {
                g.drawString(lines[i], lastX, top + 5 + i * Game.font.getHeight(), 0);
            }
        }
    }

    /**
     * True only when the points of the skill numbered 0, 3, 4 or 5 reach the threshold for its
     * current level: 100 at level 0, 400 at level 1, 1000 at level 2. Level 3 and any other sid
     * give false.
     */
    public final boolean canLevelUp(int sid) {
        boolean result = false;
        if (sid == 0) {
            if ((this.skillOnePoints >= 100 && this.skillOneLevel == 0)
                    || (this.skillOnePoints >= 400 && this.skillOneLevel == 1)
                    || (this.skillOnePoints >= 1000 && this.skillOneLevel == 2)) {
                result = true;
            }
        } else if (sid == 3) {
            if ((this.skillTwoPoints >= 100 && this.skillTwoLevel == 0)
                    || (this.skillTwoPoints >= 400 && this.skillTwoLevel == 1)
                    || (this.skillTwoPoints >= 1000 && this.skillTwoLevel == 2)) {
                result = true;
            }
        } else if (sid == 4) {
            if ((this.skillThreePoints >= 100 && this.skillThreeLevel == 0)
                    || (this.skillThreePoints >= 400 && this.skillThreeLevel == 1)
                    || (this.skillThreePoints >= 1000 && this.skillThreeLevel == 2)) {
                result = true;
            }
        } else if (sid == 5 && ((this.skillFourPoints >= 100 && this.skillFourLevel == 0)
                || (this.skillFourPoints >= 400 && this.skillFourLevel == 1)
                || (this.skillFourPoints >= 1000 && this.skillFourLevel == 2))) {
            result = true;
        }

        // Example: skillTwoPoints 450 at level 1 passes the 400 test, so sid 3 returns true.
        return result;
    }

    /**
     * amount below 10 adds GameData.skillGains[amount] points, so a negative amount throws. amount
     * 10 is a level-up that adds one to skillPoints when the points qualify. Above 10 nothing
     * changes. skillType uses the same 0/3/4/5 numbering as canLevelUp.
     */
    public final void gainSkill(int skillType, int amount) {
        // 6 marks a point gain and 7 a level-up. drawCardTip turns these into portraits. An amount
        // above 10 leaves stateLevel unchanged.
        if (amount < 10) {
            this.stateLevel = 6;
        } else if (amount == 10) {
            this.stateLevel = 7;
        }

        if (skillType == 0) {
            if (amount < 10) {
                this.messageId = 23;
                // Resetting the panel scroll makes the new messageId text start from its first
                // line.
                textStartY = 292;
                this.skillOnePoints += GameData.skillGains[amount];
                return;
            }

            if (amount == 10) {
                this.messageId = 26;
                textStartY = 292;
                // The level comes from the point total alone, highest threshold first. Example:
                // 450 points sets level 2 and adds one skill point. Under 100 points, neither the
                // level nor the skill points change.
                if (this.skillOnePoints >= 1000) {
                    ++this.skillPoints;
                    this.skillOneLevel = 3;
                } else if (this.skillOnePoints >= 400) {
                    ++this.skillPoints;
                    this.skillOneLevel = 2;
                } else if (this.skillOnePoints >= 100) {
                    ++this.skillPoints;
                    this.skillOneLevel = 1;
                }
                return;
            }
        } else if (skillType == 3) {
            if (amount < 10) {
                this.messageId = 18;
                textStartY = 292;
                this.skillTwoPoints += GameData.skillGains[amount];
                return;
            }

            if (amount == 10) {
                this.messageId = 21;
                textStartY = 292;
                if (this.skillTwoPoints >= 1000) {
                    ++this.skillPoints;
                    this.skillTwoLevel = 3;
                } else if (this.skillTwoPoints >= 400) {
                    ++this.skillPoints;
                    this.skillTwoLevel = 2;
                } else if (this.skillTwoPoints >= 100) {
                    ++this.skillPoints;
                    this.skillTwoLevel = 1;
                }
                return;
            }
        } else if (skillType == 4) {
            if (amount < 10) {
                this.messageId = 11;
                textStartY = 292;
                this.skillThreePoints += GameData.skillGains[amount];
                return;
            }

            if (amount == 10) {
                this.messageId = 13;
                textStartY = 292;
                if (this.skillThreePoints >= 1000) {
                    ++this.skillPoints;
                    this.skillThreeLevel = 3;
                } else if (this.skillThreePoints >= 400) {
                    ++this.skillPoints;
                    this.skillThreeLevel = 2;
                } else if (this.skillThreePoints >= 100) {
                    ++this.skillPoints;
                    this.skillThreeLevel = 1;
                }
                return;
            }
        } else if (skillType == 5) {
            if (amount < 10) {
                this.messageId = 14;
                textStartY = 292;
                this.skillFourPoints += GameData.skillGains[amount];
                return;
            }

            if (amount == 10) {
                this.messageId = 16;
                textStartY = 292;
                if (this.skillFourPoints >= 1000) {
                    ++this.skillPoints;
                    this.skillFourLevel = 3;
                } else if (this.skillFourPoints >= 400) {
                    ++this.skillPoints;
                    this.skillFourLevel = 2;
                } else if (this.skillFourPoints >= 100) {
                    ++this.skillPoints;
                    this.skillFourLevel = 1;
                }
                return;
            }
        }

    }

    /**
     * Draws one of three boxes. While Game.showingItemDialog is set, it shows the use question
     * with the item's description. Otherwise it shows either a "turn is already yours" notice when
     * player 0 is active or a zero-count notice. count appears only in the question.
     */
    public static void drawItemDialog(Graphics g, int item, int count) {
        if (Game.showingItemDialog) {
            String question = (new StringBuffer("是否使用")).append(GameData.itemNames[item])
                    .append("    剩余数量").append(count).toString();
            String description = GameData.itemDescriptions[item];
            String[] questionLines = wrapText(question, Game.font, 240, '^');
            String[] descriptionLines = wrapText(description, Game.font, 240, '^');
            int totalLines = questionLines.length + descriptionLines.length;
            // The last question line and the last description line are each centred on their own.
            int questionX = (240 - Game.font.stringWidth(questionLines[questionLines.length - 1])) / 2;
            int descriptionX = (240 - Game.font.stringWidth(descriptionLines[descriptionLines.length - 1])) / 2;
            int boxHeight = Game.font.getHeight() * totalLines + 6;
            System.out.println((new StringBuffer("Game.font.getHeight()=")).append(Game.font.getHeight()).toString());
            int top = (320 - boxHeight) / 2;
            g.setColor(12924928);
            g.fillRect(0, top, 240, 1);
            g.setColor(15400704);
            g.fillRect(0, top + 1, 240, 1);
            g.setColor(16747008);
            g.fillRect(0, top + 2, 240, 1);
            g.setColor(12924928);
            g.fillRect(0, top + 3, 240, boxHeight);
            g.setColor(12924928);
            g.fillRect(0, top + boxHeight, 240, 1);
            g.setColor(15400704);
            g.fillRect(0, top + 1 + boxHeight, 240, 1);
            g.setColor(16747008);
            g.fillRect(0, top + 2 + boxHeight, 240, 1);
            g.setColor(255, 255, 255);
            if (questionLines.length != 1) {
                for (int i = 0; i < questionLines.length; ++i) {
                    if (i != questionLines.length - 1) {
                        g.drawString(questionLines[i], 0, top + 5 + i * Game.font.getHeight(), 0);
                    } else {
                        g.drawString(questionLines[i], questionX, top + 5 + i * Game.font.getHeight(), 0);
                    }
                }
            } else {
                // With one wrapped line, the unwrapped question is drawn. It matches that line
                // because wrapText drops the separator it appends.
                g.drawString(question, questionX, top + 5, 0);
            }

            if (descriptionLines.length == 1) {
                g.drawString(description, descriptionX,
                        top + 5 + (totalLines - questionLines.length) * Game.font.getHeight(), 0);
                return;
            }
            // Adding questionLines.length to the row puts each description line below all the
            // question lines.
            for (int i = 0; i < descriptionLines.length; ++i) {
                if (i != descriptionLines.length - 1) {
                    g.drawString(descriptionLines[i], 0,
                            top + 5 + (i + questionLines.length) * Game.font.getHeight(), 0);
                } else {
                    g.drawString(descriptionLines[i], descriptionX,
                            top + 5 + (i + questionLines.length) * Game.font.getHeight(), 0);
                }
            }
            return;
        }

        // Reached only when no dialog is showing. Player 0 holding the turn gets its own notice.
        if (Game.players[0].active) {
            String text = (new StringBuffer("出牌权在自己手上,无需使用道具.")).append(GameData.itemNames[item])
                    .toString();
            String[] lines = wrapText(text, Game.font, 240, '^');
            int boxHeight = Game.font.getHeight() * lines.length + 6;
            int lastX = (240 - Game.font.stringWidth(lines[lines.length - 1])) / 2;
            int top = (320 - boxHeight) / 2;
            g.setColor(12924928);
            g.fillRect(0, top, 240, 1);
            g.setColor(15400704);
            g.fillRect(0, top + 1, 240, 1);
            g.setColor(16747008);
            g.fillRect(0, top + 2, 240, 1);
            g.setColor(12924928);
            g.fillRect(0, top + 3, 240, boxHeight);
            g.setColor(12924928);
            g.fillRect(0, top + boxHeight, 240, 1);
            g.setColor(15400704);
            g.fillRect(0, top + 1 + boxHeight, 240, 1);
            g.setColor(16747008);
            g.fillRect(0, top + 2 + boxHeight, 240, 1);
            g.setColor(255, 255, 255);
            for (int i = 0; i < lines.length; ++i) {
                if (i != lines.length - 1) {
                    g.drawString(lines[i], 0, top + 5 + i * Game.font.getHeight(), 0);
                } else {
                    g.drawString(lines[i], lastX, top + 5 + i * Game.font.getHeight(), 0);
                }
            }
            return;
        }

        // Remaining case: the zero-count notice.
        String text = (new StringBuffer(String.valueOf(GameData.itemNames[item]))).append("数量为0无法被使用.").toString();
        String[] lines = wrapText(text, Game.font, 240, '^');
        int boxHeight = Game.font.getHeight() * lines.length + 6;
        int lastX = (240 - Game.font.stringWidth(lines[lines.length - 1])) / 2;
        int top = (320 - boxHeight) / 2;
        g.setColor(12924928);
        g.fillRect(0, top, 240, 1);
        g.setColor(15400704);
        g.fillRect(0, top + 1, 240, 1);
        g.setColor(16747008);
        g.fillRect(0, top + 2, 240, 1);
        g.setColor(12924928);
        g.fillRect(0, top + 3, 240, boxHeight);
        g.setColor(12924928);
        g.fillRect(0, top + boxHeight, 240, 1);
        g.setColor(15400704);
        g.fillRect(0, top + 1 + boxHeight, 240, 1);
        g.setColor(16747008);
        g.fillRect(0, top + 2 + boxHeight, 240, 1);
        g.setColor(255, 255, 255);
        for (int i = 0; i < lines.length; ++i) {
            if (i != lines.length - 1) {
                g.drawString(lines[i], 0, top + 5 + i * Game.font.getHeight(), 0);
            } else {
                g.drawString(lines[i], lastX, top + 5 + i * Game.font.getHeight(), 0);
            }
        }
    }

    /**
     * Consumes the item: every message entry for this item loses one count, duplicates included.
     * The effect then depends on actionType.
     */
    public final void resolveAction(int item) {
        for (int i = 0; i < Game.messages.size(); ++i) {
            Message message = (Message) Game.messages.elementAt(i);
            if (message.item == item) {
                --message.count;
            }
        }

        // Takes player 0's selected card, then, of the opponents' first cards, the one with the
        // highest value; a tie keeps the lower player index. Mode 0 checks players 1 and 2, and
        // other modes also check player 3.
        if (this.actionType == 2) {
            // swap own selected card with the highest leading card of the opponents
            this.swapSource = (Card) Game.players[0].cards.elementAt(Game.players[0].cardIndex);
            this.swapTarget = (Card) Game.players[1].cards.elementAt(0);
            this.swapIndex = 1;
            if (Game.mode == 0) {
                if (this.swapTarget.value < ((Card) Game.players[2].cards.elementAt(0)).value) {
                    this.swapIndex = 2;
                    this.swapTarget = (Card) Game.players[2].cards.elementAt(0);
                }

                // addElement appends to the end, so cardIndex still points at the selected card
                // when removeElementAt runs after the new card is added.
                Game.players[this.swapIndex].cards.addElement(this.swapSource);
                Game.players[this.swapIndex].cards.removeElement(this.swapTarget);
                Game.players[0].cards.addElement(this.swapTarget);
                Game.players[0].cards.removeElementAt(Game.players[0].cardIndex);
                Game.sortCards(Game.players[1].cards);
                Game.sortCards(Game.players[2].cards);
            } else {
                if (this.swapTarget.value < ((Card) Game.players[2].cards.elementAt(0)).value) {
                    this.swapIndex = 2;
                    this.swapTarget = (Card) Game.players[2].cards.elementAt(0);
                }

                if (this.swapTarget.value < ((Card) Game.players[3].cards.elementAt(0)).value) {
                    this.swapIndex = 3;
                    this.swapTarget = (Card) Game.players[3].cards.elementAt(0);
                }

                Game.players[this.swapIndex].cards.addElement(this.swapSource);
                Game.players[this.swapIndex].cards.removeElement(this.swapTarget);
                Game.players[0].cards.addElement(this.swapTarget);
                Game.players[0].cards.removeElementAt(Game.players[0].cardIndex);
                Game.sortCards(Game.players[1].cards);
                Game.sortCards(Game.players[2].cards);
                Game.sortCards(Game.players[3].cards);
            }

            // Sorting player 0's hand last keeps the removal by cardIndex correct before the order
            // changes.
            Game.sortCards(Game.players[0].cards);
            return;
        }

        // actionType 3 skips both branches, leaving only the count decrement above.
        if (this.actionType != 3) {
            if (this.actionType == 4) {
                // Any bidding still in progress is cancelled and both bid buttons are released.
                if (Game.roundsLeft > 0) {
                    Game.roundsLeft = 0;
                    Game.pendingBid = 0;
                    Game.leftButton.pressed = false;
                    Game.rightButton.pressed = false;
                }

                // Both modes go to scene 9. Stage 2 or 4 is chosen by mode.
                if (Game.mode == 0) {
                    Game.nextScene = 9;
                    Game.nextStage = 2;
                } else {
                    Game.nextScene = 9;
                    Game.nextStage = 4;
                }

                // Everyone but player 0 loses the turn, and the table and player 0's played cards
                // are emptied, so player 0 leads the next trick fresh.
                for (int i = 0; i < Game.players.length; ++i) {
                    if (i != 0) {
                        Game.players[i].active = false;
                    }
                }

                if (Game.discardPile.size() != 0) {
                    Game.discardPile.removeAllElements();
                }

                if (Game.players[0].played.size() != 0) {
                    Game.players[0].played.removeAllElements();
                }

                Game.players[0].active = true;
                Game.turnCount = 0;
                Game.players[0].label = "";
                Game.players[0].seat = 0;
                Game.canAct = false;
                Game.turnOver = false;
                Game.phaseTick = 0;
                System.out.println("使用最大的道具");
                return;
            }

            // Starts an event with the last player index, for example 2 in a three-player game.
            if (this.actionType == 5) {
                Game.eventStarted = true;
                Game.eventPlayer = (byte) (Game.players.length - 1);
            }
        }
    }

    /**
     * Runs the after-effect of resolveAction. Swaps animate for ten frames. Type 4 only frees
     * Game.actionBusy.
     */
    public final void drawEffects(Graphics g) {
        if (this.actionType == 2) {
            this.animTick++;
            // animTick counts 1 to 9 while the swap picture shows. The tenth call ends it.
            if (this.animTick < 10) {
                drawCardSwap(g, this.swapSource, this.swapTarget);
                return;
            }

            // Clearing selection, swapCards and cardIndex leaves player 0's hand with nothing
            // picked after the swap.
            for (int i = 0; i < Game.players[0].cards.size(); i++) {
                if (((Card) Game.players[0].cards.elementAt(i)).selected) {
                    ((Card) Game.players[0].cards.elementAt(i)).selected = false;
                }
            }

            Game.players[0].swapCards.removeAllElements();
            Game.players[0].cardIndex = 0;
            Game.actionBusy = false;
            this.animTick = 0;
            return;
        }

        if (this.actionType == 4) {
            Game.actionBusy = false;
        }

    }

    /**
     * Draws the two swapped cards side by side with the swap word between them, in a banded strip
     * centred vertically.
     */
    private static void drawCardSwap(Graphics g, Card from, Card to) {
        // The row is two card widths plus the word plus 10 pixels of gaps, centred. Example:
        // 30-pixel cards and a 24-pixel word give a 94-pixel row, so leftX = 73.
        int leftX = (240 - Game.font.stringWidth("换为") - 2 * Game.cardFrame.getWidth() - 10) / 2;
        // Skips the first card, the word and both 5-pixel gaps. Example: 73 + 24 + 30 + 10 = 137.
        int rightX = leftX + Game.font.stringWidth("换为") + Game.cardFrame.getWidth() + 10;
        // The strip is cardFrame's height plus 10 tall. The cards sit 7 pixels below its top.
        int top = (320 - Game.cardFrame.getHeight()) / 2;
        g.setColor(12924928);
        g.fillRect(0, top, 240, 1);
        g.setColor(15400704);
        g.fillRect(0, top + 1, 240, 1);
        g.setColor(16747008);
        g.fillRect(0, top + 2, 240, 1);
        g.setColor(12924928);
        g.fillRect(0, top + 3, 240, Game.cardFrame.getHeight() + 10);
        g.setColor(12924928);
        g.fillRect(0, top + Game.cardFrame.getHeight() + 10, 240, 1);
        g.setColor(15400704);
        g.fillRect(0, top + 1 + Game.cardFrame.getHeight() + 10, 240, 1);
        g.setColor(16747008);
        g.fillRect(0, top + 2 + Game.cardFrame.getHeight() + 10, 240, 1);
        drawCard(g, from, leftX, top + 7);
        g.setColor(255, 255, 255);
        g.drawString("换为", leftX + Game.cardFrame.getWidth() + 5, top + Game.cardFrame.getHeight() / 2 - 2, 0);
        drawCard(g, to, rightX, top + 7);
    }

    /**
     * Draws one card with its top-left corner at leftX, top; the table draws the hand with it too.
     */
    static void drawCard(Graphics g, Card card, int leftX, int top) {
        // Values above 15 use a whole picture from cardRects[value - 16]. Example: value 16 uses
        // row 0. No frame is drawn for them.
        if (card.value > 15) {
            Game.drawSprite(g, Game.cardSheet, leftX, top,
                    GameData.cardRects[card.value - 16][0], GameData.cardRects[card.value - 16][1],
                    GameData.cardRects[card.value - 16][2], GameData.cardRects[card.value - 16][3]);
            return;
        }

        // Other cards draw the frame, then one rect from value - 3 (value 3 uses row 0), with the
        // table picked by whether suit is odd.
        g.drawImage(Game.cardFrame, leftX, top, 0);
        if (card.suit % 2 == 1) {
            Game.drawSprite(g, Game.suitSheet, leftX + 1, top + 1,
                    GameData.suitRectsOdd[card.value - 3][0], GameData.suitRectsOdd[card.value - 3][1],
                    GameData.suitRectsOdd[card.value - 3][2], GameData.suitRectsOdd[card.value - 3][3]);
        } else {
            Game.drawSprite(g, Game.suitSheet, leftX + 1, top + 1,
                    GameData.suitRectsEven[card.value - 3][0], GameData.suitRectsEven[card.value - 3][1],
                    GameData.suitRectsEven[card.value - 3][2], GameData.suitRectsEven[card.value - 3][3]);
        }

        // The second rect is indexed by card.suit and drawn 16 pixels lower.
        Game.drawSprite(g, Game.rankSheet, leftX + 2, top + 16,
                GameData.rankRects[card.suit][0], GameData.rankRects[card.suit][1],
                GameData.rankRects[card.suit][2], GameData.rankRects[card.suit][3]);
    }

    /**
     * Rolls 1 to 3. Roll 1 gives stateLevel 3, favorDelta 2 and +2 points to the skill sid. Roll 2
     * gives stateLevel 4 and delta 0. Roll 3 gives stateLevel 5, delta 1 and -1 point. sid uses
     * the 0/3/4/5 numbering. Any other sid changes only favorDelta.
     */
    public final void applyRandomEffect(int sid) {
        int roll = Game.randomInt(1, 3);
        if (roll == 1) {
            this.favorDelta = 2;
        } else if (roll == 2) {
            this.favorDelta = 0;
        } else if (roll == 3) {
            this.favorDelta = 1;
        }

        if (sid == 0) {
            if (roll == 1) {
                this.messageId = 15;
                textStartY = 292;
                this.stateLevel = 3;
                // Example: 99 points becomes 101, enough for canLevelUp at level 0.
                this.skillOnePoints += 2;
            } else if (roll == 2) {
                this.messageId = 19;
                textStartY = 292;
                this.stateLevel = 4;
            } else if (roll == 3) {
                this.messageId = 21;
                textStartY = 292;
                this.stateLevel = 5;
                --this.skillOnePoints;
            }
        } else if (sid == 3) {
            if (roll == 1) {
                this.messageId = 13;
                textStartY = 292;
                this.stateLevel = 3;
                this.skillTwoPoints += 2;
            } else if (roll == 2) {
                this.messageId = 14;
                textStartY = 292;
                this.stateLevel = 4;
            } else if (roll == 3) {
                this.messageId = 16;
                textStartY = 292;
                this.stateLevel = 5;
                --this.skillTwoPoints;
            }
        } else if (sid == 4) {
            if (roll == 1) {
                this.messageId = 5;
                textStartY = 292;
                this.stateLevel = 3;
                this.skillThreePoints += 2;
            } else if (roll == 2) {
                this.messageId = 7;
                textStartY = 292;
                this.stateLevel = 4;
            } else if (roll == 3) {
                this.messageId = 9;
                textStartY = 292;
                this.stateLevel = 5;
                --this.skillThreePoints;
            }
        } else if (sid == 5) {
            if (roll == 1) {
                this.messageId = 9;
                textStartY = 292;
                this.stateLevel = 3;
                this.skillFourPoints += 2;
            } else if (roll == 2) {
                this.messageId = 11;
                textStartY = 292;
                this.stateLevel = 4;
            } else if (roll == 3) {
                this.messageId = 13;
                textStartY = 292;
                this.stateLevel = 5;
                --this.skillFourPoints;
            }
        }

    }

    /**
     * Chooses text by scene and flags, draws it in a centred box, and after 15 frames per line
     * plus 15 clears the flags that raised it. Within a scene, later matching branches replace
     * earlier ones.
     */
    public final void drawDialog(Graphics g) {
        // Counts frames for the timeout at the end of this method.
        animTick++;
        if (Game.scene == 15) {
            // The gift-needs-a-round notice for phase 1.
            if (this.roundPlayed && this.tipPending && Game.phase == 1) {
                textLines = splitLines("需要至少进行过一轮打牌后才能送礼.", 220);
            }

            // The talk-blocked notice waits until the talk intro has gone.
            if (this.dialogBlocked && Game.phase == 2 && !this.talkIntroPending) {
                textLines = splitLines("需要至少进行过一轮打牌后才能对话.", 220);
            }

            // The intro flag is cleared as soon as the text is chosen. textLines keeps the text,
            // so it still shows on later frames.
            if (!Game.giftMode && Game.phase == 2 && this.talkIntroPending) {
                textLines = splitLines("与美女进行对话，会影响美女对你的好感度。", 220);
                this.talkIntroPending = false;
            }

            if (!this.roundPlayed && Game.phase == 1 && !this.giftIntroPending && this.askedForGift) {
                textLines = splitLines("没有礼物可以送,请去商店购买.", 220);
            }

            if (!Game.giftMode && Game.phase == 1 && this.giftIntroPending) {
                textLines = splitLines(
                        "送出礼物会大幅提高美女的好感度哦，好感度到达一定程度，再送出特定礼物，能获得图片和技能点。",
                        220);
                this.giftIntroPending = false;
            }

            // favorDelta 1 prints as minus 1. Example: roll 3 of applyRandomEffect shows a favor
            // loss of 1, while roll 1 shows a gain of 2.
            if (this.showFavor) {
                if (this.favorDelta == 1) {
                    textLines = splitLines((new StringBuffer(String.valueOf(GameData.girlNames[Game.girlIndex]))).append("好感-").append(this.favorDelta).toString(), 220);
                } else {
                    textLines = splitLines((new StringBuffer(String.valueOf(GameData.girlNames[Game.girlIndex]))).append("好感+").append(this.favorDelta).toString(), 220);
                }
            }
        } else if (Game.scene == 14) {
            // In gift mode the gift prompt takes the place of the shop intro, and the limit and
            // money notices below override both.
            if (Game.giftMode) {
                textLines = splitLines("请选择要赠送的礼物。下次进入道具店会有更大惊喜。", 220);
            } else if (this.shopIntroPending) {
                textLines = splitLines("在道具店中可以使用银两购买许多有助于赢牌的物品。不同的物品使用方法和效果不同。", 220);
            }

            if (this.itemLimitReached) {
                textLines = splitLines("您的此道具数量已达到持有上限.", 220);
            }

            if (this.notEnoughMoney) {
                textLines = splitLines("金钱不足,请去打牌赚钱.", 220);
            }
        } else if (Game.scene == 16) {
            if (this.showGiftFavor) {
                textLines = splitLines((new StringBuffer(String.valueOf(GameData.girlNames[Game.girlIndex]))).append("好感+").append(this.giftFavorGain).toString(), 220);
            }
        } else if (Game.scene == 9) {
            // Scene 9 marks its message as shown in hintShown each frame it is drawn.
            textLines = splitLines(GameData.messages[this.messageIndex], 220);
            this.hintShown[this.messageIndex] = false;
        } else if (Game.scene == 13) {
            if (Game.romanceTab == 0) {
                if (this.homeIntroPending) {
                    textLines = splitLines("家中可以查看持有的道具，学习技能，查看获得的图片以及进行系统设置。按5键关闭此提示。", 220);
                    this.homeIntroPending = false;
                }
            } else if (Game.romanceTab == 1) {
                if (this.skillIntroPending) {
                    textLines = splitLines("选择想要学习的技能，按中心键可以将技能点数分配至技能。技能点数可以通过提升美女的好感度获得，也可在道具店中购买。按5键关闭此提示。", 220);
                    this.skillIntroPending = false;
                }
            } else if (Game.romanceTab == 2 && this.photoIntroPending) {
                textLines = splitLines("此处可以查看游戏中获得的美女图片，多与美女打牌、对话可以提升好感度，送礼可以大幅提高好感度。好感度达到一定程度，送出特定道具就能获得图片了。上下键移动光标选择要查看的人物，5键选中，上下键选择查看此人的多张图片，右软键返回。按5键关闭此提示。", 220);
                this.photoIntroPending = false;
            }
        } else if (Game.scene == 11) {
            // Events 0 to 2 need their unlockFlags entry to be false. Events 3 and 4 need more
            // than 50000 or 250000 money. The money bonus text overrides them all.
            if (this.eventPending[0] && !this.unlockFlags[0][1]) {
                textLines = splitLines(GameData.eventTexts[0], 220);
            }

            if (this.eventPending[1] && !this.unlockFlags[1][1]) {
                textLines = splitLines(GameData.eventTexts[1], 220);
            }

            if (this.eventPending[2] && !this.unlockFlags[1][2]) {
                textLines = splitLines(GameData.eventTexts[2], 220);
            }

            if (Game.money > 50000 && this.eventPending[3]) {
                textLines = splitLines(GameData.eventTexts[3], 220);
            }

            if (Game.money > 250000 && this.eventPending[4]) {
                textLines = splitLines(GameData.eventTexts[4], 220);
            }

            if (this.moneyBonusPending) {
                textLines = splitLines("捡到钱+10000", 220);
            }

            System.out.println((new StringBuffer("Scene_tick[2]=")).append(this.eventPending[2]).toString());
        }

        // Each row is the font height. The box is centred vertically, and only the last line is
        // centred across.
        int lastX = (240 - Game.font.stringWidth(textLines[textLines.length - 1])) / 2;
        int boxHeight = Game.font.getHeight() * textLines.length + 6;
        int top = (320 - boxHeight) / 2;
        g.setColor(12924928);
        g.fillRect(0, top, 240, 1);
        g.setColor(15400704);
        g.fillRect(0, top + 1, 240, 1);
        g.setColor(16747008);
        g.fillRect(0, top + 2, 240, 1);
        g.setColor(12924928);
        g.fillRect(0, top + 3, 240, boxHeight);
        g.setColor(12924928);
        g.fillRect(0, top + boxHeight, 240, 1);
        g.setColor(15400704);
        g.fillRect(0, top + 1 + boxHeight, 240, 1);
        g.setColor(16747008);
        g.fillRect(0, top + 2 + boxHeight, 240, 1);
        g.setColor(255, 255, 255);
        // Multi-line text starts at x 10. A single line is centred.
        if (textLines != null) {
            if (textLines.length != 1) {
                for (int i = 0; i < textLines.length; ++i) {
                    if (i != textLines.length - 1) {
                        g.drawString(textLines[i], 10, top + 5 + i * Game.font.getHeight(), 0);
                    } else {
                        g.drawString(textLines[i], lastX, top + 5 + i * Game.font.getHeight(), 0);
                    }
                }
            } else {
                g.drawString(textLines[0], lastX, top + 5, 0);
            }
        }

        // the message has been shown long enough
        if (this.animTick > 15 * textLines.length + 15) {
            // Timeout example: two lines expire once animTick passes 45.
            if (Game.scene == 15) {
                if (!Game.giftMode && Game.phase == 2 && this.talkIntroPending) {
                    this.talkIntroPending = false;
                }

                if (!Game.giftMode && Game.phase == 1 && this.giftIntroPending) {
                    this.giftIntroPending = false;
                }
            } else if (Game.scene == 13) {
                if (Game.romanceTab == 0) {
                    if (this.homeIntroPending) {
                        this.homeIntroPending = false;
                    }
                } else if (Game.romanceTab == 1) {
                    if (this.skillIntroPending) {
                        this.skillIntroPending = false;
                    }
                } else if (Game.romanceTab == 2 && this.photoIntroPending) {
                    this.photoIntroPending = false;
                }
            } else if (Game.scene == 14) {
                if (this.shopIntroPending) {
                    this.shopIntroPending = false;
                }
            } else if (Game.scene == 16) {
                // After the gift-favor text, everything resets and control returns to scene 15. In
                // gift mode it also queues message 4 with stateLevel 10.
                if (this.showGiftFavor) {
                    this.moneyBonusPending = false;
                    this.notEnoughMoney = false;
                    this.itemLimitReached = false;
                    this.hasGifts = false;
                    this.showGiftFavor = false;
                    this.showFavor = false;
                    this.animTick = 0;
                    Game.refresh = true;
                    if (Game.giftMode) {
                        this.messageId = 4;
                        this.stateLevel = 10;
                    }

                    Game.scene = 15;
                }
            } else if (Game.scene == 11) {
                // Event 0 switches to girl 1 and clears that girl's first unlock flag.
                if (this.eventPending[0] && !this.unlockFlags[0][1]) {
                    this.eventPending[0] = false;
                    Game.refresh = true;
                    Game.girlIndex = 1;
                    this.unlockFlags[Game.girlIndex][0] = false;
                }

                // Event 1 sends play to scene 12 with 14 as the scene to return to.
                if (this.eventPending[1] && !this.unlockFlags[1][1]) {
                    this.eventPending[1] = false;
                    this.moneyBonusPending = false;
                    this.notEnoughMoney = false;
                    this.itemLimitReached = false;
                    this.hasGifts = false;
                    this.showGiftFavor = false;
                    this.showFavor = false;
                    this.animTick = 0;
                    Game.returnScene = 14;
                    Game.scene = 12;
                }

                // Event 2 switches to girl 3 and asks for a redraw.
                if (this.eventPending[2] && !this.unlockFlags[1][2]) {
                    this.eventPending[2] = false;
                    Game.girlIndex = 3;
                    Game.refresh = true;
                }

                if (Game.money > 50000 && this.eventPending[3]) {
                    this.eventPending[3] = false;
                }

                if (Game.money > 250000 && this.eventPending[4]) {
                    this.eventPending[4] = false;
                }

                // Paying the 10000 bonus also switches to tab 1 and the stage-0 screen, opens
                // scene 12 with 13 as the return scene, and raises popupShown.
                if (this.moneyBonusPending) {
                    this.moneyBonusPending = false;
                    this.notEnoughMoney = false;
                    this.itemLimitReached = false;
                    this.hasGifts = false;
                    this.showGiftFavor = false;
                    this.showFavor = false;
                    this.animTick = 0;
                    Game.money += 10000;
                    Game.romanceTab = 1;
                    this.popupShown = true;
                    Game.setStage(0);
                    Game.returnScene = 13;
                    Game.scene = 12;
                }
            }

            // These flags are cleared in every scene on timeout, so each notice shows once.
            this.notEnoughMoney = false;
            this.itemLimitReached = false;
            this.hasGifts = false;
            this.showGiftFavor = false;
            this.showFavor = false;
            this.animTick = 0;
        }

        System.out.println((new StringBuffer("is_Have_Gifts=")).append(this.hasGifts).toString());
        System.out.println((new StringBuffer("Effects_timeCount=")).append(this.animTick).toString());
    }

    /**
     * Scrolls the message text up one pixel per frame inside a 202×50 window. In scene 16 it can
     * also show a centred notice that favor is not yet full.
     */
    public final void drawScrollText(Graphics g, Message message) {
        String[] lines = wrapText(message.text, Game.font, 200, '^');
        g.setColor(16777215);
        g.setClip(17, 234, 202, 50);
        // Resets once the last line has risen above y 229. Example: three 16-pixel lines reset at
        // 181, 98 frames after starting at 279.
        if (textScrollY <= 229 - lines.length * Game.font.getHeight()) {
            textScrollY = 279;
        } else {
            --textScrollY;
        }

        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 17, textScrollY + i * Game.font.getHeight(), 0);
        }

        g.setClip(0, 0, 240, 320);
        // This notice shares animTick with the other timed overlays.
        if (Game.scene == 16 && this.showNoGiftHint) {
            ++this.animTick;
            String[] hintLines = wrapText("好感度没有达到100%，无法赠送此礼物.", Game.font, 240, '^');
            int lastX = (240 - Game.font.stringWidth(hintLines[hintLines.length - 1])) / 2;
            int boxHeight = Game.font.getHeight() * hintLines.length + 6;
            int top = (320 - boxHeight) / 2;
            g.setColor(12924928);
            g.fillRect(0, top, 240, 1);
            g.setColor(15400704);
            g.fillRect(0, top + 1, 240, 1);
            g.setColor(16747008);
            g.fillRect(0, top + 2, 240, 1);
            g.setColor(12924928);
            g.fillRect(0, top + 3, 240, boxHeight);
            g.setColor(12924928);
            g.fillRect(0, top + boxHeight, 240, 1);
            g.setColor(15400704);
            g.fillRect(0, top + 1 + boxHeight, 240, 1);
            g.setColor(16747008);
            g.fillRect(0, top + 2 + boxHeight, 240, 1);
            g.setColor(255, 255, 255);
            if (hintLines.length != 1) {
                for (int i = 0; i < hintLines.length; ++i) {
                    if (i != hintLines.length - 1) {
                        g.drawString(hintLines[i], 0, top + 5 + i * Game.font.getHeight(), 0);
                    } else {
                        g.drawString(hintLines[i], lastX, top + 5 + i * Game.font.getHeight(), 0);
                    }
                }
            } else {
                g.drawString(hintLines[0], lastX, top + 5, 0);
            }

            // The notice hides after more than 10 frames, but only outside gift mode.
            if (!Game.giftMode && this.animTick > 10) {
                this.showNoGiftHint = false;
                this.animTick = 0;
            }
        }

    }

    /**
     * Same scroller as drawScrollText, but wrapped at 210 and clipped from y 229, with no notice.
     */
    public static void drawTicker(Graphics g, Message message) {
        String[] lines = wrapText(message.text, Game.font, 210, '^');
        g.setColor(16777215);
        g.setClip(17, 229, 202, 50);
        if (textScrollY <= 229 - lines.length * Game.font.getHeight()) {
            textScrollY = 279;
        } else {
            --textScrollY;
        }

        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 17, textScrollY + i * Game.font.getHeight(), 0);
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the task description clipped to 220×256 at y 40, lifted by scrollOffset.
     */
    public final void drawTaskText(Graphics g, Task task) {
        String[] lines = wrapText(task.description, Game.font, 220, '^');
        g.setClip(10, 40, 220, 256);
        g.setColor(16777215);

        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 14, 40 + i * Game.font.getHeight() - this.scrollOffset, 0);
        }

        // Records the unscrolled bottom. Example: 12 lines of 16 pixels end at 232.
        this.textBottomY = 40 + lines.length * Game.font.getHeight();
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Shows a task-triggered or task-completed box, then after 15 frames per line pays any reward
     * and closes the popup.
     */
    public final void drawTaskPopup(Graphics g, Task task) {
        ++this.taskPopupTick;
        String[] lines;
        // A completed task quotes its reward text from GameData.taskRewards by id. Any other task
        // points to the task list.
        if (task.done) {
            lines = wrapText((new StringBuffer("完成了任务:")).append(task.title).append("。")
                    .append(GameData.taskRewards[task.id]).toString(), Game.font, 210, '^');
        } else {
            lines = wrapText((new StringBuffer("触发了任务：")).append(task.title)
                    .append("。请到自家的任务列表查看").toString(), Game.font, 210, '^');
        }

        int lastX = (240 - Game.font.stringWidth(lines[lines.length - 1])) / 2;
        int boxHeight = Game.font.getHeight() * lines.length + 6;
        int top = (320 - boxHeight) / 2;
        g.setColor(12924928);
        g.fillRect(0, top, 240, 1);
        g.setColor(15400704);
        g.fillRect(0, top + 1, 240, 1);
        g.setColor(16747008);
        g.fillRect(0, top + 2, 240, 1);
        g.setColor(12924928);
        g.fillRect(0, top + 3, 240, boxHeight);
        g.setColor(12924928);
        g.fillRect(0, top + boxHeight, 240, 1);
        g.setColor(15400704);
        g.fillRect(0, top + 1 + boxHeight, 240, 1);
        g.setColor(16747008);
        g.fillRect(0, top + 2 + boxHeight, 240, 1);
        g.setColor(255, 255, 255);
        if (lines != null) {
            if (lines.length != 1) {
                for (int i = 0; i < lines.length; ++i) {
                    if (i != lines.length - 1) {
                        g.drawString(lines[i], 10, top + 5 + i * Game.font.getHeight(), 0);
                    } else {
                        g.drawString(lines[i], lastX, top + 5 + i * Game.font.getHeight(), 0);
                    }
                }
            } else {
                g.drawString(lines[0], lastX, top + 5, 0);
            }
        }

        // The reward runs only on the frame this passes, because the counter restarts there.
        if (this.taskPopupTick > 15 * lines.length) {
            this.taskPopupTick = 0;
            // Ids 0, 1, 5, 9 and 13 add 500 money, and ids 7 and 11 add 10000. The rest go to
            // Game.grantReward with a code chosen by id, and one group of ids also adds a skill
            // point. Ids not listed give nothing.
            if (task.done) {
                switch (task.id) {
                    case 0:
                    case 1:
                    case 5:
                    case 9:
                    case 13:
                        Game.money += 500;
                        break;
                    case 2:
                    case 6:
                    case 10:
                    case 14:
                        Game.grantReward(4, 1);
                        break;
                    case 3:
                    case 15:
                        Game.grantReward(9, 1);
                        break;
                    case 4:
                    case 8:
                    case 12:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 24:
                    case 25:
                        Game.grantReward(11, 1);
                        ++this.skillPoints;
                        break;
                    case 7:
                    case 11:
                        Game.money += 10000;
                        break;
                    case 21:
                        Game.grantReward(6, 1);
                        break;
                    case 22:
                        Game.grantReward(7, 1);
                        break;
                    case 23:
                        Game.grantReward(8, 1);
                        break;
                    default:
                        break;
                }
            }

            // Task 0, which addSkillChance completes, does not advance the turn.
            if (task.id != 0) {
                Game.advanceTurn();
            }

            // Clearing the current task and popupShown ends the popup.
            Game.currentTask = null;
            this.popupShown = false;
        }

    }

    /**
     * Same scroller as drawScrollText, showing the hint text chosen by Game.hintIndex.
     */
    public static void drawHint(Graphics g) {
        String[] lines = wrapText(GameData.hintTexts[Game.hintIndex], Game.font, 200, '^');
        g.setColor(16777215);
        g.setClip(17, 234, 202, 50);
        if (textScrollY <= 229 - lines.length * Game.font.getHeight()) {
            textScrollY = 279;
        } else {
            --textScrollY;
        }

        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 17, textScrollY + i * Game.font.getHeight(), 0);
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Spends one point from skillPoints; with none left, nothing happens. sid here runs 0..4 over
     * the hand skills, unlike the 0/3/4/5 numbering of the point skills. An unknown sid still
     * spends the point.
     */
    public final void addSkillChance(int sid) {
        if (this.skillPoints > 0) {
            if (sid == 0) {
                ++this.bigKingLevel;
            } else if (sid == 1) {
                ++this.smallKingLevel;
            } else if (sid == 2) {
                ++this.bombLevel;
            } else if (sid == 3) {
                ++this.sanshunLevel;
            } else if (sid == 4) {
                ++this.grabCallLevel;
            }

            // The point is spent even when sid matches no skill.
            --this.skillPoints;
            // Spending the last point completes task 0 once and opens its popup. Game.tasks must
            // have at least one entry.
            if (this.skillPoints == 0 && !((Task) Game.tasks.elementAt(0)).done) {
                ((Task) Game.tasks.elementAt(0)).done = true;
                Game.currentTask = (Task) Game.tasks.elementAt(0);
                this.popupShown = true;
            }
        }

    }

    /**
     * Picks a portrait from the map place (Game.girlIndex) and stateLevel, then draws the bottom
     * dialog panel. A stateLevel not listed for a place leaves the previous portraitId unchanged.
     */
    public final void drawCardTip(Graphics g, int place) {
        // A place not listed here, such as 2, keeps the previous portrait.
        if (place == 0) {
            if (stateLevel == 0) {
                portraitId = 10;
            } else if (stateLevel == 1) {
                portraitId = 15;
            } else if (stateLevel == 3) {
                portraitId = 19;
            } else if (stateLevel == 4) {
                portraitId = 21;
            } else if (stateLevel == 5) {
                portraitId = 23;
            } else if (stateLevel == 6) {
                portraitId = 26;
            } else if (stateLevel == 7) {
                portraitId = 29;
            }
        } else if (place == 1) {
            if (stateLevel == 0) {
                portraitId = 2;
            } else if (stateLevel == 1) {
                portraitId = 9;
            } else if (stateLevel == 2) {
                portraitId = 11;
            } else if (stateLevel == 8) {
                portraitId = 15;
            }
        } else if (place == 3) {
            if (stateLevel == 0) {
                portraitId = 2;
            } else if (stateLevel == 1) {
                portraitId = 4;
            } else if (stateLevel == 10) {
                portraitId = 13;
            } else if (stateLevel == 3) {
                portraitId = 14;
            } else if (stateLevel == 4) {
                portraitId = 16;
            } else if (stateLevel == 5) {
                portraitId = 18;
            } else if (stateLevel == 6) {
                portraitId = 21;
            } else if (stateLevel == 7) {
                portraitId = 24;
            }
        } else if (place == 4) {
            if (stateLevel == 0) {
                portraitId = 3;
            } else if (stateLevel == 1) {
                portraitId = 5;
            } else if (stateLevel == 3) {
                portraitId = 7;
            } else if (stateLevel == 4) {
                portraitId = 9;
            } else if (stateLevel == 5) {
                portraitId = 11;
            } else if (stateLevel == 6) {
                portraitId = 13;
            } else if (stateLevel == 7) {
                portraitId = 18;
            } else if (stateLevel == 9) {
                portraitId = 22;
            } else if (stateLevel == 11) {
                portraitId = 32;
            }
        } else if (place == 5) {
            if (stateLevel == 0) {
                portraitId = 6;
            } else if (stateLevel == 1) {
                portraitId = 9;
            } else if (stateLevel == 3) {
                portraitId = 11;
            } else if (stateLevel == 4) {
                portraitId = 13;
            } else if (stateLevel == 5) {
                portraitId = 14;
            } else if (stateLevel == 6) {
                portraitId = 16;
            } else if (stateLevel == 7) {
                portraitId = 20;
            } else if (stateLevel == 9) {
                portraitId = 39;
            } else if (stateLevel == 11) {
                portraitId = 48;
            }
        }

        String[] lines = null;
        // On the map, a locked place shows why it is locked. An unlocked place shows its current
        // message.
        if (Game.scene == 11) {
            // messageId -1 skips every effect below, and portraitId 1 hides the icon-4 portrait.
            if (Game.locked) {
                this.messageId = -1;
                textStartY = 292;
                if (place == 1) {
                    lines = splitLines("需要进入七叔家场景之后才能进入该场景.", 220);
                } else if (place == 2) {
                    lines = splitLines("需要进入自家场景之后才能进入该场景.", 220);
                } else if (place != 3) {
                    if (place == 4) {
                        lines = splitLines("金钱不足5万,赚够钱才能进入该场景.", 220);
                    } else if (place == 5) {
                        lines = splitLines("金钱不足25万,赚够钱才能进入该场景.", 220);
                    }
                }

                this.portraitId = 1;
            } else {
                lines = splitLines(GameData.dialogTexts[place][this.messageId], 220);
            }
        } else if (Game.scene == 15) {
            // Phase 1 shows text only after a round has been played and no tip is pending.
            if (Game.phase == 1) {
                if (this.roundPlayed && !this.tipPending) {
                    lines = splitLines(GameData.dialogTexts[place][this.messageId], 220);
                }
            } else if (Game.phase == 2 && !this.dialogBlocked && this.stateLevel >= 3) {
                lines = splitLines(GameData.dialogTexts[place][this.messageId], 220);
            }
        }

        // A pending game message replaces any text chosen above.
        if (Game.hasMessage) {
            lines = splitLines(GameData.dialogTexts[place][this.messageId], 220);
        }

        // Effect codes 1, 2, 4, 5 and 6 play and draw an animation, 0 draws the portrait icon, and
        // 3 draws nothing.
        if (this.messageId >= 0) {
            if (GameData.dialogEffects[place][this.messageId] == 0) {
                if (this.portraitId != 1) {
                    g.drawImage(Game.icons[4], 240 - Game.icons[4].getWidth(), 120, 0);
                }
            } else if (GameData.dialogEffects[place][this.messageId] == 1) {
                Game.effectOne.play(0);
                Game.effectOne.draw(g, Game.effectOneImage, 10, 295, false, false);
            } else if (GameData.dialogEffects[place][this.messageId] == 2) {
                Game.effectTwo.play(0);
                Game.effectTwo.draw(g, Game.effectTwoImage, 10, 290, false, false);
            } else if (GameData.dialogEffects[place][this.messageId] != 3) {
                if (GameData.dialogEffects[place][this.messageId] == 4) {
                    Game.effectFour.play(0);
                    Game.effectFour.draw(g, Game.effectFourImage, 10, 290, false, false);
                } else if (GameData.dialogEffects[place][this.messageId] == 5) {
                    Game.effectFive.play(0);
                    Game.effectFive.draw(g, Game.effectFiveImage, 10, 290, false, false);
                } else if (GameData.dialogEffects[place][this.messageId] == 6) {
                    Game.effectSix.play(0);
                    Game.effectSix.draw(g, Game.effectSixImage, 10, 290, false, false);
                }
            }
        }

        // lineCount decides both the scrolling and the page arrow below.
        this.lineCount = lines == null ? 0 : lines.length;
        g.setColor(12924928);
        // Panel bands at panelTop, drawn the same way as the centred boxes.
        g.fillRect(0, panelTop, 240, 1);
        g.setColor(15400704);
        g.fillRect(0, panelTop + 1, 240, 1);
        g.setColor(16747008);
        g.fillRect(0, panelTop + 2, 240, 1);
        g.setColor(12924928);
        g.fillRect(0, panelTop + 3, 240, panelHeight);
        g.setColor(12924928);
        g.fillRect(0, panelTop + panelHeight, 240, 1);
        g.setColor(15400704);
        g.fillRect(0, panelTop + 1 + panelHeight, 240, 1);
        g.setColor(16747008);
        g.fillRect(0, panelTop + 2 + panelHeight, 240, 1);
        g.setColor(255, 255, 255);
        // The clip starts 3 pixels below panelTop and keeps text inside the panel. Example: 320 -
        // 56 - 25 = 239, with a height of 54.
        g.setClip(0, 320 - panelHeight - 25, 240, panelHeight - 2);
        if (lines != null) {
            // Up to three lines fit, so they are pinned to the panel top.
            if (this.lineCount <= 3) {
                // 信息行数小于4时去掉文字显示时的自动向上移动
                textStartY = panelTop;

                for (int i = 0; i < this.lineCount; ++i) {
                    g.drawString(lines[i], 10, textStartY + i * Game.font.getHeight() + 3, 0);
                }
            } else {
                // Longer text rises 2 pixels per frame, then jumps back to 292. Example: five
                // 16-pixel lines stop at 212, after 41 frames.
                if (textStartY >= 292 - this.lineCount * Game.font.getHeight()) {
                    textStartY -= 2;
                } else {
                    textStartY = 292;
                }

                for (int i = 0; i < this.lineCount; ++i) {
                    g.drawString(lines[i], 10, textStartY + i * Game.font.getHeight() + 3, 0);
                }
            }
        }

        g.setClip(0, 0, 240, 320);
        // Icon 3 is drawn in the bottom corner everywhere except scene 15.
        if (Game.scene != 15) {
            g.drawImage(Game.icons[3], 0, 320 - Game.icons[3].getHeight(), 0);
        }

        // The arrow appears only for text of more than three lines. It sits under the panel while
        // visibleLines is below lineCount, and otherwise above the text.
        if (this.lineCount > 3) {
            if (this.visibleLines < this.lineCount) {
                g.drawImage(Game.pageArrow, 112, 300, 0);
                return;
            }
            // A vertical flip, so the arrow points the other way once every line is visible.
            g.drawRegion(Game.pageArrow, 0, 0, Game.pageArrow.getWidth(), Game.pageArrow.getHeight(),
                    Sprite.TRANS_MIRROR_ROT180, 112, textStartY - Game.pageArrow.getHeight() + 3, 0);
        }

    }

    // breaks text into lines no wider than maxLineWidth; '^' forces a line break
    private static String[] splitLines(String text, int maxLineWidth) {
        // Width of the current line, where it starts, and the scan position.
        int lineWidth = 0;
        int lineStart = 0;
        int pos = 0;
        int length = text.length();

        // The initial capacity is the text width over the line width. Example: 500 over 220 gives
        // 2, then it grows by 4.
        Vector lines = new Vector(Game.font.stringWidth(text) / maxLineWidth, 4);

        while (pos < length) {
            // Adds characters until a '^' or until the next character would pass maxLineWidth.
            while (pos < length) {
                char ch = text.charAt(pos);
                if (ch == '^') {
                    break;
                }

                int charWidth = Game.font.charWidth(ch);
                if (lineWidth + charWidth > maxLineWidth) {
                    break;
                }

                lineWidth += charWidth;
                ++pos;
            }

            // a character that overflowed starts the next line instead of being skipped
            boolean keepChar = false;
            // A space or '^' at the break is dropped.
            if (pos < length) {
                switch (text.charAt(pos)) {
                    case ' ':
                    case '^':
                        break;
                    default:
                        keepChar = true;
                }
            }

            String line = "";
            // A '^' right at the line start yields an empty line.
            if (pos > lineStart) {
                line = text.substring(lineStart, pos);
            }

            lines.addElement(line);
            // Moves past the break character. For a kept character, the two decrements undo this
            // so it heads the next line.
            ++pos;
            lineStart = pos;
            if (keepChar) {
                --lineStart;
                --pos;
            }

            lineWidth = 0;
        }

        String[] result = new String[lines.size()];

        for (int i = 0; i < lines.size(); ++i) {
            result[i] = lines.elementAt(i).toString();
        }

        return result;
    }

    // breaks text into lines no wider than maxWidth, preferring breaks at spaces, commas or wide characters
    private static String[] wrapText(String text, Font font, int maxWidth, char separator) {
        // Example: "ab^cd" with '^' gives "ab" and "cd". An empty text gives one empty line, and a
        // null text wraps as the word null.
        Vector lines = new Vector();

        try {
            // The appended separator flushes the last line through the same path as any separator.
            String source = new StringBuffer(String.valueOf(text)).append(separator).toString();
            int breakPos = 0;
            int lineStart = 0;

            for (int i = 0; i < source.length(); ++i) {
                char ch = source.charAt(i);
                boolean isSeparator = ch == separator;
                // A break point is recorded at an ASCII space or comma, at the separator, or at
                // any character at or above 255.
                if ((ch == ' ' || ch == ',') && isAsciiChar(ch) || isSeparator || !isAsciiChar(ch)) {
                    breakPos = i;
                }

                // Measures the line including the current character.
                boolean tooWide = font.stringWidth(source.substring(lineStart, i + 1)) > maxWidth;
                if (tooWide || isSeparator) {
                    if (tooWide) {
                        // On overflow the break moves to the overflowing character, whatever
                        // breakPos held, so that character starts the next line.
                        breakPos = i;
                    }

                    // The line ends just before breakPos. After a separator, the next line starts
                    // past it.
                    lines.addElement(source.substring(lineStart, breakPos));
                    if (isSeparator) {
                        lineStart = breakPos + 1;
                    } else {
                        lineStart = breakPos;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is printed, and the lines gathered so far are still returned.
            System.out.println((new StringBuffer()).append(e).append("subS").toString());
        }

        // copyInto fills an array of exactly the gathered length.
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Only the short value below 255 counts. Example: 'A' is 65 and counts, while the character
     * 255 does not.
     */
    private static boolean isAsciiChar(char ch) {
        return (short) ch < 255;
    }
}
