/*
 * Builds PNG images from palette-indexed frames, runs the game's screen stack and menus, and
 * advances and draws the level each frame, with all methods sharing state through static GameState
 * fields rather than objects. encodeImage turns a frame from pixelData into PNG bytes, and
 * mirrorCopy can first produce a flipped frame at the same offset. Screen flow runs through
 * resetState, pushScreen, loadStage, dispatchEvent and switchScreen: a push sends the leave event
 * to the old top, reads the new screen's record, and event 0 then rebuilds its node tree. During
 * play, drawBackground advances timers, spawns, actions and the end-of-level sequence, while
 * drawScene paints the world row by row. Units are 25-int records addressed as (unit - 1) * 25,
 * paths are 60 three-short entries per unit, and positions pack x in the high 16 bits and y in the
 * low 16.
 */
import javax.microedition.midlet.MIDlet;

public class PngEncoder {

    /**
     * Encodes a gridWidth × gridHeight image from pixelData, one palette index byte per pixel,
     * starting at pixelPos (width and height swap when transposed). Returns pixelPos moved past the
     * width × height bytes it read, so frames can be encoded back to back.
     */
    public static int encodeImage(int pixelPos) {
        // dataOffset is reset so each call writes a fresh stream from the start of the output, and
        // savedOffset keeps the final offset when the call ends. The eight bytes appended next are
        // the fixed PNG signature, which every PNG stream must begin with.
        GameState.dataOffset = 0;
        GameWorld.appendBytes(new byte[] { 
            -119, 80, 78, 71, 13, 10, 26, 10
        }, 8);
        // When transposed, the stored grid is read with width and height swapped, so width is the
        // output width and height the output height.
        int width = GameState.transposed ? GameState.gridHeight : GameState.gridWidth, height = GameState.transposed ? GameState.gridWidth : GameState.gridHeight, palette = GameState.paletteIndex;
        // Header fields are width and height as big-endian 32-bit values in bytes 0 to 7, then bit
        // depth 8, colour type 3 (palette indexed), and compression, filter and interlace method
        // all 0. That makes the 13 bytes passed to writeChunk. Because the bit depth is 8, each
        // pixel is exactly one palette index byte, which matches pixelData.
        GameUtil.writeIntBigEndian(0, width);
        GameUtil.writeIntBigEndian(4, height);
        GameState.outBuffer[8] = 8;
        GameState.outBuffer[9] = 3;
        GameState.outBuffer[10] = 0;
        GameState.outBuffer[11] = 0;
        GameState.outBuffer[12] = 0;
        GameLogic2.writeChunk(GameState.pngHeader, 13);
        // Palette entries are 16-bit 5-6-5 colours expanded to 8 bits per channel. Entry i goes to
        // bytes i*3 .. i*3+2, and the loop never writes the three bytes of entry 0.
        for (int i = 1; i < GameState.palettes[palette].length; i++) {
            short rgb = GameState.palettes[palette][i];
            // Each channel is widened by shifting it left and copying its top bits into the freed
            // low bits, so the full range maps onto 0..255. Red 31 gives 248 + 7 = 255, green 63
            // gives 252 + 3 = 255, and blue 16 gives 128 + 4 = 132. Masking after each shift drops
            // the sign bits that the short's arithmetic shift brings in.
            int red = rgb >> 11 & 0x1f;
            GameState.outBuffer[i * 3] = (byte)((red << 3) + (red >> 2));
            int green = rgb >> 5 & 0x3f;
            GameState.outBuffer[i * 3 + 1] = (byte)((green << 2) + (green >> 4));
            int blue = rgb & 0x1f;
            GameState.outBuffer[i * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
        }

        // The palette chunk length is three bytes per entry, so a 16-entry palette writes 48
        // bytes.
        GameLogic2.writeChunk(GameState.paletteChunk, GameState.palettes[palette].length * 3);
        GameLogic2.writeChunk(GameState.trnsChunk, 1);
        // frameOffset records where this frame's pixels begin relative to baseOffset. mirrorCopy
        // reads that same offset from mirrorSource and writes to baseOffset + frameOffset.
        GameState.frameOffset = pixelPos - GameState.baseOffset;
        // The two bytes stored here go out ahead of the deflate blocks as the zlib stream header.
        // The Adler-32 checksum of the raw bytes closes the stream after the last block.
        GameState.outBuffer[0] = 120;
        GameState.outBuffer[1] = -38;
        GameLogic2.writeChunk(GameState.chunkOut, 2);
        // sumA and sumB are the two Adler-32 sums, starting at 1 and 0. remaining counts the raw
        // bytes left: one filter byte plus width pixels per row, so a 10 × 20 image gives
        // 11 × 20 = 220 bytes in a single block.
        int sumA = 1, sumB = 0, remaining = (width + 1) * height, column = 0;
        // image data is written as stored deflate blocks of at most 4087 bytes
        do {
            // Example: 10000 raw bytes give blocks of 4087, 4087 and 1826. Only the last block
            // leaves remaining at 0 after the subtraction, which sets its final flag below.
            int blockLength = remaining;
            if (remaining > 4087)
                blockLength = 4087;
            remaining -= blockLength;
            // column keeps counting across blocks, so a row can start in one block and end in the
            // next. The filter byte still falls on every multiple of width + 1.
            for (int offset = 0; offset < blockLength; offset++) {
                int value = 0;
                // every row starts with a zero filter byte
                if (column % (width + 1) != 0)
                    value = GameState.pixelData[pixelPos++];
                column++;
                // Block data starts at outBuffer[5], which leaves the first five bytes for the
                // stored block header filled in after the loop.
                GameState.outBuffer[offset + 5] = (byte)value;
                // Java bytes are signed, so palette indexes 128..255 read as negative values.
                // Adding 256 restores the unsigned value the checksum needs.
                if (value < 0)
                    value += 256;
                sumA += value;
                sumB += sumA;
                // Reducing both sums modulo 65521 at every step keeps each below 65521. So sumB +
                // sumA never overflows an int, and the final (sumB << 16) + sumA fits in 32 bits.
                sumA %= 65521;
                sumB %= 65521;
            }

            // In the stored block header, byte 0 is 1 for the final block and 0 otherwise, with
            // block type 0 in both cases. Then come the length as two little-endian bytes and its
            // ones' complement as two more. For a length of 1826, the length bytes are 34 and 7
            // and the complement bytes are 221 and 248.
            if (remaining == 0)
                GameState.outBuffer[0] = 1;
            else
                GameState.outBuffer[0] = 0;
            GameState.outBuffer[1] = (byte)blockLength;
            GameState.outBuffer[2] = (byte)(blockLength >>> 8);
            GameState.outBuffer[3] = (byte)(65535 - blockLength);
            GameState.outBuffer[4] = (byte)((65535 - blockLength) >>> 8);
            GameLogic2.writeChunk(GameState.chunkOut, blockLength + 5);
        } while (remaining > 0);

        // The checksum goes out big-endian after the last block, followed by an end chunk of
        // length 0.
        GameUtil.writeIntBigEndian(0, (sumB << 16) + sumA);
        GameLogic2.writeChunk(GameState.chunkOut, 4);
        GameLogic2.writeChunk(GameState.endChunk, 0);
        GameState.savedOffset = GameState.dataOffset;
        return pixelPos;
    }

    /**
     * Copies one width × height frame from mirrorSource into pixelData at baseOffset +
     * frameOffset. It flips left-right when flipX is set and top-bottom when flipY is set; the
     * source is always read forward from frameOffset.
     */
    public static void mirrorCopy(boolean flipX, boolean flipY) {
        // Clearing transposed makes the next encodeImage use gridWidth as the width, which matches
        // the row length copied here.
        GameState.transposed = false;
        // dst starts at the frame's first pixel, moves by step within a row and by rowStep after
        // each row. src walks forward one byte at a time throughout.
        int dstPos = GameState.baseOffset + GameState.frameOffset, srcPos = GameState.frameOffset, step = 1, rowStep = 0;
        if (flipX) {
            // A horizontal flip writes each row from its last column backwards. With width 4 the
            // walk starts at offset 3 and ends at -1 after one row. rowStep 8 then moves it to
            // offset 7, the end of the next row.
            dstPos += GameState.gridWidth - 1;
            step = -1;
            if (!flipY)
                rowStep = GameState.gridWidth << 1;
        }
        // With both flags the walk runs backwards from the very last pixel and rowStep stays 0,
        // because the end of each reversed row is already the end of the row above.
        if (flipY) {
            // A vertical flip starts at the last row and writes forward. With width 4 and height 3
            // the walk starts at 8 and ends at 12 after one row. rowStep -8 then brings it back to
            // 4, the start of the row above.
            dstPos += GameState.gridWidth * (GameState.gridHeight - 1);
            if (!flipX)
                rowStep = -GameState.gridWidth << 1;
        }
        for (int y = 0; y < GameState.gridHeight; y++) {
            for (int x = 0; x < GameState.gridWidth; x++) {
                GameState.pixelData[dstPos] = GameState.mirrorSource[srcPos];
                dstPos += step;
                srcPos++;
            }

            dstPos += rowStep;
        }

    }

    /**
     * The scan starts at the index stored in word 46 of the record at basePtr. A value of 0
     * returns that start index unchanged. Any other value scans codes until the code 15 ends the
     * list.
     */
    public static int lookupEntry(int basePtr, int value) {
        int idx = GameState.gameData[basePtr + 46];
        if (value != 0) {
            int code;
            // idx is advanced before the comparison, so a match returns the index just past the
            // matching code. With codes 3, 7, 15 from index s and value 7, the result is s + 2.
            // With value 9 the scan stops on the 15 and also returns s + 2.
            while ((code = GameState.entryCodes[idx]) != 15) {
                idx++;
                if (code == value)
                    return idx;
            }
        }
        return idx;
    }

    public static void closeStream() {
        // Any exception from close is ignored, and the field is cleared either way, so a second
        // call does nothing.
        if (GameState.stream != null) {
            try {
                GameState.stream.close();
            } catch (Exception _ex) {
            }
            GameState.stream = null;
        }
    }

    public static void resetState() {
        // While loading, only string set 1 is loaded and nothing else is reset.
        if (GameState.isLoading) {
            GameEngine.loadStrings(1);
            return;
        }
        GameState.interrupted = false;
        // Setting screenTop to -1 empties the screen stack, so the next pushScreen sends no leave
        // event.
        GameState.screenTop = -1;
        // With a menu present, the stack restarts at pendingScreen when one is waiting, and
        // pendingScreen is then cleared. Otherwise it restarts at screen 2.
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
        if (!GameState.gameRunning) {
            try {
                // If the X-Mrg-GMG-URL property is missing or empty, or reading it fails, word 787
                // of gameData is set to 2.
                String url;
                if ((url = ((MIDlet) GameState.midlet).getAppProperty("X-Mrg-GMG-URL")) == null || url.equals(""))
                    GameState.gameData[787] = 2;
            } catch (Exception e) {
                GameState.gameData[787] = 2;
            }
            int variant = GameWorld.randomBetween(0, 1);
            // gameData[729] is the record offset of screen 0, the same one loadStage reads as
            // gameData[screen + 729]. Its item count sits at offset 2 and its items start at
            // offset 3. The random upper bound comes from the word at offset 4 or 5, chosen by
            // variant.
            short base = GameState.gameData[729];
            short count = GameState.gameData[669 + (base + 4 + variant)];
            int position = GameWorld.randomBetween(0, count);
            short list = GameState.gameData[729];
            // insert entry 11 at the chosen position, shifting the rest back
            for (int k = GameState.gameData[669 + (list + 2)] - 1; k > position; k--)
                GameState.gameData[669 + (list + k + 3)] = GameState.gameData[669 + (list + k + 2)];
            GameState.gameData[669 + (list + position + 3)] = (short) 11;
            if (!GameState.gameRunning) {
                // These are the first-run defaults for menus, selections and settings. gameRunning
                // is set last, so the whole first-run block runs only once.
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
        // Screen 0 is always pushed first. Any waiting nextScreen then goes on top of it and
        // nextScreen is cleared.
        pushScreen(0);
        if (GameState.nextScreen != -1) {
            pushScreen(GameState.nextScreen);
            GameState.nextScreen = -1;
        }
    }

    /**
     * Screen event hook. event is the event kind for screen: 0 when loadStage loads a screen, 1
     * just before pushScreen covers it. arg is never read.
     */
    public static void dispatchEvent(int screen, int event, int arg) {
        if (event == 0) {
            // Event 0 arrives from loadStage after a screen's record is read. It sets
            // redrawRequested when worldCompleted is set and otherwise keeps its value.
            GameState.redrawRequested = GameState.worldCompleted || GameState.redrawRequested;
            // selectionReset is read once and cleared at once, so only this load acts on it.
            boolean clearSelection = GameState.selectionReset;
            GameState.selectionReset = false;
            // A wait with no result pending is abandoned.
            if (GameState.waitingForResult && GameState.pendingResult == -1)
                GameState.waitingForResult = false;
            // When a resume is requested and option 2 is 1, screen 9 goes on top of screen 0
            // unless it is already there. The rest of event 0 is then skipped, because that push
            // rebuilds screen 9 itself. With option 2 off, the request is simply dropped.
            if (screen == 0 && GameState.resumeOnStart) {
                if (GameState.options[2] == 1) {
                    // The stack top is read only while the game is running and the stack is not
                    // empty; otherwise screen 0 is assumed. The same expression recurs throughout
                    // this class.
                    int topScreen = (GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0;
                    if (!(topScreen == 9))
                        pushScreen(9);
                    GameState.resumeOnStart = false;
                    return;
                }
                GameState.resumeOnStart = false;
            }
            if (screen == 0) {
                GameState.lastMenuItem = -1;
                GameState.lastOptionItem = -1;
            }
            if (screen == 0) {
                GameState.gameData[755] = 0;
                GameState.gameData[815] = 0;
            }
            if (screen == 9) {
                // autoStart jumps straight into world 0, level 0. 4300 is the value that
                // drawBackground runs its level loop for when it is on top of screenHistory.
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
                // Leaving a finished world without a finished level clears the world-completed
                // flag.
                if (GameState.worldFinished && !GameState.levelFinished && GameState.worldCompleted)
                    GameState.worldCompleted = false;
                // switchScreen(10) loads the item images and sets imagesLoaded. So when screen 9
                // follows it, one reload is skipped and the flag is cleared instead.
                if (!GameState.imagesLoaded) {
                    GameLogic2.loadItemImages();
                } else {
                    GameState.imagesLoaded = false;
                }
                GameState.gameData[839] = 2;
                GameState.gameData[843] = 2;
                GameState.menuState = 0;
            }
            // Every event-0 path that reaches this point rebuilds the node tree for screen.
            switchScreen(screen);
            return;
        }
        if (event == 1) {
            // Event 1 is the leave event that pushScreen sends before a new screen covers this
            // one. Screen 6 saves the game as it is left.
            GameEngine.setCurrentIndex(0, true);
            if (screen == 6) {
                GameLogic2.saveGame();
            }
            if (screen == 10 || screen == 11) {
                // Screens 10 and 11 set redrawRequested to exactly worldCompleted, so it can also
                // be cleared here.
                GameState.redrawRequested = GameState.worldCompleted;
                return;
            }
        } else if (event == 2) {
            // Event 2 rebuilds everything for screen and then calls enqueueEvent with 1, 32769, 1
            // and 2.
            GameUtil.buildDisplayList();
            GameWorld.initGame();
            switchScreen(screen);
            GameCore.enqueueEvent(1, 32769, 1, 2);
            return;
        } else if (event == 3) {
            // For event 3, after command 12 with a confirmed new game, all progress is reset.
            // Then, only when there is no menu, the screen is rebuilt.
            if (GameState.lastCommand == 12 && GameState.newGameConfirmed)
                resetLevel();
            if (!GameState.hasMenu) {
                GameWorld.initGame();
                switchScreen(screen);
            }
            return;
        } else if (event == 4 && GameState.reloadOnReturn) {
            // Event 4 rebuilds the screen only when reloadOnReturn is set.
            GameWorld.initGame();
            GameUtil.buildDisplayList();
            switchScreen(screen);
        }
    }

    public static void loadStage() {
        // In a screen record, gameData[screen + 729] holds an offset relative to 669. Word 0 is
        // the screen type with bit 15 stripped, word 1 is a parameter, and the rest depends on the
        // type.
        int screen = GameState.screenStack[GameState.screenTop];
        short item;
        int record = GameState.gameData[screen + 729] + 669;
        GameState.screenType = (short) (GameState.gameData[record] & ~0x8000);
        GameState.screenParam = GameState.gameData[record + 1];
        GameState.itemCount = 0;
        GameState.firstVisible = 0;
        GameEngine.setCurrentIndex(0, false);
        int fontHeight;
        // visibleRows fits whole rows of the font height into what is left of 205 after
        // subtracting the font height, 6 and 37. A font height of 12 gives (205 - 12 - 6 - 37) /
        // 12 = 12 rows. A font height of 0 leaves visibleRows unchanged.
        if ((fontHeight = GameLogic2.getFontHeight(0)) != 0)
            GameState.visibleRows = ((205 - GameLogic2.getFontHeight(0) - 6) - 37) / fontHeight;
        // These two checks keep selectedIndex inside the visible window. With selectedIndex 15 and
        // 12 visible rows, firstVisible becomes 15 - 12 + 1 = 4. pushScreen sets selectedIndex to
        // 0, so a fresh push leaves firstVisible at 0.
        if (GameState.firstVisible > GameState.selectedIndex)
            GameState.firstVisible = GameState.selectedIndex;
        if (GameState.firstVisible <= GameState.selectedIndex - GameState.visibleRows)
            GameState.firstVisible = (GameState.selectedIndex - GameState.visibleRows) + 1;
        if (GameState.screenType == 0) {
            // Menu items start at record + 3, with their count at record + 2. Entries of -1 are
            // left out, as are items whose four-word record has 2 at offset 2.
            for (int idx = 3; idx < GameState.gameData[record + 2] + 3; idx++)
                if ((item = GameState.gameData[record + idx]) != -1 && GameState.gameData[741 + ((item << 2) + 2)] != 2) {
                    GameState.menuItems[GameState.itemCount] = item;
                    GameState.itemCount++;
                }
        } else
            if (GameState.screenType == 1) {
                // A type 1 screen shows one text block. Kind 1 means word 3 is a string id, and
                // screen 3 also gets string 76 after a blank line. Any other kind leaves the
                // message empty. itemCount becomes 1 for the single text item.
                String text = "";
                short textKind = GameState.gameData[record + 2];
                short textId = GameState.gameData[record + 3];
                if (textKind == 1) {
                    text = GameState.strings[textId];
                    if (screen == 3)
                        text = text + "\n\n" + GameState.strings[76];
                }
                GameState.message = text;
                GameState.itemCount++;
            }
        // Event 0 is skipped while loading or while the softkeys are hidden.
        if (!GameState.isLoading && !GameState.softkeysHidden)
            dispatchEvent(screen, 0, 0);
        if (GameState.screenType == 0)
            GameLogic2.getFontHeight(0);
    }

    /**
     * The current top gets the leave event (event = 1) first; then the new screen starts with
     * selection 0 and is loaded. screenStack needs room for one more entry.
     */
    public static void pushScreen(int screen) {
        // When screenTop is -1 nothing is on the stack, so no leave event is sent.
        if (GameState.screenTop >= 0)
            dispatchEvent((GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0, 1, 0);
        GameState.screenTop++;
        GameState.screenStack[GameState.screenTop] = screen;
        GameState.selectedIndex = 0;
        // loadStage reads the new top and, through event 0, rebuilds its nodes.
        loadStage();
    }

    public static void checkUpdate() {
        boolean opened;
        // When the URL from the X-Mrg-GMG-URL property opens, the game is destroyed.
        if (opened = GameLogic.openUrl(((MIDlet) GameState.midlet).getAppProperty("X-Mrg-GMG-URL"))) {
            GameEngine.destroyGame();
        }
    }

    public static void drawArrows(boolean top, boolean bottom) {
        // While arrowsHidden is set, neither arrow is drawn.
        if (GameState.arrowsHidden) {
            return;
        }
        // The top arrow sits 11 pixels above listTop with transform 0. The bottom arrow sits just
        // below listTop + listHeight with transform 2.
        if (top)
            GameWorld.drawSprite(7, GameLogic.computeBaseY(), GameState.listTop - 11, 20, 0);
        if (bottom)
            GameWorld.drawSprite(7, GameLogic.computeBaseY(), GameState.listTop + GameState.listHeight, 20, 2);
    }

    public static int defaultValue(int id, int value) {
        // Always returns 0, whatever id and value are.
        return 0;
    }

    /**
     * Clears the bits of mask from the object's flags and keeps all other bits.
     */
    public static void clearFlags(int id, int mask) {
        GameState.objects[GameLogic.resolveSlot(id)].flags &= ~mask;
    }

    public static void initDefaults(GameObject object) {
        // attrs is created only once; an object that already has attrs is left alone. Entries not
        // set here stay 0, as in any new int array.
        if (object.attrs == null) {
            object.attrs = new int[37];
            object.attrs[0] = object.attrs[1] = 0;
            object.attrs[2] = object.attrs[3] = 0;
            object.attrs[4] = object.attrs[5] = 0;
            object.attrs[6] = object.attrs[7] = 0;
            // Entries 8 and 10 start at the int maximum and entries 9 and 11 at the int minimum.
            // setBounds overwrites all four.
            object.attrs[11] = object.attrs[9] = 0x80000000;
            object.attrs[10] = object.attrs[8] = 0x7fffffff;
            object.attrs[28] = object.attrs[29] = 0x80000000;
            object.attrs[12] = 1024;
            object.attrs[13] = 1024;
            object.attrs[32] = 0;
            object.attrs[33] = 0;
            object.attrs[14] = 256;
            object.attrs[15] = 256;
            object.attrs[16] = 256;
            object.attrs[17] = 256;
            object.attrs[18] = 256;
            object.attrs[19] = 1024;
            object.attrs[20] = 1024;
            object.attrs[21] = 0;
            object.attrs[22] = 256;
            object.attrs[23] = 256;
        }
    }

    public static void setActive(int id, boolean enable) {
        // Disabling always sets node state 5. Enabling only moves state 5 back to 0, so a node in
        // any other state keeps its state.
        if (!enable) {
            GameEngine.setNodeState(id, 5);
            return;
        }
        if (GameUtil.getState(id) == 5)
            GameEngine.setNodeState(id, 0);
    }

    public static int getFrame(int id) {
        if (id == -1)
            return 0;
        // Returns the object's y field, which switchScreen uses as the focused button's vertical
        // position. An id of -1 gives 0.
        return GameState.objects[GameLogic.resolveSlot(id)].y;
    }

    /**
     * Decides whether node takes input of the given kind with the given values. Returns node when
     * it does and Integer.MIN_VALUE otherwise, or -1 when node is -1. values needs at least two
     * entries.
     */
    public static int hitTest(int node, int kind, int values[]) {
        if (node == -1)
            return -1;
        // initial and result start equal, so the block below always runs.
        int initial = 0x80000000, result = 0x80000000;
        if (initial == result) {
            int handled;
            // When a menu is present and open, no input is handled here.
            if (GameState.hasMenu
                    && (GameState.menuOpen || !GameState.hasMenu))
                handled = 0x80000000;
            else {
                int screen = (GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0;
                if (kind == 2 && screen == 9)
                    if (node == GameState.levelSelector && values[0] != 0) {
                        int step;
                        // Only the sign of values[0] counts. A positive value moves selectedLevel
                        // up by one, capped at the world's level count minus 1. A negative value
                        // moves it down by one, never below 0. With 10 levels, level 9 stays at 9.
                        if ((step = values[0] < 0 ? -1 : 1) > 0)
                            GameState.selectedLevel = GameLogic.minOf(GameState.selectedLevel + 1, GameUtil.getLevelCount(GameState.selectedWorld) - 1);
                        else
                            GameState.selectedLevel = GameEngine.max(GameState.selectedLevel - 1, 0);
                        handled = node;
                    } else {
                        // Kind 25 nodes take a positive values[1] and kinds 26 to 30 a negative
                        // one. Otherwise, kind-2 input with values[1] zero and values[0] nonzero is
                        // handled everywhere except screens 8 and 9.
                        int nodeKind = GameCore.getArrayValue(node, 1), sign = values[1] < 0 ? -1 : 1;
                        if (nodeKind == 25 && values[1] != 0 && sign > 0)
                            handled = node;
                        else
                            if (nodeKind >= 26 && nodeKind <= 30 && values[1] != 0 && sign < 0)
                                handled = node;
                            else
                                if (kind == 2
                                        && values[1] == 0
                                        && screen != 9
                                        && screen != 8
                                        && values[0] != 0)
                                    handled = node;
                                else
                                    handled = 0x80000000;
                    }
                else
                    if (kind == 2
                            && values[1] == 0
                            && screen != 9
                            && screen != 8
                            && values[0] != 0)
                        handled = node;
                    else
                        handled = 0x80000000;
            }
            result = handled;
        }
        return result;
    }

    public static int getSize(int id) {
        // Returns what sumOffsets gives for id, starting from 0.
        return GameUtil.sumOffsets(id, 0);
    }

    /**
     * Sets the bounds fields to the union of all child rectangles of node. With no children, the
     * minimums stay Integer.MAX_VALUE and the maximums Integer.MIN_VALUE.
     */
    public static void computeBounds(int node) {
        GameState.boundsMinX = 0x7fffffff;
        GameState.boundsMinY = 0x7fffffff;
        GameState.boundsMaxX = 0x80000000;
        GameState.boundsMaxY = 0x80000000;
        GameObject parent = GameState.objects[GameLogic.resolveSlot(node)];
        // Example: children at (10, 20) sized 30 × 40 and at (50, 5) sized 10 × 10 give a minimum
        // of (10, 5) and a maximum of (60, 60).
        for (int j = 0; j < parent.childCount; j++) {
            GameObject child = GameState.objects[GameLogic.resolveSlot(parent.childIds[j])];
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

    public static void setBounds(int id, int offsetX, int offsetY, int left, int top) {
        GameObject object;
        initDefaults(object = GameState.objects[GameLogic.resolveSlot(id)]);
        // initDefaults makes sure attrs exists before these writes. left and top go into entries 8
        // and 10, replacing their int-maximum defaults. The two offsets go into entries 9 and 11.
        object.attrs[8] = left;
        object.attrs[10] = top;
        object.attrs[9] = offsetX;
        object.attrs[11] = offsetY;
    }

    public static int getObjectType(int id) {
        // attrs must already exist, as it does after initDefaults or setBounds. initDefaults never
        // sets entry 35, so it reads 0 on a fresh object.
        return GameState.objects[GameLogic.resolveSlot(id)].attrs[35];
    }

    public static void setValue(int index, int value) {
        GameState.values[index] = value;
    }

    /**
     * Delivers the flags event to node id, passing it up the parent chain until a node's
     * handledFlags share a bit with flags. It stops silently at -1 or while events are disabled.
     */
    public static void applyFlags(int id, int flags) {
        if (!GameState.eventsEnabled)
            return;
        if (id == -1)
            return;
        // resolveSlot turns the id into an index in objects.
        GameObject object = GameState.objects[GameLogic.resolveSlot(id)];
        if ((flags & object.handledFlags) == 0) {
            // The event bubbles to the parent, and the chain ends at a parentId of -1.
            applyFlags(object.parentId, flags);
            return;
        }
        int bits = flags;
        // Stamps currentTime for every set bit among the low 24 bits of flags.
        for (int bit = 0; bit < 24; bit++) {
            if ((bits & 1) == 1)
                object.flagTimes[bit] = GameState.currentTime;
            bits >>= 1;
        }

        // The checks below test flags for equality, so a value with several bits set only gets the
        // time stamps.
        if (flags == 128)
            object.attrs[30] = GameLogic2.getPackedCash(id);
        if (flags == 4096)
            object.attrs[31] = GameLogic2.getSampleRight(id);
        // Flags 4 and 16 relink the parents of linkedId when bit 0x800 is set in the object's own
        // flags.
        if ((flags == 4 || flags == 16) && (object.flags & 0x800) != 0)
            GameLogic2.relinkParents(object.linkedId);
        // Removes every timer of node id, keeping order by shifting later entries down field by
        // field. timer-- rechecks the slot that just received a moved entry.
        if (flags == 0x20000)
            for (int timer = 0; timer < GameState.timerCount; timer++)
                if (GameState.timers[timer].nodeId == id) {
                    GameState.timerCount--;
                    for (int i = timer; i < GameState.timerCount; i++) {
                        GameState.timers[i].type = GameState.timers[i + 1].type;
                        GameState.timers[i].nodeId = GameState.timers[i + 1].nodeId;
                        GameState.timers[i].start = GameState.timers[i + 1].start;
                        GameState.timers[i].duration = GameState.timers[i + 1].duration;
                    }

                    timer--;
                }

        // params[0] is the node's action code, which flags 1, 4 and 64 use below.
        int params[] = object.params;
        int action = params[0];
        int kind = GameCore.getArrayValue(id, 1);
        // For flags 64 and 1, pointerMode is set to whether inputMode is 1.
        if (flags == 64 || flags == 1)
            GameState.pointerMode = GameState.inputMode == 1;
        if (flags == 1 && kind == 18)
            GameLogic2.notifyChange(id, action);
        // Flag 64 always notifies with the action and then stops. Flag 1 notifies only for kind-18
        // nodes.
        if (flags == 64) {
            GameLogic2.notifyChange(id, action);
            return;
        }
        // Flag 0x10000 does nothing past this point.
        if (flags != 0x10000) {
            if (flags == 16) {
                // Flag 16 resets listScroll on screen 9, and flag 16 stops here on every screen.
                if (((GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0) == 9)
                    GameState.listScroll = 0;
                return;
            }
            if (flags == 4) {
                // Flag 4 relinks the node's own parents. With a centred list, action 10 also
                // re-clamps the list's y.
                GameLogic2.relinkParents(id);
                if (action == 10 && GameState.centeredList)
                    GameUtil.setClampedY(GameState.listNode, GameLogic2.getPackedCash(GameState.listNode), 0);
                // Actions 6, 5, 16 and 13 set the counter from the node kind and make this node
                // the active button.
                if (action == 6 || action == 5 || action == 16 || action == 13) {
                    GameWorld.setCounter(GameCore.getArrayValue(id, 1));
                    GameState.activeButton = id;
                }
            }
        }
    }

    /**
     * Puts separator between groups of three characters counted from the right: "1234567" with ","
     * gives "1,234,567", "123456" gives "123,456" and "" stays "". Every character counts toward a
     * group, a leading sign included.
     */
    public static String insertSeparators(String text, String separator) {
        StringBuffer buffer = new StringBuffer();
        int length = text.length();
        // The first group takes the length % 3 leftover characters, which may be none, and full
        // groups of three follow. For "1234567" the leftover is "1", then come "234" and "567".
        int pos = length % 3;
        buffer.append(text.substring(0, pos));
        for (; pos < length; pos += 3) {
            // No separator goes before the first group, so an empty leftover, as in "123456", does
            // not produce a leading separator.
            if (pos > 0)
                buffer.append(separator);
            buffer.append(text.substring(pos, pos + 3));
        }

        text = buffer.toString();
        return text;
    }

    public static void clipRect(int x, int y, int w, int h) {
        // The requested rectangle is intersected with the current clip. With clip (0, 0, 100, 100)
        // and rectangle (80, 90, 50, 50), the result is (80, 90, 20, 10).
        int left = GameState.clipX >= x ? GameState.clipX : x, top = GameState.clipY >= y ? GameState.clipY : y, right = GameState.clipX + GameState.clipWidth <= x + w ? GameState.clipX + GameState.clipWidth : x + w, bottom = GameState.clipY + GameState.clipHeight <= y + h ? GameState.clipY + GameState.clipHeight : y + h;
        // Disjoint rectangles would give a negative size. right and bottom are pulled up to left
        // and top, so the clip becomes empty with zero width or height.
        if (right < left)
            right = left;
        if (bottom < top)
            bottom = top;
        GameCore.setClip(left, top, right - left, bottom - top);
    }

    /**
     * Draws sprite at (x, y) with anchor and transform. When frame data exists, the anchor
     * is turned into a top-left position here using the frame's offset and size.
     */
    public static void drawAnchored(int sprite, int x, int y, int anchor, int transform) {
        int frame;
        boolean found;
        // A negative result means there is no frame data, and the sprite is drawn with the
        // caller's anchor unchanged.
        if ((frame = GameUtil.getSpriteFlags(sprite)) < 0)
            found = false;
        else {
            // The frame's entries are read from spriteFrames at frame + 1 to frame + 4: x offset,
            // y offset, width and height.
            int drawX = GameState.spriteFrames[frame + 1], drawY = GameState.spriteFrames[frame + 2];
            short frameWidth = GameState.spriteFrames[frame + 3], frameHeight = GameState.spriteFrames[frame + 4];
            // Transform 4 mirrors the x offset inside the frame width, and transform 5 mirrors the
            // y offset inside the frame height. With frame width 40, sprite width 30 and x offset
            // 4, transform 4 gives 40 - 30 - 4 = 6.
            if (transform != 0)
                if (transform == 4)
                    drawX = (frameWidth - GameEngine.getSpriteWidth(sprite)) - drawX;
                else
                    if (transform == 5)
                        drawY = (frameHeight - GameCore.getSpriteHeight(sprite)) - drawY;
            drawX += x;
            drawY += y;
            // Anchor bit 8 shifts the position left by the frame width and bit 1 by half of it.
            // Bit 32 shifts it up by the frame height and bit 2 by half of it. Without those bits
            // there is no shift on that axis.
            if (anchor != 0) {
                if ((anchor & 0xd) == 8)
                    drawX -= frameWidth;
                else
                    if ((anchor & 0xd) == 1)
                        drawX -= frameWidth >> 1;
                if ((anchor & 0x32) == 32)
                    drawY -= frameHeight;
                else
                    if ((anchor & 0x32) == 2)
                        drawY -= frameHeight >> 1;
            }
            // The result is also stored in spriteOut, where later reads can find the computed
            // top-left position and the frame.
            GameState.spriteOut[0] = (short) drawX;
            GameState.spriteOut[1] = (short) drawY;
            GameState.spriteOut[2] = (short) frame;
            found = true;
        }
        // Once the position is resolved, the sprite is drawn with anchor 20 at the computed
        // position.
        if (found) {
            x = GameState.spriteOut[0];
            y = GameState.spriteOut[1];
            anchor = 20;
        }
        GameWorld.drawSprite(sprite, x, y, anchor, transform);
    }

    public static void drawHud() {
        // y starts at 20. When the list leaves less than 64 pixels above it, the header is centred
        // in the space that is left instead. With a 22-pixel caption and listHeight 100 the space
        // is 61, so y becomes (205 - 100 - 22 - 44 - 22) >> 1 = 8.
        int y = 20, captionHeight = GameLogic2.getFontHeight(0) + 10;
        if (64 > 205 - GameState.listHeight - 22 - captionHeight)
            y = 205 - GameState.listHeight - 22 - 44 - captionHeight >> 1;
        // During slide-in, the header moves from -44 down to y as 250 - slideInTime goes up.
        // During slide-out it moves back to -44, with 500 - slideOutTime as the progress toward
        // 250.
        if (GameState.slideInTime > 0)
            y = GameUtil.interpolate(-44, y, 250 - GameState.slideInTime, 250);
        else
            if (GameState.slideOutTime >= 0)
                y = GameUtil.interpolate(y, -44, 500 - GameState.slideOutTime, 250);
        y += 12;
        int textId = 118;
        // The header uses string 118 and the level line string 120 when the score reached the
        // target, and 119 and 121 when it fell short. In the level line, placeholder 1 is replaced
        // by the 1-based level number.
        if (GameState.score < GameState.targetScore)
            textId = 119;
        GameState.graphics.setColor(16754963);
        GameUtil.drawText(0, GameState.strings[textId], 88, y, 17);
        y += GameLogic2.getFontHeight(0);
        textId = 120;
        if (GameState.score < GameState.targetScore)
            textId = 121;
        GameState.graphics.setColor(0xffffff);
        GameUtil.drawText(512, GameLogic.replacePlaceholder(GameState.strings[textId], (new StringBuffer()).append("").append(GameState.levelIndex + 1).toString(), 1), 88, y, 17);
        GameLogic2.drawScrollBar(GameState.scrollSprite, GameState.scrollX, GameState.scrollY, GameState.scrollPos >> 10);
        // The up arrow shows once the list is scrolled, and the down arrow until scrollPos reaches
        // the last page offset. scrollPos holds 10 fractional bits, hence the shifts.
        drawArrows(GameState.scrollPos > 0, GameState.pageCount > 0 && GameState.scrollPos < GameState.pageOffsets[GameState.pageCount - 1] << 10);
        // Below 1000, fadeTime draws an overlay whose alpha grows linearly, so 500 gives 127. From
        // 1000 on, the screen is filled black instead. switchScreen sets fadeTime to 1200 for the
        // results, which puts the screen in the black-fill case.
        if (GameState.fadeTime < 1000) {
            int alpha;
            if ((alpha = GameEngine.max((GameState.fadeTime * 255) / 1000, 0)) > 0)
                GameEngine.drawOverlay(alpha);
            return;
        }
        if (GameState.fadeTime >= 1000) {
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, 0, 176, 205);
        }
    }

    public static int peekScreen() {
        // Returns the newest history entry, or -1 when the history is empty. drawBackground
        // switches on this value.
        if (GameState.historySize <= 0)
            return -1;
        else
            return GameState.screenHistory[GameState.historySize - 1];
    }

    /**
     * Rebuilds the node tree for screen. Screens 4 and 8 build nothing, and some states send
     * screen 0 to the results screens instead.
     */
    public static void switchScreen(int screen) {
        // List and scroll state are reset and the base display is rebuilt before anything specific
        // to the screen.
        GameState.activeButton = -1;
        GameState.scrollEnabled = false;
        GameState.listNode = -1;
        GameState.listContentHeight = 0;
        GameUtil.buildDisplayList();
        GameWorld.initGame();
        GameState.centeredList = false;
        // Screen 4 only resets its counters, and screen 8 builds nothing.
        if (screen == 4) {
            GameLogic2.resetCounters();
            return;
        }
        if (screen == 8) {
            return;
        }
        // A finished level on screen 0 stacks screen 9 and then screen 10 on top. Each push
        // rebuilds its own tree through loadStage and event 0, so this call returns without
        // building screen 0.
        if (GameState.levelFinished && screen == 0) {
            pushScreen(9);
            pushScreen(10);
            GameState.levelFinished = false;
            GameState.showResults = false;
            GameState.fadeTime = 1200;
            GameState.pendingResult = -1;
            return;
        }
        // A pending result on screen 0 shows screen 9 instead, which is pushed only when it is not
        // already on top.
        if (screen == 0 && GameState.pendingResult != -1) {
            int topId = (GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0;
            if (!(topId == 9))
                pushScreen(9);
            GameState.pendingResult = -1;
            GameState.showResults = false;
            return;
        }
        if (screen == 10) {
            GameState.imagesLoaded = true;
            GameLogic2.loadItemImages();
            GameLogic2.getFontHeight(0);
            // The text area ends above the caption row. With a font height of 12 it stops at 187 -
            // 22 = 165.
            int textBottom = 187 - (GameLogic2.getFontHeight(0) + 10);
            String message = "";
            boolean tooWide = false;
            // The layout is chosen by whether the label width, the room-size figure and 4 pixels
            // together reach 171.
            if (GameUtil.measureText(0, "Decoration Money:   ") + (GameCore.computeRoomSize(300) >> 16) + 4 >= 171)
                tooWide = true;
            if (tooWide) {
                message = new StringBuffer().append(message).append('\u0014').append(GameState.strings[117]).toString();
                for (int k = 1; k < 5; k++)
                    message = GameLogic.replacePlaceholder(message, "\n\u0015", k);

                for (int k = 5; k < 8; k++)
                    message = GameLogic.replacePlaceholder(message, "\u0014", k);

            } else {
                message = new StringBuffer().append(message).append('\u0015').append(GameState.strings[117]).toString();
                for (int k = 1; k < 5; k++)
                    message = GameLogic.replacePlaceholder(message, "", k);

                for (int k = 5; k < 8; k++)
                    message = GameLogic.replacePlaceholder(message, "\n", k);

            }
            GameEngine.layoutText(512, message, 5, 55, 166, textBottom - 55, 2, 2, 11, true);
            GameEngine.setCurrentIndex(7, true);
            // Setting both times to -1 stops drawHud's slide-in and slide-out, which need
            // slideInTime above 0 or slideOutTime at 0 or more.
            GameState.slideState = -1;
            GameState.slideInTime = -1;
            GameState.slideOutTime = -1;
            int k = GameLogic2.getFontHeight(0) + 10;
            // When the list plus its 22-pixel margin fits above 161 minus the caption row, the
            // list moves down. Its top is at most 82, at least 44, and no lower than needed to
            // fit. With listHeight 100 and a 22-pixel caption, the top is min(82, 61) = 61 and the
            // list goes to y 72.
            if (GameState.listHeight + 22 < 161 - k) {
                int top = GameLogic.minOf(82, 205 - GameState.listHeight - 22 - k);
                int listY = GameEngine.max(top, 44);
                GameCore.moveTo(GameState.listLeft, listY + 11);
            }
        }
        // After a finished world on screen 0, screen 9 is shown instead, and both flags are
        // cleared.
        if (GameState.showResults && screen == 0) {
            int topScreen = (GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0;
            if (!(topScreen == 9))
                pushScreen(9);
            GameState.worldFinished = false;
            GameState.showResults = false;
            return;
        }
        int rootHeight = 205;
        // A caption on screen 0 shortens the root node by the caption row plus 6, giving 205 - 22
        // - 6 = 177 with a font height of 12.
        if (screen == 0 && GameLogic2.getStateCode() != -1)
            rootHeight = 205 - (GameLogic2.getFontHeight(0) + 10) - 6;
        GameState.rootNode = GameEngine.createNode(1, 0, 0, 0, 176, rootHeight, true);
        if (screen != 0 || GameState.pendingResult == -1) {
            // Layouts 1 and 4 are dialogs, and layouts 0 and 5 are lists. Any other layout gets
            // only the root node.
            if (GameLogic2.getScreenLayout(screen) != 0 && GameLogic2.getScreenLayout(screen) != 5) {
                if (GameLogic2.getScreenLayout(screen) == 1 || GameLogic2.getScreenLayout(screen) == 4) {
                    // The dialog box is 136 wide and 155 high minus the caption row and 25. With a
                    // font height of 12, h is 108, x is 20, and y is (205 - 108) / 2 - 8 = 40,
                    // which stays below 25 plus the font height.
                    int w = GameLogic.minOf(275, 136);
                    int h = GameLogic.minOf(175, 155) - (GameLogic2.getFontHeight(0) + 10 + 25);
                    int x = 176 - w >> 1;
                    int y = 205 - h >> 1;
                    y -= 8;
                    int top = GameEngine.max(y, 25 + GameLogic2.getFontHeight(0));
                    GameEngine.layoutText(0, GameUtil.getDialogText(), x, top, x + w - x, top + h - top, 2, 2, 15, true);
                    GameEngine.setCurrentIndex(-1, true);
                    // The frame around the list is added only when the top screen is not the
                    // sentinel. Its height includes a caption row below the list.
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
                // focusItem selects which button takes focus, and -1 means the first button.
                int focusItem = GameUtil.getCurrentAnimId();
                int focusedButton = -1;
                // Screens 0 and 6 put their list inside a full-height text node that starts at (1,
                // 1).
                if (screen == 0 || screen == 6) {
                    GameState.textNode = GameLogic2.createLabel(28672, GameState.rootNode, "teksti", 1, 1, 175, rootHeight);
                    GameWorld.applyState(GameState.rootNode, 128, false);
                    GameWorld.applyState(GameState.textNode, 128, false);
                }
                int itemCount = GameLogic.getItemCount(screen);
                if (screen == 2) {
                    // Screen 2 is a centred panel 28 pixels wider than its widest label, with rows
                    // of font height plus 12. With a font height of 12 and 5 items, the total is
                    // 120, which is under maxHeight 143, and the panel top is (85 >> 1) - 11 = 31.
                    int maxHeight = 180 - (GameLogic2.getFontHeight(0) + 25);
                    int widest = 0;
                    int total = 0;
                    int rowHeight = GameLogic2.getFontHeight(0) + 10;
                    for (int k = 0; k < itemCount; k++) {
                        int item = GameLogic.getUnitAt(screen, k);
                        short textId = GameState.gameData[741 + ((item << 2) + 3)];
                        int w;
                        if ((w = GameUtil.measureText(0, GameState.strings[textId])) > widest)
                            widest = w;
                        total += rowHeight + 2;
                    }

                    int panelWidth = widest + 28;
                    int contentHeight = total;
                    int panelHeight = maxHeight <= total ? maxHeight : total;
                    int panelTop = (205 - panelHeight >> 1) - (GameLogic2.getFontHeight(0) + 10 >> 1);
                    int y = 3;
                    // When the rows fill maxHeight, the panel takes the whole screen and the rows
                    // are centred in it. For example, 7 rows of 24 give y = max(3, (205 - 22 - 168
                    // - 3) >> 1) = 6.
                    if (panelHeight == maxHeight) {
                        panelTop = 0;
                        panelWidth = 176;
                        panelHeight = 205;
                        y = GameEngine.max(3, 205 - (GameLogic2.getFontHeight(0) + 10) - contentHeight - 3 >> 1);
                    }
                    int panel;
                    GameWorld.applyState(panel = GameEngine.createNode(7427351, GameState.rootNode, 176 - panelWidth >> 1, panelTop, panelWidth, panelHeight, true), 128, false);
                    GameWorld.applyState(GameState.rootNode, 128, false);
                    // Buttons are widest + 28 wide and centred. In a fitted panel of widest + 28
                    // they start at x 0. In the full 176-wide panel with widest 80 they start at
                    // (96 >> 1) - 14 = 34.
                    int buttonWidth = widest;
                    int buttonX = panelWidth - buttonWidth >> 1;
                    buttonX -= 14;
                    buttonWidth += 28;
                    for (int k = 0; k < itemCount; k++) {
                        int item = GameLogic.getUnitAt(screen, k);
                        short textId = GameState.gameData[741 + ((item << 2) + 3)];
                        int button;
                        GameEngine.setNodeValue(button = GameLogic2.createLabel(6, panel, GameState.strings[textId], buttonX, y, buttonWidth, rowHeight), 1, item);
                        GameEngine.setNodeValue(button, 2, -1);
                        // Each panel button registers event 196629 with argument 1, as the list
                        // buttons further down also do.
                        GameEngine.addEvent(button, 196629, 1);
                        // Focus goes to the button whose item equals focusItem, or to the first
                        // button when focusItem is -1.
                        if (item == focusItem)
                            GameEngine.focusNode(button);
                        if (focusItem == -1 && k == 0)
                            GameEngine.focusNode(button);
                        y += rowHeight + 2;
                        // The last row drops its 2-pixel gap, so y ends at the content height.
                        if (k == itemCount - 1)
                            y -= 2;
                    }

                    // Content taller than the panel plus 4 pixels turns on scrolling and adds two
                    // arrow labels.
                    if (y > GameLogic2.getNodeHeight(panel) + 4) {
                        GameState.scrollEnabled = true;
                        GameEngine.setNodeMode(panel, 0);
                        GameUtil.setNodeFlags(panel, 28672, true);
                        int arrowY = GameEngine.getAnchorX(panel);
                        int anchor = 33;
                        GameState.listNode = panel;
                        GameState.listContentHeight = y;
                        // The first arrow uses anchor 33 and sits at x 83, 12 pixels above the
                        // starting arrowY. The second uses anchor 17 and sits at x 83 at arrowY
                        // plus the panel height. Both arrows have flag 128 cleared and get level
                        // 2.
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
                    if (screen == 1) {
                        // Screen 1 uses a full-screen list and clears the shop selection.
                        GameState.shopSelection = -1;
                        GameWorld.applyState(list = GameEngine.createNode(7427351, GameState.rootNode, 0, 0, 176, 205, true), 128, false);
                    } else {
                        int parent = GameState.rootNode;
                        int margin = 0;
                        // Screens 0 and 6 put the list in the text node with a 4-pixel margin;
                        // other screens put it on the root.
                        if (screen == 0 || screen == 6) {
                            parent = GameState.textNode;
                            margin = 4;
                        }
                        int marginX = margin;
                        int marginY = margin;
                        GameLogic2.getFontHeight(0);
                        // Rows are 1.5 font heights plus 4. If screen 0's items would not fit, the
                        // list is inset a further 11 pixels at top and bottom. With a font height
                        // of 12 and a 177-high parent, 8 rows of 22 make 176, which is at least
                        // 177 - 8 - 22 = 147, so the inset applies.
                        int rowHeight = GameLogic2.getFontHeight(0) * 3 / 2 + 4;
                        if (screen == 0 && itemCount * rowHeight >= GameLogic2.getNodeHeight(parent) - marginY * 2 - 22)
                            list = GameEngine.createNode(7427351, parent, marginX, marginY + 11, GameCore.getNodeWidth(parent) - marginX * 2, GameLogic2.getNodeHeight(parent) - 2 * (marginY + 11), true);
                        else
                            list = GameEngine.createNode(7427351, parent, marginX, marginY, GameCore.getNodeWidth(parent) - marginX * 2, GameLogic2.getNodeHeight(parent) - marginY * 2, true);
                        GameWorld.applyState(list, 128, false);
                        GameCore.setLevel(list, 5);
                    }
                    GameState.listNode = list;
                    int y = 0;
                    // Screen 9 leaves 30 pixels at the top, where the item 26 to 30 buttons sit at
                    // y 0. Screen 1 starts 4 pixels down.
                    if (screen == 9)
                        y = 30;
                    if (screen == 1)
                        y += 4;
                    boolean focusFirst = true;
                    int widest = 0;
                    // The first pass only measures the labels. Null strings are skipped here and
                    // in the second pass.
                    for (int k = 0; k < itemCount; k++) {
                        int item = GameLogic.getUnitAt(screen, k);
                        short textId = GameState.gameData[741 + ((item << 2) + 3)];
                        String text;
                        int w;
                        if ((text = GameState.strings[textId]) != null && (w = GameUtil.measureText(0, text)) > widest)
                            widest = w;
                    }

                    for (int k = 0; k < itemCount; k++) {
                        int item = GameLogic.getUnitAt(screen, k);
                        short textId = GameState.gameData[741 + ((item << 2) + 3)];
                        String text;
                        if ((text = GameState.strings[textId]) != null) {
                            int w = GameUtil.measureText(0, text);
                            // On screen 9, every item except 25 is measured as string 105, so
                            // those buttons share one width.
                            if (screen == 9 && item != 25)
                                w = GameUtil.measureText(0, GameState.strings[105]);
                            if (screen == 1) {
                                // On screen 1, item 12 exists only when there is no menu. It is
                                // built and focused here and then skips the shared code below
                                // through continue.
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
                                        if (focusFirst && focusItem == -1) {
                                            GameEngine.focusNode(button);
                                            focusFirst = false;
                                        }
                                        if (item == focusItem) {
                                            GameEngine.focusNode(button);
                                            focusedButton = button;
                                        }
                                    }
                                    continue;
                                }
                                w = GameUtil.measureText(0, text);
                            }
                            int h = GameLogic2.getFontHeight(0) + 10;
                            // Item kind 5 is a spacer: it adds the font height plus 14 to y and to
                            // the content height. It creates no node, so it can never take focus.
                            if (GameState.gameData[741 + (item << 2)] == 5) {
                                h += 4;
                                y += h;
                                GameState.listContentHeight += h;
                            } else {
                                int button;
                                if (GameState.gameData[741 + (item << 2)] == 4) {
                                    // Kind 4 buttons are as wide as the label plus the wider of
                                    // strings 8 and 9 plus 10 pixels. They are centred and at
                                    // least 15 pixels high.
                                    int buttonWidth = w + (3 + (GameUtil.measureText(0, GameState.strings[8]) >= GameUtil.measureText(0, GameState.strings[9]) ? GameUtil.measureText(0, GameState.strings[8])
                                            : GameUtil.measureText(0, GameState.strings[9])) + 7);
                                    int buttonHeight = GameEngine.max(15, GameLogic2.getFontHeight(0));
                                    GameEngine.setNodeValue(button = GameLogic2.createLabel(9, list, text, 176 - buttonWidth >> 1, y, buttonWidth, buttonHeight), 1, item);
                                    GameEngine.setNodeValue(button, 2, -1);
                                    y += buttonHeight;
                                    GameState.listContentHeight += buttonHeight;
                                } else if (GameState.gameData[741 + (item << 2)] == 6) {
                                    // Kind 6 is a three-part selector: a 21 × 21 right button, a
                                    // 15 × 21 left button, and a centre label 28 pixels wider than
                                    // the text. Items 18 and 19 show the string offset by
                                    // modeIndex or by selectedLevel.
                                    if (item == 18)
                                        text = GameState.strings[textId + GameState.modeIndex];
                                    if (item == 19) {
                                        text = GameState.strings[textId + GameState.selectedLevel];
                                        w = GameUtil.measureText(0, text);
                                    }
                                    int buttonHeight = GameEngine.max(21, GameLogic2.getFontHeight(0) + 10);
                                    // With a 60-pixel label, the right button is at (116 >> 1) +
                                    // 74 = 132, the left button at 58 - 29 = 29, and the 88-wide
                                    // centre label at 44. On screen 9 they go to 111, 0 and 19.
                                    int rightX = (176 - w >> 1) + w + 14;
                                    if (screen == 9)
                                        rightX = w + 15 + 28 + 8;
                                    int right;
                                    GameEngine.setNodeValue(right = GameLogic2.createLabel(5, list, text, rightX, y + (buttonHeight - 21 >> 1), 21, 21), 1, item);
                                    GameEngine.setNodeValue(right, 2, 1);
                                    GameEngine.setNodeValue(right, 5, 4);
                                    clearFlags(right, 128);
                                    int leftX = (176 - w >> 1) - 14 - 15;
                                    if (screen == 9)
                                        leftX = 0;
                                    int left;
                                    GameEngine.setNodeValue(left = GameLogic2.createLabel(5, list, text, leftX, y + (buttonHeight - 21 >> 1), 15, 21), 1, item);
                                    GameEngine.setNodeValue(left, 2, 1);
                                    clearFlags(left, 128);
                                    w += 28;
                                    int centerX = 176 - w >> 1;
                                    if (screen == 9)
                                        centerX = 19;
                                    GameEngine.setNodeValue(button = GameLogic2.createLabel(13, list, text, centerX, y, w, buttonHeight), 1, item);
                                    GameEngine.setNodeValue(button, 2, -1);
                                    buttonHeight += 4;
                                    y += buttonHeight;
                                    GameState.listContentHeight += buttonHeight;
                                    // hitTest compares nodes with levelSelector to change
                                    // selectedLevel on screen 9.
                                    GameState.levelSelector = button;
                                } else if (item >= 26 && item <= 30) {
                                    // Items 26 to 30 are small buttons placed side by side at y 0,
                                    // and they do not move y. Slot 0 is at x 1, then come 37, 73,
                                    // 109 and 146. A slot whose world is not unlocked at level 0
                                    // is disabled.
                                    int slot = item - 26;
                                    GameEngine.setNodeValue(button = GameLogic2.createLabel(5, list, text, 1 + slot * 145 / 4, 0, 29, 19), 1, item);
                                    GameEngine.setNodeValue(button, 2, -1);
                                    GameEngine.setNodeValue(button, 2, 60 + (slot << 2));
                                    if (!GameWorld.isUnlocked(slot, 0))
                                        setActive(button, false);
                                } else if (item == 25) {
                                    // Item 25 sits at the bottom edge near x 161 and is pulled
                                    // left so it stays on screen. A width of 40 gives x = 161 - 7
                                    // - 14 = 140 and a width of 68, which is then moved to 176 -
                                    // 68 = 108.
                                    int buttonX = 161 + (15 - w >> 2);
                                    buttonX -= 14;
                                    w += 28;
                                    if (buttonX + w > 176)
                                        buttonX = 176 - w;
                                    GameEngine.setNodeValue(button = GameLogic2.createLabel(5, list, text, buttonX, 205 - h, w, h), 1, item);
                                    GameEngine.setNodeValue(button, 2, -1);
                                } else {
                                    // Default rows are kind 6 at x 14. Screens 0, 6 and 9 use kind
                                    // 16 with rows 1.5 font heights high. On 0 and 6 they are the
                                    // list width minus 10 and aligned to the right edge; on 9 they
                                    // start at x 5. Screen 1 uses kind 9 with font-height rows,
                                    // centred.
                                    int kind = 6;
                                    int buttonX = 14;
                                    if (screen == 9) {
                                        kind = 5;
                                        buttonX = 0;
                                    }
                                    if (screen == 0 || screen == 9 || screen == 6) {
                                        kind = 16;
                                        h = GameLogic2.getFontHeight(0) * 3 / 2;
                                        buttonX = 0;
                                        w = GameUtil.measureText(0, text);
                                        if (screen == 0)
                                            w = widest;
                                        if (screen == 0 || screen == 6) {
                                            w = GameCore.getNodeWidth(list) - 10;
                                            getSize(list);
                                            buttonX = GameCore.getNodeWidth(list) - w;
                                        }
                                        if (screen == 9) {
                                            kind = 16;
                                            h = GameLogic2.getFontHeight(0) * 3 / 2;
                                            buttonX = 0;
                                            buttonX += 5;
                                        }
                                    }
                                    if (screen == 1) {
                                        kind = 9;
                                        h = GameLogic2.getFontHeight(0);
                                    }
                                    if (screen == 1)
                                        buttonX = 176 - w >> 1;
                                    GameEngine.setNodeValue(button = GameLogic2.createLabel(kind, list, text, buttonX, y, w, h), 1, item);
                                    GameEngine.setNodeValue(button, 2, -1);
                                    // Screens 1, 0 and 6 add 4 pixels to y before each row's
                                    // height, and every row except the last adds 4 more below it.
                                    if (screen == 1 || screen == 0 || screen == 6)
                                        y += 4;
                                    if (k < itemCount - 1)
                                        h += 4;
                                    y += h;
                                    GameState.listContentHeight += h;
                                    // Item 20 stays disabled until world 0, level 2 is unlocked.
                                    if (item == 20 && !GameWorld.isUnlocked(0, 2))
                                        setActive(button, false);
                                }
                                GameEngine.addEvent(button, 196629, 1);
                                GameWorld.applyState(button, 128, true);
                                // Focus goes to the first button when focusItem is -1, else to item
                                // focusItem's button. On screens 1 and 4, the remembered
                                // lastMenuItem or lastOptionItem is focused last and so wins.
                                if (focusFirst && focusItem == -1) {
                                    GameEngine.focusNode(button);
                                    focusFirst = false;
                                }
                                if (item == focusItem) {
                                    GameEngine.focusNode(button);
                                    focusedButton = button;
                                }
                                if (screen == 1 && item == GameState.lastMenuItem || screen == 4 && item == GameState.lastOptionItem)
                                    GameEngine.focusNode(button);
                            }
                        }
                    }

                    // Screens 0 and 6 allow 4 pixels of overflow before scrolling starts.
                    int extra = 0;
                    if (screen == 0 || screen == 6)
                        extra = 4;
                    if (y > GameLogic2.getNodeHeight(list) + extra) {
                        GameEngine.setNodeMode(list, 0);
                        GameUtil.setNodeFlags(list, 28672, true);
                        GameState.scrollEnabled = true;
                        int arrowY = GameEngine.getAnchorX(list);
                        int anchor = 33;
                        int arrowX = 88;
                        if (screen == 1) {
                            // On screen 1, the list's scroll limits come from how far its children
                            // reach past it. With children spanning y -10 to 250 in a 205-high
                            // list, top is 10 and bottom is -45. The arrows move to x 88 + width /
                            // 2 - 12, and the content height is fixed at 205.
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
                        // Anchors 33 and 17 both have bit 1 set, so both arrows sit at arrowX - 5.
                        // The first is 12 pixels above the starting arrowY and the second is one
                        // list height further down.
                        for (int k = 0; k < 2; k++) {
                            int arrow;
                            clearFlags(arrow = GameLogic2.createLabel(k + 11, 0, "", (anchor & 1) != 0 ? arrowX - 5 : (anchor & 8) != 0 ? arrowX - 11 : arrowX,
                                    (anchor & 2) != 0 ? arrowY - 6 : (anchor & 0x20) != 0 ? arrowY - 12 : arrowY, 11, 12), 128);
                            GameCore.setLevel(arrow, 2);
                            anchor = 17;
                            arrowY += GameLogic2.getNodeHeight(list);
                        }

                        // The list scrolls so that the focused button's bottom lines up with the
                        // list's bottom. A 180-high list and a 22-high button at y 200 give -42.
                        if (focusedButton != -1)
                            GameUtil.setClampedX(list, 0, GameLogic2.getNodeHeight(list) - (getFrame(focusedButton) + GameLogic2.getNodeHeight(focusedButton)));
                    } else
                        if (screen == 1) {
                            // A screen 1 list short enough not to scroll is centred vertically
                            // above the caption. Content of 120 with a font height of 12 gives
                            // (205 - 12 - 6 - 120) >> 1 = 33.
                            int contentHeight = y;
                            GameWorld.setContentHeight(y);
                            GameLogic.drawCentered(list, 0, 205 - GameLogic2.getFontHeight(0) - 6 - contentHeight >> 1, 176, contentHeight);
                        }
                }
                GameEngine.setNodeMode(GameState.rootNode, 0);
            }
        }
        // While the softkeys show, a state caption is added at the highest level on every screen
        // except 10.
        if (GameLogic2.getStateCode() != -1 && !GameState.softkeysHidden && screen != 10) {
            int caption = GameLogic2.createCaption(GameState.strings[GameLogic2.getStateCode()], -1);
            GameCore.setLevel(caption, 0x7fffffff);
        }
        // Hints show only on the listed screens or when the top screen is the sentinel.
        // captionNode records the hint node, or -1 when none is made.
        if (GameUtil.getHintTextId() != -1 && (screen == 9 || screen == 10 || screen == 0 || screen == 2 || screen == 1 || screen == 6 || screen == 11
                || GameWorld.isSentinel((GameState.gameRunning && GameState.screenTop >= 0) ? GameState.screenStack[GameState.screenTop] : 0))
                && !GameState.softkeysHidden) {
            String hint = GameState.strings[GameUtil.getHintTextId()];
            int hintNode = GameCore.createText(hint, -1);
            GameCore.setLevel(hintNode, 0x7fffffff);
            GameState.captionNode = hintNode;
            return;
        }
        GameState.captionNode = -1;
    }

    public static void drawLabel(int node, int y) {
        GameState.graphics.setColor(3514852);
        int width = GameCore.getNodeWidth(node);
        GameLogic2.getFontHeight(0);
        int x = GameUtil.sumOffsets(node, 0);
        // Button graphic 10107 is drawn at the node's summed x and y offsets with the node's
        // width; the y argument is not used.
        GameEngine.drawButton(10107, x, GameWorld.sumParentOffsets(node, 0), width);
    }

    public static void drawBackground() {
        // Each frame counts at most 400 ms, so a long stall advances the game by no more than
        // that.
        int elapsed = 400 <= GameState.frameTime ? 400 : GameState.frameTime;
        GameState.totalTime += elapsed;
        int steps = 0;
        switch (peekScreen()) {
            case 0:
                // When 0 is on top of the history, the frame only passes gameData[21] minus 50 to
                // the canvas's keyPressed and returns.
                GameState.canvas.keyPressed(GameState.gameData[21] - 50);
                return;

            case 4300: {
                // While a transition is still running, all deltas are zero, so game time stands
                // still.
                if (GameState.transitionFrom != GameState.transitionTo && GameState.transitions[GameState.transitionFrom].phase != 3) {
                    GameState.tickDelta = 0;
                    GameState.realDelta = 0;
                } else {
                    if (!GameState.introStarted) {
                        GameState.introTimer = 2000;
                        GameState.introStarted = true;
                    }
                    GameState.tickDelta = 400 <= GameState.frameTime ? 400 : GameState.frameTime;
                    // While paused, game time runs at half speed, and real, UI and animation time
                    // keep full speed.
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
                // All eight slot timers advance by game time.
                for (int j = 0; j < 8; j++)
                    GameState.slotTimers[j] += delta;

                // displayedScore holds the score with 16 fractional bits; 13107200 is 200 << 16, so
                // it climbs 200 a second of the frame's step. It only counts up, so when the score
                // drops, any step overshoots and it clamps straight down to the new score.
                if (GameState.score != GameState.displayedScore >> 16
                        && (GameState.displayedScore += GameEngine.max(1, (int) (13107200L * delta / 1000))) > GameState.score << 16)
                    GameState.displayedScore = GameState.score << 16;
                // The combo timer runs on real time and stops at 0.
                if (GameState.comboTimer > 0 && (GameState.comboTimer -= GameState.realDelta) < 0)
                    GameState.comboTimer = 0;
                // Spawning and the level clock both wait until the intro timer has run out.
                if (GameState.introTimer <= 0)
                    GameState.spawnTimer -= GameState.tickDelta;
                if (GameState.spawnTimer <= 0 && GameState.remainingTime >= 0) {
                    // Each spawn attempt adds one interval, even when the 25-customer cap or the
                    // end of the spawn list blocks the spawn itself.
                    GameState.spawnTimer += GameCore.getVolumeLevel();
                    if (GameState.customerCount < 25 && GameState.spawnIndex < GameState.spawnTotal) {
                        int spawnType = GameState.spawnTypes[GameState.spawnIndex];
                        GameState.spawnIndex++;
                        switch (spawnType) {
                            case 1: {
                                // A new customer unit is counted at once. If no slot can be
                                // allocated, it is sent straight to the exit. Otherwise it walks
                                // from its cell (fields 6 and 7 with 10 fractional bits) to the
                                // slot, which packs x in the high half and y in the low half.
                                int unit = GameLogic2.addUnit(-1, 0);
                                GameState.customerCount++;
                                int slot;
                                if ((slot = GameLogic.allocateSlot(unit)) == -1) {
                                    removeObject(unit);
                                    break;
                                }
                                int startX = GameState.units[(unit - 1) * 25 + 6] >> 10;
                                int startY = GameState.units[(unit - 1) * 25 + 7] >> 10;
                                int targetX = slot >> 16;
                                short targetY = (short) slot;
                                GameLogic2.clearColumn(unit);
                                if (GameLogic2.findPath(unit, startX, startY, targetX, targetY, 0))
                                    GameUtil.setStateAndAction(unit, 11);
                                break;
                            }

                            case 2:
                                // Spawn types 2, 3 and 4 start waves with arguments 1, 2 and 4,
                                // and any other type is skipped.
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
                // When time is up, the closing timer starts at 2000 once and then counts down on
                // real time.
                if (GameState.remainingTime <= 0) {
                    if (!GameState.timeUp) {
                        GameState.timeUp = true;
                        GameState.closingTimer = 2000;
                    } else
                        GameState.closingTimer -= GameState.realDelta;
                    // When the last customer has gone, the board is cleared once.
                    if (GameState.customerCount <= 0 && !GameState.allServed) {
                        GameState.allServed = true;
                        resetBoard();
                    }
                    // The exit sequence runs once: the player, and the helper if there is one,
                    // head for the exit.
                    if (GameState.allServed && !GameState.exitStarted) {
                        GameState.exitStarted = true;
                        int exitPos;
                        GameLogic2.setCurrentIndexPacked((exitPos = GameLogic2.getExitPosition()) >> 16, (short) exitPos, false);
                        if (GameState.hasHelper)
                            moveObject(GameState.helperId, exitPos >> 16, (short) exitPos, 1);
                        // fadeTime starts at 1000 minus the player's final path value pathValue,
                        // and drops to -closingTimer when pathValue is below closingTimer + 1000.
                        // With closingTimer 1500 and pathValue 800, fadeTime is -1500 and reaches
                        // 1000 after 2500 ms.
                        GameState.fadeTime = -findLastValue(GameState.playerId) + 1000;
                        int pathValue;
                        if ((pathValue = findLastValue(GameState.playerId)) < GameState.closingTimer + 1000) {
                            int excess = GameState.closingTimer + 1000 - pathValue;
                            GameState.fadeTime -= excess;
                        }
                        GameState.fadingOut = true;
                        GameState.redrawRequested = true;
                    }
                    // fadeTime grows only after the exit sequence has started, and passing 1000
                    // records the level result.
                    if (GameState.fadingOut)
                        GameState.fadeTime += GameState.realDelta;
                    if (GameState.fadeTime > 1000) {
                        GameState.selectedWorld = GameState.nextWorld;
                        // worldIndex and selectedWorld first take nextWorld. best keeps the higher
                        // of the stored best and this score, and field 2 becomes 1 when it was 0
                        // and the score reached perfectScore. World 1, level 3 uses fields 39, 40
                        // and 41.
                        int best = getCell(GameState.worldIndex = GameState.nextWorld, GameState.levelIndex, 1);
                        if (GameState.score > best)
                            best = GameState.score;
                        int stars;
                        if ((stars = getCell(GameState.worldIndex, GameState.levelIndex, 2)) == 0 && GameState.score >= GameState.perfectScore)
                            stars = 1;
                        int offset = (GameState.worldIndex * 10 + GameState.levelIndex) * 3;
                        GameState.levelResults[offset] = 1;
                        GameState.levelResults[offset + 1] = best;
                        GameState.levelResults[offset + 2] = stars;
                        // Reaching the target unlocks the next level.
                        if (!GameWorld.isUnlocked(GameState.worldIndex, GameState.levelIndex + 1) && GameState.score >= GameState.targetScore)
                            GameLogic.unlock(GameState.worldIndex, GameState.levelIndex + 1);
                        // The selection moves on only on success. From level 9 it goes to the next
                        // world's level 0 while selectedWorld is below 4; otherwise it goes one
                        // level up, capped at 9.
                        if (GameState.score >= GameState.targetScore) {
                            if (GameState.selectedLevel + 1 == 10)
                                GameState.worldFinished = true;
                            if (GameState.worldFinished && GameState.selectedWorld < 4) {
                                GameState.selectedWorld++;
                                GameState.selectedLevel = 0;
                            } else
                                GameState.selectedLevel = GameLogic.minOf(GameState.selectedLevel + 1, 9);
                        }
                        // Completing level 9 in any world except world 4 marks the world
                        // completed.
                        if (GameState.worldIndex != 4 && GameState.levelIndex == 9 && GameState.score >= GameState.targetScore)
                            GameState.worldCompleted = true;
                        // The save runs before levelFinished and showResults are set. switchScreen
                        // reacts to levelFinished on screen 0 by stacking screens 9 and 10.
                        GameLogic2.saveGame();
                        GameState.levelFinished = true;
                        GameState.showResults = true;
                        GameLogic.resetGame();
                    }
                }
                // The intro timer counts down on real time while it is not negative.
                if (GameState.introTimer >= 0)
                    GameState.introTimer -= GameState.realDelta;
                if (GameLogic2.isPlayerTurn()) {
                    if (GameState.bonusTimer > 0)
                        GameState.bonusTimer -= GameState.tickDelta;
                    // During the player's turn, each active item timer runs on game time only
                    // while the cell offset by (2, 4) from the item's position is free. A packed
                    // position of (10, 20) is checked at (12, 24).
                    for (int item = 0; item < 3; item++)
                        if (GameState.itemTimers[item] >= 0) {
                            int packed;
                            int pos = GameState.itemTimers[item] >= 0
                                    ? ((packed = GameUtil.getPackedPosition(item)) >> 16) + 2 << 16 & ~0xffff | (short) packed + 4 & 0xffff : -1;
                            if (!GameEngine.isOccupied(pos))
                                GameState.itemTimers[item] -= GameState.tickDelta;
                        }

                }
                if ((GameState.cooldown -= GameState.tickDelta) < 0)
                    GameState.cooldown = 0;
                // Popups are 10 records of 8 ints. Word 7 is a delay; once it reaches 0, word 5
                // counts down and word 4 (y with 10 fractional bits) decreases at 7 + 25 × (2000 -
                // word 5) / 2000 per ms. That rate is 7 at 2000, 19 at 1000 and 32 at 0.
                for (int popup = 0; popup < 10; popup++)
                    if (GameState.popups[(popup << 3) + 5] > 0)
                        if (GameState.popups[(popup << 3) + 7] > 0)
                            GameState.popups[(popup << 3) + 7] -= GameState.tickDelta;
                        else {
                            int speed = 7 + (25 * (2000 - GameState.popups[(popup << 3) + 5])) / 2000;
                            GameState.popups[(popup << 3) + 5] -= GameState.tickDelta;
                            GameState.popups[(popup << 3) + 4] -= speed * GameState.tickDelta;
                        }

                switch (GameState.playerState) {
                    case 2:
                        // State 2 ends after 3600 ms of real time. Any pending order is taken,
                        // advancePending is cleared so that finishTurn does not take another, and
                        // the turn finishes.
                        if ((GameState.stateTimer += GameState.realDelta) > 3600) {
                            tryAdvance();
                            GameState.advancePending = false;
                            finishTurn();
                        }
                        break;

                    default:
                        break;
                }
                // When the remove timer runs out, removeTarget is removed, and if no order is done
                // yet the selection resets.
                if (GameState.removeTimer > 0 && (GameState.removeTimer -= GameState.tickDelta) <= 0) {
                    GameState.removeTimer = 0;
                    GameUtil.removeAt(GameState.removeTarget);
                    GameState.removeTarget = -1;
                    if (GameState.ordersDone < 1)
                        GameLogic.resetSelection();
                }
                // flashTimer drives drawHealthBar's blinking.
                if (GameState.flashTimer > 0)
                    GameState.flashTimer -= GameState.tickDelta;
                // While actionTimer runs, no new action fires, and when it expires the saved state
                // is restored.
                if (GameState.actionTimer > 0) {
                    if ((GameState.actionTimer -= GameState.realDelta) <= 0)
                        GameUtil.restoreState();
                } else
                    if (GameState.actionQueued) {
                        // Actions other than 32 and 33 tick each target's cooldown once, or twice
                        // for actions 30 and 31. Actions 80 to 87 are not added to the queue and
                        // are not assigned to a type-2 player. Actions 10 and 12 spawn item 41 at
                        // item 13's centre when slot 8 holds fewer than 1.
                        if (GameState.actionId != 32 && GameState.actionId != 33) {
                            if (GameState.actionId < 80 || GameState.actionId > 87)
                                GameCore.addToQueue(GameState.actionId);
                            GameUtil.pushValue(GameState.actionId);
                            GameState.actionTimer = 200;
                            for (int target = 0; target < GameState.targetCount; target++) {
                                tickCooldown(GameState.targets[target]);
                                if (GameState.actionId == 30 || GameState.actionId == 31)
                                    tickCooldown(GameState.targets[target]);
                                if ((GameState.actionId == 10 || GameState.actionId == 12) && GameCore.getSlotItem(8) < 1)
                                    GameCore.spawnAt(41, GameWorld.getCenterOf(13) >> 16, (short) GameWorld.getCenterOf(13));
                            }

                            if (getType(GameState.playerId) == 2 && (GameState.actionId < 80 || GameState.actionId > 87)) {
                                GameLogic.registerHit();
                                GameWorld.assignItem(GameState.playerId, GameState.actionId);
                            }
                        } else {
                            // Actions 32 and 33 tick each target's cooldown three times. A type-2
                            // player schedules a hold of the action instead of pushing it.
                            for (int index = 0; index < GameState.targetCount; index++) {
                                tickCooldown(GameState.targets[index]);
                                tickCooldown(GameState.targets[index]);
                                tickCooldown(GameState.targets[index]);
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
                // The world updates only after the intro has ended.
                if (GameState.introTimer <= 0)
                    GameCore.updateWorld(GameState.tickDelta);
                // Camera example: with the accumulator at 0 and 60 ms elapsed, it drops to -60,
                // giving 3 steps and leaving 15 to carry into the next frame.
                int clamped = elapsed <= 0 ? 0 : elapsed >= 400 ? 400 : elapsed;
                GameState.stepAccumulator -= clamped;
                // camera moves in fixed steps of 25
                while (GameState.stepAccumulator < 0) {
                    GameState.stepAccumulator += 25;
                    steps++;
                }
                for (int k = 0; k < steps; k++)
                    updateCamera();

                GameWorld.updateAnimations(false);
                GameLogic.updateFrame(elapsed);
                break;
            }

            default:
                break;
        }
    }

    public static void resetLevel() {
        // levelResults holds 150 ints: 5 worlds × 10 levels × 3 fields.
        for (int i = 0; i < 150; i += 3) {
            GameState.levelResults[i] = 0;
            GameState.levelResults[i + 1] = 0;
            GameState.levelResults[i + 2] = 0;
        }

        // After clearing, only field 0 of world 0, level 0 is set to 1.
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
        // Option 2 is cleared and saved, so dispatchEvent's resume check no longer pushes screen
        // 9.
        GameState.options[2] = 0;
        GameLogic2.saveOptions();
        GameState.gameStarted = false;
    }

    /**
     * Returns field (0..2) of level (below 10) in world.
     */
    public static int getCell(int world, int level, int field) {
        // Fields sit three per level and ten levels per world, so world 2, level 4, field 1 is at
        // (24 × 3) + 1 = 73.
        return GameState.levelResults[((world * 10 + level) * 3) + field];
    }

    public static void updateCamera() {
        // Cells are 4 pixels wide. The target is the cell's pixel x plus 2, with 10 fractional
        // bits, so x 10 gives 42 << 10.
        int targetX = (GameState.playerPos >> 16 << 2) + 2 << 10;
        // When the game is not paused and the orders panel is hidden, the zoom follows the target
        // and the target is taken relative to cameraX. Otherwise the zoom is 0 and the target
        // stays absolute.
        if (!isPaused() && !GameState.ordersShown) {
            GameWorld.setZoomLevel(targetX);
            targetX -= GameState.cameraX << 10;
        } else {
            GameWorld.setZoomLevel(0);
        }
        // y uses the same cell scale plus 2 and the 61-pixel offset that drawScene also adds.
        int targetY = ((short) GameState.playerPos << 2) + 61 + 2 << 10;
        // Both cursor coordinates slide toward the target through computeSlide before the camera
        // is synced.
        GameState.cursorX = GameCore.computeSlide(GameState.cursorX, targetX, 512, 128);
        GameState.cursorY = GameCore.computeSlide(GameState.cursorY, targetY, 512, 128);
        syncCamera();
    }

    // packs coords: x in upper 16 bits, y in lower 16 bits
    public static int packPosition(int anchor, int offset) {
        // x = anchor x + offset and y = anchor y - 2 × offset. Anchor (20, 30) with offset 3 gives
        // x 23, y 24, packed as (23 << 16) | 24.
        return (GameState.anchorPoints[(anchor << 1)] + offset) << 16 & 0xffff0000 | (GameState.anchorPoints[(anchor << 1) + 1] - (offset << 1)) & 0xffff;
    }

    public static void drawSpeechBubbles() {
        for (int popup = 0; popup < 10; popup++)
            if (GameState.popups[(popup << 3) + 5] > 0
                    && GameState.popups[(popup << 3) + 7] <= 0) {
                // Only popups that are alive and past their delay are drawn. Word 0 is the colour,
                // words 3 and 4 are the position, and word 1 is a string id, or negative for no
                // label.
                GameState.graphics.setColor(GameState.popups[popup << 3]);
                int shift = 0;
                int x = GameState.popups[(popup << 3) + 3] >> 10;
                int y = GameState.popups[(popup << 3) + 4] >> 10;
                boolean sameLine = GameState.popups[(popup << 3) + 6] == 0;
                if (GameState.popups[(popup << 3) + 1] >= 0) {
                    int textWidth = GameUtil.measureText(0, GameState.strings[GameState.popups[(popup << 3) + 1]]);
                    int anchor;
                    // When word 6 is 0, the label uses anchor 40 and is shifted right when it
                    // would cross x 0. Otherwise it is centred with anchor 33 and kept between 0
                    // and 240.
                    if (GameState.popups[(popup << 3) + 6] == 0) {
                        anchor = 40;
                        if (x - textWidth < 0)
                            shift = -(x - textWidth);
                    } else {
                        anchor = 33;
                        if (x - (textWidth >> 1) < 0)
                            shift = -(x - (textWidth >> 1));
                        if (x + (textWidth >> 1) > 240)
                            shift = 240 - (x + (textWidth >> 1));
                    }
                    int textHeight = sameLine ? GameLogic2.getFontHeight(0)
                            : 2 * GameLogic2.getFontHeight(0);
                    // A bubble reaching past 205 is moved up, and the new y is written back so
                    // later frames keep it.
                    if (y + textHeight > 205) {
                        y += 205 - (y + textHeight);
                        GameState.popups[(popup << 3) + 4] = y << 10;
                    }
                    GameUtil.drawText(0, GameState.strings[GameState.popups[(popup << 3) + 1]], x + shift - GameState.cameraX, y, anchor);
                }
                StringBuffer buffer = new StringBuffer();
                int lineOffset = 0;
                int amountAnchor;
                // Same-line bubbles draw the amount beside the label with anchor 36. Others draw
                // it one font height below with anchor 33.
                if (sameLine) {
                    amountAnchor = 36;
                } else {
                    amountAnchor = 33;
                    lineOffset = GameLogic2.getFontHeight(0);
                }
                // A positive amount fills placeholder 1 of string 57 after a space. A negative one
                // adds " -" and uses the absolute value, so -15 shows " -" before string 57 with
                // 15. An amount of 0 draws an empty string.
                if (GameState.popups[(popup << 3) + 2] != 0) {
                    if (GameState.popups[(popup << 3) + 2] > 0) {
                        buffer.append(" ");
                        buffer.append(GameLogic.replacePlaceholder(GameState.strings[57],
                                (new StringBuffer()).append("").append(GameState.popups[(popup << 3) + 2]).toString(), 1));
                    }
                    if (GameState.popups[(popup << 3) + 2] < 0) {
                        buffer.append(" -");
                        int amount;
                        buffer.append(GameLogic.replacePlaceholder(GameState.strings[57],
                                (new StringBuffer()).append("")
                                .append((amount = GameState.popups[(popup << 3) + 2]) < 0 ? -amount : amount).toString(), 1));
                    }
                }
                GameUtil.drawText(0, buffer.toString(), x + shift - GameState.cameraX, y + lineOffset, amountAnchor);
            }

    }

    /**
     * Sends unit to the exit. Units of types 3, 4 and 5 first release their task: state 4 if its
     * slot flags are 5, else 0. The unit is also taken out of its tile slot.
     */
    public static void removeObject(int unit) {
        int type;
        if ((type = getType(unit)) == 3 || type == 4 || type == 5) {
            int task = GameState.units[(unit - 1) * 25 + 18];
            if (GameEngine.getSlotFlags(task) == 5) {
                GameUtil.setTaskDone(task, 4);
            } else {
                GameUtil.setTaskDone(task, 0);
            }
        }
        // The tile slot is shifted out only when the unit holds one.
        if (GameWorld.findTileSlot(unit) >= 0) {
            int slot = GameWorld.findTileSlot(unit);
            int tileIndex = GameLogic.getTileIndex(unit);
            if (slot >= 0 && tileIndex >= 0)
                GameEngine.shiftTileSlots(slot, tileIndex);
        }
        // The exit position packs x in the high 16 bits and y in the low. The unit is given action
        // 10, which moveObject also uses to remove its item when the unit already stands at the
        // exit.
        int exitPos = GameLogic2.getExitPosition();
        moveObject(unit, exitPos >> 16, (short) exitPos, 10);
    }

    public static void setBeValue(int unit, int x, int y) {
        // These are fields 8 and 9 of the unit's 25-int record. Unit ids start at 1, so unit 1
        // uses indices 8 and 9.
        GameState.units[(unit - 1) * 25 + 8] = x;
        GameState.units[(unit - 1) * 25 + 9] = y;
    }

    public static int getType(int unit) {
        // Field 1 of the unit's record holds its type.
        return GameState.units[(unit - 1) * 25 + 1];
    }

    // sends unit along a path to (x, y) and gives it action when a path is found
    public static void moveObject(int unit, int x, int y, int action) {
        GameLogic2.clearColumn(unit);
        // The start cell is fields 6 and 7 with their 10 fractional bits dropped.
        int startX = GameState.units[(unit - 1) * 25 + 6] >> 10;
        int startY = GameState.units[(unit - 1) * 25 + 7] >> 10;
        GameLogic2.clearColumn(unit);
        // The action is set only when findPath finds a route.
        if (GameLogic2.findPath(unit, startX, startY, x, y, 0)) {
            GameUtil.setStateAndAction(unit, action);
        }
        // A player already at the target gets action 17. A unit sent with action 10 while already
        // there drops its item at once.
        if (unit == GameState.playerId && startX == x && startY == y) {
            GameUtil.setStateAndAction(unit, 17);
        }
        if (action == 10 && startX == x && startY == y) {
            GameLogic.removeItem(unit);
        }
    }

    public static void updatePath(int slot, int x, int y, int speed) {
        // Each unit owns 60 path entries of three shorts: a value, x and y, where a value of -1
        // marks the end. The new entry's value is speed × field 12 / 250.
        int coordIdx = speed * GameState.units[(slot - 1) * 25 + 12] / 250;
        int rowOffset = (slot - 1) * 3 * 60;
        int prevX = -1;
        int prevY = -1;
        int prevDX = 0;
        int prevDY = 0;

        // The loop walks to the first end marker, recording each point and its step direction from
        // the point before.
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
                // Example: points (0, 0) and (2, 0) followed by (5, 0) keep the same direction, so
                // (5, 0) overwrites (2, 0). If none of the 60 entries holds an end marker, nothing
                // is written.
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

    public static int findLastValue(int unit) {
        // Scans forward while the next entry's value is positive and returns the last such value.
        // Values 120, 300, 450, -1 give 450.
        int pos = (unit - 1) * 3 * 60;
        while (GameState.paths[pos + 3] > 0)
            pos += 3;
        return GameState.paths[pos];
    }

    public static void finishTurn() {
        // Ending a turn records the level time, clears the player state and busy flag, and returns
        // the player to homePos with walkStep 0.
        GameState.lastActionTime = GameState.levelTime;
        GameState.playerState = 0;
        GameState.playerBusy = false;
        // A type-16 player gets field 17 set to 1 and unit state 12.
        if (getType(GameState.playerId) == 16) {
            GameState.units[(GameState.playerId - 1) * 25 + 17] = 1;
            GameLogic2.setUnitState(GameState.playerId, 12);
        }
        if (GameState.advancePending)
            tryAdvance();
        GameState.playerPos = GameState.homePos;
        GameState.walkStep = 0;
    }

    // true when the first carried entry lies in the range that belongs to target
    public static boolean isAllowed(int target) {
        // With nothing carried, nothing is allowed; any target not listed allows everything.
        if (GameState.carriedIndex < 0)
            return false;
        // Only carried[0] is checked against the range listed for target.
        int first = GameState.carried[0];
        switch (target) {
            case 8:
                return (first >= 10) && (first <= 12);

            case 24:
                return (first >= 30) && (first <= 31);

            case 56:
                return (first >= 61) && (first <= 64);

            case 83:
                return (first >= 85) && (first <= 87);

            case 78:
                return (first >= 80) && (first <= 82);

            case 74:
                return (first >= 75) && (first <= 77);

            case 123:
                return (first >= 126) && (first <= 127);
        }
        return true;
    }

    public static void checkMatches() {
        int served = 0;
        for (int table = 0; table < 3; table++) {
            int unit;
            // Each of the three tables is checked at slot 0, and only units of type 9 or 20 are
            // served.
            if ((unit = GameLogic.findSlot(table, 0)) == -1 || getType(unit) != 9 && getType(unit) != 20)
                continue;
            int points;
            // Field 14 sets the points: 0 gives 30, 1 gives 40, 2 gives 50, 3 or 4 give 60, and
            // any other value gives 0.
            switch (GameState.units[(unit - 1) * 25 + 14]) {
                case 0:
                    points = 30;
                    break;

                case 1:
                    points = 40;
                    break;

                case 2:
                    points = 50;
                    break;

                case 3:
                case 4:
                    points = 60;
                    break;

                default:
                    points = 0;
                    break;
            }
            GameUtil.setCount(points);
            // The effect appears at the unit's pixel position: cell × 4, with 61 added to y as in
            // drawScene.
            GameWorld.addEffect(16722132, 60, points, GameState.units[(unit - 1) * 25 + 6] >> 10 << 2, (GameState.units[(unit - 1) * 25 + 7] >> 10 << 2) + 61,
                    2000, 0);
            GameEngine.shiftTileSlots(table, 0);
            int group;
            // Field 20 groups units, and a unit with a negative group leaves alone.
            if ((group = GameState.units[(unit - 1) * 25 + 20]) < 0) {
                removeObject(unit);
            } else {
                int task = -1;
                // stops at the first unit of the group that has a task slot
                for (int k = 1; k <= 30
                        && (GameState.units[(k - 1) * 25 + 20] != group && k != unit || (task = GameState.units[(k - 1) * 25 + 18]) < 0); k++) {
                }
                // The task found is released: state 5 goes to 4 and state 1 goes to 0, and other
                // states are left as they are.
                int taskState;
                if ((taskState = GameEngine.getSlotFlags(task)) == 5)
                    GameUtil.setTaskDone(task, 4);
                if (taskState == 1)
                    GameUtil.setTaskDone(task, 0);
                // All 30 unit ids are scanned; every member of the group leaves, and unit with
                // them.
                for (int k = 1; k <= 30; k++)
                    if (GameState.units[(k - 1) * 25 + 20] == group || k == unit)
                        removeObject(k);
            }
            served++;
        }

        // Serving two tables at once adds a bonus of 10, and three tables add 15, shown at the
        // player's position.
        if (served == 2) {
            GameUtil.setCount(10);
            GameWorld.addEffect(16722132, 64, 10, GameState.units[(GameState.playerId - 1) * 25 + 6] >> 10 << 2, (GameState.units[(GameState.playerId - 1) * 25 + 7] >> 10 << 2) + 61, 2000, 0);
        }
        if (served == 3) {
            GameUtil.setCount(15);
            GameWorld.addEffect(16722132, 65, 15, GameState.units[(GameState.playerId - 1) * 25 + 6] >> 10 << 2, (GameState.units[(GameState.playerId - 1) * 25 + 7] >> 10 << 2) + 61, 2000, 0);
        }
    }

    public static int findSlotHit(int x, int y) {
        // Points and counter are in cells, scaled by 4 to pixels. A hit returns the counter cell
        // packed, with 10 added to y.
        if (GameCore.containsPoint(x << 2, y << 2, GameState.counterX << 2, GameState.counterY << 2, GameState.counterWidth, GameState.counterHeight))
            return GameState.counterX << 16 & 0xffff0000 | GameState.counterY + 10 & 0xffff;
        else
            return -1;
    }

    public static int hitCellOffset(int x, int y) {
        // Only the exact point that findSlotHit returns is accepted. Slot 35 is then released and
        // the counter is tested again at (counterX, counterY).
        if (x == GameState.counterX && y - 10 == GameState.counterY) {
            GameLogic.releaseSlot(35);
            return findSlotHit(x, y - 10);
        } else {
            return -1;
        }
    }

    public static int hitCellLeft(int x, int y) {
        // Tables are 4 ints each: x, y, width and height, and tables with a negative x or y are
        // skipped. The test box starts 4 cells above y, and a hit returns (x + 1, y + 7) packed.
        for (int k = 0; k < 3; k++) {
            if (GameState.tables[k << 2] < 0)
                continue;
            if (GameState.tables[(k << 2) + 1] < 0)
                continue;
            if (GameCore.containsPoint(x << 2, y << 2,
                    GameState.tables[k << 2] << 2, (GameState.tables[(k << 2) + 1] - 4) << 2,
                    GameState.tables[(k << 2) + 2], GameState.tables[(k << 2) + 3]))
                return (GameState.tables[k << 2] + 1) << 16 & 0xffff0000 | (GameState.tables[(k << 2) + 1] + 7) & 0xffff;
        }

        return -1;
    }

    public static boolean isPaused() {
        // Paused means either the menu pause or a busy player, and drawBackground halves game time
        // while it holds.
        return GameState.menuPaused || GameState.playerBusy;
    }

    public static void syncCamera() {
        // cameraTarget holds 10 fractional bits, and cameraX takes its integer part whenever the
        // two differ.
        if (GameState.cameraTarget != GameState.cameraX << 10)
            GameState.cameraX = GameState.cameraTarget >> 10;
    }

    // draws the level scene for the current world
    public static void drawScene() {
        // The 176 × 205 screen is cleared before the world background is drawn.
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, 176, 205);
        if (GameState.worldIndex == 0) {
            // World 0 draws a floor, a wall and a side block from half-scaled sizes. World 1 draws
            // a room with a strip, a door and a step, and extra fills any height above the scaled
            // room.
            int groundWidth = GameCore.scaleHalf(416), groundHeight = GameCore.scaleHalf(224), groundY = 205 - groundHeight;
            GameState.graphics.setColor(12571347);
            GameState.graphics.fillRect(0 - GameState.cameraX, groundY, groundWidth, groundHeight);
            int wallHeight = GameCore.scaleHalf(96), wallY = 205 - GameCore.scaleHalf(320);
            GameState.graphics.setColor(12706681);
            GameState.graphics.fillRect(0 - GameState.cameraX, wallY, 240, wallHeight);
            int sideX = GameCore.scaleHalf(408), sideY = 205 - GameCore.scaleHalf(224);
            int sideWidth = GameCore.scaleHalf(72), sideHeight = GameCore.scaleHalf(224);
            GameState.graphics.setColor(9670045);
            GameState.graphics.fillRect(sideX - GameState.cameraX, sideY, sideWidth, sideHeight);
        }
        if (GameState.worldIndex == 1) {
            int areaWidth = GameEngine.max(GameCore.scaleHalf(480), 176);
            int areaHeight = GameEngine.max(GameCore.scaleHalf(320), 205);
            int areaY = GameLogic.minOf(205 - areaHeight, 0);
            int base;
            int extra = GameEngine.max((base = 205 - GameCore.scaleHalf(320)) - areaY, 0);
            GameState.graphics.setColor(10273876);
            GameState.graphics.fillRect(0 - GameState.cameraX, areaY, areaWidth, areaHeight);
            int stripHeight = GameCore.scaleHalf(67);
            int stripWidth = GameEngine.max(GameCore.scaleHalf(480), 176);
            GameState.graphics.setColor(16705421);
            GameState.graphics.fillRect(0 - GameState.cameraX, areaY, stripWidth, stripHeight + extra);
            int doorX = GameCore.scaleHalf(235);
            int doorWidth = GameCore.scaleHalf(50) + GameCore.scaleHalf(9) + GameCore.scaleHalf(9);
            int doorHeight = GameCore.scaleHalf(150);
            GameState.graphics.setColor(10273876);
            GameState.graphics.fillRect(doorX - GameState.cameraX, areaY, doorWidth, doorHeight + extra);
            GameState.graphics.setColor(15392925);
            int innerX = doorX + GameCore.scaleHalf(9);
            int innerWidth = GameCore.scaleHalf(50);
            GameState.graphics.fillRect(innerX - GameState.cameraX, areaY, innerWidth, doorHeight + extra);
            int stepX = GameCore.scaleHalf(243);
            int stepY = base + GameCore.scaleHalf(150) - GameCore.scaleHalf(35);
            int stepWidth = GameEngine.max(GameCore.scaleHalf(480), 176) - stepX;
            GameState.graphics.setColor(15392925);
            int stepHeight = GameCore.scaleHalf(35);
            GameState.graphics.fillRect(stepX - GameState.cameraX, stepY, stepWidth, stepHeight);
        }
        if (GameState.worldIndex == 0) {
            GameState.graphics.setColor(12706681);
            GameState.graphics.fillRect(0 - GameState.cameraX, 0, GameEngine.max(176, 240), 45);
        }
        // Rows -10 to 35 are drawn top to bottom, so later rows overlap earlier ones. A tile
        // belongs to row y + 2.
        for (int row = -10; row < 36; row++) {
            for (int index = 0; index < GameState.tileLayout.length / 3; index++) {
                // Tile records are 5 ints: kind, size (1, 2 or 4), x and y.
                if (GameState.tiles[index * 5 + 3] + 2 == row) {
                    int tile = index;
                    int singleSprite = 0;
                    int leftSprite = 0;
                    int rightSprite = 0;
                    int roofSprite = 0;
                    int tallRoofSprite = 0;
                    // World 1 has no single-tile sprite, so size-1 tiles there use leftSprite.
                    switch (GameState.worldIndex) {
                        case 0:
                            singleSprite = 475;
                            leftSprite = 478;
                            rightSprite = 479;
                            roofSprite = 476;
                            tallRoofSprite = 477;
                            break;

                        case 1:
                            leftSprite = 152;
                            rightSprite = 153;
                            roofSprite = 150;
                            tallRoofSprite = 151;
                            break;

                        default:
                            break;
                    }
                    int size = GameState.tiles[tile * 5 + 1];
                    int cellX = GameState.tiles[tile * 5 + 2];
                    int cellY = GameState.tiles[tile * 5 + 3];
                    int slotFlags = GameEngine.getSlotFlags(tile);
                    // Tile pixel positions are x × 4 + 8 minus the camera, and y × 4 - 8 + 61.
                    int drawX = (cellX << 2) + 8 - GameState.cameraX;
                    int drawY = (cellY << 2) - 8 + 61;
                    int roof = roofSprite;
                    if (size == 4)
                        roof = tallRoofSprite;
                    if (size == 1) {
                        if (GameState.worldIndex == 0)
                            leftSprite = singleSprite;
                        GameWorld.drawSprite(leftSprite, drawX - 9, drawY + 7, 20, 0);
                        GameUtil.notifyMatching(tile, 0, 0);
                        for (int deco = 0; deco < GameState.decorations.length; deco += 7) {
                            if (GameState.selectedWorld % 2 == 0) {
                                if (tile == 0) {
                                    int w = GameCore.scaleHalf(16);
                                    int h = GameCore.scaleHalf(60);
                                    GameState.graphics.setColor(7982822);
                                    GameState.graphics.fillRect(68 - GameState.cameraX, 133, w, h);
                                    GameState.graphics.setColor(0);
                                    GameState.graphics.drawLine(68 - GameState.cameraX, 133, 68 - GameState.cameraX, h + 133);
                                    GameState.graphics.drawLine(68 - GameState.cameraX + w, 133, 68 - GameState.cameraX + w, h + 133);
                                }
                                if (tile == 1) {
                                    int w = GameCore.scaleHalf(16);
                                    int h = GameCore.scaleHalf(36);
                                    GameState.graphics.setColor(7982822);
                                    GameState.graphics.fillRect(68 - GameState.cameraX, 157, w, h);
                                    int lowerY = h + 157;
                                    int lowerHeight = GameCore.scaleHalf(26);
                                    GameState.graphics.setColor(6132375);
                                    GameState.graphics.fillRect(68 - GameState.cameraX, lowerY, w, lowerHeight);
                                    GameState.graphics.setColor(0);
                                    GameState.graphics.drawLine(68 - GameState.cameraX, lowerY, 68 - GameState.cameraX + w, lowerY);
                                    int top = lowerY - GameCore.scaleHalf(36);
                                    int total = GameCore.scaleHalf(36) + GameCore.scaleHalf(26);
                                    GameState.graphics.drawLine(68 - GameState.cameraX, top, 68 - GameState.cameraX, top + total);
                                    GameState.graphics.drawLine(68 - GameState.cameraX + w, top, 68 - GameState.cameraX + w, top + total);
                                    GameState.graphics.drawLine(68 - GameState.cameraX, top + total, 68 - GameState.cameraX + w, top + total);
                                }
                            }
                            // On selectedWorld 3, except on level 6, decorations 14 to 17 on their
                            // tiles are drawn with word 6 set to 1 just for the drawIcon call.
                            if (GameState.selectedWorld == 3 && GameState.levelIndex != 6
                                    && (GameState.decorations[deco] == 14 && tile == 0 || GameState.decorations[deco] == 15 && tile == 1
                                    || GameState.decorations[deco] == 16 && tile == 1 || GameState.decorations[deco] == 17 && tile == 2)) {
                                GameState.decorations[deco + 6] = 1;
                                GameLogic.drawIcon(deco);
                                GameState.decorations[deco + 6] = 0;
                            }
                        }

                    }
                    if (size == 2) {
                        GameWorld.drawSprite(leftSprite, drawX - 9, drawY + 7, 20, 0);
                        GameUtil.notifyMatching(tile, 0, 0);
                        GameWorld.drawSprite(rightSprite, drawX + 17, drawY + 7, 20, 0);
                        GameUtil.notifyMatching(tile, 1, 0);
                    }
                    if (size == 4) {
                        GameWorld.drawSprite(leftSprite, drawX - 9, drawY + 4, 20, 0);
                        GameUtil.notifyMatching(tile, 2, 0);
                        GameWorld.drawSprite(rightSprite, drawX + 17, drawY + 4, 20, 0);
                        GameUtil.notifyMatching(tile, 3, 0);
                        GameWorld.drawSprite(leftSprite, drawX - 9, drawY + 11, 20, 0);
                        GameUtil.notifyMatching(tile, 0, 0);
                        GameWorld.drawSprite(rightSprite, drawX + 17, drawY + 11, 20, 0);
                        GameUtil.notifyMatching(tile, 1, 0);
                    }
                    if (size > 1) {
                        GameWorld.drawSprite(roof, drawX, drawY, 20, 0);
                    }
                    // Slot flags 2 draw marker 71, and flags 4 or 5 draw marker 70, one per
                    // occupant. A lone occupant of a larger tile uses the second slot offset.
                    int marker = -1;
                    if (slotFlags == 2)
                        marker = 71;
                    if (slotFlags == 5 || slotFlags == 4)
                        marker = 70;
                    if (marker >= 0) {
                        for (int idx = 0; idx < GameWorld.getValueAt(tile); idx++) {
                            int offset = GameWorld.getValueAt(tile) == 1 && size > 1 ? GameUtil.getSlotOffset(idx + 1) : GameUtil.getSlotOffset(idx);
                            int mx = drawX + (offset >> 16);
                            int my = drawY + (short) offset;
                            if (size == 1)
                                my += 14;
                            if (size == 2) {
                                mx += 6;
                                my += 12;
                            }
                            if (size == 4) {
                                mx += 6;
                                my += 16;
                            }
                            GameWorld.drawSprite(marker, mx, my, 20, 0);
                        }
                    }
                    // Slots are passed from size - 1 down to 0 with argument 1.
                    for (int idx = 0; idx < size; idx++)
                        GameUtil.notifyMatching(tile, size - idx - 1, 1);

                    // Tile kinds 4 and 5 get a marker and sprite 69 at the roof centre.
                    if (GameState.tiles[tile * 5] == 4 || GameState.tiles[tile * 5] == 5) {
                        GameLogic.drawMarker(drawX + GameEngine.getSpriteWidth(roof) / 2 + GameState.cameraX, drawY + GameCore.getSpriteHeight(roof) / 2, 20, 16, -1, 0, false, false);
                        GameWorld.drawSprite(69, drawX + GameEngine.getSpriteWidth(roof) / 2, drawY + GameCore.getSpriteHeight(roof) / 2 - 12, 33, 0);
                    }
                }
            }

            GameLogic2.updateSpriteVisibility(row);
            GameEngine.drawHud(row);
            GameLogic.drawRowItems(row);
            // Item sprites are drawn only during the player's turn, in the row 3 below their y.
            // Type 0 uses sprite 222 and other types use 225.
            if (GameLogic2.isPlayerTurn()) {
                for (int item = 0; item < 3; item++) {
                    if (GameState.itemTimers[item] >= 0) {
                        int packed = GameUtil.getPackedPosition(item);
                        int px = packed >> 16;
                        short py = (short) packed;
                        int sprite = GameState.itemTypes[item] == 0 ? 222 : 225;
                        if (py + 3 == row)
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
        if (GameState.fadingOut) {
            // Fade alpha is fadeTime scaled to 0..255 and clamped: -500 gives 0, 500 gives 127,
            // and 1200 gives 255.
            int alpha = GameEngine.max(0, GameLogic.minOf((GameState.fadeTime * 255) / 1000, 255));
            GameEngine.drawOverlay(alpha);
        }
    }

    public static void tryAdvance() {
        // Only when hasPending reports true, the order at index ordersDone is removed and counted
        // as done.
        if (GameLogic.hasPending()) {
            GameUtil.removeAt(GameState.ordersDone);
            GameState.ordersDone++;
        }
    }

    public static void drawHealthBar() {
        // The bar is 12 pixels per order plus 14, so four orders give 62.
        int barWidth = GameState.orderCount * 12 - 2;
        barWidth += 16;
        // While flashTimer runs, the colours alternate every 100 ms: 250 gives 2, which is even
        // and flashes, while 150 gives 1, which draws normally.
        if ((GameState.flashTimer > 0) && GameState.flashTimer / 100 % 2 == 0)
            GameState.graphics.setColor(11933187);
        else
            GameState.graphics.setColor(12220764);
        GameState.graphics.fillRect(0, 186, barWidth, 19);
        GameState.graphics.setColor(0);
        GameState.graphics.drawRect(0, 186, barWidth, 19);
        if (GameState.flashTimer > 0 && GameState.flashTimer / 100 % 2 == 0)
            GameState.graphics.setColor(15802921);
        else
            GameState.graphics.setColor(16641744);
        GameState.graphics.fillRect(2, 188, barWidth - 2 - 2, 17);
        GameState.graphics.setColor(0);
        GameState.graphics.drawRect(2, 188, barWidth - 2 - 2, 17);
        for (int j = 0; j < GameState.orderCount; j++)
            if (GameState.orders[j] >= 0) {
                // Done orders use getLayer and later ones use getLayerB. The current order blinks
                // between the two every 125 ms.
                int sprite = j >= GameState.ordersDone ? GameUtil.getLayerB(GameState.orders[j]) : GameUtil.getLayer(GameState.orders[j]);
                if (GameState.ordersDone == j)
                    sprite = GameState.levelTime % 250 < 125 ? GameUtil.getLayer(GameState.orders[j]) : GameUtil.getLayerB(GameState.orders[j]);
                GameWorld.drawSprite(sprite, 8 + j * 12, 190, 20, 0);
            }

        // The orders panel is drawn only while ordersShown is set. It is 22 pixels per order plus
        // 44 wide and shows the done orders' icons from left to right.
        if (!GameState.ordersShown) {
            return;
        }
        GameUtil.fillBackground(17);
        int panelWidth = GameState.orderCount * 22 + 44, panelX = GameState.ordersX, panelY = GameState.ordersY;
        GameState.graphics.setColor(12220764);
        GameState.graphics.fillRect(panelX, panelY, panelWidth, 52);
        GameState.graphics.setColor(0);
        GameState.graphics.drawRect(panelX, panelY, panelWidth, 52);
        GameState.graphics.setColor(16641744);
        GameState.graphics.fillRect(panelX + 4, panelY + 4, panelWidth - 4 - 4, 44);
        GameState.graphics.setColor(0);
        GameState.graphics.drawRect(panelX + 4, panelY + 4, panelWidth - 4 - 4, 44);
        int iconX = GameState.ordersX + 22;
        panelY += 26;
        for (int order = 0; order < GameState.ordersDone; order++) {
            int icon;
            GameWorld.drawSprite(icon = GameUtil.getItemField(GameState.orders[order]), iconX, panelY, 6, 0);
            iconX += 4 + GameEngine.getSpriteWidth(icon);
        }
    }

    /**
     * Counts item's cooldown (field 10 of its 17-int record) down by one. Reaching 0 triggers a
     * spawn near the related item: 25 → 27, 26 → 29, 32 and 33 → 34.
     */
    public static void tickCooldown(int item) {
        // Only positive cooldowns are counted down, so 0 stays 0.
        if (GameState.itemData[item * 17 + 10] > 0) {
            GameState.itemData[item * 17 + 10]--;
            if (GameState.itemData[item * 17 + 10] == 0) {
                int related = -1;
                switch (item) {
                    case 25:
                        related = 27;
                        break;

                    case 26:
                        related = 29;
                        break;

                    case 32:
                    case 33:
                        related = 34;
                        break;

                    default:
                        break;
                }
                // Items 46 to 54 clear texts 12288 when their cooldown reaches 0.
                if (item >= 46 && item <= 54)
                    GameLogic2.clearTexts(12288);
                int category;
                // The spawn happens only when the related item has a category of 0 or more.
                if ((category = GameLogic.categoryOf(related)) >= 0)
                    GameCore.spawnAt(category, GameWorld.getCenterOf(related) >> 16, (short) GameWorld.getAnchorOf(related));
            }
        }
    }

    // returns the index of the item whose area contains (x, y), or -1
    public static int hitIndex(int x, int y) {
        for (int i = 0; i < 3; i++) {
            int packed;
            // Each active item occupies a 22 × 22 pixel box at its cell position × 4.
            if (GameState.itemTimers[i] >= 0 && GameCore.containsPoint(x, y, (packed = GameUtil.getPackedPosition(i)) >> 16 << 2, (short) packed << 2, 22, 22))
                return i;
        }
        return -1;
    }

    // empties the board slots and clears every card state below 2
    public static void resetBoard() {
        for (int i = 0; i < 8; i++)
            GameState.boardSlots[i] = -1;

        // Card states of 2 or more are kept.
        for (int i = 0; i < 42; i++)
            if (GameState.cardStates[i] < 2)
                GameState.cardStates[i] = 0;
    }
}
