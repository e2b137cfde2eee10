import java.util.Random;

/**
 * Static helpers over GameState: data loading, drawing, the node tree used for focus and
 * scrolling, and unit, task and building logic. Positions are usually packed as x in the high 16
 * bits and y in the low 16. Units take 25 ints each, 30 in all, addressed by 1-based id as (id -
 * 1) * 25.
 */
public class GameWorld {

    public static void appendBytes(byte[] data, int count)
    {
        for(int i = 0; i < count; i++)
        {
            GameState.byteBuffer[GameState.byteBufferPos++] = data[i];
        }
    }

    public static void loadSection(int section)
    {
        int layer = GameState.dataTable[section + 39];
        if(!GameState.layersLoaded)
            try
            {
                GameLogic2.openResource("p", 0L);
                int count;
                // The layer table is read once. Each entry is a length byte followed by length - 1
                // shorts, and index 0 of every entry is left at 0.
                GameState.layerData = new short[count = GameState.dataInputStream.readUnsignedByte()][];
                for(int i = 0; i < count; i++)
                {
                    int length = GameState.dataInputStream.readUnsignedByte();
                    GameState.layerData[i] = new short[length];
                    for(int j = 1; j < length; j++)
                        GameState.layerData[i][j] = GameState.dataInputStream.readShort();
                }

                // The flag is set only after a full read, so a read that throws is retried on the
                // next call.
                GameState.layersLoaded = true;
            }
            catch(Exception exception) { }
        // A non-null image at the section's first layer means the section is already loaded.
        if(GameState.images[layer] != null)
            return;
        try
        {
            GameLogic2.openResource((new StringBuffer()).append("g").append(section).toString(), 0L);
            // The section covers dataTable[39 + section] up to, but not including, dataTable[40 +
            // section].
            for(; layer < GameState.dataTable[39 + (section + 1)]; layer = GameLogic.decodeLayer(layer))
                GameEngine.addEvent(2, layer);

            PngEncoder.finishLoading();
        }
        catch(Exception exception1) { }
    }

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
        // anchor bit 1 shifts left by half the width and bit 8 by the whole width, with bit 1
        // taking precedence. With width 20, anchor 1 or 9 gives 10, and anchor 20 gives 0.
        int drawX = x - scaleByFlags(anchor, width);
        int drawY = y - GameLogic.scaleByVerticalFlags(anchor, height);
        int image = PngEncoder.lookupEntry(sprite, transform);
        // The position has already been adjusted for the anchor, so the image is drawn with anchor
        // 0.
        GameState.graphics.drawImage(GameState.images[image], drawX, drawY, 0);
    }

    /**
     * Returns the horizontal shift for anchor i and width j.
     */
    public static int scaleByFlags(int i, int j)
    {
        if((i & 1) != 0)
            return j >> 1;
        if((i & 8) != 0)
            return j;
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

    public static boolean updateState()
    {
        // While a reset is requested, the screen is marked dirty every tick. initGame runs only
        // once per request, and not while the overlay is active.
        if(GameState.resetRequested)
        {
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
        // Event mode dispatches and returns false without setting dirty.
        if(GameState.eventMode)
        {
            PngEncoder.dispatchEvent(GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0, 1, 1);
            return false;
        }
        int i = GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0;
        if(i == 0)
        {
            // Every timer step is capped at 400, so one long frame advances the timers by at most
            // 400.
            GameState.elapsedA += 400 <= GameState.frameTime ? 400 : GameState.frameTime;
            GameState.elapsedB += 400 <= GameState.frameTime ? 400 : GameState.frameTime;
        } else
        if(i == 11 || i == 9)
        {
            if(GameState.transitionTime > 0)
            {
                GameState.transitionTime -= 400 <= GameState.frameTime ? 400 : GameState.frameTime;
                // When the transition ends, the next world becomes current and active. If the
                // selected level is not unlocked there, the level falls back to 0.
                if(GameState.transitionTime <= 0)
                {
                    int nextWorld = GameState.nextWorld;
                    GameState.currentWorld = nextWorld;
                    GameState.activeWorld = nextWorld;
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
        if(i == 4)
        {
            int j = 400 <= GameState.frameTime ? 400 : GameState.frameTime;
            GameState.dragSum += j;
            // shiftSlider sets dragSum to 0, so the next tick here makes it non-negative and
            // commits the pending stop through showMenu.
            if(GameState.dragSum >= 0 && GameState.dragPending != GameState.dragCurrent)
                GameUtil.showMenu(GameState.dragCurrent = GameState.dragPending);
            else
            if(GameLogic2.getSampleLeft(GameState.dragSlot) % GameState.dragScale != 0)
            {
                int k = GameLogic2.getSampleLeft(GameState.dragSlot);
                if(GameLogic2.getSampleLeft(GameState.dragSlot) + GameState.dragCurrent * GameState.dragScale > (GameState.dragScale >> 1))
                    GameState.dragPending--;
                else
                if(GameLogic2.getSampleLeft(GameState.dragSlot) + GameState.dragCurrent * GameState.dragScale < -(GameState.dragScale >> 1))
                    GameState.dragPending++;
                // Pending is kept to the nine stops 0..8.
                GameState.dragPending = GameLogic.clamp(GameState.dragPending, 0, 8);
                if(GameState.dragPending != GameState.dragCurrent)
                {
                    GameUtil.showMenu(GameState.dragCurrent = GameState.dragPending);
                    GameUtil.setClampedX(GameState.dragSlot, k, 0);
                }
                // The position is then held within [-8 * dragScale, 0]. Unary minus binds before
                // the shift, so -dragScale << 3 is -8 * dragScale.
                if(GameLogic2.getSampleLeft(GameState.dragSlot) > 0)
                    GameUtil.setClampedX(GameState.dragSlot, 0, 0);
                else
                if(GameLogic2.getSampleLeft(GameState.dragSlot) < -GameState.dragScale << 3)
                    GameUtil.setClampedX(GameState.dragSlot, -GameState.dragScale << 3, 0);
            }
        } else
        if(i != 8 && i == 10)
        {
            if(GameState.cooldown > 0)
                GameState.cooldown -= 400 <= GameState.frameTime ? 400 : GameState.frameTime;
            // With both timers negative, timerOne is armed to 250 plus whatever part of frameTime
            // exceeded the 400 cap. Frame time 300 gives 250, and frame time 500 gives 350.
            if(GameState.timerOne < 0 && GameState.timerTwo < 0)
                GameState.timerOne = 250 + (GameState.frameTime - (400 <= GameState.frameTime ? 400 : GameState.frameTime));
            else
            if(GameState.timerTwo > 0)
            {
                if(GameState.countdown > 0)
                {
                    GameState.countdown -= 400 <= GameState.frameTime ? 400 : GameState.frameTime;
                    // The countdown is pinned at 0 after firing, so handleSoftKey runs once per
                    // countdown.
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
                // When timerOne expires, timerTwo takes the current time, which starts the
                // countdown branch above.
                if(GameState.timerOne <= 0)
                    GameState.timerTwo = GameState.time;
            }
        }
        GameState.dirty = true;
        return true;
    }

    public static int findIndex(int i, int j)
    {
        // dataTable[669 + start + 2] holds the count, and the values start at 669 + start + 3.
        // Returns -1 when j is absent.
        short start = GameState.dataTable[i + 729];
        for(int k = 0; k < GameState.dataTable[669 + (start + 2)]; k++)
        {
            if(GameState.dataTable[669 + (start + 3 + k)] == j)
                return k;
        }

        return -1;
    }

    public static boolean isSentinel(int i)
    {
        switch(i)
        {
        case -1:
            return true;

        default:
            return false;
        }
    }

    public static int mapIndex(int i)
    {
        int j;
        // Indices from 250 up wrap into 1..249: 250 gives 2 and 498 gives 1. i must not be
        // negative.
        if(i >= 250)
            j = i % 249 + 1;
        else
            j = i;
        return GameState.slotMap[j];
    }

    /**
     * The old selection and all its non-special ancestors are reset to state 0. The new node gets
     * state 1 only if it has flag 0x80 and is not special, and then so do its ancestors whose
     * layer is 0.
     */
    public static void setSelected(int i)
    {
        if(GameLogic2.isValidNode(GameState.selectedNode) && GameState.selectedNode != -1)
        {
            int j = GameState.selectedNode;
            if(!GameLogic.isSpecialType(j))
                GameLogic.setObjectState(j, 0);
            for(int k = GameState.nodes[GameLogic.resolveSlot(j)].parent; k != -1; k = GameState.nodes[GameLogic.resolveSlot(k)].parent)
                if(!GameLogic.isSpecialType(k))
                    GameLogic.setObjectState(k, 0);

        }
        GameObject gameobject;
        if(i != -1 && ((gameobject = GameState.nodes[GameLogic.resolveSlot(i)]).flags & 0x80) != 0 && !GameLogic.isSpecialType(i))
        {
            int i1 = i;
            GameLogic.setObjectState(i, 1);
            for(int j1 = GameState.nodes[GameLogic.resolveSlot(i1)].parent; j1 != -1; j1 = GameState.nodes[GameLogic.resolveSlot(j1)].parent)
                if(GameUtil.getLayer(j1) == 0)
                    GameLogic.setObjectState(j1, 1);

        }
        GameState.selectedNode = i;
        if(i != -1)
            clampToParent(GameState.selectedNode);
    }

    /**
     * Scrolls each scrolled ancestor so the node lies inside it. The walk stops at the first
     * parent without scroll. Each axis is set in its own call, which passes Integer.MIN_VALUE for
     * the other axis. A child at x 150, width 40, in a parent 176 wide with offset 0 gets a scroll
     * of 176 - 40 - 150 = -14.
     */
    private static void clampToParent(int i)
    {
        GameObject gameobject;
        for(; (gameobject = GameState.nodes[GameLogic.resolveSlot(i)]).parent != -1; i = gameobject.parent)
        {
            GameObject gameobject1;
            if((gameobject1 = GameState.nodes[GameLogic.resolveSlot(gameobject.parent)]).scroll == null)
                return;
            int j = GameUtil.applyOverride(gameobject.id, gameobject1.scroll[0] >> 8);
            int k = GameLogic.resolveValue(gameobject.id, gameobject1.scroll[1] >> 8);
            if(gameobject.x + j < 0)
                GameUtil.setClampedY(gameobject.parent, -gameobject.x, Integer.MIN_VALUE);
            else
            if(gameobject.x + gameobject.width + j > gameobject1.width)
                GameUtil.setClampedY(gameobject.parent, gameobject1.width - gameobject.width - gameobject.x, Integer.MIN_VALUE);
            if(gameobject.y + k < 0)
                GameUtil.setClampedY(gameobject.parent, Integer.MIN_VALUE, -gameobject.y);
            else
            if(gameobject.y + gameobject.height + k > gameobject1.height)
                GameUtil.setClampedY(gameobject.parent, Integer.MIN_VALUE, gameobject1.height - gameobject.height - gameobject.y);
        }

    }

    /**
     * Recursive directional search under node i from the point (j, k) in direction (l, i1). It
     * skips the selected node and special types, and returns the best score it found. The winning
     * node id is left in GameState.bestTarget.
     */
    public static int findBestTarget(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        GameObject gameobject;
        if((gameobject = GameState.nodes[GameLogic.resolveSlot(i)]).scroll != null)
        {
            GameUtil.applyOverride(i, gameobject.scroll[0] >> 8);
            GameLogic.resolveValue(i, gameobject.scroll[1] >> 8);
        }
        for(int l1 = 0; l1 < gameobject.childCount; l1++)
        {
            GameObject gameobject2;
            if((gameobject2 = GameState.nodes[GameLogic.resolveSlot(gameobject.children[l1])]).id == GameState.selectedNode || GameLogic.isSpecialType(gameobject2.id))
                continue;
            int i2 = gameobject2.x;
            int k3 = gameobject2.y;
            int l3 = gameobject2.width;
            int j4 = gameobject2.height;
            int i3 = i2 + l3;
            int j3 = i2 + (l3 >> 1);
            int k4 = k3 + (j4 >> 1);
            // Children that lack any bit of j1 are searched recursively. The point is translated
            // into the child's coordinates, plus an offset chosen by the dominant axis of the
            // direction.
            if((gameobject2.flags & j1) != j1)
            {
                PngEncoder.computeBounds(gameobject2.id);
                int l4 = 0;
                int i5 = 0;
                if((i1 < 0 ? -i1 : i1) > (l < 0 ? -l : l))
                {
                    if(i1 > 0)
                        i5 = 0 + GameState.offsetRight;
                    else
                        i5 = 0 + GameState.offsetLeft;
                } else
                if(l > 0)
                    l4 = 0 + GameState.offsetDown;
                else
                    l4 = 0 + GameState.offsetUp;
                k1 = findBestTarget(gameobject2.id, j - i2 + l4, k - k3 + i5, l, i1, j1, k1);
            } else
            {
                int j5 = j - j3;
                int k5 = k - k4;
                if(j5 != 0 || k5 != 0)
                {
                    int l5 = i3 - j3;
                    int i6 = k3 - k4;
                    // These two tests split the child's box along its diagonals. Half width is l5,
                    // and i6 is minus half the height. Both true means the point lies in the top
                    // wedge, both false the bottom, only the first the left, only the second the
                    // right.
                    boolean flag = l5 * k5 < i6 * j5;
                    boolean flag1 = l5 * k5 < -i6 * j5;
                    // A child is accepted only when the point sits in the wedge facing away from
                    // the travel direction. For example, a point in the top wedge needs i1 > 0 and
                    // a point in the left wedge needs l > 0.
                    if(flag && flag1 ? i1 > 0 : !flag && !flag1 ? i1 < 0 : flag && !flag1 ? l > 0 : l < 0)
                    {
                        int j6 = -j5;
                        int k6 = -k5;
                        int j2;
                        if((j2 = j6 * j6 + k6 * k6) != 0)
                        {
                            // The dot product of the offset with (l, i1) is divided by the squared
                            // length, so nearer children score higher. With direction (1, 0), an
                            // offset of (30, 0) scores 7680 / 900 = 8, while (10, 0) scores 2560 /
                            // 100 = 25.
                            int j7 = (j6 * l + k6 * i1 << 8) / j2;
                            // k1 carries the best score through the recursion. Only a strictly
                            // higher, non-negative score moves GameState.bestTarget.
                            if(j7 >= 0 && j7 > k1)
                            {
                                k1 = j7;
                                GameState.bestTarget = gameobject2.id;
                            }
                        }
                    }
                }
            }
        }

        return k1;
    }

    public static void applyState(int i, int j, boolean flag)
    {
        if(flag)
        {
            GameCore.orFlags(i, j);
            return;
        } else
        {
            PngEncoder.clearFlags(i, j);
            return;
        }
    }

    public static int findNearestChild(int i, int j, int k, int i1)
    {
        GameObject gameobject;
        // Node i must have a scroll array here. The search starts at 0x7fffffff, so -1 comes back
        // when there are no children.
        int k1 = (gameobject = GameState.nodes[GameLogic.resolveSlot(i)]).scroll[0] >> 8;
        int scrollY = gameobject.scroll[1] >> 8;
        long l = 0x7fffffffL;
        int j2 = -1;
        for(int l1 = 0; l1 < gameobject.childCount; l1++)
        {
            GameObject gameobject2;
            int i2 = (gameobject2 = GameState.nodes[GameLogic.resolveSlot(gameobject.children[l1])]).x + GameUtil.applyOverride(gameobject2.id, k1);
            int j1 = gameobject2.y + GameLogic.resolveValue(gameobject2.id, scrollY);
            // Anchor bits move the reference point: 1 to half width, 8 to full width, 2 to half
            // height, 0x20 to full height. Set bits add up.
            if((i1 & 1) != 0)
                i2 += gameobject2.width >> 1;
            if((i1 & 8) != 0)
                i2 += gameobject2.width;
            if((i1 & 2) != 0)
                j1 += gameobject2.height >> 1;
            if((i1 & 0x20) != 0)
                j1 += gameobject2.height;
            // Differences are widened to long so the squared distances cannot overflow int.
            long l2 = i2 - j;
            long l3 = j1 - k;
            long distance;
            if((distance = l2 * l2 + l3 * l3) < l)
            {
                l = distance;
                j2 = gameobject2.id;
            }
        }

        return j2;
    }

    public static int getAbsoluteY(int i, int j)
    {
        int parent;
        for(; i != -1; i = parent)
        {
            GameObject gameobject = GameState.nodes[GameLogic.resolveSlot(i)];
            int offset = 0;
            if(gameobject.parent != -1)
                offset = GameLogic.resolveValue(gameobject.id, GameLogic2.getSampleRight(gameobject.parent));
            parent = gameobject.parent;
            j = j + gameobject.y + offset;
        }
        return j;
    }

    public static void updateMotionFlags(GameObject gameobject)
    {
        int i = 0;
        int child = GameState.nodes[GameLogic.resolveSlot(gameobject.id)].childCount > 0 ? GameState.nodes[GameLogic.resolveSlot(gameobject.id)].children[0] : -1;
        while(i < GameState.nodes[GameLogic.resolveSlot(gameobject.id)].childCount)
        {
            updateMotionFlags(GameState.nodes[GameLogic.resolveSlot(child)]);
            int[] children = GameState.nodes[GameLogic.resolveSlot(gameobject.id)].children;
            i++;
            // The modulo keeps the read in range on the last pass, when i equals childCount. The
            // node is re-read on every pass.
            child = children[i % GameState.nodes[GameLogic.resolveSlot(gameobject.id)].childCount];
        }
        if(gameobject.scroll != null && gameobject.id >= 0)
        {
            // A node counts as moving when either speed is 128 or more, or when its layer is 3.
            boolean movingX = (GameEngine.getVelocityX(gameobject.id) < 0 ? -GameEngine.getVelocityX(gameobject.id) : GameEngine.getVelocityX(gameobject.id)) >= 128 || GameUtil.getLayer(gameobject.id) == 3;
            boolean movingY = (PngEncoder.getVelocityY(gameobject.id) < 0 ? -PngEncoder.getVelocityY(gameobject.id) : PngEncoder.getVelocityY(gameobject.id)) >= 128 || GameUtil.getLayer(gameobject.id) == 3;
            boolean moving = movingX || movingY;
            boolean wasMoving = (gameobject.state & 1) != 0;
            // notify once when the node comes to rest
            if(!moving && wasMoving)
                PngEncoder.notifyStopped(gameobject.id, 8388608);
            gameobject.state &= ~1;
            if(moving)
                gameobject.state |= 1;
        }
    }

    public static boolean stepScroll(int i)
    {
        // A back step from a position between whole units (low 10 bits non-zero) only snaps to the
        // current level's threshold.
        if(i == 4 && (GameState.scrollPos & 0x3ff) != 0 && !GameLogic2.isScrolling())
        {
            GameCore.startScroll(250, -(GameState.scrollPos - (GameState.thresholds[GameState.scrollLevel] << 10)));
            return true;
        }
        // Levels stay within 0..maxScrollLevel. Stepping past an end restores the level and
        // returns false.
        if(i == 2 && ++GameState.scrollLevel > GameState.maxScrollLevel)
        {
            GameState.scrollLevel = GameState.maxScrollLevel;
            return false;
        }
        if(i == 4 && --GameState.scrollLevel < 0)
        {
            GameState.scrollLevel = 0;
            return false;
        }
        // Positions carry 10 fraction bits, so threshold 30 is 30720.
        GameCore.startScroll(250, (GameState.thresholds[GameState.scrollLevel] << 10) - GameState.scrollPos);
        return true;
    }

    public static int indexOfChar(int i, char c)
    {
        // The run for i lies between charTable[i] and charTable[i + 1]. A missing character also
        // returns 0, the same as a match at the first position.
        for(int j = 0; j < GameState.charTable[3 + (i + 1 - 3)] - GameState.charTable[3 + (i - 3)]; j++)
        {
            if(GameState.charTable[4 + (GameState.charTable[3 + (i - 3)] + j)] == c)
                return j;
        }
        return 0;
    }

    public static int random()
    {
        if(GameState.random == null)
            GameState.random = new Random();
        // Clearing the sign bit keeps the result in 0..2^31 - 1, so the % used by callers is never
        // negative.
        return GameState.random.nextInt() & 0x7fffffff;
    }

    public static void clearBytes(byte[] data, int i)
    {
        int length = data.length;
        for(int j = 0; j < length; j++)
            data[j] = 0;
    }

    public static void renderHud(int _i, int i, int _j)
    {
        GameState.graphics.setColor(1455199);
        GameState.graphics.fillRect(i, 0, 176, 205);
        if(GameState.skipFrame)
            return;
        if((GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0) != 10)
        {
            GameLogic.drawTiles(59, 0, 0, 176, 27);
        } else
        if(GameState.countdown >= 0 && GameState.countdown < 125)
        {
            // The third argument is 125 - countdown, which grows from 0 to 125 as the countdown
            // falls from 125 to 0.
            GameLogic.drawTiles(59, 0, GameUtil.interpolate(-27, 0, 500 - GameState.countdown - 375, 125), 176, 27);
        }
        GameCore.setClip(0, 0, 176, 205);
        if((GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0) != 10)
            drawSprite(3, 7, 20, 20, 0);
        if((GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0) != 10)
            GameLogic.drawTiles(4, 12, 20, 152, 5);
        if((GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0) != 10)
            drawSprite(5, 164, 20, 20, 0);
        int j = 0;
        for(int k = 0; k < 50; k++)
            if(GameState.unlockFlags[k * 3] == 1)
                j++;

        // 50 world and level flags are scaled to a 160 pixel bar, so 25 unlocked gives 80.
        int progress = j * 160 / 50;
        GameState.graphics.setColor(65280);
        if((GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0) != 10)
            GameLogic.drawTiles(6, 8, 21, progress, 3);
    }

    /**
     * Draws one item by its kind ai[0]. Any j other than 0 draws nothing. Kinds 20481 and 20482 go
     * to drawLabelledIcon, and every path returns true.
     */
    public static boolean drawItem(int i, int ai[], int j, int x, int y, int width, int height)
    {
        int k2 = GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0;
        int l2 = ai[0];
        if(j != 0)
            return true;
        if(l2 == 5)
        {
            int itemHeight = height;
            int itemWidth = width;
            int itemY = y;
            int itemX = x;
            int k1 = GameUtil.getLayer(i);
            int action = GameCore.getArrayValue(i, 1);
            boolean wide = GameState.dataTable[741 + (action << 2)] == 5;
            boolean toggle = GameState.dataTable[741 + (action << 2)] == 4;
            int l4 = GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0;
            boolean flag3 = false;
            if(k1 == 2 || k1 == 1)
                flag3 = true;
            int sprite = GameCore.getArrayValue(i, 2);
            // An action 19 item with a sprite is skipped at one end of the level range: the last
            // level of the current world when its value 5 is positive, otherwise level 0.
            if(action != 19 || sprite == -1 || (GameCore.getArrayValue(i, 5) > 0 ? GameState.selectedLevel != GameUtil.getCount(GameState.currentWorld) - 1 : GameState.selectedLevel != 0))
            {
                if(sprite != -1)
                {
                    int spriteTransform = GameCore.getArrayValue(i, 5);
                    if(sprite >= 60 && sprite <= 80)
                    {
                        // Sprites 60..80 stand for worlds, four ids each, and are drawn as the
                        // world number. Sprite 68 is world 2 and shows "3".
                        int world = (sprite - 60) / 4;
                        GameState.graphics.setColor(16553241);
                        if(world == GameState.currentWorld)
                        {
                            GameState.graphics.setColor(16553241);
                            GameState.graphics.fillRect(itemX, itemY, itemWidth, 20);
                            GameState.graphics.setColor(4415641);
                        }
                        if(flag3)
                            GameState.graphics.setColor(16777215);
                        if(!isUnlocked(world, 0))
                            GameState.graphics.setColor(15286850);
                        int textWidth = GameUtil.measureText(0, (new StringBuffer()).append("").append(world + 1).toString());
                        int fontHeight = GameLogic2.getFontHeight(0);
                        GameUtil.drawText(0, (new StringBuffer()).append("").append(world + 1).toString(), itemX + (itemWidth - textWidth >> 1), itemY + (itemHeight - fontHeight >> 1), 20);
                    } else
                    {
                        drawSprite(sprite, itemX, itemY, 20, spriteTransform);
                        if(sprite == 1 && flag3)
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
                    if(l4 == 0)
                    {
                        int textWidth = GameUtil.measureText(0, GameCore.getName(i));
                        // In state 0 the box is right-aligned, with 14 pixels of padding on each
                        // side. itemX 0, itemWidth 176 and text width 60 give left 88 and width
                        // 88.
                        int left = itemX + itemWidth - textWidth - 14;
                        left -= 14;
                        textWidth += 28;
                        itemX = left;
                        itemWidth = textWidth;
                    }
                    // The font height cancels, so the text sits 5 pixels below itemY.
                    int textY = itemY + (GameLogic2.getFontHeight(0) + 10 - GameLogic2.getFontHeight(0) >> 1);
                    String s;
                    if((s = GameCore.getName(i)) != null && s.length() > 0)
                    {
                        GameUtil.measureText(0, s);
                        if(toggle)
                        {
                            if(GameUtil.measureText(0, GameState.strings[8]) >= GameUtil.measureText(0, GameState.strings[9]))
                                GameUtil.measureText(0, GameState.strings[8]);
                            else
                                GameUtil.measureText(0, GameState.strings[9]);
                        }
                        int fullWidth = itemWidth;
                        int buttonOffset = 0;
                        if(action == 20)
                        {
                            if(!isUnlocked(0, 2))
                            {
                                buttonOffset = 6;
                                flag3 = false;
                            }
                            // The highlight blinks on this item only while (0, 2) is unlocked, (0,
                            // 3) is not, and the hint has not yet timed out at elapsedB 2000.
                            // After that it stays dismissed.
                            if(isUnlocked(0, 2) && !isUnlocked(0, 3) && !GameState.hintDismissed)
                                if(GameState.elapsedB < 2000)
                                {
                                    if(GameState.blinkOn)
                                        flag3 = true;
                                } else
                                {
                                    GameState.hintDismissed = true;
                                }
                        }
                        GameEngine.drawButton(buttonOffset + 10107, itemX, itemY, itemWidth);
                        if(flag3)
                            GameEngine.drawButton(10110, itemX, itemY, itemWidth);
                        GameState.graphics.setColor(16777215);
                        if(flag3)
                            GameState.graphics.setColor(4415641);
                        int anchor = 20;
                        int textX;
                        if(l4 != 0 && l4 != 6)
                        {
                            textX = itemX;
                        } else
                        {
                            textX = itemX + (itemWidth >> 1) - 14;
                            anchor = 17;
                        }
                        if(toggle || wide)
                            textX -= fullWidth >> 1;
                        textX += 14;
                        GameUtil.drawText(0, s, textX, textY, anchor);
                        if(toggle)
                        {
                            int valueX = textX + (GameUtil.measureText(0, s) + 3);
                            GameUtil.drawText(0, GameState.settings[GameState.dataTable[741 + ((action << 2) + 1)]] == 1 ? GameState.strings[8] : GameState.strings[9], valueX, textY, 20);
                        }
                    }
                }
            }
        }
        if(l2 == 6)
        {
            int clipX = GameState.clipX;
            int clipY = GameState.clipY;
            int clipWidth = GameState.clipWidth;
            int clipHeight = GameState.clipHeight;
            if(!GameState.wasMovePressed)
                GameCore.setClip(clipX, clipY, clipWidth, 205 - clipY);
            GameLogic2.drawButton(i, x, y, width, height);
            GameCore.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if(l2 == 14)
            GameLogic2.drawButton(i, x, y, width, height);
        if(l2 == 15)
        {
            if((GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0) == 4)
            {
                GameEngine.drawPanelFrame(x, y, width, height);
                String s2 = GameCore.getName(i);
                GameState.graphics.setColor(16754963);
                GameUtil.drawText(0, s2, x + (width >> 1), y, 17);
            } else
            {
                GameEngine.drawPanelFrame(x, y, width, height - (GameLogic2.getFontHeight(0) + 10));
            }
        }
        if(l2 != 20481 && l2 != 20482)
        {
            if((l2 == 7 || l2 == 8) && (GameUtil.getQueueSize() == 0 || k2 != 9))
                GameLogic2.drawList(i, x, y, width, height);
            if(l2 == 9)
                GameEngine.drawIcons(i, x, y, width);
            if(l2 == 16)
                GameEngine.drawScrollList(i, x, y, width, height);
            if(l2 == 13)
            {
                String s3 = GameState.strings[89 + GameState.skillLevel];
                if(k2 == 9)
                    s3 = GameState.strings[93 + GameState.selectedLevel];
                int textX = x + width / 2;
                int textY = y + (height - GameLogic2.getFontHeight(0)) / 2;
                int k4 = GameUtil.getLayer(i);
                if(k2 == 9)
                {
                    GameEngine.drawButton(10107, x, y, width);
                    if(k4 == 2 || k4 == 1)
                        GameEngine.drawButton(10110, x, y, width);
                }
                GameState.graphics.setColor(16777215);
                if(GameState.highlightEnabled && k4 == 2 || k4 == 1)
                    GameState.graphics.setColor(4415641);
                GameUtil.drawText(0, s3, textX, textY, 17);
            }
            if(l2 == 10)
            {
                GameState.graphics.setColor(4496905);
                // The bar is at least 1 pixel high even when height is below 8.
                int barHeight = GameEngine.max(height >> 3, 1);
                GameState.graphics.fillRect(x, y + (height >> 1) - (height >> 4), width, barHeight);
                drawSprite(9, x + PngEncoder.defaultValue(i, 0), y + (height >> 1), 3, 0);
                return true;
            }
            if(l2 == 7427351 && (GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0) == 2)
                GameEngine.drawPanelFrame(x, y, width, height);
            if(l2 == 1)
                if(k2 != 0 && k2 != 6)
                {
                    if(k2 == 1)
                    {
                        if(!GameState.sceneFinished && GameState.sceneLoaded)
                            PngEncoder.drawScene();
                        else
                            GameLogic.drawBackground();
                        GameEngine.drawHud();
                        GameEngine.drawPanelFrame(0, 0, 176, 205);
                    } else
                    if(k2 == 9)
                    {
                        if(GameState.transitionTime > 0)
                        {
                            int offset = GameUtil.interpolate(0, 176, 1 - GameState.transitionTime, 1);
                            // Each page renders inside its own 176-pixel clip. Going to a lower
                            // world, the current page moves right and the next one enters from the
                            // left; otherwise the reverse. The full-screen clip is restored
                            // afterwards.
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
                    if(k2 != 8)
                    {
                        if(k2 == 10)
                        {
                            GameEngine.drawPanel();
                            if(GameState.countdown < 0 || GameState.countdown >= 250)
                                PngEncoder.drawHud();
                        } else
                        if(k2 == 2)
                        {
                            PngEncoder.drawScene();
                            GameUtil.clearPendingAction(17);
                        } else
                        {
                            GameLogic.drawBackground();
                            if(!isSentinel(GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0))
                                GameEngine.drawHud();
                        }
                    }
                } else
                {
                    GameLogic.drawBackground();
                }
            if(l2 == 16640 || l2 == 16896)
                GameEngine.drawLabel(i, x, y, width, height);
            if(l2 == 16384 && GameUtil.getLayer(i) != 4)
                GameEngine.drawProgressBar();
            if(l2 == 11)
            {
                if(GameLogic2.getSampleRight(GameState.appearGoodType) < -1 && (k2 != 2 || GameLogic2.getSampleRight(GameState.appearGoodType) < -11))
                    drawSprite(7, x + (width >> 1), y + height, 33, 0);
            } else
            if(l2 == 12)
                if(k2 == 1)
                {
                    if(GameLogic2.getSampleRight(GameState.appearGoodType) > GameLogic2.packSize(GameState.appearGoodType) - GameState.visibleRows)
                        drawSprite(7, x + (width >> 1), y, 17, 2);
                } else
                if(k2 == 2)
                {
                    if(GameLogic2.getSampleRight(GameState.appearGoodType) > GameLogic2.packSize(GameState.appearGoodType) - GameState.visibleRows)
                        drawSprite(7, x + (width >> 1), y, 17, 2);
                } else
                if(GameLogic2.getSampleRight(GameState.appearGoodType) > GameLogic2.packSize(GameState.appearGoodType) - GameState.visibleRows - GameEngine.getItemWidth(GameState.appearGoodType))
                    drawSprite(7, x + (width >> 1), y, 17, 2);
            return true;
        }
        GameUtil.drawLabelledIcon(i, l2, x, y, width, height);
        return true;
    }

    public static void loadResources(int k)
    {
        int i = 1;
        for(int j = 0; j <= 31; j++)
        {
            // Each requested bit is loaded once and then recorded in loadedFlags. Bits outside
            // 3..6 are only recorded. At j = 31, i is the sign bit, and the mask test still works.
            if((k & i) != 0 && (GameState.loadedFlags & i) == 0)
            {
                switch(j)
                {
                case 3:
                    GameState.recordCount = (GameState.records = GameEngine.readFully(0, 0, 740, null)).length / 5;
                    GameState.recordTemp = new short[5];
                    short aword0[] = new short[5];
                    int i1 = GameState.records.length;
                    // insertion sort of the five-value records by their first value
                    for(int j1 = 5; j1 < i1; j1 += 5)
                    {
                        short word0 = GameState.records[j1];
                        // The record is saved before the shifts overwrite its slot. The strict >
                        // keeps records with equal first values in their original order.
                        System.arraycopy(GameState.records, j1, aword0, 0, 5);
                        int k1;
                        for(k1 = j1; k1 > 0 && GameState.records[k1 - 5] > word0; k1 -= 5)
                        {
                            System.arraycopy(GameState.records, k1 - 5, GameState.records, k1, 5);
                        }
                        if(k1 != j1)
                            System.arraycopy(aword0, 0, GameState.records, k1, 5);
                    }

                    loadSection(2);
                    GameEngine.loadStrings(3);
                    break;

                case 4:
                    loadSection(3);
                    break;

                // Bit 5 loads section 5 and bit 6 loads section 4.
                case 5:
                    loadSection(5);
                    break;

                case 6:
                    loadSection(4);
                    break;

                default:
                    break;
                }
                GameState.loadedFlags |= i;
            }
            i <<= 1;
        }

    }

    public static void drawScreen(int i)
    {
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, 176, 205);
        if(GameState.overlayActive)
            GameLogic.addProgress(400 <= GameState.frameTime ? 400 : GameState.frameTime);
        GameLogic.refreshRoot();
        if(i == 4)
        {
            GameLogic2.drawItems(GameState.menuList, GameState.menuLeft, GameState.menuTop, GameState.scrollPos >> 10);
            PngEncoder.drawArrows(GameState.scrollPos > 0, GameState.lastLevel > 0 && GameState.scrollPos < GameState.thresholds[GameState.lastLevel - 1] << 10);
        }
        if(GameLogic2.clearSlots(i) == 1 || GameLogic2.clearSlots(i) == 4)
        {
            if(!isSentinel(GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0))
            {
                String s = GameState.strings[GameState.titleIndex];
                GameUtil.measureText(0, s);
                int fontHeight = GameLogic2.getFontHeight(0);
                int j1 = GameState.titleY - (fontHeight >> 3);
                GameState.graphics.setColor(16777215);
                GameLogic2.drawItems(GameState.menuList, GameState.menuLeft, GameState.menuTop, GameState.scrollPos >> 10);
                GameState.graphics.setColor(16754963);
                GameUtil.drawText(0, s, 88, j1, 33);
            } else
            {
                GameState.graphics.setColor(16777215);
                GameLogic2.drawItems(GameState.menuList, GameState.menuLeft, GameState.menuTop, GameState.scrollPos >> 10);
            }
            PngEncoder.drawArrows(GameState.scrollPos > 0, GameState.lastLevel > 0 && GameState.scrollPos < GameState.thresholds[GameState.lastLevel - 1] << 10);
        }
    }

    public static void setPendingValue(int i)
    {
        GameState.pendingValue = i;
    }

    public static void setCounter(int i)
    {
        // While the overlay is active nothing is stored. Otherwise the value goes to stateValues,
        // and states 0, 1, 2, 6 and 9 mirror it into their own counter.
        int j = GameState.hasCurrent && GameState.currentIndex >= 0 ? GameState.stateCodes[GameState.currentIndex] : 0;
        if(GameState.overlayActive)
            return;
        if(GameState.currentIndex >= 0)
            GameState.stateValues[GameState.currentIndex] = i;
        switch(j)
        {
        case 0:
            GameState.menuCounter = i;
            return;

        case 1:
            GameState.gameCounter = i;
            return;

        case 2:
            GameState.mapCounter = i;
            return;

        case 6:
            GameState.shopCounter = i;
            break;

        case 9:
            GameState.levelCounter = i;
            return;

        default:
            break;
        }
    }

    public static void handleKeys(int i, int j)
    {
        int dx = GameUtil.containsValue(i, 196614) ? -1 : GameUtil.containsValue(i, 196617) ? 1 : 0;
        int dy = GameUtil.containsValue(i, 196608) ? -1 : GameUtil.containsValue(i, 196611) ? 1 : 0;
        if(j == 1)
        {
            if(GameUtil.containsValue(i, 44))
            {
                GameLogic2.handleKeyCode(PngEncoder.peekScreen(), 0);
                return;
            }
            if(GameUtil.containsValue(i, 43))
            {
                GameLogic2.handleKeyCode(PngEncoder.peekScreen(), 1);
                return;
            }
            if(GameUtil.containsValue(i, 131087))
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
        if(j == 2 && (dx != 0 || dy != 0))
        {
            switch(PngEncoder.peekScreen())
            {
            case 4300:
                // Cursor moves are ignored while another slot is active, unless that slot's type
                // is 3. handleTouch applies the same gate.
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
                int cursorX = GameState.cursorPacked >> 16;
                short cursorY = (short)GameState.cursorPacked;
                boolean horizontal = direction >> 16 != 0;
                int count = GameEngine.countActive();
                // positions holds pairs: the type at l1, then the packed position at l1 + 1. Only
                // entries of the current cursorType that differ from the cursor's own spot are
                // considered.
                for(int l1 = 0; l1 < count << 1; l1 += 2)
                {
                    int px = GameState.positions[l1 + 1] >> 16;
                    short py = (short)GameState.positions[l1 + 1];
                    int ptype = GameState.positions[l1];
                    if((px != cursorX || py != cursorY) && ptype == GameState.cursorType)
                    {
                        int deltaX = -(cursorX - px);
                        int deltaY = -(cursorY - py);
                        int maxX;
                        int maxY;
                        if(horizontal)
                        {
                            maxX = 0x7fffffff;
                            maxY = 7;
                        } else
                        {
                            maxX = 7;
                            maxY = 0x7fffffff;
                        }
                        // Candidates must lie ahead (positive dot product) and inside a 45 degree
                        // cone around the axis of travel. Diagonal input counts as horizontal,
                        // because horizontal is set whenever dx is non-zero.
                        if(deltaX * (direction >> 16) + deltaY * (short)direction > 0 && (horizontal && GameUtil.abs(deltaY) <= GameUtil.abs(deltaX) || !horizontal && GameUtil.abs(deltaX) <= GameUtil.abs(deltaY)))
                        {
                            int distance = deltaX * deltaX + deltaY * deltaY;
                            // Candidates within 7 units of the axis are scored. Ones farther
                            // off-axis only compete as a fallback on squared distance, and the
                            // fallback is used only when nothing in the band scored.
                            if(GameUtil.abs(deltaX) <= maxX && GameUtil.abs(deltaY) <= maxY)
                            {
                                // The off-axis distance costs 2.25 per unit below 3 and 3.0 from 3
                                // up. Moving right, (+10, +2) scores 10 + 4 = 14 and (+6, +5)
                                // scores 6 + 15 = 21, so the first wins.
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
                                    bestIndex = l1;
                                }
                            } else
                            if(distance < bestDistance)
                            {
                                bestDistance = distance;
                                fallbackIndex = l1;
                            }
                        }
                    }
                }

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

    public static boolean isUnlocked(int i, int j)
    {
        if(i == 4 && j >= 10)
            return true;
        // Each world has ten levels, three entries apart: world 2, level 3 reads entry (2 * 10 +
        // 3) * 3 = 69. World 4 counts as unlocked from level 10 up without reading the table.
        if(GameState.unlockFlags[(i * 10 + j) * 3] == 1)
            return true;
        return false;
    }

    public static void onScreenAction(int i)
    {
        switch(i)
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

    public static void updateAnimations(boolean flag)
    {
        for(int i = 0; i < 9; i += 3)
            GameState.slides[i] = GameCore.computeSlide(GameState.slides[i], GameState.slides[i + 1], GameState.slides[i + 2] >> 16, (short)GameState.slides[i + 2]);

        for(int j = 0; j < 750; j += 25)
        {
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
                    // Each tick closes step/1024 of the remaining gap, which works out to a
                    // quarter plus 10240/longest. With longest 40960 the quotient is 8, step is
                    // 256 + 256 = 512, and the unit moves half way. Once longest is 13653 or less
                    // the quotient is at least 24, step reaches 1024 and the branch below snaps to
                    // the target instead. longest is above zero here, so the division cannot
                    // fault.
                    if((step = 256 + ((10240 << 5) / longest << 5)) < 1024)
                    {
                        // Both factors are shifted down by 5, so a remaining delta of 0..31 on one
                        // axis gives 0 and that axis does not move, while -31..-1 gives -1.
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
                // Arrival is checked after the move, so a unit that snapped this tick reports in
                // the same tick. Units with field 13 set to -1 get action 2 under their 1-based
                // id.
                if(GameState.units[j + 6] == GameState.units[j + 8] && GameState.units[j + 7] == GameState.units[j + 9] && GameState.units[j + 13] == -1)
                {
                    GameUtil.setStateAndAction(j / 25 + 1, 2);
                }
            }
        }

        PngEncoder.syncCamera();
    }

    public static int findIndexByType(int i)
    {
        for(int j = 0; j < 3; j++)
        {
            for(int k = 0; k < 4; k++)
                if(GameState.typeTable[(j << 2) + k] == i)
                    return j;

        }

        return -1;
    }

    // packs x in the high 16 bits and y in the low 16 bits
    public static int getPositionPacked(int i)
    {
        int j = GameState.tasks[i * 5 + 1];
        int k = 32;
        if(j == 4)
            k = 36;
        // x is 4 * column + 18. y is 4 * row + 53 plus half of k, where k is 36 for kind 4 and 32
        // otherwise. Column 10, row 5, kind 1 gives (58, 89).
        return (GameState.tasks[i * 5 + 2] << 2) + 8 + 10 << 16 & 0xffff0000 | (GameState.tasks[i * 5 + 3] << 2) - 8 + 61 + k / 2 & 0xffff;
    }

    public static int findUnitIndex(int i)
    {
        for(int j = 1; j <= 30; j++)
        {
            int k = GameState.units[(j - 1) * 25 + 18];
            int l = GameState.units[(j - 1) * 25];
            if(k == i && l == 2)
                return j;
        }

        return -1;
    }

    public static int getValueAt(int i)
    {
        if(i < 0)
            return -1;
        else
            return GameState.tasks[i * 5 + 4];
    }

    public static void addEffect(int color, int sprite, int kind, int x, int y, int lifetime, int mode)
    {
        int slot = -1;
        // Ten 8-int effect slots. A slot is free once field 5 is 0 or less, and with no free slot
        // the effect is dropped.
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
            // Each new effect is delayed 800 more than the previous one.
            GameState.effects[(slot << 3) + 7] = GameState.effectDelay;
            GameState.effectDelay += 800;
        }
    }

    /**
     * Takes the first unit slot with field 0 equal to 0, clears its 25 fields and fills them. It
     * returns the 1-based id, or -1 when all 30 are in use.
     */
    public static int spawnUnit(int i, int j, int k)
    {
        for(int slot = 0; slot < 750; slot += 25)
        {
            if(GameState.units[slot] != 0)
                continue;
            for(int n = 0; n < 25; n++)
                GameState.units[slot + n] = 0;

            GameState.units[slot] = i;
            GameState.units[slot + 12] = 100;
            if(i == 1 || i == 3 || i == 4)
            {
                int percent = 0;
                // Skill levels 0..2 keep the full 100. Any other skill level leaves percent at 0,
                // so field 12 ends at 0.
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
                if(i == 3 && GameState.activeWorld == 0 && GameState.activeLevel == 6 || i == 4 && GameState.activeWorld == 3 && GameState.activeLevel == 7)
                    percent = percent * 15 / 10;
                GameState.units[slot + 12] = GameState.units[slot + 12] * percent / 100;
            }
            GameState.units[slot + 14] = GameUtil.lookupIndex(i);
            GameState.units[slot + 15] = 99999;
            GameState.units[slot + 19] = k;
            GameState.units[slot + 20] = j;
            GameState.units[slot + 18] = -1;
            GameState.units[slot + 1] = 2;
            GameState.units[slot + 22] = 0;
            GameState.units[slot + 24] = 0;
            if(i == 2)
            {
                if(j >= 0 && k > 0)
                {
                    // members of a group share the unit type of its first member
                    int leader = -1;
                    for(int n = 1; n <= 30; n++)
                        if(GameState.units[(n - 1) * 25 + 20] == j && GameState.units[(n - 1) * 25 + 19] == 0)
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
                GameState.units[slot + 14] = GameUtil.lookupIndex(GameState.units[slot + 23]);
                GameState.units[slot + 15] = GameLogic.getScaledValue(GameState.units[slot + 23]);
            } else
            {
                GameState.units[slot + 23] = -1;
            }
            switch(i)
            {
            case 1:
                GameState.units[slot + 2] = 0;
                break;

            case 2:
                int seed;
                if(j >= 0)
                    seed = j;
                else
                    seed = random() % 10;
                // parity is |k + seed| % 2. seed is the group j, or a random 0..9 when j is
                // negative.
                int parity = GameUtil.abs(k + seed) % 2;
                int base = -2;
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
                if((frame = base + parity) == 3)
                    frame = 1;
                if(frame == 5)
                    frame = 1;
                if(frame == 11)
                    frame = 1;
                // The checks run in order, so a 1 left by the earlier lines becomes 2 here. With
                // base 1 the frame is always 2. With base -2 it stays -2 or -1, depending on
                // parity.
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
            GameLogic2.setUnitState(id = 1 + slot / 25, 0);
            // Type 2 units start at spawnX, spawnY. Others start at homeX + 4 * k on homeY.
            // Coordinates go to setSpriteCoords shifted left by 10.
            int position = i == 2 ? GameState.spawnX << 16 & 0xffff0000 | GameState.spawnY & 0xffff : GameState.homeX + k * 4 << 16 & 0xffff0000 | GameState.homeY & 0xffff;
            GameLogic.setSpriteCoords(id, position >> 16 << 10, (short)position << 10);
            return id;
        }

        return -1;
    }

    public static void updateNode(int i, int j)
    {
        int k;
        if((k = GameState.units[(i - 1) * 25 + 20]) < 0)
            return;
        // Applies j to every unit in the same group and to unit i. A unit with a negative group
        // gets nothing, not even itself.
        for(int l = 1; l <= 30; l++)
            if(GameState.units[(l - 1) * 25 + 20] == k || i == l)
                GameUtil.setStateAndAction(l, j);

    }

    public static int findFreeSlotForEvent(int i)
    {
        int j;
        if((j = GameLogic.findSlot(i, 0)) >= 0 && PngEncoder.getType(j) == 13)
            return j;
        return -1;
    }

    public static void assignTask(int i, int j)
    {
        GameLogic.releaseSlot(GameLogic.categoryOf(j));
        // The assignment is refused when j is 25 or 26 with positive capacity but no item, or when
        // j is 39 or 40 with no item. releaseSlot has already run either way.
        if((j != 25 && j != 26 || GameEngine.getCapacity(j) <= 0 || GameCore.getSlotItem(j) >= 1) && (j != 39 && j != 40 || GameCore.getSlotItem(j) >= 1))
        {
            // At difficulty 4 or more, j == 20 sets action 2 but continues, so the action 16 below
            // replaces it.
            if(j == 20 && GameState.difficulty >= 4)
                GameUtil.setStateAndAction(i, 2);
            if(j == 123 && GameCore.getSlotItem(123) >= GameEngine.getCapacity(123))
            {
                GameUtil.setStateAndAction(i, 2);
                return;
            }
            if(j == 28 && GameState.difficulty <= 0)
            {
                GameUtil.setStateAndAction(i, 2);
                return;
            }
            short word0 = GameState.buildings[j * 17 + 8];
            GameUtil.setStateAndAction(i, 16);
            GameState.units[(i - 1) * 25 + 17] = word0;
            GameState.units[(i - 1) * 25 + 16] = j;
            if(j == 20)
            {
                GameLogic2.setUnitState(i, 25);
                GameState.units[(i - 1) * 25 + 17] = word0;
            } else
            if(j == 35)
            {
                GameLogic2.setUnitState(i, 73);
            } else
            {
                short word1 = GameState.buildings[j * 17 + 6];
                short word2;
                // Building fields 6 and 7 pick the unit state: field 7 above 5 gives 12, field 6
                // of at least 2 with field 7 above 3 gives 13, and anything else gives 11.
                if((word2 = GameState.buildings[j * 17 + 7]) > 5)
                    GameLogic2.setUnitState(i, 12);
                else
                if(word1 >= 2 && word2 > 3)
                    GameLogic2.setUnitState(i, 13);
                else
                    GameLogic2.setUnitState(i, 11);
            }
        } else
        {
            PngEncoder.tryAdvance();
            GameUtil.setStateAndAction(i, 2);
        }
    }

    public static int distanceCost(int i, int j)
    {
        // Manhattan distance times 10: 3 columns and 4 rows away gives 70.
        return (GameUtil.abs(GameState.targetX - i) + GameUtil.abs(GameState.targetY - j)) * 10;
    }

    private static boolean isInPanel(int i, int j)
    {
        return GameCore.containsPoint(i, j, GameState.panelX, GameState.panelY, 84, 120);
    }

    public static void spawnWave(int i, int j)
    {
        int size = i;
        for(int k = 0; k < 6; k++)
            GameState.candidates[k] = -1;

        int found = 0;
        for(byte byte1 = 0; byte1 < GameState.taskDefs.length / 3; byte1++)
            if(GameState.tasks[byte1 * 5 + 1] == size && GameState.tasks[byte1 * 5] == 0)
                GameState.candidates[found++] = byte1;

        byte task;
        // Free tasks (field 0 equal to 0) whose field 1 equals the wave size exactly are
        // preferred. Only when none exist is any free task of at least that size taken.
        if(found > 0)
            task = GameState.candidates[random() % found];
        else
        {
            for(byte byte2 = 0; byte2 < GameState.taskDefs.length / 3; byte2++)
                if(GameState.tasks[byte2 * 5 + 1] >= size && GameState.tasks[byte2 * 5] == 0)
                    GameState.candidates[found++] = byte2;

            task = found > 0 ? GameState.candidates[random() % found] : (byte)-1;
        }
        if(task != -1)
        {
            GameUtil.setTaskDone(task, 1);
            GameState.tasks[task * 5 + 4] = i;
        }
        int l = GameState.waveCounter++;
        for(int i1 = 0; i1 < i; i1++)
        {
            int l1 = GameLogic2.createUnit(l, i1);
            GameState.spawnedCount++;
            if(task == -1)
            {
                // Without a task each member is created and removed at once, but it still counts
                // in spawnedCount.
                PngEncoder.removeObject(l1);
            } else
            {
                int k1 = GameState.tasks[task * 5 + 2];
                int j2 = GameState.tasks[task * 5 + 3] + 4;
                if(GameState.tasks[task * 5 + 1] == 4)
                    j2++;
                if(i1 != -1)
                {
                    // Members alternate between one column left of the task and nine to the right,
                    // and each pair moves up two rows. For a task at (10, 5) of kind 1, j2 is 9,
                    // and members 0..3 go to (9, 9), (19, 9), (9, 7) and (19, 7).
                    if(i1 % 2 == 0)
                        k1--;
                    else
                        k1 += 9;
                    j2 -= i1 / 2 << 1;
                }
                int packed = k1 << 16 & 0xffff0000 | j2 & 0xffff;
                int fromX = GameState.units[(l1 - 1) * 25 + 6] >> 10;
                int fromY = GameState.units[(l1 - 1) * 25 + 7] >> 10;
                int toX = packed >> 16;
                short toY = (short)packed;
                GameLogic2.resetPath(l1);
                if(GameLogic2.findPath(l1, fromX, fromY, toX, toY, 0))
                {
                    GameUtil.setStateAndAction(l1, 7);
                    GameState.units[(l1 - 1) * 25 + 18] = task;
                }
                // Field 1 is set whether or not a path was found. Field 17 staggers members by 250
                // each.
                GameState.units[(l1 - 1) * 25 + 1] = 29;
                GameState.units[(l1 - 1) * 25 + 17] = i1 * 250;
            }
        }

    }

    public static void drawStatusText()
    {
        if(GameState.messageTimer > 0)
        {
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

    public static void setZoomLevel(int i)
    {
        // zoom is i - 90112, kept in 0..65536. An input of 100000 gives 9888.
        if((GameState.zoom = i - 90112) > 65536)
            GameState.zoom = 65536;
        if(GameState.zoom < 0)
            GameState.zoom = 0;
    }

    public static void handleTouch()
    {
        if(GameState.messageTimer <= 1850)
            GameState.messageTimer = GameState.messageTimer <= 150 ? GameState.messageTimer : 150;
        if(GameState.warningTimer <= 1850)
            GameState.warningTimer = GameState.warningTimer <= 150 ? GameState.warningTimer : 150;
        if(GameState.activeSlot != GameState.lastSlot && GameState.slots[GameState.activeSlot].type != 3)
            return;
        // Cursor units are 4 pixels. x is shifted by the scroll, and y gets 61 added because the
        // play area starts 61 pixels down.
        int touchX = (GameState.cursorPacked >> 16 << 2) - GameState.scrollX;
        int touchY = ((short)GameState.cursorPacked << 2) + 61;
        if(GameState.touchTicks < 10)
            return;
        // A touch in the top-left 22 by 22 corner acts as key code 1, the same as key 43 in
        // handleKeys.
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
            // A touch outside the panel that no stage handled closes the dialog.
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
            // The options are centred on menuAnchorX. Three options start 45 pixels left of it.
            // Each hit box is 30 by 30, starting 6 pixels up and left of the option, and negative
            // entries are skipped without taking space.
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
                int menuWidth = (GameCore.countActive() + 2) * 30;
                if(!GameCore.containsPoint(touchX, touchY, GameState.menuAnchorX - (menuWidth >> 1), GameState.menuAnchorY - 72 - 7, menuWidth, 72))
                    GameUtil.restoreState();
            }
            return;
        }
        if(GameState.inventoryOpen)
        {
            boolean hit = false;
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
        // From here on, touches in the top 61 pixels are ignored.
        if(touchY - 61 < 0)
            return;
        if(GameState.turnPending)
        {
            GameLogic.processTurn();
            return;
        }
        if(GameCore.containsPoint(touchX, touchY, 8, 186, GameState.inventoryColumns * 12, 19) && GameState.inventorySize > 0)
        {
            GameState.inventoryOpen = true;
            // The shift applies to the whole difference, which centres the panel. Four columns
            // give (176 - 132) >> 1 = 22.
            GameState.inventoryX = 176 - (GameState.inventoryColumns * 22 + 44) >> 1;
            GameState.inventoryY = 76;
            GameState.cursorType = 4;
            GameLogic2.onPanelOpened();
            GameLogic.updateSelection();
            return;
        }
        int worldX = touchX + GameState.scrollX;
        int worldY = touchY;
        int cellX = worldX / 4;
        int cellY = (worldY - 61) / 4;
        int hitTarget;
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
            if(GameLogic2.tryMove(entrance >> 16, (short)entrance, false))
            {
                GameState.units[(GameState.playerUnit - 1) * 25 + 18] = match;
                GameLogic2.setUnitState(GameState.playerUnit, 15);
            }
            return;
        }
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

    public static boolean hasStock(int i)
    {
        if(GameState.stock[i] > 0)
            return true;
        return false;
    }

    public static void incrementDifficulty()
    {
        if(GameState.difficulty < 4)
            GameState.difficulty++;
    }

    private static int findTileUnder(int i, int j)
    {
        for(int k = 0; k < GameState.buildingCount; k++)
        {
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
            // Some building types get padded hit boxes: 123 extends 16 pixels left, 74 and 78
            // extend 4 up, 101 and 102 start 4 lower. Cells are converted to pixels by << 2, and
            // buildings with width field 0 are never hit.
            if(GameLogic.hasFlag(k) && GameState.buildings[k * 17 + 12] > 0 && GameCore.isInsideRect(i << 2, j << 2, (GameState.buildings[k * 17 + 4] << 2) - padX, (GameState.buildings[k * 17 + 5] << 2) - padY, GameState.buildings[k * 17 + 12] + padX, GameState.buildings[k * 17 + 13]))
                return GameState.buildings[k * 17 + 4] + GameState.buildings[k * 17 + 6] << 16 & 0xffff0000 | GameState.buildings[k * 17 + 5] + GameState.buildings[k * 17 + 7] & 0xffff;
        }

        return -1;
    }

    public static int getCenterPacked(int i)
    {
        if(GameLogic.hasFlag(i))
            return GameState.buildings[i * 17 + 4] + GameState.buildings[i * 17 + 6] << 16 & 0xffff0000 | GameState.buildings[i * 17 + 5] + GameState.buildings[i * 17 + 7] & 0xffff;
        else
            return -1;
    }

    public static int findPosition(int i)
    {
        int j = GameCore.getSlotItemKey(i);
        for(int k = 0; k < GameState.buildingCount; k++)
            if(GameState.buildings[k * 17] == j)
                return GameState.buildings[k * 17 + 4] << 16 & 0xffff0000 | GameState.buildings[k * 17 + 5] & 0xffff;

        return -1;
    }

    public static int getCenterOf(int i)
    {
        int j = GameCore.getSlotItemKey(i);
        for(int m = 0; m < GameState.buildingCount; m++)
            if(GameState.buildings[m * 17] == j)
            {
                // Half the pixel size, in 4-pixel cells. A width of 40 gives 20 / 4 = 5 cells
                // right of the building's cell.
                int k = (GameState.buildings[m * 17 + 12] >> 1) / 4;
                int l = (GameState.buildings[m * 17 + 13] >> 1) / 4;
                return GameState.buildings[m * 17 + 4] + k << 16 & 0xffff0000 | GameState.buildings[m * 17 + 5] + l & 0xffff;
            }

        return -1;
    }

    public static void drawProgress()
    {
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, 176, 205);
        // The pattern repeats every 1650: 0 to 10 dots, one per 150, spaced 11 pixels apart from x
        // 38. Time 800 shows 5 dots.
        int j = GameState.time % 1650 / 150;
        int i = 38;
        for(int k = 0; k < j; k++)
        {
            GameState.graphics.setColor(3394611);
            GameState.graphics.fillRect(i - 2, 100, 4, 4);
            i += 11;
        }

    }

    /**
     * Moves the slider by i stops, but only while no change is pending (dragPending ==
     * dragCurrent). Resetting dragSum to 0 lets updateState commit the move on its next tick.
     */
    public static void shiftSlider(int i)
    {
        int k;
        if((k = GameLogic.clamp(GameState.dragPending + i, 0, 8)) != GameState.dragPending && GameState.dragPending == GameState.dragCurrent)
        {
            GameState.dragSum = 0;
            GameState.dragPending = k;
            int offset = k * GameState.dragScale;
            GameUtil.setClampedX(GameState.dragSlot, -offset, 0);
        }
    }

    public static void handlePress(int i)
    {
        if(GameState.overlayActive)
        {
            if(i == 1)
            {
                GameState.confirmed = true;
                GameUtil.runAction(9, 1);
            } else
            if(i == 2)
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

    public static void initGame()
    {
        for(int i = 0; i < 250; i++)
            GameCore.clearEntry(GameState.nodes[i]);

        GameState.freeCount = 0;
        // Filled from 249 down, so the last entry is slot 0.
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
        GameObject gameobject;
        (gameobject = GameUtil.allocateNode(0, -1)).id = 0;
        gameobject.y = 0;
        gameobject.x = 0;
        gameobject.width = 176;
        gameobject.height = 205;
        applyState(0, 1024, true);
        GameLogic.setLabel(0, "ROOT");
        // lockDepth is held at 1 only for the clearCaches call.
        GameState.lockDepth = 1;
        GameEngine.clearCaches(-1);
        GameState.lockDepth = 0;
        // Clearing the selection first stops setSelected from resetting a node that initGame has
        // just cleared.
        GameState.selectedNode = -1;
        setSelected(0);
        GameCore.switchMode(1);
        GameState.focusIndex = 0;
        GameState.focusTarget = -1;
        GameState.scrollOffset = 0;
    }

}
