import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * All methods are static and work on shared MainCanvas fields. Conventions used throughout: a
 * packed position holds x in the high 16 bits and y in the low 16, read back with >> 16 and a
 * (short) cast so y keeps its sign. A unit record is 25 ints in unitData at (id - 1) * 25, so unit
 * ids start at 1. Unit positions are cells shifted left by 10, and a cell maps to screen pixels as
 * x * 3 - scrollX and y * 3 + 52.
 */
public class GameLogic {
    /**
     * Copies the imageHeight x imageWidth block from inflateWindow, read row by row from
     * imageOffset, into outputBuffer transposed, so every destination line is imageHeight long.
     * mirror mirrors each destination line, reverseLines reverses the order of the lines, and both
     * together do both. Example with 2 rows, 3 cols and no flags: source (row 1, col 2) lands at
     * base + 2 * 2 + 1 = 5.
     */
    public static void copyRotatedTiles(boolean mirror, boolean reverseLines) {
        MainCanvas.transposed = true;
        byte[] dst = MainCanvas.outputBuffer;
        byte[] src = MainCanvas.inflateWindow;
        // The destination start adds imageOffset to bufferBase, so outputBuffer needs room for
        // bufferBase + imageOffset + imageHeight * imageWidth entries.
        int dstPos = MainCanvas.bufferBase + MainCanvas.imageOffset;
        int srcPos = MainCanvas.imageOffset;
        int step = MainCanvas.imageHeight;
        // After one source row the destination has moved imageWidth lines ahead; this pulls it back
        // to the first line and one cell further along. With 2 rows and 3 cols that is -6 + 1.
        int rowStep = (-MainCanvas.imageWidth * MainCanvas.imageHeight) + 1;
        if (mirror && reverseLines) {
            step = -MainCanvas.imageHeight;
            rowStep = (MainCanvas.imageWidth * MainCanvas.imageHeight) - 1;
            // Both flags: start at the last cell and walk backwards, so with 2 rows and 3 cols
            // source (0, 0) lands at base + 5.
            dstPos += (MainCanvas.imageWidth * MainCanvas.imageHeight) - 1;
        } else if (mirror) {
            // mirror alone: start at the end of the first line and step one cell back per source
            // row.
            dstPos += MainCanvas.imageHeight - 1;
            rowStep = (-MainCanvas.imageWidth * MainCanvas.imageHeight) - 1;
        } else if (reverseLines) {
            step = -MainCanvas.imageHeight;
            rowStep = (MainCanvas.imageWidth * MainCanvas.imageHeight) + 1;
            // reverseLines alone: start on the last line and step one line back per source
            // column.
            dstPos += MainCanvas.imageHeight * (MainCanvas.imageWidth - 1);
        }
        for (int row = 0; row < MainCanvas.imageHeight; row++) {
            for (int col = 0; col < MainCanvas.imageWidth; col++) {
                dst[dstPos] = src[srcPos];
                dstPos += step;
                srcPos++;
            }
            dstPos += rowStep;
        }
    }

    /**
     * Width of the image chosen by findOrientedImage(imageId, 0).
     */
    public static int getSpriteWidth(int imageId) {
        return MainCanvas.images[GameUtils.findOrientedImage(imageId, 0)].getWidth();
    }

    /**
     * Clears the per-run counters and the frame-time history; sound starts off and the blink on.
     */
    public static void resetCounters() {
        MainCanvas.frameCounter = 0;
        MainCanvas.frameTimeCount = 0;
        MainCanvas.frameDelta = 0;
        MainCanvas.tickCounter = 0;
        MainCanvas.soundOn = false;
        // The cast keeps only the low 32 bits of the clock. The subtraction still gives the true
        // span as long as startTime was cut to int the same way and the span fits in an int.
        MainCanvas.elapsedTime = (int) System.currentTimeMillis();
        MainCanvas.elapsedTime -= MainCanvas.startTime;
        for (int i = 0; i < 4; i++) {
            MainCanvas.frameTimes[i] = 0;
        }
        MainCanvas.blinkOn = true;
        MainCanvas.stepCount = 0;
    }

    /**
     * Reads length bytes from resource "b" + resource, starting at offset. Any exception is
     * swallowed and the array is still returned at full length, with unread bytes left at zero.
     * Callers cannot tell a short read from data that really is zero.
     */
    public static byte[] readBlock(int resource, int offset, int length, byte[] unused) {
        byte[] data = new byte[length];
        try {
            GameScreen.openResourceAtOffset("b" + resource, offset);
            GameEngine.readFully(0, length, data);
            GameLogic2.closeStream();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * keyStates must have at least 110 entries.
     */
    public static void clearFlags() {
        MainCanvas.keyQueueCount = 0;
        for (int i = 0; i < 110; i++) {
            MainCanvas.keyStates[i] = false;
        }
    }

    public static String getMenuText() {
        return MainCanvas.menuText;
    }

    /**
     * menuItems is a stack with selectedIndex at its top and -1 meaning empty. The current top is
     * notified through handleTransition before the new state goes on; with hasSelection false it
     * receives 0 instead of the top value. Depth is not checked, so pushing past menuItems.length
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void pushState(int state) {
        if (MainCanvas.selectedIndex >= 0) {
            GameUtils.handleTransition(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0, 1, 0);
        }
        MainCanvas.selectedIndex++;
        MainCanvas.menuItems[MainCanvas.selectedIndex] = state;
        MainCanvas.scrollLimit = 0;
        GameLogic3.loadMenu();
    }

    /**
     * A true result from openUrl for this app property ends the game.
     */
    public static void openMoreGames() {
        if (GameLogic3.openUrl(MainCanvas.midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            GameCore.quitGame();
        }
    }

    public static void clearObjectFlags(int id, int mask) {
        Sprite sprite = MainCanvas.sprites[GameCore.safeIndexOf(id)];
        // Only the bits set in mask are cleared: flags 0x45 with mask 0x04 becomes 0x41.
        sprite.flags &= ~mask;
    }

    /**
     * Removes actor id and its whole subtree. Flag 131072 goes on first, so the node already
     * carries it while its children are removed and while the selection walk runs.
     */
    private static void removeObject(int id, boolean inSubtree) {
        int newFocus;
        GameEngine.setActorFlags(id, 131072);
        Sprite sprite = MainCanvas.sprites[GameCore.safeIndexOf(id)];
        // Children get inSubtree true so they do not unlink themselves from this node. Shifting
        // this node's children array while this loop walks it would skip every other child.
        for (int j = 0; j < sprite.childCount; j++) {
            removeObject(sprite.childIds[j], true);
        }
        // Children are handled first, so a selection inside the subtree may already have been
        // moved up to this node; this check then moves it further. It must run before
        // clearNodeData, because the walk reads parentId links.
        if (MainCanvas.focusIndex == id) {
            // move the selection up to the nearest selectable ancestor
            if (MainCanvas.focusIndex == 0) {
                // Selection 0 stays 0. Otherwise the walk stops at the first ancestor with flag
                // 0x80, or at 0 when no ancestor has it.
                newFocus = 0;
            } else {
                newFocus = MainCanvas.focusIndex;
                do {
                    newFocus = MainCanvas.sprites[GameCore.safeIndexOf(newFocus)].parentId;
                    if (newFocus == 0) {
                        break;
                    }
                } while ((MainCanvas.sprites[GameCore.safeIndexOf(newFocus)].flags & 0x80) == 0);
            }
            GameCore.setSelected(newFocus);
        }
        Sprite parent = MainCanvas.sprites[GameCore.safeIndexOf(sprite.parentId)];
        // Only the top of the removed subtree is unlinked from its parent, by shifting the later
        // children down one place so their order is kept.
        if (sprite.parentId != -1 && !inSubtree) {
            for (int j = 0; j < parent.childCount; j++) {
                if (parent.childIds[j] == id) {
                    for (int k = j; k < parent.childCount - 1; k++) {
                        parent.childIds[k] = parent.childIds[k + 1];
                    }
                    parent.childCount--;
                    break;
                }
            }
        }
        // The freed actor index is appended to freeSpriteSlots. activeCount drops once per node,
        // children included.
        MainCanvas.freeSpriteSlots[MainCanvas.freeSpriteCount] = GameCore.safeIndexOf(id);
        MainCanvas.freeSpriteCount++;
        GameEngine.setSlotIndex(id, -1);
        GameUtils.clearNodeData(sprite);
        MainCanvas.activeCount--;
    }

    /**
     * enable false applies 5 to the children. enable true applies 0 only when getLevel(id) is 5,
     * so a node at any other level is left alone.
     */
    public static void setTaskState(int id, boolean enable) {
        if (!enable) {
            GameUtils.applyToChildren(id, 5);
            return;
        }
        if (GameCore.getLevel(id) == 5) {
            GameUtils.applyToChildren(id, 0);
        }
    }

    /**
     * Id -1 gives 0 without touching the actor table.
     */
    public static int getObjectValue(int id) {
        if (id == -1) {
            return 0;
        }
        return MainCanvas.sprites[GameCore.safeIndexOf(id)].value;
    }

    /**
     * getNodeOverride reports "no value" as Integer.MIN_VALUE, and in that case defaultValue
     * is returned.
     */
    public static int getAdjustedX(int id, int defaultValue) {
        int value = GameLogic2.getNodeOverride(id, 0, null);
        if (value != Integer.MIN_VALUE) {
            defaultValue = value;
        }
        return defaultValue;
    }

    /**
     * Draws nothing, children included, unless flag bit 1 is set. The clip is narrowed to this
     * node's box for its children and restored before the after-hook, so the hook sees the
     * parent's clip.
     */
    public static void drawObject(Sprite sprite) {
        if ((sprite.flags & 1) == 0) {
            return;
        }
        int oldClipX = MainCanvas.clipX;
        int oldClipY = MainCanvas.clipY;
        int oldClipW = MainCanvas.clipWidth;
        int oldClipH = MainCanvas.clipHeight;
        // Absolute origin of the node. width + 1 and height + 1 serve below as its clip size.
        int left = GameLogic3.accumulateOffset(sprite.id, 0);
        int top = GameCore.sumOffsets(sprite.id, 0);
        // Flag 64 brackets the drawing with drawControl phase 0 before the children and phase 1 after
        // them.
        if ((sprite.flags & 64) != 0) {
            GameLogic3.drawControl(sprite.id, sprite.values, 0, left, top, sprite.width, sprite.height);
        }
        int w = sprite.width + 1;
        int h = sprite.height + 1;
        int right = left + w;
        int bottom = top + h;
        // The unclamped origin is kept for the phase 1 hook, because the clamp below overwrites
        // the variables.
        int originX = left;
        if (left < MainCanvas.clipX) {
            left = MainCanvas.clipX;
        }
        int clippedRight = right;
        int originY = top;
        if (top < MainCanvas.clipY) {
            top = MainCanvas.clipY;
        }
        // Example: origin (10, 20), width 30, height 15 and clip (0, 0, 128, 30) give the clip (10,
        // 20, 31, 10).
        if (right > MainCanvas.clipX + MainCanvas.clipWidth) {
            clippedRight = MainCanvas.clipX + MainCanvas.clipWidth;
        }
        if (bottom > MainCanvas.clipY + MainCanvas.clipHeight) {
            bottom = MainCanvas.clipY + MainCanvas.clipHeight;
        }
        GameUtils.setClipRect(left, top, clippedRight - left, bottom - top);
        // Children go from last to first, so child 0 is drawn last.
        for (int j = sprite.childCount - 1; j >= 0; j--) {
            drawObject(MainCanvas.sprites[GameScreen.getChildId(sprite, j)]);
        }
        GameUtils.setClipRect(oldClipX, oldClipY, oldClipW, oldClipH);
        if ((sprite.flags & 64) != 0) {
            GameLogic3.drawControl(sprite.id, sprite.values, 1, originX, originY, sprite.width, sprite.height);
        }
    }

    /**
     * Removes at most one actor per call: the first of the 250 whose delay has passed since its
     * timestamp, or whose timestamp is -2. Timestamp -1 means no timer. When several are due, each
     * one needs its own call.
     */
    public static void updateNextObject() {
        for (int i = 0; i < 250; i++) {
            Sprite sprite = MainCanvas.sprites[i];
            if (!sprite.removed && sprite.timestamp != -1 && (MainCanvas.elapsedTime - sprite.timestamp >= sprite.delay || sprite.timestamp == -2)) {
                removeObject(sprite.id, false);
                return;
            }
        }
    }

    public static void updateObjectTree(Sprite sprite) {
        if (sprite.removed) {
            return;
        }
        if (sprite.id >= 0) {
            int id = sprite.id;
        }
        for (int j = 0; j < sprite.childCount; j++) {
            int childId = GameScreen.getChildId(sprite, j);
            if (childId >= 0) {
                updateObjectTree(MainCanvas.sprites[childId]);
            }
        }
    }

    /**
     * Returns the correction, in 1/256 units, that brings x back inside state[9]..state[8]
     * (whole units), or 0 when x is inside. The sentinel tests matter: Integer.MIN_VALUE << 8 is 0
     * and Integer.MAX_VALUE << 8 is -256, so without them an open bound would act as 0 or -256.
     * Example: state[9] 4 and x 1000 give 1024 - 1000 = 24.
     */
    public static int getClampOffset(Sprite sprite, int x) {
        int correction = 0;
        if (sprite.state != null) {
            int minX = sprite.state[9];
            int maxX = sprite.state[8];
            if (x < minX << 8 && minX != Integer.MIN_VALUE) {
                correction = (minX << 8) - x;
            }
            if (x > maxX << 8 && maxX != Integer.MAX_VALUE) {
                correction = (maxX << 8) - x;
            }
        }
        return correction;
    }

    /**
     * Integer.MIN_VALUE for a coordinate leaves that axis untouched. A given coordinate is clamped
     * to state[9]..[8] for x or [11]..[10] for y. It is stored shifted left by 8 in both the
     * current and the second slot, and the matching entry 28 or 29 is reset to Integer.MIN_VALUE.
     */
    public static void setObjectPosition(int id, int x, int y) {
        Sprite sprite = MainCanvas.sprites[GameCore.safeIndexOf(id)];
        if (x != Integer.MIN_VALUE) {
            if (x < sprite.state[9]) {
                x = sprite.state[9];
            }
            if (x > sprite.state[8]) {
                x = sprite.state[8];
            }
            sprite.state[0] = x << 8;
            sprite.state[2] = sprite.state[0];
            sprite.state[28] = Integer.MIN_VALUE;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < sprite.state[11]) {
                y = sprite.state[11];
            }
            if (y > sprite.state[10]) {
                y = sprite.state[10];
            }
            sprite.state[1] = y << 8;
            sprite.state[3] = sprite.state[1];
            sprite.state[29] = Integer.MIN_VALUE;
        }
    }

    /**
     * Handles the key for the current selection. Mode and the previous selection are read before
     * restoreFocus(1), so later tests use the values from before it ran.
     */
    public static boolean processKey(int key, boolean pressed) {
        int prevFocus = MainCanvas.focusIndex;
        int mode = MainCanvas.modeFlag;
        GameLogic3.restoreFocus(1);
        MainCanvas.lastKeyEvent[0] = key;
        GameEngine.setActorFlags(MainCanvas.focusIndex, pressed ? 1 : 2);
        int outcome = 0;
        // Effects and selection moves run only in mode 1 and only when pressed is true; otherwise
        // the outcome is 0.
        if (mode == 1) {
            int keyOutcome = 0;
            if (pressed) {
                boolean matched = false;
                int ordinal = 0;
                int lastTarget;
                do {
                    // apply the ordinal-th matching effect of this pass
                    lastTarget = -1;
                    int matchCount = 0;
                    // Every pass scans the list from the start and recounts matches. If applying
                    // one effect changes whether another still matches, the ordinals shift. A
                    // match needs key in the effect's key set, a live target and readyAt already
                    // passed.
                    for (int j = 0; j < MainCanvas.keyBindingCount; j++) {
                        if (GameUtils.containsValue(key, MainCanvas.keyBindings[j].key) && GameLogic3.hasNodeId(MainCanvas.keyBindings[j].target) && MainCanvas.elapsedTime > MainCanvas.keyBindings[j].readyAt) {
                            if (matchCount == ordinal) {
                                int target = MainCanvas.keyBindings[j].target;
                                int kind = MainCanvas.keyBindings[j].kind;
                                // Targets of type 4 or 5 still count as matches and still set
                                // lastTarget, but get no action.
                                if (!GameUtils.isCheckedType(target)) {
                                    switch (kind) {
                                        case 0:
                                            // Reads mode again rather than using the copy taken on
                                            // entry.
                                            if (MainCanvas.modeFlag == 1) {
                                                GameCore.setSelected(target);
                                            }
                                            break;
                                        case 1:
                                            // Half the width and half the height of the target go
                                            // into slots 2 and 3 before the target is flagged.
                                            MainCanvas.lastKeyEvent[2] = GameCore.getNodeWidth(target) >> 1;
                                            MainCanvas.lastKeyEvent[3] = GameEngine.getActorHeight(target) >> 1;
                                            GameEngine.setActorFlags(target, 64);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                lastTarget = MainCanvas.keyBindings[j].target;
                            }
                            matchCount++;
                        }
                    }
                    // The last effect applied decides the outcome: 2 if its target still exists
                    // without flag 1024, otherwise 3.
                    if (lastTarget != -1) {
                        matched = true;
                        if (GameLogic3.hasNodeId(lastTarget) && (MainCanvas.sprites[GameCore.safeIndexOf(lastTarget)].flags & 1024) == 0) {
                            keyOutcome = 2;
                        } else {
                            keyOutcome = 3;
                        }
                    }
                    ordinal++;
                } while (lastTarget != -1);
                // Direction keys move the selection only when no effect matched. Key 196620 flags
                // the selection with 64 without moving it, which leaves the outcome at 0.
                if (!matched) {
                    boolean moved = false;
                    int oldFocus = MainCanvas.focusIndex;
                    if (GameUtils.containsValue(key, 196611)) {
                        GameCore.moveSelection(0, 1);
                        moved = true;
                    } else if (GameUtils.containsValue(key, 196608)) {
                        GameCore.moveSelection(0, -1);
                        moved = true;
                    } else if (GameUtils.containsValue(key, 196614)) {
                        GameCore.moveSelection(-1, 0);
                        moved = true;
                    } else if (GameUtils.containsValue(key, 196617)) {
                        GameCore.moveSelection(1, 0);
                        moved = true;
                    } else if (GameUtils.containsValue(key, 196620)) {
                        GameEngine.setActorFlags(MainCanvas.focusIndex, 64);
                    }
                    // A move that did not change the selection leaves the outcome at 0. A real
                    // move gives 3 when both the old and the new selection carry flag 1024,
                    // otherwise 1.
                    if (moved && oldFocus != MainCanvas.focusIndex) {
                        boolean oldFlagged = (MainCanvas.sprites[GameCore.safeIndexOf(oldFocus)].flags & 1024) != 0;
                        boolean newFlagged = (MainCanvas.sprites[GameCore.safeIndexOf(MainCanvas.focusIndex)].flags & 1024) != 0;
                        if (oldFlagged && newFlagged) {
                            keyOutcome = 3;
                        } else {
                            keyOutcome = 1;
                        }
                    }
                }
            }
            outcome = keyOutcome;
        }
        boolean prevFlagged = false;
        if (prevFocus != -1 && GameLogic3.hasNodeId(prevFocus)) {
            prevFlagged = (MainCanvas.sprites[GameCore.safeIndexOf(prevFocus)].flags & 1024) != 0;
        }
        // Runs on every call, so at most one expired actor is removed per turn.
        updateNextObject();
        // Outcome 1 always returns true and 3 always returns false. Outcomes 0 and 2 return true
        // only if the selection from before the call lacked flag 1024.
        return outcome != 3 && !prevFlagged || outcome == 1;
    }

    /**
     * The first two limits passed to setActorOffsets are never positive and the last two never
     * negative, so each range still contains 0. Example: boundsMinY -20 gives 20, and boundsMinY 5
     * gives 0.
     */
    public static void fitScrollLimits(int id, int unused) {
        GameScreen.computeBounds(id);
        int height = GameEngine.getActorHeight(id);
        int nodeWidth = GameCore.getNodeWidth(id);
        int maxY = -MainCanvas.boundsMinY;
        int rawMinY = height - MainCanvas.boundsMaxY;
        int rawMaxX = -MainCanvas.boundsMinX;
        int rawMinX = nodeWidth - MainCanvas.boundsMaxX;
        int minY = rawMinY >= 0 ? 0 : rawMinY;
        int minX = rawMinX >= 0 ? 0 : rawMinX;
        int maxX = rawMaxX <= 0 ? 0 : rawMaxX;
        if (maxY <= 0) {
            maxY = 0;
        }
        GameEngine.setActorOffsets(id, minX, minY, maxX, maxY);
    }

    /**
     * True while the slide is still running, that is until slideStart + slideDuration has passed.
     */
    public static boolean isSlideRunning() {
        return MainCanvas.slideStart + MainCanvas.slideDuration > MainCanvas.elapsedTime;
    }

    /**
     * Does nothing while pendingText is null. A timed slide eases in and out. Otherwise a fling
     * decays in fixed 10 ms steps, or the position settles at slideBase + slideDelta.
     */
    public static void updateScrolling() {
        if (MainCanvas.pendingText == null) {
            return;
        }
        if (MainCanvas.slideStart + MainCanvas.slideDuration > MainCanvas.elapsedTime && MainCanvas.slideDuration != 0) {
            // eased slide over the configured duration
            int half = MainCanvas.slideDuration >> 1;
            int elapsed = MainCanvas.elapsedTime - MainCanvas.slideStart;
            // With h = slideDuration / 2, eased runs from 0 to 2h, slow at both ends and fastest at
            // the midpoint. Example: duration 1000 at 250 ms gives eased 125, so the slide is 12.5%
            // along at a quarter of the time. slideDuration must be at least 2: with 1, half is 0
            // and the division throws.
            int fromMid = elapsed - half;
            int distMid = fromMid < 0 ? -fromMid : fromMid;
            int toEdge = half - distMid;
            int curve = toEdge * toEdge / half;
            int offset = half - curve;
            if (fromMid < 0) {
                offset = -offset;
            }
            int eased = offset + half;
            // eased * slideDelta must fit in an int; eased never exceeds the duration.
            MainCanvas.scrollPos = MainCanvas.slideBase + eased * MainCanvas.slideDelta / MainCanvas.slideDuration;
            return;
        }
        if (MainCanvas.slideVelocity != 0) {
            // Frame time is spent in 10 ms steps so the decay does not depend on the frame rate. A
            // leftover of exactly 10 waits for the next frame.
            MainCanvas.slideAccum += MainCanvas.frameDelta;
            while (MainCanvas.slideAccum > 10) {
                MainCanvas.scrollPos += MainCanvas.slideVelocity;
                MainCanvas.slideBase = MainCanvas.scrollPos;
                // Multiplies by 920/1024, about 0.9 per step: 100 becomes 89, then 79. The shift
                // rounds toward minus infinity, so -100 becomes -90. Speeds under 10 in size stop.
                MainCanvas.slideVelocity = (MainCanvas.slideVelocity * 920) >> 10;
                if (MainCanvas.slideVelocity > -10 && MainCanvas.slideVelocity < 10) {
                    MainCanvas.slideVelocity = 0;
                }
                GameUtils.clampScrollPos();
                MainCanvas.slideAccum -= 10;
            }
        } else {
            MainCanvas.scrollPos = MainCanvas.slideBase + MainCanvas.slideDelta;
        }
        GameUtils.clampScrollPos();
        // Picks the section whose start in lineTops is at or below scrollPos >> 10 and whose
        // next start is above it. lineTops needs scrollStopCount + 1 ascending entries, and a
        // position outside all sections leaves scrollStop unchanged.
        for (int j = 0; j < MainCanvas.scrollStopCount; j++) {
            if (MainCanvas.lineTops[j] <= MainCanvas.scrollPos >> 10 && MainCanvas.lineTops[j + 1] > MainCanvas.scrollPos >> 10) {
                MainCanvas.scrollStop = j;
                return;
            }
        }
    }

    /**
     * Draws text in the given font, whose tables sit in headerData. Fonts are numbered from 3, so
     * font - 3 selects the font's header bytes. Every byte is signed, so offsets and advances
     * range from -128 to 127.
     */
    public static void drawText(int font, String text, int x, int y) {
        int pos = 0;
        while (pos < text.length()) {
            char ch = text.charAt(pos);
            int charIndex = GameLogic2.indexOfChar(font, ch);
            byte glyph = MainCanvas.headerData[104 + MainCanvas.headerData[(font - 3) + 103] + charIndex];
            int nextX = x;
            int nextY = y;
            // A glyph byte of 0 or less draws nothing, but the pen still advances, as for a space.
            if (glyph > 0) {
                GameScreen.drawOrientedSprite(glyph - 1, x + MainCanvas.headerData[MainCanvas.headerData[(font - 3) + 1] + charIndex + 2], y + MainCanvas.headerData[MainCanvas.headerData[(font - 3) + 2] + charIndex + 3], Graphics.TOP | Graphics.LEFT, 0);
                nextY = y;
                nextX = x;
            }
            // The pen moves right by the glyph's advance. y never changes, so the string stays on
            // one line.
            x = nextX + MainCanvas.headerData[MainCanvas.headerData[font - 3] + charIndex + 1];
            pos++;
            y = nextY;
        }
    }

    /**
     * Returns b when the two are equal.
     */
    public static int max(int a, int b) {
        int result = b;
        if (a > b) {
            result = a;
        }
        return result;
    }

    /**
     * Steps from toward to by the gap times rate / 1024 plus a minimum step minStep, and lands
     * exactly on to rather than passing it. Both factors are shifted by 5 first so the product
     * stays within int range. Example: from 0, to 1000, rate 256 and minStep 2 give 31 * 8 + 2 =
     * 250. With minStep of 0, a positive gap under 32 never closes.
     */
    public static int moveTowards(int from, int to, int rate, int minStep) {
        int gap = to - from;
        int scaled = (gap >> 5) * (rate >> 5);
        int step;
        if (gap < 0) {
            step = scaled - minStep;
            if (step < gap) {
                return to;
            }
        } else {
            step = scaled + minStep;
            if (step > gap) {
                return to;
            }
        }
        return from + step;
    }

    /**
     * Starts a new path with scene as its only entry. Units are built only for scene 4300, and
     * only while inGame is set or the intro has not been shown yet.
     */
    public static void initScene(int scene) {
        MainCanvas.pathLength = 0;
        MainCanvas.menuStack[MainCanvas.pathLength] = scene;
        MainCanvas.pathLength++;
        MainCanvas.pathCursor = 0;
        GameLogic2.initScreen(scene);
        if (MainCanvas.inGame || !MainCanvas.introShown) {
            switch (scene) {
                case 4300:
                    MainCanvas.sceneStarted = false;
                    // The player is always created. The partner is created only when hasPartner is
                    // set, and the pet only while playing and when isAvailable(35) holds.
                    MainCanvas.playerUnit = GameEngine.spawnUnit(1, -1, 0);
                    GameScreen.setUnitState(MainCanvas.playerUnit, 2);
                    MainCanvas.spawnTimer = 2500;
                    if (MainCanvas.hasPartner) {
                        MainCanvas.partnerUnit = GameEngine.spawnUnit(3, -1, 1);
                        GameCore.updateTimers();
                    }
                    if (GameLogic3.hasPetSlots()) {
                        MainCanvas.petUnit = -1;
                        MainCanvas.petTarget = -1;
                        if (GameLogic2.isAvailable(35)) {
                            MainCanvas.petUnit = GameEngine.spawnUnit(6, -1, 1);
                            // Field 12 of the pet's record is set to 300.
                            MainCanvas.unitData[((MainCanvas.petUnit - 1) * 25) + 12] = 300;
                            int slotPos = GameLogic3.getPetSlotPosition(0);
                            MainCanvas.petSlot = 0;
                            MainCanvas.petTimer = randomInRange();
                            // The packed slot position is split into x and y, and both are shifted
                            // left by 10 to the unit position scale.
                            GameLogic3.setUnitPosition(MainCanvas.petUnit, (slotPos >> 16) << 10, ((short) slotPos) << 10);
                            GameScreen.setUnitState(MainCanvas.petUnit, 2);
                            MainCanvas.petSlotItems = new int[3];
                            MainCanvas.petSlotTimers = new int[3];
                            MainCanvas.petSlotStates = new int[3];
                            int[] items = MainCanvas.petSlotItems;
                            int length = items.length;
                            // -1 marks an empty pet slot.
                            for (int j = 0; j < length; j++) {
                                items[j] = -1;
                            }
                        }
                    }
                    if (MainCanvas.hasPartner) {
                        GameScreen.setUnitState(MainCanvas.partnerUnit, 2);
                        GameCore.updateTimers();
                    }
                    MainCanvas.cursorVisible = false;
                    // Packs (hotspotRects[0] + 1, hotspotRects[1] + 7); the (short) cast below
                    // restores a negative y.
                    int startPosition = ((MainCanvas.hotspotRects[0] + 1) << 16) & ~0xffff | (MainCanvas.hotspotRects[1] + 7) & 0xffff;
                    GameLogic3.placeUnit(startPosition >> 16, (short) startPosition, false);
                    // The camera target uses the same shift by 10 as unit positions.
                    MainCanvas.scrollTargetFixed = MainCanvas.scrollX << 10;
                    MainCanvas.selectionChanged = false;
                    break;
                default:
                    break;
            }
            // Scroll and camera return to 0 only when scene is the one already reported by
            // currentMenuItem.
            if (scene == GameEngine.currentMenuItem()) {
                MainCanvas.scrollX = 0;
                MainCanvas.scrollY = 0;
                MainCanvas.scrollTargetFixed = 0;
                MainCanvas.scrollTargetFixed = 0;
                GameLogic3.initState();
                GameLogic2.updatePanel();
            }
        }
    }

    /**
     * With phase 1 (a press), keys 44 and 43 and key 131087 are handled and a direction is
     * ignored. With phase 2 (a release), a direction moves the cursor.
     */
    public static void handleKeyInput(int key, int phase) {
        // When both codes of an axis are held, the one giving -1 wins.
        int dx = GameUtils.containsValue(key, 196614) ? -1 : GameUtils.containsValue(key, 196617) ? 1 : 0;
        int dy = GameUtils.containsValue(key, 196608) ? -1 : GameUtils.containsValue(key, 196611) ? 1 : 0;
        if (phase == 1) {
            if (GameUtils.containsValue(key, 44)) {
                GameLogic2.handleKey(GameEngine.currentMenuItem(), 0);
                return;
            }
            if (GameUtils.containsValue(key, 43)) {
                GameLogic2.handleKey(GameEngine.currentMenuItem(), 1);
                return;
            }
            if (GameUtils.containsValue(key, 131087)) {
                switch (GameEngine.currentMenuItem()) {
                    case 4300:
                        GameUtils.handleCursorAction();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (dx != 0 || dy != 0) {
                return;
            }
        } else if (phase == 2 && (dx != 0 || dy != 0)) {
            switch (GameEngine.currentMenuItem()) {
                case 4300: {
                    // The key is dropped while the event at the read index has a kind other than
                    // 3. Kind 3 events are the ones enqueueEvent gives no needsRefresh.
                    if (MainCanvas.queueHead != MainCanvas.queueTail && MainCanvas.messageQueue[MainCanvas.queueHead].kind != 3) {
                        break;
                    }
                    int direction = dx << 16 & ~0xffff | dy & 0xffff;
                    if (!MainCanvas.cursorVisible) {
                        MainCanvas.cursorVisible = true;
                    }
                    // pick the closest cursor target in the pressed direction
                    int bestNear = -1;
                    int bestFar = -1;
                    int nearScore = Integer.MAX_VALUE;
                    int farDistance = Integer.MAX_VALUE;
                    int cursorX = MainCanvas.cursorPacked >> 16;
                    short cursorY = (short) MainCanvas.cursorPacked;
                    boolean horizontal = direction >> 16 != 0;
                    int targetCount = GameLogic3.collectHotspots();
                    // hotspots holds pairs of [layer, packed position], one pair per target.
                    for (int j = 0; j < targetCount << 1; j += 2) {
                        int targetX = MainCanvas.hotspots[j + 1] >> 16;
                        short targetY = (short) MainCanvas.hotspots[j + 1];
                        int layer = MainCanvas.hotspots[j];
                        // A candidate must be on the cursor's layer, not at the cursor, ahead in
                        // the pressed direction, and inside the 45-degree cone around that
                        // direction.
                        if ((targetX != cursorX || targetY != cursorY) && layer == MainCanvas.selectedKey) {
                            int offX = -(cursorX - targetX);
                            int offY = -(cursorY - targetY);
                            int maxX;
                            int maxY;
                            if (horizontal) {
                                maxX = Integer.MAX_VALUE;
                                maxY = 7;
                            } else {
                                maxX = 7;
                                maxY = Integer.MAX_VALUE;
                            }
                            if (offX * (direction >> 16) + offY * (short) direction > 0 && (horizontal && GameLogic3.abs(offY) <= GameLogic3.abs(offX)
                                    || !horizontal && GameLogic3.abs(offX) <= GameLogic3.abs(offY))) {
                                int distance = offX * offX + offY * offY;
                                // Within 7 cells sideways, a target scores its distance along plus
                                // 2.25 times its sideways offset, or 3 times from 3 cells out. Any
                                // such target beats every target farther sideways; those only
                                // serve as a fallback, chosen by squared distance. Example, moving
                                // along +x: (+5, +2) scores 5 + 4 = 9 and (+4, +3) scores 4 + 9 =
                                // 13. On equal scores the first target found wins.
                                if (GameLogic3.abs(offX) <= maxX && GameLogic3.abs(offY) <= maxY) {
                                    int score;
                                    if (horizontal) {
                                        if (GameLogic3.abs(offY) < 3) {
                                            score = GameLogic3.abs(offX) + GameLogic3.abs(offY) * 225 / 100;
                                        } else {
                                            score = GameLogic3.abs(offX) + GameLogic3.abs(offY) * 300 / 100;
                                        }
                                    } else if (GameLogic3.abs(offX) < 3) {
                                        score = GameLogic3.abs(offY) + GameLogic3.abs(offX) * 225 / 100;
                                    } else {
                                        score = GameLogic3.abs(offY) + GameLogic3.abs(offX) * 300 / 100;
                                    }
                                    if (score < nearScore) {
                                        nearScore = score;
                                        bestNear = j;
                                    }
                                } else if (distance < farDistance) {
                                    farDistance = distance;
                                    bestFar = j;
                                }
                            }
                        }
                    }
                    if (bestNear != -1) {
                        MainCanvas.cursorPacked = MainCanvas.hotspots[bestNear + 1];
                    } else if (bestFar != -1) {
                        MainCanvas.cursorPacked = MainCanvas.hotspots[bestFar + 1];
                    }
                    MainCanvas.selectionChanged = false;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Runs a frame only while leavingLevel is clear. leavingLevel is tested again after update
     * because the frame may set it. Once it is set, before or during the update, every loaded module
     * is unloaded, shortTable[715] is reset and false is returned.
     */
    public static boolean runGameFrame() {
        if (!MainCanvas.leavingLevel) {
            GameLogic3.update();
            MainCanvas.repaintPending = !MainCanvas.leavingLevel;
        }
        if (MainCanvas.leavingLevel) {
            GameEngine.unloadModules(-1);
            MainCanvas.shortTable[715] = 0;
        }
        return !MainCanvas.leavingLevel;
    }

    /**
     * Returns false and restores defaults when no record exists. Otherwise returns true, also when
     * the header check fails and defaults are restored instead. The read order is the record
     * layout and must match the writer; a full record is 896 bytes. A shorter record throws
     * part-way, which is caught: fields already read keep their new values and the rest keep their
     * old ones.
     */
    public static boolean loadSaveData() {
        byte[] record = GameScreen.readRecord("Delicious");
        if (record == null) {
            GameLogic3.newGame();
            return false;
        }
        try {
            MainCanvas.byteInput = new ByteArrayInputStream(record);
            MainCanvas.recordInput = new DataInputStream(MainCanvas.byteInput);
            // 4729345 is the header value a valid record starts with.
            if (MainCanvas.recordInput.readInt() != 4729345) {
                GameLogic3.newGame();
            } else {
                for (int i = 0; i < 150; i++) {
                    MainCanvas.levelRecords[i] = MainCanvas.recordInput.readInt();
                }
                // These values are read only to keep the stream position: one int, three ints,
                // eight bytes, one int and fifty ints.
                MainCanvas.recordInput.readInt();
                for (int i = 0; i < 3; i++) {
                    MainCanvas.recordInput.readInt();
                }
                MainCanvas.recordInput.skipBytes(8);
                MainCanvas.recordInput.readInt();
                for (int i = 0; i < 50; i++) {
                    MainCanvas.recordInput.readInt();
                }
                MainCanvas.difficulty = MainCanvas.recordInput.readInt();
                MainCanvas.tutorialEnabled = MainCanvas.recordInput.readBoolean();
                // The option slot at shortTable[754] mirrors tutorialEnabled.
                MainCanvas.options[MainCanvas.shortTable[754]] = MainCanvas.tutorialEnabled ? (byte) 1 : (byte) 0;
                MainCanvas.selectedStage = MainCanvas.recordInput.readInt();
                MainCanvas.selectedWorld = MainCanvas.recordInput.readInt();
                for (int i = 0; i < 42; i++) {
                    MainCanvas.hintStates[i] = MainCanvas.recordInput.readByte();
                }
                for (int i = 0; i < 9; i++) {
                    MainCanvas.optionBytes[i] = MainCanvas.recordInput.readByte();
                }
            }
            MainCanvas.byteInput = null;
            MainCanvas.recordInput = null;
        } catch (Exception e) {
        }
        // Runs on every path that found a record, so currentWorld follows selectedWorld even after
        // defaults were restored.
        MainCanvas.currentWorld = MainCanvas.selectedWorld;
        return true;
    }

    /**
     * For ids 300 to 302 and 307, returns width << 16 | height. The width is the larger of the
     * widths for formatted 9999 and 19999, plus 6. The height is the font height, one more for
     * 300. Every other id gives 0.
     */
    public static int getLevelParams(int id) {
        if ((id >= 300 && id <= 302) || id == 307) {
            int unusedWidthA = GameUtils.measureText(0, GameLogic2.formatNumber(9999)) + 6;
            int unusedWidthB = GameUtils.measureText(0, GameLogic2.formatNumber(9999)) + 6;
            int width = GameUtils.measureText(0, GameLogic2.formatNumber(9999)) + 6;
            int maxWidth = width >= GameUtils.measureText(0, GameLogic2.formatNumber(19999)) + 6 ? width : GameUtils.measureText(0, GameLogic2.formatNumber(19999)) + 6;
            int fontHeight = id == 300 ? GameLogic3.getFontHeight(0) + 1 : GameLogic3.getFontHeight(0);
            if (id == 307) {
                fontHeight = GameLogic3.getFontHeight(0);
            }
            return (maxWidth << 16) | fontHeight;
        } else if (id == 10) {
            return 0;
        } else {
            if (id == 20) {
                return 0;
            }
            return 0;
        }
    }

    /**
     * Progress and options are written before the flags and previousScreen 4 are set.
     */
    public static void saveAndLeaveLevel() {
        GameLogic2.saveGame();
        GameCore.saveOptions();
        MainCanvas.dialogOpen = true;
        MainCanvas.leavingLevel = true;
        MainCanvas.shakeFlag = true;
        MainCanvas.musicFlag = false;
        MainCanvas.previousScreen = 4;
    }

    /**
     * Counts carried items whose owner, in the high 16 bits, is owner. Empty slots hold -1, whose
     * high half is also -1, so owner -1 counts the empty slots.
     */
    public static int countItemsOfOwner(int owner) {
        int count = 0;
        for (int j = 0; j < 60; j++) {
            if (MainCanvas.waitingIds[j] >> 16 == owner) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fills a free animSlots entry (14 ints each) as a type 6 record at the unit's cell scaled
     * to pixels. The y lift is 18 when field 23 is 2003, otherwise 25. The record repeats 3 times
     * at 1666 ms, 4998 ms in all.
     */
    private static void initRecord(int unit, int unused) {
        int slot = GameScreen.findFreeSlot();
        int cellX = MainCanvas.unitData[((unit - 1) * 25) + 6] >> 10;
        int cellY = MainCanvas.unitData[((unit - 1) * 25) + 7] >> 10;
        int layer = cellY + 4;
        int x = cellX * 3;
        int y = ((cellY + 1) * 3) - (MainCanvas.unitData[((unit - 1) * 25) + 23] == 2003 ? 18 : 25);
        MainCanvas.animSlots[slot * 14] = 6;
        MainCanvas.animSlots[(slot * 14) + 1] = 4;
        MainCanvas.animSlots[(slot * 14) + 2] = 83;
        MainCanvas.animSlots[(slot * 14) + 3] = x;
        MainCanvas.animSlots[(slot * 14) + 4] = y;
        MainCanvas.animSlots[(slot * 14) + 5] = layer;
        MainCanvas.animSlots[(slot * 14) + 6] = 1666;
        MainCanvas.animSlots[(slot * 14) + 7] = 0;
        MainCanvas.animSlots[(slot * 14) + 9] = 3;
        MainCanvas.animSlots[(slot * 14) + 8] = 3;
        MainCanvas.animSlots[(slot * 14) + 12] = 1;
    }

    /**
     * Advances the 20 animation records. Field 7 is elapsed time and field 6 its limit. A nonzero
     * field 13 switches the step from gameDelta to realDelta, except for types 4 and 5, which
     * always use gameDelta.
     */
    public static void updateRecords() {
        for (int i = 0; i < 20; i++) {
            switch (MainCanvas.animSlots[i * 14]) {
                case 1: {
                    int time = MainCanvas.animSlots[(i * 14) + 7] + (MainCanvas.animSlots[(i * 14) + 13] == 0 ? MainCanvas.gameDelta : MainCanvas.realDelta);
                    // Type 1 is cleared once its time reaches the limit.
                    if (time >= MainCanvas.animSlots[(i * 14) + 6]) {
                        GameCore.clearRecord(i);
                        break;
                    }
                    MainCanvas.animSlots[(i * 14) + 7] = time;
                    break;
                }
                // Type 2 only accumulates time and never expires here.
                case 2:
                    MainCanvas.animSlots[(i * 14) + 7] = MainCanvas.animSlots[(i * 14) + 7] + (MainCanvas.animSlots[(i * 14) + 13] == 0 ? MainCanvas.gameDelta : MainCanvas.realDelta);
                    break;
                case 3:
                case 6: {
                    int time = MainCanvas.animSlots[(i * 14) + 7] + (MainCanvas.animSlots[(i * 14) + 13] == 0 ? MainCanvas.gameDelta : MainCanvas.realDelta);
                    // Types 3 and 6 restart from 0 after each run, dropping any overshoot, until
                    // field 9 counts down to 0.
                    if (time >= MainCanvas.animSlots[(i * 14) + 6]) {
                        MainCanvas.animSlots[(i * 14) + 9] = MainCanvas.animSlots[(i * 14) + 9] - 1;
                        if (MainCanvas.animSlots[(i * 14) + 9] > 0) {
                            MainCanvas.animSlots[(i * 14) + 7] = 0;
                            break;
                        }
                        GameCore.clearRecord(i);
                        break;
                    }
                    MainCanvas.animSlots[(i * 14) + 7] = time;
                    break;
                }
                case 4:
                case 5:
                    MainCanvas.animSlots[(i * 14) + 7] = MainCanvas.animSlots[(i * 14) + 7] + MainCanvas.gameDelta;
                    if (MainCanvas.animSlots[(i * 14) + 7] >= MainCanvas.animSlots[(i * 14) + 6]) {
                        GameCore.clearRecord(i);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Places the unit in the first free place, filling place 0 of every usable slot before place
     * 1. A slot is usable only if both of its origin values are 0 or more. seatIds keeps 4 places
     * per slot. Returns the packed cell of the place, or -1 when all places are taken.
     */
    public static int claimFreeSeat(int unit) {
        for (int place = 0; place < 4; place++) {
            for (int slot = 0; slot < 3; slot++) {
                if (MainCanvas.tableSlots[slot << 1] >= 0 && MainCanvas.tableSlots[(slot << 1) + 1] >= 0 && MainCanvas.seatIds[(slot << 2) + place] == -1) {
                    MainCanvas.seatIds[(slot << 2) + place] = unit;
                    return packPosition(slot, place);
                }
            }
        }
        return -1;
    }

    /**
     * Screen position of place 0 of the slot: x is x * 3 and y is (y + 4) * 3 - 25 + 52. Example:
     * origin (10, 20) gives (30, 99). In world 2, slot 1 moves 2 pixels right.
     */
    public static int getSlotPosition(int slot) {
        int packed = packPosition(slot, 0);
        int x = (packed >> 16) * 3;
        int y = ((short) packed + 4) * 3 - 25 + 52;
        if (MainCanvas.currentWorld == 2 && slot == 0) {
        }
        if (MainCanvas.currentWorld == 2 && slot == 1) {
            x += 2;
        }
        return x << 16 & ~0xffff | y & 0xffff;
    }

    /**
     * Each place of a slot sits one cell right and two cells up from the one before: origin (10,
     * 20), place 2 gives (12, 16). Only the low 16 bits of y are kept.
     */
    public static int packPosition(int slot, int place) {
        int x = MainCanvas.tableSlots[slot << 1];
        int y = MainCanvas.tableSlots[(slot << 1) + 1];
        return (((x + place) << 16) & (-65536)) | ((y - (place << 1)) & 65535);
    }

    /**
     * Screen position for the entry (5 ints each): x is column * 3 + 13, and y is row * 3 + 46
     * plus 13 when field 1 is 4, otherwise plus 11.
     */
    public static int getEntryPosition(int entry) {
        int height = MainCanvas.stationRecords[(entry * 5) + 1] == 4 ? 26 : 23;
        return ((((MainCanvas.stationRecords[(entry * 5) + 2] * 3) + 6) + 7) << 16) | ((((MainCanvas.stationRecords[(entry * 5) + 3] * 3) - 6) + 52 + (height / 2)) & 65535);
    }

    /**
     * Offsets alternate sides and stack upward: 0 gives (3, 0), 1 gives (-3, 0), 2 gives (3, -3)
     * and 3 gives (-3, -3).
     */
    public static int getDirectionOffset(int index) {
        return (((index % 2 == 0 ? 3 : -3) << 16) & (-65536)) | ((-(index / 2)) * 3 & 65535);
    }

    public static void setUnitTarget(int unit, int x, int y) {
        MainCanvas.unitData[((unit - 1) * 25) + 8] = x;
        MainCanvas.unitData[((unit - 1) * 25) + 9] = y;
    }

    public static void setUnitIdle(int unit) {
        GameScreen.setUnitState(unit, 2);
    }

    /**
     * Accepts the nearest entity only if its kind is 13; otherwise returns -1.
     */
    private static int findTargetUnit(int table) {
        int unit = GameEngine.getFirstSeatUnit(table, 0);
        if (unit >= 0 && GameUtils.getEntityKind(unit) == 13) {
            return unit;
        }
        return -1;
    }

    /**
     * Advances all 30 unit records by delta ms. A record whose field 0 is 0 is free and skipped.
     * Field 1 is the state, fields 6 and 7 the position, 8 and 9 the target, 13 the travel counter
     * (-1 once arrived) and 17 the countdown used by most timed states.
     */
    public static void updateUnits(int delta) {
        for (int base = 0; base < 750; base += 25) {
            if (MainCanvas.unitData[base] != 0) {
                int unit = (base / 25) + 1;
                int state = MainCanvas.unitData[base + 1];
                MainCanvas.unitData[base + 4] += delta;
                // Type 2 in states 4, 9, 12, 13 and 20: field 15 counts down directly when field
                // 19 is negative, and through addToGroup when field 19 is 0.
                if (MainCanvas.unitData[base] == 2) {
                    int lane = MainCanvas.unitData[((unit - 1) * 25) + 19];
                    switch (state) {
                        case 4:
                        case 9:
                        case 12:
                        case 13:
                        case 20:
                            if (lane >= 0) {
                                if (lane == 0) {
                                    GameLogic2.addToGroup(unit, 15, -delta);
                                    break;
                                }
                            } else {
                                MainCanvas.unitData[base + 15] -= delta;
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // This check runs in every state. The refill is added, so any overshoot below
                    // 0 carries into the next round. Each refill takes one from field 14 and sets
                    // field 22.
                    if (MainCanvas.unitData[base + 15] <= 0) {
                        MainCanvas.unitData[base + 15] += GameLogic2.getScaledValue(MainCanvas.unitData[base + 23]);
                        MainCanvas.unitData[base + 14] -= 1;
                        MainCanvas.unitData[base + 22] = 1;
                        // Field 14 going negative refreshes the item; with field 19 at 0 or less
                        // it also costs 50 points, shown at the unit.
                        if (MainCanvas.unitData[((unit - 1) * 25) + 14] < 0) {
                            GameLogic2.sendUnitToExit(unit);
                            if (MainCanvas.unitData[((unit - 1) * 25) + 19] <= 0) {
                                GameScreen.addFloatingText(14433792, 59, -50, (MainCanvas.unitData[((unit - 1) * 25) + 6] >> 10) * 3, ((MainCanvas.unitData[((unit - 1) * 25) + 7] >> 10) * 3) + 52, 2000, 0);
                                GameLogic3.addScore(-50);
                            }
                        }
                    }
                }
                // Moving states. State 17 arrives at once; the others arrive when advanceTrack
                // reports it.
                if (state == 1 || state == 7 || state == 8 || state == 10 || state == 11 || state == 17) {
                    int travel = MainCanvas.unitData[base + 13];
                    if (travel >= 0 || state == 17) {
                        int nextTravel = travel + delta;
                        if (state == 17 || GameCore.advanceTrack(unit, nextTravel)) {
                            // the unit reached its target cell
                            nextTravel = -1;
                            // On arrival the position snaps to the target cell.
                            MainCanvas.unitData[base + 6] = MainCanvas.unitData[base + 8];
                            MainCanvas.unitData[base + 7] = MainCanvas.unitData[base + 9];
                            int station = MainCanvas.unitData[((unit - 1) * 25) + 18];
                            // Type 1 checks what it reached, in this order: a unit served there,
                            // the object it carries, a hit, then a building. While playing, a unit
                            // standing on the cell counts as building 35.
                            if (MainCanvas.unitData[base] == 1) {
                                MainCanvas.lastHitX = -1;
                                MainCanvas.lastHitY = -1;
                                int cellX = MainCanvas.unitData[base + 6] >> 10;
                                int cellY = MainCanvas.unitData[base + 7] >> 10;
                                int customer = GameEngine.findWaitingCustomer(station);
                                int hit = GameLogic3.collectAt(cellX, cellY);
                                int table = GameLogic2.findSlotIndex(cellX, cellY);
                                int building = GameLogic2.findItemAt(cellX, cellY);
                                if (building < 0 && GameLogic3.hasPetSlots() && GameLogic3.findPetSlotCell(cellX * 3, cellY * 3, false) >= 0) {
                                    building = 35;
                                }
                                // When no unit serves the object, the unit waiting at the slot is
                                // used, but only if it is of kind 13.
                                if (customer <= 0 && table >= 0) {
                                    customer = findTargetUnit(table);
                                }
                                if (customer > 0) {
                                    int itemCount = countItemsOfOwner(customer);
                                    if (GameEngine.serveOrder(customer)) {
                                        int customerKind = MainCanvas.unitData[((customer - 1) * 25) + 23];
                                        if (customer != MainCanvas.busyUnit) {
                                            if (table >= 0) {
                                                GameScreen.setUnitState(customer, 9);
                                                MainCanvas.unitData[((customer - 1) * 25) + 15] = GameLogic2.getScaledValue(customerKind);
                                                showHint(35, MainCanvas.bonusX + 2, MainCanvas.bonusY);
                                                dismissHint(34);
                                            } else {
                                                GameLogic2.setGroupValue(customer, 5);
                                                GameLogic3.setGroupField(customer, 17, 12000);
                                                GameLogic3.setGroupField(customer, 15, GameLogic2.getScaledValue(customerKind));
                                                GameEngine.setStationState(station, 2);
                                            }
                                        }
                                        int bonus;
                                        // Carrying more than one item pays 5 points per extra
                                        // item, so 3 items give 10 points. The player unit never
                                        // gets this bonus.
                                        if (MainCanvas.unitData[((customer - 1) * 25) + 21] > 0 && customer != MainCanvas.playerUnit && (bonus = (itemCount - 1) * 5) > 0) {
                                            GameScreen.addFloatingText(16722132, 61, bonus, (MainCanvas.unitData[((customer - 1) * 25) + 6] >> 10) * 3, ((MainCanvas.unitData[((customer - 1) * 25) + 7] >> 10) * 3) + 52, 2000, 1);
                                            GameLogic3.addScore(bonus);
                                        }
                                        // Every second serve in a row with field 21 above 0 pays
                                        // 10 points; a serve with field 21 at 0 or less resets the
                                        // run.
                                        if (MainCanvas.unitData[((customer - 1) * 25) + 21] > 0) {
                                            if (!MainCanvas.lockedFlag) {
                                                MainCanvas.lockedFlag = true;
                                            } else {
                                                GameScreen.addFloatingText(16722132, 69, 10, (MainCanvas.unitData[((customer - 1) * 25) + 6] >> 10) * 3, ((MainCanvas.unitData[((customer - 1) * 25) + 7] >> 10) * 3) + 52, 2000, 1);
                                                GameLogic3.addScore(10);
                                                MainCanvas.lockedFlag = false;
                                            }
                                        } else {
                                            MainCanvas.lockedFlag = false;
                                        }
                                        // Field 14 grows by one per serve, up to 4, unless field
                                        // 22 is set or the unit is busy.
                                        if (MainCanvas.unitData[((customer - 1) * 25) + 22] == 0 && MainCanvas.unitData[((customer - 1) * 25) + 14] < 4 && customer != MainCanvas.busyUnit) {
                                            if (table >= 0) {
                                                MainCanvas.unitData[((customer - 1) * 25) + 14] += 1;
                                            } else {
                                                GameLogic2.addToGroup(customer, 14, 1);
                                            }
                                        }
                                    }
                                    setUnitIdle(unit);
                                } else if (station >= 0) {
                                    int stationType = GameLogic3.getStationType(station);
                                    // Items 4 and 5 start a 4000 ms state 6 unless hasPartner is
                                    // set. The sub-state depends on whether the item kind is below
                                    // 2.
                                    if (MainCanvas.hasPartner || !(stationType == 4 || stationType == 5)) {
                                        setUnitIdle(unit);
                                    } else {
                                        GameScreen.setUnitState(unit, 6);
                                        MainCanvas.unitData[((unit - 1) * 25) + 17] = 4000;
                                        if (GameLogic3.getStationKind(station) < 2) {
                                            GameScreen.setUnitAnimation(unit, 6);
                                        } else {
                                            GameScreen.setUnitAnimation(unit, 5);
                                        }
                                    }
                                } else if (hit >= 0) {
                                    GameUtils.collectPayments();
                                    setUnitIdle(unit);
                                } else if (building >= 0) {
                                    switch (building) {
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 46:
                                        case 47:
                                        case 48:
                                        case 49:
                                        case 50:
                                        case 51:
                                        case 52:
                                        case 53:
                                        case 54:
                                        case 67:
                                        case 68:
                                        case 69:
                                        case 70:
                                            // These buildings pass GameLogic3.peekQueue(); the
                                            // next group passes popQueue(), which removes the
                                            // head.
                                            if (GameEngine.hasPending()) {
                                                GameLogic2.selectItemAction(unit, GameLogic3.peekQueue());
                                                break;
                                            }
                                            setUnitIdle(unit);
                                            break;
                                        case 8:
                                        case 24:
                                        case 56:
                                        case 74:
                                        case 98:
                                        case 99:
                                        case 123:
                                            if (GameEngine.isAllowedCase(building)) {
                                                GameLogic2.selectItemAction(unit, popQueue());
                                                break;
                                            }
                                            setUnitIdle(unit);
                                            break;
                                        case 13:
                                        case 88:
                                        case 93:
                                            GameLogic2.selectItemAction(unit, building);
                                            break;
                                        case 14:
                                            // Building 14 works only while neither orderActive nor
                                            // inventoryOpen is set, and then starts a new turn.
                                            if (!MainCanvas.orderActive && !MainCanvas.inventoryOpen) {
                                                GameLogic2.selectItemAction(unit, building);
                                                resetTurnState();
                                                break;
                                            }
                                            setUnitIdle(unit);
                                            break;
                                        case 20:
                                            GameLogic2.selectItemAction(unit, building);
                                            break;
                                        case 27:
                                        case 29:
                                            GameLogic2.selectItemAction(unit, building);
                                            break;
                                        case 28:
                                            if (!MainCanvas.spawnBlocked) {
                                                GameLogic2.useSpecial();
                                            }
                                            break;
                                        case 34:
                                            GameLogic2.selectItemAction(unit, building);
                                            break;
                                        case 35:
                                            // Building 35 needs a unit at the cell. Without one,
                                            // the pending event is ticked and the unit goes idle.
                                            if (GameEngine.hasPending()) {
                                                MainCanvas.petTarget = GameLogic2.findPetSlotAt(cellX * 3, cellY * 3);
                                                if (MainCanvas.petTarget != -1) {
                                                    GameLogic2.selectItemAction(unit, building);
                                                    break;
                                                }
                                                GameScreen.tickPendingEvent();
                                                setUnitIdle(unit);
                                                break;
                                            }
                                            setUnitIdle(unit);
                                            break;
                                        case 41:
                                            GameLogic2.selectItemAction(unit, building);
                                            break;
                                        case 55:
                                            GameLogic2.selectItemAction(unit, building);
                                            break;
                                        case 117:
                                            GameLogic2.selectItemAction(unit, building);
                                            break;
                                        default:
                                            if (GameEngine.hasPending()) {
                                                GameLogic2.selectItemAction(unit, GameLogic3.peekQueue());
                                                break;
                                            }
                                            setUnitIdle(unit);
                                            break;
                                    }
                                } else {
                                    setUnitIdle(unit);
                                }
                            }
                            // Type 3 on arrival: items 4 and 5 start the 4000 ms state 6, other
                            // items give state 28, and no item gives state 2.
                            if (MainCanvas.unitData[base] == 3) {
                                if (station >= 0) {
                                    int stationType = GameLogic3.getStationType(station);
                                    if (stationType != 4 && stationType != 5) {
                                        GameScreen.setUnitState(unit, 28);
                                    } else {
                                        GameScreen.setUnitState(unit, 6);
                                        MainCanvas.unitData[((unit - 1) * 25) + 17] = 4000;
                                        if (GameLogic3.getStationKind(station) < 2) {
                                            GameScreen.setUnitAnimation(unit, 6);
                                        } else {
                                            GameScreen.setUnitAnimation(unit, 5);
                                        }
                                    }
                                } else {
                                    GameScreen.setUnitState(unit, 2);
                                }
                            }
                            // Type 4 on arrival: items 1, 2 and 5 give state 18 for 5000 ms, other
                            // items give state 19 for 2000 ms.
                            if (MainCanvas.unitData[base] == 4) {
                                if (station >= 0) {
                                    int stationType = GameLogic3.getStationType(station);
                                    if (stationType != 1 && stationType != 5 && stationType != 2) {
                                        GameScreen.setUnitState(unit, 19);
                                        MainCanvas.unitData[((unit - 1) * 25) + 17] = 2000;
                                    } else {
                                        GameScreen.setUnitState(unit, 18);
                                        MainCanvas.unitData[((unit - 1) * 25) + 17] = 5000;
                                        GameScreen.setUnitAnimation(unit, 10);
                                    }
                                } else {
                                    GameScreen.setUnitState(unit, 2);
                                    // In world 3, level 7, a type 4 unit arriving without an item
                                    // also gets sub-state 69.
                                    if (MainCanvas.currentWorld == 3 && MainCanvas.currentStage == 7) {
                                        GameScreen.setUnitAnimation(unit, 69);
                                    }
                                }
                            }
                            // Type 2 on arrival: with an item, state 3 for 5000 ms. From state 8,
                            // state 20 and tip 35. From state 11, only place 0 of its slot waits
                            // 5000 ms with an animation and the others take state 12. From state
                            // 10, the unit is removed.
                            if (MainCanvas.unitData[base] == 2) {
                                if (station >= 0) {
                                    GameScreen.setUnitState(unit, 3);
                                    MainCanvas.unitData[((unit - 1) * 25) + 17] = 5000;
                                } else if (MainCanvas.unitData[base + 1] == 8) {
                                    GameScreen.setUnitState(unit, 20);
                                    showHint(35, MainCanvas.bonusX + 2, MainCanvas.bonusY);
                                } else if (MainCanvas.unitData[base + 1] == 11) {
                                    if (GameCore.indexOfSlot(unit) == 0) {
                                        GameScreen.setUnitState(unit, 14);
                                        MainCanvas.unitData[((unit - 1) * 25) + 17] = 5000;
                                        initRecord(unit, 5000);
                                    } else {
                                        GameScreen.setUnitState(unit, 12);
                                    }
                                } else if (MainCanvas.unitData[base + 1] == 10) {
                                    removeUnit(unit);
                                } else {
                                    GameScreen.setUnitState(unit, 2);
                                }
                            }
                            // Any state other than 2 or 10 sends a type 8 or type 7 unit to state
                            // 2; in state 1, advanceTrack(unit, -1) is called first.
                            if (MainCanvas.unitData[base] == 8 && (MainCanvas.unitData[base + 1] == 1 && GameCore.advanceTrack(unit, -1)
                                    || MainCanvas.unitData[base + 1] != 2 && MainCanvas.unitData[base + 1] != 10)) {
                                GameScreen.setUnitState(unit, 2);
                            }
                            if (MainCanvas.unitData[base] == 7 && (MainCanvas.unitData[base + 1] == 1 && GameCore.advanceTrack(unit, -1)
                                    || MainCanvas.unitData[base + 1] != 2 && MainCanvas.unitData[base + 1] != 10)) {
                                GameScreen.setUnitState(unit, 2);
                            }
                            if (MainCanvas.unitData[base] == 6) {
                                // For type 6 in state 1, the pet unit itself is set to state 2
                                // when advanceTrack(unit, -1) returns true.
                                if (MainCanvas.unitData[base + 1] == 1 && GameCore.advanceTrack(unit, -1)) {
                                    GameScreen.setUnitState(MainCanvas.petUnit, 2);
                                } else {
                                    GameScreen.setUnitState(unit, 2);
                                }
                            }
                        }
                        MainCanvas.unitData[base + 13] = nextTravel;
                    }
                    // The position copy is taken on every update while moving, after any arrival
                    // snap.
                    MainCanvas.unitData[base + 10] = MainCanvas.unitData[base + 6];
                    MainCanvas.unitData[base + 11] = MainCanvas.unitData[base + 7];
                }
                // Timed states: field 17 counts down by delta and the action fires at 0 or below.
                // state is the one read at the top of this update, so a state set on arrival above
                // is handled from the next update on.
                if (state == 6) {
                    MainCanvas.unitData[base + 17] -= delta;
                    if (MainCanvas.unitData[base + 17] <= 0) {
                        int station = MainCanvas.unitData[((unit - 1) * 25) + 18];
                        if (station >= 0) {
                            if (GameLogic3.getStationType(station) == 5) {
                                GameEngine.setStationState(station, 1);
                            } else {
                                GameEngine.setStationState(station, 0);
                            }
                        }
                        // The partner updates its item slot instead of going idle.
                        if (unit == MainCanvas.partnerUnit) {
                            GameCore.updateTimers();
                        } else {
                            GameScreen.setUnitState(unit, 2);
                        }
                    }
                } else if (state == 29) {
                    MainCanvas.unitData[base + 17] -= delta;
                    if (MainCanvas.unitData[base + 17] <= 0) {
                        GameScreen.setUnitState(unit, 7);
                    }
                } else if (state == 28) {
                    if (unit == MainCanvas.partnerUnit) {
                        GameCore.updateTimers();
                    }
                } else if (state == 18) {
                    MainCanvas.unitData[base + 17] -= delta;
                    if (MainCanvas.unitData[base + 17] <= 0) {
                        int station = MainCanvas.unitData[((unit - 1) * 25) + 18];
                        if (station >= 0) {
                            GameUtils.raiseMood(GameUtils.findUnitAtStation(station));
                        }
                        GameScreen.setUnitState(unit, 19);
                        MainCanvas.unitData[((unit - 1) * 25) + 17] = 2000;
                    }
                } else if (state == 19) {
                    MainCanvas.unitData[base + 17] -= delta;
                    if (MainCanvas.unitData[base + 17] <= 0) {
                        GameCore.resetCurrentItem();
                    }
                } else if (state == 3) {
                    MainCanvas.unitData[base + 17] -= delta;
                    if (MainCanvas.unitData[base + 17] <= 0) {
                        GameLogic2.setGroupValue(unit, 4);
                        GameCore.spawnRandomItems(unit, GameEngine.countSameGroup(unit));
                    }
                } else if (state == 14) {
                    MainCanvas.unitData[base + 17] -= delta;
                    if (MainCanvas.unitData[base + 17] <= 0) {
                        GameScreen.setUnitState(unit, 13);
                        GameCore.spawnRandomItems(unit, 2);
                    }
                } else if (state == 21) {
                    MainCanvas.unitData[base + 17] -= delta;
                    if (MainCanvas.unitData[base + 17] <= 0) {
                        GameScreen.setUnitState(unit, 2);
                    }
                } else if (state == 22) {
                    MainCanvas.unitData[base + 17] -= delta;
                    if (MainCanvas.unitData[base + 17] <= 0) {
                        GameScreen.setUnitState(unit, 2);
                    }
                } else if (state == 23) {
                    MainCanvas.unitData[base + 17] -= delta;
                    if (MainCanvas.unitData[base + 17] <= 0) {
                        GameScreen.setUnitState(unit, 2);
                    }
                } else if (state == 5) {
                    MainCanvas.unitData[base + 17] -= delta;
                    if (MainCanvas.unitData[base + 17] <= 0) {
                        if (MainCanvas.unitData[((unit - 1) * 25) + 19] <= 0) {
                            int station = MainCanvas.unitData[((unit - 1) * 25) + 18];
                            if (GameUtils.lookupEntry(station) == 1) {
                                GameEngine.setStationState(station, 4);
                            } else {
                                GameEngine.setStationState(station, 5);
                            }
                            // With every place taken, claimFreeSeat gives -1, which unpacks to (-1,
                            // -1).
                            int slot = claimFreeSeat(unit);
                            moveUnit(unit, slot >> 16, (short) slot, 8);
                        } else {
                            GameScreen.setUnitState(unit, 15);
                            GameScreen.setUnitAnimation(unit, 9);
                        }
                    }
                } else if (state == 2) {
                    // An idle type 1 unit follows pending request 0. A blocker or a slot at the
                    // new cell sets sub-state 15, and the blocker is stored in the player's field
                    // 18.
                    if (MainCanvas.unitData[base] == 1 && GameScreen.isActive(0)) {
                        int targetX = GameCore.getItemType(0);
                        int targetY = getCellValue(0);
                        GameLogic3.removeEntry(0);
                        GameLogic3.placeUnit(targetX, targetY, true);
                        int blocker = GameEngine.findStationIndex(targetX, targetY);
                        if (blocker >= 0) {
                            GameScreen.setUnitAnimation(unit, 15);
                            MainCanvas.unitData[((MainCanvas.playerUnit - 1) * 25) + 18] = blocker;
                        }
                        if (GameLogic2.findSlotIndex(targetX, targetY) != -1) {
                            GameScreen.setUnitAnimation(unit, 15);
                        }
                    }
                    if (MainCanvas.unitData[base] == 3 && GameScreen.isActive(1)) {
                        int targetX = GameCore.getItemType(1);
                        int targetY = getCellValue(1);
                        int station = GameLogic3.getSlotValue(1);
                        GameLogic3.removeEntry(1);
                        moveUnit(MainCanvas.partnerUnit, targetX, targetY, 7);
                        MainCanvas.unitData[((MainCanvas.partnerUnit - 1) * 25) + 18] = station;
                    }
                    if (MainCanvas.unitData[base] == 6) {
                        // An idle pet drops an item over 5000 ms when its timer has run out and
                        // its current slot is empty; otherwise it wanders for 2500 ms.
                        if (MainCanvas.petTimer <= 0 && MainCanvas.petSlotItems[MainCanvas.petSlot] < 0) {
                            GameScreen.setUnitState(MainCanvas.petUnit, 24);
                            MainCanvas.unitData[base + 17] = 5000;
                        } else {
                            GameScreen.setUnitState(MainCanvas.petUnit, 25);
                            MainCanvas.unitData[base + 17] = 2500;
                        }
                    }
                } else if (MainCanvas.unitData[base + 1] == 24) {
                    // States 24 and 25 fire only below 0, so a countdown that lands on exactly 0
                    // waits one more update.
                    MainCanvas.unitData[base + 17] -= delta;
                    if (MainCanvas.unitData[base + 17] < 0) {
                        GameScreen.setUnitState(MainCanvas.petUnit, 2);
                        // The slot gets bonusTarget (b2[2], ms), and a fresh timer is drawn from bonusConfig[0..1].
                        MainCanvas.petSlotItems[MainCanvas.petSlot] = MainCanvas.bonusTarget;
                        MainCanvas.petSlotStates[MainCanvas.petSlot] = 1;
                        MainCanvas.petSlotTimers[MainCanvas.petSlot] = 0;
                        MainCanvas.petTimer = randomInRange();
                        showHint(38, GameLogic3.getPetSlotPosition(MainCanvas.petSlot) >> 16, (short) GameLogic3.getPetSlotPosition(MainCanvas.petSlot));
                    }
                } else if (MainCanvas.unitData[base + 1] == 25) {
                    MainCanvas.unitData[base + 17] -= delta;
                    if (MainCanvas.unitData[base + 17] < 0) {
                        if (MainCanvas.petTimer <= 0 && MainCanvas.petSlotItems[MainCanvas.petSlot] < 0) {
                            GameScreen.setUnitState(MainCanvas.petUnit, 24);
                            MainCanvas.unitData[base + 17] = 5000;
                        } else {
                            int dest = GameEngine.pickPetSlot();
                            // The target is set to the current cell before the random move.
                            MainCanvas.unitData[((MainCanvas.petUnit - 1) * 25) + 8] = MainCanvas.unitData[((MainCanvas.petUnit - 1) * 25) + 6];
                            MainCanvas.unitData[((MainCanvas.petUnit - 1) * 25) + 9] = MainCanvas.unitData[((MainCanvas.petUnit - 1) * 25) + 7];
                            moveUnit(MainCanvas.petUnit, dest >> 16, (short) dest, 1);
                        }
                    }
                } else if (state == 16) {
                    MainCanvas.unitData[base + 17] -= delta;
                    if (MainCanvas.unitData[base + 17] <= 0) {
                        // Field 16 names the building being worked. For building 35 the pet target
                        // is released first.
                        int building = MainCanvas.unitData[base + 16];
                        if (building == 35) {
                            GameLogic3.releasePetSlot(MainCanvas.petTarget);
                            MainCanvas.petTarget = -1;
                        }
                        switch (building) {
                            case 13:
                                GameLogic3.checkTimers();
                                setUnitIdle(unit);
                                break;
                            case 14:
                                setUnitIdle(unit);
                                break;
                            case 20:
                                GameScreen.addSpecialCharge();
                                // Building 20 repeats while specialCharges is below 4 and request 0 is
                                // not active. Building 128 repeats while stat 123 is below
                                // getItemLimit(123).
                                if (MainCanvas.specialCharges < 4 && !GameScreen.isActive(0)) {
                                    GameLogic2.selectItemAction(unit, building);
                                    break;
                                }
                                setUnitIdle(unit);
                                break;
                            case 27:
                                GameEngine.transferStock(25);
                                setUnitIdle(unit);
                                break;
                            case 29:
                                GameEngine.transferStock(26);
                                setUnitIdle(unit);
                                break;
                            case 34:
                                // A queueLength of 0 or more means the queue holds an entry; see
                                // popQueue.
                                if (MainCanvas.specialTimer <= 0 && MainCanvas.queueLength >= 0) {
                                    GameUtils.handleDelayedAction(popQueue());
                                } else if (MainCanvas.specialTimer > 0) {
                                    GameUtils.handleDelayedAction(-1);
                                }
                                setUnitIdle(unit);
                                break;
                            case 113:
                                setUnitIdle(unit);
                                break;
                            case 128:
                                GameScreen.incrementCounter(123);
                                if (getStatValue(123) < GameLogic3.getItemLimit(123) && !GameScreen.isActive(0)) {
                                    GameLogic2.selectItemAction(unit, building);
                                    break;
                                }
                                setUnitIdle(unit);
                                break;
                            default:
                                // Any other building advances the pending list.
                                advanceQueue();
                                setUnitIdle(unit);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends unit toward cell (x, y) and sets state if findPath succeeds. A player already standing
     * there takes state 17. With state 10, a unit already there is removed at once.
     */
    public static void moveUnit(int unit, int x, int y, int state) {
        GameLogic2.clearTable(unit);
        int fromX = MainCanvas.unitData[((unit - 1) * 25) + 6] >> 10;
        int fromY = MainCanvas.unitData[((unit - 1) * 25) + 7] >> 10;
        GameLogic2.clearTable(unit);
        if (GameEngine.findPath(unit, fromX, fromY, x, y, 0)) {
            GameScreen.setUnitState(unit, state);
        }
        if (unit == MainCanvas.playerUnit && fromX == x && fromY == y) {
            GameScreen.setUnitState(unit, 17);
        }
        if (state == 10) {
            if (fromX == x && fromY == y) {
                removeUnit(unit);
            }
        }
    }

    /**
     * Starts a turn. The cursor is saved and the layer set to 1, so restoreSelection can return to
     * layer 0 at the saved cursor.
     */
    private static void resetTurnState() {
        MainCanvas.turnStartTime = MainCanvas.gameTime;
        MainCanvas.coinFlag = true;
        MainCanvas.sceneFlag = false;
        MainCanvas.turnPhase = 0;
        MainCanvas.turnCount = 1;
        MainCanvas.turnTarget = -1;
        MainCanvas.selectedKey = 1;
        MainCanvas.savedCursorPacked = MainCanvas.cursorPacked;
        GameUtils.updateCurrentValue();
        GameCore.showTutorialMessage(4096);
    }

    /**
     * queueLength is the index of the last entry, -1 when empty. Removes and returns the head by
     * shifting the rest down: queue [7, 9] with queueLength 1 returns 7 and leaves [9] with
     * queueLength 0.
     */
    public static int popQueue() {
        if (MainCanvas.queueLength < 0) {
            return -1;
        }
        int head = MainCanvas.eventLog[0];
        for (int j = 0; j < MainCanvas.queueLength; j++) {
            MainCanvas.eventLog[j] = MainCanvas.eventLog[j + 1];
        }
        MainCanvas.queueLength--;
        return head;
    }

    /**
     * Frees the unit: clears its first entry in activeUnits, sets every carried item it owns to -1
     * and marks its record free. The id check keeps 0 and negative ids from indexing before the
     * start of the array.
     */
    private static void removeUnit(int unit) {
        for (int j = 0; j < 25; j++) {
            if (MainCanvas.activeUnits[j] == unit) {
                MainCanvas.activeUnits[j] = -1;
                break;
            }
        }
        MainCanvas.activeUnitCount--;
        for (int j = 0; j < 60; j++) {
            if (MainCanvas.waitingIds[j] >> 16 == unit) {
                MainCanvas.waitingIds[j] = -1;
            }
        }
        if (unit >= 1) {
            MainCanvas.unitData[(unit - 1) * 25] = 0;
        }
    }

    /**
     * Draws a nine-piece panel from sprites base to base + 8: corners 0, 2, 5 and 7, top and bottom
     * edges 1 and 6, sides 3 and 4, fill 8.
     */
    public static void drawPanel(int x, int y, int w, int h, int unit, int tail, boolean urgent, boolean markOffscreen, boolean unusedA, boolean unusedB) {
        int innerW = w - 8;
        // With markOffscreen set, a panel lying wholly outside 0 to 128 after scrolling is replaced
        // by an edge marker.
        if (markOffscreen && (x - MainCanvas.scrollX + w - 2 < 0 || x - MainCanvas.scrollX + 2 > 128)) {
            // panel is off screen: draw a blinking edge marker instead
            boolean urgentMarker = urgent;
            if (unit > 0) {
                // For a unit, the marker style follows whether its field 14 is 1 or less, rather
                // than urgent.
                urgentMarker = MainCanvas.unitData[((unit - 1) * 25) + 14] <= 1;
            }
            int arrowSprite = urgentMarker ? 75 : 74;
            int orientation;
            int edgeX;
            if (x - MainCanvas.scrollX + w - 2 < 0) {
                orientation = 0;
                edgeX = 0;
            } else {
                orientation = 4;
                edgeX = 120;
            }
            // A triangle wave over 1500 ms, going from 0 up to 750 and back. The x wobble is -1, 0
            // or 1 pixel: 375 gives 0 and 750 gives 1.
            int blink = MainCanvas.gameTime % 1500;
            if (blink > 750) {
                blink = 750 - (blink - 750);
            }
            GameScreen.drawOrientedSprite(arrowSprite, edgeX + ((blink << 1) / 750 - 1), y + (h >> 1), Graphics.VCENTER | Graphics.LEFT, orientation);
            return;
        }
        // A tail of 0 or more means x is a world x and is shifted by the scroll; -1 means x is
        // already on screen.
        if (tail >= 0) {
            x -= MainCanvas.scrollX;
        }
        int base = urgent ? 28 : 19;
        int cornerW = getSpriteWidth(base);
        int cornerH = GameLogic2.getImageHeight(base);
        GameScreen.drawOrientedSprite(base, x, y, Graphics.TOP | Graphics.LEFT, 0);
        GameScreen.drawOrientedSprite(base + 2, x + w, y, Graphics.TOP | Graphics.RIGHT, 0);
        GameScreen.drawOrientedSprite(base + 5, x, y + h, Graphics.BOTTOM | Graphics.LEFT, 0);
        GameScreen.drawOrientedSprite(base + 7, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT, 0);
        // The caller's clip is kept here and restored after the edges and fill. The edges repeat
        // under a clip, so the last copy stops where the corner begins.
        MainCanvas.savedClipX = MainCanvas.clipX;
        MainCanvas.savedClipY = MainCanvas.clipY;
        MainCanvas.savedClipW = MainCanvas.clipWidth;
        MainCanvas.savedClipH = MainCanvas.clipHeight;
        GameUtils.intersectClip(x + cornerW, y, w - (cornerW << 1), h);
        for (int ex = x + cornerW; ex < (x + w) - cornerW; ex += getSpriteWidth(base + 1)) {
            GameScreen.drawOrientedSprite(base + 1, ex, y, Graphics.TOP | Graphics.LEFT, 0);
            GameScreen.drawOrientedSprite(base + 6, ex, y + h, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        GameUtils.intersectClip(x, y + cornerH, w, h - (cornerH * 2));
        for (int ey = y + cornerH; ey < (y + h) - cornerH; ey += GameLogic2.getImageHeight(base + 3)) {
            GameScreen.drawOrientedSprite(base + 3, x, ey, Graphics.TOP | Graphics.LEFT, 0);
            GameScreen.drawOrientedSprite(base + 4, x + w, ey, Graphics.TOP | Graphics.RIGHT, 0);
        }
        GameUtils.intersectClip(x + cornerW, y + cornerH, w - (cornerW << 1), h - (cornerH << 1));
        for (int fy = y + cornerH; fy < y + cornerH + h; fy += GameLogic2.getImageHeight(base + 8)) {
            for (int fx = x + cornerW; fx < x + cornerW + w; fx += getSpriteWidth(base + 8)) {
                GameScreen.drawOrientedSprite(base + 8, fx, fy, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        GameUtils.setClipRect(MainCanvas.savedClipX, MainCanvas.savedClipY, MainCanvas.savedClipW, MainCanvas.savedClipH);
        int tailSprite = urgent ? 88 : 87;
        // Pointer tail: 0 is centred below, 1 and 2 sit near the left and right ends below, and 3
        // is on the right side.
        switch (tail) {
            case 0:
                GameScreen.drawOrientedSprite(tailSprite, x + (w >> 1), y + h, Graphics.VCENTER | Graphics.HCENTER, 0);
                break;
            case 1:
                GameScreen.drawOrientedSprite(tailSprite, x + 4, y + h, Graphics.VCENTER | Graphics.HCENTER, 0);
                break;
            case 2:
                GameScreen.drawOrientedSprite(tailSprite, (x + w) - 4, y + h, Graphics.VCENTER | Graphics.HCENTER, 0);
                break;
            case 3:
                GameScreen.drawOrientedSprite(tailSprite, x + w, y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER, 3);
                break;
            default:
                break;
        }
        // Item icons form a grid 9 pixels apart starting at (3, 3), wrapping once the next icon
        // would pass x + w - 1. Example: w 40 puts four icons per row, at 3, 12, 21 and 30.
        if (unit >= 0) {
            int iconX = x + 3;
            int iconY = y + 3;
            int iconCount = GameEngine.min(4, countItemsOfOwner(unit));
            for (int k = 0; k < iconCount; k++) {
                int item = GameScreen.findNthOwnedItem(unit, k);
                boolean screenSpace = tail == -1;
                int spriteId = GameUtils.getSpriteId(item);
                if (screenSpace) {
                    // items that do not fit the current step are drawn with their alternate sprite
                    boolean dimmed;
                    if (MainCanvas.coinFlag) {
                        dimmed = item != 14 && item != 15;
                    } else if (MainCanvas.orderActive) {
                        dimmed = true;
                        // recipeTable entries are [length, recipe, ..., last item] and are length
                        // + 1 ints long. Only the last item of an entry for the current recipe
                        // counts.
                        int length = MainCanvas.recipeTable.length;
                        int recipe = MainCanvas.stationStates[0];
                        for (int j = 0; j < length; j += MainCanvas.recipeTable[j] + 1) {
                            if (MainCanvas.recipeTable[j + 1] == recipe && MainCanvas.recipeTable[j + MainCanvas.recipeTable[j]] == item) {
                                dimmed = false;
                                break;
                            }
                        }
                    } else {
                        dimmed = false;
                    }
                    if (dimmed) {
                        spriteId = GameCore.getEffectValue(item);
                    }
                }
                GameScreen.drawOrientedSprite(spriteId, iconX, iconY, Graphics.TOP | Graphics.LEFT, 0);
                iconX += 9;
                if (iconX + 8 > (x + 7) + innerW) {
                    iconX = x + 3;
                    iconY += 9;
                }
            }
        }
    }

    /**
     * The camera target is 64 pixels left of fixedX in the shift-by-10 scale, kept between 0 and
     * 52 pixels: 65536 is 64 << 10 and 53248 is 52 << 10.
     */
    public static void setScrollOffset(int fixedX) {
        MainCanvas.scrollTargetFixed = fixedX - 65536;
        if (MainCanvas.scrollTargetFixed > 53248) {
            MainCanvas.scrollTargetFixed = 53248;
        }
        if (MainCanvas.scrollTargetFixed < 0) {
            MainCanvas.scrollTargetFixed = 0;
        }
    }

    public static void restoreSelection() {
        MainCanvas.cursorPacked = MainCanvas.savedCursorPacked;
        MainCanvas.selectedKey = 0;
        MainCanvas.inventoryOpen = false;
    }

    /**
     * Stores item in the first free (-1) place; returns false when all orderQueueCapacity places are taken.
     */
    public static boolean addPending(int item) {
        for (int j = 0; j < MainCanvas.orderQueueCapacity; j++) {
            if (MainCanvas.orderQueue[j] == -1) {
                MainCanvas.orderQueue[j] = item;
                return true;
            }
        }
        return false;
    }

    /**
     * Processes the next pending item and moves past it; nothing happens once every place has been
     * passed. Items 46 to 54 never tick their effect.
     */
    public static void advanceQueue() {
        if (MainCanvas.orderQueueReady >= MainCanvas.orderQueueCapacity) {
            return;
        }
        int item = MainCanvas.orderQueue[MainCanvas.orderQueueReady];
        if (GameLogic3.getItemLimit(item) > 0 && (item < 46 || item > 54)) {
            GameCore.tickEffect(item);
        }
        if (MainCanvas.orderQueueReady < MainCanvas.orderQueueCapacity) {
            MainCanvas.orderQueueReady++;
        }
        MainCanvas.lockedFlag = false;
        // Message 2 is dismissed when any processed item is no longer carried; the carried item id
        // is the low 16 bits.
        for (int j = 0; j < MainCanvas.orderQueueReady; j++) {
            if (MainCanvas.orderQueue[j] >= 0) {
                boolean carried = false;
                int k = 0;
                while (true) {
                    if (k >= 60) {
                        break;
                    } else if (((short) MainCanvas.waitingIds[k]) == MainCanvas.orderQueue[j]) {
                        carried = true;
                        break;
                    } else {
                        k++;
                    }
                }
                if (!carried) {
                    GameCore.showTutorialMessage(2);
                }
            }
        }
    }

    /**
     * recordedEntries rows are 60 ints long; this reads entry 2 of the given row.
     */
    public static int getCellValue(int row) {
        return MainCanvas.recordedEntries[((row * 3) * 20) + 2];
    }

    /**
     * Maps variant ids to the id of their base type. Ids not listed come back unchanged.
     */
    public static int normalizeType(int type) {
        int base = type;
        switch (type) {
            case 3:
            case 4:
            case 5:
                base = 2;
                break;
            case 10:
            case 12:
                base = 8;
                break;
            case 15:
                base = 14;
                break;
            case 21:
            case 22:
            case 23:
                base = 28;
                break;
            case 30:
            case 31:
                base = 24;
                break;
            case 43:
            case 44:
            case 45:
                base = 42;
                break;
            case 119:
            case 120:
                base = 117;
                break;
            default:
                break;
        }
        return base;
    }

    /**
     * Centre cell of the first station of the normalised type: half the width and half the height
     * fields, each divided by 3, are added to its cell, so a width of 18 adds 3. Returns -1 when
     * no station matches; a centre at (-1, -1) also packs to -1.
     */
    public static int findPositionOfType(int type) {
        int base = normalizeType(type);
        for (int j = 0; j < MainCanvas.itemCount; j++) {
            if (MainCanvas.itemTable[j * 17] == base) {
                int halfW = (MainCanvas.itemTable[(j * 17) + 12] >> 1) / 3;
                int halfH = (MainCanvas.itemTable[(j * 17) + 13] >> 1) / 3;
                return (((MainCanvas.itemTable[(j * 17) + 4] + halfW) << 16) & (-65536)) | ((MainCanvas.itemTable[(j * 17) + 5] + halfH) & 65535);
            }
        }
        return -1;
    }

    /**
     * row is an itemTable row index, not a type.
     */
    public static int getStatValue(int row) {
        return MainCanvas.itemTable[(row * 17) + 10];
    }

    /**
     * Loading dots on a black 128 by 160 screen: 0 to 10 dots, one more every 150 ms, restarting
     * every 1650 ms, 8 pixels apart starting at x 26.
     */
    public static void drawProgress() {
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.fillRect(0, 0, 128, 160);
        int dots = (MainCanvas.elapsedTime % 1650) / 150;
        int dotX = 28;
        for (int j = 0; j < dots; j++) {
            MainCanvas.graphics.setColor(3394611);
            MainCanvas.graphics.fillRect(dotX - 2, 78, 4, 4);
            dotX += 8;
        }
    }

    /**
     * Gives a value from bonusConfig[0] up to but not including bonusConfig[1], provided the
     * random value is not negative. Equal bounds divide by zero.
     */
    public static int randomInRange() {
        int min = MainCanvas.bonusConfig[0];
        int span = MainCanvas.bonusConfig[1] - min;
        return min + GameLogic3.nextRandom() % span;
    }

    /**
     * Centres sprite 12, or 13 at level 2, in the given box; the orientation is 4 when type is
     * 20482.
     */
    public static void drawIcon(int id, int type, int x, int y, int w, int h) {
        int sprite = 12;
        int orientation = type == 20482 ? 4 : 0;
        if (GameCore.getLevel(id) == 2) {
            sprite = 12 + 1;
        }
        GameScreen.drawOrientedSprite(sprite, x + (w >> 1), y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER, orientation);
    }

    /**
     * Overwrites the event at the write index and advances the index modulo queueCapacity; the
     * read index is not touched. Kind 3 events get needsRefresh false.
     */
    public static void enqueueEvent(int kind, int textRef, int leftTarget, int rightTarget) {
        int queuedBefore = GameEngine.messageCount();
        Building entry = MainCanvas.messageQueue[MainCanvas.queueTail];
        MainCanvas.queueTail = (MainCanvas.queueTail + 1) % MainCanvas.queueCapacity;
        entry.kind = kind;
        entry.textRef = textRef;
        entry.leftTarget = leftTarget;
        entry.rightTarget = rightTarget;
        entry.animPos = 0;
        entry.animMode = 0;
        entry.style = 15;
        entry.vx = 0;
        entry.vy = 0;
        entry.animLen = 0;
        entry.animEnd = 0;
        entry.wobble = entry.animLen > 0;
        entry.pending = entry.animLen > 0 || entry.animEnd > 0;
        entry.needsRefresh = kind != 3;
        if (queuedBefore == 0) {
            GameCore.updateMessageQueue(0);
        }
    }

    /**
     * Shows the tip once. Only a tip in state 0 (never shown) takes one of the 8 places and moves
     * to state 1. When all places are taken nothing changes, so a later call can still show it.
     */
    public static void showHint(int tip, int x, int y) {
        if (tip < 0) {
            return;
        }
        if (MainCanvas.hintStates[tip] != 0) {
            return;
        }
        for (int place = 0; place < 8; place++) {
            if (MainCanvas.hintIds[place] < 0) {
                MainCanvas.hintStates[tip] = 1;
                MainCanvas.hintIds[place] = (byte) tip;
                MainCanvas.hintAges[place] = 0;
                int dx = 0;
                int dy = 0;
                // hintOffsets holds triples [id, dx, dy]; when an id repeats, the last triple wins.
                for (int j = 0; j < MainCanvas.hintOffsets.length; j += 3) {
                    if (MainCanvas.hintOffsets[j] == tip) {
                        dx = MainCanvas.hintOffsets[j + 1];
                        dy = MainCanvas.hintOffsets[j + 2];
                    }
                }
                // Positions are stored as bytes, so values outside -128 to 127 wrap.
                MainCanvas.hintX[place] = (byte) (x + dx);
                MainCanvas.hintY[place] = (byte) (y + dy);
                return;
            }
        }
    }

    /**
     * Frees the place of a shown tip and moves it to state 2, which showHint never shows again.
     */
    public static void dismissHint(int tip) {
        if (tip < 0) {
            return;
        }
        if (MainCanvas.hintStates[tip] != 1) {
            return;
        }
        for (int place = 0; place < 8; place++) {
            if (MainCanvas.hintIds[place] == tip) {
                MainCanvas.hintStates[tip] = 2;
                MainCanvas.hintIds[place] = -1;
                MainCanvas.hintX[place] = -1;
                MainCanvas.hintY[place] = -1;
                return;
            }
        }
    }

    /**
     * Draws every placed tip as a box with a pointer below it, only while tutorialEnabled is set.
     */
    public static void drawHints() {
        if (!MainCanvas.tutorialEnabled) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            if (MainCanvas.hintIds[i] >= 0) {
                int phase = MainCanvas.hintAges[i] % 1500;
                if (phase > 750) {
                    phase = 750 - (phase - 750);
                }
                // The bob is a triangle wave over 1500 ms between -3 and 0 pixels. During the
                // first 750 ms it is tripled, so a new tip drops in from 9 pixels above.
                int bob = phase * 3 / 750 - 3;
                if (MainCanvas.hintAges[i] < 750) {
                    bob *= 3;
                }
                MainCanvas.graphics.setColor(3659769);
                MainCanvas.graphics.fillRect(MainCanvas.hintX[i] * 3 - MainCanvas.scrollX - 5, MainCanvas.hintY[i] * 3 + 52 + bob - 9 - 11, 10, 9);
                MainCanvas.graphics.setColor(16682269);
                MainCanvas.graphics.drawRect(MainCanvas.hintX[i] * 3 - MainCanvas.scrollX - 5, MainCanvas.hintY[i] * 3 + 52 + bob - 9 - 11, 10, 9);
                MainCanvas.graphics.setColor(3659769);
                // pointer triangle below the box, filled line by line
                int x1 = MainCanvas.hintX[i] * 3 - MainCanvas.scrollX - 9;
                int y1 = MainCanvas.hintY[i] * 3 + 52 + bob - 11;
                int x2 = MainCanvas.hintX[i] * 3 - MainCanvas.scrollX + 9;
                int y2 = MainCanvas.hintY[i] * 3 + 52 + bob - 11;
                int x3 = MainCanvas.hintX[i] * 3 - MainCanvas.scrollX;
                int y3 = MainCanvas.hintY[i] * 3 + 52 + bob;
                // Sorts the three corners by y, so the fill can run from the top to the middle
                // corner and from the middle to the bottom.
                if (y2 < y1) {
                    int t = y2;
                    y2 = y1;
                    y1 = t;
                    t = x2;
                    x2 = x1;
                    x1 = t;
                }
                if (y3 < y2) {
                    int t = y3;
                    y3 = y2;
                    y2 = t;
                    t = x3;
                    x3 = x2;
                    x2 = t;
                }
                if (y2 < y1) {
                    int t = y2;
                    y2 = y1;
                    y1 = t;
                    t = x2;
                    x2 = x1;
                    x1 = t;
                }
                // The fill is skipped when the triangle lies wholly above or below the clip.
                if (y3 >= MainCanvas.clipY && y1 < MainCanvas.clipY + MainCanvas.clipHeight) {
                    int upperH = y2 - y1;
                    int fullH = y3 - y1;
                    int lowerH = y3 - y2;
                    int slope12 = 0;
                    int slope13 = 0;
                    int slope23 = 0;
                    // Edge slopes are in 8.8 fixed point; a flat edge keeps slope 0 instead of
                    // dividing by zero.
                    if (upperH != 0) {
                        slope12 = (x2 - x1 << 8) / upperH;
                    }
                    if (fullH != 0) {
                        slope13 = (x3 - x1 << 8) / fullH;
                    }
                    if (lowerH != 0) {
                        slope23 = (x3 - x2 << 8) / lowerH;
                    }
                    int off12 = 0;
                    int off13 = 0;
                    for (int lineY = y1; lineY < y2; lineY++) {
                        GameScreen.drawHorizontalLine(x1 + (off12 >> 8), lineY, x1 + (off13 >> 8));
                        off12 += slope12;
                        off13 += slope13;
                    }
                    int off23 = 0;
                    for (int lineY = y2; lineY < y3; lineY++) {
                        GameScreen.drawHorizontalLine(x2 + (off23 >> 8), lineY, x1 + (off13 >> 8));
                        off23 += slope23;
                        off13 += slope13;
                    }
                }
                MainCanvas.graphics.setColor(16682269);
                int outlineX1 = MainCanvas.hintX[i] * 3 - MainCanvas.scrollX - 9;
                int outlineY1 = MainCanvas.hintY[i] * 3 + 52 + bob - 11;
                int outlineX2 = MainCanvas.hintX[i] * 3 - MainCanvas.scrollX + 9;
                int outlineY2 = MainCanvas.hintY[i] * 3 + 52 + bob - 11;
                int outlineX3 = MainCanvas.hintX[i] * 3 - MainCanvas.scrollX;
                int outlineY3 = MainCanvas.hintY[i] * 3 + 52 + bob;
                MainCanvas.graphics.drawLine(outlineX1, outlineY1, outlineX2, outlineY2);
                MainCanvas.graphics.drawLine(outlineX2, outlineY2, outlineX3, outlineY3);
                MainCanvas.graphics.drawLine(outlineX3, outlineY3, outlineX1, outlineY1);
                MainCanvas.graphics.setColor(3659769);
                // Painting fill colour over the box's bottom border and the triangle's top edge
                // joins the two into one outline.
                MainCanvas.graphics.fillRect(MainCanvas.hintX[i] * 3 - MainCanvas.scrollX - 5 + 1, MainCanvas.hintY[i] * 3 + 52 + bob - 11, 9, 3);
            }
        }
    }
}
