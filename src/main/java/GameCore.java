/*
 * Static helpers that read and change the shared fields of MainCanvas: checksummed chunk output,
 * anchored text drawing with a cached font, menu action dispatch, a tree of sprite nodes with
 * focus and level state, rich text layout, and the tables, timers and animations of a running game
 * session. Node helpers turn an id into a slot through safeIndexOf and then index the sprites
 * array. setSelected and allocateNode both change node levels through setLevel, which raises actor
 * flags on each level change. wrapText fills textRuns, textImages and lineTops and sets
 * scrollStopCount, which handleKeyPress then uses to limit scrolling. handleKeyEvent sends dialog
 * choices into executeAction, tickTimers feeds addRecord and showTutorialMessage, and resetTurn
 * sets the time base that drawItemList animates against.
 */
import javax.microedition.lcdui.Graphics;

public class GameCore
{

    /**
     * Writes one checksummed chunk: a length int, the 4 header bytes, then length bytes of
     * chunkBuffer, then a checksum over the header and data only (not the length). crc is
     * the checksum register. It is seeded with -1 here and written inverted at the end, so nothing
     * else may touch crc between these calls.
     */
    public static void writeChunk(final byte[] header, final int length) {
        MainCanvas.crc = -1;
        GameLogic3.writeInt(length);
        GameLogic3.writeBytes(header, 4);
        GameLogic3.writeBytes(MainCanvas.chunkBuffer, length);
        // The checksum is computed after the bytes are written, from the same arrays, so
        // chunkBuffer must not change between writeBytes and updateCrc.
        GameUtils.updateCrc(header, 4);
        GameUtils.updateCrc(MainCanvas.chunkBuffer, length);
        GameLogic3.writeInt(~MainCanvas.crc);
    }
    
    /**
     * Gives how far left of the anchor point the drawing starts. HCENTER is tested first, so if
     * both HCENTER and RIGHT are set the result is half the size. For example, size 31 with
     * HCENTER gives 15, with RIGHT gives 31, and with LEFT or no horizontal bit gives 0.
     */
    public static int anchorOffsetX(final int anchor, final int size) {
        if ((anchor & Graphics.HCENTER) != 0x0) {
            return size >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0x0) {
            return size;
        }
        return 0;
    }
    
    /**
     * font packs a font id in its low 7 bits and a shadow flag in bit 0x200. System fonts pass the
     * anchor to drawString. Bitmap fonts are drawn through GameLogic.drawText, which takes no
     * anchor, so the position is shifted here first. For example, font 3 with text 40 pixels wide,
     * anchored HCENTER at x 64, starts drawing at x 44.
     */
    public static void drawText(final int font, String text, final int x, final int y, final int anchor) {
        if (text == null) {
            text = "";
        }
        int drawX = x;
        int drawY = y;
        // fonts 3 and up are bitmap fonts and need the anchor applied by hand
        if ((font & 0x7F) >= 3) {
            // The vertical shift comes from GameUtils.anchorOffsetY for the font height, the
            // horizontal one from anchorOffsetX for the measured text width.
            drawX = x - anchorOffsetX(anchor, GameUtils.measureText(font, text));
            drawY = y - GameUtils.anchorOffsetY(anchor, GameLogic3.getFontHeight(font));
        }
        final Graphics graphics = MainCanvas.graphics;
        final int fontId = font & 0x7F;
        // setFont is only called when the target Graphics, the style or the size changed since the
        // last call. Any code that sets a font on graphics directly must also update these
        // three cache fields.
        if (MainCanvas.lastFontGraphics != graphics || MainCanvas.lastFontStyle != MainCanvas.fontStyle || MainCanvas.lastFontId != fontId) {
            MainCanvas.lastFontGraphics = graphics;
            MainCanvas.lastFontStyle = MainCanvas.fontStyle;
            MainCanvas.lastFontId = fontId;
            graphics.setFont(GameLogic3.getFont(fontId));
        }
        // The caller's colour is saved before black is set for the shadow and restored before the
        // main pass, so the text itself is drawn in whatever colour was set before the call. This
        // save and restore happens even when there is no shadow.
        final int color = MainCanvas.graphics.getColor();
        MainCanvas.graphics.setColor(0);
        // flag 0x200 draws a black shadow below and left of the text
        if ((font & 0x200) != 0x0) {
            if ((font & 0x7F) >= 3) {
                // drawX and drawY already include the anchor shift, so the shadow sits one pixel
                // left and one down from the anchored text.
                GameLogic.drawText(font & 0x7F, text, drawX - 1, drawY + 1);
            }
            else {
                MainCanvas.graphics.drawString(text, drawX - 1, drawY + 1, anchor);
            }
        }
        MainCanvas.graphics.setColor(color);
        if ((font & 0x7F) >= 3) {
            GameLogic.drawText(font & 0x7F, text, drawX, drawY);
        }
        else {
            MainCanvas.graphics.drawString(text, drawX, drawY, anchor);
        }
    }
    
    /**
     * Writes the whole options array to the record named "ropt" through GameLogic3.saveRecord.
     */
    public static void saveOptions() {
        GameLogic3.saveRecord("ropt", MainCanvas.options);
    }
    
    /**
     * shortTable from index 34 is a table of string offsets. Group g owns strings entries
     * from shortTable[34+g] up to but not including shortTable[35+g], so each group ends where
     * the next one starts.
     */
    public static void unloadStrings(final int group) {
        // If shortTable[34+g] is 10 and shortTable[35+g] is 15, strings 10 to 14 are set to null.
        // Equal offsets give an empty group and nothing is cleared.
        for (int i = MainCanvas.shortTable[group + 34]; i < MainCanvas.shortTable[34 + (group + 1)]; ++i) {
            MainCanvas.strings[i] = null;
        }
    }
    
    public static void quitGame() {
        // Passes false to destroyApp of the running midlet.
        MainCanvas.midlet.destroyApp(false);
    }
    
    /**
     * Each action has four shorts at shortTable[701 + 4*action]: kind, argument, a third value
     * read by countChildren, and a fourth. Kind 1 pushes a state, and kind 4 toggles an option
     * byte. Kinds 2 and 3 run only when tryStartLevel accepts the action.
     */
    public static void executeAction(final int action, final int source) {
        // Each action's record starts at 701 + action*4. For example, action 3 reads its kind from
        // shortTable[713] and its argument from shortTable[714].
        final short kind = MainCanvas.shortTable[701 + (action << 2)];
        final short arg = MainCanvas.shortTable[701 + ((action << 2) + 1)];
        // Action 11 opens the more-games screen whatever its kind, and then the kind checks below
        // still run.
        if (action == 11) {
            GameLogic.openMoreGames();
        }
        if (kind == 1) {
            GameLogic.pushState(arg);
        }
        if (kind == 4) {
            final byte[] options = MainCanvas.options;
            // 1 - value swaps 0 and 1, and the new options are written to storage at once.
            options[arg] = (byte)(1 - options[arg]);
            saveOptions();
        }
        // Because of &&, tryStartLevel is only called for actions of kind 2 here and of kind 3
        // below. Action 6 appears in both branches, so its effect depends on the kind stored in
        // its table entry.
        if (kind == 2 && GameUtils.tryStartLevel(action)) {
            if (action == 6) {
                MainCanvas.dialogOpen = true;
            }
            if (action == 5) {
                quitGame();
            }
            if (action == 8) {
                GameLogic3.goBack();
            }
            if (action == 9) {
                // activeItem is an action number here. The stored action runs recursively with
                // source 1 before the transition is cleared and the saved mode comes back.
                if (MainCanvas.activeItem != -1) {
                    executeAction(MainCanvas.activeItem, 1);
                    MainCanvas.transition = false;
                    GameScreen.setInputMode(MainCanvas.savedMode, false);
                }
                else {
                    MainCanvas.transition = false;
                }
                GameUtils.handleTransition((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0, 3, MainCanvas.activeItem);
            }
            // Cancel path: the stored action is not run, but the transition is still cleared, the
            // saved input mode comes back if an action was stored, and handleTransition gets the
            // same arguments as for action 9.
            if (action == 10) {
                MainCanvas.transition = false;
                if (MainCanvas.activeItem != -1) {
                    GameScreen.setInputMode(MainCanvas.savedMode, false);
                }
                GameUtils.handleTransition((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0, 3, MainCanvas.activeItem);
            }
        }
        // Only actions 6 and 7 do anything in this branch. Any other kind-3 action still makes the
        // tryStartLevel call.
        if (kind == 3 && GameUtils.tryStartLevel(action)) {
            switch (action) {
                case 6: {
                    GameLogic3.reinitialize();
                    break;
                }
                case 7: {
                    GameLogic.saveAndLeaveLevel();
                    break;
                }
            }
        }
    }
    
    /**
     * The current menu is menuItems[selectedIndex] when hasSelection is set and selectedIndex is 0
     * or more, and menu 0 otherwise. The same choice is repeated inline in several methods below.
     */
    public static boolean hasSelectedFlag() {
        // shortTable[689 + menu] gives the offset of the menu record inside the block at 629.
        // Bit 0x8000 of the record's first short is a flag. It still tests correctly after the
        // short is sign-extended.
        final short offset = MainCanvas.shortTable[689 + ((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0)];
        return (MainCanvas.shortTable[629 + offset] & 0x8000) != 0x0;
    }
    
    /**
     * A menu record at 629 + offset has its type in field 0, its child count in field 2 and its
     * action numbers from field 3. Only types 0 and 5 have children. For example, a record with
     * count 3 and actions 4, -1, 7, where action 7 has third value 2, gives 1.
     */
    public static int countChildren(final int menu) {
        final short offset = MainCanvas.shortTable[menu + 689];
        final int type = MainCanvas.shortTable[629 + offset];
        if (type == 5 || type == 0) {
            int count = 0;
            int i = 3;
            while (i < MainCanvas.shortTable[629 + (offset + 2)] + 3) {
                final short action = MainCanvas.shortTable[629 + (offset + i)];
                // Empty entries are -1. An action whose third short is 2 is left out of the count.
                if (action != -1 && MainCanvas.shortTable[701 + ((action << 2) + 2)] != 2) {
                    ++count;
                }
                ++i;
            }
            return count;
        }
        return 0;
    }
    
    /**
     * In mode 5 every key is consumed and true is returned, even keys that match none of the
     * codes. In any other mode nothing happens and false tells the caller to handle the key
     * itself.
     */
    public static boolean handleKeyPress(final int key, final int mode) {
        if (mode == 5) {
            final int menu = (MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0;
            if (GameUtils.containsValue(key, 131091)) {
                // Scrolling down stops at the y of line scrollStopCount-1 (set by wrapText),
                // compared in 10-bit fixed point because scrollPos is stored that way.
                if (MainCanvas.scrollStopCount > 0 && MainCanvas.scrollPos < MainCanvas.lineTops[MainCanvas.scrollStopCount - 1] << 10) {
                    GameLogic3.stepScroll(2);
                }
            }
            else if (GameUtils.containsValue(key, 131089)) {
                // Scrolling up stops once scrollPos reaches 0.
                if (MainCanvas.scrollPos > 0) {
                    GameLogic3.stepScroll(4);
                }
            }
            else if (GameUtils.containsValue(key, 43)) {
                GameLogic3.goBack();
            }
            else if (GameUtils.containsValue(key, 196629)) {
                // Key 196629 leaves the level with a save when the current menu is 5, and quits
                // the application in any other menu.
                if (menu == 5) {
                    GameLogic.saveAndLeaveLevel();
                }
                else {
                    quitGame();
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Every negative id gives -1. Callers in this class use the result as an index into sprites
     * without checking it, so they must pass ids of existing nodes.
     */
    public static int safeIndexOf(final int id) {
        if (id < 0) {
            return -1;
        }
        else if (id == -1) {
            return -1;
        }
        return GameLogic2.lookupSpriteSlot(id);
    }
    
    /**
     * Focus moves in two passes. The old focus and each of its ancestors go back to level 0 unless
     * isCheckedType holds for them. Then the new node goes to level 1 and each ancestor still at
     * level 0 is raised to 1. Finally the new node is scrolled into view.
     */
    public static void setSelected(final int id) {
        if (GameLogic3.hasNodeId(MainCanvas.focusIndex) && MainCanvas.focusIndex != -1) {
            final int previous = MainCanvas.focusIndex;
            // Nodes for which isCheckedType holds keep their level when focus leaves or enters
            // them.
            if (!GameUtils.isCheckedType(previous)) {
                setLevel(previous, 0);
            }
            for (int parent = MainCanvas.sprites[safeIndexOf(previous)].parentId; parent != -1; parent = MainCanvas.sprites[safeIndexOf(parent)].parentId) {
                if (!GameUtils.isCheckedType(parent)) {
                    setLevel(parent, 0);
                }
            }
        }
        // flag 0x80 marks nodes that can take the focus
        if (id != -1 && (MainCanvas.sprites[safeIndexOf(id)].flags & 0x80) != 0x0 && !GameUtils.isCheckedType(id)) {
            setLevel(id, 1);
            for (int parent = MainCanvas.sprites[safeIndexOf(id)].parentId; parent != -1; parent = MainCanvas.sprites[safeIndexOf(parent)].parentId) {
                // Only ancestors at level 0 are raised, so an ancestor at level 2, 3 or 5 keeps
                // that level. setLevel also never changes a node at level 4.
                if (getLevel(parent) == 0) {
                    setLevel(parent, 1);
                }
            }
        }
        // focusIndex takes the new id even when the node lacks flag 0x80 or isCheckedType holds
        // and its level was left alone. Passing -1 clears the focus.
        MainCanvas.focusIndex = id;
        if (MainCanvas.focusIndex != -1) {
            GameLogic3.scrollIntoView(MainCanvas.focusIndex);
        }
    }
    
    /**
     * Turns a move (dx, dy) into a unit direction in 8-bit fixed point, so its length is about
     * 256. dx and dy must not both be 0, since their length is the divisor. For example, dx 3 and
     * dy 4 give length 5, dirX 153 and dirY 204.
     */
    public static void moveSelection(final int dx, final int dy) {
        if (MainCanvas.focusIndex == -1) {
            return;
        }
        // integer square root of the squared length, scaled down to stay in range
        int lengthSquared = dx * dx + dy * dy;
        int root = 0;
        int shift;
        // Each step divides lengthSquared by 4 and counts one shift, until it is below 32768 and
        // its root is under 182. The root is later shifted back by the same count. For example, dx
        // 300 and dy 0 give 90000, which becomes 22500 after one step, root 150, and 300 after the
        // shift.
        for (shift = 0; lengthSquared >= 32768; lengthSquared >>= 2, ++shift) {}
        // Builds the root one bit at a time from bit 15 down, keeping each bit whose square still
        // fits. For 25 this keeps bits 2 and 0 and gives 5.
        for (int bit = 15; bit >= 0; --bit) {
            final int candidate = root | 1 << bit;
            if (candidate * candidate <= lengthSquared) {
                root = candidate;
            }
        }
        root <<= shift;
        final int dirX = (dx << 8) / root;
        final int dirY = (dy << 8) / root;
        final Sprite focused = MainCanvas.sprites[safeIndexOf(MainCanvas.focusIndex)];
        // The direction is stored in actorStates[0] and [1] right before setActorFlags is called
        // on the focused node with 2097152.
        MainCanvas.actorStates[0] = dirX;
        MainCanvas.actorStates[1] = dirY;
        GameEngine.setActorFlags(focused.id, 2097152);
        int target;
        if (MainCanvas.focusIndex != -1) {
            target = GameLogic2.getNodeOverride(MainCanvas.focusIndex, 2, new int[]{dirX, dirY});
        }
        else {
            target = -1;
        }
        // Integer.MIN_VALUE means there is no override and the geometric search below runs. Any
        // other value is used as the new focus: the same id leaves focus in place, and -1 clears
        // it through setSelected.
        if (target != Integer.MIN_VALUE) {
            if (target != MainCanvas.focusIndex) {
                setSelected(target);
            }
            return;
        }
        final int focusIndex = MainCanvas.focusIndex;
        final Sprite node = MainCanvas.sprites[safeIndexOf(focusIndex)];
        // The search starts from the focused node's centre in its own coordinates.
        int originX = node.width >> 1;
        int originY = node.height >> 1;
        int current = focusIndex;
        int found = -1;
        if (MainCanvas.focusMode == 0) {
            // In focus mode 0 the search moves up one parent at a time until something is found.
            // Each node's x and y are added so the origin stays in the coordinates of the next
            // parent.
            for (; found == -1 && current != -1; current = MainCanvas.sprites[safeIndexOf(current)].parentId) {
                found = GameUtils.findNearestActor(current, originX, originY, dirX, dirY, 128, MainCanvas.focusMode);
                originX += MainCanvas.sprites[safeIndexOf(current)].x;
                originY += MainCanvas.sprites[safeIndexOf(current)].y;
            }
        }
        else {
            found = GameUtils.findNearestActor(focusIndex, originX, originY, dirX, dirY, 128, MainCanvas.focusMode);
        }
        if (found == -1) {
            // nothing found: search again from the screen edge the move points away from
            final Sprite screen = MainCanvas.sprites[safeIndexOf(0)];
            final int backX = -dirX;
            final int backY = -dirY;
            int startX = originX;
            int startY = originY;
            // In mode 0 the search restarts from the edge of node 0 on the side opposite to the
            // move, and is then moved onto the line through the origin along the direction.
            if (MainCanvas.focusMode == 0) {
                if (backX < 0) {
                    startX = screen.x;
                }
                if (backX > 0) {
                    startX = screen.x + screen.width;
                }
                if (backY < 0) {
                    startY = screen.y;
                }
                if (backY > 0) {
                    startY = screen.y + screen.height;
                }
                // These two lines put the start point on the movement line. For example, moving
                // straight down (dirX 0, dirY 256) sets startY to the top of node 0, then startX =
                // originX*256/256 = originX, and startY stays because dirX is 0. So the search
                // starts at the top edge straight above the origin.
                if (dirY != 0) {
                    startX = (dirX * (startY - originY) + originX * dirY) / dirY;
                }
                if (dirX != 0) {
                    startY = (dirY * (startX - originX) + originY * dirX) / dirX;
                }
            }
            else {
                // Other focus modes start from a far point on the side opposite the move, with no
                // projection onto the line.
                if (dirY < 0) {
                    startY = 25600000;
                }
                if (dirY > 0) {
                    startY = -25600000;
                }
                if (dirX < 0) {
                    startX = 25600000;
                }
                if (dirX > 0) {
                    startX = -25600000;
                }
            }
            found = GameUtils.findNearestActor(0, startX, startY, dirX, dirY, 128, MainCanvas.focusMode);
        }
        if (found != -1) {
            setSelected(found);
        }
    }
    
    /**
     * Returns -1 when the id is -1, otherwise the node's stored level.
     */
    public static int getLevel(final int id) {
        if (id == -1) {
            return -1;
        }
        return MainCanvas.sprites[safeIndexOf(id)].level;
    }
    
    /**
     * Only adds bits to flags. Bits already set stay set.
     */
    public static void addFlags(final int id, final int flags) {
        final Sprite node = MainCanvas.sprites[safeIndexOf(id)];
        node.flags |= flags;
    }
    
    /**
     * flags and immediate are not read: every call applies 28672. That value shares bits with
     * 0x7380, so applyFlags also recomputes the node's bounds on each call.
     */
    public static void markUpdated(final int id, final int flags, final boolean immediate) {
        applyFlags(id, 28672);
    }
    
    /**
     * If any bit of 0x7380 is in flags, bounds are recomputed before the bits are ORed into
     * dirtyFlags. For example, 896 triggers initBounds and 8 does not. Bits already in dirtyFlags
     * are never cleared here.
     */
    private static void applyFlags(final int id, final int flags) {
        final Sprite node = MainCanvas.sprites[safeIndexOf(id)];
        if ((flags & 0x7380) != 0x0) {
            GameUtils.initBounds(node);
        }
        node.dirtyFlags |= flags;
    }
    
    /**
     * Takes the top slot of the free stack, so freeSpriteCount must be at least 1. A root (parentId -1)
     * always gets id 0. Other nodes get the next counter value that no node still uses.
     */
    public static Sprite allocateNode(final int kind, final int parentId) {
        final boolean isRoot = parentId == -1;
        final int slot = MainCanvas.freeSpriteSlots[MainCanvas.freeSpriteCount - 1];
        --MainCanvas.freeSpriteCount;
        final Sprite node = MainCanvas.sprites[slot];
        node.removed = false;
        if (isRoot) {
            node.id = 0;
        }
        else {
            // Pre-incrementing nextSpriteId skips every id that still maps to a slot, so a
            // non-root node never shares an id with a live node.
            while (GameLogic2.lookupSpriteSlot(++MainCanvas.nextSpriteId) != -1) {}
            node.id = MainCanvas.nextSpriteId;
        }
        // The id is mapped to its slot before anything else, because setLevel and the parent
        // lookup below find the node through safeIndexOf.
        GameEngine.setSlotIndex(node.id, slot);
        node.parentId = parentId;
        node.values = null;
        node.valueCount = 0;
        node.auxArray = null;
        node.valueIndex = 0;
        // values was just set to null, so growArray always runs here before the kind is stored as
        // the first value.
        if (node.values == null || node.valueCount >= node.values.length) {
            node.values = GameLogic3.growArray(node.values);
        }
        node.values[node.valueCount] = kind;
        ++node.valueCount;
        node.stateFlags = 0;
        node.label = null;
        node.delay = 0;
        node.height = 0;
        node.width = 0;
        node.y = 0;
        node.x = 0;
        node.depth = 0;
        node.flags = 831;
        node.dirtyFlags = 12520575;
        node.timestamp = -1;
        node.state = null;
        node.value = 0;
        node.childIds = null;
        node.childCount = 0;
        node.extraList = new int[24];
        ++MainCanvas.nodeCount;
        // The level is set to -1 first so that setLevel sees a real change to 0. From -1 none of
        // the transition flags fire, but if hasNodeId holds, the change from -1 to 0 is still
        // reported in actorStates.
        node.level = -1;
        setLevel(node.id, 0);
        if (parentId != -1) {
            final Sprite parent = MainCanvas.sprites[safeIndexOf(parentId)];
            // child is the same node looked up again by id. Its parentId is set from the parent's
            // stored id, and the parent's child list grows when it is full before the id is added.
            final Sprite child = MainCanvas.sprites[safeIndexOf(node.id)];
            child.parentId = parent.id;
            if (parent.childIds == null || parent.childCount >= parent.childIds.length) {
                parent.childIds = GameLogic3.growArray(parent.childIds);
            }
            parent.childIds[parent.childCount] = child.id;
            ++parent.childCount;
        }
        // Flag 1024 is raised only after the node is fully reset and linked into its parent.
        GameEngine.setActorFlags(node.id, 1024);
        return node;
    }
    
    /**
     * Level 4 is final: once a node reaches it, later calls leave it unchanged. A call with the
     * current level does nothing. Otherwise the method raises flags for the transition, inserts
     * nodes that enter level 2 with insertSorted, stores the level, and reports old and new levels
     * through actorStates when hasNodeId holds.
     */
    public static void setLevel(final int id, final int level) {
        if (id == -1) {
            return;
        }
        final Sprite node = MainCanvas.sprites[safeIndexOf(id)];
        if (node.level == 4) {
            return;
        }
        // node.level still holds the old level until it is reassigned below, so every test on
        // node.level in this block reads the previous level.
        if (node.level != level) {
            final int previous = node.level;
            if (level == 4) {
                GameEngine.setActorFlags(id, 2048);
            }
            if (level == 5) {
                GameEngine.setActorFlags(id, 524288);
            }
            else if (node.level == 5) {
                GameEngine.setActorFlags(id, 262144);
            }
            if (level == 3) {
                final int nodeId = node.id;
                GameUtils.initBounds(MainCanvas.sprites[safeIndexOf(nodeId)]);
                // state[21] selects how state[36] is derived. Mode 1 copies state[27]; modes 2 and
                // 3 give state[27]*256/state[24]. For example, 50 and 200 give 64. In modes 2 and
                // 3, state[24] must not be 0.
                if (MainCanvas.sprites[safeIndexOf(nodeId)].state[21] != 0) {
                    final int[] props = node.state;
                    final Sprite target = MainCanvas.sprites[safeIndexOf(node.id)];
                    final int amount = target.state[27];
                    int value;
                    switch (target.state[21]) {
                        case 1: {
                            value = amount;
                            break;
                        }
                        case 2:
                        case 3: {
                            value = (amount << 8) / target.state[24];
                            break;
                        }
                        default: {
                            value = 0;
                            break;
                        }
                    }
                    props[36] = value;
                }
            }
            else if (node.level != 3) {
                if (node.level == 2) {
                    // This reduces to level == 0, so moving from 2 to 1 raises no flag and moving
                    // from 2 to 0 raises 32.
                    if (level != 1 && level == 0) {
                        GameEngine.setActorFlags(id, 32);
                    }
                }
                else if (node.level == 0) {
                    if (level == 1) {
                        GameEngine.setActorFlags(id, 4);
                    }
                    else if (level == 2) {
                        GameEngine.setActorFlags(id, 16);
                    }
                }
                else if (node.level == 1) {
                    if (level == 0) {
                        GameEngine.setActorFlags(id, 8);
                    }
                    else if (level == 2) {
                        GameEngine.setActorFlags(id, 16);
                    }
                }
            }
            // insertSorted runs for every change into level 2, whatever the old level was.
            if (level == 2) {
                GameLogic3.insertSorted(node.id);
            }
            node.level = level;
            // The report uses actorStates[0] for the previous level and actorStates[1] for the new
            // one, the same two slots moveSelection fills with a direction.
            if (GameLogic3.hasNodeId(id)) {
                MainCanvas.actorStates[0] = previous;
                MainCanvas.actorStates[1] = level;
                GameEngine.setActorFlags(id, 1048576);
            }
        }
    }
    
    /**
     * A missing node (-1) counts as width 0.
     */
    public static int getNodeWidth(final int id) {
        if (id == -1) {
            return 0;
        }
        return MainCanvas.sprites[safeIndexOf(id)].width;
    }
    
    /**
     * Adds y offsets up the parent chain and returns the total. Each non-root node also adds
     * getAdjustedY of its parent's blended y. For example, offset 0, a node at y 5 under a root at
     * y 10, and no adjustment give 15.
     */
    public static int sumOffsets(int id, int offset) {
        while (id != -1) {
            final Sprite node = MainCanvas.sprites[safeIndexOf(id)];
            int blended = 0;
            if (node.parentId != -1) {
                blended = GameUtils.getAdjustedY(node.id, GameScreen.getBlendedY(node.parentId));
            }
            final int parent = node.parentId;
            offset = offset + node.y + blended;
            id = parent;
        }
        return offset;
    }
    
    /**
     * Integer.MIN_VALUE leaves that axis unchanged. x is clamped between state[9] and state[8],
     * and y between state[11] and state[10]. If a pair is inverted, the upper bound wins. The
     * stored values are 8-bit fixed point, so x=5 becomes 1280.
     */
    public static void setClampedScroll(final int id, final int x, final int y) {
        final Sprite node = MainCanvas.sprites[safeIndexOf(id)];
        if (x != Integer.MIN_VALUE) {
            int clampedX = x;
            if (x < node.state[9]) {
                clampedX = node.state[9];
            }
            if (clampedX > node.state[8]) {
                clampedX = node.state[8];
            }
            node.state[28] = clampedX << 8;
        }
        if (y != Integer.MIN_VALUE) {
            int clampedY = y;
            if (y < node.state[11]) {
                clampedY = node.state[11];
            }
            if (clampedY > node.state[10]) {
                clampedY = node.state[10];
            }
            node.state[29] = clampedY << 8;
        }
    }
    
    /**
     * Lays out text in a box of the given width. Each word run becomes six shorts in textRuns
     * (text start, length, x, y, width, height). Tags become single negative shorts in textRuns.
     * Images become four shorts in textImages (id, x, y, height). The top y of every line goes
     * into lineTops. Readers step 6 over a non-negative first short and 1 over a negative one,
     * so word starts must stay below 32768.
     */
    public static void wrapText(final int style, int font, final String text, final int width, final int height, final boolean store, final boolean centered) {
        // Layout state is reset and textLaidOut stays false while the arrays are rewritten. It is
        // set to true only at the end.
        MainCanvas.pageStartLine = 0;
        MainCanvas.lineCount = 0;
        MainCanvas.scrollPos = 0;
        GameEngine.startTween(0, 0);
        int lastYield = (int)System.currentTimeMillis();
        MainCanvas.textLaidOut = false;
        // The text* fields change only when store is true. Otherwise they keep the values of an
        // earlier call.
        if (store) {
            MainCanvas.textStyle = style;
            MainCanvas.textFont = font;
            MainCanvas.textWidth = width;
            MainCanvas.textHeight = height;
            MainCanvas.textContent = text;
            MainCanvas.textCentered = centered;
        }
        MainCanvas.wrapStyle = style;
        MainCanvas.pendingText = null;
        MainCanvas.pendingText = text;
        MainCanvas.visibleHeight = height;
        MainCanvas.textRunsLength = 0;
        MainCanvas.scrollStopCount = 0;
        MainCanvas.maxLineWidth = 0;
        MainCanvas.visibleLineLimit = -1;
        int wordPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        // Line height and space width follow the current font. Font tags below switch both to font
        // 0.
        int lineHeight = GameLogic3.getFontHeight(font);
        int spaceWidth = GameUtils.measureText(font, " ");
        // rowHeight is the height of the tallest item on the current line. It starts at 0 and is
        // reset to lineHeight after each break.
        int rowHeight = 0;
        // 0 = left, 1 = right, 2 = centered
        int align = centered ? 2 : 0;
        MainCanvas.lineTops[0] = 0;
        int lineCount = 1;
        int cursorX = 0;
        // rightEdge is where the current line must end. leftMargin and rightMargin narrow the box
        // beside a floating image until lineY passes floatBottom.
        int rightEdge = width;
        int imagePos = 0;
        int leftMargin = 0;
        int rightMargin = width;
        // -1 means no floating image, so every lineY is past it.
        int floatBottom = -1;
        // The V and H start markers point at the first item not yet centered vertically and not
        // yet shifted for alignment.
        int imageVStart = 0;
        int imageHStart = 0;
        int wordWidth = 0;
        int wordVStart = 0;
        boolean alignChanged = false;
        int wordHStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        final int length = text.length();
        while (pos < length) {
            // keep the loading screen alive during long layouts
            if ((!MainCanvas.introShown || (!MainCanvas.inGame && MainCanvas.introShown)) && (int)(System.currentTimeMillis() - lastYield) > 250) {
                MainCanvas.loadingFlag = true;
                GameEngine.waitFrameDone();
                lastYield = (int)System.currentTimeMillis();
            }
            final char ch = text.charAt(pos);
            ++pos;
            boolean lineBreak = false;
            boolean newLine = false;
            switch (ch) {
                // With a float active, lineY is raised so that after adding rowHeight the next
                // line starts at floatBottom. For example, floatBottom 40, rowHeight 12 and lineY
                // 10 give lineY 28, and the next line starts at 40.
                case '\n': {
                    if (lineY < floatBottom - rowHeight) {
                        lineY = floatBottom - rowHeight;
                    }
                    floatBottom = -1;
                    lineBreak = true;
                    newLine = true;
                    break;
                }
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    // control tag followed by a decimal number and ':'
                    final int tagStart = pos - 1;
                    // The digits are read up to ':' with no length limit, so the text must contain
                    // a ':' after each tag. For example, a tag followed by "12:" gives value 12.
                    int value = 0;
                    for (; text.charAt(pos) != ':'; ++pos) {
                        value = value * 10 + (text.charAt(pos) - 48);
                    }
                    ++pos;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            MainCanvas.textRuns[wordPos++] = (short)(-(value + 1 + 16383));
                            break;
                        }
                        MainCanvas.textRuns[wordPos++] = (short)(-(value + 1));
                        font = 0;
                        spaceWidth = GameUtils.measureText(0, " ");
                        lineHeight = GameLogic3.getFontHeight(0);
                        if (cursorX == lineStartX) {
                            rowHeight = lineHeight;
                        }
                        break;
                    }
                    // getLevelParams packs the image width in the high 16 bits and the height in
                    // the low 16 bits.
                    final int imageSize = GameLogic.getLevelParams(value);
                    final int imageWidth = imageSize >> 16 & 0xFFFF;
                    final int imageHeight = imageSize & 0xFFFF;
                    if (ch == '\u0019') {
                        // inline image
                        itemX = cursorX;
                        // If the image passes the right edge and is no wider than the box, pos
                        // goes back to the tag and the line breaks, so the image is tried again on
                        // the next line. An image wider than the box is placed anyway.
                        if ((cursorX += imageWidth) > rightEdge && width >= imageWidth) {
                            pos = tagStart;
                            lineBreak = true;
                            cursorX -= imageWidth;
                            break;
                        }
                        MainCanvas.textImages[imagePos++] = (short)value;
                        MainCanvas.textImages[imagePos++] = (short)itemX;
                        MainCanvas.textImages[imagePos++] = (short)lineY;
                        MainCanvas.textImages[imagePos++] = (short)imageHeight;
                        if (rowHeight < imageHeight) {
                            rowHeight = imageHeight;
                        }
                        lineEndX = cursorX;
                        if (pos == length) {
                            lineBreak = true;
                        }
                        break;
                    }
                    // floating image, only at the start of a line
                    if (cursorX == 0) {
                        // Left floats push the cursor and left margin past the image. Right floats
                        // pull the right edge and right margin to its left side. Centered floats
                        // take the whole row and force a break.
                        switch (align) {
                            case 0: {
                                itemX = 0;
                                leftMargin = imageWidth;
                                cursorX = imageWidth;
                                break;
                            }
                            case 1: {
                                final int left = width - imageWidth;
                                itemX = left;
                                rightMargin = left;
                                rightEdge = left;
                                break;
                            }
                            case 2: {
                                itemX = (width - imageWidth) / 2;
                                rowHeight = imageHeight;
                                lineBreak = true;
                                newLine = true;
                                // Adds a line top for each line height the image covers beyond the
                                // first. For example, lineHeight 10 and image height 35 add tops
                                // at lineY+10, +20 and +30.
                                for (int offset = lineHeight; offset < imageHeight; offset += lineHeight) {
                                    MainCanvas.lineTops[lineCount] = (short)(lineY + offset);
                                    ++lineCount;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        lineStartX = cursorX;
                        // The float ends 2 pixels below the image.
                        floatBottom = lineY + imageHeight + 2;
                        MainCanvas.textImages[imagePos++] = (short)value;
                        MainCanvas.textImages[imagePos++] = (short)itemX;
                        MainCanvas.textImages[imagePos++] = (short)lineY;
                        MainCanvas.textImages[imagePos++] = (short)imageHeight;
                        // Both markers move past the float's entry, so the float is never shifted
                        // for alignment or centered vertically.
                        imageVStart = imagePos;
                        imageHStart = imagePos;
                        break;
                    }
                    // A float tag found after the line start breaks the line and is read again at
                    // the start of the next one.
                    lineBreak = true;
                    newLine = true;
                    pos = tagStart;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016': {
                    alignChanged = true;
                    nextAlign = ch - 20;
                    // A pending right-aligned segment that changes to left in centered text breaks
                    // the line. So does leaving centered alignment with text on the line.
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        lineBreak = true;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        lineBreak = true;
                    }
                    break;
                }
                case ' ': {
                    // Spaces at the start of a line add no width, and a run of spaces counts as
                    // one spaceWidth.
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    while (pos < length && text.charAt(pos) == ' ') {
                        ++pos;
                    }
                    break;
                }
                default: {
                    --pos;
                    final int wordStart = pos;
                    // lastFit is the end of the longest run of whole words found so far that fits,
                    // so one run in textRuns can hold several words and the spaces between them.
                    int lastFit = -1;
                    final int available = rightEdge - cursorX;
                    boolean breakAfter = false;
                    final int fullWidth = rightMargin - leftMargin;
                    for (; pos <= length; ++pos) {
                        final int next = pos == length ? -1 : (int)text.charAt(pos);
                        // A word ends at a space, newline, tab, any control code from 19 to 28, or
                        // the end of the text (-1).
                        if (next == 32 || next == 10 || next == 9 || (next >= 19 && next <= 28) || next == -1) {
                            final int measured = GameUtils.measureText(font, text.substring(wordStart, pos));
                            if (measured > available) {
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    // measured - wordWidth is the width of the word that did not
                                    // fit, with its space. If that would fit on an empty line, the
                                    // line breaks after this run.
                                    if (next == 32 && measured - wordWidth < fullWidth) {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                // A first word that fits only on an empty line breaks the line
                                // before it instead of being split.
                                if (available < fullWidth && measured < fullWidth) {
                                    pos = wordStart;
                                    lineBreak = true;
                                    break;
                                }
                                // word longer than a line: split it where it stops fitting
                                pos = wordStart + 1;
                                int partWidth;
                                int fitWidth = partWidth = GameUtils.measureText(font, text.substring(wordStart, pos));
                                // Characters are added until the part reaches available. fitWidth
                                // keeps the width one character shorter, and pos is then stepped
                                // back one so the part ends at the last character that fits.
                                while (partWidth < available) {
                                    ++pos;
                                    fitWidth = partWidth;
                                    partWidth = GameUtils.measureText(font, text.substring(wordStart, pos));
                                }
                                wordWidth = fitWidth;
                                // If no character fits, the line breaks when one character would
                                // fit on a full line. If not even that fits, one character is
                                // placed anyway so the loop moves on.
                                if (wordStart == --pos) {
                                    if (partWidth < fullWidth) {
                                        lineBreak = true;
                                        break;
                                    }
                                    ++pos;
                                    wordWidth = GameUtils.measureText(font, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = measured;
                            // A run ends at any separator other than a space. Trailing spaces are
                            // dropped and the width is measured again without them.
                            if (next != 32) {
                                while (text.charAt(pos - 1) == ' ') {
                                    --pos;
                                }
                                wordWidth = ((pos > wordStart) ? GameUtils.measureText(font, text.substring(wordStart, pos)) : 0);
                                break;
                            }
                        }
                    }
                    // Each placed run adds exactly six shorts, with x and y before any alignment
                    // shift or vertical centering.
                    if (!lineBreak) {
                        itemX = cursorX;
                        lineEndX = cursorX += wordWidth;
                        MainCanvas.textRuns[wordPos++] = (short)wordStart;
                        MainCanvas.textRuns[wordPos++] = (short)(pos - wordStart);
                        MainCanvas.textRuns[wordPos++] = (short)itemX;
                        MainCanvas.textRuns[wordPos++] = (short)lineY;
                        MainCanvas.textRuns[wordPos++] = (short)wordWidth;
                        MainCanvas.textRuns[wordPos++] = (short)lineHeight;
                        if (breakAfter) {
                            lineBreak = true;
                        }
                        if (rowHeight < lineHeight) {
                            rowHeight = lineHeight;
                        }
                    }
                    break;
                }
            }
            // The end of the text forces a last break, so the final line is aligned, centered and
            // given a line top.
            if (pos == length) {
                lineBreak = true;
            }
            if (alignChanged || lineBreak) {
                if (MainCanvas.maxLineWidth < cursorX) {
                    MainCanvas.maxLineWidth = cursorX;
                }
                if (align != 0) {
                    // shift the finished part of the line right or to the center
                    int shift = rightEdge - lineEndX;
                    // shift is the free space left of the line end. Centered text takes half,
                    // rounded up. For example, rightEdge 100 and lineEndX 61 give 39 for right
                    // alignment and 20 for centered.
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    // Negative shorts are tags and take one slot, so the scan steps 1 over them
                    // and 6 over runs.
                    while (wordHStart < wordPos) {
                        if (MainCanvas.textRuns[wordHStart] >= 0) {
                            MainCanvas.textRuns[wordHStart + 2] += shift;
                            wordHStart += 6;
                            continue;
                        }
                        ++wordHStart;
                    }
                    for (; imageHStart < imagePos; imageHStart += 4) {
                        MainCanvas.textImages[imageHStart + 1] += shift;
                    }
                    // These set cursorX and rightEdge for the next segment on the same line after
                    // an alignment change, and only the free space beside the shifted items is
                    // left.
                    if (align == 1) {
                        MainCanvas.maxLineWidth = rightEdge;
                        cursorX = lineStartX;
                        rightEdge = lineStartX + shift;
                    }
                    else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    }
                    else {
                        cursorX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                }
                else {
                    // Left-aligned items need no shift, so the markers only move past them.
                    wordHStart = wordPos;
                    imageHStart = imagePos;
                }
                lineStartX = cursorX;
                alignChanged = false;
                align = nextAlign;
            }
            if (lineBreak) {
                // center every item of the finished line vertically
                while (wordVStart < wordPos) {
                    // Each item moves down by half the difference between rowHeight and its own
                    // height. For example, a 12-pixel run in a 20-pixel row moves down 4.
                    if (MainCanvas.textRuns[wordVStart] >= 0) {
                        MainCanvas.textRuns[wordVStart + 3] += (rowHeight - MainCanvas.textRuns[wordVStart + 5]) / 2;
                        wordVStart += 6;
                        continue;
                    }
                    ++wordVStart;
                }
                for (; imageVStart < imagePos; imageVStart += 4) {
                    MainCanvas.textImages[imageVStart + 2] += (rowHeight - MainCanvas.textImages[imageVStart + 3]) / 2;
                }
                lineY += rowHeight;
                rowHeight = lineHeight;
                // While the next line is still beside a float, it keeps the narrowed margins.
                // After it, the full box width comes back.
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightEdge = width;
                    leftMargin = 0;
                    rightMargin = width;
                }
                else {
                    cursorX = leftMargin;
                    rightEdge = rightMargin;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                MainCanvas.lineTops[lineCount] = (short)lineY;
                ++lineCount;
            }
        }
        // After the last line, line tops are added until the text passes the float bottom, so
        // contentHeight covers the whole image.
        while (lineY <= floatBottom) {
            lineY += lineHeight;
            MainCanvas.lineTops[lineCount] = (short)lineY;
            ++lineCount;
        }
        MainCanvas.contentHeight = lineY;
        MainCanvas.textRunsLength = wordPos;
        MainCanvas.textImagesLength = imagePos;
        MainCanvas.lineCount = lineCount;
        // first line from which the rest of the text fits into the height
        while (lineCount > 1) {
            // Steps back from the last line while the distance from that line's top to the last
            // top still fits in height. For example, tops 0, 12, 24, 36, 48 and height 30 give
            // scrollStopCount 3, so scrolling stops at y 24 and the last top, 48, is still in
            // view.
            --lineCount;
            if (MainCanvas.lineTops[MainCanvas.lineCount - 1] - MainCanvas.lineTops[lineCount - 1] > height) {
                ++lineCount;
                break;
            }
        }
        MainCanvas.scrollStopCount = lineCount;
        MainCanvas.textLaidOut = true;
        MainCanvas.loadingFlag = false;
    }
    
    /**
     * Tiles the sprite across a 128 by 160 area from the top-left corner. Both sprite dimensions
     * must be above 0, or the loops never end.
     */
    public static void fillBackground(final int sprite) {
        final int spriteWidth = GameLogic.getSpriteWidth(sprite);
        final int imageHeight = GameLogic2.getImageHeight(sprite);
        for (int y = 0; y < 160; y += imageHeight) {
            for (int x = 0; x < 128; x += spriteWidth) {
                GameScreen.drawOrientedSprite(sprite, x, y, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
    }
    
    /**
     * The table must be sorted ascending by the first short of each entry, with spriteLayoutCount entries. The
     * result is the short offset (entry*5) of the exact match, or -1 if there is none.
     */
    public static int findSpriteLayout(final int key) {
        // binary search over entries of five shorts sorted by their first value
        int low = 0;
        int high = MainCanvas.spriteLayoutCount;
        while (low < high) {
            final int mid = low + (high - low >> 1);
            if (MainCanvas.spriteLayouts[mid * 5] < key) {
                low = mid + 1;
                continue;
            }
            high = mid;
        }
        // low is the first entry whose key is not below the searched key. For example, with keys
        // 3, 7 and 9, key 7 gives offset 5, and key 8 stops at the entry with key 9 and returns
        // -1.
        if (low < MainCanvas.spriteLayoutCount) {
            final int offset = low * 5;
            if (MainCanvas.spriteLayouts[offset] == key) {
                return offset;
            }
        }
        return -1;
    }
    
    /**
     * Field 3 of a layout entry is the x advance. Sprites with no entry use their width.
     */
    public static int getAdvance(final int sprite) {
        final int offset;
        if ((offset = findSpriteLayout(sprite)) < 0) {
            return GameLogic.getSpriteWidth(sprite);
        }
        return MainCanvas.spriteLayouts[offset + 3];
    }
    
    /**
     * Field 4 is the y advance. Sprites with no entry use their image height.
     */
    public static int getAdvanceY(final int sprite) {
        final int offset;
        if ((offset = findSpriteLayout(sprite)) < 0) {
            return GameLogic2.getImageHeight(sprite);
        }
        return MainCanvas.spriteLayouts[offset + 4];
    }
    
    public static void setPendingIndex(final int index) {
        MainCanvas.pendingIndex = index;
    }
    
    /**
     * Creates a bottom label sized from the sprite when one is given, or else from the text in
     * font 0. When isNone holds for the current menu, it has no padding and sits flush with the
     * bottom edge. Otherwise it sits 2 pixels higher. For example, font height 12 without isNone
     * gives height 20 and y 138.
     */
    public static int createLabelWithFont(final String text, final int sprite) {
        final int menu = (MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0;
        int width;
        int height;
        if (sprite != -1) {
            width = GameLogic.getSpriteWidth(sprite);
            height = GameLogic2.getImageHeight(sprite);
        }
        else {
            width = GameUtils.measureText(0, text);
            if (!GameLogic3.isNone((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0)) {
                width += 20;
            }
            // Menu 2 replaces the earlier width with the text width plus 10, whether or not 20 was
            // added above.
            if (menu == 2) {
                width = GameUtils.measureText(0, text) + 10;
            }
            height = GameLogic3.getFontHeight(0) + 8;
            if (GameLogic3.isNone((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0)) {
                height = GameLogic3.getFontHeight(0);
            }
        }
        final int defaultY = 158 - height;
        int y;
        if (GameLogic3.isNone((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0)) {
            y = 160 - height;
        }
        else {
            y = defaultY;
        }
        final int label = GameScreen.createLabel(7, 0, text, 0, y, width, height);
        GameUtils.setSlotValue(label, 1, sprite);
        GameUtils.setNodeFlags(label, 128, false);
        // The label is bound to key 196629, the same code handleKeyPress uses to leave the level
        // or quit.
        GameLogic3.addKeyBinding(label, 196629, 1);
        GameLogic2.setSortDepth(label, 7427351);
        return label;
    }
    
    /**
     * levelRecords holds ten entries of three ints per group. The result is one more than the
     * highest entry whose first int is 1. If no entry is marked, the result is still 1.
     */
    public static int getHighestLevelCount(final int group) {
        int i = 0;
        int max = 0;
        while (i < 10) {
            // Only the last marked entry counts. For example, entries 0 and 3 marked in the group
            // give 4.
            if (MainCanvas.levelRecords[(i + group * 10) * 3] == 1) {
                max = i;
            }
            ++i;
        }
        return max + 1;
    }
    
    /**
     * Builds a weighted pool of available items in scratchShorts, then draws count items for owner
     * and stores each in a free waitingIds slot. Total weight must be at least 1 and at most 250,
     * the pool size.
     */
    public static void spawnRandomItems(final int owner, final int count) {
        for (int i = 0; i < 250; ++i) {
            MainCanvas.scratchShorts[i] = -1;
        }
        int poolSize = 0;
        // the item weights follow the first 2000 marker and end at the next one
        int j;
        for (j = 0; MainCanvas.layoutTable[j] != 2000; ++j) {}
        ++j;
        while (MainCanvas.layoutTable[j] < 2000) {
            final short item = MainCanvas.layoutTable[j++];
            int weight = MainCanvas.layoutTable[j++];
            // Items 21 and 23 always have their weight halved, rounding up, and item 22 has it
            // halved before stage 4. For example, weight 5 becomes 3.
            if (item == 21 || item == 23 || (item == 22 && MainCanvas.currentStage < 4)) {
                weight = (weight + 1) / 2;
            }
            // Items that are not available add no entries to the pool.
            if (GameLogic2.isAvailable(item)) {
                for (int k = 0; k < weight; ++k) {
                    MainCanvas.scratchShorts[poolSize++] = (short)item;
                }
            }
        }
        for (int l = 0; l < count; ++l) {
            int item = MainCanvas.scratchShorts[GameLogic3.nextRandom() % poolSize];
            // A non-negative entry in scriptedItems replaces the random draw and is consumed. Values
            // listed with -1 keep the random item, and values not listed are used as they are.
            if (MainCanvas.scriptedItems[MainCanvas.scriptedItemIndex] >= 0) {
                int replacement;
                switch (replacement = MainCanvas.scriptedItems[MainCanvas.scriptedItemIndex++]) {
                    case 8: {
                        replacement = 10;
                        break;
                    }
                    case 11: {
                        replacement = 12;
                        break;
                    }
                    case 24: {
                        replacement = 30;
                        break;
                    }
                    case 56: {
                        replacement = 62;
                        break;
                    }
                    case 58: {
                        replacement = 64;
                        break;
                    }
                    case 60: {
                        replacement = 61;
                        break;
                    }
                    case 72: {
                        replacement = 81;
                        break;
                    }
                    case 83: {
                        replacement = 87;
                        break;
                    }
                    case 88: {
                        replacement = 90;
                        break;
                    }
                    case 93: {
                        replacement = 95;
                        break;
                    }
                    case 110: {
                        replacement = 111;
                        break;
                    }
                    case 121: {
                        replacement = 119;
                        break;
                    }
                    case 122: {
                        replacement = 120;
                        break;
                    }
                    case 123: {
                        replacement = 126;
                        break;
                    }
                    case 125: {
                        replacement = 127;
                        break;
                    }
                    case 9:
                    case 57:
                    case 59:
                    case 73:
                    case 78:
                    case 117:
                    case 124: {
                        // These values consume the scripted entry but keep the random item.
                        replacement = -1;
                        break;
                    }
                }
                if (replacement >= 0) {
                    item = replacement;
                }
            }
            // A hint is shown for each drawn item that maps to a slot, before it is stored.
            final int slotId = GameLogic2.mapItemType(item);
            if (slotId != -1) {
                GameLogic.showHint(slotId, GameLogic.findPositionOfType(item) >> 16, (short)GameLogic2.findEntryPacked(item));
            }
            for (int n = 0; n < 60; ++n) {
                // waitingIds holds 60 slots with the owner in the high 16 bits and the item in the
                // low 16 bits. A negative high half marks a free slot. When no slot is free, the
                // item is not stored.
                if (MainCanvas.waitingIds[n] >> 16 < 0) {
                    MainCanvas.waitingIds[n] = owner << 16 & 0xFFFF0000 | (item & 0xFFFF);
                    break;
                }
            }
        }
        // unitData holds 25 ints per unit, and unit numbers start at 1.
        MainCanvas.unitData[(owner - 1) * 25 + 21] = 1;
    }
    
    /**
     * Each record in animSlots has 14 ints. Field 5 is either fixed at 36 or set to y/3 + offset,
     * and field 7 always starts at 0.
     */
    public static void addRecord(final int type, final int subType, final int duration, final int sprite, final int x, final int y, final int frames, final int mode, final boolean fixedLimit, final int offset) {
        // The record goes into the slot returned by findFreeSlot. Fields 9 to 11 and 13 are not
        // written and keep their old values. For example, y 90 and offset 6 without fixedLimit
        // give field 5 a value of 36.
        final int freeSlot = GameScreen.findFreeSlot();
        MainCanvas.animSlots[freeSlot * 14] = type;
        MainCanvas.animSlots[freeSlot * 14 + 1] = subType;
        MainCanvas.animSlots[freeSlot * 14 + 2] = sprite;
        MainCanvas.animSlots[freeSlot * 14 + 3] = x;
        MainCanvas.animSlots[freeSlot * 14 + 4] = y;
        if (fixedLimit) {
            MainCanvas.animSlots[freeSlot * 14 + 5] = 36;
        }
        else {
            MainCanvas.animSlots[freeSlot * 14 + 5] = y / 3 + offset;
        }
        MainCanvas.animSlots[freeSlot * 14 + 6] = duration;
        MainCanvas.animSlots[freeSlot * 14 + 7] = 0;
        MainCanvas.animSlots[freeSlot * 14 + 8] = frames;
        MainCanvas.animSlots[freeSlot * 14 + 12] = mode;
    }
    
    /**
     * Only the type field is cleared. The other fields stay until addRecord overwrites them.
     */
    public static void clearRecord(final int slot) {
        MainCanvas.animSlots[slot * 14] = 0;
    }
    
    /**
     * Returns only the column (0 to 3) of the first match across the three rows of seatIds, not
     * the row.
     */
    public static int indexOfSlot(final int value) {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 4; ++j) {
                if (MainCanvas.seatIds[(i << 2) + j] == value) {
                    return j;
                }
            }
        }
        return -1;
    }
    
    /**
     * Checks all 25 customer slots and draws units placed at this row and column whose field 1 is
     * 3, 4, 5 or 15. Fields 6 and 7 hold x and y in 10-bit fixed point, so 51200 is drawn at 50.
     */
    public static void drawUnitsAt(final int row, final int column, final int frame) {
        for (int i = 0; i < 25; ++i) {
            final int unit = MainCanvas.customerUnits[i];
            if (unit >= 1) {
                final int unitRow = MainCanvas.unitData[(unit - 1) * 25 + 18];
                final int unitColumn = MainCanvas.unitData[(unit - 1) * 25 + 19];
                if (unitRow == row && unitColumn == column && (MainCanvas.unitData[(unit - 1) * 25 + 1] == 3 || MainCanvas.unitData[(unit - 1) * 25 + 1] == 4 || MainCanvas.unitData[(unit - 1) * 25 + 1] == 15 || MainCanvas.unitData[(unit - 1) * 25 + 1] == 5)) {
                    GameScreen.drawUnit(unit, MainCanvas.unitData[(unit - 1) * 25 + 6] >> 10, MainCanvas.unitData[(unit - 1) * 25 + 7] >> 10, frame);
                }
            }
        }
    }
    
    /**
     * priceTable holds triples that start with the key. The bonus applies only to found keys. A
     * missing key gives 3.
     */
    public static int lookupValue(final int key) {
        // Difficulty 0 adds 1 to each found value. For example, a stored value of 5 gives 6 at
        // difficulty 0 and 5 at difficulty 1 or 2.
        int bonus = 0;
        switch (MainCanvas.difficulty) {
            case 0: {
                bonus = 1;
                break;
            }
            case 1: {
                bonus = 0;
                break;
            }
            case 2: {
                bonus = 0;
                break;
            }
        }
        for (int i = 0; i < MainCanvas.priceTable.length; i += 3) {
            if (MainCanvas.priceTable[i] == key) {
                return MainCanvas.priceTable[i + 1] + bonus;
            }
        }
        return 3;
    }
    
    /**
     * After this, unitPaths is null, so advanceTrack must not run until the arrays are built
     * again.
     */
    public static void clearCaches() {
        MainCanvas.blockedCells = null;
        MainCanvas.blockedCells = null;
        MainCanvas.closedCells = null;
        MainCanvas.closedCells = null;
        MainCanvas.pathNodes = null;
        MainCanvas.pathNodes = null;
        MainCanvas.unitPaths = null;
        MainCanvas.unitPaths = null;
    }
    
    /**
     * Moves a unit along its track at the given time, as a target in 10-bit fixed point. Before
     * the first key the unit goes to the first key. Between keys the position is linear. At the -1
     * end marker the unit goes to the last key and true is returned.
     */
    public static boolean advanceTrack(final int unit, int time) {
        boolean finished = false;
        // each unit has up to 60 keys of (time, x, y); -1 ends the track
        int offset = (unit - 1) * 3 * 60;
        int i = 0;
        while (i < 60) {
            final short keyTime = MainCanvas.unitPaths[offset];
            if (keyTime == -1) {
                finished = true;
                offset -= 3;
                break;
            }
            // Keys at or before time are passed, so the loop stops at the first key later than
            // time.
            if (keyTime <= time) {
                offset += 3;
                ++i;
                continue;
            }
            // A time before the first key is clamped to that key's time. The branch below then
            // sees time equal to endTime and uses that key's position.
            if (i == 0) {
                time = keyTime;
            }
            break;
        }
        final short endTime = MainCanvas.unitPaths[offset];
        final int endX = MainCanvas.unitPaths[offset + 1] << 10;
        final int endY = MainCanvas.unitPaths[offset + 2] << 10;
        if (time != endTime && !finished) {
            offset -= 3;
            final short startTime = MainCanvas.unitPaths[offset];
            final int startX = MainCanvas.unitPaths[offset + 1] << 10;
            final int startY = MainCanvas.unitPaths[offset + 2] << 10;
            if (time == startTime) {
                GameLogic.setUnitTarget(unit, startX, startY);
            }
            else {
                // For example, keys (0, x 10) and (100, x 30) at time 50 give x 20, which is 20480
                // in 10-bit fixed point.
                GameLogic.setUnitTarget(unit, startX + (endX - startX) * (time - startTime) / (endTime - startTime), startY + (endY - startY) * (time - startTime) / (endTime - startTime));
            }
        }
        else {
            GameLogic.setUnitTarget(unit, endX, endY);
        }
        return finished;
    }
    
    /**
     * lastEventTime marks now as the start of a new turn, and drawItemList measures its 200-unit
     * move from it.
     */
    public static void resetTurn() {
        MainCanvas.lastEventTime = MainCanvas.gameTime;
        MainCanvas.powerUpState = 0;
        MainCanvas.coinFlag = false;
        // A player unit of kind 16 gets field 17 set to 1 and animation 12.
        if (GameUtils.getEntityKind(MainCanvas.playerUnit) == 16) {
            MainCanvas.unitData[(MainCanvas.playerUnit - 1) * 25 + 17] = 1;
            GameScreen.setUnitAnimation(MainCanvas.playerUnit, 12);
        }
        if (MainCanvas.powerUpActive) {
            GameScreen.tickPendingEvent();
        }
        // The cursor goes back to the value saved in savedCursorPacked.
        MainCanvas.cursorPacked = MainCanvas.savedCursorPacked;
        MainCanvas.auxCL = 0;
    }
    
    public static int getOrderSlotPosition(final int slot) {
        final int slotCount = GameLogic3.countOrderItems();
        int x;
        if (slotCount <= 1) {
            x = MainCanvas.orderX - 6;
        }
        else if (slotCount == 2) {
            x = MainCanvas.orderX - 17;
        }
        else {
            // The row of slots is centered on orderX, with 21 pixels allowed per slot. One or two
            // slots use fixed offsets instead.
            x = MainCanvas.orderX - (slotCount * 21 >> 1);
        }
        final int y = MainCanvas.orderY - 26;
        for (int i = 0; i < slotCount; ++i) {
            final int item;
            // Negative entries are skipped and take no space, so slot must be an index into
            // orderItems, and a slot with a negative item gives -1. For example, orderX 64, orderY
            // 100 and three slots give x 33 and y 74, so slot 0 returns x 13 and y 9.
            if ((item = MainCanvas.orderItems[i]) >= 0) {
                final int sprite = GameUtils.getSpriteId(item);
                if (i == slot) {
                    // x in the high half, y in the low half
                    return x / 3 + 2 << 16 & 0xFFFF0000 | ((y - 52) / 3 + 2 & 0xFFFF);
                }
                x += 8 + GameLogic.getSpriteWidth(sprite);
            }
        }
        return -1;
    }
    
    /**
     * Releases the level arrays. Each must be allocated again before other code here reads it.
     */
    public static void releaseArrays() {
        MainCanvas.unitData = null;
        MainCanvas.waitingIds = null;
        MainCanvas.layoutTable = null;
        MainCanvas.scratchShorts = null;
        MainCanvas.orderQueue = null;
        MainCanvas.animSlots = null;
        MainCanvas.recordedEntries = null;
        MainCanvas.recordedCounts = null;
        MainCanvas.tableSlots = null;
        MainCanvas.seatIds = null;
        MainCanvas.floatingTexts = null;
        MainCanvas.orderItems = null;
        MainCanvas.stationStates = null;
        MainCanvas.intListB3 = null;
        MainCanvas.intListY = null;
        MainCanvas.intListC3 = null;
        MainCanvas.levelObjects = null;
        MainCanvas.intListI3 = null;
        MainCanvas.intListD3 = null;
        MainCanvas.intListE3 = null;
        MainCanvas.intListF3 = null;
        MainCanvas.scriptData = null;
        MainCanvas.scriptOffsets = null;
        MainCanvas.routeTable = null;
        MainCanvas.priceTable = null;
        MainCanvas.scriptedItems = null;
        // The last four arrays are only released while hasPetSlots is true.
        if (GameLogic3.hasPetSlots()) {
            MainCanvas.bonusConfig = null;
            MainCanvas.petSlotItems = null;
            MainCanvas.petSlotTimers = null;
            MainCanvas.petSlotStates = null;
        }
        MainCanvas.tileMap = null;
    }
    
    /**
     * spawnIntervalOverride overrides the limit when it is not negative. Otherwise the limit is a percentage of
     * 14000: 15400, 14000, or 11200 or 12600 for setting 2. Settings outside 0 to 2 give 0.
     */
    public static int getSpawnInterval() {
        // An override of 0 is returned as 0. Only negative values fall through to the difficulty
        // table.
        if (MainCanvas.spawnIntervalOverride > -1) {
            return MainCanvas.spawnIntervalOverride;
        }
        int percent = 0;
        switch (MainCanvas.difficulty) {
            case 0: {
                percent = 110;
                break;
            }
            case 1: {
                percent = 100;
                break;
            }
            case 2: {
                percent = ((MainCanvas.currentWorld == 0) ? 80 : 90);
                break;
            }
        }
        return percent * 14000 / 100;
    }
    
    /**
     * If slot 1 is active, the partner unit goes to slot 1's item with mode 7 and its field 18
     * takes slot 1's first field. Otherwise it goes back to the companion position with mode 1 and
     * field 18 is set to -1.
     */
    public static void updateTimers() {
        if (GameScreen.isActive(1)) {
            final int itemType = getItemType(1);
            final int cellValue = GameLogic.getCellValue(1);
            // The item type, cell and entry are read before removeEntry runs, so the values from
            // before the removal are used.
            final int entry = MainCanvas.recordedEntries[60];
            GameLogic3.removeEntry(1);
            GameLogic.moveUnit(MainCanvas.partnerUnit, itemType, cellValue, 7);
            MainCanvas.unitData[(MainCanvas.partnerUnit - 1) * 25 + 18] = entry;
        }
        else {
            GameLogic.moveUnit(MainCanvas.partnerUnit, MainCanvas.companionX, MainCanvas.companionY, 1);
            MainCanvas.unitData[(MainCanvas.partnerUnit - 1) * 25 + 18] = -1;
        }
    }
    
    /**
     * Sends unit selectionSecond to viewX and viewY with mode 1 and clears its field 18.
     */
    public static void resetCurrentItem() {
        GameLogic.moveUnit(MainCanvas.selectionSecond, MainCanvas.viewX, MainCanvas.viewY, 1);
        MainCanvas.unitData[(MainCanvas.selectionSecond - 1) * 25 + 18] = -1;
    }
    
    /**
     * Busy while an order is active or coinFlag is set.
     */
    public static boolean isBusy() {
        if (!MainCanvas.orderActive && !MainCanvas.coinFlag) {
            return false;
        }
        return true;
    }
    
    /**
     * Both labels use the same spot, centered at x 64 with their bottom edge half a font height
     * below y 40, so when both timers run they overlap.
     */
    public static void drawLevelLabels() {
        if (MainCanvas.pressTimer > 0) {
            // The stage number shown is currentStage + 1.
            final String stageText = GameLogic2.replacePlaceholder(MainCanvas.strings[70], "" + (MainCanvas.currentStage + 1), 1);
            MainCanvas.graphics.setColor(14433792);
            drawText(0, stageText, 64, 40 + (GameLogic3.getFontHeight(0) >> 1), Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (MainCanvas.releaseTimer > 0) {
            MainCanvas.graphics.setColor(14433792);
            drawText(0, MainCanvas.strings[71], 64, 40 + (GameLogic3.getFontHeight(0) >> 1), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
    
    /**
     * Places qualifying units in a grid of 23-pixel columns starting at x 23, with rows 33 pixels
     * apart starting at y 33, and animates them over 200 time units from lastEventTime. With
     * moveIn they move from their scene position into the grid. Otherwise they move from the grid
     * back to the scene position, and stay there after 200.
     */
    public static void drawItemList(boolean moveIn) {
        int column = 0;
        final int highlight = moveIn ? -1 : 0;
        int rowY = 33;
        for (int index = 0; index < 25; ++index) {
            int unit;
            int kind;
            // Kinds 4 and 13 need at least one item, and kinds 9 and 20 are always listed. With
            // moveIn, only kinds 4 and 13 are listed.
            if ((unit = MainCanvas.customerUnits[index]) >= 1
                    && ((((kind = MainCanvas.unitData[(unit - 1) * 25 + 1]) == 4 || kind == 13) && GameLogic.countItemsOfOwner(unit) >= 1) || kind == 9 || kind == 20)
                    && (!moveIn || kind == 4 || kind == 13)) {
                int position = 0;
                if (kind == 4 || kind == 5) {
                    position = GameLogic.getEntryPosition(MainCanvas.unitData[(unit - 1) * 25 + 18]);
                }
                if (kind == 13) {
                    position = GameLogic.getSlotPosition(GameUtils.findTableOfUnit(unit));
                }
                // positions pack x in the high half and y in the low half
                final int targetX = 23 + column * 23;
                // progress runs from 0 to 200. For example, a unit at x 100 moving in to column 0
                // (x 23) is at x 62 when progress is 100.
                final int progress = GameEngine.min(MainCanvas.gameTime - MainCanvas.lastEventTime, 200);
                final int currentX = (position >> 16) + (targetX - (position >> 16)) * progress / 200;
                final int currentY = (short)position + (rowY - (short)position) * progress / 200;
                if (moveIn) {
                    position = currentX << 16 & 0xFFFF0000 | (currentY & 0xFFFF);
                }
                else if (MainCanvas.gameTime - MainCanvas.lastEventTime < 200) {
                    position = targetX + ((position >> 16) - targetX) * progress / 200 << 16 & 0xFFFF0000
                            | (rowY + ((short)position - rowY) * progress / 200 & 0xFFFF);
                    moveIn = false;
                }
                // Column x values are 23, 46, 69 and 92. The column at 92 wraps, so each row holds
                // four units.
                if (targetX > 82) {
                    rowY += 33;
                    column = -1;
                }
                ++column;
                final int count = GameEngine.min(4, GameLogic.countItemsOfOwner(unit));
                boolean empty = false;
                if (unit > 0) {
                    empty = MainCanvas.unitData[(unit - 1) * 25 + 14] == 0;
                }
                // Height grows by 9 for each two items, up to four. For example, one item gives 15
                // and three give 24.
                GameEngine.drawCentered(position >> 16, (short)position, 23, 15 + (count - 1 >> 1) * 9, unit, highlight, empty, true);
            }
        }
    }
    
    /**
     * recordedEntries holds 60 ints per slot, and the item type is field 1.
     */
    public static int getItemType(final int slot) {
        return MainCanvas.recordedEntries[slot * 3 * 20 + 1];
    }
    
    /**
     * Counts down both pairValues timers and specialTimer by gameDelta, fires one-time effects as
     * they cross thresholds, and clamps them at 0. The special, boost, speed and tip timers are
     * also updated here.
     */
    public static void tickTimers() {
        for (int i = 0; i < 2; ++i) {
            if (MainCanvas.pairValues[i] > 0) {
                final int previous = MainCanvas.pairValues[i];
                // Counting pauses while object 13's position is in the queue, unless more than
                // 10000 remains.
                if (!GameUtils.isInQueue(GameScreen.getObjectPosition(13)) || previous > 10000) {
                    MainCanvas.pairValues[i] -= MainCanvas.gameDelta;
                }
                // Each threshold fires once per crossing, because it needs the old value above it
                // and the new value at or below it. For example, 2030 going to 1980 crosses 2000.
                if (previous > 5000 && MainCanvas.pairValues[i] <= 5000 && (MainCanvas.unitData[(MainCanvas.playerUnit - 1) * 25 + 1] != 16 || MainCanvas.unitData[(MainCanvas.playerUnit - 1) * 25 + 16] != 13)) {
                    showTutorialMessage(4097);
                }
                if (previous > 2000 && MainCanvas.pairValues[i] <= 2000) {
                    final int packed = GameLogic2.findEntryPacked(13);
                    int x = (packed >> 16) * 3;
                    int y = (short)packed * 3;
                    x += 7;
                    y += 4;
                    // The second timer's effect is placed 15 pixels to the right of the first's.
                    if (i > 0) {
                        x += 15;
                    }
                    addRecord(1, 1, 1200, 446, x, y, 3, 1, false, 6);
                }
            }
            if (MainCanvas.pairValues[i] < 0) {
                MainCanvas.pairValues[i] = 0;
            }
        }
        if (MainCanvas.specialTimer > 0) {
            final int previous = MainCanvas.specialTimer;
            if (!GameUtils.isInQueue(GameScreen.getObjectPosition(34)) || previous > 9000) {
                MainCanvas.specialTimer -= MainCanvas.gameDelta;
            }
            if (previous > 2000 && MainCanvas.specialTimer <= 2000) {
                final int packed = GameLogic2.findEntryPacked(34);
                addRecord(1, 1, 1500, 208, (packed >> 16) * 3, (short)packed * 3, 20, 1, false, 4);
                GameLogic.dismissHint(32);
            }
            // Crossing 9000 shows tutorial message 8195, and crossing 2000 adds an animation
            // record and dismisses hint 32.
            if (previous > 9000 && MainCanvas.specialTimer <= 9000) {
                showTutorialMessage(8195);
            }
        }
        if (MainCanvas.specialTimer < 0) {
            MainCanvas.specialTimer = 0;
        }
        // The special state ends once specialTime reaches 6000. The player unit then goes to state
        // 2, and specialTime is not reset here.
        if (MainCanvas.specialActive) {
            MainCanvas.specialTime += MainCanvas.gameDelta;
            if (MainCanvas.specialTime >= 6000) {
                MainCanvas.specialActive = false;
                GameScreen.setUnitState(MainCanvas.playerUnit, 2);
            }
        }
        if (MainCanvas.boostTime > 0) {
            MainCanvas.boostTime -= MainCanvas.gameDelta;
        }
        // While item 25 is available, speedFactor goes up by one for each 8000 that passes, up to
        // 3. tipFactor does the same for item 26, up to 4.
        if (GameLogic2.isAvailable(25) && MainCanvas.speedFactor < 3) {
            MainCanvas.speedOffset += MainCanvas.gameDelta;
            if (MainCanvas.speedOffset > 8000) {
                ++MainCanvas.speedFactor;
                MainCanvas.speedOffset = 0;
            }
        }
        if (GameLogic2.isAvailable(26) && MainCanvas.tipFactor < 4) {
            MainCanvas.tipOffset += MainCanvas.gameDelta;
            if (MainCanvas.tipOffset > 8000) {
                ++MainCanvas.tipFactor;
                MainCanvas.tipOffset = 0;
            }
        }
    }
    
    public static void tickEffect(final int effect) {
        // itemTable holds 17 shorts per effect, and field 10 is a countdown. When it reaches 0,
        // the effect's item is assigned. Effects without a mapped item pass -1, and the slot is
        // only assigned when mapItemType returns 0 or more.
        if (MainCanvas.itemTable[effect * 17 + 10] > 0) {
            --MainCanvas.itemTable[effect * 17 + 10];
            if (MainCanvas.itemTable[effect * 17 + 10] == 0) {
                int item = -1;
                switch (effect) {
                    case 25: {
                        item = 27;
                        break;
                    }
                    case 26: {
                        item = 29;
                        break;
                    }
                    case 32:
                    case 33: {
                        item = 34;
                        break;
                    }
                }
                // Effects 46 to 54 also show tutorial message 12288 when their countdown ends.
                if (effect >= 46 && effect <= 54) {
                    showTutorialMessage(12288);
                }
                final int slotId = GameLogic2.mapItemType(item);
                if (slotId >= 0) {
                    GameLogic.showHint(slotId, GameLogic.findPositionOfType(item) >> 16, (short)GameLogic2.findEntryPacked(item));
                }
            }
        }
    }
    
    /**
     * Returns field 2 of the effect's 17-short record in itemTable.
     */
    public static int getEffectValue(final int effect) {
        return MainCanvas.itemTable[effect * 17 + 2];
    }
    
    /**
     * Builds a help viewer: a 128 by 160 root, a title, a side-scrolling container with nine page
     * sprites laid out width apart, previous and next arrows where a neighbour page exists, and a
     * back button. It then scrolls the container to the requested page.
     */
    public static void buildHelpScreen(final int page) {
        GameLogic3.initState();
        MainCanvas.helpRoot = GameLogic2.createSprite(1, 0, 0, 0, 128, 160, true);
        // The width is 100 and maxHeight is 123. For example, a 14-pixel font gives height 101,
        // left 14 and top 18.
        final int width = GameEngine.min(195, 100);
        GameLogic3.getFontHeight(0);
        GameLogic3.getFontHeight(0);
        final int maxHeight = GameEngine.min(123, 126);
        final int outerHeight = maxHeight + (GameLogic3.getFontHeight(0) - 14);
        final int height = outerHeight - (GameLogic3.getFontHeight(0) + 8);
        final int left = 128 - width >> 1;
        int top = 160 - height >> 1;
        top -= 8;
        top -= 3;
        final int textX = left;
        final int textWidth = width;
        final String title = MainCanvas.strings[44];
        final int titleLabel = GameScreen.createLabel(15, MainCanvas.helpRoot, title, left, top, width, height);
        GameUtils.setNodeFlags(titleLabel, 128, false);
        GameUtils.setNodeFlags(MainCanvas.pageScroller = GameLogic2.createSprite(20736, MainCanvas.helpRoot, left, top, width, height - 14, false), 128, false);
        MainCanvas.pageWidth = width;
        final int fontHeight = GameLogic3.getFontHeight(0);
        final int textY = top + fontHeight + 3;
        int textHeight = height - fontHeight - 14;
        textHeight += 7;
        // Page texts start at strings[35]. For every page but 0, the text is placed into
        // strings[45] through replacePlaceholder.
        String text = MainCanvas.strings[page + 35];
        if (page != 0) {
            text = GameLogic2.replacePlaceholder(MainCanvas.strings[45], text, 1);
        }
        GameScreen.layoutScrollingText(0, text, textX, textY, textWidth, textHeight, 0, 0, 15, true);
        GameScreen.setInputMode(-1, true);
        GameUtils.measureText(0, MainCanvas.strings[4]);
        GameLogic3.getFontHeight(0);
        // The back button uses key 43, the same code handleKeyPress maps to goBack.
        final int backButton = GameEngine.createText(MainCanvas.strings[GameUtils.getMenuState()], -1);
        GameLogic2.setSortDepth(backButton, Integer.MAX_VALUE);
        GameLogic.clearObjectFlags(backButton, 128);
        GameLogic3.addKeyBinding(backButton, 43, 1);
        // Page 0 has no previous arrow and page 8 has no next arrow. The arrows use keys 196614
        // and 196617.
        if (page > 0) {
            final int arrowX = 128 - width - 11 >> 1;
            int arrowY = top + height - 14;
            arrowY += 7;
            final int previousArrow = GameScreen.createLabel(20481, MainCanvas.helpRoot, "", arrowX, arrowY, 22, 30);
            GameUtils.setNodeFlags(previousArrow, 128, false);
            GameLogic3.addKeyBinding(previousArrow, 196614, 1);
            GameLogic2.setSortDepth(previousArrow, 100);
        }
        if (page < 8) {
            final int arrowX = (128 - width + 11 >> 1) + width - 22;
            int arrowY = top + height - 14;
            arrowY += 7;
            final int nextArrow = GameScreen.createLabel(20482, MainCanvas.helpRoot, "", arrowX, arrowY, 22, 30);
            GameUtils.setNodeFlags(nextArrow, 128, false);
            GameLogic3.addKeyBinding(nextArrow, 196617, 1);
            GameLogic2.setSortDepth(nextArrow, 100);
        }
        for (int i = 0; i < 9; ++i) {
            GameLogic2.createSprite(i + 20737, MainCanvas.pageScroller, i * width, 0, width, height - 14, false);
        }
        GameLogic2.setSortDepth(MainCanvas.pageScroller, 1000);
        // 896 shares bits with 0x7380, so the container's bounds are recomputed before the flags
        // are stored.
        applyFlags(MainCanvas.pageScroller, 896);
        GameScreen.setEntryValue(MainCanvas.pageScroller, 16, 128);
        GameScreen.setEntryValue(MainCanvas.pageScroller, 12, 1536);
        final int container = MainCanvas.pageScroller;
        // bounding box of the page centers, used for the scroll limits
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int index = 0;
        // Each child is visited once, in order. The modulo only keeps the index that is read after
        // the last child inside the array.
        int child = MainCanvas.sprites[safeIndexOf(container)].childCount > 0 ? MainCanvas.sprites[safeIndexOf(container)].childIds[0] : -1;
        while (true) {
            final int current = child;
            if (index >= MainCanvas.sprites[safeIndexOf(container)].childCount) {
                break;
            }
            final int centerX = GameLogic3.getPosition(current) + (getNodeWidth(current) >> 1);
            final int centerY = GameLogic.getObjectValue(current) + (GameEngine.getActorHeight(current) >> 1);
            if (centerX < minX) {
                minX = centerX;
            }
            if (centerX > maxX) {
                maxX = centerX;
            }
            if (centerY < minY) {
                minY = centerY;
            }
            if (centerY > maxY) {
                maxY = centerY;
            }
            final int[] children = MainCanvas.sprites[safeIndexOf(container)].childIds;
            ++index;
            child = children[index % MainCanvas.sprites[safeIndexOf(container)].childCount];
        }
        final int halfWidth = getNodeWidth(container) >> 1;
        final int halfHeight = GameEngine.getActorHeight(container) >> 1;
        // Each space is the distance from the container's centre to the extreme page centre. Only
        // negative right and bottom spaces and positive left and top spaces are passed on, and the
        // others become 0. For example, page centres at x 50 to 850 with half-width 50 pass -800
        // and 0 for the horizontal values.
        final int spaceTop = halfHeight - minY;
        final int spaceBottom = halfHeight - maxY;
        final int spaceLeft = halfWidth - minX;
        final int spaceRight = halfWidth - maxX;
        GameEngine.setActorOffsets(container, (spaceRight < 0) ? spaceRight : 0, (spaceBottom < 0) ? spaceBottom : 0, (spaceLeft > 0) ? spaceLeft : 0, (spaceTop > 0) ? spaceTop : 0);
        GameScreen.setEntryValue(container, 21, 1);
        GameScreen.setEntryValue(container, 24, 3);
        GameScreen.setEntryValue(container, 25, getNodeWidth(container) >> 1);
        GameScreen.setEntryValue(container, 26, GameEngine.getActorHeight(container) >> 1);
        GameUtils.setNodeFlags(MainCanvas.pageScroller, 128, false);
        // The container is moved left by whole page widths. For example, page 2 with width 100
        // sits at x -200.
        GameLogic.setObjectPosition(MainCanvas.pageScroller, -(page * width), 0);
    }
    
    public static void updateMessageQueue(final int elapsed) {
        // An empty queue has queueHead equal to queueTail. Only the item at queueHead advances.
        if (MainCanvas.queueHead == MainCanvas.queueTail) {
            return;
        }
        final Building entry = MainCanvas.messageQueue[MainCanvas.queueHead];
        entry.animPos += elapsed;
        // Phase 0 moves on at once. Phase 1 waits until animLen and phase 3 waits until animEnd.
        if (entry.animMode == 0 || (entry.animMode == 1 && entry.animPos >= entry.animLen) || (entry.animMode == 3 && entry.animPos >= entry.animEnd)) {
            int phase = entry.animMode;
            ++phase;
            GameUtils.setMessageMode(phase);
        }
        // A pending popup update runs once, on the first call with a positive elapsed time.
        if (elapsed > 0 && MainCanvas.flagAi) {
            MainCanvas.flagAi = false;
            GameScreen.updateMessagePopup();
        }
        // Kind 3 messages close on their own after 2000 time units in phase 2.
        if (entry.kind == 3 && entry.animMode == 2 && entry.animPos >= 2000) {
            GameUtils.requestMessageClose();
        }
    }
    
    /**
     * During a transition, choice 1 confirms through action 9 and choice 2 cancels through action
     * 10. guardedReset runs after any choice, even one that matches neither.
     */
    public static void handleKeyEvent(final int choice) {
        if (MainCanvas.transition) {
            if (choice == 1) {
                MainCanvas.confirmed = true;
                executeAction(9, 1);
            }
            else if (choice == 2) {
                MainCanvas.confirmed = false;
                executeAction(10, 1);
                // Cancelling outside the game after the intro resets the state and shows screen 2.
                if (!MainCanvas.inGame && MainCanvas.introShown) {
                    GameLogic3.initState();
                    GameUtils.showScreen(2);
                }
            }
            GameEngine.guardedReset();
        }
        else if (MainCanvas.introShown) {
            GameUtils.requestMessageClose();
        }
    }
    
    /**
     * tutorialMessages holds (message, value) pairs. Only the first entry with this message whose
     * tutorialMessageStates state is 0 is set to 2 on each call.
     */
    public static void showTutorialMessage(final int message) {
        for (int i = 0; i < MainCanvas.tutorialMessageCount; ++i) {
            if (MainCanvas.tutorialMessages[i << 1] == message && MainCanvas.tutorialMessageStates[i] == 0) {
                // With tutorials off, the entry is still marked 2 below, so that message is not
                // queued later.
                if (MainCanvas.tutorialEnabled) {
                    GameLogic.enqueueEvent(4, MainCanvas.tutorialMessages[(i << 1) + 1], 0, -1);
                }
                MainCanvas.tutorialMessageStates[i] = 2;
                break;
            }
        }
    }
    
    /**
     * Stores the height the scroll-arrow tests of the current menu list compare against: 160 for
     * the scrolling centred list of screen 1, else the height of its content.
     */
    public static void setScrollLimit(final int height) {
        MainCanvas.rowHeight = height;
    }
}
