/*
 * Runs the per-tick state update, draws menu items, the HUD and screens, keeps a tree of
 * GameObject nodes with selection, scroll clamping and directional focus search, and drives units,
 * tasks, effects and touch or key input, all through shared GameState fields. Records sit in flat
 * arrays: 25 ints per unit for ids 1..30, 5 per task, 17 per building and 8 per effect, and
 * positions are often packed as x in the high 16 bits and y in the low 16. Per-state branches key
 * on stateCodes[currentIndex], or on 0 when there is no current entry. initGame rebuilds the node
 * pool, the slot map and the root node, then selects node 0.
 */
import java.util.Random;

public class GameWorld {

    /**
     * Copies the first count bytes of data into GameState.byteBuffer starting at byteBufferPos and
     * advances that position by count. count must not exceed data.length and the buffer must have
     * room, or the copy stops with an ArrayIndexOutOfBoundsException.
     */
    public static void appendBytes(byte[] data, int count)
    {
        for(int i = 0; i < count; i++)
        {
            GameState.byteBuffer[GameState.byteBufferPos++] = data[i];
        }
    }

    /**
     * Loads the images of one section. The first successful call also reads the shared layer table
     * from resource "p", and later calls skip that read. A section counts as loaded when images[]
     * already holds an entry for its first layer, so repeated calls return early. Exceptions from
     * either read are swallowed, so a failed read just leaves the data absent.
     */
    public static void loadSection(int section)
    {
        // dataTable[39 + section] is the first layer of the section and dataTable[39 + section +
        // 1] the first layer of the next one, so consecutive entries bound each section; section 2
        // covers layers from dataTable[41] up to dataTable[42].
        int layer = GameState.dataTable[section + 39];
        // layersLoaded is set only after the whole table is read, so an exception leaves it false
        // and the next call tries again from the start.
        if(!GameState.layersLoaded)
            try
            {
                GameLogic2.openResource("p", 0L);
                int count;
                // The first unsigned byte gives the row count, 0..255; each row then starts with
                // its own length byte.
                GameState.layerData = new short[count = GameState.dataInputStream.readUnsignedByte()][];
                for(int i = 0; i < count; i++)
                {
                    int length = GameState.dataInputStream.readUnsignedByte();
                    GameState.layerData[i] = new short[length];
                    // Reading starts at j = 1, so element 0 of every row keeps Java's default 0
                    // and only length - 1 shorts are consumed per row; a length of 0 or 1 reads
                    // nothing.
                    for(int j = 1; j < length; j++)
                        GameState.layerData[i][j] = GameState.dataInputStream.readShort();
                }

                GameState.layersLoaded = true;
            }
            catch(Exception exception) { }
        // A non-null image at the first layer means the section was loaded earlier.
        if(GameState.images[layer] != null)
            return;
        try
        {
            // The resource name is "g" followed by the section number, so section 3 opens "g3".
            GameLogic2.openResource((new StringBuffer()).append("g").append(section).toString(), 0L);
            // decodeLayer returns the next layer index, and each layer visited is queued with
            // addEvent(2, layer) until the index reaches the next section's start.
            for(; layer < GameState.dataTable[39 + (section + 1)]; layer = GameLogic.decodeLayer(layer))
                GameEngine.addEvent(2, layer);

            PngEncoder.finishLoading();
        }
        catch(Exception exception1) { }
    }

    /**
     * Draws sprite so that (x, y) is the point named by the anchor bits rather than the top-left
     * corner. The offsets use the width and height after the transform swap, so a rotated sprite
     * is anchored by its drawn size. Example: a 20 by 30 sprite with transform 1 and anchor 1
     * treats the width as 30 and draws from x - 15.
     */
    public static void drawSprite(int sprite, int x, int y, int anchor, int transform)
    {
        int width = GameEngine.getSpriteWidth(sprite);
        int height = GameCore.getSpriteHeight(sprite);
        // these transforms swap the image's width and height
        if(transform == 1 || transform == 3 || transform == 6 || transform == 7)
        {
            int swap = width;
            width = height;
            height = swap;
        }
        int drawX = x - scaleByFlags(anchor, width);
        int drawY = y - GameLogic.scaleByVerticalFlags(anchor, height);
        // The image slot comes from lookupEntry for the sprite and transform pair; the position is
        // already shifted here, so drawImage receives 0 as its last argument.
        int image = PngEncoder.lookupEntry(sprite, transform);
        GameState.graphics.drawImage(GameState.images[image], drawX, drawY, 0);
    }

    /**
     * Returns the horizontal shift for the given anchor and width.
     */
    public static int scaleByFlags(int anchor, int width)
    {
        // Bit 1 is tested before bit 8, so an anchor with both set still shifts by half: width 21
        // gives 10. An anchor with neither bit gives 0, leaving x as the left edge.
        if((anchor & 1) != 0)
            return width >> 1;
        if((anchor & 8) != 0)
            return width;
        else
            return 0;
    }

    public static void applyClip()
    {
        GameState.graphics.setClip(GameState.clipX, GameState.clipY, GameState.clipWidth, GameState.clipHeight);
    }

    public static void resetInput()
    {
        GameLogic2.clearTexts(1);
        GameLogic2.resetTexts(2);
    }

    /**
     * Advances time-based state once per tick by frameTime capped at 400, with the work chosen by
     * the current state code. It returns false only in eventMode, where the state code goes to
     * dispatchEvent instead; every other path sets dirty and returns true. While resetRequested is
     * set nothing else advances.
     */
    public static boolean updateState()
    {
        if(GameState.resetRequested)
        {
            // resetDone keeps the reset from repeating on later ticks, and an active overlay
            // postpones it; the branch still returns true and marks dirty each tick while
            // resetRequested stays set.
            if(!GameState.resetDone && !GameState.overlayActive)
            {
                initGame();
                GameLogic2.endTurn();
                GameCore.handleCommand(0);
                GameState.resetDone = true;
            }
            GameState.dirty = true;
            return true;
        }
        if(GameState.eventMode)
        {
            // Event mode hands the state code to dispatchEvent, skips all timers and does not set
            // dirty.
            PngEncoder.dispatchEvent(GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0, 1, 1);
            return false;
        }
        int state = GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0;
        if(state == 0)
        {
            // The step is capped at 400: frameTime 650 adds 400 and frameTime 120 adds 120, so one
            // long frame cannot push the counters far ahead.
            GameState.elapsedA += 400 <= GameState.frameTime ? 400 : GameState.frameTime;
            GameState.elapsedB += 400 <= GameState.frameTime ? 400 : GameState.frameTime;
        } else
        if(state == 11 || state == 9)
        {
            // transitionTime counts down only in states 9 and 11; the tick that takes it to zero
            // or below commits nextWorld as both currentWorld and activeWorld.
            if(GameState.transitionTime > 0)
            {
                GameState.transitionTime -= 400 <= GameState.frameTime ? 400 : GameState.frameTime;
                if(GameState.transitionTime <= 0)
                {
                    int nextWorld = GameState.nextWorld;
                    GameState.currentWorld = nextWorld;
                    GameState.activeWorld = nextWorld;
                    // If the selected level is not unlocked in the new world, both level fields
                    // drop to 0; max(0, ...) keeps a negative selectedLevel out of the unlock
                    // lookup.
                    if(!isUnlocked(nextWorld, GameEngine.max(0, GameState.selectedLevel)))
                    {
                        GameState.activeLevel = 0;
                        GameState.selectedLevel = 0;
                    }
                    GameLogic2.onLevelChanged();
                }
            }
            GameState.elapsedA += 400 <= GameState.frameTime ? 400 : GameState.frameTime;
            GameState.elapsedB += 400 <= GameState.frameTime ? 400 : GameState.frameTime;
            GameLogic.addProgress(400 <= GameState.frameTime ? 400 : GameState.frameTime);
        } else
        if(state == 4)
        {
            // State 4 drives a slider with stops 0..8. Stop k sits at position -k * dragScale, so
            // the valid range runs from 0 down to -8 * dragScale.
            int step = 400 <= GameState.frameTime ? 400 : GameState.frameTime;
            GameState.dragSum += step;
            // dragSum grows by the capped step each tick, so any value of 0 or above, with
            // dragPending differing from dragCurrent, commits the move through showMenu and ends
            // the difference.
            if(GameState.dragSum >= 0 && GameState.dragPending != GameState.dragCurrent)
                GameUtil.showMenu(GameState.dragCurrent = GameState.dragPending);
            else
            if(GameLogic2.getSampleLeft(GameState.dragSlot) % GameState.dragScale != 0)
            {
                // This branch runs only while the position lies off a stop. position is captured
                // first and handed back to setClampedX if the stop changes.
                int position = GameLogic2.getSampleLeft(GameState.dragSlot);
                // The position plus dragCurrent * dragScale is the offset from the current stop.
                // With dragScale 20 and current stop 2 at -40, a position of -25 gives 15, more
                // than the half step 10, so dragPending drops to 1; a position of -55 gives -15
                // and raises it to 3.
                if(GameLogic2.getSampleLeft(GameState.dragSlot) + GameState.dragCurrent * GameState.dragScale > (GameState.dragScale >> 1))
                    GameState.dragPending--;
                else
                if(GameLogic2.getSampleLeft(GameState.dragSlot) + GameState.dragCurrent * GameState.dragScale < -(GameState.dragScale >> 1))
                    GameState.dragPending++;
                // Clamping to 0..8 keeps the one-step moves inside the nine stops.
                GameState.dragPending = GameLogic.clamp(GameState.dragPending, 0, 8);
                if(GameState.dragPending != GameState.dragCurrent)
                {
                    GameUtil.showMenu(GameState.dragCurrent = GameState.dragPending);
                    GameUtil.setClampedX(GameState.dragSlot, position, 0);
                }
                // The final checks pin the position between 0 and -8 * dragScale;
                // -GameState.dragScale << 3 is (-dragScale) * 8, which is -160 for a scale of 20.
                if(GameLogic2.getSampleLeft(GameState.dragSlot) > 0)
                    GameUtil.setClampedX(GameState.dragSlot, 0, 0);
                else
                if(GameLogic2.getSampleLeft(GameState.dragSlot) < -GameState.dragScale << 3)
                    GameUtil.setClampedX(GameState.dragSlot, -GameState.dragScale << 3, 0);
            }
        } else
        if(state != 8 && state == 10)
        {
            // State 10 runs a sequence: timerOne counts down, its expiry copies GameState.time
            // into timerTwo, and while timerTwo is positive the countdown runs and fires
            // handleSoftKey when it reaches 0.
            if(GameState.cooldown > 0)
                GameState.cooldown -= 400 <= GameState.frameTime ? 400 : GameState.frameTime;
            // With both timers negative the sequence restarts: timerOne becomes 250 plus the part
            // of frameTime above 400, so frameTime 100 gives 250 and frameTime 500 gives 350.
            if(GameState.timerOne < 0 && GameState.timerTwo < 0)
                GameState.timerOne = 250 + (GameState.frameTime - (400 <= GameState.frameTime ? 400 : GameState.frameTime));
            else
            if(GameState.timerTwo > 0)
            {
                if(GameState.countdown > 0)
                {
                    GameState.countdown -= 400 <= GameState.frameTime ? 400 : GameState.frameTime;
                    // countdown is pinned to 0 so the outer test fails on later ticks and
                    // handleSoftKey runs only once per countdown.
                    if(GameState.countdown <= 0)
                    {
                        GameState.countdown = 0;
                        GameEngine.handleSoftKey();
                        if(GameState.feedbackEnabled) { }
                    }
                }
            } else
            if(GameState.timerOne > 0)
            {
                GameState.timerOne -= 400 <= GameState.frameTime ? 400 : GameState.frameTime;
                // Expiry stores the current time in timerTwo, which moves later ticks into the
                // countdown branch whenever that time is positive.
                if(GameState.timerOne <= 0)
                    GameState.timerTwo = GameState.time;
            }
        }
        GameState.dirty = true;
        return true;
    }

    /**
     * dataTable[729 + menu] gives the offset of the menu's block counted from 669. The first
     * matching position wins, so with values 4, 9, 9 a search for 9 returns 1.
     */
    public static int findIndex(int menu, int item)
    {
        // dataTable[669 + start + 2] holds the count, and the values start at 669 + start + 3.
        // Returns -1 when item is absent.
        short start = GameState.dataTable[menu + 729];
        for(int pos = 0; pos < GameState.dataTable[669 + (start + 2)]; pos++)
        {
            if(GameState.dataTable[669 + (start + 3 + pos)] == item)
                return pos;
        }

        return -1;
    }

    /**
     * Returns true only for -1. In this class it tests the current state code before the HUD or a
     * title is drawn.
     */
    public static boolean isSentinel(int value)
    {
        switch(value)
        {
        case -1:
            return true;

        default:
            return false;
        }
    }

    public static int mapIndex(int index)
    {
        int slot;
        // Indices from 250 up wrap into 1..249: 250 gives 2 and 498 gives 1. index must not be
        // negative.
        if(index >= 250)
            slot = index % 249 + 1;
        else
            slot = index;
        // After initGame every slotMap entry is -1, so an unmapped slot yields -1.
        return GameState.slotMap[slot];
    }

    /**
     * Moves the selection to node id, or clears it with -1. The old node and every non-special
     * ancestor get object state 0, then the new node gets state 1 if its flags include 0x80 and it
     * is not special, along with each ancestor whose layer is 0. Finally the chain of scrolling
     * parents is clamped around the new node.
     */
    public static void setSelected(int id)
    {
        // Clearing runs before the new node is marked, so reselecting the same node first resets
        // and then sets its states.
        if(GameLogic2.isValidNode(GameState.selectedNode) && GameState.selectedNode != -1)
        {
            int previous = GameState.selectedNode;
            if(!GameLogic.isSpecialType(previous))
                GameLogic.setObjectState(previous, 0);
            for(int parent = GameState.nodes[GameLogic.resolveSlot(previous)].parent; parent != -1; parent = GameState.nodes[GameLogic.resolveSlot(parent)].parent)
                if(!GameLogic.isSpecialType(parent))
                    GameLogic.setObjectState(parent, 0);

        }
        GameObject node;
        if(id != -1 && ((node = GameState.nodes[GameLogic.resolveSlot(id)]).flags & 0x80) != 0 && !GameLogic.isSpecialType(id))
        {
            int target = id;
            GameLogic.setObjectState(id, 1);
            // Deselecting clears every non-special ancestor, while selecting marks only the
            // ancestors whose getLayer value is 0.
            for(int ancestor = GameState.nodes[GameLogic.resolveSlot(target)].parent; ancestor != -1; ancestor = GameState.nodes[GameLogic.resolveSlot(ancestor)].parent)
                if(GameUtil.getLayer(ancestor) == 0)
                    GameLogic.setObjectState(ancestor, 1);

        }
        // selectedNode is updated even when the 0x80 test fails, so a node can be selected without
        // receiving object state 1.
        GameState.selectedNode = id;
        if(id != -1)
            clampToParent(GameState.selectedNode);
    }

    /**
     * Walks from id toward the root. At each level the parent's scroll, shifted right by 8 and
     * passed through applyOverride or resolveValue, gives the child's offset, and when the child
     * sticks out on a side the parent gets a new value through setClampedY, with Integer.MIN_VALUE
     * passed for the axis left alone. The walk stops at the root or at the first parent without a
     * scroll array.
     */
    private static void clampToParent(int id)
    {
        GameObject child;
        for(; (child = GameState.nodes[GameLogic.resolveSlot(id)]).parent != -1; id = child.parent)
        {
            GameObject parentNode;
            if((parentNode = GameState.nodes[GameLogic.resolveSlot(child.parent)]).scroll == null)
                return;
            int offsetX = GameUtil.applyOverride(child.id, parentNode.scroll[0] >> 8);
            int offsetY = GameLogic.resolveValue(child.id, parentNode.scroll[1] >> 8);
            // The left or top overflow is tested first, then the right or bottom one. Example:
            // child x 30, width 40, parent width 60 and offset 0 give 70 > 60, so 60 - 40 - 30 =
            // -10 is passed for x.
            if(child.x + offsetX < 0)
                GameUtil.setClampedY(child.parent, -child.x, Integer.MIN_VALUE);
            else
            if(child.x + child.width + offsetX > parentNode.width)
                GameUtil.setClampedY(child.parent, parentNode.width - child.width - child.x, Integer.MIN_VALUE);
            if(child.y + offsetY < 0)
                GameUtil.setClampedY(child.parent, Integer.MIN_VALUE, -child.y);
            else
            if(child.y + child.height + offsetY > parentNode.height)
                GameUtil.setClampedY(child.parent, Integer.MIN_VALUE, parentNode.height - child.height - child.y);
        }

    }

    /**
     * Recursive directional search under node id from the point (pointX, pointY) in direction (dirX, dirY). It
     * skips the selected node and special types, and returns the best score it found. The winning
     * node id is left in GameState.bestTarget.
     */
    public static int findBestTarget(int id, int pointX, int pointY, int dirX, int dirY, int mask, int best)
    {
        GameObject node;
        if((node = GameState.nodes[GameLogic.resolveSlot(id)]).scroll != null)
        {
            GameUtil.applyOverride(id, node.scroll[0] >> 8);
            GameLogic.resolveValue(id, node.scroll[1] >> 8);
        }
        for(int childIndex = 0; childIndex < node.childCount; childIndex++)
        {
            GameObject child;
            if((child = GameState.nodes[GameLogic.resolveSlot(node.children[childIndex])]).id == GameState.selectedNode || GameLogic.isSpecialType(child.id))
                continue;
            int left = child.x;
            int top = child.y;
            int width = child.width;
            int height = child.height;
            int right = left + width;
            int centerX = left + (width >> 1);
            int centerY = top + (height >> 1);
            // Children that lack any bit of mask are searched recursively. The point is translated
            // into the child's coordinates, plus an offset chosen by the dominant axis of the
            // direction.
            if((child.flags & mask) != mask)
            {
                PngEncoder.computeBounds(child.id);
                int offsetX = 0;
                int offsetY = 0;
                // Ties between |dirY| and |dirX| go to the x axis: (1, 1) adds offsetDown to x and
                // (-1, 1) adds offsetUp.
                if((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX))
                {
                    if(dirY > 0)
                        offsetY = 0 + GameState.offsetRight;
                    else
                        offsetY = 0 + GameState.offsetLeft;
                } else
                if(dirX > 0)
                    offsetX = 0 + GameState.offsetDown;
                else
                    offsetX = 0 + GameState.offsetUp;
                // Passing best down and taking it back means scores from every depth compete in
                // one comparison chain.
                best = findBestTarget(child.id, pointX - left + offsetX, pointY - top + offsetY, dirX, dirY, mask, best);
            } else
            {
                int relX = pointX - centerX;
                int relY = pointY - centerY;
                if(relX != 0 || relY != 0)
                {
                    // halfWidth is width minus width >> 1, so an odd width rounds up: 21 gives 11,
                    // while edgeY for a height of 21 is -10.
                    int halfWidth = right - centerX;
                    int edgeY = top - centerY;
                    // These two tests split the child's box along its diagonals. Half width is halfWidth,
                    // and edgeY is minus half the height. Both true means the point lies in the top
                    // wedge, both false the bottom, only the first the left, only the second the
                    // right.
                    boolean belowDiagonal = halfWidth * relY < edgeY * relX;
                    boolean belowAntiDiagonal = halfWidth * relY < -edgeY * relX;
                    // A child is accepted only when the point sits in the wedge facing away from
                    // the travel direction. For example, a point in the top wedge needs dirY > 0 and
                    // a point in the left wedge needs dirX > 0.
                    if(belowDiagonal && belowAntiDiagonal ? dirY > 0 : !belowDiagonal && !belowAntiDiagonal ? dirY < 0 : belowDiagonal && !belowAntiDiagonal ? dirX > 0 : dirX < 0)
                    {
                        int toX = -relX;
                        int toY = -relY;
                        int lengthSquared;
                        if((lengthSquared = toX * toX + toY * toY) != 0)
                        {
                            // The dot product of the offset with (dirX, dirY) is divided by the squared
                            // length, so nearer children score higher. With direction (1, 0), an
                            // offset of (30, 0) scores 7680 / 900 = 8, while (10, 0) scores 2560 /
                            // 100 = 25.
                            int score = (toX * dirX + toY * dirY << 8) / lengthSquared;
                            // best carries the best score through the recursion. Only a strictly
                            // higher, non-negative score moves GameState.bestTarget.
                            if(score >= 0 && score > best)
                            {
                                best = score;
                                GameState.bestTarget = child.id;
                            }
                        }
                    }
                }
            }
        }

        // bestTarget is not cleared here, so when no child beats the incoming best it keeps
        // whatever value it held before the call.
        return best;
    }

    /**
     * Sets the flag bits through GameCore.orFlags when set is true and clears them through
     * PngEncoder.clearFlags otherwise.
     */
    public static void applyState(int id, int flags, boolean set)
    {
        if(set)
        {
            GameCore.orFlags(id, flags);
            return;
        } else
        {
            PngEncoder.clearFlags(id, flags);
            return;
        }
    }

    public static int findNearestChild(int id, int x, int y, int mode)
    {
        GameObject node;
        // Node id must have a scroll array here. The search starts at 0x7fffffff, so -1 comes back
        // when there are no children.
        int scrollX = (node = GameState.nodes[GameLogic.resolveSlot(id)]).scroll[0] >> 8;
        int scrollY = node.scroll[1] >> 8;
        long bestDist = 0x7fffffffL;
        int bestId = -1;
        for(int childIndex = 0; childIndex < node.childCount; childIndex++)
        {
            GameObject child;
            int cx = (child = GameState.nodes[GameLogic.resolveSlot(node.children[childIndex])]).x + GameUtil.applyOverride(child.id, scrollX);
            int cy = child.y + GameLogic.resolveValue(child.id, scrollY);
            // The mode bits pick which point of each child is measured: bit 1 adds half the width,
            // bit 8 the full width, bit 2 half the height and 0x20 the full height. Bits add up,
            // so mode 9 adds half the width plus the full width.
            if((mode & 1) != 0)
                cx += child.width >> 1;
            if((mode & 8) != 0)
                cx += child.width;
            if((mode & 2) != 0)
                cy += child.height >> 1;
            if((mode & 0x20) != 0)
                cy += child.height;
            // Differences and squares are taken in long so large offsets cannot overflow, but a
            // child whose squared distance is 2147483647 or more is never chosen, since the
            // starting bound is that value; the strict < keeps the first child on ties.
            long dx = cx - x;
            long dy = cy - y;
            long distance;
            if((distance = dx * dx + dy * dy) < bestDist)
            {
                bestDist = distance;
                bestId = child.id;
            }
        }

        return bestId;
    }

    /**
     * Converts a y relative to node id into root coordinates by adding each node's y and, below
     * the root, the parent's getSampleRight value passed through resolveValue. Example: y 5 in a
     * node at y 10 whose resolved offset is -3, under a root at y 0, gives 12. An id of -1 returns
     * y unchanged.
     */
    public static int getAbsoluteY(int id, int y)
    {
        int parent;
        for(; id != -1; id = parent)
        {
            GameObject node = GameState.nodes[GameLogic.resolveSlot(id)];
            int offset = 0;
            if(node.parent != -1)
                offset = GameLogic.resolveValue(node.id, GameLogic2.getSampleRight(node.parent));
            parent = node.parent;
            y = y + node.y + offset;
        }
        return y;
    }

    /**
     * Visits the children before the node itself, so one call updates a whole subtree bottom-up.
     */
    public static void updateMotionFlags(GameObject node)
    {
        int index = 0;
        // child starts as the first child, or -1 when there are none, in which case the loop does
        // not run.
        int child = GameState.nodes[GameLogic.resolveSlot(node.id)].childCount > 0 ? GameState.nodes[GameLogic.resolveSlot(node.id)].children[0] : -1;
        while(index < GameState.nodes[GameLogic.resolveSlot(node.id)].childCount)
        {
            updateMotionFlags(GameState.nodes[GameLogic.resolveSlot(child)]);
            int[] children = GameState.nodes[GameLogic.resolveSlot(node.id)].children;
            index++;
            // The modulo keeps the read in range on the last pass, when index equals childCount. The
            // node is re-read on every pass.
            child = children[index % GameState.nodes[GameLogic.resolveSlot(node.id)].childCount];
        }
        // Only nodes with a scroll array and a non-negative id track motion.
        if(node.scroll != null && node.id >= 0)
        {
            // A node counts as moving when either velocity has a magnitude of 128 or more, or its
            // layer is 3; a velocity of -130 on x is enough.
            boolean movingX = (GameEngine.getVelocityX(node.id) < 0 ? -GameEngine.getVelocityX(node.id) : GameEngine.getVelocityX(node.id)) >= 128 || GameUtil.getLayer(node.id) == 3;
            boolean movingY = (PngEncoder.getVelocityY(node.id) < 0 ? -PngEncoder.getVelocityY(node.id) : PngEncoder.getVelocityY(node.id)) >= 128 || GameUtil.getLayer(node.id) == 3;
            boolean moving = movingX || movingY;
            boolean wasMoving = (node.state & 1) != 0;
            // notify once when the node comes to rest
            if(!moving && wasMoving)
                PngEncoder.notifyStopped(node.id, 8388608);
            // Bit 0 of state is rewritten every call to hold this tick's result while the other
            // bits are kept, so the next call can detect the change from moving to rest.
            node.state &= ~1;
            if(moving)
                node.state |= 1;
        }
    }

    /**
     * Steps the scroll between levels whose targets are thresholds[level] << 10, with scrollPos in
     * the same units. Key 2 moves to the next level and key 4 to the previous one, each clamped to
     * 0..maxScrollLevel with false returned at the ends; any other key scrolls back to the current
     * level's target.
     */
    public static boolean stepScroll(int key)
    {
        // Key 4 while scrollPos is off a whole step and no scroll is running first snaps back to
        // the current level. Example: threshold 3 is 3072, so scrollPos 3500 starts a scroll of
        // -428 and the level does not change.
        if(key == 4 && (GameState.scrollPos & 0x3ff) != 0 && !GameLogic2.isScrolling())
        {
            GameCore.startScroll(250, -(GameState.scrollPos - (GameState.thresholds[GameState.scrollLevel] << 10)));
            return true;
        }
        // The level moves inside the test, so at the top it briefly passes maxScrollLevel and is
        // then put back.
        if(key == 2 && ++GameState.scrollLevel > GameState.maxScrollLevel)
        {
            GameState.scrollLevel = GameState.maxScrollLevel;
            return false;
        }
        if(key == 4 && --GameState.scrollLevel < 0)
        {
            GameState.scrollLevel = 0;
            return false;
        }
        GameCore.startScroll(250, (GameState.thresholds[GameState.scrollLevel] << 10) - GameState.scrollPos);
        return true;
    }

    public static int indexOfChar(int font, char c)
    {
        // The run for font lies between charTable[font] and charTable[font + 1]. A missing character also
        // returns 0, the same as a match at the first position.
        for(int j = 0; j < GameState.charTable[3 + (font + 1 - 3)] - GameState.charTable[3 + (font - 3)]; j++)
        {
            if(GameState.charTable[4 + (GameState.charTable[3 + (font - 3)] + j)] == c)
                return j;
        }
        return 0;
    }

    /**
     * Creates the shared Random on first use. Masking with 0x7fffffff clears the sign bit, so the
     * result lies in 0..2147483647 and random() % n lands in 0..n-1 for a positive n.
     */
    public static int random()
    {
        if(GameState.random == null)
            GameState.random = new Random();
        return GameState.random.nextInt() & 0x7fffffff;
    }

    public static void clearBytes(byte[] data, int ignored)
    {
        int length = data.length;
        for(int j = 0; j < length; j++)
            data[j] = 0;
    }

    /**
     * Draws the HUD strip at horizontal offset x. The background fill happens even when skipFrame
     * is set. In state 10 only the top band is drawn, and only while countdown is in 0..124. The
     * bar at the end shows how many of the 50 world and level slots are unlocked.
     */
    public static void renderHud(int world, int x, int y)
    {
        GameState.graphics.setColor(1455199);
        GameState.graphics.fillRect(x, 0, 176, 205);
        if(GameState.skipFrame)
            return;
        if((GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0) != 10)
        {
            GameLogic.drawTiles(59, 0, 0, 176, 27);
        } else
        if(GameState.countdown >= 0 && GameState.countdown < 125)
        {
            // The third argument is 500 - countdown - 375, that is 125 - countdown, which runs
            // from 1 at countdown 124 up to 125 at countdown 0, against a total of 125.
            GameLogic.drawTiles(59, 0, GameUtil.interpolate(-27, 0, 500 - GameState.countdown - 375, 125), 176, 27);
        }
        GameCore.setClip(0, 0, 176, 205);
        if((GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0) != 10)
            drawSprite(3, 7, 20, 20, 0);
        if((GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0) != 10)
            GameLogic.drawTiles(4, 12, 20, 152, 5);
        if((GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0) != 10)
            drawSprite(5, 164, 20, 20, 0);
        // unlockFlags holds three values per slot and only the first is checked, matching the
        // (world * 10 + level) * 3 indexing in isUnlocked.
        int unlocked = 0;
        for(int k = 0; k < 50; k++)
            if(GameState.unlockFlags[k * 3] == 1)
                unlocked++;

        // The bar is scaled to 160 wide: 25 unlocked slots give 80 and all 50 give 160.
        int progress = unlocked * 160 / 50;
        GameState.graphics.setColor(65280);
        if((GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0) != 10)
            GameLogic.drawTiles(6, 8, 21, progress, 3);
    }

    /**
     * Draws one item by its kind style[0]. Any skip other than 0 draws nothing. Kinds 20481 and 20482 go
     * to drawLabelledIcon, and every path returns true.
     */
    public static boolean drawItem(int id, int style[], int skip, int x, int y, int width, int height)
    {
        // The kind tests are separate ifs, so kinds 5, 6, 14 and 15 still pass through the later
        // tests before returning true; only kind 10 returns from the middle.
        int state = GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0;
        int kind = style[0];
        if(skip != 0)
            return true;
        if(kind == 5)
        {
            int itemHeight = height;
            int itemWidth = width;
            int itemY = y;
            int itemX = x;
            int itemLayer = GameUtil.getLayer(id);
            int action = GameCore.getArrayValue(id, 1);
            // Each action has four dataTable entries from 741 + action * 4: the first is its
            // style, where 5 marks a wide item and 4 a toggle, and the second is the settings
            // index a toggle shows.
            boolean wide = GameState.dataTable[741 + (action << 2)] == 5;
            boolean toggle = GameState.dataTable[741 + (action << 2)] == 4;
            int currentState = GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0;
            boolean selected = false;
            // Layers 1 and 2 both count as highlighted.
            if(itemLayer == 2 || itemLayer == 1)
                selected = true;
            int sprite = GameCore.getArrayValue(id, 2);
            // For action 19 with a sprite, the item is skipped when getArrayValue(id, 5) is
            // positive and the selected level is the last of the current world, or when it is not
            // positive and the selected level is 0; every other item draws.
            if(action != 19 || sprite == -1 || (GameCore.getArrayValue(id, 5) > 0 ? GameState.selectedLevel != GameUtil.getCount(GameState.currentWorld) - 1 : GameState.selectedLevel != 0))
            {
                if(sprite != -1)
                {
                    int spriteTransform = GameCore.getArrayValue(id, 5);
                    // Sprites 60..80 are drawn as a world number rather than an image: world is
                    // (sprite - 60) / 4, so sprite 67 gives world 1 and the text "2".
                    if(sprite >= 60 && sprite <= 80)
                    {
                        int world = (sprite - 60) / 4;
                        GameState.graphics.setColor(16553241);
                        // Later colour settings win: the current world fills a 20 high band and
                        // switches colour, selection overrides that, and a locked world overrides
                        // both.
                        if(world == GameState.currentWorld)
                        {
                            GameState.graphics.setColor(16553241);
                            GameState.graphics.fillRect(itemX, itemY, itemWidth, 20);
                            GameState.graphics.setColor(4415641);
                        }
                        if(selected)
                            GameState.graphics.setColor(16777215);
                        if(!isUnlocked(world, 0))
                            GameState.graphics.setColor(15286850);
                        int textWidth = GameUtil.measureText(0, (new StringBuffer()).append("").append(world + 1).toString());
                        int fontHeight = GameLogic2.getFontHeight(0);
                        GameUtil.drawText(0, (new StringBuffer()).append("").append(world + 1).toString(), itemX + (itemWidth - textWidth >> 1), itemY + (itemHeight - fontHeight >> 1), 20);
                    } else
                    {
                        drawSprite(sprite, itemX, itemY, 20, spriteTransform);
                        // A highlighted sprite 1 gets sprite 2 drawn on top, shifted one pixel up
                        // and one pixel left for transform 0, or one pixel right for any other
                        // transform.
                        if(sprite == 1 && selected)
                        {
                            if(spriteTransform == 0)
                            {
                                itemX--;
                                itemY--;
                            } else
                            {
                                itemX++;
                                itemY--;
                            }
                            drawSprite(2, itemX, itemY, 20, spriteTransform);
                        }
                    }
                } else
                {
                    // In state 0 the text box is right-aligned inside the item with 14 of padding
                    // on each side. Example: itemX 10, width 100 and text width 40 give a box
                    // starting at 42 and 68 wide.
                    if(currentState == 0)
                    {
                        int textWidth = GameUtil.measureText(0, GameCore.getName(id));
                        int left = itemX + itemWidth - textWidth - 14;
                        left -= 14;
                        textWidth += 28;
                        itemX = left;
                        itemWidth = textWidth;
                    }
                    // Operator precedence makes this itemY + ((fontHeight + 10 - fontHeight) >>
                    // 1), which is always itemY + 5.
                    int textY = itemY + (GameLogic2.getFontHeight(0) + 10 - GameLogic2.getFontHeight(0) >> 1);
                    String name;
                    if((name = GameCore.getName(id)) != null && name.length() > 0)
                    {
                        GameUtil.measureText(0, name);
                        if(toggle)
                        {
                            if(GameUtil.measureText(0, GameState.strings[8]) >= GameUtil.measureText(0, GameState.strings[9]))
                                GameUtil.measureText(0, GameState.strings[8]);
                            else
                                GameUtil.measureText(0, GameState.strings[9]);
                        }
                        int fullWidth = itemWidth;
                        int buttonOffset = 0;
                        // Action 20 depends on unlocks in world 0: while level 2 is locked it uses
                        // button 10113 and is never highlighted, and once level 2 is unlocked but
                        // level 3 is not, it is highlighted whenever blinkOn is set until elapsedB
                        // reaches 2000, after which hintDismissed stays set.
                        if(action == 20)
                        {
                            if(!isUnlocked(0, 2))
                            {
                                buttonOffset = 6;
                                selected = false;
                            }
                            if(isUnlocked(0, 2) && !isUnlocked(0, 3) && !GameState.hintDismissed)
                                if(GameState.elapsedB < 2000)
                                {
                                    if(GameState.blinkOn)
                                        selected = true;
                                } else
                                {
                                    GameState.hintDismissed = true;
                                }
                        }
                        GameEngine.drawButton(buttonOffset + 10107, itemX, itemY, itemWidth);
                        if(selected)
                            GameEngine.drawButton(10110, itemX, itemY, itemWidth);
                        GameState.graphics.setColor(16777215);
                        if(selected)
                            GameState.graphics.setColor(4415641);
                        int anchor = 20;
                        int textX;
                        // States 0 and 6 centre the text with anchor 17 at the item's middle, and
                        // other states start at itemX with anchor 20. The -14 here is undone by
                        // the +14 below, so centred text lands exactly on the middle.
                        if(currentState != 0 && currentState != 6)
                        {
                            textX = itemX;
                        } else
                        {
                            textX = itemX + (itemWidth >> 1) - 14;
                            anchor = 17;
                        }
                        // Toggle and wide items shift left by half of itemWidth as it stands after
                        // any state 0 resize.
                        if(toggle || wide)
                            textX -= fullWidth >> 1;
                        textX += 14;
                        GameUtil.drawText(0, name, textX, textY, anchor);
                        if(toggle)
                        {
                            // The value text follows the name with a 3 pixel gap: strings[8] when
                            // the linked setting equals 1 and strings[9] otherwise.
                            int valueX = textX + (GameUtil.measureText(0, name) + 3);
                            GameUtil.drawText(0, GameState.settings[GameState.dataTable[741 + ((action << 2) + 1)]] == 1 ? GameState.strings[8] : GameState.strings[9], valueX, textY, 20);
                        }
                    }
                }
            }
        }
        if(kind == 6)
        {
            // Kind 6 saves the current clip and, when wasMovePressed is false, extends it down to
            // y 205 while drawing, then puts the saved clip back.
            int clipX = GameState.clipX;
            int clipY = GameState.clipY;
            int clipWidth = GameState.clipWidth;
            int clipHeight = GameState.clipHeight;
            if(!GameState.wasMovePressed)
                GameCore.setClip(clipX, clipY, clipWidth, 205 - clipY);
            GameLogic2.drawButton(id, x, y, width, height);
            GameCore.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if(kind == 14)
            GameLogic2.drawButton(id, x, y, width, height);
        if(kind == 15)
        {
            // In state 4 the panel gets a full frame with its name centred on the top edge;
            // elsewhere the frame is cut short by one text line plus 10.
            if((GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0) == 4)
            {
                GameEngine.drawPanelFrame(x, y, width, height);
                String title = GameCore.getName(id);
                GameState.graphics.setColor(16754963);
                GameUtil.drawText(0, title, x + (width >> 1), y, 17);
            } else
            {
                GameEngine.drawPanelFrame(x, y, width, height - (GameLogic2.getFontHeight(0) + 10));
            }
        }
        // Kinds 20481 and 20482 skip all remaining kind tests and go straight to drawLabelledIcon.
        if(kind != 20481 && kind != 20482)
        {
            // Lists of kinds 7 and 8 are hidden in state 9 only while the queue is not empty.
            if((kind == 7 || kind == 8) && (GameUtil.getQueueSize() == 0 || state != 9))
                GameLogic2.drawList(id, x, y, width, height);
            if(kind == 9)
                GameEngine.drawIcons(id, x, y, width);
            if(kind == 16)
                GameEngine.drawScrollList(id, x, y, width, height);
            if(kind == 13)
            {
                // In state 9 the label names the selected level from strings[93 + selectedLevel];
                // otherwise it names the skill level from strings[89 + skillLevel].
                String label = GameState.strings[89 + GameState.skillLevel];
                if(state == 9)
                    label = GameState.strings[93 + GameState.selectedLevel];
                int textX = x + width / 2;
                int textY = y + (height - GameLogic2.getFontHeight(0)) / 2;
                int layer = GameUtil.getLayer(id);
                if(state == 9)
                {
                    GameEngine.drawButton(10107, x, y, width);
                    if(layer == 2 || layer == 1)
                        GameEngine.drawButton(10110, x, y, width);
                }
                GameState.graphics.setColor(16777215);
                // && binds tighter than ||, so layer 1 is always highlighted and layer 2 only when
                // highlightEnabled is set.
                if(GameState.highlightEnabled && layer == 2 || layer == 1)
                    GameState.graphics.setColor(4415641);
                GameUtil.drawText(0, label, textX, textY, 17);
            }
            if(kind == 10)
            {
                GameState.graphics.setColor(4496905);
                // The bar is height / 8 tall but at least 1, placed around the vertical middle;
                // height 40 gives a 5 high bar from y + 18. The knob, sprite 9 with anchor 3, sits
                // at x plus defaultValue(id, 0).
                int barHeight = GameEngine.max(height >> 3, 1);
                GameState.graphics.fillRect(x, y + (height >> 1) - (height >> 4), width, barHeight);
                drawSprite(9, x + PngEncoder.defaultValue(id, 0), y + (height >> 1), 3, 0);
                return true;
            }
            if(kind == 7427351 && (GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0) == 2)
                GameEngine.drawPanelFrame(x, y, width, height);
            // Kind 1 draws the full-screen background for the state: states 0 and 6 use
            // drawBackground, state 8 draws nothing, and the other states pick scene, panel or
            // background as below.
            if(kind == 1)
                if(state != 0 && state != 6)
                {
                    if(state == 1)
                    {
                        // In state 1 the scene is drawn only while it is loaded and not finished;
                        // otherwise the plain background is used.
                        if(!GameState.sceneFinished && GameState.sceneLoaded)
                            PngEncoder.drawScene();
                        else
                            GameLogic.drawBackground();
                        GameEngine.drawHud();
                        GameEngine.drawPanelFrame(0, 0, 176, 205);
                    } else
                    if(state == 9)
                    {
                        if(GameState.transitionTime > 0)
                        {
                            // During a world change both HUD strips slide together by offset:
                            // moving to a lower world shifts the current strip right and brings
                            // the next one in from the left, otherwise the current strip leaves to
                            // the left and the next follows from the right. The clip is reset to
                            // the full screen after each pair.
                            int offset = GameUtil.interpolate(0, 176, 1 - GameState.transitionTime, 1);
                            if(GameState.nextWorld < GameState.currentWorld)
                            {
                                GameCore.setClip(offset, 0, 176, 205);
                                renderHud(GameState.currentWorld, offset, 0);
                                GameCore.setClip(offset - 176, 0, 176, 205);
                                renderHud(GameState.nextWorld, offset - 176, 0);
                                GameCore.setClip(0, 0, 176, 205);
                            } else
                            {
                                GameCore.setClip(-offset, 0, 176, 205);
                                renderHud(GameState.currentWorld, -offset, 0);
                                GameCore.setClip(176 - offset, 0, 176, 205);
                                renderHud(GameState.nextWorld, 176 - offset, 0);
                                GameCore.setClip(0, 0, 176, 205);
                            }
                        } else
                        {
                            GameEngine.drawPanel();
                        }
                    } else
                    if(state != 8)
                    {
                        if(state == 10)
                        {
                            GameEngine.drawPanel();
                            // The HUD on top of the panel is hidden while countdown is in 0..249.
                            if(GameState.countdown < 0 || GameState.countdown >= 250)
                                PngEncoder.drawHud();
                        } else
                        if(state == 2)
                        {
                            PngEncoder.drawScene();
                            GameUtil.clearPendingAction(17);
                        } else
                        {
                            GameLogic.drawBackground();
                            // For the remaining states the HUD is drawn unless the state code is
                            // -1.
                            if(!isSentinel(GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0))
                                GameEngine.drawHud();
                        }
                    }
                } else
                {
                    GameLogic.drawBackground();
                }
            if(kind == 16640 || kind == 16896)
                GameEngine.drawLabel(id, x, y, width, height);
            if(kind == 16384 && GameUtil.getLayer(id) != 4)
                GameEngine.drawProgressBar();
            if(kind == 11)
            {
                // Kind 11 draws sprite 7 at the bottom centre when getSampleRight is below -1; in
                // state 2 it must be below -11.
                if(GameLogic2.getSampleRight(GameState.appearGoodType) < -1 && (state != 2 || GameLogic2.getSampleRight(GameState.appearGoodType) < -11))
                    drawSprite(7, x + (width >> 1), y + height, 33, 0);
            } else
            if(kind == 12)
                if(state == 1)
                {
                    // Kind 12 draws sprite 7 with transform 2 at the top centre when
                    // getSampleRight exceeds packSize minus visibleRows; states 1 and 2 use that
                    // test, and other states also subtract getItemWidth.
                    if(GameLogic2.getSampleRight(GameState.appearGoodType) > GameLogic2.packSize(GameState.appearGoodType) - GameState.visibleRows)
                        drawSprite(7, x + (width >> 1), y, 17, 2);
                } else
                if(state == 2)
                {
                    if(GameLogic2.getSampleRight(GameState.appearGoodType) > GameLogic2.packSize(GameState.appearGoodType) - GameState.visibleRows)
                        drawSprite(7, x + (width >> 1), y, 17, 2);
                } else
                if(GameLogic2.getSampleRight(GameState.appearGoodType) > GameLogic2.packSize(GameState.appearGoodType) - GameState.visibleRows - GameEngine.getItemWidth(GameState.appearGoodType))
                    drawSprite(7, x + (width >> 1), y, 17, 2);
            return true;
        }
        GameUtil.drawLabelledIcon(id, kind, x, y, width, height);
        return true;
    }

    /**
     * Handles bits 3..6 of flags: bit 3 loads and sorts the records, then section 2 and string
     * table 3, while bits 4, 5 and 6 load sections 3, 5 and 4.
     */
    public static void loadResources(int flags)
    {
        int bit = 1;
        for(int index = 0; index <= 31; index++)
        {
            // Each requested bit is loaded once and then recorded in loadedFlags. Bits outside
            // 3..6 are only recorded. At index 31, bit is the sign bit, and the mask test still works.
            if((flags & bit) != 0 && (GameState.loadedFlags & bit) == 0)
            {
                switch(index)
                {
                case 3:
                    // The records come as a flat short array from readFully, five shorts per
                    // record, and recordCount is length / 5.
                    GameState.recordCount = (GameState.records = GameEngine.readFully(0, 0, 740, null)).length / 5;
                    GameState.recordTemp = new short[5];
                    short entry[] = new short[5];
                    int length = GameState.records.length;
                    // insertion sort of the five-value records by their first value
                    for(int start = 5; start < length; start += 5)
                    {
                        short key = GameState.records[start];
                        System.arraycopy(GameState.records, start, entry, 0, 5);
                        int pos;
                        // The strict > keeps records with equal first values in their original
                        // order. Example: first values 7, 3, 5 become 3, 7, 5 after the second
                        // record and 3, 5, 7 after the third.
                        for(pos = start; pos > 0 && GameState.records[pos - 5] > key; pos -= 5)
                        {
                            System.arraycopy(GameState.records, pos - 5, GameState.records, pos, 5);
                        }
                        // The saved record is written back only when it moved.
                        if(pos != start)
                            System.arraycopy(entry, 0, GameState.records, pos, 5);
                    }

                    loadSection(2);
                    GameEngine.loadStrings(3);
                    break;

                case 4:
                    loadSection(3);
                    break;

                case 5:
                    loadSection(5);
                    break;

                case 6:
                    loadSection(4);
                    break;

                default:
                    break;
                }
                GameState.loadedFlags |= bit;
            }
            bit <<= 1;
        }

    }

    /**
     * Clears the 176 by 205 screen with colour 0, advances progress while the overlay is active,
     * refreshes the root node, and draws the menu list at scroll offset scrollPos >> 10 with its
     * arrows. Screen 4 draws the list directly; screens for which clearSlots returns 1 or 4 also
     * get a title when the state code is not -1.
     */
    public static void drawScreen(int screen)
    {
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, 176, 205);
        if(GameState.overlayActive)
            GameLogic.addProgress(400 <= GameState.frameTime ? 400 : GameState.frameTime);
        GameLogic.refreshRoot();
        if(screen == 4)
        {
            GameLogic2.drawItems(GameState.menuList, GameState.menuLeft, GameState.menuTop, GameState.scrollPos >> 10);
            // The first arrow flag is set once scrollPos is above 0, the second while lastLevel is
            // positive and scrollPos is below the last threshold, thresholds[lastLevel - 1] << 10.
            PngEncoder.drawArrows(GameState.scrollPos > 0, GameState.lastLevel > 0 && GameState.scrollPos < GameState.thresholds[GameState.lastLevel - 1] << 10);
        }
        // clearSlots is called a second time only when the first result is not 1.
        if(GameLogic2.clearSlots(screen) == 1 || GameLogic2.clearSlots(screen) == 4)
        {
            if(!isSentinel(GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0))
            {
                String title = GameState.strings[GameState.titleIndex];
                GameUtil.measureText(0, title);
                int fontHeight = GameLogic2.getFontHeight(0);
                // The title is centred at x 88, half the 176 width, with anchor 33, and raised
                // from titleY by fontHeight / 8.
                int textY = GameState.titleY - (fontHeight >> 3);
                GameState.graphics.setColor(16777215);
                GameLogic2.drawItems(GameState.menuList, GameState.menuLeft, GameState.menuTop, GameState.scrollPos >> 10);
                GameState.graphics.setColor(16754963);
                GameUtil.drawText(0, title, 88, textY, 33);
            } else
            {
                GameState.graphics.setColor(16777215);
                GameLogic2.drawItems(GameState.menuList, GameState.menuLeft, GameState.menuTop, GameState.scrollPos >> 10);
            }
            PngEncoder.drawArrows(GameState.scrollPos > 0, GameState.lastLevel > 0 && GameState.scrollPos < GameState.thresholds[GameState.lastLevel - 1] << 10);
        }
    }

    public static void setPendingValue(int value)
    {
        GameState.pendingValue = value;
    }

    /**
     * Stores value in the current entry of stateValues and in the counter for states 0, 1, 2, 6
     * and 9; other states keep only the stateValues copy. Nothing is stored while the overlay is
     * active.
     */
    public static void setCounter(int value)
    {
        int state = GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0;
        if(GameState.overlayActive)
            return;
        if(GameState.currentIndex >= 0)
            GameState.stateValues[GameState.currentIndex] = value;
        switch(state)
        {
        case 0:
            GameState.menuCounter = value;
            return;

        case 1:
            GameState.gameCounter = value;
            return;

        case 2:
            GameState.mapCounter = value;
            return;

        case 6:
            GameState.shopCounter = value;
            break;

        case 9:
            GameState.levelCounter = value;
            return;

        default:
            break;
        }
    }

    /**
     * Reads the direction from key into dx and dy, each -1, 0 or 1, with 196614 winning over
     * 196617 and 196608 over 196611. Phase 1 treats codes 44 and 43 as key codes 0 and 1 for the
     * current screen and 131087 as a tap on screen 4300; phase 2 with a direction moves the grid
     * cursor on screen 4300.
     */
    public static void handleKeys(int key, int phase)
    {
        int dx = GameUtil.containsValue(key, 196614) ? -1 : GameUtil.containsValue(key, 196617) ? 1 : 0;
        int dy = GameUtil.containsValue(key, 196608) ? -1 : GameUtil.containsValue(key, 196611) ? 1 : 0;
        if(phase == 1)
        {
            if(GameUtil.containsValue(key, 44))
            {
                GameLogic2.handleKeyCode(PngEncoder.peekScreen(), 0);
                return;
            }
            if(GameUtil.containsValue(key, 43))
            {
                GameLogic2.handleKeyCode(PngEncoder.peekScreen(), 1);
                return;
            }
            if(GameUtil.containsValue(key, 131087))
            {
                switch(PngEncoder.peekScreen())
                {
                case 4300:
                    handleTouch();
                    break;

                default:
                    break;
                }
                return;
            }
            if(dx != 0 || dy != 0)
                return;
        } else
        if(phase == 2 && (dx != 0 || dy != 0))
        {
            switch(PngEncoder.peekScreen())
            {
            case 4300:
                // The same guard as in handleTouch: the cursor moves only when activeSlot is
                // lastSlot or that slot has type 3.
                if(GameState.activeSlot != GameState.lastSlot && GameState.slots[GameState.activeSlot].type != 3)
                    break;
                // direction packed as x in the high and y in the low 16 bits
                int direction = dx << 16 & 0xffff0000 | dy & 0xffff;
                if(!GameState.cursorMoved)
                    GameState.cursorMoved = true;
                int bestIndex = -1;
                int fallbackIndex = -1;
                int bestScore = 0x7fffffff;
                int bestDistance = 0x7fffffff;
                // The arithmetic shift and the short cast bring back negative values: dx -1 and dy
                // 0 pack to 0xffff0000, whose high half reads back as -1 and low half as 0.
                int cursorX = GameState.cursorPacked >> 16;
                short cursorY = (short)GameState.cursorPacked;
                boolean horizontal = direction >> 16 != 0;
                int count = GameEngine.countActive();
                // positions holds pairs: the type at entry, then the packed position at entry + 1. Only
                // entries of the current cursorType that differ from the cursor's own spot are
                // considered.
                for(int entry = 0; entry < count << 1; entry += 2)
                {
                    int px = GameState.positions[entry + 1] >> 16;
                    short py = (short)GameState.positions[entry + 1];
                    int ptype = GameState.positions[entry];
                    if((px != cursorX || py != cursorY) && ptype == GameState.cursorType)
                    {
                        int deltaX = -(cursorX - px);
                        int deltaY = -(cursorY - py);
                        int maxX;
                        int maxY;
                        // Along the travel axis any distance is allowed, but the side offset must
                        // be at most 7 for an entry to be scored.
                        if(horizontal)
                        {
                            maxX = 0x7fffffff;
                            maxY = 7;
                        } else
                        {
                            maxX = 7;
                            maxY = 0x7fffffff;
                        }
                        // An entry qualifies only when it lies ahead of the cursor, with a
                        // positive dot product against the direction, and within 45 degrees of it,
                        // the side offset being no larger than the forward one.
                        if(deltaX * (direction >> 16) + deltaY * (short)direction > 0 && (horizontal && GameUtil.abs(deltaY) <= GameUtil.abs(deltaX) || !horizontal && GameUtil.abs(deltaX) <= GameUtil.abs(deltaY)))
                        {
                            int distance = deltaX * deltaX + deltaY * deltaY;
                            if(GameUtil.abs(deltaX) <= maxX && GameUtil.abs(deltaY) <= maxY)
                            {
                                // The side offset weighs 2.25 times when it is below 3 and 3 times
                                // otherwise. Moving right, an entry at (10, 2) scores 10 + 450 /
                                // 100 = 14 and one at (10, 4) scores 10 + 12 = 22.
                                int score;
                                if(horizontal)
                                {
                                    if(GameUtil.abs(deltaY) < 3)
                                        score = GameUtil.abs(deltaX) + (GameUtil.abs(deltaY) * 225) / 100;
                                    else
                                        score = GameUtil.abs(deltaX) + (GameUtil.abs(deltaY) * 300) / 100;
                                } else
                                if(GameUtil.abs(deltaX) < 3)
                                    score = GameUtil.abs(deltaY) + (GameUtil.abs(deltaX) * 225) / 100;
                                else
                                    score = GameUtil.abs(deltaY) + (GameUtil.abs(deltaX) * 300) / 100;
                                if(score < bestScore)
                                {
                                    bestScore = score;
                                    bestIndex = entry;
                                }
                            } else
                            if(distance < bestDistance)
                            {
                                // Entries inside the cone but more than 7 off to the side compete
                                // on plain squared distance as a fallback.
                                bestDistance = distance;
                                fallbackIndex = entry;
                            }
                        }
                    }
                }

                // A scored entry always beats the fallback; when neither exists the cursor stays
                // put, though cursorIdle is still cleared.
                if(bestIndex != -1)
                    GameState.cursorPacked = GameState.positions[bestIndex + 1];
                else
                if(fallbackIndex != -1)
                    GameState.cursorPacked = GameState.positions[fallbackIndex + 1];
                GameState.cursorIdle = false;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Level 10 or above in world 4 always counts as unlocked. Other pairs read unlockFlags[(world
     * * 10 + level) * 3], so world 2 level 3 reads index 69.
     */
    public static boolean isUnlocked(int world, int level)
    {
        if(world == 4 && level >= 10)
            return true;
        if(GameState.unlockFlags[(world * 10 + level) * 3] == 1)
            return true;
        return false;
    }

    /**
     * Only screen 4300 does work: it draws the scene and refreshes the root node.
     */
    public static void onScreenAction(int screen)
    {
        switch(screen)
        {
        case 0:
            return;

        case 4300:
            PngEncoder.drawScene();
            GameLogic.refreshRoot();
            break;

        case 4800:
            return;

        default:
            break;
        }
    }

    /**
     * Advances three slide values and moves each active unit toward its target. Units occupy 30
     * records of 25 ints: field 0 is the type, field 1 the state, fields 6 and 7 the position and
     * fields 8 and 9 the target, both carrying 10 fractional bits.
     */
    public static void updateAnimations(boolean skipUnits)
    {
        // Each slide is a triple: the current value, a second input, and an int packing two more
        // values in its high and low 16 bits.
        for(int i = 0; i < 9; i += 3)
            GameState.slides[i] = GameCore.computeSlide(GameState.slides[i], GameState.slides[i + 1], GameState.slides[i + 2] >> 16, (short)GameState.slides[i + 2]);

        for(int j = 0; j < 750; j += 25)
        {
            // Only units in states 1, 7, 8, 10 or 11 whose position differs from the target move.
            if(GameState.units[j] != 0 && (GameState.units[j + 1] == 1 || GameState.units[j + 1] == 7 || GameState.units[j + 1] == 8 || GameState.units[j + 1] == 10 || GameState.units[j + 1] == 11) && (GameState.units[j + 6] != GameState.units[j + 8] || GameState.units[j + 7] != GameState.units[j + 9]))
            {
                int[] units = GameState.units;
                int target = j + 8;
                int pos = j + 6;
                int deltaX = units[target] - units[pos];
                int deltaY = units[target + 1] - units[pos + 1];
                int absX = GameUtil.abs(deltaX);
                int absY = GameUtil.abs(deltaY);
                if(absX > 0 || absY > 0)
                {
                    int longest = absX > absY ? absX : absY;
                    int step;
                    // 10240 << 5 is 327680, so step is 256 + (327680 / longest) * 32, a fraction
                    // of 1024. With longest 20480 that is 256 + 512 = 768, so the unit covers 24 *
                    // 640 = 15360, three quarters of the way; any longest of 13653 or less gives
                    // 1024 or more and snaps onto the target.
                    if((step = 256 + ((10240 << 5) / longest << 5)) < 1024)
                    {
                        units[pos] = units[pos] + (step >> 5) * (deltaX >> 5);
                        units[pos + 1] = units[pos + 1] + (step >> 5) * (deltaY >> 5);
                    } else
                    {
                        units[pos] = units[target];
                        units[pos + 1] = units[target + 1];
                    }
                } else
                {
                    units[pos] = units[target];
                    units[pos + 1] = units[target + 1];
                }
                // Arrival with field 13 at -1 sets action 2 for unit id j / 25 + 1.
                if(GameState.units[j + 6] == GameState.units[j + 8] && GameState.units[j + 7] == GameState.units[j + 9] && GameState.units[j + 13] == -1)
                {
                    GameUtil.setStateAndAction(j / 25 + 1, 2);
                }
            }
        }

        PngEncoder.syncCamera();
    }

    /**
     * typeTable holds three rows of four; the row index of the first match is returned, or -1.
     */
    public static int findIndexByType(int type)
    {
        for(int j = 0; j < 3; j++)
        {
            for(int k = 0; k < 4; k++)
                if(GameState.typeTable[(j << 2) + k] == type)
                    return j;

        }

        return -1;
    }

    // packs x in the high 16 bits and y in the low 16 bits
    public static int getPositionPacked(int task)
    {
        // Task records are five ints: field 1 is the kind, 2 the column, 3 the row and 4 the value
        // getValueAt returns; spawnWave treats field 0 equal to 0 as a free task.
        int kind = GameState.tasks[task * 5 + 1];
        int height = 32;
        if(kind == 4)
            height = 36;
        // x is 4 * column + 18. y is 4 * row + 53 plus half of height, where height is 36 for kind 4 and 32
        // otherwise. Column 10, row 5, kind 1 gives (58, 89).
        return (GameState.tasks[task * 5 + 2] << 2) + 8 + 10 << 16 & 0xffff0000 | (GameState.tasks[task * 5 + 3] << 2) - 8 + 61 + height / 2 & 0xffff;
    }

    public static int findUnitIndex(int task)
    {
        // Unit ids run 1..30 with the record at (id - 1) * 25; the first type 2 unit whose field
        // 18 holds task is returned.
        for(int id = 1; id <= 30; id++)
        {
            int unitTask = GameState.units[(id - 1) * 25 + 18];
            int type = GameState.units[(id - 1) * 25];
            if(unitTask == task && type == 2)
                return id;
        }

        return -1;
    }

    /**
     * A negative task gives -1 without touching tasks.
     */
    public static int getValueAt(int task)
    {
        if(task < 0)
            return -1;
        else
            return GameState.tasks[task * 5 + 4];
    }

    /**
     * Fills the first of ten 8-int effect records whose field 5 is 0 or less; when all ten are
     * busy the effect is dropped. Field 5 starts at 2000, x and y are stored shifted left by 10,
     * and field 7 takes effectDelay, which then grows by 800, so each added effect gets 800 more
     * than the one before.
     */
    public static void addEffect(int color, int sprite, int kind, int x, int y, int lifetime, int mode)
    {
        int slot = -1;
        for(int i = 0; i < 10; i++)
            if(GameState.effects[(i << 3) + 5] <= 0)
            {
                slot = i;
                break;
            }

        if(slot >= 0)
        {
            GameState.effects[slot << 3] = color;
            GameState.effects[(slot << 3) + 1] = sprite;
            GameState.effects[(slot << 3) + 2] = kind;
            GameState.effects[(slot << 3) + 3] = x << 10;
            GameState.effects[(slot << 3) + 4] = y << 10;
            GameState.effects[(slot << 3) + 5] = 2000;
            GameState.effects[(slot << 3) + 6] = mode;
            GameState.effects[(slot << 3) + 7] = GameState.effectDelay;
            GameState.effectDelay += 800;
        }
    }

    /**
     * Claims the first unit record with type 0, zeroes all 25 fields and fills them for type,
     * group and lane, returning the unit id 1..30, or -1 when all 30 are taken. Field 12 starts at
     * 100 and is scaled by a percentage, type 2 units get a subtype in field 23 and a frame in
     * field 2, and the start position goes through setSpriteCoords.
     */
    public static int spawnUnit(int type, int group, int lane)
    {
        for(int slot = 0; slot < 750; slot += 25)
        {
            if(GameState.units[slot] != 0)
                continue;
            for(int n = 0; n < 25; n++)
                GameState.units[slot + n] = 0;

            GameState.units[slot] = type;
            GameState.units[slot + 12] = 100;
            if(type == 1 || type == 3 || type == 4)
            {
                // For types 1, 3 and 4 each skill level 0..2 keeps 100 percent and any other skill
                // level gives 0; the two listed world and level pairs raise it by half, so field
                // 12 becomes 150.
                int percent = 0;
                switch(GameState.skillLevel)
                {
                case 0:
                    percent = 100;
                    break;

                case 1:
                    percent = 100;
                    break;

                case 2:
                    percent = 100;
                    break;

                default:
                    break;
                }
                if(type == 3 && GameState.activeWorld == 0 && GameState.activeLevel == 6 || type == 4 && GameState.activeWorld == 3 && GameState.activeLevel == 7)
                    percent = percent * 15 / 10;
                GameState.units[slot + 12] = GameState.units[slot + 12] * percent / 100;
            }
            GameState.units[slot + 14] = GameUtil.lookupIndex(type);
            GameState.units[slot + 15] = 99999;
            GameState.units[slot + 19] = lane;
            GameState.units[slot + 20] = group;
            GameState.units[slot + 18] = -1;
            GameState.units[slot + 1] = 2;
            GameState.units[slot + 22] = 0;
            GameState.units[slot + 24] = 0;
            if(type == 2)
            {
                if(group >= 0 && lane > 0)
                {
                    // members of a group share the unit type of its first member
                    int leader = -1;
                    // The leader is the member of the same group with lane 0; if none exists, a
                    // random entry of unitTypes is picked, as it is for ungrouped units and for
                    // lane 0.
                    for(int n = 1; n <= 30; n++)
                        if(GameState.units[(n - 1) * 25 + 20] == group && GameState.units[(n - 1) * 25 + 19] == 0)
                        {
                            leader = n;
                            break;
                        }

                    if(leader > 0)
                        GameState.units[slot + 23] = GameState.units[(leader - 1) * 25 + 23];
                    else
                        GameState.units[slot + 23] = GameState.unitTypes[random() % GameState.unitTypeCount];
                } else
                {
                    GameState.units[slot + 23] = GameState.unitTypes[random() % GameState.unitTypeCount];
                }
                // For type 2 the values put in fields 14 and 15 earlier are replaced with values
                // derived from the subtype.
                GameState.units[slot + 14] = GameUtil.lookupIndex(GameState.units[slot + 23]);
                GameState.units[slot + 15] = GameLogic.getScaledValue(GameState.units[slot + 23]);
            } else
            {
                GameState.units[slot + 23] = -1;
            }
            switch(type)
            {
            case 1:
                GameState.units[slot + 2] = 0;
                break;

            case 2:
                int seed;
                if(group >= 0)
                    seed = group;
                else
                    seed = random() % 10;
                // parity is |lane + seed| % 2. seed is group, or a random 0..9 when group is
                // negative.
                int parity = GameUtil.abs(lane + seed) % 2;
                int base = -2;
                // Subtypes 2000..2006 give base 1 and all others -2.
                switch(GameState.units[slot + 23])
                {
                case 2000:
                    base = 1;
                    break;

                case 2001:
                    base = 1;
                    break;

                case 2002:
                    base = 1;
                    break;

                case 2003:
                    base = 1;
                    break;

                case 2004:
                    base = 1;
                    break;

                case 2005:
                    base = 1;
                    break;

                case 2006:
                    base = 1;
                    break;

                default:
                    break;
                }
                int frame;
                // Tracing the remaps: base 1 gives frame 1 or 2, and 1 is changed to 2, so it
                // always ends as 2; base -2 gives -2 or -1, which no remap touches.
                if((frame = base + parity) == 3)
                    frame = 1;
                if(frame == 5)
                    frame = 1;
                if(frame == 11)
                    frame = 1;
                if(frame == 9)
                    frame = 1;
                if(frame == 7)
                    frame = 1;
                if(frame == 13)
                    frame = 1;
                if(frame == 1)
                    frame = 2;
                if(frame == 4)
                    frame = 2;
                if(frame == 6)
                    frame = 2;
                if(frame == 12)
                    frame = 2;
                if(frame == 10)
                    frame = 2;
                if(frame == 8)
                    frame = 2;
                if(frame == 14)
                    frame = 2;
                GameState.units[slot + 2] = frame;
                break;

            case 3:
                GameState.units[slot + 2] = 15;
                break;

            case 4:
                GameState.units[slot + 2] = 20 + GameState.activeWorld;
                break;

            case 6:
                GameState.units[slot + 2] = 27;
                break;

            case 8:
                GameState.units[slot + 2] = 29;
                break;

            default:
                break;
            }
            int id;
            // Unit ids are 1 + slot / 25, so the record at 50 is unit 3.
            GameLogic2.setUnitState(id = 1 + slot / 25, 0);
            // Type 2 units start at spawnX, spawnY. Others start at homeX + 4 * lane on homeY.
            // Coordinates go to setSpriteCoords shifted left by 10.
            int position = type == 2 ? GameState.spawnX << 16 & 0xffff0000 | GameState.spawnY & 0xffff : GameState.homeX + lane * 4 << 16 & 0xffff0000 | GameState.homeY & 0xffff;
            // The short cast restores a negative y from the low 16 bits before the shift.
            GameLogic.setSpriteCoords(id, position >> 16 << 10, (short)position << 10);
            return id;
        }

        return -1;
    }

    public static void updateNode(int unit, int action)
    {
        int group;
        if((group = GameState.units[(unit - 1) * 25 + 20]) < 0)
            return;
        // Applies action to every unit in the same group and to the unit itself. A unit with a negative group
        // gets nothing, not even itself.
        for(int id = 1; id <= 30; id++)
            if(GameState.units[(id - 1) * 25 + 20] == group || unit == id)
                GameUtil.setStateAndAction(id, action);

    }

    /**
     * Returns findSlot(table, 0) only when that slot is not negative and its type is 13, otherwise
     * -1.
     */
    public static int findFreeSlotForEvent(int table)
    {
        int unit;
        if((unit = GameLogic.findSlot(table, 0)) >= 0 && PngEncoder.getType(unit) == 13)
            return unit;
        return -1;
    }

    public static void assignTask(int unit, int building)
    {
        GameLogic.releaseSlot(GameLogic.categoryOf(building));
        // The assignment is refused when building is 25 or 26 with positive capacity but no item, or when
        // building is 39 or 40 with no item. releaseSlot has already run either way.
        if((building != 25 && building != 26 || GameEngine.getCapacity(building) <= 0 || GameCore.getSlotItem(building) >= 1) && (building != 39 && building != 40 || GameCore.getSlotItem(building) >= 1))
        {
            // At difficulty 4 or more, building == 20 sets action 2 but continues, so the action 16 below
            // replaces it.
            if(building == 20 && GameState.difficulty >= 4)
                GameUtil.setStateAndAction(unit, 2);
            if(building == 123 && GameCore.getSlotItem(123) >= GameEngine.getCapacity(123))
            {
                GameUtil.setStateAndAction(unit, 2);
                return;
            }
            if(building == 28 && GameState.difficulty <= 0)
            {
                GameUtil.setStateAndAction(unit, 2);
                return;
            }
            // Building records are 17 shorts: field 8 is the duration copied into the unit's field
            // 17, and fields 6 and 7 are the offsets that pick the working state.
            short duration = GameState.buildings[building * 17 + 8];
            GameUtil.setStateAndAction(unit, 16);
            GameState.units[(unit - 1) * 25 + 17] = duration;
            GameState.units[(unit - 1) * 25 + 16] = building;
            if(building == 20)
            {
                GameLogic2.setUnitState(unit, 25);
                GameState.units[(unit - 1) * 25 + 17] = duration;
            } else
            if(building == 35)
            {
                GameLogic2.setUnitState(unit, 73);
            } else
            {
                short offsetX = GameState.buildings[building * 17 + 6];
                short offsetY;
                // An offset y above 5 gives state 12, an offset x of 2 or more with y above 3
                // gives 13, and anything else gives 11: offsets (3, 4) give 13 and (1, 4) give 11.
                if((offsetY = GameState.buildings[building * 17 + 7]) > 5)
                    GameLogic2.setUnitState(unit, 12);
                else
                if(offsetX >= 2 && offsetY > 3)
                    GameLogic2.setUnitState(unit, 13);
                else
                    GameLogic2.setUnitState(unit, 11);
            }
        } else
        {
            // A refused assignment calls tryAdvance and returns the unit to action 2.
            PngEncoder.tryAdvance();
            GameUtil.setStateAndAction(unit, 2);
        }
    }

    /**
     * Manhattan distance to (targetX, targetY) times 10: from (2, 9) to a target at (5, 5) it is
     * (3 + 4) * 10 = 70.
     */
    public static int distanceCost(int x, int y)
    {
        return (GameUtil.abs(GameState.targetX - x) + GameUtil.abs(GameState.targetY - y)) * 10;
    }

    /**
     * Tests the point against an 84 by 120 rectangle at panelX, panelY.
     */
    private static boolean isInPanel(int x, int y)
    {
        return GameCore.containsPoint(x, y, GameState.panelX, GameState.panelY, 84, 120);
    }

    /**
     * Picks a free task of the requested size, preferring an exact kind match and falling back to
     * any kind at least that large, marks it and stores count in it, then creates count units in a
     * new group. With a task each unit is routed to a spot beside it; without one every unit is
     * removed right after creation.
     */
    public static void spawnWave(int count, int reserved)
    {
        int size = count;
        for(int k = 0; k < 6; k++)
            GameState.candidates[k] = -1;

        int found = 0;
        // taskDefs.length / 3 is the task count.
        for(byte slot = 0; slot < GameState.taskDefs.length / 3; slot++)
            if(GameState.tasks[slot * 5 + 1] == size && GameState.tasks[slot * 5] == 0)
                GameState.candidates[found++] = slot;

        byte task;
        if(found > 0)
            task = GameState.candidates[random() % found];
        else
        {
            for(byte index = 0; index < GameState.taskDefs.length / 3; index++)
                if(GameState.tasks[index * 5 + 1] >= size && GameState.tasks[index * 5] == 0)
                    GameState.candidates[found++] = index;

            // A random candidate is taken with random() % found; -1 means no task fits.
            task = found > 0 ? GameState.candidates[random() % found] : (byte)-1;
        }
        if(task != -1)
        {
            GameUtil.setTaskDone(task, 1);
            GameState.tasks[task * 5 + 4] = count;
        }
        // waveCounter supplies a fresh group id for each wave.
        int group = GameState.waveCounter++;
        for(int n = 0; n < count; n++)
        {
            int unit = GameLogic2.createUnit(group, n);
            GameState.spawnedCount++;
            if(task == -1)
            {
                PngEncoder.removeObject(unit);
            } else
            {
                int tileX = GameState.tasks[task * 5 + 2];
                int tileY = GameState.tasks[task * 5 + 3] + 4;
                if(GameState.tasks[task * 5 + 1] == 4)
                    tileY++;
                if(n != -1)
                {
                    // Members alternate between one column left of the task and nine to the right,
                    // and each pair moves up two rows. For a task at (10, 5) of kind 1, tileY is 9,
                    // and members 0..3 go to (9, 9), (19, 9), (9, 7) and (19, 7).
                    if(n % 2 == 0)
                        tileX--;
                    else
                        tileX += 9;
                    tileY -= n / 2 << 1;
                }
                int packed = tileX << 16 & 0xffff0000 | tileY & 0xffff;
                // Unit positions carry 10 fractional bits, so shifting right by 10 gives the tile
                // the path search starts from.
                int fromX = GameState.units[(unit - 1) * 25 + 6] >> 10;
                int fromY = GameState.units[(unit - 1) * 25 + 7] >> 10;
                int toX = packed >> 16;
                short toY = (short)packed;
                GameLogic2.resetPath(unit);
                // The task is recorded in field 18 only when a path was found; field 17 gets n *
                // 250 either way, so later members get larger values, 750 for the fourth.
                if(GameLogic2.findPath(unit, fromX, fromY, toX, toY, 0))
                {
                    GameUtil.setStateAndAction(unit, 7);
                    GameState.units[(unit - 1) * 25 + 18] = task;
                }
                GameState.units[(unit - 1) * 25 + 1] = 29;
                GameState.units[(unit - 1) * 25 + 17] = n * 250;
            }
        }

    }

    /**
     * Draws the level message while messageTimer is positive and the warning while warningTimer is
     * positive, both centred at x 88 on the same line, so the warning is drawn over the message
     * when both run.
     */
    public static void drawStatusText()
    {
        if(GameState.messageTimer > 0)
        {
            // The level number shown is activeLevel + 1.
            String s = GameLogic.readRecord(GameState.strings[70], (new StringBuffer()).append("").append(GameState.activeLevel + 1).toString(), 1);
            GameState.graphics.setColor(14433792);
            GameUtil.drawText(0, s, 88, 51 + (GameLogic2.getFontHeight(0) >> 1), 33);
        }
        if(GameState.warningTimer > 0)
        {
            GameState.graphics.setColor(14433792);
            GameUtil.drawText(0, GameState.strings[71], 88, 51 + (GameLogic2.getFontHeight(0) >> 1), 33);
        }
    }

    public static void setZoomLevel(int value)
    {
        // zoom is value - 90112, kept in 0..65536. An input of 100000 gives 9888.
        if((GameState.zoom = value - 90112) > 65536)
            GameState.zoom = 65536;
        if(GameState.zoom < 0)
            GameState.zoom = 0;
    }

    /**
     * Handles a tap at the grid cursor on the play screen. It caps the message timers, converts
     * the cursor to screen coordinates, and then tries targets in a fixed order: the corner
     * button, an open dialog, the action menu, the inventory, a pending turn, the inventory bar, a
     * hit target, a task entrance, a cell, a last value and finally a building. The first match
     * handles the tap and returns.
     */
    public static void handleTouch()
    {
        // Timers at 1850 or below are cut to at most 150, so 800 becomes 150 and 100 stays; timers
        // above 1850 are left alone.
        if(GameState.messageTimer <= 1850)
            GameState.messageTimer = GameState.messageTimer <= 150 ? GameState.messageTimer : 150;
        if(GameState.warningTimer <= 1850)
            GameState.warningTimer = GameState.warningTimer <= 150 ? GameState.warningTimer : 150;
        if(GameState.activeSlot != GameState.lastSlot && GameState.slots[GameState.activeSlot].type != 3)
            return;
        // The cursor counts in 4-pixel cells; x is shifted by the world scroll and y is placed 61
        // below the top, so cell (10, 5) with scrollX 8 becomes (32, 81).
        int touchX = (GameState.cursorPacked >> 16 << 2) - GameState.scrollX;
        int touchY = ((short)GameState.cursorPacked << 2) + 61;
        // Taps are ignored until touchTicks reaches 10.
        if(GameState.touchTicks < 10)
            return;
        // The top-left 22 by 22 corner acts as key code 1 for the current screen.
        if(touchX < 22 && touchY < 22)
        {
            GameLogic2.handleKeyCode(PngEncoder.peekScreen(), 1);
            return;
        }
        if(GameLogic.isBusy(0))
            return;
        if(GameState.dialogOpen)
        {
            boolean closeDialog = false;
            boolean handled = false;
            // Dialog stage 1 offers two buttons at panelX + 8 and panelX + 46 on row panelY + 80;
            // the second exists only when hasFlag(15) is true. A hit moves to stage 2 with
            // dialogTime reset and records the choice in dialogChoice.
            switch(GameState.dialogStage)
            {
            case 1:
                int buttonX = GameState.panelX + 8;
                int buttonY = GameState.panelY + 80;
                int choice;
                if(GameCore.containsPoint(touchX, touchY, buttonX, buttonY, 30, 28))
                    choice = 0;
                else
                if(GameLogic.hasFlag(15))
                {
                    buttonX += 38;
                    if(GameCore.containsPoint(touchX, touchY, buttonX, buttonY, 28, 30))
                        choice = 1;
                    else
                        choice = -1;
                } else
                {
                    choice = -1;
                }
                GameState.dialogChoice = choice;
                if(choice >= 0)
                {
                    GameState.dialogStage = 2;
                    GameState.dialogTime = 0;
                    if(GameState.dialogChoice == 0)
                    {
                        if(!GameCore.isDone(14))
                            PngEncoder.finishTurn();
                    } else
                    if(!GameCore.isDone(15))
                        PngEncoder.finishTurn();
                    GameState.dialogBusy = true;
                    handled = true;
                }
                break;

            case 2:
                if(isInPanel(touchX, touchY))
                {
                    // In stage 2 a tap inside the panel acts by dialogTime: below 1200 it calls
                    // tryAdvance and closes, below 2400 it processes the queue and closes, and
                    // later it calls tryAdvance without closing.
                    if(GameState.dialogTime < 1200)
                    {
                        PngEncoder.tryAdvance();
                        GameState.dialogBusy = false;
                        closeDialog = true;
                        handled = true;
                    } else
                    if(GameState.dialogTime < 2400)
                    {
                        GameState.dialogBusy = false;
                        GameUtil.processQueue();
                        closeDialog = true;
                        handled = true;
                    } else
                    {
                        PngEncoder.tryAdvance();
                        GameState.dialogBusy = false;
                    }
                }
                break;

            default:
                break;
            }
            // Any tap that was not handled and lands outside the panel closes the dialog.
            if(!handled && !isInPanel(touchX, touchY))
                closeDialog = true;
            if(closeDialog)
                PngEncoder.finishTurn();
            return;
        }
        if(GameState.menuOpen)
        {
            int worldX = touchX + GameState.scrollX;
            int optionCount = GameCore.countActive();
            int optionX;
            // Options are laid out centred on menuAnchorX: one option starts 9 left of it, two
            // start 24 left, and more start half of count * 30 left, so 4 options start at
            // menuAnchorX - 60.
            if(optionCount <= 1)
                optionX = GameState.menuAnchorX - 9;
            else
            if(optionCount == 2)
                optionX = GameState.menuAnchorX - 24;
            else
                optionX = GameState.menuAnchorX - (optionCount * 30 >> 1);
            int optionY = GameState.menuAnchorY - 36;
            int chosen = -1;
            for(int i1 = 0; i1 < optionCount; i1++)
            {
                int option;
                if((option = GameState.menuOptions[i1]) < 0)
                    continue;
                // Each option's hit box is 30 square, starting 6 up and left of its position, and
                // the next option begins 12 past the right of this option's sprite. Negative
                // entries in menuOptions are skipped without moving x.
                if(GameCore.containsPoint(worldX, touchY, optionX - 6, optionY - 6, 30, 30))
                {
                    chosen = option;
                    break;
                }
                optionX += 12 + GameEngine.getSpriteWidth(GameUtil.getSpriteId(option));
            }

            if(chosen >= 0)
            {
                GameLogic2.matchCode(chosen, false);
                if(chosen != 9 && chosen != 11 && chosen != 57 && chosen != 58 && chosen == 122)
                    return;
            } else
            {
                // A miss restores the earlier state only when the tap also falls outside the menu
                // box, (count + 2) * 30 wide and 72 tall, ending 7 above menuAnchorY.
                int menuWidth = (GameCore.countActive() + 2) * 30;
                if(!GameCore.containsPoint(touchX, touchY, GameState.menuAnchorX - (menuWidth >> 1), GameState.menuAnchorY - 72 - 7, menuWidth, 72))
                    GameUtil.restoreState();
            }
            return;
        }
        if(GameState.inventoryOpen)
        {
            boolean hit = false;
            // Inventory items run left to right from inventoryX + 22, each hit box 22 square and
            // centred vertically on itemY, with a gap of 4 after each sprite width.
            int itemX = GameState.inventoryX + 22;
            int itemY = GameState.inventoryY + 26;
            for(int i1 = 0; i1 < GameState.inventorySize; i1++)
            {
                if(GameState.inventoryItems[i1] < 0)
                    continue;
                int sprite;
                int itemWidth = GameEngine.getSpriteWidth(sprite = GameUtil.getSpriteId(GameState.inventoryItems[i1]));
                int itemHeight = GameCore.getSpriteHeight(sprite);
                if(GameCore.containsPoint(touchX, touchY, itemX, itemY - (itemHeight >> 1), 22, 22))
                {
                    // Tapping the item already selected only counts as a hit; a new item updates
                    // the selection and shows a tooltip, with tooltipTime set to 250.
                    if(GameState.inventorySelection != i1)
                    {
                        GameState.inventorySelection = i1;
                        GameState.tooltipTime = 250;
                        GameCore.showTooltip(1, 1, 250, 76, itemX + 3, itemY - 3 - 61, 20, 0, true, 3);
                    }
                    hit = true;
                    break;
                }
                itemX += itemWidth + 4;
            }

            if(!hit)
            {
                GameLogic.resetSelection();
                return;
            }
            return;
        }
        // From here on, taps inside the 61 pixel top band are ignored.
        if(touchY - 61 < 0)
            return;
        if(GameState.turnPending)
        {
            GameLogic.processTurn();
            return;
        }
        // The inventory bar at (8, 186), 12 wide per column and 19 tall, opens the inventory when
        // it holds any item. The panel is centred: with 4 columns it is 4 * 22 + 44 = 132 wide, so
        // inventoryX is (176 - 132) >> 1 = 22.
        if(GameCore.containsPoint(touchX, touchY, 8, 186, GameState.inventoryColumns * 12, 19) && GameState.inventorySize > 0)
        {
            GameState.inventoryOpen = true;
            GameState.inventoryX = 176 - (GameState.inventoryColumns * 22 + 44) >> 1;
            GameState.inventoryY = 76;
            GameState.cursorType = 4;
            GameLogic2.onPanelOpened();
            GameLogic.updateSelection();
            return;
        }
        int worldX = touchX + GameState.scrollX;
        int worldY = touchY;
        // Cells are 4 pixels square and the play area starts at y 61.
        int cellX = worldX / 4;
        int cellY = (worldY - 61) / 4;
        int hitTarget;
        // During the player's turn a hit target takes priority: tryMove is asked to go there, and
        // code 36 for marker type 1 or 35 otherwise is queued when the tap also covers one of the
        // three active markers; -1 is queued when none does.
        if(GameLogic2.isPlayerTurn() && (hitTarget = GameUtil.findHitTarget(worldX, worldY - 61, true)) >= 0)
        {
            GameLogic2.tryMove(hitTarget >> 16, (short)hitTarget, false);
            int marker = -1;
            for(int i1 = 0; i1 < 3; i1++)
            {
                int markerPos;
                if(GameState.markers[i1] >= 0 && GameCore.isInsideRect(worldX, worldY - 61, (markerPos = GameUtil.getPackedPosition(i1)) >> 16 << 2, (short)markerPos << 2, 22, 22))
                {
                    marker = GameState.markerTypes[i1] == 1 ? 36 : 35;
                    break;
                }
            }

            GameCore.addToQueue(marker);
            return;
        }
        // The first task whose rectangle contains the cell supplies its packed entrance position.
        int entrance = -1;
        for(int i1 = 0; i1 < GameState.taskDefs.length / 3; i1++)
        {
            if(GameEngine.hitTestRect(i1, cellX, cellY))
            {
                entrance = GameLogic2.getEntrancePacked(i1);
                break;
            }
        }

        if(entrance >= 0)
        {
            int match = GameLogic.findMatch(cellX, cellY);
            // In assign mode with a task of kind 4 or 5, a selected unit of type 2 is moved to the
            // entrance with action 7 and takes the task; any other selected unit type appends a
            // record instead.
            if(GameState.assignMode && (GameEngine.getKind(match) == 4 || GameEngine.getKind(match) == 5))
            {
                if(PngEncoder.getType(GameState.selectedUnit) != 2)
                {
                    GameCore.appendRecord(1, match, entrance >> 16, (short)entrance);
                    return;
                }
                PngEncoder.moveObject(GameState.selectedUnit, entrance >> 16, (short)entrance, 7);
                GameState.units[(GameState.selectedUnit - 1) * 25 + 18] = match;
                return;
            }
            // Otherwise tryMove heads for the entrance, and only when it returns true does the
            // player unit take the task in field 18 and enter state 15.
            if(GameLogic2.tryMove(entrance >> 16, (short)entrance, false))
            {
                GameState.units[(GameState.playerUnit - 1) * 25 + 18] = match;
                GameLogic2.setUnitState(GameState.playerUnit, 15);
            }
            return;
        }
        // targeting is cleared before the cell, last value and building checks.
        GameState.targeting = false;
        int cell;
        if((cell = PngEncoder.hitCell(cellX, cellY)) >= 0)
        {
            GameLogic2.tryMove(cell >> 16, (short)cell, false);
            return;
        }
        int last;
        if((last = PngEncoder.findLastValue(cellX, cellY)) >= 0)
        {
            GameLogic2.tryMove(last >> 16, (short)last, false);
            GameLogic2.setUnitState(GameState.playerUnit, 15);
            return;
        }
        int tile;
        // A building hit asks tryMove to go to its entrance tile, then acts by the sprite found at
        // the cell: several codes do nothing, others open a screen, trigger an event or queue the
        // code, mostly only while hasFreeSlot is true and otherwise resetting the timer.
        if((tile = findTileUnder(cellX, cellY)) >= 0)
        {
            int sprite = GameLogic2.findSpriteAt(cellX, cellY);
            GameLogic2.tryMove(tile >> 16, (short)tile, false);
            if(sprite >= 0)
            {
                switch(sprite)
                {
                case 8:
                    if(GameLogic2.hasFreeSlot())
                    {
                        if(GameCore.getSlotItem(8) > 0 && GameLogic2.hasFreeSlot())
                            GameEngine.initScreen(sprite);
                        return;
                    }
                    GameLogic2.resetTimer();
                    return;

                case 13:
                    GameLogic.releaseSlot(41);
                    return;

                case 14:
                case 20:
                case 27:
                case 28:
                case 29:
                case 41:
                case 42:
                case 55:
                case 88:
                case 93:
                case 100:
                case 107:
                case 110:
                case 113:
                case 117:
                case 128:
                    return;

                case 24:
                    if(GameLogic2.hasFreeSlot())
                    {
                        // With a free slot, code 24 opens its screen when slot item 25 or 26 holds
                        // more than 1 and its flag is set; otherwise it triggers event 8193 and
                        // shows effect sprite 63 at the position findPosition(24) returns,
                        // converted from cells to pixels by << 2.
                        if((GameCore.getSlotItem(25) > 1 && GameLogic.hasFlag(25) || GameCore.getSlotItem(26) > 1 && GameLogic.hasFlag(26)) && GameLogic2.hasFreeSlot())
                        {
                            GameEngine.initScreen(sprite);
                            return;
                        }
                        GameLogic2.triggerEvent(8193);
                        addEffect(16722132, 63, 0, findPosition(24) >> 16 << 2, (short)findPosition(24) << 2, 2000, 1);
                        return;
                    }
                    GameLogic2.resetTimer();
                    return;

                case 34:
                    // Code 34 needs more than 2 in slot 25 or 26, both of its outcomes wait until
                    // actionDelay is 0 or less, and it does not check hasFreeSlot.
                    if((GameCore.getSlotItem(25) > 2 && GameLogic.hasFlag(25) || GameCore.getSlotItem(26) > 2 && GameLogic.hasFlag(26)) && GameState.actionDelay <= 0)
                    {
                        GameEngine.initScreen(sprite);
                        return;
                    }
                    if(GameState.actionDelay <= 0)
                    {
                        GameLogic2.triggerEvent(8194);
                        addEffect(16722132, 63, 0, findPosition(34) >> 16 << 2, (short)findPosition(34) << 2, 2000, 1);
                    }
                    return;

                case 56:
                case 74:
                    if(GameLogic2.hasFreeSlot())
                    {
                        GameEngine.initScreen(sprite);
                        return;
                    }
                    GameLogic2.resetTimer();
                    return;

                case 123:
                    if(GameLogic2.hasFreeSlot())
                    {
                        if(GameCore.getSlotItem(123) > 0 && GameLogic.hasFlag(123) && GameLogic2.hasFreeSlot())
                            GameEngine.initScreen(sprite);
                        return;
                    }
                    GameLogic2.resetTimer();
                    return;

                default:
                    if(GameLogic2.hasFreeSlot())
                    {
                        GameCore.addToQueue(sprite);
                        return;
                    }
                    GameLogic2.resetTimer();
                    return;
                }
            }
        }
    }

    public static boolean hasStock(int item)
    {
        if(GameState.stock[item] > 0)
            return true;
        return false;
    }

    /**
     * difficulty stops at 4.
     */
    public static void incrementDifficulty()
    {
        if(GameState.difficulty < 4)
            GameState.difficulty++;
    }

    /**
     * Returns the packed entrance tile, position plus offsets 6 and 7, of the first flagged
     * building whose pixel rectangle contains the cell, or -1. Fields 4 and 5 are the tile
     * position in 4-pixel cells and fields 12 and 13 the width and height in pixels.
     */
    private static int findTileUnder(int cellX, int cellY)
    {
        for(int k = 0; k < GameState.buildingCount; k++)
        {
            // Some building types get an adjusted hit box: 123 extends 16 pixels to the left, 74
            // and 78 move up 4, and 101 and 102 move down 4, with the height unchanged.
            int padX = 0;
            int padY = 0;
            if(GameState.buildings[k * 17] == 123)
                padX = 16;
            if(GameState.buildings[k * 17] == 74)
                padY = 4;
            if(GameState.buildings[k * 17] == 78)
                padY = 4;
            if(GameState.buildings[k * 17] == 101)
                padY = -4;
            if(GameState.buildings[k * 17] == 102)
                padY = -4;
            if(GameLogic.hasFlag(k) && GameState.buildings[k * 17 + 12] > 0 && GameCore.isInsideRect(cellX << 2, cellY << 2, (GameState.buildings[k * 17 + 4] << 2) - padX, (GameState.buildings[k * 17 + 5] << 2) - padY, GameState.buildings[k * 17 + 12] + padX, GameState.buildings[k * 17 + 13]))
                return GameState.buildings[k * 17 + 4] + GameState.buildings[k * 17 + 6] << 16 & 0xffff0000 | GameState.buildings[k * 17 + 5] + GameState.buildings[k * 17 + 7] & 0xffff;
        }

        return -1;
    }

    /**
     * Returns the same packed entrance tile as findTileUnder for building when its flag is set,
     * otherwise -1.
     */
    public static int getCenterPacked(int building)
    {
        if(GameLogic.hasFlag(building))
            return GameState.buildings[building * 17 + 4] + GameState.buildings[building * 17 + 6] << 16 & 0xffff0000 | GameState.buildings[building * 17 + 5] + GameState.buildings[building * 17 + 7] & 0xffff;
        else
            return -1;
    }

    /**
     * Finds the first building whose type equals the key for item and returns its packed tile
     * position, or -1.
     */
    public static int findPosition(int item)
    {
        int key = GameCore.getSlotItemKey(item);
        for(int k = 0; k < GameState.buildingCount; k++)
            if(GameState.buildings[k * 17] == key)
                return GameState.buildings[k * 17 + 4] << 16 & 0xffff0000 | GameState.buildings[k * 17 + 5] & 0xffff;

        return -1;
    }

    public static int getCenterOf(int item)
    {
        int key = GameCore.getSlotItemKey(item);
        for(int m = 0; m < GameState.buildingCount; m++)
            if(GameState.buildings[m * 17] == key)
            {
                // Half the pixel size divided by 4 gives the centre offset in cells: a building 40
                // wide at tile x 10 has its centre at 10 + 5 = 15.
                int offsetX = (GameState.buildings[m * 17 + 12] >> 1) / 4;
                int offsetY = (GameState.buildings[m * 17 + 13] >> 1) / 4;
                return GameState.buildings[m * 17 + 4] + offsetX << 16 & 0xffff0000 | GameState.buildings[m * 17 + 5] + offsetY & 0xffff;
            }

        return -1;
    }

    public static void drawProgress()
    {
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, 176, 205);
        // time % 1650 / 150 gives 0..10 dots that grow as time advances and restart every 1650;
        // time 1000 gives 6 dots at x 36, 47, 58 and so on, 11 apart.
        int dots = GameState.time % 1650 / 150;
        int x = 38;
        for(int k = 0; k < dots; k++)
        {
            GameState.graphics.setColor(3394611);
            GameState.graphics.fillRect(x - 2, 100, 4, 4);
            x += 11;
        }

    }

    /**
     * Moves the slider by delta stops, but only while no change is pending (dragPending ==
     * dragCurrent). Resetting dragSum to 0 lets updateState commit the move on its next tick.
     */
    public static void shiftSlider(int delta)
    {
        int target;
        // Example: with dragPending 8, a delta of 1 clamps back to 8 and nothing changes; with
        // dragPending 2, delta 1 and dragScale 20, the position is set to -60.
        if((target = GameLogic.clamp(GameState.dragPending + delta, 0, 8)) != GameState.dragPending && GameState.dragPending == GameState.dragCurrent)
        {
            GameState.dragSum = 0;
            GameState.dragPending = target;
            int offset = target * GameState.dragScale;
            GameUtil.setClampedX(GameState.dragSlot, -offset, 0);
        }
    }

    /**
     * With the overlay active, choice 1 confirms and runs action 9, and choice 2 cancels, runs
     * action 10 and, when a scene is loaded and not finished, restarts the game and switches to
     * screen 2; flushPending runs for any choice. Without the overlay it only clears caches when a
     * scene is loaded.
     */
    public static void handlePress(int choice)
    {
        if(GameState.overlayActive)
        {
            if(choice == 1)
            {
                GameState.confirmed = true;
                GameUtil.runAction(9, 1);
            } else
            if(choice == 2)
            {
                GameState.confirmed = false;
                GameUtil.runAction(10, 1);
                if(!GameState.sceneFinished && GameState.sceneLoaded)
                {
                    initGame();
                    PngEncoder.switchScreen(2);
                }
            }
            GameEngine.flushPending();
        } else
        if(GameState.sceneLoaded)
            GameLogic2.clearCaches();
    }

    /**
     * Rebuilds the node pool from scratch, creates the root node covering the 176 by 205 screen,
     * selects it, and resets mode, focus and scroll offset.
     */
    public static void initGame()
    {
        for(int i = 0; i < 250; i++)
            GameCore.clearEntry(GameState.nodes[i]);

        GameState.freeCount = 0;
        // The free list is filled from 249 down to 0, so index 0 ends at position freeCount - 1,
        // which is 249.
        for(int i1 = 249; i1 >= 0; i1--)
        {
            GameState.freeList[GameState.freeCount] = i1;
            GameState.freeCount++;
        }

        GameState.activeCount = 0;
        GameState.pendingCount = 0;
        for(int i2 = 0; i2 < 250; i2++)
            GameState.slotMap[i2] = -1;

        GameState.layerCount = 0;
        // allocateNode(0, -1) gives the root; its id is then forced to 0 and its box set to the
        // full screen.
        GameObject root;
        (root = GameUtil.allocateNode(0, -1)).id = 0;
        root.y = 0;
        root.x = 0;
        root.width = 176;
        root.height = 205;
        applyState(0, 1024, true);
        GameLogic.setLabel(0, "ROOT");
        // lockDepth is held at 1 only for the clearCaches(-1) call.
        GameState.lockDepth = 1;
        GameEngine.clearCaches(-1);
        GameState.lockDepth = 0;
        // selectedNode is set to -1 first, so setSelected(0) finds no old selection to clear.
        GameState.selectedNode = -1;
        setSelected(0);
        GameCore.switchMode(1);
        GameState.focusIndex = 0;
        GameState.focusTarget = -1;
        GameState.scrollOffset = 0;
    }

}
