/*
 * Draws sprites, text boxes, message popups and the play field, and keeps unit, menu and
 * path-finding data, all through static methods that read and write the shared fields of
 * MainCanvas. layoutScrollingText wraps text and leaves its box, line and scroll fields in
 * MainCanvas; updateMessagePopup copies that box into the popup at the head of the queue, and
 * drawMessagePopup and drawScrollArrows read it back when drawing. Unit state changes go through
 * setUnitState, which picks an animation for setUnitAnimation, while updateMovingObjects steps
 * moving units toward their targets and sets state 2 on arrival when field 13 is -1.
 * drawBackground paints rows -10 to 35 in order so that stations, units and items on later rows
 * cover earlier ones, then lays the HUD, order bubble and overlays on top.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Has no fields of its own; every method is static and works on MainCanvas state or on the helper
 * classes.
 */
public class GameScreen {
    /**
     * The drawn image is the entry of MainCanvas.images that GameUtils.findOrientedImage picks for
     * this orientation. Anchor offsets are taken from the size as drawn, and the image is then
     * drawn at its top-left corner.
     */
    public static void drawOrientedSprite(int imageId, int x, int y, int anchor, int orientation) {
        int width = GameLogic.getSpriteWidth(imageId);
        int height = GameLogic2.getImageHeight(imageId);
        // Orientations 1, 3, 6 and 7 swap the two sides before anchoring, so the anchor works on
        // the turned size. Example: a 10 × 20 image with orientation 1 is anchored as 20 wide and
        // 10 high.
        if (orientation == 1 || orientation == 3 || orientation == 6 || orientation == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        x -= GameCore.anchorOffsetX(anchor, width);
        y -= GameUtils.anchorOffsetY(anchor, height);
        int flippedId = GameUtils.findOrientedImage(imageId, orientation);
        // Anchor 0 is treated as TOP | LEFT in MIDP, which fits x and y that already have the
        // anchor offsets taken off.
        MainCanvas.graphics.drawImage(MainCanvas.images[flippedId], x, y, 0);
    }

    /**
     * Fills a one-pixel-high rectangle from the smaller x up to, but not including, the larger
     * one. Example: x1 10 and x2 4 are swapped and fill x 4 to 9, width 6. Equal ends give width
     * 0, which fillRect draws as nothing.
     */
    public static void drawHorizontalLine(int x1, int y, int x2) {
        int swap;
        if (x2 < x1) {
            swap = x1;
            x1 = x2;
            x2 = swap;
        }
        MainCanvas.graphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * Returns record 1 of the named record store, or null when the store does not exist, has no
     * record 1 or any other RMS call fails.
     */
    public static byte[] readRecord(String recordName) {
        byte[] result = null;
        RecordStore rs = null;

        try {
            // createIfNecessary false makes a store that does not exist throw instead of being
            // created, which lands in the empty catch with result still null.
            rs = RecordStore.openRecordStore(recordName, false);
            result = rs.getRecord(1);
        } catch (Exception e) {
        }

        // Closing sits in its own try after the read, so the store is closed even when getRecord
        // failed, and a failing close does not discard a record already read.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Opens the named resource again from its start, skips offset bytes into it, and installs the
     * stream as MainCanvas.dataInput for later reads.
     */
    public static void openResourceAtOffset(String resourceName, long offset) {
        try {
            // The offset goes to GameEngine.tick narrowed to int, while the skip loop below uses
            // the full long value.
            GameEngine.tick(4, (int) offset);
            GameLogic2.closeStream();
            // The leading slash makes the name absolute from the root of the application's
            // resources, as Class.getResourceAsStream reads it.
            DataInputStream is = new DataInputStream(
                    MainCanvas.instance.getClass().getResourceAsStream("/" + resourceName));
            long remaining = offset;

            // skip may skip fewer bytes than asked, so it is repeated until the whole offset is
            // consumed. Example: offset 5000 with skips of 4096 and then 904 ends with remaining
            // 0.
            while (remaining > 0) {
                remaining -= is.skip(remaining);
            }

            // On any exception dataInput keeps its previous value, after the old stream was
            // already closed above.
            MainCanvas.dataInput = is;
        } catch (Exception e) {
        }
    }

    /**
     * Leaves the game by clearing inGame and then opening the root menu through GameLogic3.
     */
    public static void clearPauseState() {
        MainCanvas.inGame = false;
        GameLogic3.openRootMenu();
    }

    /**
     * shortTable from 689 maps a menu number to an entry offset, and the menu record lives at 629
     * plus that offset. Its first short, with the top bit masked off, is the kind. Example: a
     * first short of 0x8003 gives 3. The mask leaves at most 15 bits, so the short cast cannot
     * make the result negative.
     */
    public static int getMenuKind(int menu) {
        short entry = MainCanvas.shortTable[689 + menu];
        return (short) (MainCanvas.shortTable[629 + entry] & 0x7FFF);
    }

    /**
     * Counts only visible items: the short at entry + 2 is the item count, items follow from entry
     * + 3, and each item id also indexes a 4-short item record at 701 + id × 4. Ids of -1 and
     * items whose record field 2 is 2 are skipped. Example: items 5, -1 and 7, with item 5's field
     * 2 equal to 2, give 7 for occurrence 0 and -1 for occurrence 1.
     */
    public static int findNthMenuItem(int menu, int occurrence) {
        int entry = MainCanvas.shortTable[689 + menu];
        int matchCount = 0;

        // The bound adds 3 back because the count is stored at offset 2 and the items start at
        // offset 3.
        for (int i = 3; i < MainCanvas.shortTable[629 + entry + 2] + 3; i++) {
            short itemId = MainCanvas.shortTable[629 + entry + i];
            if (itemId != -1 && MainCanvas.shortTable[701 + (itemId << 2) + 2] != 2) {
                if (matchCount == occurrence) {
                    return itemId;
                }
                matchCount++;
            }
        }

        return -1;
    }

    /**
     * When GameCore.hasSelectedFlag holds, 44 and the current menu item, or 0 with no selection,
     * are offered to GameCore.handleKeyPress first. A true return consumes the press; otherwise,
     * or without the flag, the action runs through GameCore.executeAction with 1.
     */
    public static void runMenuAction(int action) {
        if (GameCore.hasSelectedFlag()) {
            int itemId = 0;
            if (MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) {
                itemId = MainCanvas.menuItems[MainCanvas.selectedIndex];
            }

            if (GameCore.handleKeyPress(44, itemId)) {
                return;
            }
        }

        GameCore.executeAction(action, 1);
    }

    /**
     * Works like runMenuAction with 43 in place of 44. If nothing consumes it, a selectedIndex
     * above 0 steps back a level, index 0 or below runs action 5 while introShown is false, and
     * otherwise dialogOpen is set.
     */
    public static void handleBackKey() {
        if (GameCore.hasSelectedFlag()) {
            int itemId = 0;
            if (MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) {
                itemId = MainCanvas.menuItems[MainCanvas.selectedIndex];
            }

            if (GameCore.handleKeyPress(43, itemId)) {
                return;
            }
        }

        if (MainCanvas.selectedIndex > 0) {
            GameLogic3.goBack();
        } else if (!MainCanvas.introShown) {
            GameCore.executeAction(5, 1);
        } else {
            MainCanvas.dialogOpen = true;
        }
    }

    /**
     * Image 7 is drawn as an upper marker 8 pixels above boxY and, with orientation 2, as a lower
     * marker starting right at the box's bottom edge, both at getScrollArrowX. Nothing is drawn
     * while loadingFlag is set.
     */
    public static void drawScrollArrows(boolean top, boolean bottom) {
        if (MainCanvas.loadingFlag)
            return;
        if (top) {
            drawOrientedSprite(7, getScrollArrowX(), MainCanvas.boxY - 8, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (bottom) {
            drawOrientedSprite(7, getScrollArrowX(), MainCanvas.boxY + MainCanvas.boxHeight, Graphics.TOP | Graphics.LEFT, 2);
        }
    }

    /**
     * Returns the sprites array index of the child rather than its id, since safeIndexOf turns an
     * id into that index.
     */
    public static int getChildId(Sprite node, int index) {
        return GameCore.safeIndexOf(node.childIds[index]);
    }

    /**
     * Sets timestamp and delay of the sprite with this id to -2, then passes mode 4 to
     * GameUtils.applyToChildren for its children.
     */
    public static void resetBounds(int id) {
        int index = GameCore.safeIndexOf(id);
        Sprite item = MainCanvas.sprites[index];
        item.timestamp = -2;
        item.delay = -2;
        GameUtils.applyToChildren(id, 4);
    }

    public static int getBlendedX(int id) {
        int index = GameCore.safeIndexOf(id);
        Sprite item = MainCanvas.sprites[index];
        // A null state array gives 0 instead of an interpolated value.
        if (item.state == null) {
            return 0;
        }

        // ratio is tickAccumulator × 16, a weight out of 256. tickAccumulator 16 gives state[0] alone and 0
        // gives state[2] alone. The >> 16 removes both the 8-bit weight and 8 fractional bits of
        // the state. Example: tickAccumulator 8, state[0] 2560 and state[2] 5120 give (2560 × 128 +
        // 5120 × 128) >> 16 = 15.
        long ratio = ((long) MainCanvas.tickAccumulator << 8) / 16L;
        return (int) (item.state[0] * ratio
                + item.state[2] * (256L - ratio) >> 16);
    }

    /**
     * Same blend as getBlendedX, weighting state[1] by tickAccumulator × 16 and state[3] by the
     * rest of 256, with the same shift by 16.
     */
    public static int getBlendedY(int id) {
        int index = GameCore.safeIndexOf(id);
        Sprite item = MainCanvas.sprites[index];
        if (item.state == null) {
            return 0;
        }

        long ratio = ((long) MainCanvas.tickAccumulator << 8) / 16L;
        return (int) (item.state[1] * ratio
                + item.state[3] * (256L - ratio) >> 16);
    }

    /**
     * Takes the x total from GameLogic3.accumulateOffset with 0 as its second argument.
     */
    public static int getAbsoluteX(int id) {
        return GameLogic3.accumulateOffset(id, 0);
    }

    /**
     * Writes the box around the direct children of the group into boundsMinX to boundsMaxY, from
     * each child's x, y, width and height. Example: children at (0, 0) sized 10 × 5 and at (8, 2)
     * sized 4 × 10 give min (0, 0) and max (12, 12). With no children the minima stay
     * Integer.MAX_VALUE and the maxima Integer.MIN_VALUE, so min exceeds max.
     */
    public static void computeBounds(int groupId) {
        MainCanvas.boundsMinX = Integer.MAX_VALUE;
        MainCanvas.boundsMinY = Integer.MAX_VALUE;
        MainCanvas.boundsMaxX = Integer.MIN_VALUE;
        MainCanvas.boundsMaxY = Integer.MIN_VALUE;

        Sprite group = MainCanvas.sprites[GameCore.safeIndexOf(groupId)];

        for (int i = 0; i < group.childCount; i++) {
            Sprite child = MainCanvas.sprites[GameCore.safeIndexOf(group.childIds[i])];
            if (MainCanvas.boundsMinX > child.x) {
                MainCanvas.boundsMinX = child.x;
            }
            if (MainCanvas.boundsMinY > child.y) {
                MainCanvas.boundsMinY = child.y;
            }
            if (MainCanvas.boundsMaxX < child.x + child.width) {
                MainCanvas.boundsMaxX = child.x + child.width;
            }
            if (MainCanvas.boundsMaxY < child.y + child.height) {
                MainCanvas.boundsMaxY = child.y + child.height;
            }
        }
    }

    /**
     * Creates a sprite through GameLogic2.createSprite with its last argument true, gives it text
     * as its node name, adds flags 128, 2048 and 4096, and returns the new id.
     */
    public static int createLabel(int kind, int parentId, String text, int x, int y, int width, int height) {
        int label = GameLogic2.createSprite(kind, parentId, x, y, width, height, true);
        GameUtils.setNodeName(label, text);
        GameCore.addFlags(label, 128);
        GameCore.addFlags(label, 2048);
        GameCore.addFlags(label, 4096);
        return label;
    }

    public static void setEntryValue(int id, int field, int value) {
        int index = field;
        int stored = value;
        // A field with bit 0x8000 set stores the value with 8 fractional bits at the field without
        // that bit. Example: field 0x8002 with value 3 stores 768 in state[2].
        if ((index & 0x8000) != 0) {
            index &= ~0x8000;
            stored <<= 8;
        }

        // GameUtils.initBounds runs on the sprite first; the next line indexes state directly, so
        // state must be non-null after it.
        GameUtils.initBounds(MainCanvas.sprites[GameCore.safeIndexOf(id)]);
        MainCanvas.sprites[GameCore.safeIndexOf(id)].state[index] = stored;
    }

    /**
     * Reads state[34] with no null check, unlike getBlendedX, so the sprite's state array must
     * already exist.
     */
    public static int getStepX(int id) {
        return MainCanvas.sprites[GameCore.safeIndexOf(id)].state[34];
    }

    public static void setInputMode(int mode, boolean save) {
        // save also sets savedInputMode to the same value.
        if (save) {
            MainCanvas.savedInputMode = mode;
        }

        MainCanvas.inputMode = mode;
    }

    /**
     * Wraps text with GameCore.wrapText, counts its pages and sets the box and text origin in
     * MainCanvas that drawMessagePopup and drawScrollArrows read. Mode bits shrink the box toward
     * the text: 4 and 8 act vertically only when the text fits one page, while 1 and 2 act
     * horizontally in every case. The final box includes the padding and is copied into the saved
     * fields.
     */
    public static void layoutScrollingText(int fontId, String text, int startX, int startY, int width,
            int height, int padHoriz, int padVert, int mode, boolean wrap) {
        boolean store = true;
        // Inner sizes drop the padding on both sides. Example: height 100 with padVert 5 gives 90.
        int innerHeight = height - (padVert << 1);
        int innerWidth = width - (padHoriz << 1);

        // Wrapping is given 2 pixels less than the inner width, and the full inner height.
        GameCore.wrapText(-1, fontId, text, innerWidth - 2, innerHeight, store, true);

        // Example: inner height 90 and a 12-pixel font give 7 lines per page. A box shorter than
        // one line, or a negative inner height, is raised to 1.
        MainCanvas.linesPerPage = innerHeight / GameLogic3.getFontHeight(fontId);
        if (MainCanvas.linesPerPage < 1) {
            MainCanvas.linesPerPage = 1;
        }

        // One page even for empty text; each page break found below adds one.
        MainCanvas.pageCount = 1;

        // pageStartLine marks the first line of the current page. A new page starts one line earlier each
        // time the running value in lineTops reaches visibleHeight beyond pageStartLine. pageStartLine is reset to 0
        // only at the end of this method, so this loop reads whatever value it holds on entry.
        for (int i = 1; i < MainCanvas.lineCount; i++) {
            if (MainCanvas.lineTops[i] - MainCanvas.lineTops[MainCanvas.pageStartLine] >= MainCanvas.visibleHeight) {
                MainCanvas.pageStartLine = i - 1;
                MainCanvas.pageCount++;
            }
        }

        // With no scroll stops this is -1.
        MainCanvas.lastScrollStop = MainCanvas.scrollStopCount - 1;
        MainCanvas.boxX = startX + padHoriz;
        MainCanvas.boxY = startY + padVert;
        MainCanvas.boxWidth = width - (padHoriz << 1);
        MainCanvas.boxHeight = height - (padVert << 1);
        MainCanvas.boxTextX = MainCanvas.boxX;
        MainCanvas.boxTextY = MainCanvas.boxY;
        int textHeight = MainCanvas.contentHeight;

        // Text shorter than the box is centred vertically inside it. Example: box height 90 and
        // content height 60 move boxTextY down 15.
        if (textHeight < MainCanvas.boxHeight) {
            MainCanvas.boxTextY += (MainCanvas.boxHeight - textHeight) >> 1;
        }

        // Mode 0 keeps the full padded box.
        if (mode != 0) {
            if (MainCanvas.pageCount == 1) {
                int slackY = (height - (padVert << 1)) - textHeight;
                // With bits 4 and 8 both set, the else branch centres the box on the text: slack
                // 30 from box 90 and text 60 moves boxY down 15 and leaves height 60, which
                // matches boxTextY when the text is shorter than the box. Bit 4 alone aligns box
                // and text to the bottom, bit 8 alone keeps the top; both shrink the height to the
                // text.
                if ((mode & 4) == 0 || (mode & 8) == 0) {
                    if ((mode & 4) != 0) {
                        // Example: boxY 10, box height 90 and text 60 give boxY and boxTextY 40
                        // and height 60.
                        MainCanvas.boxY = MainCanvas.boxTextY = MainCanvas.boxY + MainCanvas.boxHeight - textHeight;
                        MainCanvas.boxHeight = textHeight;
                    } else if ((mode & 8) != 0) {
                        // The text goes back to the top of the box, undoing the centring above.
                        MainCanvas.boxTextY = MainCanvas.boxY;
                        MainCanvas.boxHeight = textHeight;
                    }
                } else {
                    MainCanvas.boxY += slackY >> 1;
                    MainCanvas.boxHeight -= slackY;
                }
            }

            // Bits 1 and 2 work the same way horizontally against maxLineWidth. Example: inner width 100
            // and maxLineWidth 60 leave 40 spare. With both bits, boxX moves 20 and boxWidth becomes 60.
            // With only 1, boxX moves 20 and boxWidth becomes 80. With only 2, boxWidth becomes 80
            // and boxX stays.
            int slackX = (width - (padHoriz << 1)) - MainCanvas.maxLineWidth;
            if ((mode & 1) == 0 || (mode & 2) == 0) {
                if ((mode & 1) != 0) {
                    MainCanvas.boxX += slackX >> 1;
                    MainCanvas.boxWidth -= slackX >> 1;
                } else if ((mode & 2) != 0) {
                    MainCanvas.boxWidth -= slackX >> 1;
                }
            } else {
                MainCanvas.boxX += slackX >> 1;
                MainCanvas.boxWidth -= slackX;
            }
        }

        // Padding is added back, so boxX to boxHeight describe the outer box, while boxTextX and
        // boxTextY stay the text origin inside it.
        MainCanvas.boxX -= padHoriz;
        MainCanvas.boxY -= padVert;
        MainCanvas.boxWidth += padHoriz << 1;
        MainCanvas.boxHeight += padVert << 1;
        // drawMessagePopup passes boxFont to drawTextBox, so the text is drawn in the font it was
        // wrapped with.
        MainCanvas.boxFont = fontId;
        MainCanvas.pageStartLine = 0;
        // The final box, padding included, is copied to the saved fields.
        MainCanvas.savedBoxX = MainCanvas.boxX;
        MainCanvas.savedBoxY = MainCanvas.boxY;
        MainCanvas.savedBoxWidth = MainCanvas.boxWidth;
        MainCanvas.savedBoxHeight = MainCanvas.boxHeight;
        MainCanvas.savedBoxTextX = MainCanvas.boxTextX;
        MainCanvas.savedBoxTextY = MainCanvas.boxTextY;
    }

    /**
     * Groups the characters of value in threes from the right, with separator between groups.
     * Example: "1234567" with "," starts with the head "1", then appends ",234" and ",567". A
     * length divisible by 3 has an empty head, and the index > 0 check keeps a separator off the
     * front, so "123456" gives "123,456". An empty string gives an empty result.
     */
    public static String insertSeparators(String value, String separator) {
        StringBuffer result = new StringBuffer();
        int len = value.length();
        int index = len % 3;
        result.append(value.substring(0, index));

        for (; index < len; index += 3) {
            if (index > 0) {
                result.append(separator);
            }

            result.append(value.substring(index, index + 3));
        }

        return result.toString();
    }

    /**
     * Bits count from the lowest bit of each byte. Example: index 10 reads bit 2 of data[1]. The
     * final & 1 keeps only that bit, so sign extension of a negative byte does not change the
     * result.
     */
    public static int getBit(byte[] data, int index) {
        return data[index >> 3] >> (index & 7) & 1;
    }

    /**
     * Draws one menu row. A row whose slot 2 holds an image id is drawn as that image alone.
     * Otherwise the text from GameEngine.getActorName is drawn right-aligned, with image 61 beside
     * selected rows and, for toggle rows, check image 10 or 11 from the option the action points
     * at.
     */
    public static void drawLabelWithIcon(int entry, int x, int y, int indent, int rowHeight) {
        int level = GameCore.getLevel(entry);
        int action = GameLogic2.getSlotValue(entry, 1);
        // The action's 4-short record at 701 + action × 4 holds its kind in field 0: 5 marks a
        // centred row and 4 a toggle.
        boolean centered = MainCanvas.shortTable[701 + (action << 2)] == 5;
        boolean toggle = MainCanvas.shortTable[701 + (action << 2)] == 4;
        int menu = 0;
        if (MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) {
            menu = MainCanvas.menuItems[MainCanvas.selectedIndex];
        }

        boolean selected = false;
        // Only levels 1 and 2 count as selected.
        if (level == 2 || level == 1) {
            selected = true;
        }

        // -1 means no image, so the text path below runs.
        int optionIcon = GameLogic2.getSlotValue(entry, 2);
        if (optionIcon != -1) {
            drawOrientedSprite(optionIcon, x, y, Graphics.TOP | Graphics.LEFT, 0);
            return;
        }

        // The text is drawn with its right edge near iconX, so the marker and check icon
        // placements below work from that edge.
        int iconX = x + indent;
        String text = GameEngine.getActorName(entry);
        if (text != null && text.length() > 0) {
            GameUtils.measureText(0, text);
            if (toggle) {
                int onWidth = GameUtils.measureText(0, MainCanvas.strings[8]);
                int offWidth = GameUtils.measureText(0, MainCanvas.strings[9]);
                if (onWidth < offWidth) {
                    GameUtils.measureText(0, MainCanvas.strings[9]);
                } else {
                    GameUtils.measureText(0, MainCanvas.strings[8]);
                }
            }

            // && binds tighter than ||, so the marker shows for any selected row, and for action
            // 20 only while (0, 2) is not unlocked.
            if (selected || action == 20 && !isUnlocked(0, 2)) {
                // - binds tighter than >>, so this is (rowHeight - 12) / 2 for nonnegative values.
                // Example: rowHeight 20 gives 4, placing the marker at y + 5.
                int iconOffsetY = rowHeight - 12 >> 1;
                // In menus 0 and 6 the marker ends one text width left of iconX, at the text's
                // left edge; in other menus it starts at iconX, after the text.
                if (menu != 0 && menu != 6) {
                    drawOrientedSprite(61, iconX, y + iconOffsetY + 1, Graphics.VCENTER | Graphics.LEFT, 0);
                } else {
                    drawOrientedSprite(61, iconX - GameUtils.measureText(0, text), y + iconOffsetY + 1, Graphics.VCENTER | Graphics.RIGHT, 0);
                }
            }

            // The default colour is white; a selected row in menu 1 uses the second colour.
            MainCanvas.graphics.setColor(16777215);
            if (selected && menu == 1) {
                MainCanvas.graphics.setColor(4415641);
            }

            int textX = iconX;
            // Toggle and centred rows move the text left by half the indent. Example: x 0 and
            // indent 20 put textX at 10.
            if (toggle || centered) {
                textX -= indent >> 1;
            }

            // Whether or not the menu moves the text 7 pixels right, the check icon below always
            // lands 7 pixels left of where the text started.
            if (menu != 0 && menu != 6 && toggle) {
                textX += 7;
            }

            GameCore.drawText(0, text, textX, y, Graphics.TOP | Graphics.RIGHT);
            if (toggle) {
                textX -= 7;
            }

            if (toggle) {
                // Field 1 of the toggle's record picks the entry of MainCanvas.options; value 1
                // shows image 10 and any other value image 11.
                int optionIndex = MainCanvas.shortTable[701 + (action << 2) + 1];
                int checkIcon = MainCanvas.options[optionIndex] == 1 ? 10 : 11;
                drawOrientedSprite(checkIcon, textX, y + (GameLogic3.getFontHeight(0) >> 1), Graphics.VCENTER | Graphics.LEFT, 0);
            }
        }
    }

    public static int getScrollArrowX() {
        int offset = 0;
        int menu = 0;
        if (MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) {
            menu = MainCanvas.menuItems[MainCanvas.selectedIndex];
        }

        if (menu == 3) {
            offset = MainCanvas.boxWidth / 2 - 10;
        }

        // Example: boxX 0 and boxWidth 100 give 45. Menu 3 adds boxWidth / 2 - 10, giving 85.
        return MainCanvas.boxX + (MainCanvas.boxWidth - 10 >> 1) + offset;
    }

    /**
     * Sets the colour, then passes 10107, the entry's absolute position from accumulateOffset and
     * sumOffsets, and its width to GameLogic3.drawButtonFrame.
     */
    public static void drawItemLabel(int entry, int y) {
        MainCanvas.graphics.setColor(3514852);
        int width = GameCore.getNodeWidth(entry);
        GameLogic3.getFontHeight(0);
        int absX = GameLogic3.accumulateOffset(entry, 0);
        int absY = GameCore.sumOffsets(entry, 0);
        GameLogic3.drawButtonFrame(10107, absX, absY, width);
    }

    public static void resetSelection() {
        // These are field 2 of shortTable entries 3 and 18. findNthMenuItem skips any item
        // whose field 2 is 2.
        MainCanvas.shortTable[715] = 2;
        MainCanvas.shortTable[775] = 2;
        MainCanvas.leavingLevel = false;
        MainCanvas.inputLocked = false;
    }

    public static boolean isUnlocked(int world, int level) {
        // Levels 10 and above of world 4 always count as unlocked. Other entries are every third
        // int, e.g. (0, 2) reads levelRecords[6].
        if (world == 4 && level >= 10) {
            return true;
        } else {
            return MainCanvas.levelRecords[(world * 10 + level) * 3] == 1;
        }
    }

    /**
     * Paints four nested filled rectangles at 10, 9, 6 and 5 pixels around the given area. Each
     * later fill covers the earlier ones, leaving a 1-pixel outer ring, a 3-pixel band, a 1-pixel
     * ring and a fill that reaches 5 pixels past the area. Example: width 50 gives an outer
     * rectangle 70 wide.
     */
    public static void drawFramedRect(int x, int y, int width, int height) {
        MainCanvas.graphics.setColor(16576182);
        MainCanvas.graphics.fillRect(x - 10, y - 10, width + 20, height + 20);
        MainCanvas.graphics.setColor(16553241);
        MainCanvas.graphics.fillRect(x - 9, y - 9, width + 18, height + 18);
        MainCanvas.graphics.setColor(9514507);
        MainCanvas.graphics.fillRect(x - 6, y - 6, width + 12, height + 12);
        MainCanvas.graphics.setColor(3514852);
        MainCanvas.graphics.fillRect(x - 5, y - 5, width + 10, height + 10);
    }

    /**
     * Advances the three packed extents, steps each moving unit toward its target, puts units that
     * arrive into state 2 when their field 13 is -1, and calls GameLogic2.syncScrollOffset last.
     */
    public static void updateMovingObjects(boolean skipUnits) {
        // Three triples: a current value, a target, and an int whose high and low 16-bit halves go
        // to moveTowards as separate arguments, the low half sign-extended by the short cast.
        for (int i = 0; i < 9; i += 3) {
            MainCanvas.packedExtents[i] = GameLogic.moveTowards(
                    MainCanvas.packedExtents[i],
                    MainCanvas.packedExtents[i + 1],
                    MainCanvas.packedExtents[i + 2] >> 16,
                    (short) MainCanvas.packedExtents[i + 2]
            );
        }

        // 30 unit records of 25 ints; field 0 equal to 0 marks an empty record. Unit ids start at
        // 1, so the record at i belongs to unit i / 25 + 1.
        for (int i = 0; i < 750; i += 25) {
            if (MainCanvas.unitData[i] == 0) {
                continue;
            }

            // States 1, 7, 8, 10 and 11 are the moving states, the same set for which setUnitState
            // stores the start position.
            if (MainCanvas.unitData[i + 1] == 1
                    || MainCanvas.unitData[i + 1] == 7
                    || MainCanvas.unitData[i + 1] == 8
                    || MainCanvas.unitData[i + 1] == 10
                    || MainCanvas.unitData[i + 1] == 11) {
                // Fields 6 and 7 are the position and 8 and 9 the target, all with 10 fractional
                // bits, since spawnCustomerGroup shifts them right by 10 to get tiles.
                if (MainCanvas.unitData[i + 6] != MainCanvas.unitData[i + 8]
                        || MainCanvas.unitData[i + 7] != MainCanvas.unitData[i + 9]) {

                    int dx = MainCanvas.unitData[i + 8] - MainCanvas.unitData[i + 6];
                    int dy = MainCanvas.unitData[i + 9] - MainCanvas.unitData[i + 7];

                    int adx = GameLogic3.abs(dx);
                    int ady = GameLogic3.abs(dy);

                    if (adx > 0 || ady > 0) {
                        int dist = adx > ady ? adx : ady;
                        // The step is out of 1024 and falls as the larger axis distance grows.
                        // Example: distance 1024 gives 327680 / 1024 = 320, 10240 after the shift
                        // and 10496 in all, at or above 1024, so the unit snaps to its target.
                        // Distance 20480 gives 16, then 512, then 768.
                        int step = ((10240 << 5) / dist << 5) + 256;

                        // Below 1024 each axis moves about step / 1024 of its distance. Example:
                        // step 768 and dx 20480 move 24 × 640 = 15360. Any distance up to 13653
                        // snaps at once.
                        if (step < 1024) {
                            MainCanvas.unitData[i + 6] += (step >> 5) * (dx >> 5);
                            MainCanvas.unitData[i + 7] += (step >> 5) * (dy >> 5);
                        } else {
                            MainCanvas.unitData[i + 6] = MainCanvas.unitData[i + 8];
                            MainCanvas.unitData[i + 7] = MainCanvas.unitData[i + 9];
                        }
                    } else {
                        MainCanvas.unitData[i + 6] = MainCanvas.unitData[i + 8];
                        MainCanvas.unitData[i + 7] = MainCanvas.unitData[i + 9];
                    }

                    // Arrival is checked after the step, so a snap and the state change happen in
                    // the same call.
                    if (MainCanvas.unitData[i + 6] == MainCanvas.unitData[i + 8]
                            && MainCanvas.unitData[i + 7] == MainCanvas.unitData[i + 9]) {
                        // Units whose field 13 is not -1 keep their state at the target.
                        if (MainCanvas.unitData[i + 13] == -1) {
                            setUnitState(i / 25 + 1, 2);
                        }
                    }
                }
            }
        }

        GameLogic2.syncScrollOffset();
    }

    public static int findNthOwnedItem(int owner, int occurrence) {
        int matchCount = 0;

        for (int i = 0; i < 60; i++) {
            // Entries pack the owner in the high 16 bits and a signed value in the low 16.
            // occurrence counts from 0, and -1 means not found.
            if (MainCanvas.waitingIds[i] >> 16 == owner) {
                if (matchCount == occurrence) {
                    return (short) MainCanvas.waitingIds[i];
                }

                matchCount++;
            }
        }

        return -1;
    }

    /**
     * 20 records of 14 ints; a record is free when its first int is 0. Returns the record number,
     * not the array offset, or -1 when all are in use.
     */
    public static int findFreeSlot() {
        for (int i = 0; i < 20; i++) {
            if (MainCanvas.animSlots[i * 14] == 0) {
                return i;
            }
        }

        return -1;
    }

    public static void removeSeat(int table, int seat) {
        // This removes the given seat from the table's 4 entries by shifting the later ones
        // down and filling the last with -1. Shifted units of kind 20 or 8 are moved with mode 8,
        // kinds 12 or 11 with mode 11, and other kinds stay put.
        for (int i = seat; i < 4; i++) {
            if (i < 3) {
                // Each table owns 4 entries from table × 4. Example: table 2, seat 1 copies
                // entries 10 and 11 into 9 and 10, then sets 11 to -1.
                MainCanvas.seatIds[(table << 2) + i] = MainCanvas.seatIds[(table << 2) + i + 1];
                int unit = MainCanvas.seatIds[(table << 2) + i];
                if (unit != -1) {
                    if (GameUtils.getEntityKind(unit) != 20 && GameUtils.getEntityKind(unit) != 8) {
                        if (GameUtils.getEntityKind(unit) != 12 && GameUtils.getEntityKind(unit) != 11) {
                            continue;
                        }

                        // The unit moves to the position packPosition gives for its new seat, the
                        // high 16 bits as x and the sign-extended low 16 bits as y.
                        int pos = GameLogic.packPosition(table, i);
                        GameLogic.moveUnit(unit, pos >> 16, (short) pos, 11);
                    } else {
                        int pos = GameLogic.packPosition(table, i);
                        GameLogic.moveUnit(unit, pos >> 16, (short) pos, 8);
                    }
                }
            } else {
                MainCanvas.seatIds[(table << 2) + i] = -1;
            }
        }
    }

    public static boolean isOnStation(int slotIndex, int targetX, int targetY) {
        int height = 4;
        int width = 8;
        // Size 4 raises the height to 6, and sizes below 2 shrink the width to 5.
        if (MainCanvas.stationRecords[slotIndex * 5 + 1] == 4) {
            height = 6;
        }

        if (MainCanvas.stationRecords[slotIndex * 5 + 1] < 2) {
            width = 5;
        }

        // Station records are 5 ints: field 1 is the size and fields 2 and 3 the x and y the area
        // is measured from.
        return GameLogic2.containsPoint(
                targetX,
                targetY,
                MainCanvas.stationRecords[slotIndex * 5 + 2],
                MainCanvas.stationRecords[slotIndex * 5 + 3],
                width,
                height
        );
    }

    public static void addFloatingText(int color, int textId, int amount, int x, int y, int lifetime, int align) {
        int slot = -1;

        // There are 10 records of 8 ints, and a record is free once field 5, its lifetime, is 0 or
        // less. With no free record the text is dropped.
        for (int i = 0; i < 10; i++) {
            if (MainCanvas.floatingTexts[(i << 3) + 5] <= 0) {
                slot = i;
                break;
            }
        }

        if (slot >= 0) {
            MainCanvas.floatingTexts[slot << 3] = color;
            MainCanvas.floatingTexts[(slot << 3) + 1] = textId;
            MainCanvas.floatingTexts[(slot << 3) + 2] = amount;
            // x and y are stored with 10 fractional bits.
            MainCanvas.floatingTexts[(slot << 3) + 3] = x << 10;
            MainCanvas.floatingTexts[(slot << 3) + 4] = y << 10;
            // Field 5 always starts at 2000; a positive value also marks the record as taken for
            // the search above.
            MainCanvas.floatingTexts[(slot << 3) + 5] = 2000;
            MainCanvas.floatingTexts[(slot << 3) + 6] = align;
            // Each floating text gets the current floatingTextDelay, which then grows by 800.
            MainCanvas.floatingTexts[(slot << 3) + 7] = MainCanvas.floatingTextDelay;
            MainCanvas.floatingTextDelay += 800;
        }
    }

    public static void setUnitAnimation(int unitId, int anim) {
        // Animation 15 is refused for unit playerUnit while its state is 6.
        if (unitId == MainCanvas.playerUnit
                && MainCanvas.unitData[(unitId - 1) * 25 + 1] == 6
                && anim == 15) {
            return;
        } else {
            MainCanvas.unitData[(unitId - 1) * 25 + 3] = anim;
            int timer = 0;
            // Field 3 holds the animation and field 4 its timer, which drawUnit divides by the
            // period to pick head frames. Animations 8 and 9 start from GameLogic3.nextRandom() %
            // 1000; every other one from 0.
            if (anim == 9 || anim == 8) {
                timer = GameLogic3.nextRandom() % 1000;
            }

            MainCanvas.unitData[(unitId - 1) * 25 + 4] = timer;
        }
    }

    /**
     * Moves a unit to a new state and picks a matching animation. Setting the state it already has
     * returns at once, so its animation and timer are not restarted.
     */
    public static void setUnitState(int unitId, int state) {
        int anim = -1;
        if (state == MainCanvas.unitData[(unitId - 1) * 25 + 1]) {
            return;
        }

        MainCanvas.unitData[(unitId - 1) * 25 + 1] = state;
        // Moving states copy the current position, fields 6 and 7, into fields 10 and 11; drawUnit
        // measures the direction of travel from there.
        if (state == 1 || state == 7 || state == 8 || state == 10 || state == 11) {
            MainCanvas.unitData[(unitId - 1) * 25 + 10] = MainCanvas.unitData[(unitId - 1) * 25 + 6];
            MainCanvas.unitData[(unitId - 1) * 25 + 11] = MainCanvas.unitData[(unitId - 1) * 25 + 7];
            anim = 1;
        }

        // Only the listed states set an animation. Moving states keep 1, states 8 and 10 also
        // clear field 18 to -1, and states 6, 16 and any other unlisted non-moving state leave the
        // animation as it was.
        if (state == 4) {
            anim = 9;
        } else if (state == 3) {
            anim = 7;
        } else if (state == 8) {
            MainCanvas.unitData[(unitId - 1) * 25 + 18] = -1;
        } else if (state == 2 || state == 19) {
            anim = 0;
        } else if (state == 10) {
            MainCanvas.unitData[(unitId - 1) * 25 + 18] = -1;
        } else if (state == 5) {
            anim = 8;
        } else if (state == 6 || state == 16) {
        } else if (state == 18) {
            anim = 10;
        } else if (state == 24) {
            anim = 72;
        } else if (state == 25) {
            anim = 43;
        }

        // anim stays -1 when no animation was chosen, so setUnitAnimation is skipped.
        if (anim >= 0) {
            setUnitAnimation(unitId, anim);
        }
    }

    public static int getMoveCost(int dx, int dy, int x, int y) {
        int cost = 10;
        // Inside the 60 × 36 grid, a cell value above 1 costs 50 and anything else costs 10.
        // Outside it, only dx and dy matter: 14 when their absolute values sum to 2, else 10.
        if (y + dy >= 0 && x + dx >= 0 && y + dy < 36 && x + dx < 60) {
            if (MainCanvas.tileMap[(y + dy) * 60 + (x + dx)] > 1) {
                cost = 50;
            }

            return cost;
        } else {
            int sum = GameLogic3.abs(dx) + GameLogic3.abs(dy);
            if (sum == 2) {
                cost = 14;
            }

            return cost;
        }
    }

    public static int addPathNode(int x, int y, int parent, int cost) {
        // The node is taken from the free list headed by freeNodeHead. Each node is 6 shorts: cost,
        // estimate, x, y, parent and the next link. All values are narrowed to short.
        int index = MainCanvas.freeNodeHead;
        // The free list must not be empty: with freeNodeHead -1 this line reads index -1 of
        // pathNodes.
        MainCanvas.freeNodeHead = MainCanvas.pathNodes[MainCanvas.freeNodeHead * 6 + 5];
        int estimate = cost + GameLogic3.distanceCost(x, y);
        MainCanvas.pathNodes[index * 6] = (short) cost;
        MainCanvas.pathNodes[index * 6 + 1] = (short) estimate;
        MainCanvas.pathNodes[index * 6 + 2] = (short) x;
        MainCanvas.pathNodes[index * 6 + 3] = (short) y;
        MainCanvas.pathNodes[index * 6 + 4] = (short) parent;
        MainCanvas.pathNodes[index * 6 + 5] = -1;
        // The node is linked into the open list and its cell set in closedCells, whose rows are 70
        // wide, before the index is returned.
        insertIntoOpenList(index);
        GameEngine.setBit(MainCanvas.closedCells, y * 70 + x);
        return index;
    }

    // Inserts the node into the open list, which is kept sorted by total cost.
    public static void insertIntoOpenList(int node) {
        // An empty list takes the node as its whole list; its link was already set to -1 by
        // addPathNode.
        if (MainCanvas.openListHead == -1) {
            MainCanvas.openListHead = node;
            return;
        }

        // Ordering uses field 1, the estimate addPathNode stores as cost plus distanceCost.
        short cost = MainCanvas.pathNodes[node * 6 + 1];
        int prev = MainCanvas.openListHead;
        // A node whose estimate is at or below the head's goes in front of the head.
        if (cost <= MainCanvas.pathNodes[prev * 6 + 1]) {
            MainCanvas.pathNodes[node * 6 + 5] = (short) MainCanvas.openListHead;
            MainCanvas.openListHead = node;
            return;
        }

        short next = MainCanvas.pathNodes[prev * 6 + 5];
        short nextCost = next != -1 ? MainCanvas.pathNodes[next * 6 + 1] : (short) -1;

        // Further in, the walk passes nodes with an equal estimate, so ties there go after
        // existing nodes. Example: estimates 10, 20, 20, 30 and a new 20 put it between the second
        // 20 and 30.
        while (next != -1 && nextCost <= cost) {
            prev = next;
            next = MainCanvas.pathNodes[prev * 6 + 5];
            if (next != -1) {
                nextCost = MainCanvas.pathNodes[next * 6 + 1];
            }
        }

        // prev is the last node with an estimate at or below the new one, and next is -1 when the
        // node goes at the tail.
        MainCanvas.pathNodes[prev * 6 + 5] = (short) node;
        MainCanvas.pathNodes[node * 6 + 5] = next;
    }

    /**
     * Draws the order bubble while orderActive: a window sized for the order's item count, the
     * order items left to right, and above them either the combo icon or the row of station state
     * icons.
     */
    public static void drawOrderBubble() {
        if (!MainCanvas.orderActive) {
            return;
        }

        int slotCount = GameLogic3.countOrderItems();
        // Example: 4 items give a window (4 + 2) × 21 = 126 wide and 52 high, passed to
        // drawCentered with orderX and orderY.
        int windowWidth = (slotCount + 2) * 21;
        GameCore.drawItemList(true);
        GameEngine.drawCentered(MainCanvas.orderX, MainCanvas.orderY, windowWidth, 52, -1, -1, false, false);
        int drawX;
        // Example: 4 slots start at orderX - 42. 1 slot starts at orderX - 6, and 2 slots at orderX -
        // 17 rather than - 21.
        if (slotCount <= 1) {
            drawX = MainCanvas.orderX - 6;
        } else if (slotCount == 2) {
            drawX = MainCanvas.orderX - 17;
        } else {
            drawX = MainCanvas.orderX - (slotCount * 21 >> 1);
        }

        int drawY = MainCanvas.orderY - 26;

        // Up to 6 order items; negative entries and items without a sprite are skipped and take no
        // room. Each drawn icon advances drawX by its width plus 8, and items matching
        // GameEngine.matchPattern get a panel 3 pixels larger on every side drawn first.
        for (int i = 0; i < 6; i++) {
            if (MainCanvas.orderItems[i] >= 0) {
                int icon = GameUtils.getSpriteId(MainCanvas.orderItems[i]);
                if (icon >= 0) {
                    if (GameEngine.matchPattern(MainCanvas.orderItems[i], true)) {
                        int width = GameLogic.getSpriteWidth(icon);
                        int height = GameLogic2.getImageHeight(icon);
                        GameLogic.drawPanel(drawX - 3, drawY - 3, width + 6, height + 6, -1, -1, false, false, false, false);
                    }

                    drawOrientedSprite(icon, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                    drawX += 8 + GameLogic.getSpriteWidth(icon);
                }
            }
        }

        // While comboDelay is 1 to 124 only the combo icon is drawn, centred on orderX 52 pixels
        // above orderY, and the station row is skipped.
        if (MainCanvas.comboDelay > 0 && MainCanvas.comboDelay < 125) {
            int centerX = MainCanvas.orderX;
            int topY = MainCanvas.orderY - 52;
            drawOrientedSprite(GameUtils.getSpriteId(MainCanvas.comboType), centerX, topY, Graphics.TOP | Graphics.HCENTER, 0);
            return;
        }

        // Each station icon takes 26 pixels, two steps of 13, and the first is centred 13 pixels
        // left of orderX.
        int rowX = MainCanvas.orderX - 13;
        int rowY = MainCanvas.orderY - 52;

        for (int i = 0; i < MainCanvas.comboCount; i++) {
            if (MainCanvas.stationStates[i] >= 0) {
                int icon = GameUtils.getSpriteId(MainCanvas.stationStates[i]);
                if (icon >= 0) {
                    int iconX;
                    if (MainCanvas.comboDelay > 0) {
                        // comboDelay is 125 or more here, because 1 to 124 returned above. The factor
                        // (200 - comboDelay) / 75 slides each icon from the centre orderX at 125 to its
                        // row position at 200. At 150 an icon is two thirds of the way from its
                        // row position to the centre.
                        int remaining = 75 - MainCanvas.comboDelay;
                        iconX = rowX + (MainCanvas.orderX - rowX) * (125 + remaining) / 75;
                    } else {
                        iconX = rowX;
                    }

                    drawOrientedSprite(icon, iconX, rowY, Graphics.TOP | Graphics.HCENTER, 0);
                    rowX += 13;
                    // Image 86 is drawn only once comboDelay is 0 or less, and is left off the
                    // last icon while moveFlag is set.
                    if ((!MainCanvas.moveFlag || i < MainCanvas.comboCount - 1) && MainCanvas.comboDelay <= 0) {
                        drawOrientedSprite(86, MainCanvas.orderX, rowY + (GameLogic2.getImageHeight(icon) >> 1), Graphics.TOP | Graphics.HCENTER, 0);
                    }

                    rowX += 13;
                }
            }
        }
    }

    /**
     * Seats a group of count customers. A free station, field 0 equal to 0, of exactly that size
     * is picked at random, else a free one at least that big; the chosen station gets state 1 and
     * the group size in field 4. Each customer is spawned, counted in activeUnitCount, and sent by
     * path to a spot beside the station or, with no station, to the exit.
     */
    public static void spawnCustomerGroup(int count, int reserved) {
        int size = count;
        // stationCandidates holds 6 entries, cleared to -1 before both searches.
        for (int i = 0; i < 6; i++) {
            MainCanvas.stationCandidates[i] = -1;
        }

        int found = 0;
        for (byte slot = 0; slot < MainCanvas.stationList.length / 3; slot++) {
            if (MainCanvas.stationRecords[slot * 5 + 1] == size && MainCanvas.stationRecords[slot * 5] == 0) {
                MainCanvas.stationCandidates[found++] = slot;
            }
        }

        byte chosen;
        // Example: free stations 2 and 5 of the exact size give a random choice between them. With
        // none, the search repeats from 0 accepting larger sizes, and finding nothing leaves
        // chosen -1.
        if (found > 0) {
            chosen = MainCanvas.stationCandidates[GameLogic3.nextRandom() % found];
        } else {
            for (byte slot = 0; slot < MainCanvas.stationList.length / 3; slot++) {
                if (MainCanvas.stationRecords[slot * 5 + 1] >= size && MainCanvas.stationRecords[slot * 5] == 0) {
                    MainCanvas.stationCandidates[found++] = slot;
                }
            }
            chosen = found > 0 ? MainCanvas.stationCandidates[GameLogic3.nextRandom() % found] : (byte) -1;
        }

        if (chosen != -1) {
            GameEngine.setStationState(chosen, 1);
            MainCanvas.stationRecords[chosen * 5 + 4] = count;
        }

        // groupCounter is read and then incremented, so each call gets a new group number even
        // when no station was found.
        int group = MainCanvas.groupCounter++;
        for (int n = 0; n < count; n++) {
            int unit = GameLogic2.spawnCustomer(group, n);
            MainCanvas.activeUnitCount++;
            // Without a building, each spawned unit is removed at once, but activeUnitCount still counts it.
            if (chosen == -1) {
                GameLogic2.sendUnitToExit(unit);
            } else {
                // Customers stand beside the station: 4 rows below its y, one more for size 4,
                // even members 1 left of its x and odd members 9 right of it, each pair 2 rows
                // higher than the one before. Example: member 3 at a size-2 station at (10, 5)
                // targets (19, 7).
                int tileX = MainCanvas.stationRecords[chosen * 5 + 2];
                int tileY = MainCanvas.stationRecords[chosen * 5 + 3] + 4;
                if (MainCanvas.stationRecords[chosen * 5 + 1] == 4) {
                    tileY++;
                }

                if (n != -1) {
                    if (n % 2 == 0) {
                        tileX--;
                    } else {
                        tileX += 9;
                    }
                    tileY -= n / 2 << 1;
                }

                // Packing and unpacking keeps x in the high half and narrows y to a signed 16-bit
                // value.
                int packed = tileX << 16 & ~0xffff | tileY & 0xffff;
                // Positions carry 10 fractional bits, so >> 10 gives the tile the path starts
                // from.
                int fromX = MainCanvas.unitData[(unit - 1) * 25 + 6] >> 10;
                int fromY = MainCanvas.unitData[(unit - 1) * 25 + 7] >> 10;
                int toX = packed >> 16;
                short toY = (short) packed;
                GameLogic2.clearTable(unit);
                // Only a found path sets state 7 and records the station in field 18.
                if (GameEngine.findPath(unit, fromX, fromY, toX, toY, 0)) {
                    setUnitState(unit, 7);
                    MainCanvas.unitData[(unit - 1) * 25 + 18] = chosen;
                }

                // State 29 is written straight into field 1 after the path set-up, without
                // setUnitState, so any animation chosen for state 7 stays.
                MainCanvas.unitData[(unit - 1) * 25 + 1] = 29;
                // Field 17 gets 0, 250, 500 and so on by member order.
                MainCanvas.unitData[(unit - 1) * 25 + 17] = n * 250;
            }
        }
    }

    /**
     * Scales by 180 / 480, that is 3 / 8, with the multiply first so the division truncates once.
     * Example: 132 gives 23760 / 480 = 49.
     */
    public static int scaleToScreen(int value) {
        return value * 180 / 480;
    }

    /**
     * Draws one unit at tile (tileX, tileY): layerMode -1 draws everything, 0 only the carried
     * item, 1 only body, head and patience icon. The animation follows the movement since the last
     * state change, its frame entry is found in the unit type's script table, and the head frame
     * cycles with the timer in field 4. The table bubble at the end is drawn whatever layerMode
     * is.
     */
    public static void drawUnit(int unitId, int tileX, int tileY, int layerMode) {
        int carryX = 0;
        int carryY = 0;
        // Field 24 equal to 1 hides the unit.
        if (MainCanvas.unitData[(unitId - 1) * 25 + 24] == 1) {
            return;
        }

        boolean drawCarry = layerMode == -1 || layerMode == 0;
        boolean drawBody = layerMode == -1 || layerMode == 1;
        int state = MainCanvas.unitData[(unitId - 1) * 25 + 1];
        int anim = MainCanvas.unitData[(unitId - 1) * 25 + 3];
        // Three pixels per tile; only x is scrolled, and y is tileY × 3 + 57.
        int screenX = tileX * 3 + 2 - MainCanvas.scrollX;
        int screenY = (tileY + 1) * 3 + 52 + 2;
        // The partner unit in world 0 moves one pixel right while its field 18 is 0 or 1 and its
        // kind is 6.
        if (unitId == MainCanvas.partnerUnit && MainCanvas.currentWorld == 0
                && (MainCanvas.unitData[(MainCanvas.partnerUnit - 1) * 25 + 18] == 0
                        || MainCanvas.unitData[(MainCanvas.partnerUnit - 1) * 25 + 18] == 1)
                && GameUtils.getEntityKind(MainCanvas.partnerUnit) == 6) {
            screenX++;
        }

        int unitType = MainCanvas.unitData[(unitId - 1) * 25 + 2];
        boolean small = false;
        // Unit types 11, 12, 32 and 33 draw the head 18 pixels above the feet instead of 25.
        if (MainCanvas.unitData[(unitId - 1) * 25 + 2] == 11 || MainCanvas.unitData[(unitId - 1) * 25 + 2] == 12
                || MainCanvas.unitData[(unitId - 1) * 25 + 2] == 33
                || MainCanvas.unitData[(unitId - 1) * 25 + 2] == 32) {
            small = true;
        }

        int flip = 0;
        boolean iconOnRight = true;
        boolean special = false;
        // For the player with orderQueueReady above 0, walking animation 15 uses the 16 to 18 set
        // below.
        if (unitId == MainCanvas.playerUnit && MainCanvas.orderQueueReady > 0 && anim == 15) {
            special = true;
        }

        // Walking animations 1 and 15 are replaced by a direction from fields 6 and 7 minus 10 and
        // 11. Vertical wins only when strictly larger: down gives 4, up 3, or 18 and 17 in the
        // special case. Otherwise any horizontal movement gives 2, 16, or 74 for the pet unit
        // while pet slots exist, with flip 4 when moving left. No movement gives 0.
        if (anim == 1 || anim == 15) {
            int dx = MainCanvas.unitData[(unitId - 1) * 25 + 6] - MainCanvas.unitData[(unitId - 1) * 25 + 10];
            int dy = MainCanvas.unitData[(unitId - 1) * 25 + 7] - MainCanvas.unitData[(unitId - 1) * 25 + 11];
            if (GameLogic3.abs(dy) > GameLogic3.abs(dx)) {
                if (special) {
                    anim = dy > 0 ? 18 : 17;
                } else {
                    anim = dy > 0 ? 4 : 3;
                }
            } else if (GameLogic3.abs(dx) > 0) {
                if (special) {
                    anim = 16;
                } else if (GameLogic3.hasPetSlots() && unitId == MainCanvas.petUnit) {
                    anim = 74;
                } else {
                    anim = 2;
                }

                if (dx < 0) {
                    flip = 4;
                }
            } else {
                anim = 0;
            }
        }

        // Animation 6 is always drawn with flip 4.
        if (anim == 6) {
            flip = 4;
        }

        // Find the frame entry for this animation in the unit type's table.
        // Each unit type's entries are 8 ints: animation id, body frame, body count, head frame,
        // head count, head x and y offsets, carry frame. The list ends at an entry whose id is -1.
        int entry = MainCanvas.scriptOffsets[unitType];
        int frameEntry;
        while (true) {
            if (entry == -1 || MainCanvas.scriptData[entry] == -1) {
                frameEntry = -1;
                break;
            }
            if (MainCanvas.scriptData[entry] == anim) {
                frameEntry = entry;
                break;
            }
            entry += 8;
        }

        int bodyFrame = MainCanvas.scriptData[frameEntry + 1];
        int headFrame = MainCanvas.scriptData[frameEntry + 3];
        // Head offsets are scaled by 181 / 512, and the shift rounds toward minus infinity.
        // Example: 10 becomes 1810 >> 9 = 3, and -10 becomes -4.
        int headOffsetX = MainCanvas.scriptData[frameEntry + 5] * 181 >> 9;
        int headOffsetY = MainCanvas.scriptData[frameEntry + 6] * 181 >> 9;
        int carryFrame = MainCanvas.scriptData[frameEntry + 7];
        int patience = MainCanvas.unitData[(unitId - 1) * 25 + 14];
        if (flip != 0) {
            headOffsetX = -headOffsetX;
        }

        // routeTable holds a pair per animation: a loop limit, then a duration. A negative limit
        // leaves the head frame fixed. 0 loops forever. A positive limit holds the last head frame
        // once that many loops have passed.
        short loopLimit = MainCanvas.routeTable[anim << 1];
        if (loopLimit >= 0) {
            // Frame counts are halved, rounding up. Example: 5 gives 3.
            int bodyCount = (MainCanvas.scriptData[frameEntry + 2] + 1) / 2;
            int headCount = (MainCanvas.scriptData[frameEntry + 4] + 1) / 2;
            boolean moving = anim == 1 || anim == 2 || anim == 3 || anim == 4 || anim == 15 || anim == 16
                    || anim == 17 || anim == 18 || anim == 22 || anim == 23 || anim == 24 || anim == 74;
            // Moving animations and heads of a single frame keep the base head frame.
            if (!moving && headCount > 1) {
                short duration = MainCanvas.routeTable[(anim << 1) + 1];
                int period = duration / 2;
                // With more body than head frames the period halves again. Example: duration 400
                // gives period 100.
                if (bodyCount > headCount) {
                    period /= 2;
                }

                // Example: duration 400 gives period 200. With 3 head frames and a timer of 450,
                // frameIndex is (50 × 3) / 200 = 0 and loops is 2. Field 4 is the timer that
                // setUnitAnimation seeds.
                int frameIndex = MainCanvas.unitData[(unitId - 1) * 25 + 4] % period * headCount / period;
                int loops = MainCanvas.unitData[(unitId - 1) * 25 + 4] / period;
                if (loopLimit != 0 && loops >= loopLimit) {
                    headFrame += headCount - 1;
                } else {
                    headFrame += frameIndex;
                }
            }
        }

        // Positions have 10 fractional bits; times 3 and >> 10 gives pixels, and % 3 keeps the 0
        // to 2 pixel part within the tile. Example: position 2560 gives 7680 >> 10 = 7, and 7 % 3
        // = 1.
        int drawX = screenX + (MainCanvas.unitData[(unitId - 1) * 25 + 6] * 3 >> 10) % 3;
        int drawY = screenY + (MainCanvas.unitData[(unitId - 1) * 25 + 7] * 3 >> 10) % 3;
        // With a carry frame, body, head and carried item all move 6 pixels right when field 19 is
        // even and 6 left otherwise, and 9 up: the low half ~8 & 0xffff is 0xFFF7, which the short
        // cast reads as -9.
        if (carryFrame >= 0) {
            int side;
            if (MainCanvas.unitData[(unitId - 1) * 25 + 19] % 2 == 0) {
                side = 6;
            } else {
                side = -6;
            }

            int packedOffset = side << 16 & ~0xffff | ~8 & 0xffff;
            int offsetX = packedOffset >> 16;
            short offsetY = (short) packedOffset;
            drawX += offsetX;
            drawY += offsetY;
            carryX = drawX;
            // The carried item's y adds GameCore.getAdvanceY of its own frame to the shifted
            // drawY.
            carryY = drawY + GameCore.getAdvanceY(carryFrame);
            boolean facingLeft = false;
            // A nonnegative odd field 19 sets flip 4 for all parts; any other value moves the
            // patience icon to the left side.
            if (MainCanvas.unitData[(unitId - 1) * 25 + 19] >= 0 && MainCanvas.unitData[(unitId - 1) * 25 + 19] % 2 == 1) {
                facingLeft = true;
            }

            if (facingLeft) {
                flip = 4;
            } else {
                iconOnRight = false;
            }
        }

        // Draw order is carried item, body, then head, so the head covers the body.
        if (carryFrame >= 0 && drawCarry) {
            GameEngine.layoutSprite(carryFrame, carryX, carryY, Graphics.BOTTOM | Graphics.HCENTER, flip);
        }

        if (drawBody) {
            GameEngine.layoutSprite(bodyFrame, drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER, flip);
        }

        if (headFrame >= 0 && drawBody) {
            GameEngine.layoutSprite(headFrame, drawX + headOffsetX, drawY - (small ? 18 : 25) + headOffsetY, Graphics.TOP | Graphics.HCENTER, flip);
        }

        // Field 14 of 4 or more shows image 78 and 0 or less image 77; 1 to 3 show none. The icon
        // sits a third of the body's advance to the right, or to the left when iconOnRight is
        // false, and half the body's height up.
        int patienceIcon = -1;
        if (patience >= 4) {
            patienceIcon = 78;
        }
        if (patience <= 0) {
            patienceIcon = 77;
        }

        if (patienceIcon >= 0 && drawBody) {
            drawOrientedSprite(patienceIcon,
                    drawX + (iconOnRight ? GameCore.getAdvance(bodyFrame) / 3 : -(GameCore.getAdvance(bodyFrame) / 3)),
                    drawY - (GameCore.getAdvanceY(bodyFrame) >> 1), Graphics.BOTTOM | Graphics.HCENTER, 0);
        }

        // Drawn for units in state 9 or 20 whose GameCore.indexOfSlot is 0, at the table position
        // from GameLogic.getSlotPosition.
        if ((state == 9 || state == 20) && GameCore.indexOfSlot(unitId) == 0) {
            int pos = GameLogic.getSlotPosition(GameUtils.findTableOfUnit(unitId));
            int icon;
            // Field 14 values 0 to 4 map to images 79, 80, 81 and 82, with 3 and 4 sharing 82; any
            // other value uses image 0.
            switch (patience) {
                case 0:
                    icon = 79;
                    break;
                case 1:
                    icon = 80;
                    break;
                case 2:
                    icon = 81;
                    break;
                case 3:
                case 4:
                    icon = 82;
                    break;
                default:
                    icon = 0;
                    break;
            }

            // drawCentered gets the unscrolled x and drawOrientedSprite the scrolled one; the
            // seventh argument is true only when field 14 is 0, and the icon is centred 13 pixels
            // above the position.
            GameEngine.drawCentered(pos >> 16, (short) pos, 18, 17, -1, 0, patience == 0, true);
            drawOrientedSprite(icon, (pos >> 16) - MainCanvas.scrollX, (short) pos - 8 - 5, Graphics.VCENTER | Graphics.HCENTER, 0);
        }
    }

    public static void drawProp(int propId) {
        // Only props 9, 26, 27 and 34 draw anything. Coordinates are fixed screen pixels shifted
        // by scrollX.
        if (propId == 9) {
            // Two copies side by side, x stepping 49: a 6 × 17 rectangle at y 65, 21 pixels in
            // from x, under a 49 × 37 ellipse at y 28.
            int x = 51;
            int width = scaleToScreen(132);
            int height = scaleToScreen(100);
            int trunkWidth = scaleToScreen(16);
            int trunkHeight = scaleToScreen(46);
            for (int i = 0; i < 2; i++) {
                MainCanvas.graphics.setColor(8142360);
                MainCanvas.graphics.fillRect(x - MainCanvas.scrollX + scaleToScreen(58), height + 28, trunkWidth, trunkHeight);
                MainCanvas.graphics.setColor(0);
                MainCanvas.graphics.drawRect(x - MainCanvas.scrollX + scaleToScreen(58), height + 28, trunkWidth, trunkHeight);
                MainCanvas.graphics.setColor(3113738);
                MainCanvas.graphics.fillArc(x - MainCanvas.scrollX, 28, width, height, 0, 360);
                MainCanvas.graphics.setColor(0);
                MainCanvas.graphics.drawArc(x - MainCanvas.scrollX, 28, width, height, 0, 360);
                x += width;
            }
        }

        if (propId == 26) {
            // A 99 × 6 top at (45, 118), a 10 × 10 leg under its left end at x 48 and a 1 × 10 leg
            // at x 139, both from y 124.
            int width = scaleToScreen(264);
            int height = scaleToScreen(18);
            MainCanvas.graphics.setColor(14197065);
            MainCanvas.graphics.fillRect(45 - MainCanvas.scrollX, 118, width, height);
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.drawRect(45 - MainCanvas.scrollX, 118, width, height);
            int legX = 45 + scaleToScreen(8);
            int legY = height + 118;
            int legWidth = scaleToScreen(28);
            int legHeight = scaleToScreen(28);
            MainCanvas.graphics.setColor(14197065);
            MainCanvas.graphics.fillRect(legX - MainCanvas.scrollX, legY, legWidth, legHeight);
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.drawRect(legX - MainCanvas.scrollX, legY, legWidth, legHeight);
            int rightLegX = legX + scaleToScreen(244);
            int rightLegWidth = scaleToScreen(5);
            MainCanvas.graphics.setColor(14197065);
            MainCanvas.graphics.fillRect(rightLegX - MainCanvas.scrollX, legY, rightLegWidth, legHeight);
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.drawRect(rightLegX - MainCanvas.scrollX, legY, rightLegWidth, legHeight);
        }

        if (propId == 27) {
            // A 33 × 9 top at (144, 109) over a 25 × 17 body at (148, 118), with an 18 × 10 inner
            // rectangle at (151, 123).
            int width = scaleToScreen(88);
            int height = scaleToScreen(25);
            MainCanvas.graphics.setColor(14734535);
            MainCanvas.graphics.fillRect(144 - MainCanvas.scrollX, 109, width, height);
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.drawRect(144 - MainCanvas.scrollX, 109, width, height);
            int bodyX = 144 + scaleToScreen(11);
            int bodyY = height + 109;
            int bodyWidth = scaleToScreen(67);
            int bodyHeight = scaleToScreen(46);
            MainCanvas.graphics.setColor(10457470);
            MainCanvas.graphics.fillRect(bodyX - MainCanvas.scrollX, bodyY, bodyWidth, bodyHeight);
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.drawRect(bodyX - MainCanvas.scrollX, bodyY, bodyWidth, bodyHeight);
            int innerX = bodyX + scaleToScreen(9);
            int innerY = bodyY + scaleToScreen(14);
            int innerWidth = scaleToScreen(50);
            int innerHeight = scaleToScreen(28);
            MainCanvas.graphics.setColor(1444872);
            MainCanvas.graphics.fillRect(innerX - MainCanvas.scrollX, innerY, innerWidth, innerHeight);
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.drawRect(innerX - MainCanvas.scrollX, innerY, innerWidth, innerHeight);
        }

        if (propId == 34) {
            // A 112 × 11 rectangle at (60, 148).
            int width = scaleToScreen(300);
            int height = scaleToScreen(31);
            MainCanvas.graphics.setColor(14197065);
            MainCanvas.graphics.fillRect(60 - MainCanvas.scrollX, 148, width, height);
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.drawRect(60 - MainCanvas.scrollX, 148, width, height);
        }
    }

    public static void releaseResources() {
        GameEngine.unloadModules(16);
        GameEngine.unloadModules(8);
        // Shift binds looser than +, so this clears layer 1 << (5 + modeVariant), the one GameLogic2.initScreen loaded: 32 for scene 0, 64 for
        // scene 1.
        GameEngine.unloadModules(1 << 5 + MainCanvas.modeVariant);
        // drawBackground and spawnCustomerGroup read stationList, stationRecords and stationCandidates, so
        // they must not run after this.
        MainCanvas.customerUnits = null;
        MainCanvas.itemTable = null;
        MainCanvas.pairValues = null;
        MainCanvas.stationList = null;
        MainCanvas.stationRecords = null;
        MainCanvas.stationCandidates = null;
        MainCanvas.spawnOrder = null;
    }

    /**
     * Paints a whole frame on the 128 × 160 screen: the world backdrop, rows -10 to 35 each with
     * its stations, units and items, then the HUD, hints, inventory bar, floating texts, order
     * bubble, timer, item row 36, the cursor, level labels and, while exitWalking, a fade.
     */
    public static void drawBackground() {
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.fillRect(0, 0, 128, 160);
        // World 0: a 156 × 84 ground at the bottom, a 180 × 36 wall at y 40 and a 27 × 84 side
        // strip at x 153.
        if (MainCanvas.currentWorld == 0) {
            int groundWidth = scaleToScreen(416);
            int groundHeight = scaleToScreen(224);
            int groundY = 160 - groundHeight;
            MainCanvas.graphics.setColor(12571347);
            MainCanvas.graphics.fillRect(0 - MainCanvas.scrollX, groundY, groundWidth, groundHeight);
            int wallHeight = scaleToScreen(96);
            int wallY = 160 - scaleToScreen(320);
            MainCanvas.graphics.setColor(12706681);
            MainCanvas.graphics.fillRect(0 - MainCanvas.scrollX, wallY, 180, wallHeight);
            int sideX = scaleToScreen(408);
            int sideY = 160 - scaleToScreen(224);
            int sideWidth = scaleToScreen(72);
            int sideHeight = scaleToScreen(224);
            MainCanvas.graphics.setColor(9670045);
            MainCanvas.graphics.fillRect(sideX - MainCanvas.scrollX, sideY, sideWidth, sideHeight);
        }

        // World 1 on this screen: areaWidth 180, areaHeight 160, areaY 0, floorY 40 and extra 40,
        // so the upper strip and the door run 40 pixels further down than their scaled heights.
        if (MainCanvas.currentWorld == 1) {
            int areaWidth = GameLogic.max(scaleToScreen(480), 128);
            int areaHeight = GameLogic.max(scaleToScreen(320), 160);
            int areaY = GameEngine.min(160 - areaHeight, 0);
            int floorY = 160 - scaleToScreen(320);
            int extra = GameLogic.max(floorY - areaY, 0);
            MainCanvas.graphics.setColor(10273876);
            MainCanvas.graphics.fillRect(0 - MainCanvas.scrollX, areaY, areaWidth, areaHeight);
            int stripHeight = scaleToScreen(67);
            int stripWidth = GameLogic.max(scaleToScreen(480), 128);
            MainCanvas.graphics.setColor(16705421);
            MainCanvas.graphics.fillRect(0 - MainCanvas.scrollX, areaY, stripWidth, stripHeight + extra);
            int doorX = scaleToScreen(235);
            // Each part is scaled and truncated on its own: 18 + 3 + 3 gives 24, while scaling 68
            // at once would give 25.
            int doorWidth = scaleToScreen(50) + scaleToScreen(9) + scaleToScreen(9);
            int doorHeight = scaleToScreen(150);
            MainCanvas.graphics.setColor(10273876);
            MainCanvas.graphics.fillRect(doorX - MainCanvas.scrollX, areaY, doorWidth, doorHeight + extra);
            MainCanvas.graphics.setColor(15392925);
            int innerX = doorX + scaleToScreen(9);
            int innerWidth = scaleToScreen(50);
            MainCanvas.graphics.fillRect(innerX - MainCanvas.scrollX, areaY, innerWidth, doorHeight + extra);
            // Example: the step starts at x 91 and y 40 + 56 - 13 = 83, is 13 high, and reaches x
            // 180.
            int stepX = scaleToScreen(243);
            int stepY = floorY + scaleToScreen(150) - scaleToScreen(35);
            int stepWidth = GameLogic.max(scaleToScreen(480), 128) - stepX;
            MainCanvas.graphics.setColor(15392925);
            int stepHeight = scaleToScreen(35);
            MainCanvas.graphics.fillRect(stepX - MainCanvas.scrollX, stepY, stepWidth, stepHeight);
        }

        // World 0 also gets a 180 × 40 band over the top of the screen.
        if (MainCanvas.currentWorld == 0) {
            MainCanvas.graphics.setColor(12706681);
            MainCanvas.graphics.fillRect(0 - MainCanvas.scrollX, 0, GameLogic.max(128, 180), 40);
        }

        // Rows start at -10 so stations with y down to -12 are still drawn.
        for (int row = -10; row < 36; row++) {
            // The slot count comes from stationList at 3 entries per slot, while slot fields are
            // read from stationRecords at 5 entries per slot.
            for (int slot = 0; slot < MainCanvas.stationList.length / 3; slot++) {
                // A station is drawn on row y + 2.
                if (MainCanvas.stationRecords[slot * 5 + 3] + 2 == row) {
                    int singleImage = 0;
                    int leftImage = 0;
                    int rightImage = 0;
                    int roofImage = 0;
                    int tallRoofImage = 0;
                    // Worlds 0 and 1 set their image ids, and any other world leaves them all 0.
                    // Only world 0 has a separate single-seat image.
                    switch (MainCanvas.currentWorld) {
                        case 0:
                            singleImage = 435;
                            leftImage = 438;
                            rightImage = 439;
                            roofImage = 436;
                            tallRoofImage = 437;
                            break;
                        case 1:
                            leftImage = 152;
                            rightImage = 153;
                            roofImage = 150;
                            tallRoofImage = 151;
                            break;
                        default:
                            break;
                    }

                    int size = MainCanvas.stationRecords[slot * 5 + 1];
                    int slotX = MainCanvas.stationRecords[slot * 5 + 2];
                    int slotY = MainCanvas.stationRecords[slot * 5 + 3];
                    int stationType = GameLogic3.getStationType(slot);
                    // Station tiles become pixels at 3 per tile: x × 3 + 6 - scrollX and y × 3 +
                    // 46.
                    int drawX = slotX * 3 + 6 - MainCanvas.scrollX;
                    int drawY = slotY * 3 - 6 + 52;
                    int roof = roofImage;
                    if (size == 4) {
                        roof = tallRoofImage;
                    }

                    // Size 1 draws one seat image, then the units of seat 0 with layer 0.
                    if (size == 1) {
                        if (MainCanvas.currentWorld == 0) {
                            leftImage = singleImage;
                        }

                        drawOrientedSprite(leftImage, drawX - 6, drawY + 5, Graphics.TOP | Graphics.LEFT, 0);
                        GameCore.drawUnitsAt(slot, 0, 0);

                        // levelObjects holds 7-int records. For an even selectedWorld, slots 0 and
                        // 1 get fixed rectangles at x 51 once per record; in world 3 outside stage
                        // 6, objects 14 to 17 matching slots 0, 1, 1 and 2 are drawn with
                        // drawItemIcon.
                        for (int k = 0; k < MainCanvas.levelObjects.length; k += 7) {
                            if (MainCanvas.selectedWorld % 2 == 0) {
                                if (slot == 0) {
                                    int width = scaleToScreen(16);
                                    int height = scaleToScreen(60);
                                    MainCanvas.graphics.setColor(7982822);
                                    MainCanvas.graphics.fillRect(51 - MainCanvas.scrollX, 106, width, height);
                                    MainCanvas.graphics.setColor(0);
                                    MainCanvas.graphics.drawLine(51 - MainCanvas.scrollX, 106, 51 - MainCanvas.scrollX, height + 106);
                                    MainCanvas.graphics.drawLine(51 - MainCanvas.scrollX + width, 106, 51 - MainCanvas.scrollX + width, height + 106);
                                }

                                if (slot == 1) {
                                    int width = scaleToScreen(16);
                                    int height = scaleToScreen(36);
                                    MainCanvas.graphics.setColor(7982822);
                                    MainCanvas.graphics.fillRect(51 - MainCanvas.scrollX, 124, width, height);
                                    int lowerY = height + 124;
                                    int lowerHeight = scaleToScreen(26);
                                    MainCanvas.graphics.setColor(6132375);
                                    MainCanvas.graphics.fillRect(51 - MainCanvas.scrollX, lowerY, width, lowerHeight);
                                    MainCanvas.graphics.setColor(0);
                                    MainCanvas.graphics.drawLine(51 - MainCanvas.scrollX, lowerY, 51 - MainCanvas.scrollX + width, lowerY);
                                    int topY = lowerY - scaleToScreen(36);
                                    int totalHeight = scaleToScreen(36) + scaleToScreen(26);
                                    MainCanvas.graphics.drawLine(51 - MainCanvas.scrollX, topY, 51 - MainCanvas.scrollX, topY + totalHeight);
                                    MainCanvas.graphics.drawLine(51 - MainCanvas.scrollX + width, topY, 51 - MainCanvas.scrollX + width, topY + totalHeight);
                                    MainCanvas.graphics.drawLine(51 - MainCanvas.scrollX, topY + totalHeight, 51 - MainCanvas.scrollX + width, topY + totalHeight);
                                }
                            }

                            if (MainCanvas.selectedWorld == 3 && MainCanvas.currentStage != 6
                                    && (MainCanvas.levelObjects[k] == 14 && slot == 0
                                            || MainCanvas.levelObjects[k] == 15 && slot == 1
                                            || MainCanvas.levelObjects[k] == 16 && slot == 1
                                            || MainCanvas.levelObjects[k] == 17 && slot == 2)) {
                                // Field 6 is 1 only for this draw and is left at 0 afterwards.
                                MainCanvas.levelObjects[k + 6] = 1;
                                GameLogic2.drawItemIcon(k);
                                MainCanvas.levelObjects[k + 6] = 0;
                            }
                        }
                    }

                    // Size 2: left and right seats at the same height, each followed by its units,
                    // seat 0 then seat 1.
                    if (size == 2) {
                        drawOrientedSprite(leftImage, drawX - 6, drawY + 5, Graphics.TOP | Graphics.LEFT, 0);
                        GameCore.drawUnitsAt(slot, 0, 0);
                        drawOrientedSprite(rightImage, drawX + 12, drawY + 5, Graphics.TOP | Graphics.LEFT, 0);
                        GameCore.drawUnitsAt(slot, 1, 0);
                    }

                    // Size 4 draws the back pair, seats 2 and 3 at y + 3, before the front pair,
                    // seats 0 and 1 at y + 8, so the front covers the back.
                    if (size == 4) {
                        drawOrientedSprite(leftImage, drawX - 6, drawY + 3, Graphics.TOP | Graphics.LEFT, 0);
                        GameCore.drawUnitsAt(slot, 2, 0);
                        drawOrientedSprite(rightImage, drawX + 12, drawY + 3, Graphics.TOP | Graphics.LEFT, 0);
                        GameCore.drawUnitsAt(slot, 3, 0);
                        drawOrientedSprite(leftImage, drawX - 6, drawY + 8, Graphics.TOP | Graphics.LEFT, 0);
                        GameCore.drawUnitsAt(slot, 0, 0);
                        drawOrientedSprite(rightImage, drawX + 12, drawY + 8, Graphics.TOP | Graphics.LEFT, 0);
                        GameCore.drawUnitsAt(slot, 1, 0);
                    }

                    // The roof goes on after the seats of larger stations; size 4 uses the taller
                    // roof image.
                    if (size > 1) {
                        drawOrientedSprite(roof, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                    }

                    // Station type 2 shows image 71 and types 4 and 5 image 70, once per
                    // GameUtils.lookupEntry(slot) entry at direction offsets; a single entry on a
                    // station larger than 1 uses offset 1 instead of 0.
                    int markerIcon = -1;
                    if (stationType == 2) {
                        markerIcon = 71;
                    }

                    if (stationType == 5 || stationType == 4) {
                        markerIcon = 70;
                    }

                    if (markerIcon >= 0) {
                        for (int m = 0; m < GameUtils.lookupEntry(slot); m++) {
                            int offset = GameUtils.lookupEntry(slot) == 1 && size > 1
                                    ? GameLogic.getDirectionOffset(m + 1)
                                    : GameLogic.getDirectionOffset(m);
                            // Offsets are packed with x in the high 16 bits and a signed y in the
                            // low 16.
                            int markerX = drawX + (offset >> 16);
                            int markerY = drawY + (short) offset;
                            if (size == 1) {
                                markerY += 10;
                            }

                            if (size == 2) {
                                markerX += 4;
                                markerY += 9;
                            }

                            if (size == 4) {
                                markerX += 4;
                                markerY += 12;
                            }

                            drawOrientedSprite(markerIcon, markerX, markerY, Graphics.TOP | Graphics.LEFT, 0);
                        }
                    }

                    // Layer 1 of each seat is drawn last seat first, after the roof and markers.
                    for (int m = 0; m < size; m++) {
                        GameCore.drawUnitsAt(slot, size - m - 1, 1);
                    }

                    // Station field 0 of 4 or 5 puts a 14 × 11 bubble with image 69 over the
                    // middle of the roof.
                    if (MainCanvas.stationRecords[slot * 5] == 4 || MainCanvas.stationRecords[slot * 5] == 5) {
                        // drawCentered takes an unscrolled x, so scrollX is added back to drawX.
                        // drawOrientedSprite takes the scrolled one.
                        GameEngine.drawCentered(drawX + GameLogic.getSpriteWidth(roof) / 2 + MainCanvas.scrollX,
                                drawY + GameLogic2.getImageHeight(roof) / 2, 14, 11, -1, 0, false, false);
                        drawOrientedSprite(69, drawX + GameLogic.getSpriteWidth(roof) / 2,
                                drawY + GameLogic2.getImageHeight(roof) / 2 - 8, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    }
                }
            }

            // Units, row contents and items for this row are drawn after its stations.
            GameEngine.drawUnitsOnRow(row);
            GameLogic3.drawRow(row);
            GameLogic2.drawItems(row);
            // Each of the 3 pet slots holding an item is drawn on row y + 3, image 212 while its
            // timer is 0 and 215 otherwise.
            if (GameLogic3.hasPetSlots()) {
                for (int i = 0; i < 3; i++) {
                    if (MainCanvas.petSlotItems[i] >= 0) {
                        int packed = GameLogic3.getPetSlotPosition(i);
                        int posX = packed >> 16;
                        short posY = (short) packed;
                        int icon = MainCanvas.petSlotTimers[i] == 0 ? 212 : 215;
                        if (posY + 3 == row) {
                            drawOrientedSprite(icon, posX * 3 - MainCanvas.scrollX, posY * 3 + 52, Graphics.TOP | Graphics.LEFT, 0);
                        }
                    }
                }
            }
        }

        // Everything from here on is drawn over the play field.
        GameLogic3.drawHud();
        if (!GameCore.isBusy()) {
            GameCore.drawItemList(false);
        }

        GameLogic.drawHints();
        // While GameCore.isBusy the item list is skipped and fillBackground(17) runs after the
        // hints.
        if (GameCore.isBusy()) {
            GameCore.fillBackground(17);
        }

        GameUtils.drawInventoryBar();
        // Image 62 is anchored to the bottom-right corner of the 128 × 160 screen.
        drawOrientedSprite(62, 128, 160, Graphics.BOTTOM | Graphics.RIGHT, 0);
        GameUtils.drawFloatingTexts();
        drawOrderBubble();
        GameLogic2.drawTimer();
        GameLogic2.drawItems(36);
        // viewX and viewY carry 10 fractional bits.
        if (MainCanvas.cursorVisible) {
            drawOrientedSprite(18, MainCanvas.viewX >> 10, MainCanvas.viewY >> 10, Graphics.BOTTOM | Graphics.LEFT, 0);
        }

        GameCore.drawLevelLabels();

        if (MainCanvas.exitWalking) {
            // exitTimer 0 to 1000 maps to 0 to 255, clamped at both ends. Example: 500 gives 127.
            int alpha = GameLogic.max(0, GameEngine.min(MainCanvas.exitTimer * 255 / 1000, 255));
            GameLogic3.drawFade(alpha);
        }
    }

    public static void tickPendingEvent() {
        // The queue entry at orderQueueReady is removed before orderQueueReady advances.
        if (GameEngine.hasPending()) {
            GameLogic3.removeFromQueue(MainCanvas.orderQueueReady);
            MainCanvas.orderQueueReady++;
        }
    }

    public static boolean isActive(int slotIndex) {
        return MainCanvas.recordedCounts[slotIndex] > 0;
    }

    /**
     * specialCharges is never raised above 4 here.
     */
    public static void addSpecialCharge() {
        if (MainCanvas.specialCharges < 4) {
            MainCanvas.specialCharges++;
        }
    }

    /**
     * Scans the item table, 17 ints per item, for an available item of positive width whose area
     * GameLogic3.isInArea accepts for (baseX × 3, baseY × 3). Fields 4 and 5 are the tile position
     * and 12 and 13 the width and height in pixels. Returns the first match's position plus fields
     * 6 and 7, x in the high 16 bits and y in the low 16, or -1.
     */
    public static int findTileObjectAt(int baseX, int baseY) {
        for (int i = 0; i < MainCanvas.itemCount; i++) {
            int extraWidth = 0;
            int extraHeight = 0;

            // Type 123 moves the area 12 pixels left and widens it by 12; types 74 and 78 move it
            // 3 up and 101 and 102 3 down, without changing its height.
            if (MainCanvas.itemTable[i * 17] == 123) {
                extraWidth = 12;
            }
            if (MainCanvas.itemTable[i * 17] == 74) {
                extraHeight = 3;
            }
            if (MainCanvas.itemTable[i * 17] == 78) {
                extraHeight = 3;
            }
            if (MainCanvas.itemTable[i * 17] == 101) {
                extraHeight = -3;
            }
            if (MainCanvas.itemTable[i * 17] == 102) {
                extraHeight = -3;
            }

            if (GameLogic2.isAvailable(i)
                    && MainCanvas.itemTable[i * 17 + 12] > 0
                    && GameLogic3.isInArea(
                    baseX * 3,
                    baseY * 3,
                    MainCanvas.itemTable[i * 17 + 4] * 3 - extraWidth,
                    MainCanvas.itemTable[i * 17 + 5] * 3 - extraHeight,
                    MainCanvas.itemTable[i * 17 + 12] + extraWidth,
                    MainCanvas.itemTable[i * 17 + 13])) {
                // Example: position (10, 5) with fields 6 and 7 of 2 and 1 gives 0x000C0006.
                return ((MainCanvas.itemTable[i * 17 + 4] + MainCanvas.itemTable[i * 17 + 6]) << 16)
                        & 0xFFFF0000
                        | ((MainCanvas.itemTable[i * 17 + 5] + MainCanvas.itemTable[i * 17 + 7]))
                        & 0xFFFF;
            }
        }

        return -1;
    }

    /**
     * Packs the position as findTileObjectAt does for any available item, whatever its width; -1
     * otherwise.
     */
    public static int getObjectPosition(int index) {
        if (GameLogic2.isAvailable(index)) {
            return ((MainCanvas.itemTable[index * 17 + 4] + MainCanvas.itemTable[index * 17 + 6]) << 16)
                    & 0xFFFF0000
                    | ((MainCanvas.itemTable[index * 17 + 5] + MainCanvas.itemTable[index * 17 + 7]))
                    & 0xFFFF;
        } else {
            return -1;
        }
    }

    /**
     * Like findTileObjectAt, but returns the item index, skips items at negative positions, adds
     * type 83 to the 3-up group and tests isAvailable after the area.
     */
    public static int findObjectAtTile(int baseX, int baseY) {
        for (int i = 0; i < MainCanvas.itemCount; i++) {
            int objX = MainCanvas.itemTable[i * 17 + 4] * 3;
            int objY = MainCanvas.itemTable[i * 17 + 5] * 3;
            if (objX < 0 || objY < 0) {
                continue;
            }

            if (MainCanvas.itemTable[i * 17 + 12] <= 0) {
                continue;
            }

            int extraWidth = 0;
            int extraHeight = 0;
            if (MainCanvas.itemTable[i * 17] == 123) {
                extraWidth = 12;
            }
            if (MainCanvas.itemTable[i * 17] == 74) {
                extraHeight = 3;
            }
            if (MainCanvas.itemTable[i * 17] == 78) {
                extraHeight = 3;
            }
            if (MainCanvas.itemTable[i * 17] == 83) {
                extraHeight = 3;
            }
            if (MainCanvas.itemTable[i * 17] == 101) {
                extraHeight = -3;
            }
            if (MainCanvas.itemTable[i * 17] == 102) {
                extraHeight = -3;
            }

            if (GameLogic3.isInArea(
                    baseX * 3,
                    baseY * 3,
                    objX - extraWidth,
                    objY - extraHeight,
                    MainCanvas.itemTable[i * 17 + 12] + extraWidth,
                    MainCanvas.itemTable[i * 17 + 13])
                    && GameLogic2.isAvailable(i)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Field 10 counts up to field 11 and stops there; a negative count is never changed. Example:
     * 3 of 5 becomes 4, and 5 of 5 stays 5.
     */
    public static void incrementCounter(int index) {
        if (MainCanvas.itemTable[index * 17 + 10] >= 0
                && MainCanvas.itemTable[index * 17 + 10] < MainCanvas.itemTable[index * 17 + 11]) {
            MainCanvas.itemTable[index * 17 + 10]++;
        }
    }

    /**
     * Lays out the popup at the head of messageQueue, between queueHead and queueTail, once its
     * animMode is above 0. The text is wrapped by layoutScrollingText inside margins set by the
     * popup kind, the resulting box is copied into the popup, and GameLogic2.updatePanel runs
     * last.
     */
    public static void updateMessagePopup() {
        if (MainCanvas.queueHead == MainCanvas.queueTail) {
            return;
        }

        if (MainCanvas.queueHead != MainCanvas.queueTail && MainCanvas.messageQueue[MainCanvas.queueHead].animMode > 0) {
            Building popup = MainCanvas.messageQueue[MainCanvas.queueHead];
            String text = "";
            // A textRef with bit 0x8000 set is not a strings index, so the text starts empty.
            if ((popup.textRef & 0x8000) == 0) {
                text = MainCanvas.strings[popup.textRef];
            }

            // Default margins: 16 left and right, 20 on top, and at the bottom 20 or the font
            // height plus 8, whichever is larger.
            int left = GameLogic.max(2, 16);
            int right = left;
            int top = 20;
            int bottom = 20 >= GameLogic3.getFontHeight(0) + 8 ? 20 : GameLogic3.getFontHeight(0) + 8;
            int style = popup.style;
            // textRef 32769 builds its text from strings[2], passing the string named by field 3
            // of the active item's record to replacePlaceholder.
            switch (popup.textRef) {
                case 32769:
                    text = GameLogic2.replacePlaceholder(MainCanvas.strings[2],
                            MainCanvas.strings[MainCanvas.shortTable[701 + (MainCanvas.activeItem << 2) + 3]], 1);
                    break;
                default:
                    break;
            }

            switch (popup.kind) {
                case 2: {
                    // Kind 2 uses a 109-pixel panel centred on x 64: panelLeft 10, left margin 15
                    // and right margin 128 - 113 = 15. Style 12 sets mode bits 4 and 8, so a
                    // one-page text gets a box centred on it.
                    int panelLeft = 64 - GameEngine.min(123, GameLogic.max(109, 81)) / 2;
                    left = panelLeft + 5;
                    right = 128 - (64 + GameEngine.min(123, GameLogic.max(109, 81)) / 2 - 5);
                    top = GameLogic.max(GameLogic3.getFontHeight(0), 32);
                    bottom = GameLogic.max(40, 21);
                    style = 12;
                    break;
                }
                // Kind 3 is not wrapped: its box is placed at (31, 24) with the measured text
                // width.
                case 3:
                    top = 24;
                    left = 31;
                    break;
                default:
                    break;
            }

            if (popup.kind != 3) {
                int inset = 0;

                // The second pass runs only when the first layout leaves text below the visible
                // part. It uses the same test drawMessagePopup uses for the lower marker. It
                // shrinks the area by 8 pixels at top and bottom, the gap drawScrollArrows
                // uses above MainCanvas.boxY, and popup.boxY adds the inset back afterwards.
                for (int pass = 0; pass < 2; pass++) {
                    inset = pass == 0 ? 0 : 8;
                    layoutScrollingText(0, text, left, top + inset, 128 - left - right,
                            160 - top - bottom - (inset << 1), 0, 0, style, true);
                    if (MainCanvas.scrollStopCount <= 0 || MainCanvas.scrollPos >= MainCanvas.lineTops[MainCanvas.scrollStopCount - 1] << 10) {
                        break;
                    }
                }

                // popup.boxY adds the inset back and boxH adds it twice, so the stored box covers
                // the area before the second pass shrank it. The height is at least 28.
                popup.boxX = MainCanvas.boxX;
                popup.boxY = MainCanvas.boxY - inset;
                popup.boxW = MainCanvas.boxWidth;
                if (popup.kind != 3) {
                    popup.boxH = MainCanvas.boxHeight + (inset << 1) >= 28 ? MainCanvas.boxHeight + (inset << 1) : 28;
                }

                // Sets inputMode and savedInputMode to -1 for laid-out popups; kind 3 leaves them
                // alone.
                setInputMode(-1, true);
            } else {
                popup.boxX = left;
                popup.boxY = top;
                popup.boxW = GameUtils.measureText(0, text);
            }

            GameLogic2.updatePanel();
        }
    }

    /**
     * Draws the head popup once its animMode is above 0: a framed box scaled by the opening or
     * closing animation, a wobble in mode 2, and, only in mode 2, the wrapped text and scroll
     * markers. It reads the box updateMessagePopup stored in the popup and the text fields
     * layoutScrollingText left in MainCanvas.
     */
    public static void drawMessagePopup() {
        if (MainCanvas.queueHead != MainCanvas.queueTail) {
            if (MainCanvas.messageQueue[MainCanvas.queueHead].animMode > 0) {
                Building popup = MainCanvas.messageQueue[MainCanvas.queueHead];
                // needsRefresh repaints background 17 before the frame.
                if (popup.needsRefresh) {
                    GameCore.fillBackground(17);
                }

                int left = popup.boxX;
                int width = popup.boxW;
                // Kind 1 boxes start at x 29 or further left and are at least 70 wide.
                if (popup.kind == 1) {
                    if (left > 29) {
                        left = 29;
                    }

                    if (width < 70) {
                        width = 70;
                    }
                }

                // The frame adds 4 pixels on each side; kind 3 widens 10 more to the left, uses
                // boxH as its height and moves 2 back down.
                left -= 4;
                int top = popup.boxY - 4;
                width += 8;
                int height = popup.boxH + 8;
                if (popup.kind == 3) {
                    int adjust = 10;
                    left -= adjust;
                    width += adjust;
                    height = popup.boxH;
                    top += 2;
                }

                if (width > 0 && height > 0) {
                    int centerX = left + (width >> 1);
                    int centerY = top + (height >> 1);
                    // Kind 2 keeps its left edge fixed while scaling, so it grows rightwards from
                    // there.
                    if (popup.kind == 2) {
                        centerX = left;
                    }

                    int scale = 1024;
                    // Scale is out of 1024: mode 1 grows with animPos / animLen, mode 3 shrinks
                    // with (animEnd - animPos) / animEnd. Example: mode 1 at animPos 5 of animLen
                    // 10 gives 512, half the size around the centre.
                    if (popup.animMode == 1 && popup.animLen > 0) {
                        scale = (popup.animPos << 10) / popup.animLen;
                    } else if (popup.animMode == 3 && popup.animEnd > 0) {
                        scale = (popup.animEnd - popup.animPos << 10) / popup.animEnd;
                    }

                    if (scale != 1024) {
                        width = scale * width >> 10;
                        height = scale * height >> 10;
                        left = centerX - (width >> 1);
                        if (popup.kind == 2) {
                            left = centerX;
                        }

                        top = centerY - (height >> 1);
                    }

                    // In mode 2 with wobble, a negative animPos swings width and height by table
                    // values 128 entries apart, with an amplitude that falls as animPos nears 0.
                    // Example: animPos -64 gives (64 >> 4) × 181 >> 9 = 1.
                    if (popup.animMode == 2 && popup.wobble && popup.animPos < 0) {
                        int amplitude = (0 - popup.animPos >> 4) * 181 >> 9;
                        int stretchX = MainCanvas.sinTable[popup.animPos << 2 >> 1 & 511] * amplitude >> 10;
                        int stretchY = MainCanvas.sinTable[(popup.animPos << 2 >> 1) + 128 & 511] * amplitude >> 10;
                        width += stretchX;
                        height += stretchY;
                        left -= stretchX >> 1;
                        top -= stretchY >> 1;
                    }

                    // Kind 3 returns here, so it draws neither frame nor text; kinds 4, 5 and all
                    // others get drawFramedRect.
                    switch (popup.kind) {
                        case 3:
                            return;
                        case 4:
                        default:
                            drawFramedRect(left, top, width, height);
                            break;
                        case 5:
                            drawFramedRect(left, top, width, height);
                    }

                    // Text and scroll markers appear only in mode 2.
                    if (popup.animMode == 2) {
                        MainCanvas.graphics.setColor(16777215);
                        if (popup.kind == 2) {
                            MainCanvas.graphics.setColor(4415641);
                        }

                        // scrollPos carries 10 fractional bits, so >> 10 gives the pixel offset
                        // into the text.
                        GameLogic3.drawTextBox(MainCanvas.boxFont, MainCanvas.boxTextX, MainCanvas.boxTextY, MainCanvas.scrollPos >> 10);
                        // The lower marker shows until scrollPos reaches the top of the last
                        // scroll stop, the same test updateMessagePopup uses for its second pass.
                        drawScrollArrows(MainCanvas.scrollPos > 0, MainCanvas.scrollStopCount > 0 && MainCanvas.scrollPos < MainCanvas.lineTops[MainCanvas.scrollStopCount - 1] << 10);
                    }
                }
            }
        }
    }
}
