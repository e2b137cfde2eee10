import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

/**
 * All methods are static and work on shared MainCanvas fields. Conventions used throughout: a
 * packed position holds x in the high 16 bits and y in the low 16, read back with >> 16 and a
 * (short) cast so y keeps its sign. A unit record is 25 ints in unitData at (id - 1) * 25, so unit
 * ids start at 1. Unit positions are cells shifted left by 10, and a cell maps to screen pixels as
 * x * 3 - scrollX and y * 3 + 52.
 */
public class GameLogic {
    /**
     * Copies the tileRows x tileCols block from saveBuffer, read row by row from srcStart, into
     * stateBuffer transposed, so every destination line is tileRows long. z mirrors each
     * destination line, z2 reverses the order of the lines, and both together do both. Example
     * with 2 rows, 3 cols and no flags: source (row 1, col 2) lands at base + 2 * 2 + 1 = 5.
     */
    public static void copyRotatedTiles(boolean z, boolean z2) {
        MainCanvas.copyDone = true;
        byte[] iArr = MainCanvas.outputBuffer;
        byte[] iArr2 = MainCanvas.inflateWindow;
        // The destination start adds srcStart to dstStart, so stateBuffer needs room for dstStart
        // + srcStart + tileRows * tileCols entries.
        int i = MainCanvas.bufferBase + MainCanvas.imageOffset;
        int i2 = MainCanvas.imageOffset;
        int i3 = MainCanvas.imageHeight;
        // After one source row the destination has moved tileCols lines ahead; this pulls it back
        // to the first line and one cell further along. With 2 rows and 3 cols that is -6 + 1.
        int i4 = (-MainCanvas.imageWidth * MainCanvas.imageHeight) + 1;
        if (z && z2) {
            i3 = -MainCanvas.imageHeight;
            i4 = (MainCanvas.imageWidth * MainCanvas.imageHeight) - 1;
            // Both flags: start at the last cell and walk backwards, so with 2 rows and 3 cols
            // source (0, 0) lands at base + 5.
            i += (MainCanvas.imageWidth * MainCanvas.imageHeight) - 1;
        } else if (z) {
            // z alone: start at the end of the first line and step one cell back per source row.
            i += MainCanvas.imageHeight - 1;
            i4 = (-MainCanvas.imageWidth * MainCanvas.imageHeight) - 1;
        } else if (z2) {
            i3 = -MainCanvas.imageHeight;
            i4 = (MainCanvas.imageWidth * MainCanvas.imageHeight) + 1;
            // z2 alone: start on the last line and step one line back per source column.
            i += MainCanvas.imageHeight * (MainCanvas.imageWidth - 1);
        }
        for (int i5 = 0; i5 < MainCanvas.imageHeight; i5++) {
            for (int i6 = 0; i6 < MainCanvas.imageWidth; i6++) {
                iArr[i] = iArr2[i2];
                i += i3;
                i2++;
            }
            i += i4;
        }
    }

    /**
     * Width of the image chosen by findNextMatch(i, 0).
     */
    public static int getSpriteWidth(int i) {
        return MainCanvas.images[GameUtils.findNextMatch(i, 0)].getWidth();
    }

    /**
     * Clears the per-run counters and channel volumes; sound starts off and vibration on.
     */
    public static void resetCounters() {
        MainCanvas.frameCounter = 0;
        MainCanvas.levelIndex = 0;
        MainCanvas.frameDelta = 0;
        MainCanvas.tickCounter = 0;
        MainCanvas.soundOn = false;
        // The cast keeps only the low 32 bits of the clock. The subtraction still gives the true
        // span as long as startTime was cut to int the same way and the span fits in an int.
        MainCanvas.elapsedTime = (int) System.currentTimeMillis();
        MainCanvas.elapsedTime -= MainCanvas.startTime;
        for (int i = 0; i < 4; i++) {
            MainCanvas.channelVolumes[i] = 0;
        }
        MainCanvas.vibrate = true;
        MainCanvas.stepCount = 0;
    }

    /**
     * Reads i3 bytes from resource "b" + i, starting at offset i2. Any exception is swallowed and
     * the array is still returned at full length, with unread bytes left at zero. Callers cannot
     * tell a short read from data that really is zero.
     */
    public static byte[] readBlock(int i, int i2, int i3, byte[] bArr) {
        byte[] bArr2 = new byte[i3];
        try {
            GameScreen.openResourceAtOffset(new StringBuffer().append("b").append(i).toString(), i2);
            GameEngine.readFully(0, i3, bArr2);
            GameLogic2.closeStream();
        } catch (Exception e) {
        }
        return bArr2;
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

    public static String getStatusText() {
        return MainCanvas.versionString;
    }

    /**
     * menuItems is a stack with menuIndex at its top and -1 meaning empty. The current top is
     * notified through handleTransition before the new state goes on; with menuActive false it
     * receives 0 instead of the top value. Depth is not checked, so pushing past menuItems.length
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void pushState(int i) {
        if (MainCanvas.selectedIndex >= 0) {
            GameUtils.handleTransition(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0, 1, 0);
        }
        MainCanvas.selectedIndex++;
        MainCanvas.menuItems[MainCanvas.selectedIndex] = i;
        MainCanvas.scrollLimit = 0;
        GameLogic3.loadLevelState();
    }

    /**
     * A true result from platformRequest2 for this app property ends the game.
     */
    public static void checkServerConfig() {
        if (GameLogic3.platformRequest2(((MIDlet) MainCanvas.midlet).getAppProperty("X-Mrg-GMG-URL"))) {
            GameCore.quitGame();
        }
    }

    public static void clearObjectFlags(int i, int i2) {
        Sprite sprite = MainCanvas.sprites[GameCore.safeIndexOf(i)];
        // i2 ^ -1 is ~i2, so only the bits set in i2 are cleared: flags 0x45 with i2 0x04 becomes
        // 0x41.
        sprite.flags &= i2 ^ -1;
    }

    /**
     * Removes actor i and its whole subtree. Flag 131072 goes on first, so the node already
     * carries it while its children are removed and while the selection walk runs.
     */
    private static void removeObject(int i, boolean z) {
        int i2;
        GameEngine.setActorFlags(i, 131072);
        Sprite sprite = MainCanvas.sprites[GameCore.safeIndexOf(i)];
        // Children get z true so they do not unlink themselves from this node. Shifting this
        // node's children array while this loop walks it would skip every other child.
        for (int i3 = 0; i3 < sprite.childCount; i3++) {
            removeObject(sprite.childIds[i3], true);
        }
        // Children are handled first, so a selection inside the subtree may already have been
        // moved up to this node; this check then moves it further. It must run before
        // clearNodeData, because the walk reads parentId links.
        if (MainCanvas.focusIndex == i) {
            // move the selection up to the nearest selectable ancestor
            if (MainCanvas.focusIndex == 0) {
                // Selection 0 stays 0. Otherwise the walk stops at the first ancestor with flag
                // 0x80, or at 0 when no ancestor has it.
                i2 = 0;
            } else {
                i2 = MainCanvas.focusIndex;
                do {
                    i2 = MainCanvas.sprites[GameCore.safeIndexOf(i2)].parentId;
                    if (i2 == 0) {
                        break;
                    }
                } while ((MainCanvas.sprites[GameCore.safeIndexOf(i2)].flags & 0x80) == 0);
            }
            GameCore.setSelected(i2);
        }
        Sprite sprite2 = MainCanvas.sprites[GameCore.safeIndexOf(sprite.parentId)];
        // Only the top of the removed subtree is unlinked from its parent, by shifting the later
        // children down one place so their order is kept.
        if (sprite.parentId != -1 && !z) {
            for (int i4 = 0; i4 < sprite2.childCount; i4++) {
                if (sprite2.childIds[i4] == i) {
                    for (int i5 = i4; i5 < sprite2.childCount - 1; i5++) {
                        sprite2.childIds[i5] = sprite2.childIds[i5 + 1];
                    }
                    sprite2.childCount--;
                    break;
                }
            }
        }
        // The freed actor index is appended to actorStates. activeCount drops once per node,
        // children included.
        MainCanvas.spriteOrder[MainCanvas.orderCount] = GameCore.safeIndexOf(i);
        MainCanvas.orderCount++;
        GameEngine.setSlotIndex(i, -1);
        GameUtils.clearNodeData(sprite);
        MainCanvas.activeCount--;
    }

    /**
     * z false applies 5 to the children. z true applies 0 only when getLevel(i) is 5, so a node at
     * any other level is left alone.
     */
    public static void setTaskState(int i, boolean z) {
        if (!z) {
            GameUtils.applyToChildren(i, 5);
            return;
        }
        boolean z2 = GameCore.getLevel(i) == 5;
        if (z2) {
            GameUtils.applyToChildren(i, 0);
        }
    }

    /**
     * Id -1 gives 0 without touching the actor table.
     */
    public static int getObjectValue(int i) {
        if (i == -1) {
            return 0;
        }
        return MainCanvas.sprites[GameCore.safeIndexOf(i)].value;
    }

    /**
     * computeAttackTarget reports "no value" as Integer.MIN_VALUE, and in that case i2 is
     * returned.
     */
    public static int getIntOrDefault(int i, int i2) {
        int computeAttackTarget = GameLogic2.computeAttackTarget(i, 0, null);
        if (computeAttackTarget != Integer.MIN_VALUE) {
            i2 = computeAttackTarget;
        }
        return i2;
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
        int i = MainCanvas.clipX;
        int i2 = MainCanvas.clipY;
        int i3 = MainCanvas.clipWidth;
        int i4 = MainCanvas.clipHeight;
        // Absolute origin of the node. width + 1 and height + 1 serve below as its clip size.
        int accumulateOffset = GameLogic3.accumulateOffset(sprite.id, 0);
        int sumOffsets = GameCore.sumOffsets(sprite.id, 0);
        // Flag 64 brackets the drawing with drawControl phase 0 before the children and phase 1 after
        // them.
        if ((sprite.flags & 64) != 0) {
            GameLogic3.drawControl(sprite.id, sprite.values, 0, accumulateOffset, sumOffsets, sprite.width, sprite.height);
        }
        int i5 = sprite.width + 1;
        int i6 = sprite.height + 1;
        int i7 = accumulateOffset + i5;
        int i8 = sumOffsets + i6;
        // The unclamped origin is kept for the phase 1 hook, because the clamp below overwrites
        // the variables.
        int i9 = accumulateOffset;
        if (accumulateOffset < MainCanvas.clipX) {
            accumulateOffset = MainCanvas.clipX;
        }
        int i10 = i7;
        int i11 = sumOffsets;
        if (sumOffsets < MainCanvas.clipY) {
            sumOffsets = MainCanvas.clipY;
        }
        // Example: origin (10, 20), width 30, height 15 and clip (0, 0, 128, 30) give the clip (10,
        // 20, 31, 10).
        if (i7 > MainCanvas.clipX + MainCanvas.clipWidth) {
            i10 = MainCanvas.clipX + MainCanvas.clipWidth;
        }
        if (i8 > MainCanvas.clipY + MainCanvas.clipHeight) {
            i8 = MainCanvas.clipY + MainCanvas.clipHeight;
        }
        GameUtils.setClipRect(accumulateOffset, sumOffsets, i10 - accumulateOffset, i8 - sumOffsets);
        // Children go from last to first, so child 0 is drawn last.
        for (int i12 = sprite.childCount - 1; i12 >= 0; i12--) {
            drawObject(MainCanvas.sprites[GameScreen.getChildId(sprite, i12)]);
        }
        GameUtils.setClipRect(i, i2, i3, i4);
        if ((sprite.flags & 64) != 0) {
            GameLogic3.drawControl(sprite.id, sprite.values, 1, i9, i11, sprite.width, sprite.height);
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
            int i2 = sprite.id;
        }
        for (int i3 = 0; i3 < sprite.childCount; i3++) {
            int childId = GameScreen.getChildId(sprite, i3);
            if (childId >= 0) {
                updateObjectTree(MainCanvas.sprites[childId]);
            }
        }
    }

    /**
     * Returns the correction, in 1/256 units, that brings i back inside state[9]..state[8]
     * (whole units), or 0 when i is inside. The sentinel tests matter: Integer.MIN_VALUE << 8 is 0
     * and Integer.MAX_VALUE << 8 is -256, so without them an open bound would act as 0 or -256.
     * Example: state[9] 4 and i 1000 give 1024 - 1000 = 24.
     */
    public static int getClampOffset(Sprite sprite, int i) {
        int i2 = 0;
        if (sprite.state != null) {
            int i3 = sprite.state[9];
            int i4 = sprite.state[8];
            if (i < i3 << 8 && i3 != Integer.MIN_VALUE) {
                i2 = (i3 << 8) - i;
            }
            if (i > i4 << 8 && i4 != Integer.MAX_VALUE) {
                i2 = (i4 << 8) - i;
            }
        }
        return i2;
    }

    /**
     * Integer.MIN_VALUE for a coordinate leaves that axis untouched. A given coordinate is clamped
     * to state[9]..[8] for x or [11]..[10] for y. It is stored shifted left by 8 in both the
     * current and the second slot, and the matching entry 28 or 29 is reset to Integer.MIN_VALUE.
     */
    public static void setObjectPosition(int i, int i2, int i3) {
        Sprite sprite = MainCanvas.sprites[GameCore.safeIndexOf(i)];
        if (i2 != Integer.MIN_VALUE) {
            if (i2 < sprite.state[9]) {
                i2 = sprite.state[9];
            }
            if (i2 > sprite.state[8]) {
                i2 = sprite.state[8];
            }
            sprite.state[0] = i2 << 8;
            sprite.state[2] = sprite.state[0];
            sprite.state[28] = Integer.MIN_VALUE;
        }
        if (i3 != Integer.MIN_VALUE) {
            if (i3 < sprite.state[11]) {
                i3 = sprite.state[11];
            }
            if (i3 > sprite.state[10]) {
                i3 = sprite.state[10];
            }
            sprite.state[1] = i3 << 8;
            sprite.state[3] = sprite.state[1];
            sprite.state[29] = Integer.MIN_VALUE;
        }
    }

    /**
     * Handles key i for the current selection. Mode and the previous selection are read before
     * restoreFocus(1), so later tests use the values from before it ran.
     */
    public static boolean processTurn(int i, boolean z) {
        int i2 = MainCanvas.focusIndex;
        int i3 = MainCanvas.modeFlag;
        GameLogic3.restoreFocus(1);
        MainCanvas.effectIndices[0] = i;
        GameEngine.setActorFlags(MainCanvas.focusIndex, z ? 1 : 2);
        int i4 = 0;
        // Effects and selection moves run only in mode 1 and only when z is true; otherwise the
        // outcome is 0.
        if (i3 == 1) {
            int i5 = 0;
            if (z) {
                boolean z2 = false;
                int i6 = 0;
                int i8;
                do {
                    // apply the i6-th matching effect of this pass
                    i8 = -1;
                    int i9 = 0;
                    // Every pass scans the list from the start and recounts matches. If applying
                    // one effect changes whether another still matches, the ordinals shift. A
                    // match needs key i in the effect's key set, a live target and readyAt already
                    // passed.
                    for (int i10 = 0; i10 < MainCanvas.effectCount; i10++) {
                        if (GameUtils.containsValue(i, MainCanvas.effects[i10].key) && GameLogic3.hasNodeId(MainCanvas.effects[i10].target) && MainCanvas.elapsedTime > MainCanvas.effects[i10].readyAt) {
                            if (i9 == i6) {
                                int target = MainCanvas.effects[i10].target;
                                int i11 = MainCanvas.effects[i10].kind;
                                // Targets of type 4 or 5 still count as matches and still set i8,
                                // but get no action.
                                if (!GameUtils.isCheckedType(target)) {
                                    switch (i11) {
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
                                            MainCanvas.effectIndices[2] = GameCore.getNodeWidth(target) >> 1;
                                            MainCanvas.effectIndices[3] = GameEngine.getActorHeight(target) >> 1;
                                            GameEngine.setActorFlags(target, 64);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                i8 = MainCanvas.effects[i10].target;
                            }
                            i9++;
                        }
                    }
                    // The last effect applied decides the outcome: 2 if its target still exists
                    // without flag 1024, otherwise 3.
                    if (i8 != -1) {
                        z2 = true;
                        if (GameLogic3.hasNodeId(i8) && (MainCanvas.sprites[GameCore.safeIndexOf(i8)].flags & 1024) == 0) {
                            i5 = 2;
                        } else {
                            i5 = 3;
                        }
                    }
                    i6++;
                } while (i8 != -1);
                // Direction keys move the selection only when no effect matched. Key 196620 flags
                // the selection with 64 without moving it, which leaves the outcome at 0.
                if (!z2) {
                    boolean z5 = false;
                    int i13 = MainCanvas.focusIndex;
                    if (GameUtils.containsValue(i, 196611)) {
                        GameCore.moveSelection(0, 1);
                        z5 = true;
                    } else if (GameUtils.containsValue(i, 196608)) {
                        GameCore.moveSelection(0, -1);
                        z5 = true;
                    } else if (GameUtils.containsValue(i, 196614)) {
                        GameCore.moveSelection(-1, 0);
                        z5 = true;
                    } else if (GameUtils.containsValue(i, 196617)) {
                        GameCore.moveSelection(1, 0);
                        z5 = true;
                    } else if (GameUtils.containsValue(i, 196620)) {
                        GameEngine.setActorFlags(MainCanvas.focusIndex, 64);
                    }
                    // A move that did not change the selection leaves the outcome at 0. A real
                    // move gives 3 when both the old and the new selection carry flag 1024,
                    // otherwise 1.
                    if (z5 && i13 != MainCanvas.focusIndex) {
                        boolean z6 = (MainCanvas.sprites[GameCore.safeIndexOf(i13)].flags & 1024) != 0;
                        boolean z7 = (MainCanvas.sprites[GameCore.safeIndexOf(MainCanvas.focusIndex)].flags & 1024) != 0;
                        if (z6 && z7) {
                            i5 = 3;
                        } else {
                            i5 = 1;
                        }
                    }
                }
            }
            i4 = i5;
        }
        boolean z8 = false;
        if (i2 != -1 && GameLogic3.hasNodeId(i2)) {
            z8 = (MainCanvas.sprites[GameCore.safeIndexOf(i2)].flags & 1024) != 0;
        }
        // Runs on every call, so at most one expired actor is removed per turn.
        updateNextObject();
        // Outcome 1 always returns true and 3 always returns false. Outcomes 0 and 2 return true
        // only if the selection from before the call lacked flag 1024.
        return i4 != 3 && !z8 || i4 == 1;
    }

    /**
     * The first two limits passed to setActorOffsets are never positive and the last two never negative,
     * so each range still contains 0. Example: boundsMinY -20 gives 20, and boundsMinY 5 gives 0.
     */
    public static void setUnitTargetOffset(int i, int i2) {
        GameScreen.computeBounds(i);
        int height = GameEngine.getActorHeight(i);
        int nodeWidth = GameCore.getNodeWidth(i);
        int i3 = -MainCanvas.boundsMinY;
        int i4 = height - MainCanvas.boundsMaxY;
        int i5 = -MainCanvas.boundsMinX;
        int i6 = nodeWidth - MainCanvas.boundsMaxX;
        int i7 = i4 >= 0 ? 0 : i4;
        int i8 = i6 >= 0 ? 0 : i6;
        int i9 = i5 <= 0 ? 0 : i5;
        if (i3 <= 0) {
            i3 = 0;
        }
        GameEngine.setActorOffsets(i, i8, i7, i9, i3);
    }

    /**
     * True while the slide is still running, that is until slideStart + slideDuration has passed.
     */
    public static boolean isTimerExpired() {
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
            int i = MainCanvas.elapsedTime - MainCanvas.slideStart;
            // With h = slideDuration / 2, i6 runs from 0 to 2h, slow at both ends and fastest at
            // the midpoint. Example: duration 1000 at 250 ms gives i6 125, so the slide is 12.5%
            // along at a quarter of the time. slideDuration must be at least 2: with 1, half is 0
            // and the division throws.
            int i1 = i - half;
            int i2 = i1 < 0 ? -i1 : i1;
            int i3 = half - i2;
            int i4 = i3 * i3 / half;
            int i5 = half - i4;
            if (i1 < 0) {
                i5 = -i5;
            }
            int i6 = i5 + half;
            // i6 * slideDelta must fit in an int; i6 never exceeds the duration.
            MainCanvas.scrollPos = MainCanvas.slideBase + i6 * MainCanvas.slideDelta / MainCanvas.slideDuration;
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
                GameUtils.clampZoom();
                MainCanvas.slideAccum -= 10;
            }
        } else {
            MainCanvas.scrollPos = MainCanvas.slideBase + MainCanvas.slideDelta;
        }
        GameUtils.clampZoom();
        // Picks the section whose start in levelWidths is at or below slidePos >> 10 and whose
        // next start is above it. levelWidths needs checkpointIndex + 1 ascending entries, and a
        // position outside all sections leaves currentSection unchanged.
        for (int i8 = 0; i8 < MainCanvas.checkpointIndex; i8++) {
            if (MainCanvas.levelWidths[i8] <= MainCanvas.scrollPos >> 10 && MainCanvas.levelWidths[i8 + 1] > MainCanvas.scrollPos >> 10) {
                MainCanvas.scrollStop = i8;
                return;
            }
        }
    }

    /**
     * Draws str in font i, whose tables sit in configBytes. Fonts are numbered from 3, so i - 3
     * selects the font's header bytes. Every byte is signed, so offsets and advances range from
     * -128 to 127.
     */
    public static void drawText(int i, String str, int i2, int i3) {
        int i4 = 0;
        while (i4 < str.length()) {
            char charAt = str.charAt(i4);
            int indexOfChar = GameLogic2.indexOfChar(i, charAt);
            byte b = MainCanvas.headerData[104 + MainCanvas.headerData[(i - 3) + 103] + indexOfChar];
            int i5 = i2;
            int i6 = i3;
            // A glyph byte of 0 or less draws nothing, but the pen still advances, as for a space.
            if (b > 0) {
                GameScreen.drawOrientedSprite(b - 1, i2 + MainCanvas.headerData[MainCanvas.headerData[(i - 3) + 1] + indexOfChar + 2], i3 + MainCanvas.headerData[MainCanvas.headerData[(i - 3) + 2] + indexOfChar + 3], 20, 0);
                i6 = i3;
                i5 = i2;
            }
            // The pen moves right by the glyph's advance. y never changes, so the string stays on
            // one line.
            i2 = i5 + MainCanvas.headerData[MainCanvas.headerData[i - 3] + indexOfChar + 1];
            i4++;
            i3 = i6;
        }
    }

    /**
     * Returns i2 when the two are equal.
     */
    public static int max(int i, int i2) {
        int i3 = i2;
        if (i > i2) {
            i3 = i;
        }
        return i3;
    }

    /**
     * Steps i toward i2 by the gap times i3 / 1024 plus a minimum step i4, and lands exactly on i2
     * rather than passing it. Both factors are shifted by 5 first so the product stays within int
     * range. Example: i 0, i2 1000, i3 256 and i4 2 give 31 * 8 + 2 = 250. With i4 of 0, a
     * positive gap under 32 never closes.
     */
    public static int moveTowards(int i, int i2, int i3, int i4) {
        int i5 = i2 - i;
        int i6 = (i5 >> 5) * (i3 >> 5);
        int i7;
        if (i5 < 0) {
            i7 = i6 - i4;
            if (i7 < i5) {
                return i2;
            }
        } else {
            i7 = i6 + i4;
            if (i7 > i5) {
                return i2;
            }
        }
        return i + i7;
    }

    /**
     * Starts a new path with scene i as its only entry. Units are built only for scene 4300, and
     * only while inGame is set or the intro has not been shown yet.
     */
    public static void initScene(int i) {
        MainCanvas.pathLength = 0;
        int i2 = i;
        MainCanvas.menuStack[MainCanvas.pathLength] = i2;
        MainCanvas.pathLength++;
        MainCanvas.pathCursor = 0;
        GameLogic2.initScreen(i2);
        if (MainCanvas.inGame || !MainCanvas.introShown) {
            switch (i2) {
                case 4300:
                    MainCanvas.sceneStarted = false;
                    // The player is always created. The partner is created only when jumpFlag is
                    // set, and the pet only while playing and when isAvailable(35) holds.
                    MainCanvas.auxCH = GameEngine.spawnUnit(1, -1, 0);
                    GameScreen.changeObjectState(MainCanvas.auxCH, 2);
                    MainCanvas.spawnTimer = 2500;
                    if (MainCanvas.jumpFlag) {
                        MainCanvas.partnerUnit = GameEngine.spawnUnit(3, -1, 1);
                        GameCore.updateTimers();
                    }
                    if (GameLogic3.isPlaying()) {
                        MainCanvas.petUnit = -1;
                        MainCanvas.petTarget = -1;
                        if (GameLogic2.isAvailable(35)) {
                            MainCanvas.petUnit = GameEngine.spawnUnit(6, -1, 1);
                            // Field 12 of the pet's record is set to 300.
                            MainCanvas.unitData[((MainCanvas.petUnit - 1) * 25) + 12] = 300;
                            int packPosition = GameLogic3.packPosition(0);
                            MainCanvas.petSlot = 0;
                            MainCanvas.petTimer = randomInRange();
                            // The packed slot position is split into x and y, and both are shifted
                            // left by 10 to the unit position scale.
                            GameLogic3.setUnitPosition(MainCanvas.petUnit, (packPosition >> 16) << 10, ((short) packPosition) << 10);
                            GameScreen.changeObjectState(MainCanvas.petUnit, 2);
                            MainCanvas.petSlotItems = new int[3];
                            MainCanvas.petSlotTimers = new int[3];
                            MainCanvas.petSlotStates = new int[3];
                            int[] iArr = MainCanvas.petSlotItems;
                            int length = iArr.length;
                            // -1 marks an empty pet slot.
                            for (int i3 = 0; i3 < length; i3++) {
                                iArr[i3] = -1;
                            }
                        }
                    }
                    if (MainCanvas.jumpFlag) {
                        GameScreen.changeObjectState(MainCanvas.partnerUnit, 2);
                        GameCore.updateTimers();
                    }
                    MainCanvas.cursorVisible = false;
                    // Packs (startPositions[0] + 1, startPositions[1] + 7); the (short) cast below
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
            // Scroll and camera return to 0 only when i is the scene already reported by
            // currentMenuItem.
            if (i2 == GameEngine.currentMenuItem()) {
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
     * With i2 1, keys 44 and 43 and key 131087 are handled and a direction is ignored. With i2 2,
     * a direction moves the cursor.
     */
    public static void handleKeyInput(int i, int i2) {
        // When both codes of an axis are held, the one giving -1 wins.
        int dx = GameUtils.containsValue(i, 196614) ? -1 : GameUtils.containsValue(i, 196617) ? 1 : 0;
        int dy = GameUtils.containsValue(i, 196608) ? -1 : GameUtils.containsValue(i, 196611) ? 1 : 0;
        if (i2 == 1) {
            if (GameUtils.containsValue(i, 44)) {
                GameLogic2.handleKey(GameEngine.currentMenuItem(), 0);
                return;
            }
            if (GameUtils.containsValue(i, 43)) {
                GameLogic2.handleKey(GameEngine.currentMenuItem(), 1);
                return;
            }
            if (GameUtils.containsValue(i, 131087)) {
                switch (GameEngine.currentMenuItem()) {
                    case 4300:
                        GameUtils.handleTouchInput();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (dx != 0 || dy != 0) {
                return;
            }
        } else if (i2 == 2 && (dx != 0 || dy != 0)) {
            switch (GameEngine.currentMenuItem()) {
                case 4300: {
                    // The key is dropped while the event at the read index has a kind other than
                    // 3. Kind 3 events are the ones enqueueEvent gives no needsRefresh.
                    if (MainCanvas.queueHead != MainCanvas.queueTail && MainCanvas.buildings[MainCanvas.queueHead].kind != 3) {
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
                    // cursorTargets holds pairs of [layer, packed position], one pair per target.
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
     * Runs a frame only while hintFlag is clear. hintFlag is tested again after update
     * because the frame may set it. Once it is set, before or during the update, every loaded module
     * is unloaded, configShorts[715] is reset and false is returned.
     */
    public static boolean isReady() {
        if (!MainCanvas.hintFlag) {
            GameLogic3.update();
            MainCanvas.repaintPending = !MainCanvas.hintFlag;
        }
        if (MainCanvas.hintFlag) {
            GameEngine.unloadModules(-1);
            MainCanvas.shortTable[715] = 0;
        }
        return !MainCanvas.hintFlag;
    }

    /**
     * Returns false and restores defaults when no record exists. Otherwise returns true, also when
     * the header check fails and defaults are restored instead. The read order is the record
     * layout and must match the writer; a full record is 896 bytes. A shorter record throws
     * part-way, which is caught: fields already read keep their new values and the rest keep their
     * old ones.
     */
    public static boolean loadSaveData() {
        byte[] readRecord = GameScreen.readRecord("Delicious");
        if (readRecord == null) {
            GameLogic3.newGame();
            return false;
        }
        try {
            MainCanvas.byteInput = new ByteArrayInputStream(readRecord);
            MainCanvas.recordInput = new DataInputStream(MainCanvas.byteInput);
            // 4729345 is the header value a valid record starts with.
            if (MainCanvas.recordInput.readInt() != 4729345) {
                GameLogic3.newGame();
            } else {
                for (int i = 0; i < 150; i++) {
                    MainCanvas.cellStates[i] = MainCanvas.recordInput.readInt();
                }
                // These values are read only to keep the stream position: one int, three ints,
                // eight bytes, one int and fifty ints.
                MainCanvas.recordInput.readInt();
                for (int i2 = 0; i2 < 3; i2++) {
                    MainCanvas.recordInput.readInt();
                }
                MainCanvas.recordInput.skipBytes(8);
                MainCanvas.recordInput.readInt();
                for (int i3 = 0; i3 < 50; i3++) {
                    MainCanvas.recordInput.readInt();
                }
                MainCanvas.difficulty = MainCanvas.recordInput.readInt();
                MainCanvas.tutorialEnabled = MainCanvas.recordInput.readBoolean();
                // The option slot at configShorts[754] mirrors tutorialEnabled.
                MainCanvas.options[MainCanvas.shortTable[754]] = MainCanvas.tutorialEnabled ? (byte) 1 : (byte) 0;
                MainCanvas.selectedStage = MainCanvas.recordInput.readInt();
                MainCanvas.selectedWorld = MainCanvas.recordInput.readInt();
                for (int i4 = 0; i4 < 42; i4++) {
                    MainCanvas.progressFlags[i4] = MainCanvas.recordInput.readByte();
                }
                for (int i5 = 0; i5 < 9; i5++) {
                    MainCanvas.optionBytes[i5] = MainCanvas.recordInput.readByte();
                }
            }
            MainCanvas.byteInput = null;
            MainCanvas.recordInput = null;
        } catch (Exception e) {
        }
        // Runs on every path that found a record, so currentWorld follows savedWorld even after
        // defaults were restored.
        MainCanvas.currentWorld = MainCanvas.selectedWorld;
        return true;
    }

    /**
     * For ids 300 to 302 and 307, returns width << 16 | height. The width is the larger of the
     * widths for formatted 9999 and 19999, plus 6. The height is the font height, one more for
     * 300. Every other id gives 0.
     */
    public static int getLevelParams(int i) {
        if ((i >= 300 && i <= 302) || i == 307) {
            int i1 = GameUtils.measureText(0, GameLogic2.formatNumber(9999)) + 6;
            int i2 = GameUtils.measureText(0, GameLogic2.formatNumber(9999)) + 6;
            int i3 = GameUtils.measureText(0, GameLogic2.formatNumber(9999)) + 6;
            int findNextMatch2 = i3 >= GameUtils.measureText(0, GameLogic2.formatNumber(19999)) + 6 ? i3 : GameUtils.measureText(0, GameLogic2.formatNumber(19999)) + 6;
            int fontHeight = i == 300 ? GameLogic3.getFontHeight(0) + 1 : GameLogic3.getFontHeight(0);
            if (i == 307) {
                fontHeight = GameLogic3.getFontHeight(0);
            }
            return (findNextMatch2 << 16) | fontHeight;
        } else if (i == 10) {
            return 0;
        } else {
            if (i == 20) {
                return 0;
            }
            return 0;
        }
    }

    /**
     * Progress and options are written before the flags and previousScreen 4 are set.
     */
    public static void resetGame() {
        GameLogic2.saveGame();
        GameCore.saveOptions();
        MainCanvas.dialogOpen = true;
        MainCanvas.hintFlag = true;
        MainCanvas.shakeFlag = true;
        MainCanvas.musicFlag = false;
        MainCanvas.previousScreen = 4;
    }

    /**
     * Counts carried items whose owner, in the high 16 bits, is i. Empty slots hold -1, whose high
     * half is also -1, so i -1 counts the empty slots.
     */
    public static int countItemsOfType(int i) {
        int i2 = 0;
        for (int i3 = 0; i3 < 60; i3++) {
            if (MainCanvas.waitingIds[i3] >> 16 == i) {
                i2++;
            }
        }
        return i2;
    }

    /**
     * Fills a free animRecords entry (14 ints each) as a type 6 record at the unit's cell scaled
     * to pixels. The y lift is 18 when field 23 is 2003, otherwise 25. The record repeats 3 times
     * at 1666 ms, 4998 ms in all.
     */
    private static void initRecord(int i, int i2) {
        int findFreeSlot = GameScreen.findFreeSlot();
        int i3 = MainCanvas.unitData[((i - 1) * 25) + 6] >> 10;
        int i4 = MainCanvas.unitData[((i - 1) * 25) + 7] >> 10;
        int i5 = i4 + 4;
        int i6 = i3 * 3;
        int i7 = ((i4 + 1) * 3) - (MainCanvas.unitData[((i - 1) * 25) + 23] == 2003 ? 18 : 25);
        MainCanvas.animSlots[findFreeSlot * 14] = 6;
        MainCanvas.animSlots[(findFreeSlot * 14) + 1] = 4;
        MainCanvas.animSlots[(findFreeSlot * 14) + 2] = 83;
        MainCanvas.animSlots[(findFreeSlot * 14) + 3] = i6;
        MainCanvas.animSlots[(findFreeSlot * 14) + 4] = i7;
        MainCanvas.animSlots[(findFreeSlot * 14) + 5] = i5;
        MainCanvas.animSlots[(findFreeSlot * 14) + 6] = 1666;
        MainCanvas.animSlots[(findFreeSlot * 14) + 7] = 0;
        MainCanvas.animSlots[(findFreeSlot * 14) + 9] = 3;
        MainCanvas.animSlots[(findFreeSlot * 14) + 8] = 3;
        MainCanvas.animSlots[(findFreeSlot * 14) + 12] = 1;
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
                    int i4 = MainCanvas.animSlots[(i * 14) + 7] + (MainCanvas.animSlots[(i * 14) + 13] == 0 ? MainCanvas.gameDelta : MainCanvas.realDelta);
                    // Type 1 is cleared once its time reaches the limit.
                    if (i4 >= MainCanvas.animSlots[(i * 14) + 6]) {
                        GameCore.clearRecord(i);
                        break;
                    }
                    MainCanvas.animSlots[(i * 14) + 7] = i4;
                    break;
                }
                // Type 2 only accumulates time and never expires here.
                case 2:
                    MainCanvas.animSlots[(i * 14) + 7] = MainCanvas.animSlots[(i * 14) + 7] + (MainCanvas.animSlots[(i * 14) + 13] == 0 ? MainCanvas.gameDelta : MainCanvas.realDelta);
                    break;
                case 3:
                case 6: {
                    int i8 = MainCanvas.animSlots[(i * 14) + 7] + (MainCanvas.animSlots[(i * 14) + 13] == 0 ? MainCanvas.gameDelta : MainCanvas.realDelta);
                    // Types 3 and 6 restart from 0 after each run, dropping any overshoot, until
                    // field 9 counts down to 0.
                    if (i8 >= MainCanvas.animSlots[(i * 14) + 6]) {
                        MainCanvas.animSlots[(i * 14) + 9] = MainCanvas.animSlots[(i * 14) + 9] - 1;
                        if (MainCanvas.animSlots[(i * 14) + 9] > 0) {
                            MainCanvas.animSlots[(i * 14) + 7] = 0;
                            break;
                        }
                        GameCore.clearRecord(i);
                        break;
                    }
                    MainCanvas.animSlots[(i * 14) + 7] = i8;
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
     * Places unit i in the first free place, filling place 0 of every usable slot before place 1.
     * A slot is usable only if both of its origin values are 0 or more. slotOccupants keeps 4
     * places per slot. Returns the packed cell of the place, or -1 when all places are taken.
     */
    public static int findFreeSlot(int i) {
        for (int i2 = 0; i2 < 4; i2++) {
            for (int i3 = 0; i3 < 3; i3++) {
                if (MainCanvas.tableSlots[i3 << 1] >= 0 && MainCanvas.tableSlots[(i3 << 1) + 1] >= 0 && MainCanvas.seatIds[(i3 << 2) + i2] == -1) {
                    MainCanvas.seatIds[(i3 << 2) + i2] = i;
                    return packPosition(i3, i2);
                }
            }
        }
        return -1;
    }

    /**
     * Screen position of place 0 of slot i: x is x * 3 and y is (y + 4) * 3 - 25 + 52. Example:
     * origin (10, 20) gives (30, 99). In world 2, slot 1 moves 2 pixels right.
     */
    public static int getSlotPosition(int i) {
        int slot = packPosition(i, 0);
        int i2 = (slot >> 16) * 3;
        int i3 = ((short) slot + 4) * 3 - 25 + 52;
        if (MainCanvas.currentWorld == 2 && i == 0) {
        }
        if (MainCanvas.currentWorld == 2 && i == 1) {
            i2 += 2;
        }
        return i2 << 16 & ~0xffff | i3 & 0xffff;
    }

    /**
     * Each place of slot i sits one cell right and two cells up from the one before: origin (10,
     * 20), place 2 gives (12, 16). Only the low 16 bits of y are kept.
     */
    public static int packPosition(int i, int i2) {
        int i3 = MainCanvas.tableSlots[i << 1];
        int i4 = MainCanvas.tableSlots[(i << 1) + 1];
        return (((i3 + i2) << 16) & (-65536)) | ((i4 - (i2 << 1)) & 65535);
    }

    /**
     * Screen position for entry i (5 ints each): x is column * 3 + 13, and y is row * 3 + 46 plus
     * 13 when field 1 is 4, otherwise plus 11.
     */
    public static int getEntryPosition(int i) {
        int i2 = MainCanvas.buildingStates[(i * 5) + 1] == 4 ? 26 : 23;
        return ((((MainCanvas.buildingStates[(i * 5) + 2] * 3) + 6) + 7) << 16) | ((((MainCanvas.buildingStates[(i * 5) + 3] * 3) - 6) + 52 + (i2 / 2)) & 65535);
    }

    /**
     * Offsets alternate sides and stack upward: 0 gives (3, 0), 1 gives (-3, 0), 2 gives (3, -3)
     * and 3 gives (-3, -3).
     */
    public static int getDirectionOffset(int i) {
        return (((i % 2 == 0 ? 3 : -3) << 16) & (-65536)) | ((-(i / 2)) * 3 & 65535);
    }

    public static void setUnitTarget(int i, int i2, int i3) {
        MainCanvas.unitData[((i - 1) * 25) + 8] = i2;
        MainCanvas.unitData[((i - 1) * 25) + 9] = i3;
    }

    public static void setUnitIdle(int i) {
        GameScreen.changeObjectState(i, 2);
    }

    /**
     * Accepts the nearest entity only if its kind is 13; otherwise returns -1.
     */
    private static int findTargetUnit(int i) {
        int findNearest = GameEngine.getTrackValue(i, 0);
        if (findNearest >= 0 && GameUtils.getEntityKind(findNearest) == 13) {
            return findNearest;
        }
        return -1;
    }

    /**
     * Advances all 30 unit records by i ms. A record whose field 0 is 0 is free and skipped. Field
     * 1 is the state, fields 6 and 7 the position, 8 and 9 the target, 13 the travel counter (-1
     * once arrived) and 17 the countdown used by most timed states.
     */
    public static void updateUnits(int i) {
        for (int i2 = 0; i2 < 750; i2 += 25) {
            if (MainCanvas.unitData[i2] != 0) {
                int i3 = (i2 / 25) + 1;
                int i4 = MainCanvas.unitData[i2 + 1];
                int[] iArr = MainCanvas.unitData;
                int i5 = i2 + 4;
                iArr[i5] = iArr[i5] + i;
                // Type 2 in states 4, 9, 12, 13 and 20: field 15 counts down directly when field
                // 19 is negative, and through addToGroup when field 19 is 0.
                if (MainCanvas.unitData[i2] == 2) {
                    int i6 = MainCanvas.unitData[((i3 - 1) * 25) + 19];
                    switch (i4) {
                        case 4:
                        case 9:
                        case 12:
                        case 13:
                        case 20:
                            if (i6 >= 0) {
                                if (i6 == 0) {
                                    GameLogic2.addToGroup(i3, 15, -i);
                                    break;
                                }
                            } else {
                                int[] iArr2 = MainCanvas.unitData;
                                int i7 = i2 + 15;
                                iArr2[i7] = iArr2[i7] - i;
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // This check runs in every state. The refill is added, so any overshoot below
                    // 0 carries into the next round. Each refill takes one from field 14 and sets
                    // field 22.
                    if (MainCanvas.unitData[i2 + 15] <= 0) {
                        int[] iArr3 = MainCanvas.unitData;
                        int i8 = i2 + 15;
                        iArr3[i8] = iArr3[i8] + GameLogic2.getScaledValue(MainCanvas.unitData[i2 + 23]);
                        int[] iArr4 = MainCanvas.unitData;
                        int i9 = i2 + 14;
                        iArr4[i9] = iArr4[i9] - 1;
                        MainCanvas.unitData[i2 + 22] = 1;
                        // Field 14 going negative refreshes the item; with field 19 at 0 or less
                        // it also costs 50 points, shown at the unit.
                        if (MainCanvas.unitData[((i3 - 1) * 25) + 14] < 0) {
                            GameLogic2.refreshItem(i3);
                            if (MainCanvas.unitData[((i3 - 1) * 25) + 19] <= 0) {
                                GameScreen.addParticle(14433792, 59, -50, (MainCanvas.unitData[((i3 - 1) * 25) + 6] >> 10) * 3, ((MainCanvas.unitData[((i3 - 1) * 25) + 7] >> 10) * 3) + 52, 2000, 0);
                                GameLogic3.addScore(-50);
                            }
                        }
                    }
                }
                // Moving states. State 17 arrives at once; the others arrive when advanceTrack
                // reports it.
                if (i4 == 1 || i4 == 7 || i4 == 8 || i4 == 10 || i4 == 11 || i4 == 17) {
                    int i10 = MainCanvas.unitData[i2 + 13];
                    if (i10 >= 0 || i4 == 17) {
                        int i11 = i10 + i;
                        if (i4 == 17 || GameCore.advanceTrack(i3, i11)) {
                            // the unit reached its target cell
                            i11 = -1;
                            // On arrival the position snaps to the target cell.
                            MainCanvas.unitData[i2 + 6] = MainCanvas.unitData[i2 + 8];
                            MainCanvas.unitData[i2 + 7] = MainCanvas.unitData[i2 + 9];
                            int i14 = MainCanvas.unitData[((i3 - 1) * 25) + 18];
                            // Type 1 checks what it reached, in this order: a unit served there,
                            // the object it carries, a hit, then a building. While playing, a unit
                            // standing on the cell counts as building 35.
                            if (MainCanvas.unitData[i2] == 1) {
                                MainCanvas.lastHitX = -1;
                                MainCanvas.lastHitY = -1;
                                int i15 = MainCanvas.unitData[i2 + 6] >> 10;
                                int i16 = MainCanvas.unitData[i2 + 7] >> 10;
                                int counterFor = GameEngine.findSlotOfType(i14);
                                int hitIndex = GameLogic3.collectAt(i15, i16);
                                int findSlotIndex = GameLogic2.findSlotIndex(i15, i16);
                                int findBuildingAt = GameLogic2.findBuildingAt(i15, i16);
                                if (findBuildingAt < 0 && GameLogic3.isPlaying() && GameLogic3.findUnitAt(i15 * 3, i16 * 3, false) >= 0) {
                                    findBuildingAt = 35;
                                }
                                // When no unit serves the object, the unit waiting at the slot is
                                // used, but only if it is of kind 13.
                                if (counterFor <= 0 && findSlotIndex >= 0) {
                                    counterFor = findTargetUnit(findSlotIndex);
                                }
                                if (counterFor > 0) {
                                    int countItemsOfType = countItemsOfType(counterFor);
                                    if (GameEngine.consumeRecords(counterFor)) {
                                        int i17 = MainCanvas.unitData[((counterFor - 1) * 25) + 23];
                                        if (counterFor != MainCanvas.busyUnit) {
                                            if (findSlotIndex >= 0) {
                                                GameScreen.changeObjectState(counterFor, 9);
                                                MainCanvas.unitData[((counterFor - 1) * 25) + 15] = GameLogic2.getScaledValue(i17);
                                                assignSlot(35, MainCanvas.bonusX + 2, MainCanvas.bonusY);
                                                releaseSlot(34);
                                            } else {
                                                GameLogic2.setGroupValue(counterFor, 5);
                                                GameLogic3.setGroupField(counterFor, 17, 12000);
                                                GameLogic3.setGroupField(counterFor, 15, GameLogic2.getScaledValue(i17));
                                                GameEngine.setTrackEntry(i14, 2);
                                            }
                                        }
                                        int bonus;
                                        // Carrying more than one item pays 5 points per extra
                                        // item, so 3 items give 10 points. The player unit never
                                        // gets this bonus.
                                        if (MainCanvas.unitData[((counterFor - 1) * 25) + 21] > 0 && counterFor != MainCanvas.auxCH && (bonus = (countItemsOfType - 1) * 5) > 0) {
                                            GameScreen.addParticle(16722132, 61, bonus, (MainCanvas.unitData[((counterFor - 1) * 25) + 6] >> 10) * 3, ((MainCanvas.unitData[((counterFor - 1) * 25) + 7] >> 10) * 3) + 52, 2000, 1);
                                            GameLogic3.addScore(bonus);
                                        }
                                        // Every second serve in a row with field 21 above 0 pays
                                        // 10 points; a serve with field 21 at 0 or less resets the
                                        // run.
                                        if (MainCanvas.unitData[((counterFor - 1) * 25) + 21] > 0) {
                                            if (!MainCanvas.lockedFlag) {
                                                MainCanvas.lockedFlag = true;
                                            } else {
                                                GameScreen.addParticle(16722132, 69, 10, (MainCanvas.unitData[((counterFor - 1) * 25) + 6] >> 10) * 3, ((MainCanvas.unitData[((counterFor - 1) * 25) + 7] >> 10) * 3) + 52, 2000, 1);
                                                GameLogic3.addScore(10);
                                                MainCanvas.lockedFlag = false;
                                            }
                                        } else {
                                            MainCanvas.lockedFlag = false;
                                        }
                                        // Field 14 grows by one per serve, up to 4, unless field
                                        // 22 is set or the unit is busy.
                                        if (MainCanvas.unitData[((counterFor - 1) * 25) + 22] == 0 && MainCanvas.unitData[((counterFor - 1) * 25) + 14] < 4 && counterFor != MainCanvas.busyUnit) {
                                            if (findSlotIndex >= 0) {
                                                int[] iArr5 = MainCanvas.unitData;
                                                int i18 = ((counterFor - 1) * 25) + 14;
                                                iArr5[i18] = iArr5[i18] + 1;
                                            } else {
                                                GameLogic2.addToGroup(counterFor, 14, 1);
                                            }
                                        }
                                    }
                                    setUnitIdle(i3);
                                } else if (i14 >= 0) {
                                    int itemId = GameLogic3.getStationType(i14);
                                    // Items 4 and 5 start a 4000 ms state 6 unless jumpFlag is
                                    // set. The sub-state depends on whether the item kind is below
                                    // 2.
                                    if (MainCanvas.jumpFlag || !(itemId == 4 || itemId == 5)) {
                                        setUnitIdle(i3);
                                    } else {
                                        GameScreen.changeObjectState(i3, 6);
                                        MainCanvas.unitData[((i3 - 1) * 25) + 17] = 4000;
                                        if (GameLogic3.getStationKind(i14) < 2) {
                                            GameScreen.setObjectState(i3, 6);
                                        } else {
                                            GameScreen.setObjectState(i3, 5);
                                        }
                                    }
                                } else if (hitIndex >= 0) {
                                    GameUtils.drawCombatEffects();
                                    setUnitIdle(i3);
                                } else if (findBuildingAt >= 0) {
                                    switch (findBuildingAt) {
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
                                                GameLogic2.selectItemAction(i3, GameLogic3.peekQueue());
                                                break;
                                            }
                                            setUnitIdle(i3);
                                            break;
                                        case 8:
                                        case 24:
                                        case 56:
                                        case 74:
                                        case 98:
                                        case 99:
                                        case 123:
                                            if (GameEngine.isAllowedCase(findBuildingAt)) {
                                                GameLogic2.selectItemAction(i3, popQueue());
                                                break;
                                            }
                                            setUnitIdle(i3);
                                            break;
                                        case 13:
                                        case 88:
                                        case 93:
                                            GameLogic2.selectItemAction(i3, findBuildingAt);
                                            break;
                                        case 14:
                                            // Building 14 works only while neither lockFlag nor
                                            // fastFlag is set, and then starts a new turn.
                                            if (!MainCanvas.orderActive && !MainCanvas.fastFlag) {
                                                GameLogic2.selectItemAction(i3, findBuildingAt);
                                                resetTurnState();
                                                break;
                                            }
                                            setUnitIdle(i3);
                                            break;
                                        case 20:
                                            GameLogic2.selectItemAction(i3, findBuildingAt);
                                            break;
                                        case 27:
                                        case 29:
                                            GameLogic2.selectItemAction(i3, findBuildingAt);
                                            break;
                                        case 28:
                                            if (!MainCanvas.spawnBlocked) {
                                                GameLogic2.trySpawnUnit();
                                            }
                                            break;
                                        case 34:
                                            GameLogic2.selectItemAction(i3, findBuildingAt);
                                            break;
                                        case 35:
                                            // Building 35 needs a unit at the cell. Without one,
                                            // the pending event is ticked and the unit goes idle.
                                            if (GameEngine.hasPending()) {
                                                MainCanvas.petTarget = GameLogic2.findUnitAt(i15 * 3, i16 * 3);
                                                if (MainCanvas.petTarget != -1) {
                                                    GameLogic2.selectItemAction(i3, findBuildingAt);
                                                    break;
                                                }
                                                GameScreen.tickPendingEvent();
                                                setUnitIdle(i3);
                                                break;
                                            }
                                            setUnitIdle(i3);
                                            break;
                                        case 41:
                                            GameLogic2.selectItemAction(i3, findBuildingAt);
                                            break;
                                        case 55:
                                            GameLogic2.selectItemAction(i3, findBuildingAt);
                                            break;
                                        case 117:
                                            GameLogic2.selectItemAction(i3, findBuildingAt);
                                            break;
                                        default:
                                            if (GameEngine.hasPending()) {
                                                GameLogic2.selectItemAction(i3, GameLogic3.peekQueue());
                                                break;
                                            }
                                            setUnitIdle(i3);
                                            break;
                                    }
                                } else {
                                    setUnitIdle(i3);
                                }
                            }
                            // Type 3 on arrival: items 4 and 5 start the 4000 ms state 6, other
                            // items give state 28, and no item gives state 2.
                            if (MainCanvas.unitData[i2] == 3) {
                                if (i14 >= 0) {
                                    int itemId2 = GameLogic3.getStationType(i14);
                                    if (itemId2 != 4 && itemId2 != 5) {
                                        GameScreen.changeObjectState(i3, 28);
                                    } else {
                                        GameScreen.changeObjectState(i3, 6);
                                        MainCanvas.unitData[((i3 - 1) * 25) + 17] = 4000;
                                        if (GameLogic3.getStationKind(i14) < 2) {
                                            GameScreen.setObjectState(i3, 6);
                                        } else {
                                            GameScreen.setObjectState(i3, 5);
                                        }
                                    }
                                } else {
                                    GameScreen.changeObjectState(i3, 2);
                                }
                            }
                            // Type 4 on arrival: items 1, 2 and 5 give state 18 for 5000 ms, other
                            // items give state 19 for 2000 ms.
                            if (MainCanvas.unitData[i2] == 4) {
                                if (i14 >= 0) {
                                    int itemId3 = GameLogic3.getStationType(i14);
                                    if (itemId3 != 1 && itemId3 != 5 && itemId3 != 2) {
                                        GameScreen.changeObjectState(i3, 19);
                                        MainCanvas.unitData[((i3 - 1) * 25) + 17] = 2000;
                                    } else {
                                        GameScreen.changeObjectState(i3, 18);
                                        MainCanvas.unitData[((i3 - 1) * 25) + 17] = 5000;
                                        GameScreen.setObjectState(i3, 10);
                                    }
                                } else {
                                    GameScreen.changeObjectState(i3, 2);
                                    // In world 3, level 7, a type 4 unit arriving without an item
                                    // also gets sub-state 69.
                                    if (MainCanvas.currentWorld == 3 && MainCanvas.currentStage == 7) {
                                        GameScreen.setObjectState(i3, 69);
                                    }
                                }
                            }
                            // Type 2 on arrival: with an item, state 3 for 5000 ms. From state 8,
                            // state 20 and tip 35. From state 11, only place 0 of its slot waits
                            // 5000 ms with an animation and the others take state 12. From state
                            // 10, the unit is removed.
                            if (MainCanvas.unitData[i2] == 2) {
                                if (i14 >= 0) {
                                    GameScreen.changeObjectState(i3, 3);
                                    MainCanvas.unitData[((i3 - 1) * 25) + 17] = 5000;
                                } else if (MainCanvas.unitData[i2 + 1] == 8) {
                                    GameScreen.changeObjectState(i3, 20);
                                    assignSlot(35, MainCanvas.bonusX + 2, MainCanvas.bonusY);
                                } else if (MainCanvas.unitData[i2 + 1] == 11) {
                                    if (GameCore.indexOfSlot(i3) == 0) {
                                        GameScreen.changeObjectState(i3, 14);
                                        MainCanvas.unitData[((i3 - 1) * 25) + 17] = 5000;
                                        initRecord(i3, 5000);
                                    } else {
                                        GameScreen.changeObjectState(i3, 12);
                                    }
                                } else if (MainCanvas.unitData[i2 + 1] == 10) {
                                    removeUnit(i3);
                                } else {
                                    GameScreen.changeObjectState(i3, 2);
                                }
                            }
                            // Any state other than 2 or 10 sends a type 8 or type 7 unit to state
                            // 2; in state 1, advanceTrack(i3, -1) is called first.
                            if (MainCanvas.unitData[i2] == 8 && (MainCanvas.unitData[i2 + 1] == 1 && GameCore.advanceTrack(i3, -1)
                                    || MainCanvas.unitData[i2 + 1] != 2 && MainCanvas.unitData[i2 + 1] != 10)) {
                                GameScreen.changeObjectState(i3, 2);
                            }
                            if (MainCanvas.unitData[i2] == 7 && (MainCanvas.unitData[i2 + 1] == 1 && GameCore.advanceTrack(i3, -1)
                                    || MainCanvas.unitData[i2 + 1] != 2 && MainCanvas.unitData[i2 + 1] != 10)) {
                                GameScreen.changeObjectState(i3, 2);
                            }
                            if (MainCanvas.unitData[i2] == 6) {
                                // For type 6 in state 1, the pet unit itself is set to state 2
                                // when advanceTrack(i3, -1) returns true.
                                if (MainCanvas.unitData[i2 + 1] == 1 && GameCore.advanceTrack(i3, -1)) {
                                    GameScreen.changeObjectState(MainCanvas.petUnit, 2);
                                } else {
                                    GameScreen.changeObjectState(i3, 2);
                                }
                            }
                        }
                        MainCanvas.unitData[i2 + 13] = i11;
                    }
                    // The position copy is taken on every update while moving, after any arrival
                    // snap.
                    MainCanvas.unitData[i2 + 10] = MainCanvas.unitData[i2 + 6];
                    MainCanvas.unitData[i2 + 11] = MainCanvas.unitData[i2 + 7];
                }
                // Timed states: field 17 counts down by i and the action fires at 0 or below. i4
                // is the state read at the top of this update, so a state set on arrival above is
                // handled from the next update on.
                if (i4 == 6) {
                    int[] iArr6 = MainCanvas.unitData;
                    int i20 = i2 + 17;
                    iArr6[i20] = iArr6[i20] - i;
                    if (MainCanvas.unitData[i2 + 17] <= 0) {
                        int i21 = MainCanvas.unitData[((i3 - 1) * 25) + 18];
                        if (i21 >= 0) {
                            if (GameLogic3.getStationType(i21) == 5) {
                                GameEngine.setTrackEntry(i21, 1);
                            } else {
                                GameEngine.setTrackEntry(i21, 0);
                            }
                        }
                        // The partner updates its item slot instead of going idle.
                        if (i3 == MainCanvas.partnerUnit) {
                            GameCore.updateTimers();
                        } else {
                            GameScreen.changeObjectState(i3, 2);
                        }
                    }
                } else if (i4 == 29) {
                    int[] iArr7 = MainCanvas.unitData;
                    int i22 = i2 + 17;
                    iArr7[i22] = iArr7[i22] - i;
                    if (MainCanvas.unitData[i2 + 17] <= 0) {
                        GameScreen.changeObjectState(i3, 7);
                    }
                } else if (i4 == 28) {
                    if (i3 == MainCanvas.partnerUnit) {
                        GameCore.updateTimers();
                    }
                } else if (i4 == 18) {
                    int[] iArr8 = MainCanvas.unitData;
                    int i23 = i2 + 17;
                    iArr8[i23] = iArr8[i23] - i;
                    if (MainCanvas.unitData[i2 + 17] <= 0) {
                        int i24 = MainCanvas.unitData[((i3 - 1) * 25) + 18];
                        if (i24 >= 0) {
                            GameUtils.upgradeEntity(GameUtils.findLevelByCode(i24));
                        }
                        GameScreen.changeObjectState(i3, 19);
                        MainCanvas.unitData[((i3 - 1) * 25) + 17] = 2000;
                    }
                } else if (i4 == 19) {
                    int[] iArr9 = MainCanvas.unitData;
                    int i25 = i2 + 17;
                    iArr9[i25] = iArr9[i25] - i;
                    if (MainCanvas.unitData[i2 + 17] <= 0) {
                        GameCore.resetCurrentItem();
                    }
                } else if (i4 == 3) {
                    int[] iArr10 = MainCanvas.unitData;
                    int i26 = i2 + 17;
                    iArr10[i26] = iArr10[i26] - i;
                    if (MainCanvas.unitData[i2 + 17] <= 0) {
                        GameLogic2.setGroupValue(i3, 4);
                        GameCore.spawnRandomItems(i3, GameEngine.countSameGroup(i3));
                    }
                } else if (i4 == 14) {
                    int[] iArr11 = MainCanvas.unitData;
                    int i27 = i2 + 17;
                    iArr11[i27] = iArr11[i27] - i;
                    if (MainCanvas.unitData[i2 + 17] <= 0) {
                        GameScreen.changeObjectState(i3, 13);
                        GameCore.spawnRandomItems(i3, 2);
                    }
                } else if (i4 == 21) {
                    int[] iArr12 = MainCanvas.unitData;
                    int i28 = i2 + 17;
                    iArr12[i28] = iArr12[i28] - i;
                    if (MainCanvas.unitData[i2 + 17] <= 0) {
                        GameScreen.changeObjectState(i3, 2);
                    }
                } else if (i4 == 22) {
                    int[] iArr13 = MainCanvas.unitData;
                    int i29 = i2 + 17;
                    iArr13[i29] = iArr13[i29] - i;
                    if (MainCanvas.unitData[i2 + 17] <= 0) {
                        GameScreen.changeObjectState(i3, 2);
                    }
                } else if (i4 == 23) {
                    int[] iArr14 = MainCanvas.unitData;
                    int i30 = i2 + 17;
                    iArr14[i30] = iArr14[i30] - i;
                    if (MainCanvas.unitData[i2 + 17] <= 0) {
                        GameScreen.changeObjectState(i3, 2);
                    }
                } else if (i4 == 5) {
                    int[] iArr15 = MainCanvas.unitData;
                    int i31 = i2 + 17;
                    iArr15[i31] = iArr15[i31] - i;
                    if (MainCanvas.unitData[i2 + 17] <= 0) {
                        if (MainCanvas.unitData[((i3 - 1) * 25) + 19] <= 0) {
                            int i32 = MainCanvas.unitData[((i3 - 1) * 25) + 18];
                            if (GameUtils.lookupEntry(i32) == 1) {
                                GameEngine.setTrackEntry(i32, 4);
                            } else {
                                GameEngine.setTrackEntry(i32, 5);
                            }
                            // With every place taken, findFreeSlot gives -1, which unpacks to (-1,
                            // -1).
                            int slot = findFreeSlot(i3);
                            moveUnit(i3, slot >> 16, (short) slot, 8);
                        } else {
                            GameScreen.changeObjectState(i3, 15);
                            GameScreen.setObjectState(i3, 9);
                        }
                    }
                } else if (i4 == 2) {
                    // An idle type 1 unit follows pending request 0. A blocker or a slot at the
                    // new cell sets sub-state 15, and the blocker is stored in the player's field
                    // 18.
                    if (MainCanvas.unitData[i2] == 1 && GameScreen.isActive(0)) {
                        int updatedPosition = GameCore.getItemType(0);
                        int cellValue = getCellValue(0);
                        GameLogic3.removeEntry(0);
                        GameLogic3.placeUnit(updatedPosition, cellValue, true);
                        int findBlocker = GameEngine.findTrackIndex(updatedPosition, cellValue);
                        if (findBlocker >= 0) {
                            GameScreen.setObjectState(i3, 15);
                            MainCanvas.unitData[((MainCanvas.auxCH - 1) * 25) + 18] = findBlocker;
                        }
                        if (GameLogic2.findSlotIndex(updatedPosition, cellValue) != -1) {
                            GameScreen.setObjectState(i3, 15);
                        }
                    }
                    if (MainCanvas.unitData[i2] == 3 && GameScreen.isActive(1)) {
                        int updatedPosition2 = GameCore.getItemType(1);
                        int cellValue2 = getCellValue(1);
                        int slotValue = GameLogic3.getSlotValue(1);
                        GameLogic3.removeEntry(1);
                        moveUnit(MainCanvas.partnerUnit, updatedPosition2, cellValue2, 7);
                        MainCanvas.unitData[((MainCanvas.partnerUnit - 1) * 25) + 18] = slotValue;
                    }
                    if (MainCanvas.unitData[i2] == 6) {
                        // An idle pet drops an item over 5000 ms when its timer has run out and
                        // its current slot is empty; otherwise it wanders for 2500 ms.
                        if (MainCanvas.petTimer <= 0 && MainCanvas.petSlotItems[MainCanvas.petSlot] < 0) {
                            GameScreen.changeObjectState(MainCanvas.petUnit, 24);
                            MainCanvas.unitData[i2 + 17] = 5000;
                        } else {
                            GameScreen.changeObjectState(MainCanvas.petUnit, 25);
                            MainCanvas.unitData[i2 + 17] = 2500;
                        }
                    }
                } else if (MainCanvas.unitData[i2 + 1] == 24) {
                    // States 24 and 25 fire only below 0, so a countdown that lands on exactly 0
                    // waits one more update.
                    int[] iArr16 = MainCanvas.unitData;
                    int i33 = i2 + 17;
                    iArr16[i33] = iArr16[i33] - i;
                    if (MainCanvas.unitData[i2 + 17] < 0) {
                        GameScreen.changeObjectState(MainCanvas.petUnit, 2);
                        // The slot gets bonusTarget (b2[2], ms), and a fresh timer is drawn from bonusConfig[0..1].
                        MainCanvas.petSlotItems[MainCanvas.petSlot] = MainCanvas.bonusTarget;
                        MainCanvas.petSlotStates[MainCanvas.petSlot] = 1;
                        MainCanvas.petSlotTimers[MainCanvas.petSlot] = 0;
                        MainCanvas.petTimer = randomInRange();
                        assignSlot(38, GameLogic3.packPosition(MainCanvas.petSlot) >> 16, (short) GameLogic3.packPosition(MainCanvas.petSlot));
                    }
                } else if (MainCanvas.unitData[i2 + 1] == 25) {
                    int[] iArr17 = MainCanvas.unitData;
                    int i34 = i2 + 17;
                    iArr17[i34] = iArr17[i34] - i;
                    if (MainCanvas.unitData[i2 + 17] < 0) {
                        if (MainCanvas.petTimer <= 0 && MainCanvas.petSlotItems[MainCanvas.petSlot] < 0) {
                            GameScreen.changeObjectState(MainCanvas.petUnit, 24);
                            MainCanvas.unitData[i2 + 17] = 5000;
                        } else {
                            int randomPick = GameEngine.pickNextIndex();
                            // The target is set to the current cell before the random move.
                            MainCanvas.unitData[((MainCanvas.petUnit - 1) * 25) + 8] = MainCanvas.unitData[((MainCanvas.petUnit - 1) * 25) + 6];
                            MainCanvas.unitData[((MainCanvas.petUnit - 1) * 25) + 9] = MainCanvas.unitData[((MainCanvas.petUnit - 1) * 25) + 7];
                            moveUnit(MainCanvas.petUnit, randomPick >> 16, (short) randomPick, 1);
                        }
                    }
                } else if (i4 == 16) {
                    int[] iArr18 = MainCanvas.unitData;
                    int i35 = i2 + 17;
                    iArr18[i35] = iArr18[i35] - i;
                    if (MainCanvas.unitData[i2 + 17] <= 0) {
                        // Field 16 names the building being worked. For building 35 the pet target
                        // is released first.
                        int i36 = MainCanvas.unitData[i2 + 16];
                        if (i36 == 35) {
                            GameLogic3.releaseUnit(MainCanvas.petTarget);
                            MainCanvas.petTarget = -1;
                        }
                        switch (i36) {
                            case 13:
                                GameLogic3.checkTimers();
                                setUnitIdle(i3);
                                break;
                            case 14:
                                setUnitIdle(i3);
                                break;
                            case 20:
                                GameScreen.incrementSpeed();
                                // Building 20 repeats while specialCharges is below 4 and request 0 is
                                // not active. Building 128 repeats while stat 123 is below
                                // getUnitField(123).
                                if (MainCanvas.specialCharges < 4 && !GameScreen.isActive(0)) {
                                    GameLogic2.selectItemAction(i3, i36);
                                    break;
                                }
                                setUnitIdle(i3);
                                break;
                            case 27:
                                GameEngine.checkScoreThreshold(25);
                                setUnitIdle(i3);
                                break;
                            case 29:
                                GameEngine.checkScoreThreshold(26);
                                setUnitIdle(i3);
                                break;
                            case 34:
                                // A queueLength of 0 or more means the queue holds an entry; see
                                // popQueue.
                                if (MainCanvas.specialTimer <= 0 && MainCanvas.queueLength >= 0) {
                                    GameUtils.handleDelayedAction(popQueue());
                                } else if (MainCanvas.specialTimer > 0) {
                                    GameUtils.handleDelayedAction(-1);
                                }
                                setUnitIdle(i3);
                                break;
                            case 113:
                                setUnitIdle(i3);
                                break;
                            case 128:
                                GameScreen.incrementCounter(123);
                                if (getStatValue(123) < GameLogic3.getUnitField(123) && !GameScreen.isActive(0)) {
                                    GameLogic2.selectItemAction(i3, i36);
                                    break;
                                }
                                setUnitIdle(i3);
                                break;
                            default:
                                // Any other building advances the pending list.
                                advanceQueue();
                                setUnitIdle(i3);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends unit i toward cell (i2, i3) and sets state i4 if findPath succeeds. A player already
     * standing there takes state 17. With i4 10, a unit already there is removed at once.
     */
    public static void moveUnit(int i, int i2, int i3, int i4) {
        GameLogic2.clearTable(i);
        int i5 = MainCanvas.unitData[((i - 1) * 25) + 6] >> 10;
        int i6 = MainCanvas.unitData[((i - 1) * 25) + 7] >> 10;
        GameLogic2.clearTable(i);
        if (GameEngine.findPath(i, i5, i6, i2, i3, 0)) {
            GameScreen.changeObjectState(i, i4);
        }
        if (i == MainCanvas.auxCH && i5 == i2 && i6 == i3) {
            GameScreen.changeObjectState(i, 17);
        }
        if (i4 == 10) {
            if (i5 == i2 && i6 == i3) {
                removeUnit(i);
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
        GameCore.dismissMessage(4096);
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
        int i = MainCanvas.eventLog[0];
        for (int i2 = 0; i2 < MainCanvas.queueLength; i2++) {
            MainCanvas.eventLog[i2] = MainCanvas.eventLog[i2 + 1];
        }
        MainCanvas.queueLength--;
        return i;
    }

    /**
     * Frees unit i: clears its first entry in activeUnits, sets every carried item it owns to -1
     * and marks its record free. The id check keeps 0 and negative ids from indexing before the
     * start of the array.
     */
    private static void removeUnit(int i) {
        for (int i2 = 0; i2 < 25; i2++) {
            if (MainCanvas.activeUnits[i2] == i) {
                MainCanvas.activeUnits[i2] = -1;
                break;
            }
        }
        MainCanvas.activeUnitCount--;
        int i3 = i;
        for (int i4 = 0; i4 < 60; i4++) {
            if (MainCanvas.waitingIds[i4] >> 16 == i3) {
                MainCanvas.waitingIds[i4] = -1;
            }
        }
        int i5 = i;
        if (i >= 1) {
            MainCanvas.unitData[(i5 - 1) * 25] = 0;
        }
    }

    /**
     * Draws a nine-piece panel from sprites i9 to i9 + 8: corners 0, 2, 5 and 7, top and bottom
     * edges 1 and 6, sides 3 and 4, fill 8. Anchors 20, 24, 36, 40 and 3 match the MIDP Graphics
     * values for TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT, BOTTOM|RIGHT and HCENTER|VCENTER.
     */
    public static void drawPanel(int i, int i2, int i3, int i4, int i5, int i6, boolean z, boolean z2, boolean z3, boolean z4) {
        int i7 = i3 - 8;
        // With z2 set, a panel lying wholly outside 0 to 128 after scrolling is replaced by an
        // edge marker.
        if (z2 && (i - MainCanvas.scrollX + i3 - 2 < 0 || i - MainCanvas.scrollX + 2 > 128)) {
            // panel is off screen: draw a blinking edge marker instead
            boolean z5 = z;
            if (i5 > 0) {
                // For a unit, the marker style follows whether its field 14 is 1 or less, rather
                // than z.
                z5 = MainCanvas.unitData[((i5 - 1) * 25) + 14] <= 1;
            }
            int arrowSprite = z5 ? 75 : 74;
            int orientation;
            int edgeX;
            if (i - MainCanvas.scrollX + i3 - 2 < 0) {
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
            GameScreen.drawOrientedSprite(arrowSprite, edgeX + ((blink << 1) / 750 - 1), i2 + (i4 >> 1), 6, orientation);
            return;
        }
        // An i6 of 0 or more means i is a world x and is shifted by the scroll; -1 means i is
        // already on screen.
        if (i6 >= 0) {
            i -= MainCanvas.scrollX;
        }
        int i9 = z ? 28 : 19;
        int spriteWidth = getSpriteWidth(i9);
        int imageHeight = GameLogic2.getImageHeight(i9);
        GameScreen.drawOrientedSprite(i9, i, i2, 20, 0);
        GameScreen.drawOrientedSprite(i9 + 2, i + i3, i2, 24, 0);
        GameScreen.drawOrientedSprite(i9 + 5, i, i2 + i4, 36, 0);
        GameScreen.drawOrientedSprite(i9 + 7, i + i3, i2 + i4, 40, 0);
        // The caller's clip is kept here and restored after the edges and fill. The edges repeat
        // under a clip, so the last copy stops where the corner begins.
        MainCanvas.savedClipX = MainCanvas.clipX;
        MainCanvas.savedClipY = MainCanvas.clipY;
        MainCanvas.savedClipW = MainCanvas.clipWidth;
        MainCanvas.savedClipH = MainCanvas.clipHeight;
        GameUtils.intersectClip(i + spriteWidth, i2, i3 - (spriteWidth << 1), i4);
        for (int i10 = i + spriteWidth; i10 < (i + i3) - spriteWidth; i10 += getSpriteWidth(i9 + 1)) {
            GameScreen.drawOrientedSprite(i9 + 1, i10, i2, 20, 0);
            GameScreen.drawOrientedSprite(i9 + 6, i10, i2 + i4, 36, 0);
        }
        GameUtils.intersectClip(i, i2 + imageHeight, i3, i4 - (imageHeight * 2));
        for (int i11 = i2 + imageHeight; i11 < (i2 + i4) - imageHeight; i11 += GameLogic2.getImageHeight(i9 + 3)) {
            GameScreen.drawOrientedSprite(i9 + 3, i, i11, 20, 0);
            GameScreen.drawOrientedSprite(i9 + 4, i + i3, i11, 24, 0);
        }
        GameUtils.intersectClip(i + spriteWidth, i2 + imageHeight, i3 - (spriteWidth << 1), i4 - (imageHeight << 1));
        for (int i12 = i2 + imageHeight; i12 < i2 + imageHeight + i4; i12 += GameLogic2.getImageHeight(i9 + 8)) {
            for (int i13 = i + spriteWidth; i13 < i + spriteWidth + i3; i13 += getSpriteWidth(i9 + 8)) {
                GameScreen.drawOrientedSprite(i9 + 8, i13, i12, 20, 0);
            }
        }
        GameUtils.setClipRect(MainCanvas.savedClipX, MainCanvas.savedClipY, MainCanvas.savedClipW, MainCanvas.savedClipH);
        int i14 = z ? 88 : 87;
        // Pointer tail: 0 is centred below, 1 and 2 sit near the left and right ends below, and 3
        // is on the right side.
        switch (i6) {
            case 0:
                GameScreen.drawOrientedSprite(i14, i + (i3 >> 1), i2 + i4, 3, 0);
                break;
            case 1:
                GameScreen.drawOrientedSprite(i14, i + 4, i2 + i4, 3, 0);
                break;
            case 2:
                GameScreen.drawOrientedSprite(i14, (i + i3) - 4, i2 + i4, 3, 0);
                break;
            case 3:
                GameScreen.drawOrientedSprite(i14, i + i3, i2 + (i4 >> 1), 3, 3);
                break;
            default:
                break;
        }
        // Item icons form a grid 9 pixels apart starting at (3, 3), wrapping once the next icon
        // would pass i + i3 - 1. Example: i3 40 puts four icons per row, at 3, 12, 21 and 30.
        if (i5 >= 0) {
            int i15 = i + 3;
            int i16 = i2 + 3;
            int partCount = GameEngine.min(4, countItemsOfType(i5));
            for (int i17 = 0; i17 < partCount; i17++) {
                int findOwnedItem = GameScreen.getBitIndexOf(i5, i17);
                boolean z5 = i6 == -1;
                int spriteId = GameUtils.getSpriteId(findOwnedItem);
                if (z5) {
                    // items that do not fit the current step are drawn with their alternate sprite
                    boolean dimmed;
                    if (MainCanvas.coinFlag) {
                        dimmed = findOwnedItem != 14 && findOwnedItem != 15;
                    } else if (MainCanvas.orderActive) {
                        dimmed = true;
                        // recipeTable entries are [length, recipe, ..., last item] and are length
                        // + 1 ints long. Only the last item of an entry for the current recipe
                        // counts.
                        int length = MainCanvas.recipeTable.length;
                        int recipe = MainCanvas.stationStates[0];
                        for (int i20 = 0; i20 < length; i20 += MainCanvas.recipeTable[i20] + 1) {
                            if (MainCanvas.recipeTable[i20 + 1] == recipe && MainCanvas.recipeTable[i20 + MainCanvas.recipeTable[i20]] == findOwnedItem) {
                                dimmed = false;
                                break;
                            }
                        }
                    } else {
                        dimmed = false;
                    }
                    if (dimmed) {
                        spriteId = GameCore.getEffectValue(findOwnedItem);
                    }
                }
                GameScreen.drawOrientedSprite(spriteId, i15, i16, 20, 0);
                i15 += 9;
                if (i15 + 8 > (i + 7) + i7) {
                    i15 = i + 3;
                    i16 += 9;
                }
            }
        }
    }

    /**
     * The camera target is 64 pixels left of i in the shift-by-10 scale, kept between 0 and 52
     * pixels: 65536 is 64 << 10 and 53248 is 52 << 10.
     */
    public static void setScrollOffset(int i) {
        MainCanvas.scrollTargetFixed = i - 65536;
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
        MainCanvas.fastFlag = false;
    }

    /**
     * Stores i in the first free (-1) place; returns false when all pendingCapacity places are
     * taken.
     */
    public static boolean addPending(int i) {
        for (int i2 = 0; i2 < MainCanvas.auxCU; i2++) {
            if (MainCanvas.orderQueue[i2] == -1) {
                MainCanvas.orderQueue[i2] = i;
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
        if (MainCanvas.auxCV >= MainCanvas.auxCU) {
            return;
        }
        int i = MainCanvas.orderQueue[MainCanvas.auxCV];
        if (GameLogic3.getUnitField(i) > 0 && (i < 46 || i > 54)) {
            GameCore.tickEffect(i);
        }
        if (MainCanvas.auxCV < MainCanvas.auxCU) {
            MainCanvas.auxCV++;
        }
        MainCanvas.lockedFlag = false;
        // Message 2 is dismissed when any processed item is no longer carried; the carried item id
        // is the low 16 bits.
        for (int i2 = 0; i2 < MainCanvas.auxCV; i2++) {
            if (MainCanvas.orderQueue[i2] >= 0) {
                boolean z = false;
                int i3 = 0;
                while (true) {
                    if (i3 >= 60) {
                        break;
                    } else if (((short) MainCanvas.waitingIds[i3]) == MainCanvas.orderQueue[i2]) {
                        z = true;
                        break;
                    } else {
                        i3++;
                    }
                }
                if (!z) {
                    GameCore.dismissMessage(2);
                }
            }
        }
    }

    /**
     * pathTable rows are 60 ints long; this reads entry 2 of row i.
     */
    public static int getCellValue(int i) {
        return MainCanvas.recordedEntries[((i * 3) * 20) + 2];
    }

    /**
     * Maps variant ids to the id of their base type. Ids not listed come back unchanged.
     */
    public static int normalizeType(int i) {
        int i2 = i;
        switch (i) {
            case 3:
            case 4:
            case 5:
                i2 = 2;
                break;
            case 10:
            case 12:
                i2 = 8;
                break;
            case 15:
                i2 = 14;
                break;
            case 21:
            case 22:
            case 23:
                i2 = 28;
                break;
            case 30:
            case 31:
                i2 = 24;
                break;
            case 43:
            case 44:
            case 45:
                i2 = 42;
                break;
            case 119:
            case 120:
                i2 = 117;
                break;
            default:
                break;
        }
        return i2;
    }

    /**
     * Centre cell of the first station of the normalised type: half the width and half the height
     * fields, each divided by 3, are added to its cell, so a width of 18 adds 3. Returns -1 when
     * no station matches; a centre at (-1, -1) also packs to -1.
     */
    public static int findPositionOfType(int i) {
        int normalizeType = normalizeType(i);
        for (int i2 = 0; i2 < MainCanvas.itemCount; i2++) {
            if (MainCanvas.itemTable[i2 * 17] == normalizeType) {
                int i3 = (MainCanvas.itemTable[(i2 * 17) + 12] >> 1) / 3;
                int i4 = (MainCanvas.itemTable[(i2 * 17) + 13] >> 1) / 3;
                return (((MainCanvas.itemTable[(i2 * 17) + 4] + i3) << 16) & (-65536)) | ((MainCanvas.itemTable[(i2 * 17) + 5] + i4) & 65535);
            }
        }
        return -1;
    }

    /**
     * i is a stationTable row index, not a type.
     */
    public static int getStatValue(int i) {
        return MainCanvas.itemTable[(i * 17) + 10];
    }

    /**
     * Loading dots on a black 128 by 160 screen: 0 to 10 dots, one more every 150 ms, restarting
     * every 1650 ms, 8 pixels apart starting at x 26.
     */
    public static void drawProgress() {
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.fillRect(0, 0, 128, 160);
        int i = (MainCanvas.elapsedTime % 1650) / 150;
        int i2 = 28;
        for (int i3 = 0; i3 < i; i3++) {
            MainCanvas.graphics.setColor(3394611);
            MainCanvas.graphics.fillRect(i2 - 2, 78, 4, 4);
            i2 += 8;
        }
    }

    /**
     * Gives a value from bonusConfig[0] up to but not including bonusConfig[1], provided the
     * random value is not negative. Equal bounds divide by zero.
     */
    public static int randomInRange() {
        int i = MainCanvas.bonusConfig[0];
        int i2 = MainCanvas.bonusConfig[1] - i;
        return i + GameLogic3.nextRandom() % i2;
    }

    /**
     * Centres sprite 12, or 13 at level 2, in the given box; the orientation is 4 when i2 is
     * 20482.
     */
    public static void drawIcon(int i, int i2, int i3, int i4, int i5, int i6) {
        int i7 = 12;
        int i8 = i2 == 20482 ? 4 : 0;
        if (GameCore.getLevel(i) == 2) {
            i7 = 12 + 1;
        }
        GameScreen.drawOrientedSprite(i7, i3 + (i5 >> 1), i4 + (i6 >> 1), 3, i8);
    }

    /**
     * Overwrites the event at the write index and advances the index modulo eventCapacity; the
     * read index is not touched. Kind 3 events get needsRefresh false.
     */
    public static void enqueueEvent(int i, int i2, int i3, int i4) {
        int soundState = GameEngine.remainingFrames();
        Building building = MainCanvas.buildings[MainCanvas.queueTail];
        MainCanvas.queueTail = (MainCanvas.queueTail + 1) % MainCanvas.queueCapacity;
        building.kind = i;
        building.textRef = i2;
        building.leftTarget = i3;
        building.rightTarget = i4;
        building.animPos = 0;
        building.animMode = 0;
        building.style = 15;
        building.vx = 0;
        building.vy = 0;
        building.animLen = 0;
        building.animEnd = 0;
        building.wobble = building.animLen > 0;
        building.pending = building.animLen > 0 || building.animEnd > 0;
        building.needsRefresh = i != 3;
        if (soundState == 0) {
            GameCore.updateParticles(0);
        }
    }

    /**
     * Shows tip i once. Only a tip in state 0 (never shown) takes one of the 8 places and moves to
     * state 1. When all places are taken nothing changes, so a later call can still show it.
     */
    public static void assignSlot(int i, int i2, int i3) {
        if (i < 0) {
            return;
        }
        if (MainCanvas.progressFlags[i] != 0) {
            return;
        }
        for (int i4 = 0; i4 < 8; i4++) {
            if (MainCanvas.slotIds[i4] < 0) {
                MainCanvas.progressFlags[i] = 1;
                MainCanvas.slotIds[i4] = (byte) i;
                MainCanvas.slotValues[i4] = 0;
                int i5 = 0;
                int i6 = 0;
                // tipOffsets holds triples [id, dx, dy]; when an id repeats, the last triple wins.
                for (int i7 = 0; i7 < MainCanvas.vertexData.length; i7 += 3) {
                    if (MainCanvas.vertexData[i7] == i) {
                        i5 = MainCanvas.vertexData[i7 + 1];
                        i6 = MainCanvas.vertexData[i7 + 2];
                    }
                }
                // Positions are stored as bytes, so values outside -128 to 127 wrap.
                MainCanvas.slotTypes[i4] = (byte) (i2 + i5);
                MainCanvas.slotLevels[i4] = (byte) (i3 + i6);
                return;
            }
        }
    }

    /**
     * Frees the place of a shown tip and moves it to state 2, which assignSlot never shows again.
     */
    public static void releaseSlot(int i) {
        if (i < 0) {
            return;
        }
        if (MainCanvas.progressFlags[i] != 1) {
            return;
        }
        for (int i2 = 0; i2 < 8; i2++) {
            if (MainCanvas.slotIds[i2] == i) {
                MainCanvas.progressFlags[i] = 2;
                MainCanvas.slotIds[i2] = -1;
                MainCanvas.slotTypes[i2] = -1;
                MainCanvas.slotLevels[i2] = -1;
                return;
            }
        }
    }

    /**
     * Draws every placed tip as a box with a pointer below it, only while tutorialEnabled is set.
     */
    public static void drawHealthBars() {
        if (!MainCanvas.tutorialEnabled) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            if (MainCanvas.slotIds[i] >= 0) {
                int i1 = MainCanvas.slotValues[i] % 1500;
                if (i1 > 750) {
                    i1 = 750 - (i1 - 750);
                }
                // The bob is a triangle wave over 1500 ms between -3 and 0 pixels. During the
                // first 750 ms it is tripled, so a new tip drops in from 9 pixels above.
                int i2 = i1 * 3 / 750 - 3;
                if (MainCanvas.slotValues[i] < 750) {
                    i2 *= 3;
                }
                MainCanvas.graphics.setColor(3659769);
                MainCanvas.graphics.fillRect(MainCanvas.slotTypes[i] * 3 - MainCanvas.scrollX - 5, MainCanvas.slotLevels[i] * 3 + 52 + i2 - 9 - 11, 10, 9);
                MainCanvas.graphics.setColor(16682269);
                MainCanvas.graphics.drawRect(MainCanvas.slotTypes[i] * 3 - MainCanvas.scrollX - 5, MainCanvas.slotLevels[i] * 3 + 52 + i2 - 9 - 11, 10, 9);
                MainCanvas.graphics.setColor(3659769);
                // pointer triangle below the box, filled line by line
                int x1 = MainCanvas.slotTypes[i] * 3 - MainCanvas.scrollX - 9;
                int y1 = MainCanvas.slotLevels[i] * 3 + 52 + i2 - 11;
                int x2 = MainCanvas.slotTypes[i] * 3 - MainCanvas.scrollX + 9;
                int y2 = MainCanvas.slotLevels[i] * 3 + 52 + i2 - 11;
                int x3 = MainCanvas.slotTypes[i] * 3 - MainCanvas.scrollX;
                int y3 = MainCanvas.slotLevels[i] * 3 + 52 + i2;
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
                    int i14 = y2 - y1;
                    int i15 = y3 - y1;
                    int i16 = y3 - y2;
                    int i17 = 0;
                    int i18 = 0;
                    int i19 = 0;
                    // Edge slopes are in 8.8 fixed point; a flat edge keeps slope 0 instead of
                    // dividing by zero.
                    if (i14 != 0) {
                        i17 = (x2 - x1 << 8) / i14;
                    }
                    if (i15 != 0) {
                        i18 = (x3 - x1 << 8) / i15;
                    }
                    if (i16 != 0) {
                        i19 = (x3 - x2 << 8) / i16;
                    }
                    int i20 = 0;
                    int i21 = 0;
                    for (int i22 = y1; i22 < y2; i22++) {
                        GameScreen.drawHorizontalLine(x1 + (i20 >> 8), i22, x1 + (i21 >> 8));
                        i20 += i17;
                        i21 += i18;
                    }
                    int i22 = 0;
                    for (int i23 = y2; i23 < y3; i23++) {
                        GameScreen.drawHorizontalLine(x2 + (i22 >> 8), i23, x1 + (i21 >> 8));
                        i22 += i19;
                        i21 += i18;
                    }
                }
                MainCanvas.graphics.setColor(16682269);
                int outlineX1 = MainCanvas.slotTypes[i] * 3 - MainCanvas.scrollX - 9;
                int outlineY1 = MainCanvas.slotLevels[i] * 3 + 52 + i2 - 11;
                int outlineX2 = MainCanvas.slotTypes[i] * 3 - MainCanvas.scrollX + 9;
                int outlineY2 = MainCanvas.slotLevels[i] * 3 + 52 + i2 - 11;
                int outlineX3 = MainCanvas.slotTypes[i] * 3 - MainCanvas.scrollX;
                int outlineY3 = MainCanvas.slotLevels[i] * 3 + 52 + i2;
                MainCanvas.graphics.drawLine(outlineX1, outlineY1, outlineX2, outlineY2);
                MainCanvas.graphics.drawLine(outlineX2, outlineY2, outlineX3, outlineY3);
                MainCanvas.graphics.drawLine(outlineX3, outlineY3, outlineX1, outlineY1);
                MainCanvas.graphics.setColor(3659769);
                // Painting fill colour over the box's bottom border and the triangle's top edge
                // joins the two into one outline.
                MainCanvas.graphics.fillRect(MainCanvas.slotTypes[i] * 3 - MainCanvas.scrollX - 5 + 1, MainCanvas.slotLevels[i] * 3 + 52 + i2 - 11, 9, 3);
            }
        }
    }
}
