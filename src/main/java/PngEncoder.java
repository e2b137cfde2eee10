import javax.microedition.midlet.MIDlet;

/**
 * PngEncoder builds a complete indexed-colour PNG in one pass from GameState buffers, using only
 * stored deflate blocks so no compressor is needed.
 */
public class PngEncoder {

    /**
     * Encodes a gridWidth × gridHeight image from pixelData, one palette index byte per pixel,
     * starting at n (width and height swap when transposed). Returns n moved past the width ×
     * height bytes it read, so frames can be encoded back to back.
     */
    public static int encodeImage(int n) {
        // Output length restarts at zero; every chunk written below is appended from here.
        GameState.dataOffset = 0;
        // The eight signature bytes must come before every chunk.
        GameWorld.appendBytes(new byte[] { 
            -119, 80, 78, 71, 13, 10, 26, 10
        }, 8);
        // When transposed, the stored grid is read with width and height swapped, so i is the
        // output width and i1 the output height.
        int i = GameState.transposed ? GameState.gridHeight : GameState.gridWidth, i1 = GameState.transposed ? GameState.gridWidth : GameState.gridHeight, j = GameState.paletteIndex;
        // The header body is built in outBuffer: width big-endian at 0, height at 4, then five
        // single bytes, 13 bytes in all.
        GameUtil.writeIntBigEndian(0, i);
        GameUtil.writeIntBigEndian(4, i1);
        // Bit depth 8 with colour type 3 gives one palette index per byte. The compression, filter
        // and interlace bytes must all be zero for a standard decoder.
        GameState.outBuffer[8] = 8;
        GameState.outBuffer[9] = 3;
        GameState.outBuffer[10] = 0;
        GameState.outBuffer[11] = 0;
        GameState.outBuffer[12] = 0;
        GameLogic2.writeChunk(GameState.pngHeader, 13);
        // Palette entries are 16-bit 5-6-5 colours expanded to 8 bits per channel. Entry l goes to
        // bytes l*3 .. l*3+2, and the loop never writes the three bytes of entry 0.
        for (int l = 1; l < GameState.palettes[j].length; l++) {
            short word0 = GameState.palettes[j][l];
            // Copying the top bits into the low bits spreads the range over 0..255: red 31 gives
            // (31 << 3) + (31 >> 2) = 248 + 7 = 255, and 0 stays 0.
            int k2 = word0 >> 11 & 0x1f;
            GameState.outBuffer[l * 3] = (byte)((k2 << 3) + (k2 >> 2));
            int i3 = word0 >> 5 & 0x3f;
            // Green has six bits, so it shifts by 2 and refills from its top 2 bits: 63 gives 252
            // + 3 = 255.
            GameState.outBuffer[l * 3 + 1] = (byte)((i3 << 2) + (i3 >> 4));
            int k3 = word0 & 0x1f;
            GameState.outBuffer[l * 3 + 2] = (byte)((k3 << 3) + (k3 >> 2));
        }

        GameLogic2.writeChunk(GameState.paletteChunk, GameState.palettes[j].length * 3);
        // A one-byte transparency chunk covers only palette entry 0; all later entries stay
        // opaque.
        GameLogic2.writeChunk(GameState.trnsChunk, 1);
        // frameOffset records where this frame starts in pixelData relative to baseOffset;
        // mirrorCopy uses it as its destination and source start.
        GameState.frameOffset = n - GameState.baseOffset;
        // Two-byte zlib header. The stored blocks and the Adler-32 trailer after it form one zlib
        // stream, split across several chunkOut chunks.
        GameState.outBuffer[0] = 120;
        GameState.outBuffer[1] = -38;
        GameLogic2.writeChunk(GameState.chunkOut, 2);
        // i1j and j1j are the two Adler-32 sums, starting at 1 and 0. j2 counts the raw bytes
        // left: one filter byte plus i pixels per row, so a 10 × 20 image gives 11 × 20 = 220
        // bytes in a single block.
        int i1j = 1, j1j = 0, j2 = (i + 1) * i1, column = 0;
        // image data is written as stored deflate blocks of at most 4087 bytes
        do {
            // Each block holds at most 4087 bytes after a 5-byte header, so outBuffer must hold at
            // least 4092 bytes.
            int blockLength = j2;
            if (j2 > 4087)
                blockLength = 4087;
            j2 -= blockLength;
            // column keeps counting across blocks, so a row can start in one block and end in the
            // next. The filter byte still falls on every multiple of i + 1.
            for (int k1j = 0; k1j < blockLength; k1j++) {
                int l1 = 0;
                // every row starts with a zero filter byte
                if (column % (i + 1) != 0)
                    l1 = GameState.pixelData[n++];
                column++;
                GameState.outBuffer[k1j + 5] = (byte)l1;
                // Java bytes are signed; the checksum needs the unsigned value 0..255.
                if (l1 < 0)
                    l1 += 256;
                i1j += l1;
                j1j += i1j;
                // Reducing modulo 65521 after every byte keeps both sums far below int overflow.
                i1j %= 65521;
                j1j %= 65521;
            }

            // The first header byte is 1 only on the last block, marking it final; 0 marks a
            // stored block with more to follow.
            if (j2 == 0)
                GameState.outBuffer[0] = 1;
            else
                GameState.outBuffer[0] = 0;
            // The length goes little-endian, followed by its ones' complement. For example, 4087
            // gives 0xF7 0x0F, then 0x08 0xF0.
            GameState.outBuffer[1] = (byte)blockLength;
            GameState.outBuffer[2] = (byte)(blockLength >>> 8);
            GameState.outBuffer[3] = (byte)(65535 - blockLength);
            GameState.outBuffer[4] = (byte)((65535 - blockLength) >>> 8);
            // Each block is written as its own chunk of header plus payload.
            GameLogic2.writeChunk(GameState.chunkOut, blockLength + 5);
        } while (j2 > 0);

        // After the last block comes the checksum, big-endian, with the second sum in the upper
        // half.
        GameUtil.writeIntBigEndian(0, (j1j << 16) + i1j);
        GameLogic2.writeChunk(GameState.chunkOut, 4);
        // The end chunk has an empty body and closes the file.
        GameLogic2.writeChunk(GameState.endChunk, 0);
        // savedOffset keeps the total encoded length.
        GameState.savedOffset = GameState.dataOffset;
        return n;
    }

    /**
     * Copies one width × height frame from mirrorSource into pixelData at baseOffset +
     * frameOffset. It flips left-right when flag is set and top-bottom when flag1 is set; the
     * source is always read forward from frameOffset.
     */
    public static void mirrorCopy(boolean flag, boolean flag1) {
        // The copy uses gridWidth × gridHeight as stored, so the result is never transposed.
        GameState.transposed = false;
        int i = GameState.baseOffset + GameState.frameOffset, j = GameState.frameOffset, k = 1, l = 0;
        if (flag) {
            // A horizontal flip starts at the row's last pixel and walks backwards. After a row
            // the index sits just before the row, so adding 2 × width reaches the next row's last
            // pixel (width 4: 3, 2, 1, 0, then -1 + 8 = 7).
            i += GameState.gridWidth - 1;
            k = -1;
            if (!flag1)
                l = GameState.gridWidth << 1;
        }
        // With both flags the walk runs backwards from the very last pixel and l stays 0, because
        // the end of each reversed row is already the end of the row above.
        if (flag1) {
            // A vertical flip starts on the last row. Walking forward ends one width past it, so
            // subtracting 2 × width returns to the start of the row above.
            i += GameState.gridWidth * (GameState.gridHeight - 1);
            if (!flag)
                l = -GameState.gridWidth << 1;
        }
        for (int i1 = 0; i1 < GameState.gridHeight; i1++) {
            for (int j1 = 0; j1 < GameState.gridWidth; j1++) {
                GameState.pixelData[i] = GameState.mirrorSource[j];
                i += k;
                j++;
            }

            i += l;
        }

    }

    /**
     * Searches the entryCodes list that starts at gameData[basePtr + 46] and ends with 15. Returns
     * the index just after a match, the terminator's index when nothing matches, and the list
     * start when value is 0.
     */
    public static int lookupEntry(int basePtr, int value) {
        int idx = GameState.gameData[basePtr + 46];
        if (value != 0) {
            int b;
            while ((b = GameState.entryCodes[idx]) != 15) {
                idx++;
                if (b == value)
                    return idx;
            }
        }
        return idx;
    }

    /**
     * Close errors are ignored and the reference is cleared either way, so a second call does
     * nothing.
     */
    public static void closeStream() {
        if (GameState.stream != null) {
            try {
                GameState.stream.close();
            } catch (Exception _ex) {
            }
            GameState.stream = null;
        }
    }

    /**
     * Rebuilds the screen stack from empty. While loading, it only reloads strings and leaves the
     * stack untouched.
     */
    public static void resetState() {
        if (GameState.isLoading) {
            GameEngine.loadStrings(1);
            return;
        }
        GameState.interrupted = false;
        // With the stack empty, the first pushScreen below sends no leave event, since it only
        // does so when a screen is on top.
        GameState.screenTop = -1;
        // With a menu, only one screen is pushed: the pending one if set (then cleared), else
        // screen 2.
        if (GameState.hasMenu) {
            if (GameState.pendingScreen != -1) {
                pushScreen(GameState.pendingScreen);
                GameState.pendingScreen = -1;
                return;
            }
            pushScreen(2);
            return;
        }
        GameWorld.loadSection(1);
        GameEngine.loadStrings(2);
        // This block runs once, since gameRunning is set at its end.
        if (!GameState.gameRunning) {
            try {
                String s;
                // A missing or empty X-Mrg-GMG-URL property sets gameData[787] to 2, and so does
                // any exception while reading it.
                if ((s = ((MIDlet) GameState.midlet).getAppProperty("X-Mrg-GMG-URL")) == null || s.equals(""))
                    GameState.gameData[787] = 2;
            } catch (Exception q) {
                GameState.gameData[787] = 2;
            }
            // Picks a random position in the list at gameData[729] and inserts entry 11 there.
            int variant = GameWorld.randomBetween(0, 1);
            short base = GameState.gameData[729];
            short count = GameState.gameData[669 + (base + 4 + variant)];
            int position = GameWorld.randomBetween(0, count);
            short list = GameState.gameData[729];
            // insert entry 11 at the chosen position, shifting the rest back
            for (int k = GameState.gameData[669 + (list + 2)] - 1; k > position; k--)
                GameState.gameData[669 + (list + k + 3)] = GameState.gameData[669 + (list + k + 2)];
            // The list keeps its length: the shift runs down from count - 1, so the old last entry
            // is dropped to make room.
            GameState.gameData[669 + (list + position + 3)] = (short) 11;
            // These defaults are set before gameRunning turns true, so later calls leave them
            // alone.
            if (!GameState.gameRunning) {
                GameLogic2.endTurn();
                GameState.lastMenuItem = -1;
                GameState.lastOptionItem = -1;
                GameState.listScroll = 0;
                GameState.activeButton = -1;
                GameState.scrollEnabled = false;
                GameState.menuState = 0;
                GameState.gameStarted = false;
                GameState.imagesLoaded = false;
                GameState.autoStart = false;
                GameState.soundSetting = 1;
                GameState.speedSetting = 6;
                GameState.languageSetting = -1;
                GameState.frameDelay = 25;
                GameState.difficultySetting = 2;
                GameState.gameRunning = true;
            }
        }
        // Screen 0 always sits at the bottom of the stack. A queued nextScreen is pushed over it
        // and then cleared.
        pushScreen(0);
        if (GameState.nextScreen != -1) {
            pushScreen(GameState.nextScreen);
            GameState.nextScreen = -1;
        }
    }

    /**
     * Screen event hook. i is the screen and n the event kind: 0 when loadStage loads a screen, 1
     * just before pushScreen covers it. j is never read.
     */
    public static void dispatchEvent(int i, int n, int j) {
        if (n == 0) {
            // Once worldCompleted is set, redrawRequested stays set; this line can only turn it
            // on.
            GameState.redrawRequested = GameState.worldCompleted || GameState.redrawRequested;
            // selectionReset is consumed here, so a request to clear the selection applies to one
            // load only.
            boolean clearSelection = GameState.selectionReset;
            GameState.selectionReset = false;
            if (GameState.waitingForResult && GameState.pendingResult == -1)
                GameState.waitingForResult = false;
            // On screen 0 with options[2] set to 1, the first load goes straight to screen 9
            // instead of building screen 0. resumeOnStart is cleared either way, so this happens
            // once.
            if (i == 0 && GameState.resumeOnStart) {
                if (GameState.options[2] == 1) {
                    int s = (GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0;
                    if (!(s == 9))
                        pushScreen(9);
                    GameState.resumeOnStart = false;
                    return;
                }
                GameState.resumeOnStart = false;
            }
            if (i == 0) {
                GameState.lastMenuItem = -1;
                GameState.lastOptionItem = -1;
            }
            if (i == 0) {
                GameState.gameData[755] = 0;
                GameState.gameData[815] = 0;
            }
            if (i == 9) {
                // autoStart goes straight into play at world 0, level 0, without building screen
                // 9.
                if (GameState.autoStart) {
                    GameState.autoStart = false;
                    GameState.worldIndex = 0;
                    GameState.levelIndex = 0;
                    GameUtil.triggerEvent(4300);
                    return;
                }
                if (clearSelection) {
                    GameState.selectedLevel = 0;
                    GameState.selectedWorld = 0;
                    GameState.selectedLevel = -1;
                }
                if (GameState.worldFinished && !GameState.levelFinished && GameState.worldCompleted)
                    GameState.worldCompleted = false;
                // If imagesLoaded is set, switchScreen(10) already loaded the item images, so they
                // are not loaded again and the flag is consumed.
                if (!GameState.imagesLoaded) {
                    GameLogic2.loadItemImages();
                } else {
                    GameState.imagesLoaded = false;
                }
                GameState.gameData[839] = 2;
                GameState.gameData[843] = 2;
                GameState.menuState = 0;
            }
            // Every load event that reaches here rebuilds the node tree through switchScreen.
            switchScreen(i);
            return;
        }
        if (n == 1) {
            // Leaving any screen resets the current index; leaving screen 6 also saves progress.
            GameEngine.setCurrentIndex(0, true);
            if (i == 6) {
                GameLogic2.saveGame();
            }
            if (i == 10 || i == 11) {
                // Covering screen 10 or 11 resets redrawRequested to worldCompleted, dropping any
                // other redraw request.
                GameState.redrawRequested = GameState.worldCompleted;
                return;
            }
        } else if (n == 2) {
            GameUtil.buildDisplayList();
            GameWorld.initGame();
            switchScreen(i);
            GameCore.enqueueEvent(1, 32769, 1, 2);
            return;
        } else if (n == 3) {
            // Progress is wiped only when the last command was 12 and the new game was confirmed.
            if (GameState.lastCommand == 12 && GameState.newGameConfirmed)
                resetLevel();
            if (!GameState.hasMenu) {
                GameWorld.initGame();
                switchScreen(i);
            }
            return;
        } else if (n == 4 && GameState.reloadOnReturn) {
            GameWorld.initGame();
            GameUtil.buildDisplayList();
            switchScreen(i);
        }
    }

    /**
     * Loads the record of the top screen: type, parameter and, for menus, the visible items.
     * Requires screenTop >= 0.
     */
    public static void loadStage() {
        int i = GameState.screenStack[GameState.screenTop];
        short word0;
        int j = GameState.gameData[i + 729] + 669;
        // The high bit of the type word is masked off, so screenType is the low 15 bits.
        GameState.screenType = (short) (GameState.gameData[j] & ~0x8000);
        GameState.screenParam = GameState.gameData[j + 1];
        GameState.itemCount = 0;
        GameState.firstVisible = 0;
        GameEngine.setCurrentIndex(0, false);
        int k;
        // Skipped when the font height is 0 to avoid dividing by it. For height 12: (205 - 12 - 6
        // - 37) / 12 = 12 rows.
        if ((k = GameLogic2.getFontHeight(0)) != 0)
            GameState.visibleRows = ((205 - GameLogic2.getFontHeight(0) - 6) - 37) / k;
        // Keeps selectedIndex inside firstVisible .. firstVisible + visibleRows - 1. With
        // selectedIndex 15 and 12 rows, firstVisible becomes 4.
        if (GameState.firstVisible > GameState.selectedIndex)
            GameState.firstVisible = GameState.selectedIndex;
        if (GameState.firstVisible <= GameState.selectedIndex - GameState.visibleRows)
            GameState.firstVisible = (GameState.selectedIndex - GameState.visibleRows) + 1;
        if (GameState.screenType == 0) {
            // Menu items start at j + 3, with their count at j + 2. Entries of -1 are left out, as
            // are items whose four-word record has 2 at offset 2.
            for (int l = 3; l < GameState.gameData[j + 2] + 3; l++)
                if ((word0 = GameState.gameData[j + l]) != -1 && GameState.gameData[741 + ((word0 << 2) + 2)] != 2) {
                    GameState.menuItems[GameState.itemCount] = word0;
                    GameState.itemCount++;
                }
        } else
            if (GameState.screenType == 1) {
                String s = "";
                short word1 = GameState.gameData[j + 2];
                short word2 = GameState.gameData[j + 3];
                // Only text kind 1 gets a message; other kinds leave it empty. Screen 3 also adds
                // strings[76] after a blank line.
                if (word1 == 1) {
                    s = GameState.strings[word2];
                    if (i == 3)
                        s = s + "\n\n" + GameState.strings[76];
                }
                GameState.message = s;
                // A message screen counts as exactly one item.
                GameState.itemCount++;
            }
        // The load event, and with it the node build in switchScreen, is skipped while loading or
        // while softkeys are hidden.
        if (!GameState.isLoading && !GameState.softkeysHidden)
            dispatchEvent(i, 0, 0);
        if (GameState.screenType == 0)
            GameLogic2.getFontHeight(0);
    }

    /**
     * The current top gets the leave event (n = 1) first; then the new screen starts with
     * selection 0 and is loaded. screenStack needs room for one more entry.
     */
    public static void pushScreen(int i) {
        if (GameState.screenTop >= 0)
            dispatchEvent((GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0, 1, 0);
        GameState.screenTop++;
        GameState.screenStack[GameState.screenTop] = i;
        GameState.selectedIndex = 0;
        loadStage();
    }

    public static void checkUpdate() {
        boolean flag;
        // The game is destroyed only if openUrl reports true; otherwise it keeps running.
        if (flag = GameLogic.openUrl(((MIDlet) GameState.midlet).getAppProperty("X-Mrg-GMG-URL"))) {
            GameEngine.destroyGame();
        }
    }

    /**
     * The up arrow sits 11 px above the list and the down arrow just below it. arrowsHidden
     * suppresses both.
     */
    public static void drawArrows(boolean flag, boolean flag1) {
        if (GameState.arrowsHidden) {
            return;
        }
        if (flag)
            GameWorld.drawSprite(7, GameLogic.computeBaseY(), GameState.listTop - 11, 20, 0);
        if (flag1)
            GameWorld.drawSprite(7, GameLogic.computeBaseY(), GameState.listTop + GameState.listHeight, 20, 2);
    }

    /**
     * Always returns 0; both arguments are ignored.
     */
    public static int defaultValue(int i, int j) {
        return 0;
    }

    /**
     * Clears the bits of j from the object's flags and keeps all other bits.
     */
    public static void clearFlags(int i, int j) {
        GameState.objects[GameLogic.resolveSlot(i)].flags &= ~j;
    }

    /**
     * Creates an object's attribute array once and leaves an existing one as it is. Slots 9 and 11
     * start at Integer.MIN_VALUE and 8 and 10 at Integer.MAX_VALUE until setBounds writes them;
     * unlisted slots stay 0.
     */
    public static void initDefaults(GameObject r) {
        if (r.attrs == null) {
            r.attrs = new int[37];
            r.attrs[0] = r.attrs[1] = 0;
            r.attrs[2] = r.attrs[3] = 0;
            r.attrs[4] = r.attrs[5] = 0;
            r.attrs[6] = r.attrs[7] = 0;
            r.attrs[11] = r.attrs[9] = 0x80000000;
            r.attrs[10] = r.attrs[8] = 0x7fffffff;
            r.attrs[28] = r.attrs[29] = 0x80000000;
            r.attrs[12] = 1024;
            r.attrs[13] = 1024;
            r.attrs[32] = 0;
            r.attrs[33] = 0;
            r.attrs[14] = 256;
            r.attrs[15] = 256;
            r.attrs[16] = 256;
            r.attrs[17] = 256;
            r.attrs[18] = 256;
            r.attrs[19] = 1024;
            r.attrs[20] = 1024;
            r.attrs[21] = 0;
            r.attrs[22] = 256;
            r.attrs[23] = 256;
        }
    }

    /**
     * Disabling always sets state 5. Enabling only moves a node from state 5 back to 0, so any
     * other state is kept.
     */
    public static void setActive(int i, boolean flag) {
        if (!flag) {
            GameEngine.setNodeState(i, 5);
            return;
        }
        if (GameUtil.getState(i) == 5)
            GameEngine.setNodeState(i, 0);
    }

    /**
     * Returns the object's y; an id of -1 gives 0.
     */
    public static int getFrame(int i) {
        if (i == -1)
            return 0;
        return GameState.objects[GameLogic.resolveSlot(i)].y;
    }

    /**
     * Decides whether node i takes input of kind j with values ai. Returns i when it does and
     * Integer.MIN_VALUE otherwise, or -1 when i is -1. ai needs at least two entries.
     */
    public static int hitTest(int i, int j, int ai[]) {
        if (i == -1)
            return -1;
        // k and l start equal, so the block below always runs.
        int k = 0x80000000, l = 0x80000000;
        if (k == l) {
            int i1;
            // With a menu present and open, nothing is handled.
            if (GameState.hasMenu
                    && (GameState.menuOpen || !GameState.hasMenu))
                i1 = 0x80000000;
            else {
                int j1 = (GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0;
                if (j == 2 && j1 == 9)
                    if (i == GameState.levelSelector && ai[0] != 0) {
                        int k1;
                        if ((k1 = ai[0] < 0 ? -1 : 1) > 0)
                            GameState.selectedLevel = GameLogic.minOf(GameState.selectedLevel + 1, GameUtil.getLevelCount(GameState.selectedWorld) - 1);
                        else
                            GameState.selectedLevel = GameEngine.max(GameState.selectedLevel - 1, 0);
                        i1 = i;
                    } else {
                        // Kind 25 nodes take a positive ai[1] and kinds 26 to 30 a negative one.
                        // Otherwise, kind-2 input with ai[1] zero and ai[0] nonzero is handled
                        // everywhere except screens 8 and 9.
                        int l1 = GameCore.getArrayValue(i, 1), i2 = ai[1] < 0 ? -1 : 1;
                        if (l1 == 25 && ai[1] != 0 && i2 > 0)
                            i1 = i;
                        else
                            if (l1 >= 26 && l1 <= 30 && ai[1] != 0 && i2 < 0)
                                i1 = i;
                            else
                                if (j == 2
                                        && ai[1] == 0
                                        && j1 != 9
                                        && j1 != 8
                                        && ai[0] != 0)
                                    i1 = i;
                                else
                                    i1 = 0x80000000;
                    }
                else
                    if (j == 2
                            && ai[1] == 0
                            && j1 != 9
                            && j1 != 8
                            && ai[0] != 0)
                        i1 = i;
                    else
                        i1 = 0x80000000;
            }
            l = i1;
        }
        return l;
    }

    public static int getSize(int i) {
        return GameUtil.sumOffsets(i, 0);
    }

    /**
     * Sets the bounds fields to the union of all child rectangles of i. With no children, the
     * minimums stay Integer.MAX_VALUE and the maximums Integer.MIN_VALUE.
     */
    public static void computeBounds(int i) {
        GameState.boundsMinX = 0x7fffffff;
        GameState.boundsMinY = 0x7fffffff;
        GameState.boundsMaxX = 0x80000000;
        GameState.boundsMaxY = 0x80000000;
        GameObject m = GameState.objects[GameLogic.resolveSlot(i)];
        for (int j = 0; j < m.childCount; j++) {
            GameObject child = GameState.objects[GameLogic.resolveSlot(m.childIds[j])];
            if (GameState.boundsMinX > child.x)
                GameState.boundsMinX = child.x;
            if (GameState.boundsMinY > child.y)
                GameState.boundsMinY = child.y;
            if (GameState.boundsMaxX < child.x + child.width)
                GameState.boundsMaxX = child.x + child.width;
            if (GameState.boundsMaxY < child.y + child.height)
                GameState.boundsMaxY = child.y + child.height;
        }
    }

    /**
     * initDefaults runs first, so an object without attrs gets its array before slots 8 to 11 are
     * written.
     */
    public static void setBounds(int i, int j, int k, int l, int i1) {
        GameObject r;
        initDefaults(r = GameState.objects[GameLogic.resolveSlot(i)]);
        r.attrs[8] = l;
        r.attrs[10] = i1;
        r.attrs[9] = j;
        r.attrs[11] = k;
    }

    /**
     * Requires attrs to exist; initDefaults leaves slot 35 at 0.
     */
    public static int getObjectType(int i) {
        return GameState.objects[GameLogic.resolveSlot(i)].attrs[35];
    }

    public static void setValue(int i, int j) {
        GameState.values[i] = j;
    }

    /**
     * Delivers flag event j to node i, passing it up the parent chain until a node's handledFlags
     * share a bit with j. It stops silently at -1 or while events are disabled.
     */
    public static void applyFlags(int i, int j) {
        if (!GameState.eventsEnabled)
            return;
        if (i == -1)
            return;
        GameObject r = GameState.objects[GameLogic.resolveSlot(i)];
        if ((j & r.handledFlags) == 0) {
            applyFlags(r.parentId, j);
            return;
        }
        int j1 = j;
        // Stamps currentTime for every set bit among the low 24 bits of j.
        for (int k1 = 0; k1 < 24; k1++) {
            if ((j1 & 1) == 1)
                r.flagTimes[k1] = GameState.currentTime;
            j1 >>= 1;
        }

        // The checks below test j for equality, so a value with several bits set only gets the
        // time stamps.
        if (j == 128)
            r.attrs[30] = GameLogic2.getPackedCash(i);
        if (j == 4096)
            r.attrs[31] = GameLogic2.getSampleRight(i);
        if ((j == 4 || j == 16) && (r.flags & 0x800) != 0)
            GameLogic2.relinkParents(r.linkedId);
        // Removes every timer of node i, keeping order by shifting later entries down field by
        // field. i2-- rechecks the slot that just received a moved entry.
        if (j == 0x20000)
            for (int i2 = 0; i2 < GameState.timerCount; i2++)
                if (GameState.timers[i2].nodeId == i) {
                    GameState.timerCount--;
                    for (int j2 = i2; j2 < GameState.timerCount; j2++) {
                        GameState.timers[j2].type = GameState.timers[j2 + 1].type;
                        GameState.timers[j2].nodeId = GameState.timers[j2 + 1].nodeId;
                        GameState.timers[j2].start = GameState.timers[j2 + 1].start;
                        GameState.timers[j2].duration = GameState.timers[j2 + 1].duration;
                    }

                    i2--;
                }

        // params must exist; params[0] selects the action below.
        int ai[] = r.params;
        int k2 = ai[0];
        int l2 = GameCore.getArrayValue(i, 1);
        if (j == 64 || j == 1)
            GameState.pointerMode = GameState.inputMode == 1;
        if (j == 1 && l2 == 18)
            GameLogic2.notifyChange(i, k2);
        if (j == 64) {
            GameLogic2.notifyChange(i, k2);
            return;
        }
        // Event 0x10000 stops after the time stamps and the shared steps above.
        if (j != 0x10000) {
            // Event 16 on screen 9 resets the list scroll.
            if (j == 16) {
                if (((GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0) == 9)
                    GameState.listScroll = 0;
                return;
            }
            if (j == 4) {
                GameLogic2.relinkParents(i);
                if (k2 == 10 && GameState.centeredList)
                    GameUtil.setClampedY(GameState.listNode, GameLogic2.getPackedCash(GameState.listNode), 0);
                // Buttons whose params[0] is 6, 5, 16 or 13 set the counter from the node's kind
                // and become activeButton.
                if (k2 == 6 || k2 == 5 || k2 == 16 || k2 == 13) {
                    GameWorld.setCounter(GameCore.getArrayValue(i, 1));
                    GameState.activeButton = i;
                }
            }
        }
    }

    /**
     * Puts s1 between groups of three characters counted from the right: "1234567" with "," gives
     * "1,234,567", "123456" gives "123,456" and "" stays "". Every character counts toward a
     * group, a leading sign included.
     */
    public static String insertSeparators(String s, String s1) {
        StringBuffer stringbuffer = new StringBuffer();
        int i = s.length();
        int j = i % 3;
        stringbuffer.append(s.substring(0, j));
        for (; j < i; j += 3) {
            if (j > 0)
                stringbuffer.append(s1);
            stringbuffer.append(s.substring(j, j + 3));
        }

        s = stringbuffer.toString();
        return s;
    }

    /**
     * Intersects the rectangle with the current clip. When they do not overlap, the width or
     * height becomes 0 instead of negative.
     */
    public static void clipRect(int i, int j, int k, int l) {
        int i1 = GameState.clipX >= i ? GameState.clipX : i, j1 = GameState.clipY >= j ? GameState.clipY : j, k1 = GameState.clipX + GameState.clipWidth <= i + k ? GameState.clipX + GameState.clipWidth : i + k, l1 = GameState.clipY + GameState.clipHeight <= j + l ? GameState.clipY + GameState.clipHeight : j + l;
        if (k1 < i1)
            k1 = i1;
        if (l1 < j1)
            l1 = j1;
        GameCore.setClip(i1, j1, k1 - i1, l1 - j1);
    }

    /**
     * Draws sprite i at (j, k) with anchor l and transform i1. When frame data exists, the anchor
     * is turned into a top-left position here using the frame's offset and size.
     */
    public static void drawAnchored(int i, int j, int k, int l, int i1) {
        int j2;
        boolean found;
        if ((j2 = GameUtil.getSpriteFlags(i)) < 0)
            found = false;
        else {
            int j3 = GameState.spriteFrames[j2 + 1], k3 = GameState.spriteFrames[j2 + 2];
            short word0 = GameState.spriteFrames[j2 + 3], word1 = GameState.spriteFrames[j2 + 4];
            // Transform 4 mirrors the x offset within the frame width and transform 5 the y offset
            // within its height. Frame width 20, sprite width 12 and offset 3 give 20 - 12 - 3 =
            // 5.
            if (i1 != 0)
                if (i1 == 4)
                    j3 = (word0 - GameEngine.getSpriteWidth(i)) - j3;
                else
                    if (i1 == 5)
                        k3 = (word1 - GameCore.getSpriteHeight(i)) - k3;
            j3 += j;
            k3 += k;
            // These are the MIDP Graphics anchor bits: 0xd keeps LEFT, RIGHT and HCENTER, and 0x32
            // keeps TOP, BOTTOM and VCENTER. RIGHT and BOTTOM move by the full size, the centre
            // bits by half.
            if (l != 0) {
                if ((l & 0xd) == 8)
                    j3 -= word0;
                else
                    if ((l & 0xd) == 1)
                        j3 -= word0 >> 1;
                if ((l & 0x32) == 32)
                    k3 -= word1;
                else
                    if ((l & 0x32) == 2)
                        k3 -= word1 >> 1;
            }
            GameState.spriteOut[0] = (short) j3;
            GameState.spriteOut[1] = (short) k3;
            GameState.spriteOut[2] = (short) j2;
            found = true;
        }
        // The resolved position is drawn with anchor 20 (TOP | LEFT) so the drawing call does not
        // shift it again. Without frame data, the original anchor is passed on.
        if (found) {
            j = GameState.spriteOut[0];
            k = GameState.spriteOut[1];
            l = 20;
        }
        GameWorld.drawSprite(i, j, k, l, i1);
    }

    public static void drawHud() {
        int j = 20, k = GameLogic2.getFontHeight(0) + 10;
        // When fewer than 64 px remain above the list, the header is centred in that space. For
        // listHeight 100 and a 22 px caption: (205 - 100 - 22 - 44 - 22) >> 1 = 8.
        if (64 > 205 - GameState.listHeight - 22 - k)
            j = 205 - GameState.listHeight - 22 - 44 - k >> 1;
        // The header slides from -44 into place over 250 ms and slides back out while slideOutTime
        // runs.
        if (GameState.slideInTime > 0)
            j = GameUtil.interpolate(-44, j, 250 - GameState.slideInTime, 250);
        else
            if (GameState.slideOutTime >= 0)
                j = GameUtil.interpolate(j, -44, 500 - GameState.slideOutTime, 250);
        j += 12;
        // Texts 119 and 121 replace 118 and 120 while score is below targetScore.
        int i1 = 118;
        if (GameState.score < GameState.targetScore)
            i1 = 119;
        GameState.graphics.setColor(16754963);
        GameUtil.drawText(0, GameState.strings[i1], 88, j, 17);
        j += GameLogic2.getFontHeight(0);
        i1 = 120;
        if (GameState.score < GameState.targetScore)
            i1 = 121;
        GameState.graphics.setColor(0xffffff);
        // The level number is shown one-based.
        GameUtil.drawText(512, GameLogic.replacePlaceholder(GameState.strings[i1], (new StringBuffer()).append("").append(GameState.levelIndex + 1).toString(), 1), 88, j, 17);
        // scrollPos has 10 fractional bits. The scroll bar gets whole pixels, and the down arrow
        // compares against the last page offset shifted the same way.
        GameLogic2.drawScrollBar(GameState.scrollSprite, GameState.scrollX, GameState.scrollY, GameState.scrollPos >> 10);
        drawArrows(GameState.scrollPos > 0, GameState.pageCount > 0 && GameState.scrollPos < GameState.pageOffsets[GameState.pageCount - 1] << 10);
        // Below 1000, the overlay alpha is fadeTime × 255 / 1000, so 500 gives 127 and negative
        // times draw nothing. From 1000 up, the screen is filled black.
        if (GameState.fadeTime < 1000) {
            int j1;
            if ((j1 = GameEngine.max((GameState.fadeTime * 255) / 1000, 0)) > 0)
                GameEngine.drawOverlay(j1);
            return;
        }
        if (GameState.fadeTime >= 1000) {
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, 0, 176, 205);
        }
    }

    /**
     * Returns the top of screenHistory without removing it, or -1 when it is empty.
     */
    public static int peekScreen() {
        if (GameState.historySize <= 0)
            return -1;
        else
            return GameState.screenHistory[GameState.historySize - 1];
    }

    /**
     * Rebuilds the node tree for screen i. Screens 4 and 8 build nothing, and some states send
     * screen 0 to the results screens instead.
     */
    public static void switchScreen(int i) {
        GameState.activeButton = -1;
        GameState.scrollEnabled = false;
        GameState.listNode = -1;
        GameState.listContentHeight = 0;
        GameUtil.buildDisplayList();
        GameWorld.initGame();
        GameState.centeredList = false;
        if (i == 4) {
            GameLogic2.resetCounters();
            return;
        }
        if (i == 8) {
            return;
        }
        // A finished level pushes screen 9 with 10 above it. fadeTime 1200 is past the 1000 at
        // which drawHud fills black, so screen 10 opens fully covered.
        if (GameState.levelFinished && i == 0) {
            pushScreen(9);
            pushScreen(10);
            GameState.levelFinished = false;
            GameState.showResults = false;
            GameState.fadeTime = 1200;
            GameState.pendingResult = -1;
            return;
        }
        // A pending result on screen 0 pushes screen 9, unless it is already on top, and clears
        // the result.
        if (i == 0 && GameState.pendingResult != -1) {
            int s = (GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0;
            if (!(s == 9))
                pushScreen(9);
            GameState.pendingResult = -1;
            GameState.showResults = false;
            return;
        }
        if (i == 10) {
            GameState.imagesLoaded = true;
            GameLogic2.loadItemImages();
            GameLogic2.getFontHeight(0);
            int j = 187 - (GameLogic2.getFontHeight(0) + 10);
            String s1 = "";
            boolean flag = false;
            // When the measured label, the upper half of computeRoomSize(300) and 4 px together
            // reach 171, placeholders 1 to 4 and 5 to 7 get the alternative breaks.
            if (GameUtil.measureText(0, "Decoration Money:   ") + (GameCore.computeRoomSize(300) >> 16) + 4 >= 171)
                flag = true;
            if (flag) {
                s1 = new StringBuffer().append(s1).append('\u0014').append(GameState.strings[117]).toString();
                for (int k = 1; k < 5; k++)
                    s1 = GameLogic.replacePlaceholder(s1, "\n\u0015", k);

                for (int k = 5; k < 8; k++)
                    s1 = GameLogic.replacePlaceholder(s1, "\u0014", k);

            } else {
                s1 = new StringBuffer().append(s1).append('\u0015').append(GameState.strings[117]).toString();
                for (int k = 1; k < 5; k++)
                    s1 = GameLogic.replacePlaceholder(s1, "", k);

                for (int k = 5; k < 8; k++)
                    s1 = GameLogic.replacePlaceholder(s1, "\n", k);

            }
            GameEngine.layoutText(512, s1, 5, 55, 166, j - 55, 2, 2, 11, true);
            GameEngine.setCurrentIndex(7, true);
            GameState.slideState = -1;
            GameState.slideInTime = -1;
            GameState.slideOutTime = -1;
            int k = GameLogic2.getFontHeight(0) + 10;
            // The list moves only when it fits. Its top is min(82, space left) but not above 44:
            // listHeight 60 with a 22 px caption gives min(82, 101) = 82.
            if (GameState.listHeight + 22 < 161 - k) {
                int top = GameLogic.minOf(82, 205 - GameState.listHeight - 22 - k);
                int i1 = GameEngine.max(top, 44);
                GameCore.moveTo(GameState.listLeft, i1 + 11);
            }
        }
        // showResults on screen 0 also sends the player to screen 9, unless it is on top, and
        // clears worldFinished.
        if (GameState.showResults && i == 0) {
            int t = (GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0;
            if (!(t == 9))
                pushScreen(9);
            GameState.worldFinished = false;
            GameState.showResults = false;
            return;
        }
        // Screen 0 with a state caption leaves the caption height plus 6 px free at the bottom.
        int l = 205;
        if (i == 0 && GameLogic2.getStateCode() != -1)
            l = 205 - (GameLogic2.getFontHeight(0) + 10) - 6;
        GameState.rootNode = GameEngine.createNode(1, 0, 0, 0, 176, l, true);
        if (i != 0 || GameState.pendingResult == -1) {
            // Layouts 1 and 4 are text dialogs and 0 and 5 build button lists; other layouts only
            // get the root node.
            if (GameLogic2.getScreenLayout(i) != 0 && GameLogic2.getScreenLayout(i) != 5) {
                if (GameLogic2.getScreenLayout(i) == 1 || GameLogic2.getScreenLayout(i) == 4) {
                    // Dialog for font height 12: width 136 and height 155 - 47 = 108, so x = 20
                    // and y = (205 - 108) / 2 - 8 = 40, but y stays at least 25 + the font height.
                    int w = GameLogic.minOf(275, 136);
                    int h = GameLogic.minOf(175, 155) - (GameLogic2.getFontHeight(0) + 10 + 25);
                    int x = 176 - w >> 1;
                    int y = 205 - h >> 1;
                    y -= 8;
                    int top = GameEngine.max(y, 25 + GameLogic2.getFontHeight(0));
                    GameEngine.layoutText(0, GameUtil.getDialogText(), x, top, x + w - x, top + h - top, 2, 2, 15, true);
                    GameEngine.setCurrentIndex(-1, true);
                    // A frame goes around the list unless isSentinel holds for the top screen; its
                    // height also covers the caption row.
                    if (!GameWorld.isSentinel((GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0)) {
                        int fontHeight = GameLogic2.getFontHeight(0);
                        int frameX = GameState.listLeft - 2;
                        int frameY = GameState.listTop - 2 - fontHeight;
                        int frameW = GameState.listWidth + 4 + 1;
                        int frameH = GameState.listHeight + 4 + 1 + fontHeight;
                        int frame;
                        GameEngine.setNodeValue(frame = GameLogic2.createLabel(15, GameState.rootNode, "", frameX, frameY, frameW, frameH + (GameLogic2.getFontHeight(0) + 10)), 2, -1);
                    }
                }
            } else {
                int p = GameUtil.getCurrentAnimId();
                int j2 = -1;
                if (i == 0 || i == 6) {
                    GameState.textNode = GameLogic2.createLabel(28672, GameState.rootNode, "teksti", 1, 1, 175, l);
                    GameWorld.applyState(GameState.rootNode, 128, false);
                    GameWorld.applyState(GameState.textNode, 128, false);
                }
                int l1 = GameLogic.getItemCount(i);
                // Screen 2 is a centred panel of equal-width buttons, one per item; each row is
                // font height + 10 plus a 2 px gap.
                if (i == 2) {
                    int maxHeight = 180 - (GameLogic2.getFontHeight(0) + 25);
                    int widest = 0;
                    int total = 0;
                    int rowHeight = GameLogic2.getFontHeight(0) + 10;
                    for (int k = 0; k < l1; k++) {
                        int item = GameLogic.getUnitAt(i, k);
                        short textId = GameState.gameData[741 + ((item << 2) + 3)];
                        int w;
                        if ((w = GameUtil.measureText(0, GameState.strings[textId])) > widest)
                            widest = w;
                        total += rowHeight + 2;
                    }

                    int panelWidth = widest + 28;
                    int contentHeight = total;
                    // The panel grows with its rows up to maxHeight. At that limit it becomes the
                    // full 176 × 205 screen, with the rows centred vertically above the caption.
                    int panelHeight = maxHeight <= total ? maxHeight : total;
                    // Otherwise the panel is centred on the screen and raised by half the caption
                    // height.
                    int panelTop = (205 - panelHeight >> 1) - (GameLogic2.getFontHeight(0) + 10 >> 1);
                    int y = 3;
                    if (panelHeight == maxHeight) {
                        panelTop = 0;
                        panelWidth = 176;
                        panelHeight = 205;
                        y = GameEngine.max(3, 205 - (GameLogic2.getFontHeight(0) + 10) - contentHeight - 3 >> 1);
                    }
                    int panel;
                    GameWorld.applyState(panel = GameEngine.createNode(7427351, GameState.rootNode, 176 - panelWidth >> 1, panelTop, panelWidth, panelHeight, true), 128, false);
                    GameWorld.applyState(GameState.rootNode, 128, false);
                    int buttonWidth = widest;
                    // Buttons are widest + 28 wide and centred in the panel. For widest 80, the
                    // panel is 108 wide, button x is 0 and button width 108.
                    int buttonX = panelWidth - buttonWidth >> 1;
                    buttonX -= 14;
                    buttonWidth += 28;
                    for (int k = 0; k < l1; k++) {
                        int item = GameLogic.getUnitAt(i, k);
                        short textId = GameState.gameData[741 + ((item << 2) + 3)];
                        int button;
                        GameEngine.setNodeValue(button = GameLogic2.createLabel(6, panel, GameState.strings[textId], buttonX, y, buttonWidth, rowHeight), 1, item);
                        GameEngine.setNodeValue(button, 2, -1);
                        GameEngine.addEvent(button, 196629, 1);
                        // Focus goes to the button whose item equals p, or to the first button
                        // when p is -1.
                        if (item == p)
                            GameEngine.focusNode(button);
                        if (p == -1 && k == 0)
                            GameEngine.focusNode(button);
                        y += rowHeight + 2;
                        // The last row drops its trailing gap, so y ends as the exact content
                        // height.
                        if (k == l1 - 1)
                            y -= 2;
                    }

                    // Scrolling turns on only when the content exceeds the panel by more than 4
                    // px.
                    if (y > GameLogic2.getNodeHeight(panel) + 4) {
                        GameState.scrollEnabled = true;
                        GameEngine.setNodeMode(panel, 0);
                        GameUtil.setNodeFlags(panel, 28672, true);
                        int arrowY = GameEngine.getAnchorX(panel);
                        int anchor = 33;
                        GameState.listNode = panel;
                        GameState.listContentHeight = y;
                        // Two 11 × 12 arrows. The first, anchored 33 (BOTTOM | HCENTER), ends at
                        // the panel's top edge. The second, anchored 17 (TOP | HCENTER), starts at
                        // its bottom edge. The x and y adjustments apply these bits by hand.
                        for (int k = 0; k < 2; k++) {
                            int arrow;
                            clearFlags(arrow = GameLogic2.createLabel(k + 11, 0, "", (anchor & 1) != 0 ? 83 : (anchor & 8) != 0 ? 77 : 88,
                                    (anchor & 2) != 0 ? arrowY - 6 : (anchor & 0x20) != 0 ? arrowY - 12 : arrowY, 11, 12), 128);
                            GameCore.setLevel(arrow, 2);
                            anchor = 17;
                            arrowY += GameLogic2.getNodeHeight(panel);
                        }

                    }
                } else {
                    int list;
                    // Screen 1 uses a full-screen list. Screens 0 and 6 place the list inside
                    // textNode with a 4 px margin; others put it in the root.
                    if (i == 1) {
                        GameState.shopSelection = -1;
                        GameWorld.applyState(list = GameEngine.createNode(7427351, GameState.rootNode, 0, 0, 176, 205, true), 128, false);
                    } else {
                        int parent = GameState.rootNode;
                        int margin = 0;
                        if (i == 0 || i == 6) {
                            parent = GameState.textNode;
                            margin = 4;
                        }
                        int marginX = margin;
                        int marginY = margin;
                        GameLogic2.getFontHeight(0);
                        int rowHeight = GameLogic2.getFontHeight(0) * 3 / 2 + 4;
                        // Rows are font height × 3 / 2 + 4, which is 22 for height 12. On screen
                        // 0, when the rows would not fit, the list is inset 11 px top and bottom
                        // to leave room for the arrows.
                        if (i == 0 && l1 * rowHeight >= GameLogic2.getNodeHeight(parent) - marginY * 2 - 22)
                            list = GameEngine.createNode(7427351, parent, marginX, marginY + 11, GameCore.getNodeWidth(parent) - marginX * 2, GameLogic2.getNodeHeight(parent) - 2 * (marginY + 11), true);
                        else
                            list = GameEngine.createNode(7427351, parent, marginX, marginY, GameCore.getNodeWidth(parent) - marginX * 2, GameLogic2.getNodeHeight(parent) - marginY * 2, true);
                        GameWorld.applyState(list, 128, false);
                        GameCore.setLevel(list, 5);
                    }
                    GameState.listNode = list;
                    int y = 0;
                    // Rows start 30 px down on screen 9 and 4 px down on screen 1.
                    if (i == 9)
                        y = 30;
                    if (i == 1)
                        y += 4;
                    boolean flag1 = true;
                    int widest = 0;
                    // The first pass measures the widest item text. Items without text are skipped
                    // in both passes.
                    for (int k = 0; k < l1; k++) {
                        int item = GameLogic.getUnitAt(i, k);
                        short textId = GameState.gameData[741 + ((item << 2) + 3)];
                        String text;
                        int w;
                        if ((text = GameState.strings[textId]) != null && (w = GameUtil.measureText(0, text)) > widest)
                            widest = w;
                    }

                    for (int k = 0; k < l1; k++) {
                        int item = GameLogic.getUnitAt(i, k);
                        short textId = GameState.gameData[741 + ((item << 2) + 3)];
                        String text;
                        if ((text = GameState.strings[textId]) != null) {
                            int w = GameUtil.measureText(0, text);
                            // On screen 9, every item except 25 is sized by strings[105], giving
                            // them a common width.
                            if (i == 9 && item != 25)
                                w = GameUtil.measureText(0, GameState.strings[105]);
                            if (i == 1) {
                                // Item 12 on screen 1 is a centred button shown only when there is
                                // no menu. It is fully set up here and skips the shared code
                                // below.
                                if (item == 12) {
                                    if (!GameState.hasMenu) {
                                        int h = GameLogic2.getFontHeight(0) + 10;
                                        int buttonWidth = GameUtil.measureText(0, text);
                                        int buttonX = GameCore.getNodeWidth(list) - buttonWidth >> 1;
                                        buttonX -= 14;
                                        buttonWidth += 28;
                                        int button;
                                        GameEngine.setNodeValue(button = GameLogic2.createLabel(6, list, text, buttonX, y, buttonWidth, h), 1, item);
                                        GameEngine.setNodeValue(button, 2, -1);
                                        GameEngine.setNodeValue(button, 5, -1);
                                        GameEngine.addEvent(button, 196629, 1);
                                        h += 4;
                                        y += h;
                                        GameState.listContentHeight += h;
                                        GameWorld.applyState(button, 128, true);
                                        GameCore.setLevel(button, 0x7fffffff);
                                        if (flag1 && p == -1) {
                                            GameEngine.focusNode(button);
                                            flag1 = false;
                                        }
                                        if (item == p) {
                                            GameEngine.focusNode(button);
                                            j2 = button;
                                        }
                                    }
                                    continue;
                                }
                                w = GameUtil.measureText(0, text);
                            }
                            int h = GameLogic2.getFontHeight(0) + 10;
                            // Item type 5 is a blank gap: it moves y down by font height + 14 and
                            // creates no node.
                            if (GameState.gameData[741 + (item << 2)] == 5) {
                                h += 4;
                                y += h;
                                GameState.listContentHeight += h;
                            } else {
                                int button;
                                // Type 4 rows are wide enough for the text, the longer of strings
                                // 8 and 9, and 10 px more, and are at least 15 px high.
                                if (GameState.gameData[741 + (item << 2)] == 4) {
                                    int buttonWidth = w + (3 + (GameUtil.measureText(0, GameState.strings[8]) >= GameUtil.measureText(0, GameState.strings[9]) ? GameUtil.measureText(0, GameState.strings[8])
                                            : GameUtil.measureText(0, GameState.strings[9])) + 7);
                                    int buttonHeight = GameEngine.max(15, GameLogic2.getFontHeight(0));
                                    GameEngine.setNodeValue(button = GameLogic2.createLabel(9, list, text, 176 - buttonWidth >> 1, y, buttonWidth, buttonHeight), 1, item);
                                    GameEngine.setNodeValue(button, 2, -1);
                                    y += buttonHeight;
                                    GameState.listContentHeight += buttonHeight;
                                } else if (GameState.gameData[741 + (item << 2)] == 6) {
                                    // Items 18 and 19 show the string offset by modeIndex and
                                    // selectedLevel, so those strings must be consecutive.
                                    if (item == 18)
                                        text = GameState.strings[textId + GameState.modeIndex];
                                    if (item == 19) {
                                        text = GameState.strings[textId + GameState.selectedLevel];
                                        w = GameUtil.measureText(0, text);
                                    }
                                    int buttonHeight = GameEngine.max(21, GameLogic2.getFontHeight(0) + 10);
                                    int rightX = (176 - w >> 1) + w + 14;
                                    if (i == 9)
                                        rightX = w + 15 + 28 + 8;
                                    int right;
                                    GameEngine.setNodeValue(right = GameLogic2.createLabel(5, list, text, rightX, y + (buttonHeight - 21 >> 1), 21, 21), 1, item);
                                    GameEngine.setNodeValue(right, 2, 1);
                                    GameEngine.setNodeValue(right, 5, 4);
                                    clearFlags(right, 128);
                                    int leftX = (176 - w >> 1) - 14 - 15;
                                    if (i == 9)
                                        leftX = 0;
                                    int left;
                                    GameEngine.setNodeValue(left = GameLogic2.createLabel(5, list, text, leftX, y + (buttonHeight - 21 >> 1), 15, 21), 1, item);
                                    GameEngine.setNodeValue(left, 2, 1);
                                    clearFlags(left, 128);
                                    w += 28;
                                    int centerX = 176 - w >> 1;
                                    if (i == 9)
                                        centerX = 19;
                                    GameEngine.setNodeValue(button = GameLogic2.createLabel(13, list, text, centerX, y, w, buttonHeight), 1, item);
                                    GameEngine.setNodeValue(button, 2, -1);
                                    buttonHeight += 4;
                                    y += buttonHeight;
                                    GameState.listContentHeight += buttonHeight;
                                    // levelSelector records this node so hitTest can route input
                                    // to it.
                                    GameState.levelSelector = button;
                                } else if (item >= 26 && item <= 30) {
                                    int slot = item - 26;
                                    // Slots 26 to 30 spread across the width at 1 + slot × 145 /
                                    // 4, giving x = 1, 37, 73, 109 and 146. At width 29 the last
                                    // ends at 175. They sit at y 0 and do not advance y.
                                    GameEngine.setNodeValue(button = GameLogic2.createLabel(5, list, text, 1 + slot * 145 / 4, 0, 29, 19), 1, item);
                                    GameEngine.setNodeValue(button, 2, -1);
                                    GameEngine.setNodeValue(button, 2, 60 + (slot << 2));
                                    if (!GameWorld.isUnlocked(slot, 0))
                                        setActive(button, false);
                                } else if (item == 25) {
                                    // Item 25 sits on the bottom edge near the right. Its x is
                                    // clamped so the button ends at 176 at most.
                                    int buttonX = 161 + (15 - w >> 2);
                                    buttonX -= 14;
                                    w += 28;
                                    if (buttonX + w > 176)
                                        buttonX = 176 - w;
                                    GameEngine.setNodeValue(button = GameLogic2.createLabel(5, list, text, buttonX, 205 - h, w, h), 1, item);
                                    GameEngine.setNodeValue(button, 2, -1);
                                } else {
                                    // Plain items on screens 0, 6 and 9 become kind 16 with rows
                                    // of font height × 3 / 2; screen 9 places them at x 5. Screens
                                    // 0 and 6 span the list width less 10 px, right-aligned.
                                    // Screen 1 centres a kind 9 label.
                                    int kind = 6;
                                    int buttonX = 14;
                                    if (i == 9) {
                                        kind = 5;
                                        buttonX = 0;
                                    }
                                    if (i == 0 || i == 9 || i == 6) {
                                        kind = 16;
                                        h = GameLogic2.getFontHeight(0) * 3 / 2;
                                        buttonX = 0;
                                        w = GameUtil.measureText(0, text);
                                        if (i == 0)
                                            w = widest;
                                        if (i == 0 || i == 6) {
                                            w = GameCore.getNodeWidth(list) - 10;
                                            getSize(list);
                                            buttonX = GameCore.getNodeWidth(list) - w;
                                        }
                                        if (i == 9) {
                                            kind = 16;
                                            h = GameLogic2.getFontHeight(0) * 3 / 2;
                                            buttonX = 0;
                                            buttonX += 5;
                                        }
                                    }
                                    if (i == 1) {
                                        kind = 9;
                                        h = GameLogic2.getFontHeight(0);
                                    }
                                    if (i == 1)
                                        buttonX = 176 - w >> 1;
                                    GameEngine.setNodeValue(button = GameLogic2.createLabel(kind, list, text, buttonX, y, w, h), 1, item);
                                    GameEngine.setNodeValue(button, 2, -1);
                                    if (i == 1 || i == 0 || i == 6)
                                        y += 4;
                                    // Every row except the last gets a 4 px gap.
                                    if (k < l1 - 1)
                                        h += 4;
                                    y += h;
                                    GameState.listContentHeight += h;
                                    // Item 20 stays disabled until isUnlocked(0, 2) holds.
                                    if (item == 20 && !GameWorld.isUnlocked(0, 2))
                                        setActive(button, false);
                                }
                                GameEngine.addEvent(button, 196629, 1);
                                GameWorld.applyState(button, 128, true);
                                // Focus goes to the first button when p is -1, else to item p's
                                // button. On screens 1 and 4, the remembered lastMenuItem or
                                // lastOptionItem is focused last and so wins.
                                if (flag1 && p == -1) {
                                    GameEngine.focusNode(button);
                                    flag1 = false;
                                }
                                if (item == p) {
                                    GameEngine.focusNode(button);
                                    j2 = button;
                                }
                                if (i == 1 && item == GameState.lastMenuItem || i == 4 && item == GameState.lastOptionItem)
                                    GameEngine.focusNode(button);
                            }
                        }
                    }

                    int extra = 0;
                    if (i == 0 || i == 6)
                        extra = 4;
                    // Screens 0 and 6 allow 4 px of overflow before scrolling.
                    if (y > GameLogic2.getNodeHeight(list) + extra) {
                        GameEngine.setNodeMode(list, 0);
                        GameUtil.setNodeFlags(list, 28672, true);
                        GameState.scrollEnabled = true;
                        int arrowY = GameEngine.getAnchorX(list);
                        int anchor = 33;
                        int arrowX = 88;
                        // On screen 1 the list is re-bounded around its children and the arrows
                        // move to its centre.
                        if (i == 1) {
                            computeBounds(list);
                            int height = GameLogic2.getNodeHeight(list);
                            int top = -GameState.boundsMinY;
                            int bottom = height - GameState.boundsMaxY;
                            int left = -GameState.boundsMinX;
                            int side = left > 0 ? left : 0;
                            setBounds(list, side >> 1, bottom < 0 ? bottom : 0, side >> 1, top > 0 ? top : 0);
                            arrowX = 88 + (GameCore.getNodeWidth(list) >> 1) - 7;
                            GameWorld.setContentHeight(205);
                            GameState.centeredList = true;
                        }
                        for (int k = 0; k < 2; k++) {
                            int arrow;
                            clearFlags(arrow = GameLogic2.createLabel(k + 11, 0, "", (anchor & 1) != 0 ? arrowX - 5 : (anchor & 8) != 0 ? arrowX - 11 : arrowX,
                                    (anchor & 2) != 0 ? arrowY - 6 : (anchor & 0x20) != 0 ? arrowY - 12 : arrowY, 11, 12), 128);
                            GameCore.setLevel(arrow, 2);
                            anchor = 17;
                            arrowY += GameLogic2.getNodeHeight(list);
                        }

                        if (j2 != -1)
                            GameUtil.setClampedX(list, 0, GameLogic2.getNodeHeight(list) - (getFrame(j2) + GameLogic2.getNodeHeight(j2)));
                    } else
                        if (i == 1) {
                            int contentHeight = y;
                            GameWorld.setContentHeight(y);
                            GameLogic.drawCentered(list, 0, 205 - GameLogic2.getFontHeight(0) - 6 - contentHeight >> 1, 176, contentHeight);
                        }
                }
                GameEngine.setNodeMode(GameState.rootNode, 0);
            }
        }
        // The state caption appears on every screen except 10, unless softkeys are hidden.
        if (GameLogic2.getStateCode() != -1 && !GameState.softkeysHidden && i != 10) {
            int i2 = GameLogic2.createCaption(GameState.strings[GameLogic2.getStateCode()], -1);
            GameCore.setLevel(i2, 0x7fffffff);
        }
        // A hint caption goes on the listed screens and on sentinel screens; captionNode is -1
        // when none is made.
        if (GameUtil.getHintTextId() != -1 && (i == 9 || i == 10 || i == 0 || i == 2 || i == 1 || i == 6 || i == 11
                || GameWorld.isSentinel((GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0))
                && !GameState.softkeysHidden) {
            String hint = GameState.strings[GameUtil.getHintTextId()];
            int j3 = GameCore.createText(hint, -1);
            GameCore.setLevel(j3, 0x7fffffff);
            GameState.captionNode = j3;
            return;
        }
        GameState.captionNode = -1;
    }

    public static void drawLabel(int i, int j) {
        GameState.graphics.setColor(3514852);
        int k = GameCore.getNodeWidth(i);
        GameLogic2.getFontHeight(0);
        int x = GameUtil.sumOffsets(i, 0);
        GameEngine.drawButton(10107, x, GameWorld.sumParentOffsets(i, 0), k);
    }

    /**
     * Advances one frame of play. The frame time is capped at 400 ms, so a long stall cannot jump
     * the game far ahead.
     */
    public static void drawBackground() {
        int i = 400 <= GameState.frameTime ? 400 : GameState.frameTime;
        GameState.totalTime += i;
        int steps = 0;
        // Apart from adding to totalTime, only history tops 0 and 4300 do anything. Top 0 forwards
        // a key code built from gameData[21].
        switch (peekScreen()) {
            case 0:
                GameState.canvas.keyPressed(GameState.gameData[21] - 50);
                return;

            case 4300: {
                // While a screen transition runs (phase not 3), all deltas are 0: game time stands
                // still but the code below still runs.
                if (GameState.transitionFrom != GameState.transitionTo && GameState.transitions[GameState.transitionFrom].phase != 3) {
                    GameState.tickDelta = 0;
                    GameState.realDelta = 0;
                } else {
                    // The 2000 ms intro starts on the first frame of play. Spawning, the countdown
                    // and world updates wait until it runs out.
                    if (!GameState.introStarted) {
                        GameState.introTimer = 2000;
                        GameState.introStarted = true;
                    }
                    GameState.tickDelta = 400 <= GameState.frameTime ? 400 : GameState.frameTime;
                    // Pausing halves only tickDelta; uiDelta, animDelta and realDelta keep the
                    // full time.
                    if (isPaused())
                        GameState.tickDelta /= 2;
                    GameState.levelTime += GameState.tickDelta;
                    GameState.uiDelta = 400 <= GameState.frameTime ? 400 : GameState.frameTime;
                    GameState.animDelta = 400 <= GameState.frameTime ? 400 : GameState.frameTime;
                    GameState.realDelta = 400 <= GameState.frameTime ? 400 : GameState.frameTime;
                    if (isPaused())
                        GameState.tickDelta = GameState.realDelta / 2;
                    GameState.uiTime += GameState.uiDelta;
                    GameState.animTime += GameState.animDelta;
                    GameState.realTime += GameState.realDelta;
                }
                int delta = GameState.tickDelta;
                for (int j = 0; j < 8; j++)
                    GameState.slotTimers[j] += delta;

                // displayedScore holds the score with 16 fractional bits; 13107200 is 200 << 16, so
                // it climbs 200 a second of the frame's step. It only counts up, so when the score
                // drops, any step overshoots and it clamps straight down to the new score.
                if (GameState.score != GameState.displayedScore >> 16
                        && (GameState.displayedScore += GameEngine.max(1, (int) (13107200L * delta / 1000))) > GameState.score << 16)
                    GameState.displayedScore = GameState.score << 16;
                if (GameState.comboTimer > 0 && (GameState.comboTimer -= GameState.realDelta) < 0)
                    GameState.comboTimer = 0;
                if (GameState.introTimer <= 0)
                    GameState.spawnTimer -= GameState.tickDelta;
                // Spawning stops once remainingTime goes negative. Each spawn adds
                // getVolumeLevel() to the timer, and at most 25 customers are counted at once.
                if (GameState.spawnTimer <= 0 && GameState.remainingTime >= 0) {
                    GameState.spawnTimer += GameCore.getVolumeLevel();
                    if (GameState.customerCount < 25 && GameState.spawnIndex < GameState.spawnTotal) {
                        int i3 = GameState.spawnTypes[GameState.spawnIndex];
                        GameState.spawnIndex++;
                        switch (i3) {
                            case 1: {
                                // A customer with no free slot is sent away at once.
                                int j3 = GameLogic2.addUnit(-1, 0);
                                GameState.customerCount++;
                                int slot;
                                if ((slot = GameLogic.allocateSlot(j3)) == -1) {
                                    removeObject(j3);
                                    break;
                                }
                                // Unit records are 25 ints per 1-based id, with fields 6 and 7
                                // holding the position in 10 fractional bits. Slots pack x in the
                                // upper and y in the lower 16 bits.
                                int startX = GameState.units[(j3 - 1) * 25 + 6] >> 10;
                                int startY = GameState.units[(j3 - 1) * 25 + 7] >> 10;
                                int targetX = slot >> 16;
                                short targetY = (short) slot;
                                GameLogic2.clearColumn(j3);
                                if (GameLogic2.findPath(j3, startX, startY, targetX, targetY, 0))
                                    GameUtil.setStateAndAction(j3, 11);
                                break;
                            }

                            case 2:
                                // Types 2, 3 and 4 spawn waves of 1, 2 and 4.
                                GameWorld.spawnWave(1, 0);
                                break;

                            case 3:
                                GameWorld.spawnWave(2, 0);
                                break;

                            case 4:
                                GameWorld.spawnWave(4, 0);
                                break;

                            default:
                                break;
                        }
                    }
                }
                if (GameState.introTimer <= 0)
                    GameState.remainingTime -= GameState.tickDelta;
                // When time runs out, the closing timer starts at 2000 ms. Once no customers
                // remain, the board is reset a single time.
                if (GameState.remainingTime <= 0) {
                    if (!GameState.timeUp) {
                        GameState.timeUp = true;
                        GameState.closingTimer = 2000;
                    } else
                        GameState.closingTimer -= GameState.realDelta;
                    if (GameState.customerCount <= 0 && !GameState.allServed) {
                        GameState.allServed = true;
                        resetBoard();
                    }
                    // The exit sequence starts once: the player, and the helper if there is one,
                    // walk to the exit.
                    if (GameState.allServed && !GameState.exitStarted) {
                        GameState.exitStarted = true;
                        int b1;
                        GameLogic2.setCurrentIndexPacked((b1 = GameLogic2.getExitPosition()) >> 16, (short) b1, false);
                        if (GameState.hasHelper)
                            moveObject(GameState.helperId, b1 >> 16, (short) b1, 1);
                        // fadeTime starts at 1000 minus the player's final path value f, and drops
                        // to -closingTimer when f is below closingTimer + 1000. With closingTimer
                        // 1500 and f 800, fadeTime is -1500 and reaches 1000 after 2500 ms.
                        GameState.fadeTime = -findLastValue(GameState.playerId) + 1000;
                        int f;
                        if ((f = findLastValue(GameState.playerId)) < GameState.closingTimer + 1000) {
                            int f2 = GameState.closingTimer + 1000 - f;
                            GameState.fadeTime -= f2;
                        }
                        GameState.fadingOut = true;
                        GameState.redrawRequested = true;
                    }
                    if (GameState.fadingOut)
                        GameState.fadeTime += GameState.realDelta;
                    // Results are stored per level as three ints at (world × 10 + level) × 3:
                    // played flag, best score, stars. World 1, level 2 uses 36..38.
                    if (GameState.fadeTime > 1000) {
                        GameState.selectedWorld = GameState.nextWorld;
                        int best = getCell(GameState.worldIndex = GameState.nextWorld, GameState.levelIndex, 1);
                        if (GameState.score > best)
                            best = GameState.score;
                        int stars;
                        // Stars becomes 1 the first time perfectScore is reached and is never
                        // lowered.
                        if ((stars = getCell(GameState.worldIndex, GameState.levelIndex, 2)) == 0 && GameState.score >= GameState.perfectScore)
                            stars = 1;
                        int l2 = (GameState.worldIndex * 10 + GameState.levelIndex) * 3;
                        GameState.levelResults[l2] = 1;
                        GameState.levelResults[l2 + 1] = best;
                        GameState.levelResults[l2 + 2] = stars;
                        // The next level unlocks only when targetScore is reached.
                        if (!GameWorld.isUnlocked(GameState.worldIndex, GameState.levelIndex + 1) && GameState.score >= GameState.targetScore)
                            GameLogic.unlock(GameState.worldIndex, GameState.levelIndex + 1);
                        if (GameState.score >= GameState.targetScore) {
                            // Clearing the tenth level finishes the world. The selection then
                            // moves to the next world's first level while selectedWorld is below
                            // 4; otherwise the level index is held at 9 at most.
                            if (GameState.selectedLevel + 1 == 10)
                                GameState.worldFinished = true;
                            if (GameState.worldFinished && GameState.selectedWorld < 4) {
                                GameState.selectedWorld++;
                                GameState.selectedLevel = 0;
                            } else
                                GameState.selectedLevel = GameLogic.minOf(GameState.selectedLevel + 1, 9);
                        }
                        // worldCompleted is set for level index 9 in any world except 4.
                        if (GameState.worldIndex != 4 && GameState.levelIndex == 9 && GameState.score >= GameState.targetScore)
                            GameState.worldCompleted = true;
                        GameLogic2.saveGame();
                        GameState.levelFinished = true;
                        GameState.showResults = true;
                        GameLogic.resetGame();
                    }
                }
                if (GameState.introTimer >= 0)
                    GameState.introTimer -= GameState.realDelta;
                if (GameLogic2.isPlayerTurn()) {
                    if (GameState.bonusTimer > 0)
                        GameState.bonusTimer -= GameState.tickDelta;
                    // An item timer only runs down while the cell 2 right and 4 down from the item
                    // is free.
                    for (int k1 = 0; k1 < 3; k1++)
                        if (GameState.itemTimers[k1] >= 0) {
                            int n;
                            int pos = GameState.itemTimers[k1] >= 0
                                    ? ((n = GameUtil.getPackedPosition(k1)) >> 16) + 2 << 16 & ~0xffff | (short) n + 4 & 0xffff : -1;
                            if (!GameEngine.isOccupied(pos))
                                GameState.itemTimers[k1] -= GameState.tickDelta;
                        }

                }
                if ((GameState.cooldown -= GameState.tickDelta) < 0)
                    GameState.cooldown = 0;
                // Popups are 10 records of 8 ints. Field 7 delays the start; then field 5 counts
                // down the life while y in field 4 rises faster with age: 7 units per ms at life
                // 2000, 32 at life 0.
                for (int l1 = 0; l1 < 10; l1++)
                    if (GameState.popups[(l1 << 3) + 5] > 0)
                        if (GameState.popups[(l1 << 3) + 7] > 0)
                            GameState.popups[(l1 << 3) + 7] -= GameState.tickDelta;
                        else {
                            int i4 = 7 + (25 * (2000 - GameState.popups[(l1 << 3) + 5])) / 2000;
                            GameState.popups[(l1 << 3) + 5] -= GameState.tickDelta;
                            GameState.popups[(l1 << 3) + 4] -= i4 * GameState.tickDelta;
                        }

                switch (GameState.playerState) {
                    case 2:
                        // State 2 ends after 3600 ms with one advance. advancePending is cleared
                        // before finishTurn so tryAdvance does not run twice.
                        if ((GameState.stateTimer += GameState.realDelta) > 3600) {
                            tryAdvance();
                            GameState.advancePending = false;
                            finishTurn();
                        }
                        break;

                    default:
                        break;
                }
                // When the remove timer expires, removeTarget is removed and cleared. With no
                // order done yet, the selection is also reset.
                if (GameState.removeTimer > 0 && (GameState.removeTimer -= GameState.tickDelta) <= 0) {
                    GameState.removeTimer = 0;
                    GameUtil.removeAt(GameState.removeTarget);
                    GameState.removeTarget = -1;
                    if (GameState.ordersDone < 1)
                        GameLogic.resetSelection();
                }
                if (GameState.flashTimer > 0)
                    GameState.flashTimer -= GameState.tickDelta;
                // actionTimer spaces queued actions 200 ms apart; restoreState runs when it
                // expires.
                if (GameState.actionTimer > 0) {
                    if ((GameState.actionTimer -= GameState.realDelta) <= 0)
                        GameUtil.restoreState();
                } else
                    if (GameState.actionQueued) {
                        // Actions 80 to 87 skip both the queue and the hit. Actions 30 and 31 tick
                        // each target's cooldown twice, and 32 and 33 three times.
                        if (GameState.actionId != 32 && GameState.actionId != 33) {
                            if (GameState.actionId < 80 || GameState.actionId > 87)
                                GameCore.addToQueue(GameState.actionId);
                            GameUtil.pushValue(GameState.actionId);
                            GameState.actionTimer = 200;
                            for (int j5 = 0; j5 < GameState.targetCount; j5++) {
                                tickCooldown(GameState.targets[j5]);
                                if (GameState.actionId == 30 || GameState.actionId == 31)
                                    tickCooldown(GameState.targets[j5]);
                                if ((GameState.actionId == 10 || GameState.actionId == 12) && GameCore.getSlotItem(8) < 1)
                                    GameCore.spawnAt(41, GameWorld.getCenterOf(13) >> 16, (short) GameWorld.getCenterOf(13));
                            }

                            if (getType(GameState.playerId) == 2 && (GameState.actionId < 80 || GameState.actionId > 87)) {
                                GameLogic.registerHit();
                                GameWorld.assignItem(GameState.playerId, GameState.actionId);
                            }
                        } else {
                            for (int i5 = 0; i5 < GameState.targetCount; i5++) {
                                tickCooldown(GameState.targets[i5]);
                                tickCooldown(GameState.targets[i5]);
                                tickCooldown(GameState.targets[i5]);
                            }

                            if (getType(GameState.playerId) == 2)
                                GameEngine.scheduleHold(GameState.actionId);
                            else
                                GameUtil.pushValue(GameState.actionId);
                            GameState.actionTimer = 200;
                        }
                    }
                GameUtil.updateTimers();
                GameCore.updateEffects();
                if (GameState.introTimer <= 0)
                    GameCore.updateWorld(GameState.tickDelta);
                // Clamped to 0..400, so a negative frame time adds no steps.
                int k3 = i <= 0 ? 0 : i >= 400 ? 400 : i;
                // One camera update per 25 ms owed: 60 ms from an accumulator of 0 gives -60,
                // three steps, and 15 carried to the next frame.
                GameState.stepAccumulator -= k3;
                // camera moves in fixed steps of 25
                while (GameState.stepAccumulator < 0) {
                    GameState.stepAccumulator += 25;
                    steps++;
                }
                for (int k = 0; k < steps; k++)
                    updateCamera();

                GameWorld.updateAnimations(false);
                GameLogic.updateFrame(i);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Wipes all progress: all 50 level records, card states and achievements, leaving only world 0
     * level 0 marked as played. It saves, then sets options[2] to 0 so dispatchEvent no longer
     * jumps into screen 9.
     */
    public static void resetLevel() {
        for (int i = 0; i < 150; i += 3) {
            GameState.levelResults[i] = 0;
            GameState.levelResults[i + 1] = 0;
            GameState.levelResults[i + 2] = 0;
        }

        GameState.levelResults[0] = 1;
        GameState.modeIndex = 1;
        GameState.L_2 = true;
        GameState.selectedLevel = 0;
        GameState.selectedWorld = 0;
        GameState.worldIndex = 0;
        for (int j = 0; j < 42; j++)
            GameState.cardStates[j] = 0;

        for (int k = 0; k < 9; k++)
            GameState.achievements[k] = 0;

        GameLogic2.saveGame();
        GameState.options[2] = 0;
        GameLogic2.saveOptions();
        GameState.gameStarted = false;
    }

    /**
     * Field k (0..2) of level j (below 10) in world i.
     */
    public static int getCell(int i, int j, int k) {
        return GameState.levelResults[((i * 10 + j) * 3) + k];
    }

    /**
     * The cursor target x is (cell x × 4 + 2) << 10 from the upper half of playerPos, so x 10
     * gives 43008; y uses the lower half plus 63. While not paused, the x target is made relative
     * to cameraX.
     */
    public static void updateCamera() {
        int i = (GameState.playerPos >> 16 << 2) + 2 << 10;
        if (!isPaused() && !GameState.ordersShown) {
            GameWorld.setZoomLevel(i);
            i -= GameState.cameraX << 10;
        } else {
            GameWorld.setZoomLevel(0);
        }
        int j = ((short) GameState.playerPos << 2) + 61 + 2 << 10;
        GameState.cursorX = GameCore.computeSlide(GameState.cursorX, i, 512, 128);
        GameState.cursorY = GameCore.computeSlide(GameState.cursorY, j, 512, 128);
        syncCamera();
    }

    // packs coords: x in upper 16 bits, y in lower 16 bits
    public static int packPosition(int i, int j) {
        // x = anchor x + j and y = anchor y - 2j. Anchor (20, 30) with j 3 gives x 23, y 24,
        // packed as (23 << 16) | 24.
        return (GameState.anchorPoints[(i << 1)] + j) << 16 & 0xffff0000 | (GameState.anchorPoints[(i << 1) + 1] - (j << 1)) & 0xffff;
    }

    /**
     * Draws each live popup (life > 0, delay over) at its position less cameraX: its text line
     * first, then an optional amount line.
     */
    public static void drawSpeechBubbles() {
        for (int i1 = 0; i1 < 10; i1++)
            if (GameState.popups[(i1 << 3) + 5] > 0
                    && GameState.popups[(i1 << 3) + 7] <= 0) {
                GameState.graphics.setColor(GameState.popups[i1 << 3]);
                int shift = 0;
                int i2 = GameState.popups[(i1 << 3) + 3] >> 10;
                int j2 = GameState.popups[(i1 << 3) + 4] >> 10;
                boolean flag = GameState.popups[(i1 << 3) + 6] == 0;
                if (GameState.popups[(i1 << 3) + 1] >= 0) {
                    int k2 = GameUtil.measureText(0, GameState.strings[GameState.popups[(i1 << 3) + 1]]);
                    int i3;
                    // Style 0 text is right-anchored, so it is shifted right when it would start
                    // left of 0. Other styles are centred and kept between 0 and 240.
                    if (GameState.popups[(i1 << 3) + 6] == 0) {
                        i3 = 40;
                        if (i2 - k2 < 0)
                            shift = -(i2 - k2);
                    } else {
                        i3 = 33;
                        if (i2 - (k2 >> 1) < 0)
                            shift = -(i2 - (k2 >> 1));
                        if (i2 + (k2 >> 1) > 240)
                            shift = 240 - (i2 + (k2 >> 1));
                    }
                    int j3 = flag ? GameLogic2.getFontHeight(0)
                            : 2 * GameLogic2.getFontHeight(0);
                    // A bubble that would reach below 205 is pulled up, and its stored y is
                    // updated so the correction persists.
                    if (j2 + j3 > 205) {
                        j2 += 205 - (j2 + j3);
                        GameState.popups[(i1 << 3) + 4] = j2 << 10;
                    }
                    GameUtil.drawText(0, GameState.strings[GameState.popups[(i1 << 3) + 1]], i2 + shift - GameState.cameraX, j2, i3);
                }
                StringBuffer buffer = new StringBuffer();
                int l1 = 0;
                int l2;
                if (flag) {
                    l2 = 36;
                } else {
                    l2 = 33;
                    l1 = GameLogic2.getFontHeight(0);
                }
                // The amount is shown through strings[57] with the number filled in; negative
                // amounts get " -" and the absolute value.
                if (GameState.popups[(i1 << 3) + 2] != 0) {
                    if (GameState.popups[(i1 << 3) + 2] > 0) {
                        buffer.append(" ");
                        buffer.append(GameLogic.replacePlaceholder(GameState.strings[57],
                                (new StringBuffer()).append("").append(GameState.popups[(i1 << 3) + 2]).toString(), 1));
                    }
                    if (GameState.popups[(i1 << 3) + 2] < 0) {
                        buffer.append(" -");
                        int l3;
                        buffer.append(GameLogic.replacePlaceholder(GameState.strings[57],
                                (new StringBuffer()).append("")
                                .append((l3 = GameState.popups[(i1 << 3) + 2]) < 0 ? -l3 : l3).toString(), 1));
                    }
                }
                GameUtil.drawText(0, buffer.toString(), i2 + shift - GameState.cameraX, j2 + l1, l2);
            }

    }

    /**
     * Sends unit i to the exit. Units of types 3, 4 and 5 first release their task: state 4 if its
     * slot flags are 5, else 0. The unit is also taken out of its tile slot.
     */
    public static void removeObject(int i) {
        int j;
        if ((j = getType(i)) == 3 || j == 4 || j == 5) {
            int task = GameState.units[(i - 1) * 25 + 18];
            if (GameEngine.getSlotFlags(task) == 5) {
                GameUtil.setTaskDone(task, 4);
            } else {
                GameUtil.setTaskDone(task, 0);
            }
        }
        if (GameWorld.findTileSlot(i) >= 0) {
            int j1 = GameWorld.findTileSlot(i);
            int l = GameLogic.getTileIndex(i);
            if (j1 >= 0 && l >= 0)
                GameEngine.shiftTileSlots(j1, l);
        }
        int j2 = GameLogic2.getExitPosition();
        moveObject(i, j2 >> 16, (short) j2, 10);
    }

    public static void setBeValue(int i, int j, int k) {
        GameState.units[(i - 1) * 25 + 8] = j;
        GameState.units[(i - 1) * 25 + 9] = k;
    }

    /**
     * Unit ids are 1-based; field 1 of the 25-int record is the type.
     */
    public static int getType(int i) {
        return GameState.units[(i - 1) * 25 + 1];
    }

    // sends unit i along a path to (i2, i3) and gives it action i1 when a path is found
    public static void moveObject(int i, int i2, int i3, int i1) {
        GameLogic2.clearColumn(i);
        int startX = GameState.units[(i - 1) * 25 + 6] >> 10;
        int startY = GameState.units[(i - 1) * 25 + 7] >> 10;
        GameLogic2.clearColumn(i);
        if (GameLogic2.findPath(i, startX, startY, i2, i3, 0)) {
            GameUtil.setStateAndAction(i, i1);
        }
        // A player already at the target gets action 17 directly, and action 10 at the target
        // removes the unit at once, since no walk is needed.
        if (i == GameState.playerId && startX == i2 && startY == i3) {
            GameUtil.setStateAndAction(i, 17);
        }
        if (i1 == 10 && startX == i2 && startY == i3) {
            GameLogic.removeItem(i);
        }
    }

    /**
     * Appends (x, y) to the path of unit slot: up to 60 entries of three shorts (first field, x,
     * y), where a first field of -1 marks the end. The first field gets speed × units field 12 /
     * 250. A path that is already full is left unchanged.
     */
    public static void updatePath(int slot, int x, int y, int speed) {
        int coordIdx = speed * GameState.units[(slot - 1) * 25 + 12] / 250;
        int rowOffset = (slot - 1) * 3 * 60;
        int prevX = -1;
        int prevY = -1;
        int prevDX = 0;
        int prevDY = 0;

        for (int pathIndex = 0; pathIndex < 60; pathIndex++) {
            boolean endOfPath = GameState.paths[rowOffset] == -1;
            int px = endOfPath ? x : (int) GameState.paths[rowOffset + 1];
            int py = endOfPath ? y : (int) GameState.paths[rowOffset + 2];
            int dx = pathIndex > 0 ? px - prevX : 0;
            int dy = pathIndex > 0 ? py - prevY : 0;
            if (endOfPath) {
                // a point that keeps the same direction replaces the previous one
                if (pathIndex > 0 && GameCore.signum(prevDX) == GameCore.signum(dx)
                        && GameCore.signum(prevDY) == GameCore.signum(dy)) {
                    rowOffset -= 3;
                }
                GameState.paths[rowOffset] = (short) coordIdx;
                GameState.paths[rowOffset + 1] = (short) x;
                GameState.paths[rowOffset + 2] = (short) y;
                return;
            }
            prevX = px;
            prevY = py;
            prevDX = dx;
            prevDY = dy;
            rowOffset = rowOffset + 3;
        }
    }

    /**
     * Returns the first field of the unit's last path entry. It walks on while the next entry's
     * first field is positive, so a 0 or -1 there ends the walk.
     */
    public static int findLastValue(int i) {
        int j = (i - 1) * 3 * 60;
        while (GameState.paths[j + 3] > 0)
            j += 3;
        return GameState.paths[j];
    }

    /**
     * Ends the player's turn: records levelTime, frees the player and sends it home. A type 16
     * player also gets field 17 set and unit state 12.
     */
    public static void finishTurn() {
        GameState.lastActionTime = GameState.levelTime;
        GameState.playerState = 0;
        GameState.playerBusy = false;
        if (getType(GameState.playerId) == 16) {
            GameState.units[(GameState.playerId - 1) * 25 + 17] = 1;
            GameLogic2.setUnitState(GameState.playerId, 12);
        }
        if (GameState.advancePending)
            tryAdvance();
        GameState.playerPos = GameState.homePos;
        GameState.walkStep = 0;
    }

    // true when the first carried entry lies in the range that belongs to i
    public static boolean isAllowed(int i) {
        // With nothing carried, nothing is allowed; any i not listed allows everything.
        if (GameState.carriedIndex < 0)
            return false;
        int j = GameState.carried[0];
        switch (i) {
            case 8:
                return (j >= 10) && (j <= 12);

            case 24:
                return (j >= 30) && (j <= 31);

            case 56:
                return (j >= 61) && (j <= 64);

            case 83:
                return (j >= 85) && (j <= 87);

            case 78:
                return (j >= 80) && (j <= 82);

            case 74:
                return (j >= 75) && (j <= 77);

            case 123:
                return (j >= 126) && (j <= 127);
        }
        return true;
    }

    /**
     * Serves every table whose slot 0 holds a unit of type 9 or 20: scores 30 to 60 by field 14,
     * frees the tile slot and sends the unit, or its whole group, away. Two tables served in one
     * call add 10, three add 15.
     */
    public static void checkMatches() {
        int i = 0;
        for (int j = 0; j < 3; j++) {
            int p;
            if ((p = GameLogic.findSlot(j, 0)) == -1 || getType(p) != 9 && getType(p) != 20)
                continue;
            int x;
            switch (GameState.units[(p - 1) * 25 + 14]) {
                case 0:
                    x = 30;
                    break;

                case 1:
                    x = 40;
                    break;

                case 2:
                    x = 50;
                    break;

                case 3:
                case 4:
                    x = 60;
                    break;

                default:
                    x = 0;
                    break;
            }
            GameUtil.setCount(x);
            // The effect position turns the unit's fixed-point cell into screen units, (pos >> 10)
            // × 4, adding 61 to y as drawScene does.
            GameWorld.addEffect(16722132, 60, x, GameState.units[(p - 1) * 25 + 6] >> 10 << 2, (GameState.units[(p - 1) * 25 + 7] >> 10 << 2) + 61,
                    2000, 0);
            GameEngine.shiftTileSlots(j, 0);
            int group;
            // A negative group means the unit is alone.
            if ((group = GameState.units[(p - 1) * 25 + 20]) < 0) {
                removeObject(p);
            } else {
                int v = -1;
                // stops at the first unit of the group that has a task slot
                for (int k = 1; k <= 30
                        && (GameState.units[(k - 1) * 25 + 20] != group && k != p || (v = GameState.units[(k - 1) * 25 + 18]) < 0); k++) {
                }
                int a1;
                // Task state 5 becomes 4 and state 1 becomes 0; other states stay as they are.
                if ((a1 = GameEngine.getSlotFlags(v)) == 5)
                    GameUtil.setTaskDone(v, 4);
                if (a1 == 1)
                    GameUtil.setTaskDone(v, 0);
                // All 30 unit ids are scanned; every member of the group leaves, and p with them.
                for (int k = 1; k <= 30; k++)
                    if (GameState.units[(k - 1) * 25 + 20] == group || k == p)
                        removeObject(k);
            }
            i++;
        }

        if (i == 2) {
            GameUtil.setCount(10);
            GameWorld.addEffect(16722132, 64, 10, GameState.units[(GameState.playerId - 1) * 25 + 6] >> 10 << 2, (GameState.units[(GameState.playerId - 1) * 25 + 7] >> 10 << 2) + 61, 2000, 0);
        }
        if (i == 3) {
            GameUtil.setCount(15);
            GameWorld.addEffect(16722132, 65, 15, GameState.units[(GameState.playerId - 1) * 25 + 6] >> 10 << 2, (GameState.units[(GameState.playerId - 1) * 25 + 7] >> 10 << 2) + 61, 2000, 0);
        }
    }

    /**
     * Tests a cell point against the counter rectangle in 4× units. Returns the packed cell
     * (counterX, counterY + 10), or -1.
     */
    public static int findSlotHit(int i, int j) {
        if (GameCore.containsPoint(i << 2, j << 2, GameState.counterX << 2, GameState.counterY << 2, GameState.counterWidth, GameState.counterHeight))
            return GameState.counterX << 16 & 0xffff0000 | GameState.counterY + 10 & 0xffff;
        else
            return -1;
    }

    /**
     * Only the exact packed counter cell matches. Slot 35 is released before the point is tested
     * again 10 rows up.
     */
    public static int hitCellOffset(int i, int j) {
        if (i == GameState.counterX && j - 10 == GameState.counterY) {
            GameLogic.releaseSlot(35);
            return findSlotHit(i, j - 10);
        } else {
            return -1;
        }
    }

    /**
     * Tables are 3 records of 4 ints: x, y, width, height. A negative x or y means the table is
     * absent. The hit area starts 4 rows above y, and the returned cell is (x + 1, y + 7).
     */
    public static int hitCellLeft(int i, int j) {
        for (int k = 0; k < 3; k++) {
            if (GameState.tables[k << 2] < 0)
                continue;
            if (GameState.tables[(k << 2) + 1] < 0)
                continue;
            if (GameCore.containsPoint(i << 2, j << 2,
                    GameState.tables[k << 2] << 2, (GameState.tables[(k << 2) + 1] - 4) << 2,
                    GameState.tables[(k << 2) + 2], GameState.tables[(k << 2) + 3]))
                return (GameState.tables[k << 2] + 1) << 16 & 0xffff0000 | (GameState.tables[(k << 2) + 1] + 7) & 0xffff;
        }

        return -1;
    }

    public static boolean isPaused() {
        return GameState.menuPaused || GameState.playerBusy;
    }

    /**
     * cameraTarget has 10 fractional bits; cameraX takes its whole-pixel part whenever they
     * differ.
     */
    public static void syncCamera() {
        if (GameState.cameraTarget != GameState.cameraX << 10)
            GameState.cameraX = GameState.cameraTarget >> 10;
    }

    // draws the level scene for the current world
    public static void drawScene() {
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, 176, 205);
        if (GameState.worldIndex == 0) {
            int i = GameCore.scaleHalf(416), j = GameCore.scaleHalf(224), k = 205 - j;
            GameState.graphics.setColor(12571347);
            GameState.graphics.fillRect(0 - GameState.cameraX, k, i, j);
            int l = GameCore.scaleHalf(96), i1 = 205 - GameCore.scaleHalf(320);
            GameState.graphics.setColor(12706681);
            GameState.graphics.fillRect(0 - GameState.cameraX, i1, 240, l);
            int j1 = GameCore.scaleHalf(408), k1 = 205 - GameCore.scaleHalf(224);
            int l1 = GameCore.scaleHalf(72), i2 = GameCore.scaleHalf(224);
            GameState.graphics.setColor(9670045);
            GameState.graphics.fillRect(j1 - GameState.cameraX, k1, l1, i2);
        }
        if (GameState.worldIndex == 1) {
            int j2 = GameEngine.max(GameCore.scaleHalf(480), 176);
            int i3 = GameEngine.max(GameCore.scaleHalf(320), 205);
            int j3 = GameLogic.minOf(205 - i3, 0);
            int base;
            int k3 = GameEngine.max((base = 205 - GameCore.scaleHalf(320)) - j3, 0);
            GameState.graphics.setColor(10273876);
            GameState.graphics.fillRect(0 - GameState.cameraX, j3, j2, i3);
            int l3 = GameCore.scaleHalf(67);
            int i4 = GameEngine.max(GameCore.scaleHalf(480), 176);
            GameState.graphics.setColor(16705421);
            GameState.graphics.fillRect(0 - GameState.cameraX, j3, i4, l3 + k3);
            int k5 = GameCore.scaleHalf(235);
            int i6 = GameCore.scaleHalf(50) + GameCore.scaleHalf(9) + GameCore.scaleHalf(9);
            int k6 = GameCore.scaleHalf(150);
            GameState.graphics.setColor(10273876);
            GameState.graphics.fillRect(k5 - GameState.cameraX, j3, i6, k6 + k3);
            GameState.graphics.setColor(15392925);
            int l6 = k5 + GameCore.scaleHalf(9);
            int m6 = GameCore.scaleHalf(50);
            GameState.graphics.fillRect(l6 - GameState.cameraX, j3, m6, k6 + k3);
            int j5 = GameCore.scaleHalf(243);
            int l5 = base + GameCore.scaleHalf(150) - GameCore.scaleHalf(35);
            int n5 = GameEngine.max(GameCore.scaleHalf(480), 176) - j5;
            GameState.graphics.setColor(15392925);
            int o5 = GameCore.scaleHalf(35);
            GameState.graphics.fillRect(j5 - GameState.cameraX, l5, n5, o5);
        }
        if (GameState.worldIndex == 0) {
            GameState.graphics.setColor(12706681);
            GameState.graphics.fillRect(0 - GameState.cameraX, 0, GameEngine.max(176, 240), 45);
        }
        // Tiles are drawn row by row from -10 to 35 so lower rows overlap higher ones; a tile's
        // row is its field 3 plus 2.
        for (int k7 = -10; k7 < 36; k7++) {
            for (int i10 = 0; i10 < GameState.tileLayout.length / 3; i10++) {
                if (GameState.tiles[i10 * 5 + 3] + 2 == k7) {
                    int i11 = i10;
                    int c11 = 0;
                    int i12 = 0;
                    int j13 = 0;
                    int l13 = 0;
                    int i14 = 0;
                    switch (GameState.worldIndex) {
                        case 0:
                            c11 = 475;
                            i12 = 478;
                            j13 = 479;
                            l13 = 476;
                            i14 = 477;
                            break;

                        case 1:
                            i12 = 152;
                            j13 = 153;
                            l13 = 150;
                            i14 = 151;
                            break;

                        default:
                            break;
                    }
                    // Tile records are 5 ints: field 1 picks the 1-, 2- or 4-sprite layout, and
                    // fields 2 and 3 give the cell. The screen position is cell × 4, offset by 8
                    // in x and 53 in y, less cameraX.
                    int j14 = GameState.tiles[i11 * 5 + 1];
                    int k14 = GameState.tiles[i11 * 5 + 2];
                    int l14 = GameState.tiles[i11 * 5 + 3];
                    int i13 = GameEngine.getSlotFlags(i11);
                    int i15 = (k14 << 2) + 8 - GameState.cameraX;
                    int j15 = (l14 << 2) - 8 + 61;
                    int k15 = l13;
                    if (j14 == 4)
                        k15 = i14;
                    if (j14 == 1) {
                        if (GameState.worldIndex == 0)
                            i12 = c11;
                        GameWorld.drawSprite(i12, i15 - 9, j15 + 7, 20, 0);
                        GameUtil.notifyMatching(i11, 0, 0);
                        // Decoration records are 7 ints; field 6 is set to 1 only while drawIcon
                        // runs and is then reset.
                        for (int k16 = 0; k16 < GameState.decorations.length; k16 += 7) {
                            if (GameState.selectedWorld % 2 == 0) {
                                if (i11 == 0) {
                                    int w = GameCore.scaleHalf(16);
                                    int h = GameCore.scaleHalf(60);
                                    GameState.graphics.setColor(7982822);
                                    GameState.graphics.fillRect(68 - GameState.cameraX, 133, w, h);
                                    GameState.graphics.setColor(0);
                                    GameState.graphics.drawLine(68 - GameState.cameraX, 133, 68 - GameState.cameraX, h + 133);
                                    GameState.graphics.drawLine(68 - GameState.cameraX + w, 133, 68 - GameState.cameraX + w, h + 133);
                                }
                                if (i11 == 1) {
                                    int w = GameCore.scaleHalf(16);
                                    int h = GameCore.scaleHalf(36);
                                    GameState.graphics.setColor(7982822);
                                    GameState.graphics.fillRect(68 - GameState.cameraX, 157, w, h);
                                    int l16 = h + 157;
                                    int h2 = GameCore.scaleHalf(26);
                                    GameState.graphics.setColor(6132375);
                                    GameState.graphics.fillRect(68 - GameState.cameraX, l16, w, h2);
                                    GameState.graphics.setColor(0);
                                    GameState.graphics.drawLine(68 - GameState.cameraX, l16, 68 - GameState.cameraX + w, l16);
                                    int top = l16 - GameCore.scaleHalf(36);
                                    int total = GameCore.scaleHalf(36) + GameCore.scaleHalf(26);
                                    GameState.graphics.drawLine(68 - GameState.cameraX, top, 68 - GameState.cameraX, top + total);
                                    GameState.graphics.drawLine(68 - GameState.cameraX + w, top, 68 - GameState.cameraX + w, top + total);
                                    GameState.graphics.drawLine(68 - GameState.cameraX, top + total, 68 - GameState.cameraX + w, top + total);
                                }
                            }
                            if (GameState.selectedWorld == 3 && GameState.levelIndex != 6
                                    && (GameState.decorations[k16] == 14 && i11 == 0 || GameState.decorations[k16] == 15 && i11 == 1
                                    || GameState.decorations[k16] == 16 && i11 == 1 || GameState.decorations[k16] == 17 && i11 == 2)) {
                                GameState.decorations[k16 + 6] = 1;
                                GameLogic.drawIcon(k16);
                                GameState.decorations[k16 + 6] = 0;
                            }
                        }

                    }
                    if (j14 == 2) {
                        GameWorld.drawSprite(i12, i15 - 9, j15 + 7, 20, 0);
                        GameUtil.notifyMatching(i11, 0, 0);
                        GameWorld.drawSprite(j13, i15 + 17, j15 + 7, 20, 0);
                        GameUtil.notifyMatching(i11, 1, 0);
                    }
                    if (j14 == 4) {
                        GameWorld.drawSprite(i12, i15 - 9, j15 + 4, 20, 0);
                        GameUtil.notifyMatching(i11, 2, 0);
                        GameWorld.drawSprite(j13, i15 + 17, j15 + 4, 20, 0);
                        GameUtil.notifyMatching(i11, 3, 0);
                        GameWorld.drawSprite(i12, i15 - 9, j15 + 11, 20, 0);
                        GameUtil.notifyMatching(i11, 0, 0);
                        GameWorld.drawSprite(j13, i15 + 17, j15 + 11, 20, 0);
                        GameUtil.notifyMatching(i11, 1, 0);
                    }
                    if (j14 > 1) {
                        GameWorld.drawSprite(k15, i15, j15, 20, 0);
                    }
                    int l17 = -1;
                    // Slot flags 2 use marker sprite 71, and flags 4 and 5 sprite 70. One marker
                    // is drawn for each count from getValueAt, offset by layout.
                    if (i13 == 2)
                        l17 = 71;
                    if (i13 == 5 || i13 == 4)
                        l17 = 70;
                    if (l17 >= 0) {
                        for (int i16 = 0; i16 < GameWorld.getValueAt(i11); i16++) {
                            int offset = GameWorld.getValueAt(i11) == 1 && j14 > 1 ? GameUtil.getSlotOffset(i16 + 1) : GameUtil.getSlotOffset(i16);
                            int mx = i15 + (offset >> 16);
                            int my = j15 + (short) offset;
                            if (j14 == 1)
                                my += 14;
                            if (j14 == 2) {
                                mx += 6;
                                my += 12;
                            }
                            if (j14 == 4) {
                                mx += 6;
                                my += 16;
                            }
                            GameWorld.drawSprite(l17, mx, my, 20, 0);
                        }
                    }
                    for (int i16 = 0; i16 < j14; i16++)
                        GameUtil.notifyMatching(i11, j14 - i16 - 1, 1);

                    if (GameState.tiles[i11 * 5] == 4 || GameState.tiles[i11 * 5] == 5) {
                        GameLogic.drawMarker(i15 + GameEngine.getSpriteWidth(k15) / 2 + GameState.cameraX, j15 + GameCore.getSpriteHeight(k15) / 2, 20, 16, -1, 0, false, false);
                        GameWorld.drawSprite(69, i15 + GameEngine.getSpriteWidth(k15) / 2, j15 + GameCore.getSpriteHeight(k15) / 2 - 12, 33, 0);
                    }
                }
            }

            GameLogic2.updateSpriteVisibility(k7);
            GameEngine.drawHud(k7);
            GameLogic.drawRowItems(k7);
            if (GameLogic2.isPlayerTurn()) {
                for (int l10 = 0; l10 < 3; l10++) {
                    if (GameState.itemTimers[l10] >= 0) {
                        int n = GameUtil.getPackedPosition(l10);
                        int px = n >> 16;
                        short py = (short) n;
                        int sprite = GameState.itemTypes[l10] == 0 ? 222 : 225;
                        // Items are drawn in the pass for row py + 3, so they layer correctly with
                        // the tiles.
                        if (py + 3 == k7)
                            GameWorld.drawSprite(sprite, (px << 2) - GameState.cameraX, (py << 2) + 61, 20, 0);
                    }
                }

            }
        }
        GameLogic2.drawTopBar();
        if (!isPaused())
            GameUtil.drawItems(false);
        GameCore.drawBackdrop();
        if (isPaused())
            GameUtil.fillBackground(17);
        drawHealthBar();
        GameWorld.drawSprite(62, 176, 205, 40, 0);
        drawSpeechBubbles();
        GameEngine.drawMenu();
        GameLogic.drawPanel();
        GameLogic.drawRowItems(36);
        if (GameState.cursorVisible)
            GameWorld.drawSprite(18, GameState.cursorX >> 10, GameState.cursorY >> 10, 36, 0);
        GameWorld.drawStatusText();
        // The overlay alpha is fadeTime × 255 / 1000, held to 0..255.
        if (GameState.fadingOut) {
            int l4 = GameEngine.max(0, GameLogic.minOf((GameState.fadeTime * 255) / 1000, 255));
            GameEngine.drawOverlay(l4);
        }
    }

    /**
     * Removes the next order only when one is pending, and counts it as done.
     */
    public static void tryAdvance() {
        if (GameLogic.hasPending()) {
            GameUtil.removeAt(GameState.ordersDone);
            GameState.ordersDone++;
        }
    }

    /**
     * The bar is orderCount × 12 + 14 px wide, so 5 orders give 74 px. While flashTimer runs, its
     * colours alternate every 100 ms.
     */
    public static void drawHealthBar() {
        int i = GameState.orderCount * 12 - 2;
        i += 16;
        if ((GameState.flashTimer > 0) && GameState.flashTimer / 100 % 2 == 0)
            GameState.graphics.setColor(11933187);
        else
            GameState.graphics.setColor(12220764);
        GameState.graphics.fillRect(0, 186, i, 19);
        GameState.graphics.setColor(0);
        GameState.graphics.drawRect(0, 186, i, 19);
        if (GameState.flashTimer > 0 && GameState.flashTimer / 100 % 2 == 0)
            GameState.graphics.setColor(15802921);
        else
            GameState.graphics.setColor(16641744);
        GameState.graphics.fillRect(2, 188, i - 2 - 2, 17);
        GameState.graphics.setColor(0);
        GameState.graphics.drawRect(2, 188, i - 2 - 2, 17);
        for (int j = 0; j < GameState.orderCount; j++)
            if (GameState.orders[j] >= 0) {
                // Done orders use getLayer and open ones getLayerB; the current order alternates
                // between the two every 125 ms.
                int k = j >= GameState.ordersDone ? GameUtil.getLayerB(GameState.orders[j]) : GameUtil.getLayer(GameState.orders[j]);
                if (GameState.ordersDone == j)
                    k = GameState.levelTime % 250 < 125 ? GameUtil.getLayer(GameState.orders[j]) : GameUtil.getLayerB(GameState.orders[j]);
                GameWorld.drawSprite(k, 8 + j * 12, 190, 20, 0);
            }

        if (!GameState.ordersShown) {
            return;
        }
        GameUtil.fillBackground(17);
        // The order overlay is orderCount × 22 + 44 wide and lists the icons of done orders from x
        // + 22.
        int l = GameState.orderCount * 22 + 44, i1 = GameState.ordersX, j1 = GameState.ordersY;
        GameState.graphics.setColor(12220764);
        GameState.graphics.fillRect(i1, j1, l, 52);
        GameState.graphics.setColor(0);
        GameState.graphics.drawRect(i1, j1, l, 52);
        GameState.graphics.setColor(16641744);
        GameState.graphics.fillRect(i1 + 4, j1 + 4, l - 4 - 4, 44);
        GameState.graphics.setColor(0);
        GameState.graphics.drawRect(i1 + 4, j1 + 4, l - 4 - 4, 44);
        int k1 = GameState.ordersX + 22;
        j1 += 26;
        for (int l1 = 0; l1 < GameState.ordersDone; l1++) {
            int icon;
            GameWorld.drawSprite(icon = GameUtil.getItemField(GameState.orders[l1]), k1, j1, 6, 0);
            k1 += 4 + GameEngine.getSpriteWidth(icon);
        }
    }

    /**
     * Counts item i's cooldown (field 10 of its 17-int record) down by one. Reaching 0 triggers a
     * spawn near the related item: 25 → 27, 26 → 29, 32 and 33 → 34.
     */
    public static void tickCooldown(int i) {
        if (GameState.itemData[i * 17 + 10] > 0) {
            GameState.itemData[i * 17 + 10]--;
            if (GameState.itemData[i * 17 + 10] == 0) {
                int j = -1;
                switch (i) {
                    case 25:
                        j = 27;
                        break;

                    case 26:
                        j = 29;
                        break;

                    case 32:
                    case 33:
                        j = 34;
                        break;

                    default:
                        break;
                }
                // Items 46 to 54 also clear texts when their cooldown ends.
                if (i >= 46 && i <= 54)
                    GameLogic2.clearTexts(12288);
                int p;
                if ((p = GameLogic.categoryOf(j)) >= 0)
                    GameCore.spawnAt(p, GameWorld.getCenterOf(j) >> 16, (short) GameWorld.getAnchorOf(j));
            }
        }
    }

    // returns the index of the item whose area contains (x, y), or -1
    public static int hitIndex(int x, int y) {
        // Only items with a running timer (>= 0) can be hit; each area is 22 × 22 at the item's
        // cell × 4.
        for (int i = 0; i < 3; i++) {
            int p;
            if (GameState.itemTimers[i] >= 0 && GameCore.containsPoint(x, y, (p = GameUtil.getPackedPosition(i)) >> 16 << 2, (short) p << 2, 22, 22))
                return i;
        }
        return -1;
    }

    // empties the board slots and clears every card state below 2
    public static void resetBoard() {
        for (int i = 0; i < 8; i++)
            GameState.boardSlots[i] = -1;

        // Card states of 2 and above survive the reset.
        for (int i = 0; i < 42; i++)
            if (GameState.cardStates[i] < 2)
                GameState.cardStates[i] = 0;
    }
}
