/*
 * Static helpers that read and write the shared fields of GameState. They cover text drawing and
 * measuring with system or bitmap fonts, loading resource bytes, flag and list lookups, menu
 * actions, word-wrapping text into glyph and line buffers, level setup, item and unit bookkeeping,
 * framed windows, and a tree of scene nodes. None of these methods keep state of their own, so
 * call order matters: initLevel allocates the arrays that spawnRandomItems, countItemsOfType,
 * updateTimers and the queue helpers index. Nodes are linked by parentId and childIds, and their
 * slots are recycled through GameState.freeList by allocateNode and removeNode.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil {
	/**
	 * Stores value as four bytes at offset..offset+3, most significant byte first; for example
	 * 0x01020304 becomes 1, 2, 3, 4. The byte cast keeps only the low eight bits, so using >> or
	 * >>> gives the same result.
	 */
	public static void writeIntBigEndian(int offset, int value) {
		GameState.buffer[offset] = (byte) (value >> 24);
		GameState.buffer[offset + 1] = (byte) (value >>> 16);
		GameState.buffer[offset + 2] = (byte) (value >>> 8);
		GameState.buffer[offset + 3] = (byte) value;
	}

	/**
	 * Decodes an image from data, starting at index 0 and spanning len bytes.
	 */
	public static Image createImageFromBytes(byte[] data, int off, int len) {
		return Image.createImage(data, 0, len);
	}

	/**
	 * Font index 3 and above selects a bitmap font drawn by GameLogic2.drawText; lower values use
	 * the Graphics font from getFont with the given anchor. Flag 0x200 adds a black copy one pixel
	 * left and one pixel down, drawn before the text so the text lies on top of it. A null text is
	 * drawn as an empty string.
	 */
	public static void drawText(int flags, String text, int x, int y,
			int anchor) {
		if (text == null) {
			text = "";
		}

		// The bitmap path takes no anchor, so the anchor is applied here: x and y move back by the
		// amounts that scaleByFlags derives from the anchor and the measured width and font
		// height.
		if ((flags & 0x7F) >= 3) {
			x -= GameWorld.scaleByFlags(anchor, measureText(flags, text));
			y -= GameLogic.scaleByFlags(anchor, GameLogic2.getFontHeight(flags));
		}

		Graphics g = GameState.graphics;
		int fontIndex = flags & 0x7F;
		// setFont is called only when the Graphics object, GameState.fontMode or the font index
		// differs from the cached triple, which avoids setting the font on every call.
		if (GameState.lastGraphics != g || GameState.lastFontKey != GameState.fontMode
				|| GameState.lastFontIndex != fontIndex) {
			GameState.lastGraphics = g;
			GameState.lastFontKey = GameState.fontMode;
			GameState.lastFontIndex = fontIndex;
			g.setFont(getFont(fontIndex));
		}

		// The shadow is drawn in colour 0, so the caller's colour is saved here and restored
		// before the main text is drawn.
		int savedColor = g.getColor();
		g.setColor(0);

		// drop shadow
		if ((flags & 0x200) != 0) {
			if ((flags & 0x7F) >= 3) {
				GameLogic2.drawText(flags & 0x7F, text, x - 1, y + 1);
			} else {
				g.drawString(text, x - 1, y + 1, anchor);
			}
		}

		g.setColor(savedColor);

		// The bitmap path returns here, so drawString below runs only for font indices 0 to 2.
		if ((flags & 0x7F) >= 3) {
			GameLogic2.drawText(flags & 0x7F, text, x, y);
			return;
		}

		g.drawString(text, x, y, anchor);
	}

	/**
	 * For bitmap fonts the width is the sum of the per-glyph widths. For other fonts it comes from
	 * the Font returned by getFont. text must not be null here, unlike in drawText.
	 */
	public static int measureText(int flags, String text) {
		if ((flags & 0x7F) >= 3) {
			int width = 0;

			String str = text;
			int mode = flags & 0x7F;

			for (int i = 0; i < str.length(); i++) {
				int glyphIndex = GameWorld.indexOfChar(mode, str.charAt(i));
				// charWidths[mode - 3] holds the starting offset of that font's width table, and
				// each glyph's width sits one past offset plus glyph index. For example, mode 3,
				// base 10 and glyph 5 read charWidths[16].
				width += GameState.charWidths[1 + (GameState.charWidths[mode - 3] + glyphIndex)];
			}

			return width;
		}

		Font f = getFont(flags);
		return f.stringWidth(text);
	}

	/**
	 * Only the low seven bits select the font. Indices 0, 1, 2 and 16 map to the four stored
	 * fonts, and every other index gives null.
	 */
	public static Font getFont(int key) {
		int fontIndex = key & 0x7F;

		switch (fontIndex) {
		case 0:
			return GameState.fontSmall;
		case 1:
			return GameState.fontMedium;
		case 2:
			return GameState.fontLarge;
		case 16:
			return GameState.fontBig;
		}

		return null;
	}

	/**
	 * Reads length bytes of resource "b" + resId starting at offset. Any exception is caught, so
	 * the caller always gets a buffer of the requested length, left zero past the point of
	 * failure. The last argument is not read.
	 */
	public static byte[] loadBytes(int resId, int offset, int length,
			byte[] unused) {
		byte[] buf = new byte[length];
		try {
			String name = new StringBuffer().append("b").append(resId).toString();

			// The resource must be opened before readFully reads from it, and closeStream runs
			// after the read. On an exception closeStream is skipped.
			GameLogic2.openResource(name, (long) offset);
			GameEngine.readFully(0, length, buf);

			PngEncoder.closeStream();
		} catch (Exception exception) {
		}

		return buf;
	}

	/**
	 * count is a byte count, expected to be a multiple of four, and the result holds count / 4
	 * big-endian ints. For example, the bytes 00 00 01 02 give 258.
	 */
	public static int[] loadIntArray(int resId, int offset, int count,
			int[] unused) {
		int[] values = new int[count >> 2];
		byte[] buffer = loadBytes(resId, offset, count, (byte[]) null);

		for (int i = 0; i < count; i += 4) {
			values[i >> 2] = ((buffer[i] & 255) << 24)
					+ ((buffer[i + 1] & 255) << 16)
					+ ((buffer[i + 2] & 255) << 8) + (buffer[i + 3] & 255);
		}

		return values;
	}

	/**
	 * Resets all 110 known flags and the flag cursor.
	 */
	public static void clearKnownFlags() {
		GameState.flagCursor = 0;

		for (int i = 0; i < 110; i++) {
			GameState.knownFlags[i] = false;
		}
	}

	/**
	 * An index below 65536 is a single flag number: 110 and above always read false. A larger
	 * index names a list in dataTable. For example, 0x00030010 is true if any of dataTable[16..18]
	 * is a set flag below 110.
	 */
	public static boolean isFlagSet(int index) {
		if (index < 65536) {
			if (index >= 110) {
				return false;
			}

			return GameState.knownFlags[index];
		}

		// high half is the list length, low half the list start in dataTable
		for (int i = 0; i < index >> 16; i++) {
			int encoded = GameState.dataTable[(index & 65535) + i];
			if (encoded < 110 && GameState.knownFlags[encoded]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Uses the same packing as isFlagSet. A plain index matches only itself, and a packed index
	 * matches if value appears anywhere in its dataTable list.
	 */
	public static boolean containsValue(int value, int index) {
		if (index < 65536) {
			if (value == index) {
				return true;
			}

			return false;
		}

		for (int i = 0; i < index >> 16; i++) {
			int entry = GameState.dataTable[(index & 65535) + i];
			if (entry == value) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns at once while workerDone is false. Otherwise it stops the worker's run flag, marks
	 * that a caller is waiting and wakes the worker, then spins until workerDone reads true again.
	 */
	public static void waitForThread() {
		if (!GameState.workerDone) {
			return;
		}

		GameState.workerRunning = false;
		GameState.waitingWorker = true;
		GameState.worker.wakeUp();

		// Thread.yield lets the worker thread run while this thread polls; waitingWorker stays
		// true for the whole wait and is cleared afterwards.
		while (true) {
			try {
				Thread.yield();
			} catch (Exception exception) {
			}

			if (GameState.workerDone) {
				break;
			}
		}

		GameState.waitingWorker = false;
	}

	/**
	 * Each action is a four-short record in dataTable starting at 741. The type is at +0 and its
	 * value at +1, so index 3 reads dataTable[753] and dataTable[754]. param1 is not read.
	 */
	public static void runAction(int index, int param1) {
		short type = GameState.dataTable[741 + (index << 2)];
		short value = GameState.dataTable[741 + ((index << 2) + 1)];

		if (1 == 1 && index == 11) {
			PngEncoder.checkUpdate();
		}

		// type holds a single value, so at most one of the type branches below runs, even though
		// they are separate if statements.
		if (type == 1) {
			PngEncoder.pushScreen(value);
		}

		if (type == 4) {
			// Flips the byte between 0 and 1 (0 becomes 1, 1 becomes 0), then persists the
			// options.
			GameState.toggles[value] = (byte) (1 - GameState.toggles[value]);
			GameLogic2.saveOptions();
		}

		// Types 2 and 3 act only when GameEngine.activateSlot accepts the index. The follow-up
		// then depends on the action index itself, not on the table value.
		if (type == 2) {
			if (GameEngine.activateSlot(index)) {
				int unique = index;

				if (index == 6) {
					GameState.dirtyScreen = true;
				}

				if (unique == 5) {
					GameEngine.destroyGame();
				}

				if (unique == 8) {
					GameCore.popState();
				}

				// If an entry is selected, its own action runs recursively with param1 1 before
				// the menu closes and the current slot is restored. The event is dispatched with
				// the selected index in either case.
				if (unique == 9) {
					if (GameState.selectedIndex != -1) {
						runAction(GameState.selectedIndex, 1);
						GameState.menuOpen = false;
						GameEngine.setCurrentIndex(GameState.currentSlot, false);
					} else {
						GameState.menuOpen = false;
					}

					// The target is the current targetList entry when a target exists and
					// targetIndex is not negative, and 0 otherwise. The same rule is repeated in
					// hasSpecialFlag and getCurrentAnimId.
					int target = GameState.hasTarget
							&& GameState.targetIndex >= 0 ? GameState.targetList[GameState.targetIndex]
							: 0;
					PngEncoder.dispatchEvent(target, 3,
							GameState.selectedIndex);
				}

				if (unique == 10) {
					GameState.menuOpen = false;

					if (GameState.selectedIndex != -1) {
						GameEngine.setCurrentIndex(GameState.currentSlot,
								false);
					}

					int target = GameState.hasTarget
							&& GameState.targetIndex >= 0 ? GameState.targetList[GameState.targetIndex]
							: 0;
					PngEncoder.dispatchEvent(target, 3,
							GameState.selectedIndex);
				}
			}
		}

		// Index 7 resets the game and returns at once; index 6 clears the event queue and falls
		// through to the end.
		if (type == 3) {
			if (GameEngine.activateSlot(index)) {
				switch (index) {
				case 6:
					flushEvents();
					break;

				case 7:
					GameLogic.resetGame();
					return;
				}
			}
		}
	}

	/**
	 * Reads the target's state from dataTable[729 + target], then tests bit 15 (32768) of that
	 * state's entry at dataTable[669 + state].
	 */
	public static boolean hasSpecialFlag() {
		int target = GameState.hasTarget
				&& GameState.targetIndex >= 0 ? GameState.targetList[GameState.targetIndex]
				: 0;
		int prevState = GameState.dataTable[729 + target];
		int bit = GameState.dataTable[669 + prevState] & 32768;

		if (bit != 0) {
			return true;
		}

		return false;
	}

	public static String getTitle() {
		return GameState.title;
	}

	/**
	 * Returns -1 while the game is not ready or is halted, 0 while the menu is open, and 3
	 * otherwise; the checks are made in that order.
	 */
	public static int getState() {
		if (!GameState.ready) {
			return -1;
		}

		if (GameState.halted) {
			return -1;
		}

		if (GameState.menuOpen) {
			return 0;
		}

		return 3;
	}

	/**
	 * Rounds value to the nearest multiple of step and rounds ties upward. For example, with step
	 * 5: 7 gives 5, 8 gives 10 and -7 gives -5. step must be positive.
	 */
	public static int roundToMultiple(int value, int step) {
		// For negative values the formula keeps rem in 0..step-1: for -7 and step 5, (-6 / 5) - 1
		// = -2, so rem = -7 + 10 = 3.
		int rem = value >= 0 ? value % step
				: value - step * ((value + 1) / step - 1);

		if (rem * 2 < step) {
			return value - rem;
		}

		return value - rem + step;
	}

	/**
	 * Turns (dx, dy) into a unit vector in 8.8 fixed point and moves the selection from the
	 * current object that way. A hit test runs first, then path searches through the object's
	 * ancestors, then a probe from the root's far side. (dx, dy) must not both be zero, because
	 * the vector length is used as a divisor.
	 */
	public static void moveToward(int dx, int dy) {
		if (GameState.currentObject == -1) {
			return;
		}

		int sq = dx * dx + dy * dy;
		int sqrt = 0;
		int shift = 0;

		// sq is divided by 4 until it is below 32768, and shift counts the steps. This keeps el *
		// el inside int range in the root search, and the root is scaled back by 1 << shift.
		while (sq >= 32768) {
			sq >>= 2;
			shift++;
		}

		// integer square root, bit by bit
		for (int i = 15; i >= 0; i--) {
			int el = sqrt | 1 << i;
			if (el * el <= sq) {
				sqrt |= el;
			}
		}

		// The length is approximate once shift > 0, because the two low bits dropped at each step
		// are lost.
		int length = sqrt << shift;

		// For (3, 4): length 5, giving 768 / 5 = 153 and 1024 / 5 = 204, which is about (0.6, 0.8)
		// in 8.8.
		int partialDx = (dx << 8) / length;
		int partialDy = (dy << 8) / length;

		GameObject currentObj = GameState.objects[GameLogic.resolveSlot(GameState.currentObject)];

		GameState.pointBuf[0] = partialDx;
		GameState.pointBuf[1] = partialDy;

		PngEncoder.applyFlags(currentObj.id, 2097152);

		int hit = GameState.currentObject;

		if (hit == -1) {
			hit = -1;
		} else {
			int[] payload = new int[2];
			payload[0] = partialDx;
			payload[1] = partialDy;
			// The direction goes to PngEncoder.hitTest as a two-int payload for the current
			// object.
			hit = PngEncoder.hitTest(hit, 2, payload);
		}

		// Integer.MIN_VALUE from hitTest means no result. Any other value is the new selection,
		// and nothing changes if it is already current.
		if (hit != Integer.MIN_VALUE) {
			if (hit != GameState.currentObject) {
				GameWorld.setSelected(hit);
			}

			return;
		}

		int startId = GameState.currentObject;
		int sampleId = 128;

		GameObject startObj = GameState.objects[GameLogic.resolveSlot(startId)];
		int sx = startObj.boundW >> 1;
		int sy = startObj.boundH >> 1;
		int node = startId;

		int hitAttempt = -1;

		// With zero bias the search starts at the current object and climbs its parents until
		// findPath reports a hit or the root's parent (-1) is passed. With non-zero bias only the
		// current object is searched.
		if (GameState.dirtyScreenBias == 0) {
			for (; hitAttempt == -1 && node != -1; node = GameState.objects[GameLogic.resolveSlot(node)].parentId) {
				hitAttempt = GameLogic2.findPath(node, sx, sy, partialDx, partialDy,
						sampleId, GameState.dirtyScreenBias);
				// Adding each node's width and height converts the probe point into the next
				// ancestor's coordinates as the loop climbs.
				sx += GameState.objects[GameLogic.resolveSlot(node)].width;
				sy += GameState.objects[GameLogic.resolveSlot(node)].height;
			}
		} else {
			hitAttempt = GameLogic2.findPath(startId, sx, sy, partialDx, partialDy, sampleId,
					GameState.dirtyScreenBias);
		}

		// If nothing was found, the search reruns from the root, starting at a point on the far
		// side of the direction of travel.
		if (hitAttempt == -1) {
			GameObject rootObj = GameState.objects[GameLogic.resolveSlot(0)];
			int newRight = -partialDx;
			int newBottom = -partialDy;

			int probeX = sx;
			int probeY = sy;

			if (GameState.dirtyScreenBias == 0) {
				// newRight and newBottom are the reversed direction, so moving right (partialDx >
				// 0) starts the probe at the root's left edge, root.width, and moving left starts
				// it at the right edge.
				if (newRight < 0) {
					probeX = rootObj.width;
				}

				if (newRight > 0) {
					probeX = rootObj.width + rootObj.boundW;
				}

				if (newBottom < 0) {
					probeY = rootObj.height;
				}

				if (newBottom > 0) {
					probeY = rootObj.height + rootObj.boundH;
				}

				// The probe coordinates are projected onto the line through (sx, sy) along the
				// direction, so the probe starts on the ray the selection moves along.
				if (partialDy != 0) {
					probeX = (partialDx * (probeY - sy) + sx * partialDy) / partialDy;
				}

				if (partialDx != 0) {
					probeY = (partialDy * (probeX - sx) + sy * partialDx) / partialDx;
				}
			} else {
				// With non-zero bias a very distant point opposite the motion is used instead of
				// the root's edges.
				if (partialDy < 0) {
					probeY = 25600000;
				}

				if (partialDy > 0) {
					probeY = -25600000;
				}

				if (partialDx < 0) {
					probeX = 25600000;
				}

				if (partialDx > 0) {
					probeX = -25600000;
				}
			}

			hitAttempt = GameLogic2.findPath(0, probeX, probeY, partialDx, partialDy,
					sampleId, GameState.dirtyScreenBias);
		}

		if (hitAttempt != -1) {
			GameWorld.setSelected(hitAttempt);
		}
	}

	/**
	 * Word-wraps text to width. Words go into glyphBuf as six-short records (start, length, x, y,
	 * width, height), with negative single-short markers between them. Images go into lineBuf as
	 * four-short records (tag, x, y, height), and each line's top y goes into lineStarts. color is
	 * a font flags value passed to measureText and getFontHeight, and offsetY is the visible
	 * height used for the scroll count.
	 */
	public static void layoutText(int lineStep, int color, String text, int width,
			int offsetY, boolean allowInput, boolean inputMode) {
		GameState.lineIndex = 0;
		GameState.rawLineCount = 0;
		GameState.scrollPos = 0;
		GameCore.beginPress(0, 0);
		int now = (int) System.currentTimeMillis();
		GameState.layoutReady = false;

		// Keeps the call's arguments so the same box can be laid out again later.
		if (allowInput) {
			GameState.boxX = lineStep;
			GameState.boxFont = color;
			GameState.boxWidth = width;
			GameState.boxMaxWidth = offsetY;
			GameState.boxText = text;
			GameState.boxCentered = inputMode;
		}

		GameState.layoutX = lineStep;
		GameState.activeText = null;
		GameState.activeText = text;
		GameState.layoutMaxWidth = offsetY;
		GameState.glyphCount = 0;
		GameState.lineCount = 0;
		GameState.maxLineWidth = 0;
		GameState.focusIndex = -1;

		int glyphCount = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;
		int textHeight = GameLogic2.getFontHeight(color);
		int spaceWidth = measureText(color, " ");
		int lineHeight = 0;
		// Layout starts centred in inputMode and left-aligned otherwise; control characters 0x14
		// to 0x16 can change this mid-text.
		int align = inputMode ? 2 : 0;
		GameState.lineStarts[0] = 0;
		int lineSlot = 1;
		int cursorX = 0;
		int lineRight = width;
		int lineBufIndex = 0;
		int wrapLeft = 0;
		int wrapRight = width;
		int fallbackY = -1;
		int centerScanLine = 0;
		int alignScanLine = 0;
		int wordWidth = 0;
		int centerScanGlyph = 0;
		boolean alignChanged = false;
		int alignScanGlyph = 0;
		int segmentStart = 0;
		int contentRight = 0;
		int nextAlign = align;
		int length = text.length();

		while (pos < length) {
			// Once more than 250 ms pass, the layout yields to the worker thread, unless threaded
			// and fastMode are both set. layoutBusy stays set until the layout finishes.
			if ((!GameState.threaded || !GameState.fastMode && GameState.threaded)
					&& (int) (System.currentTimeMillis() - now) > 250) {
				GameState.layoutBusy = true;
				waitForThread();
				now = (int) System.currentTimeMillis();
			}

			char ch = text.charAt(pos);
			pos++;

			boolean lineBreak = false;

			switch (ch) {
			case '\n':
				// If a floating image still reaches below this line, lineY jumps so that after
				// lineHeight is added the next line starts at fallbackY. For example, fallbackY
				// 50, lineHeight 10 and lineY 20 give lineY 40, then 50.
				if (lineY < fallbackY - lineHeight) {
					lineY = fallbackY - lineHeight;
				}

				fallbackY = -1;
				lineBreak = true;
				break;

			// tagged items: the number up to ':' selects the item
			case '\u0013':
			case '\u0019':
			case '\u001b':
			case '\u001c': {
				int savedPos = pos - 1;
				int tag = 0;

				// Reads decimal digits up to the colon, so "12:" after the control character gives
				// tag 12 and pos ends on the character after the colon.
				for (; text.charAt(pos) != ':'; pos++) {
					tag = tag * 10 + (text.charAt(pos) - 48);
				}

				pos++;

				// 0x1b stores the marker -(tag + 16384). 0x13 stores -(tag + 1) and also switches
				// measuring to font 0 for the rest of the text.
				if (ch != '\u0019' && ch != '\u001c') {
					if (ch == '\u001b') {
						GameState.glyphBuf[glyphCount++] = (short) -(tag + 1 + 16383);
						break;
					}

					GameState.glyphBuf[glyphCount++] = (short) -(tag + 1);
					color = 0;
					spaceWidth = measureText(0, " ");
					textHeight = GameLogic2.getFontHeight(0);

					// The new font height becomes the line height only if nothing has been placed
					// in the current segment yet.
					if (cursorX == segmentStart) {
						lineHeight = textHeight;
					}

					break;
				}

				// computeRoomSize packs the image width in the high 16 bits and its height in the
				// low 16 bits.
				int packed = GameCore.computeRoomSize(tag);
				int objW = packed >> 16 & 65535;
				int objH = packed & 65535;

				if (ch == '\u0019') {
					// inline image
					itemX = cursorX;
					cursorX += objW;

					// An inline image that would cross the right edge rewinds pos to its control
					// character and breaks the line, so it is read again on the next line. This
					// does not happen if the image is wider than the whole box, so an oversized
					// image is never retried forever.
					if (cursorX > lineRight && width >= objW) {
						pos = savedPos;
						lineBreak = true;
						cursorX -= objW;
						break;
					}

					GameState.lineBuf[lineBufIndex++] = (short) tag;
					GameState.lineBuf[lineBufIndex++] = (short) itemX;
					GameState.lineBuf[lineBufIndex++] = (short) lineY;
					GameState.lineBuf[lineBufIndex++] = (short) objH;

					if (lineHeight < objH) {
						lineHeight = objH;
					}

					contentRight = cursorX;

					if (pos == length) {
						lineBreak = true;
					}

					break;
				}

				// floating image, only at the start of a line
				if (cursorX == 0) {
					// Left alignment puts the image at x 0 and moves text to its right until the
					// image ends. Right alignment puts it against the right edge and narrows the
					// text area.
					switch (align) {
					case 0:
						itemX = 0;
						wrapLeft = objW;
						cursorX = objW;
						break;

					case 1: {
						int left = width - objW;
						itemX = left;
						wrapRight = left;
						lineRight = left;
						break;
					}

					// A centred floating image takes lines of its own: the line breaks at once,
					// and extra lineStarts entries are added every textHeight pixels down the
					// image's height.
					case 2:
						itemX = (width - objW) / 2;
						lineHeight = objH;
						lineBreak = true;

						for (int i = textHeight; i < objH; i += textHeight) {
							GameState.lineStarts[lineSlot] = (short) (lineY + i);
							lineSlot++;
						}

						break;

					default:
						break;
					}

					segmentStart = cursorX;
					// fallbackY is the image bottom plus 2. Lines above it keep the narrowed
					// margins, and the newline case and the end of layout pad down to it.
					fallbackY = lineY + objH + 2;
					GameState.lineBuf[lineBufIndex++] = (short) tag;
					GameState.lineBuf[lineBufIndex++] = (short) itemX;
					GameState.lineBuf[lineBufIndex++] = (short) lineY;
					GameState.lineBuf[lineBufIndex++] = (short) objH;
					// Alignment shifts and vertical centring start after this record, so they
					// never move the floating image.
					centerScanLine = lineBufIndex;
					alignScanLine = lineBufIndex;
					break;
				}

				// A floating image met in mid-line breaks the line and is read again at the start
				// of the next one.
				lineBreak = true;
				pos = savedPos;
				break;
			}

			// alignment change: 0 left, 1 right, 2 centre
			case '\u0014':
			case '\u0015':
			case '\u0016':
				alignChanged = true;
				nextAlign = ch - 20;

				// The line breaks when centred text leaves centre alignment, or in inputMode when
				// right-aligned text switches to left, but only if the segment already has
				// content.
				if (inputMode && align == 1 && nextAlign == 0
						&& cursorX > segmentStart) {
					lineBreak = true;
				}

				if (align == 2 && nextAlign != 2
						&& cursorX > segmentStart) {
					lineBreak = true;
				}
				break;

			case ' ':
				// A space adds width only after content in the segment, so leading spaces are
				// dropped, and the loop below collapses a run of spaces into one.
				if (cursorX > segmentStart) {
					cursorX += spaceWidth;
				}

				while (pos < length && text.charAt(pos) == ' ') {
					pos++;
				}
				break;

			// pos moves back to the word's first character. The scan below may take several
			// space-separated words in one record while they still fit.
			default: {
				pos--;
				int wordStart = pos;
				int lastBreak = -1;
				int available = lineRight - cursorX;
				boolean breakAfter = false;
				int wrapWidth = wrapRight - wrapLeft;

				// At each delimiter (space, newline, tab, control characters 19 to 28, or the end)
				// the text from wordStart is measured; c is -1 at the end of the text.
				for (; pos <= length; pos++) {
					int c = pos == length ? -1 : (int) text.charAt(pos);

					if (c == 32 || c == 10 || c == 9
							|| c >= 19 && c <= 28 || c == -1) {
						int candidateWidth = measureText(color, text.substring(wordStart, pos));

						// When the text no longer fits and an earlier delimiter did fit, pos goes
						// back to that delimiter.
						if (candidateWidth > available) {
							if (lastBreak >= 0) {
								pos = lastBreak;

								// breakAfter ends the line after this record when the cut falls at
								// a space and the rest would fit on a full-width line.
								if (c == 32 && candidateWidth - wordWidth < wrapWidth) {
									breakAfter = true;
								}

								break;
							}

							// A word that fits an empty line but not the space left here breaks
							// the line and is read again from its start.
							if (available < wrapWidth && candidateWidth < wrapWidth) {
								pos = wordStart;
								lineBreak = true;
								break;
							}

							// the word alone is too wide: split it
							pos = wordStart + 1;
							int partWidth = measureText(color, text.substring(wordStart, pos));
							int fitWidth = partWidth;

							// A word too wide for any line is cut: characters are added while the
							// measured part stays narrower than the space available, and fitWidth
							// keeps the last width that fit.
							for (; partWidth < available; partWidth = measureText(color, text.substring(wordStart, pos))) {
								pos++;
								fitWidth = partWidth;
							}

							wordWidth = fitWidth;
							pos--;

							// If not one character fits, the line breaks when the character would
							// fit a full line. Otherwise one character is placed anyway, so the
							// layout always moves forward.
							if (wordStart == pos) {
								if (partWidth < wrapWidth) {
									lineBreak = true;
									break;
								}

								pos++;
								wordWidth = measureText(color, text.substring(wordStart, pos));
							}

							break;
						}

						// This delimiter fits. At a space the scan keeps going to take more words;
						// at any other delimiter it stops.
						lastBreak = pos;
						wordWidth = candidateWidth;

						// Trailing spaces before a non-space delimiter are trimmed from the record
						// and the width is measured again.
						if (c != 32) {
							for (; text.charAt(pos - 1) == ' '; pos--) {
							}

							wordWidth = pos > wordStart ? measureText(color, text.substring(wordStart, pos))
									: 0;
							break;
						}
					}
				}

				if (!lineBreak) {
					itemX = cursorX;
					cursorX += wordWidth;
					contentRight = cursorX;

					// Word record layout: start index, character count, x, y, width, height. The
					// start is never negative, which tells records apart from the negative
					// markers.
					GameState.glyphBuf[glyphCount++] = (short) wordStart;
					GameState.glyphBuf[glyphCount++] = (short) (pos - wordStart);
					GameState.glyphBuf[glyphCount++] = (short) itemX;
					GameState.glyphBuf[glyphCount++] = (short) lineY;
					GameState.glyphBuf[glyphCount++] = (short) wordWidth;
					GameState.glyphBuf[glyphCount++] = (short) textHeight;

					if (breakAfter) {
						lineBreak = true;
					}

					if (lineHeight < textHeight) {
						lineHeight = textHeight;
					}
				}
				break;
			}
			}

			if (pos == length) {
				lineBreak = true;
			}

			// An alignment change or line break closes the current segment. A right-aligned or
			// centred segment is then shifted by its unused width.
			if (alignChanged || lineBreak) {
				if (GameState.maxLineWidth < cursorX) {
					GameState.maxLineWidth = cursorX;
				}

				if (align != 0) {
					// Right alignment shifts by all of the free space, centre alignment by half
					// rounded up. For example, lineRight 100 and contentRight 60 give a shift of
					// 40 or 20.
					int shift = lineRight - contentRight;

					if (align == 2) {
						shift = (shift + 1) / 2;
					}

					// Markers take one short and word records six, so the scan steps by 1 or 6
					// according to the sign of the first short.
					while (alignScanGlyph < glyphCount) {
						if (GameState.glyphBuf[alignScanGlyph] >= 0) {
							GameState.glyphBuf[alignScanGlyph + 2] += shift;
							alignScanGlyph += 6;
						} else {
							alignScanGlyph++;
						}
					}

					while (alignScanLine < lineBufIndex) {
						GameState.lineBuf[alignScanLine + 1] += shift;
						alignScanLine += 4;
					}

					// After a right-aligned segment, later content starts at segmentStart and must
					// fit before the shifted text. After centred text, the right limit shrinks by
					// the content width.
					if (align == 1) {
						GameState.maxLineWidth = lineRight;
						cursorX = segmentStart;
						lineRight = segmentStart + shift;
					} else if (nextAlign == 1) {
						cursorX = contentRight;
					} else {
						cursorX = segmentStart;
						lineRight -= contentRight;
					}
				} else {
					alignScanGlyph = glyphCount;
					alignScanLine = lineBufIndex;
				}

				segmentStart = cursorX;
				alignChanged = false;
				align = nextAlign;
			}

			if (lineBreak) {
				// centre items vertically within the finished line
				while (centerScanGlyph < glyphCount) {
					if (GameState.glyphBuf[centerScanGlyph] >= 0) {
						// Each item on the finished line moves down by half the spare height. For
						// example, line height 16 and glyph height 10 add 3 to y.
						GameState.glyphBuf[centerScanGlyph + 3] += (lineHeight - GameState.glyphBuf[centerScanGlyph + 5]) / 2;
						centerScanGlyph += 6;
					} else {
						centerScanGlyph++;
					}
				}

				while (centerScanLine < lineBufIndex) {
					GameState.lineBuf[centerScanLine + 2] += (lineHeight - GameState.lineBuf[centerScanLine + 3]) / 2;
					centerScanLine += 4;
				}

				lineY += lineHeight;
				lineHeight = textHeight;

				// Once the line is below the floating image, full width returns; otherwise the
				// image margins carry over.
				if (lineY > fallbackY) {
					cursorX = 0;
					lineRight = width;
					wrapLeft = 0;
					wrapRight = width;
				} else {
					cursorX = wrapLeft;
					lineRight = wrapRight;
				}

				segmentStart = cursorX;
				contentRight = cursorX;
				GameState.lineStarts[lineSlot] = (short) lineY;
				lineSlot++;
			}
		}

		// Adds lineStarts entries until the text extends past a floating image that is taller than
		// the text beside it.
		while (lineY <= fallbackY) {
			lineY += textHeight;
			GameState.lineStarts[lineSlot] = (short) lineY;
			lineSlot++;
		}

		GameState.totalHeight = lineY;
		GameState.glyphCount = glyphCount;
		GameState.lineBufCount = lineBufIndex;
		GameState.rawLineCount = lineSlot;

		// lineCount is the number of first lines from which the rest still fits in offsetY. For
		// starts 0, 10, 20, 30, 40 and offsetY 25 it is 3, because from start 20 the remaining 20
		// fits but from 10 it does not. It stays 1 when everything fits.
		while (lineSlot > 1) {
			lineSlot--;

			if (GameState.lineStarts[GameState.rawLineCount - 1]
					- GameState.lineStarts[lineSlot - 1] > offsetY) {
				lineSlot++;
				break;
			}
		}

		GameState.lineCount = lineSlot;
		GameState.layoutReady = true;
		GameState.layoutBusy = false;
	}

	/**
	 * Integer.MIN_VALUE comes back unchanged, because its negation overflows in Java.
	 */
	public static int abs(int value) {
		if (value < 0) {
			return -value;
		}

		return value;
	}

	/**
	 * Tiles the sprite from (0, 0) across a 176 by 205 area. The sprite's width and height must be
	 * positive, or the loops never end.
	 */
	public static void fillBackground(int backdrop) {
		int fillWidth = GameEngine.getSpriteWidth(backdrop);
		int fillHeight = GameCore.getSpriteHeight(backdrop);
		int j;

		for (int i = 0; i < 205; i += fillHeight) {
			for (j = 0; j < 176; j += fillWidth) {
				GameWorld.drawSprite(backdrop, j, i, 20, 0);
			}
		}
	}

	/**
	 * Linear interpolation clamped to the ends. For example, start 10, end 30, position 1 and
	 * duration 4 give (30 + 30) / 4 = 15. duration must be non-zero when position is inside the
	 * range.
	 */
	public static int interpolate(int start, int end, int position,
			int duration) {
		if (position < 0) {
			return start;
		}

		if (position > duration) {
			return end;
		}

		return (start * (duration - position) + end * position) / duration;
	}

	/**
	 * Bits are numbered lowest first inside each byte, so index 10 reads bit 2 of map[1]. The sign
	 * of the byte does not matter after & 1.
	 */
	public static int readBit(byte[] map, int index) {
		int value = map[index >> 3];

		return value >> (index & 7) & 1;
	}

	/**
	 * Binary search over rangeTable records of five ints, sorted by their first int. It returns
	 * the record's array offset, not its number: for keys 3, 7, 9, searching for 7 returns 5. The
	 * first of any duplicates is returned, and -1 means not found.
	 */
	public static int findIndexByKey(int key) {
		int lo = 0;
		int hi = GameState.rangeCount;

		while (lo < hi) {
			int mid = lo + (hi - lo >> 1);

			if (GameState.rangeTable[mid * 5] < key) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}

		if (lo < GameState.rangeCount) {
			int value = lo * 5;

			if (GameState.rangeTable[value] == key) {
				return value;
			}
		}

		return -1;
	}

	/**
	 * Maps the current target (chosen as in runAction) to one of five icon fields; other targets
	 * give -1.
	 */
	public static int getCurrentAnimId() {
		int target = GameState.hasTarget
				&& GameState.targetIndex >= 0 ? GameState.targetList[GameState.targetIndex]
				: 0;

		switch (target) {
		case 0:
			return GameState.icon0;
		case 1:
			return GameState.icon1;
		case 2:
			return GameState.icon2;
		case 6:
			return GameState.icon6;
		case 9:
			return GameState.icon9;
		default:
			return -1;
		}
	}

	/**
	 * itemTable has ten three-int entries per category. The result is one more than the highest
	 * entry whose first int is 1, so it is also 1 when none match.
	 */
	public static int countEntries(int categoryIndex) {
		int count = 0;

		for (int i = 0; i < 10; i++) {
			if (GameState.itemTable[(i + categoryIndex * 10) * 3] == 1) {
				count = i;
			}
		}

		return count + 1;
	}

	/**
	 * Does nothing while threaded without fastMode. Every other call resets the game and clears
	 * the known flags, but only level 4300 rebuilds the play state.
	 */
	public static void initLevel(int levelId) {
		if (!GameState.fastMode && GameState.threaded) {
			return;
		}

		GameWorld.initGame();

		switch (levelId) {
		case 4300:
			int playerSlot = 0;

			GameState.initDone = false;

			GameLogic2.saveGame();
			GameLogic2.saveOptions();

			GameState.playerSlots = new int[9];

			// Three packed entries, each with speed in the high 16 bits and cost in the low 16
			// bits. The second entry gets 64 and 256, the others 32 and 128; element i of each
			// triple keeps its zero from the new array.
			for (int i = 0; i < 9; i += 3) {
				int speed = 32;
				int cost = 128;
				if (playerSlot == 1) {
					speed = 64;
					cost = 256;
				}

				playerSlot++;
				GameState.playerSlots[i + 2] = (speed << 16 & -65536)
						| (cost & 65535);
				GameState.playerSlots[i + 1] = 0;
			}

			GameState.cellFlags = new byte[315];
			GameState.cellCounts = new byte[315];
			GameState.tileMap = new short[15120];
			GameState.trackData = new short[5400];
			GameCore.fillShorts(GameState.trackData, -1);

			GameCore.processFlagChanges(4);
			// The original mode is kept in modeSave, rawMode keeps its lowest bit and modeIndex
			// the rest: 5 gives rawMode 1 and modeIndex 2.
			GameState.modeSave = GameState.rawMode;
			GameState.rawMode %= 2;
			GameState.modeIndex = GameState.modeSave / 2;

			// Shift binds looser than addition, so this passes 1 << (5 + rawMode), which is 32 or
			// 64.
			GameWorld.applyUpgrades(1 << 5 + GameState.rawMode);
			GameWorld.applyUpgrades(8);
			GameWorld.applyUpgrades(16);

			GameState.lastSlot = -1;
			GameState.cursorSlot = -1;
			GameState.lastHit = -1;

			GameState.unitIds = new int[25];

			GameState.panelSlots = new int[7];

			for (int i = 0; i < 7; i++) {
				GameState.panelSlots[i] = -1;
			}

			GameState.bonusTimer = 0;
			GameState.stackData = new int[5];
			GameState.stackTop = 0;
			// 1152 bytes load as 288 big-endian ints; codeIndex then maps each entry id to the
			// position just after its id.
			GameState.codeTable = loadIntArray(0, 760, 1152, (int[]) null);
			GameState.codeIndex = new int[36];

			int[] arr = GameState.codeIndex;

			for (int i = 0; i < arr.length; i++) {
				arr[i] = -1;
			}

			// index each code entry; entries end with -1, each record skips 7 values
			for (int i = 0; i < GameState.codeTable.length;) {
				// The array index codeTable[i] is evaluated before ++i runs, so codeIndex[id] gets
				// the position after the id.
				GameState.codeIndex[GameState.codeTable[i]] = ++i;

				for (int j = GameState.codeTable[i++]; j != -1; j = GameState.codeTable[i++]) {
					i += 7;
				}
			}

			GameState.textData = GameEngine.decodeShorts(0, 1912, 364, null);
			GameState.mapping = loadIntArray(0, 7462, 84, (int[]) null);

			GameState.script = new int[6];
			GameState.animStart = -200;
			GameState.bonus = 0;
			GameState.progress = 0;
			GameState.toastTimer = 0;
			GameState.messageTimer = 0;
			GameState.pending = new int[7];
			GameState.cheatOn = false;
			GameState.lastCell = -1;
			GameState.selectedCount = 0;
			GameState.turnNo = 0;
			GameState.pendingDirty = false;
			GameState.slotData = new int[280];
			GameCore.fillInts(GameState.slotData, 0);

			GameState.queueData = new int[180];
			GameState.queueCounts = new short[3];

			for (int i = 0; i < 3; i++) {
				GameState.queueCounts[i] = 0;
			}

			GameState.unitFields = new int[750];
			GameState.itemSlots = new int[60];
			GameState.randomPool = new short[250];
			GameState.spawnList = GameEngine.decodeShorts(0, 7142, 320, null);

			for (int i = 0; i < 60; i++) {
				GameState.itemSlots[i] = -1;
			}

			GameState.tokens = new int[6];
			GameState.tokenSlots = new int[12];

			int[] slots = GameState.tokenSlots;

			for (int i = 0; i < slots.length; i++) {
				slots[i] = -1;
			}

			GameState.countdown = new int[80];

			for (int i = 0; i < 80; i++) {
				GameState.countdown[i] = 0;
			}

			GameState.shakeAmount = 0;
			GameState.shakeAmount = 0;
			GameState.mouseDown = false;
			GameState.centerX = 46;
			GameState.centerY = 42;
			GameState.bgScroll = 0;
			GameState.needsRedraw = false;
			GameState.needsLayout = false;
			GameState.dirSlots = new int[6];
			GameState.dirCodes = new int[6];
			GameState.pushed = new int[6];
			GameState.shapeData = loadIntArray(0, 6662, 480, (int[]) null);
			GameState.pushedCount = -1;
			GameState.enemyHp = new int[12];
			GameState.gold = 0;
			GameState.lives = 0;
			GameState.speed = 1;
			GameState.showPanel = false;
			GameState.showMap = false;
			GameState.wave = 0;
			GameState.waveTimer = 0;
			GameState.showLog = false;
			GameState.showHelp = false;
			GameState.showStats = false;
			GameState.showIntro = false;
			GameState.showTitle = false;
			GameState.showCredits = false;
			GameState.showSettings = false;
			PngEncoder.resetFlags();
			GameState.lastSpawn = -1;
			GameState.score = 0;
			GameState.combo = 0;
			GameState.soundOn = false;
			GameEngine.layoutText(0, "null",
					0, 0, 1, 1, 0, 0, 15, true);
			GameEngine.setCurrentIndex(0, true);

			GameState.dirtyHud = false;

			GameState.tileInfo = GameEngine.decodeShorts(0, 2276, 4386, null);

			// tileInfo holds 17 shorts per tile; the getSprite accessors below read fields 1, 2
			// and 15.
			GameState.tileCount = GameState.tileInfo.length / 17;
			GameState.activeTiles = 0;

			for (int i = 0; i < GameState.tileCount; i++) {
				if (GameLogic.hasFlag(i)) {
					GameState.activeTiles++;
				}

				// sign-extend the low byte and halve it
				GameState.tileInfo[i * 17 + 12] = (short) (GameState.tileInfo[i * 17 + 12] << 24 >> 25);
				GameState.tileInfo[i * 17 + 13] = (short) (GameState.tileInfo[i * 17 + 13] << 24 >> 25);
			}

			GameState.flashTimers = new int[2];

			int[] timers = GameState.flashTimers;

			for (int i = 0; i < timers.length; i++) {
				timers[i] = 0;
			}

			GameState.focusSlot = -1;
			GameState.alarmTimer = 0;
			GameState.spawnRate = 4;
			GameState.alarmOn = false;
			GameState.alarmElapsed = 0;
			GameState.multiplier = 1;
			GameState.multTimer = 0;
			GameState.speedLevel = 1;
			GameState.speedTimer = 0;
			GameState.roundTimer = 4000;

			GameLogic2.loadLevel();
			GameState.history = new int[100];
			GameState.scrollDelta = 0;
			// Camera position packs cameraX in the high 16 bits and cameraY in the low 16 bits.
			GameState.cameraPos = (GameState.cameraX << 16 & -65536)
					| (GameState.cameraY & 65535);
			GameState.cameraMax = GameState.viewOffset << 10;
			GameState.pauseFlag = false;
			GameState.now = 0;
			GameState.lastTime = 0;
			GameState.levelIndex = 0;
			break;
		}

		clearKnownFlags();
	}

	/**
	 * Formats val as a number with the separator from strings[58] inserted, then substitutes it
	 * into the pattern in strings[57].
	 */
	public static String formatLabel(int val) {
		String pattern = GameState.strings[57];
		String sep = GameState.strings[58];
		String str = "";
		str = new StringBuffer().append(str).append(val).toString();
		str = PngEncoder.insertSeparators(str, sep);

		return GameLogic.replacePlaceholder(pattern, str, 1);
	}

	/**
	 * Sets toggles[2] to 1 and saves it before the game is reset and the command runs; the screen
	 * is marked dirty only when not threaded.
	 */
	public static void triggerEvent(int param) {
		GameState.toggles[2] = 1;

		GameLogic2.saveOptions();
		GameWorld.initGame();

		if (!GameState.threaded) {
			GameState.dirtyScreen = true;
		}

		GameCore.handleCommand(param);
	}

	/**
	 * Clears the event queue's read position and count, then consumes the lowest bit of eventBits.
	 * Only when that bit was set are the stored events moved and counted again.
	 */
	public static void flushEvents() {
		GameState.icon2 = -1;

		GameWorld.initGame();

		GameState.dirtyScreen = true;
		GameState.eventReadPos = 0;
		GameState.eventCount = 0;

		int enabled = GameState.eventBits & 1;

		GameState.eventBits >>= 1;

		if (enabled != 0) {
			while (GameState.eventLen > 0) {
				// Each pass copies slot eventHeadPos into slot eventLen - 1 field by field, so the
				// two array entries stay separate objects. When the loop ends eventLen is 0 and
				// eventCount equals the number of passes.
				int from = GameState.eventHeadPos++;
				int len = --GameState.eventLen;

				if (len != from) {
					GameState.eventSlots[len].used = GameState.eventSlots[from].used;
					GameState.eventSlots[len].kind = GameState.eventSlots[from].kind;
					GameState.eventSlots[len].value = GameState.eventSlots[from].value;
					GameState.eventSlots[len].delay = GameState.eventSlots[from].delay;
					GameState.eventSlots[len].x = GameState.eventSlots[from].x;
					GameState.eventSlots[len].y = GameState.eventSlots[from].y;
					GameState.eventSlots[len].width = GameState.eventSlots[from].width;
					GameState.eventSlots[len].height = GameState.eventSlots[from].height;
					GameState.eventSlots[len].flags = GameState.eventSlots[from].flags;
					GameState.eventSlots[len].target = GameState.eventSlots[from].target;
					GameState.eventSlots[len].slot = GameState.eventSlots[from].slot;
					GameState.eventSlots[len].repeat = GameState.eventSlots[from].repeat;
					GameState.eventSlots[len].color = GameState.eventSlots[from].color;
					GameState.eventSlots[len].alpha = GameState.eventSlots[from].alpha;
					GameState.eventSlots[len].priority = GameState.eventSlots[from].priority;
					GameState.eventSlots[len].linkId = GameState.eventSlots[from].linkId;
					GameState.eventSlots[len].extra = GameState.eventSlots[from].extra;
					GameState.eventSlots[len].extraData = GameState.eventSlots[from].extraData;
				}

				GameState.eventCount++;
			}

			GameState.eventsChanged = true;
		}
	}

	/**
	 * Builds a weighted pool from spawnList and draws count items for 1-based unit itemIndex. Each
	 * item goes to its category slot and into the first free itemSlots entry.
	 */
	public static void spawnRandomItems(int itemIndex, int count) {
		for (int i = 0; i < 250; i++) {
			GameState.randomPool[i] = -1;
		}

		int poolSize = 0;
		int pos;

		// the weighted list starts after the first 2000 marker
		for (pos = 0; GameState.spawnList[pos] != 2000; pos++) {
		}

		// pos now points at the first (item, weight) pair. Pairs are read until a value of 2000 or
		// more appears.
		pos++;

		while (GameState.spawnList[pos] < 2000) {
			short item = GameState.spawnList[pos++];
			int weight = GameState.spawnList[pos++];

			// && binds tighter than ||, so 21 and 23 are always halved but 22 only when tier is
			// below 4; weight 5 becomes 3.
			if (item == 21 || item == 23 || item == 22
					&& GameState.tier < 4) {
				weight = (weight + 1) / 2;
			}

			// Items without their flag set add nothing, so poolSize can stay 0. The draw below
			// divides by poolSize, so at least one listed item must be flagged.
			if (GameLogic.hasFlag(item)) {
				for (int j = 0; j < weight; j++) {
					GameState.randomPool[poolSize++] = item;
				}
			}
		}

		for (int i = 0; i < count; i++) {
			int index = GameWorld.nextRandom() % poolSize;
			int item = GameState.randomPool[index];

			// A non-negative entry in script replaces the random draw and advances scriptPos. The
			// switch maps some ids to others, and the ones mapped to -1 keep the random item.
			if (GameState.script[GameState.scriptPos] >= 0) {
				int scripted = GameState.script[GameState.scriptPos++];

				switch (scripted) {
				case 8:
					scripted = 10;
					break;

				case 9:
				case 57:
				case 59:
				case 73:
				case 78:
				case 117:
				case 124:
					scripted = -1;
					break;

				case 11:
					scripted = 12;
					break;

				case 24:
					scripted = 30;
					break;

				case 56:
					scripted = 62;
					break;

				case 58:
					scripted = 64;
					break;

				case 60:
					scripted = 61;
					break;

				case 72:
					scripted = 81;
					break;

				case 83:
					scripted = 87;
					break;

				case 88:
					scripted = 90;
					break;

				case 93:
					scripted = 95;
					break;

				case 110:
					scripted = 111;
					break;

				case 121:
					scripted = 119;
					break;

				case 122:
					scripted = 120;
					break;

				case 123:
					scripted = 126;
					break;

				case 125:
					scripted = 127;
					break;

				default:
					break;
				}

				if (scripted >= 0) {
					item = scripted;
				}
			}

			int category = GameLogic.categoryOf(item);

			if (category != -1) {
				GameCore.assignSlot(category, GameWorld.getCenterOf(item) >> 16,
						(short) GameWorld.findPosition(item));
			}

			for (int j = 0; j < 60; j++) {
				// Entries with a negative high half are free (initLevel fills them with -1). An
				// item is stored as owner in the high 16 bits and item in the low 16 bits; if no
				// entry is free, the item is not recorded.
				if (GameState.itemSlots[j] >> 16 < 0) {
					GameState.itemSlots[j] = (itemIndex << 16 & -65536)
							| (item & 65535);

					break;
				}
			}
		}

		// unitFields holds 25 ints per unit with 1-based ids; field 21 of this unit is set to 1
		// after spawning.
		GameState.unitFields[(itemIndex - 1) * 25 + 21] = 1;
	}

	/**
	 * Counts itemSlots entries whose high 16 bits equal type, which is the owning unit id set by
	 * spawnRandomItems; type -1 counts the free entries.
	 */
	public static int countItemsOfType(int type) {
		int count = 0;

		for (int i = 0; i < 60; i++) {
			int slotType = GameState.itemSlots[i] >> 16;

			if (slotType == type) {
				count++;
			}
		}

		return count;
	}

	/**
	 * slotData has 20 records of 14 ints, and a zero first int marks a record free; releaseSlot
	 * writes that zero back.
	 */
	public static int findFreeSlot() {
		for (int i = 0; i < 20; i++) {
			if (GameState.slotData[i * 14] == 0) {
				return i;
			}
		}

		return -1;
	}

	public static void releaseSlot(int slot) {
		GameState.slotData[slot * 14] = 0;
	}

	/**
	 * Redraws every active unit whose target cell in fields 18 and 19 equals (row, col) and whose
	 * state is 3, 4, 5 or 15.
	 */
	public static void notifyMatching(int row, int col, int value) {
		for (int i = 0; i < 25; i++) {
			int unitId = GameState.unitIds[i];

			if (unitId >= 1) {
				int targetRow = GameState.unitFields[(unitId - 1) * 25 + 18];
				int targetCol = GameState.unitFields[(unitId - 1) * 25 + 19];

				if (targetRow == row && targetCol == col) {
					int state = GameState.unitFields[(unitId - 1) * 25 + 1];

					if (state == 3 || state == 4 || state == 15 || state == 5) {
						// Positions are stored with 10 fractional bits, so 5120 becomes 5.
						int x = GameState.unitFields[(unitId - 1) * 25 + 6] >> 10;
						int y = GameState.unitFields[(unitId - 1) * 25 + 7] >> 10;

						GameEngine.drawUnit(unitId, x, y, value);
					}
				}
			}
		}
	}

	/**
	 * Even indices give +4 and odd ones -4 in the high 16 bits, and the low 16 bits hold -(index /
	 * 2) * 4. For example, index 3 gives 0xFFFCFFFC and index 2 gives 0x0004FFFC.
	 */
	public static int computeOffset(int index) {
		int dir = index % 2 == 0 ? 4 : -4;

		return (dir << 16 & -65536) | (-(index / 2) << 2 & 65535);
	}

	public static int getFlagValue(int columnIndex) {
		return GameState.resultTable[columnIndex * 5 + 1];
	}

	/**
	 * resultTable holds five ints per task, with the done value first. Only setting a non-zero
	 * value checks the first mapItems.length / 3 tasks, and timer 1 is reset once all of them are
	 * non-zero.
	 */
	public static void setTaskDone(int index, int done) {
		GameState.resultTable[index * 5] = done;

		if (done != 0) {
			boolean allDone = true;

			for (int j = 0; j < GameState.mapItems.length / 3; j++) {
				if (GameState.resultTable[j * 5] == 0) {
					allDone = false;
					break;
				}
			}

			if (allDone) {
				GameLogic2.resetTimer(1);
			}
		}
	}

	/**
	 * mapping holds triples whose first int is a key and second a value. The value comes back plus
	 * 1 when modeIndex is 0; an unknown key gives 3 with no bias added.
	 */
	public static int lookupIndex(int key) {
		int bias = 0;

		switch (GameState.modeIndex) {
		case 0:
			bias = 1;
			break;

		case 1:
			bias = 0;
			break;

		case 2:
			bias = 0;
			break;
		}

		for (int i = 0; i < GameState.mapping.length; i += 3) {
			if (GameState.mapping[i] == key) {
				return GameState.mapping[i + 1] + bias;
			}
		}

		return 3;
	}

	/**
	 * Does nothing if the unit already has this state. Otherwise it stores the state, picks an
	 * action code from it and passes any non-negative code to GameLogic2.setUnitState.
	 */
	public static void setStateAndAction(int unitId, int state) {
		if (state == GameState.unitFields[(unitId - 1) * 25 + 1]) {
			return;
		}

		int action = -1;

		GameState.unitFields[(unitId - 1) * 25 + 1] = state;

		// These states copy the position (fields 6 and 7) into fields 10 and 11 and default to
		// action 1. States 7 and 11 keep that action, and 8 and 10 keep it while also clearing
		// field 18.
		if (state == 1 || state == 7 || state == 8 || state == 10
				|| state == 11) {
			GameState.unitFields[(unitId - 1) * 25 + 10] = GameState.unitFields[(unitId - 1) * 25 + 6];
			GameState.unitFields[(unitId - 1) * 25 + 11] = GameState.unitFields[(unitId - 1) * 25 + 7];
			action = 1;
		}

		// The else-if chain overrides the action for specific states. States 6 and 16 and any
		// state not listed outside the first group end with no action.
		if (state == 4) {
			action = 9;
		} else if (state == 3) {
			action = 7;
		} else if (state == 8) {
			GameState.unitFields[(unitId - 1) * 25 + 18] = -1;
		} else if (state == 2 || state == 19) {
			action = 0;
		} else if (state == 10) {
			GameState.unitFields[(unitId - 1) * 25 + 18] = -1;
		} else if (state == 5) {
			action = 8;
		} else if (state == 6 || state == 16) {
			// no action for these states
		} else if (state == 18) {
			action = 10;
		} else if (state == 24) {
			action = 72;
		} else if (state == 25) {
			action = 43;
		}

		if (action >= 0) {
			GameLogic2.setUnitState(unitId, action);
		}
	}

	/**
	 * Each 1-based id owns 60 keyframes of three shorts (time, x, y) in trackData. The object
	 * moves to the keyframe at time x or to a linear blend of the two keyframes around it. The
	 * return value is true once the track's end marker has been reached.
	 */
	public static boolean stepAnimation(int id, int x) {
		boolean finished = false;
		int i = 0;
		int index = (id - 1) * 3 * 60;

		// keyframes are (time, x, y) triples terminated by -1
		while (i < 60) {
			short key = GameState.trackData[index];

			if (key == -1) {
				finished = true;
				index -= 3;
				break;
			}

			// A time before the first keyframe is moved up to that keyframe's time, so the object
			// snaps to the start.
			if (key > x) {
				if (i == 0) {
					x = key;
				}

				break;
			}

			i++;
			index += 3;
		}
		short value = GameState.trackData[index];

		int valueX = GameState.trackData[index + 1] << 10;
		int valueY = GameState.trackData[index + 2] << 10;

		// At an exact keyframe time, or past the end where index was moved back to the last
		// keyframe, the keyframe position is used directly.
		if (x == value || finished) {
			PngEncoder.setPosition(id, valueX, valueY);
		} else {
			index -= 3;
			short prevKey = GameState.trackData[index];

			int prevX = GameState.trackData[index + 1] << 10;
			int prevY = GameState.trackData[index + 2] << 10;

			if (x == prevKey) {
				PngEncoder.setPosition(id, prevX, prevY);
			} else {
				// Coordinates are scaled by 1024 before blending. For example, keyframes (0, 10,
				// 20) and (100, 30, 20) at time 50 give x = 10240 + 20480 * 50 / 100 = 20480,
				// which is 20 units.
				int nx = prevX + (valueX - prevX)
						* (x - prevKey) / (value - prevKey);
				int ny = prevY + (valueY - prevY)
						* (x - prevKey) / (value - prevKey);

				PngEncoder.setPosition(id, nx, ny);
			}
		}

		return finished;
	}

	/**
	 * Pre-increments the count, so with pushedCount starting at -1 from initLevel the first value
	 * goes to index 0. pushed has six entries.
	 */
	public static void pushValue(int value) {
		GameState.pushedCount++;
		GameState.pushed[GameState.pushedCount] = value;
	}

	/**
	 * Restarts the animation clock from now, clears the redraw and layout flags and puts the
	 * camera back at cameraPrev.
	 */
	public static void restoreState() {
		GameState.animStart = GameState.now;
		GameState.needsRedraw = false;
		GameState.needsLayout = false;
		GameState.cameraPos = GameState.cameraPrev;
		GameState.scrollDelta = 0;
	}

	/**
	 * Adds amount, with progress clamped at 0. A milestone effect and message timer start when
	 * this call moves progress from below a milestone to at or above it; milestone1 is checked
	 * first, so one call shows at most one effect.
	 */
	public static void addPoints(int amount) {
		GameState.progress += amount;

		if (GameState.progress < 0) {
			GameState.progress = 0;
		}

		int effectColor;
		int centeredOffset;

		// For example, milestone1 100, progress 95 and amount 10 give 105 with 95 below 100, so
		// the effect fires.
		if (GameState.progress >= GameState.milestone1
				&& GameState.progress - amount < GameState.milestone1) {
			effectColor = 16722132;
			centeredOffset = 0;

			GameWorld.addEffect(effectColor, 126, centeredOffset,
					88 + GameState.viewOffset, 25, 2000, 1);

			GameState.messageTimer = 1500;
		} else if (GameState.progress >= GameState.milestone2
				&& GameState.progress - amount < GameState.milestone2) {
			effectColor = 16722132;
			centeredOffset = 0;

			GameWorld.addEffect(effectColor, 125, centeredOffset,
					88 + GameState.viewOffset, 25, 2000, 1);

			GameState.messageTimer = 1500;
		}
	}

	/**
	 * Moves the object at cursorSlot to the cursor position, then clears field 18 of that 1-based
	 * unit.
	 */
	public static void commitBox() {
		PngEncoder.moveObject(GameState.cursorSlot,
				GameState.cursorX,
				GameState.cursorY, 1);

		GameState.unitFields[(GameState.cursorSlot - 1) * 25 + 18] = -1;
	}

	/**
	 * Draws an item window for each unit that holds items in state 4 or 13, or is in state 9 or
	 * 20. With forceZero only states 4 and 13 are drawn, and their windows slide from the unit
	 * toward a grid slot over 200 ms.
	 */
	public static void updateAnimations(boolean forceZero) {
		int stackIndex = 0;
		int freeSlot = forceZero ? -1 : 0;
		int listSlot = 46;

		for (int searchIndex = 0; searchIndex < 25; searchIndex++) {
			int unitId = GameState.unitIds[searchIndex];

			if (unitId < 1) {
				continue;
			}

			int state = GameState.unitFields[(unitId - 1) * 25 + 1];

			if (!((state == 4 || state == 13) && countItemsOfType(unitId) >= 1
					|| state == 9 || state == 20)) {
				continue;
			}

			if (forceZero && state != 4 && state != 13) {
				continue;
			}

			int pos = 0;

			if (state == 4 || state == 5) {
				int slot = GameState.unitFields[(unitId - 1) * 25 + 18];

				pos = GameWorld.getPositionPacked(slot);
			}

			if (state == 13) {
				int slot = GameWorld.findSlot(unitId);

				pos = GameCore.getTilePosition(slot);
			}

			// Grid columns sit at x 31, 62, 93 and 124, and rows start at y 46 and step by 46. A
			// column past 114 starts a new row, so four windows fit per row.
			int destX = 31 + stackIndex * 31;
			// Elapsed time since animStart, capped at 200 ms, drives both slide directions below.
			int moveDelay = GameLogic.minOf(GameState.now - GameState.animStart, 200);
			int x = (pos >> 16) + (destX - (pos >> 16)) * moveDelay / 200;
			int y = (short) pos + (listSlot - (short) pos) * moveDelay / 200;

			// With forceZero the window moves from the unit's position toward its grid slot as
			// elapsed time grows to 200.
			if (forceZero) {
				pos = (x << 16 & -65536) | (y & 65535);
			} else if (GameState.now - GameState.animStart < 200) {
				pos = (destX + ((pos >> 16) - destX) * moveDelay / 200
						<< 16 & -65536)
						| (listSlot + ((short) pos - listSlot) * moveDelay / 200 & 65535);

				forceZero = false;
			}

			// stackIndex is set to -1 so the increment below restarts the next row at column 0.
			if (destX > 114) {
				listSlot += 46;
				stackIndex = -1;
			}

			stackIndex++;

			int shownItems = GameLogic.minOf(4, countItemsOfType(unitId));
			boolean empty = false;

			if (unitId > 0) {
				empty = GameState.unitFields[(unitId - 1) * 25 + 14] == 0;
			}

			// The window is 22 pixels high for one or two items and 34 for three or four.
			GameLogic.drawItemWindow(pos >> 16, (short) pos, 31,
					22 + (shownItems - 1 >> 1) * 12, unitId, freeSlot, empty, true);
		}
	}

	/**
	 * Draws a framed box. A box with drawEndcaps that lies wholly off the 176-pixel screen is
	 * shown as a pulsing marker at the nearer screen edge instead. After the frame come an
	 * optional tail arrow and up to four item icons for unit slot.
	 */
	public static void drawWindow(int x, int y, int width, int height,
			int slot, int direction, boolean selected, boolean drawEndcaps,
			boolean forceUnselected, boolean focused) {
		int innerWidth = width - 16;

		// The box counts as off screen when, after subtracting viewOffset, its right edge minus 4
		// is left of 0 or its left edge plus 4 is right of 176.
		if (drawEndcaps
				&& (x - GameState.viewOffset + width - 4 < 0
				|| x - GameState.viewOffset + 4 > 176)) {
			// off screen: draw a pulsing marker at the screen edge instead
			boolean highlight = selected;

			if (slot > 0) {
				highlight = GameState.unitFields[(slot - 1) * 25 + 14] <= 1;
			}

			int markerSprite = highlight ? 75 : 74;
			int transform;
			int markerX;

			if (x - GameState.viewOffset + width - 4 < 0) {
				transform = 0;
				markerX = 0;
			} else {
				transform = 4;
				markerX = 165;
			}

			int center = y + (height >> 1);
			// Triangle wave over 1500 ms, rising from 0 to 750 and back. The marker's x offset
			// phase * 3 / 750 - 1 therefore swings between -1 and 2; at now 1125, phase 375 gives
			// offset 0.
			int phase = GameState.now % 1500;

			if (phase > 750) {
				phase = 750 - (phase - 750);
			}

			GameWorld.drawSprite(markerSprite, markerX + (phase * 3 / 750 - 1),
					center, 6, transform);
			return;
		}

		// A non-negative direction means x is in world coordinates and is converted to screen
		// coordinates with viewOffset.
		if (direction >= 0) {
			x -= GameState.viewOffset;
		}

		// The frame uses nine sprites numbered from 28 when selected or 19 otherwise. Offsets 0,
		// 2, 5 and 7 sit at the four corners, 1 and 6 tile the top and bottom, 3 and 4 tile the
		// sides, and 8 fills the middle.
		int frame = selected ? 28 : 19;
		int cornerW = GameEngine.getSpriteWidth(frame);
		int cornerH = GameCore.getSpriteHeight(frame);

		GameWorld.drawSprite(frame, x, y, 20, 0);
		GameWorld.drawSprite(frame + 2, x + width, y, 24, 0);
		GameWorld.drawSprite(frame + 5, x, y + height, 36, 0);
		GameWorld.drawSprite(frame + 7, x + width, y + height, 40, 0);

		// The caller's clip is saved to GameState fields and restored after the edges and fill are
		// drawn. Each tiling pass is clipped between the corners so the tiles do not cover them.
		GameState.savedClipX = GameState.clipX;
		GameState.savedClipY = GameState.clipY;
		GameState.savedClipW = GameState.clipW;
		GameState.savedClipH = GameState.clipH;

		PngEncoder.clipRect(x + cornerW, y, width - (cornerW << 1), height);

		for (int sx = x + cornerW; sx < x + width - cornerW; sx += GameEngine.getSpriteWidth(frame + 1)) {
			GameWorld.drawSprite(frame + 1, sx, y, 20, 0);
			GameWorld.drawSprite(frame + 6, sx, y + height, 36, 0);
		}

		PngEncoder.clipRect(x, y + cornerH, width, height - cornerH * 2);

		for (int sy = y + cornerH; sy < y + height - cornerH; sy += GameCore.getSpriteHeight(frame + 3)) {
			GameWorld.drawSprite(frame + 3, x, sy, 20, 0);
			GameWorld.drawSprite(frame + 4, x + width, sy, 24, 0);
		}

		PngEncoder.clipRect(x + cornerW, y + cornerH,
				width - (cornerW << 1), height - (cornerH << 1));

		// The fill loops run past the inner area on purpose; the clip set just above cuts off the
		// overflow.
		for (int sy = y + cornerH; sy < y + cornerH + height; sy += GameCore.getSpriteHeight(frame + 8)) {
			for (int sx = x + cornerW; sx < x + cornerW + width; sx += GameEngine.getSpriteWidth(frame + 8)) {
				GameWorld.drawSprite(frame + 8, sx, sy, 20, 0);
			}
		}

		GameCore.setClip(GameState.savedClipX, GameState.savedClipY,
				GameState.savedClipW, GameState.savedClipH);

		int arrowSprite = selected ? 88 : 87;

		// Direction 0 puts the tail arrow at the bottom centre, 1 and 2 at 8 pixels from the
		// bottom left and right, and 3 at the middle of the right side with transform 3. Other
		// values draw no arrow.
		switch (direction) {
		case 0:
			GameWorld.drawSprite(arrowSprite, x + (width >> 1),
					y + height, 3, 0);
			break;

		case 1:
			GameWorld.drawSprite(arrowSprite, x + 8, y + height, 3, 0);
			break;

		case 2:
			GameWorld.drawSprite(arrowSprite, x + width - 8, y + height, 3, 0);
			break;

		case 3:
			GameWorld.drawSprite(arrowSprite, x + width,
					y + (height >> 1), 3, 3);
			break;

		default:
			break;
		}

		// A negative slot stops here; otherwise up to four of that unit's items are drawn on a
		// 12-pixel grid inside the box.
		if (slot < 0) {
			return;
		}

		int iconX = x + 4;
		int iconY = y + 5;
		int itemCount = GameLogic.minOf(4, countItemsOfType(slot));

		for (int i = 0; i < itemCount; i++) {
			int kind = GameLogic2.findNthEntry(slot, i);
			int sprite = getSpriteId(kind);
			boolean useAltSprite = false;

			// The alternate sprite is used only for direction -1: while the mouse is down for
			// every kind except 14 and 15, or while a redraw is pending when no shapeData record
			// matches both dirCodes[0] and this kind.
			if (direction == -1) {
				if (GameState.mouseDown) {
					useAltSprite = kind != 14 && kind != 15;
				} else if (GameState.needsRedraw) {
					int dataLength = GameState.shapeData.length;
					int itemCode = GameState.dirCodes[0];
					int dirIndex = 0;
					boolean foundMatch = false;

					// records: [length, code, ..., item]
					while (dirIndex < dataLength) {
						if (GameState.shapeData[dirIndex + 1] == itemCode
								&& GameState.shapeData[dirIndex + GameState.shapeData[dirIndex]] == kind) {
							foundMatch = true;
							break;
						}

						// The first int of a record counts the ints after it, so the last one sits
						// at that offset. For example, [3, 7, x, 12] has code 7 and item 12, and
						// the next record starts 4 ints later.
						dirIndex += GameState.shapeData[dirIndex] + 1;
					}

					useAltSprite = !foundMatch;
				}
			}

			if (useAltSprite) {
				sprite = getSpriteImage(kind);
			}

			GameWorld.drawSprite(sprite, iconX, iconY, 20, 0);
			iconX += 12;

			// The next icon wraps to a new row once its right edge, iconX + 11, would pass x +
			// width - 2.
			if (iconX + 11 > x + 14 + innerWidth) {
				iconX = x + 4;
				iconY += 12;
			}
		}
	}

	/**
	 * Removes pending[slot] by shifting the later entries down, decrements the count and marks the
	 * freed last entry with -1.
	 */
	public static void releaseSlotPending(int slot) {
		for (int i = slot; i < GameState.pendingLimit - 1; i++) {
			GameState.pending[i] = GameState.pending[i + 1];
		}

		GameState.pendingCount--;
		GameState.pending[GameState.pendingLimit - 1] = -1;
	}

	/**
	 * Takes the next pending entry into the active count, ticking its cooldown if it has capacity
	 * and is outside 46..54. Then every active entry not found in the low 16 bits of any itemSlots
	 * entry resets timer 2, once per missing entry.
	 */
	public static void processQueue() {
		if (GameState.pendingCount >= GameState.pendingLimit) {
			return;
		}

		int pendingSlot = GameState.pending[GameState.pendingCount];

		int costModifier = GameEngine.getCapacity(pendingSlot);

		if (costModifier > 0) {
			if (pendingSlot < 46 || pendingSlot > 54) {
				PngEncoder.tickCooldown(pendingSlot);
			}
		}

		if (GameState.pendingCount < GameState.pendingLimit) {
			GameState.pendingCount++;
		}

		GameState.pendingDirty = false;

		for (int i = 0; i < GameState.pendingCount; i++) {
			if (GameState.pending[i] >= 0) {
				boolean onBelt = false;

				for (int j = 0; j < 60; j++) {
					short itemIdx = (short) GameState.itemSlots[j];

					if (itemIdx == GameState.pending[i]) {
						onBelt = true;
						break;
					}
				}

				if (!onBelt) {
					GameLogic2.resetTimer(2);
				}
			}
		}
	}

	/**
	 * queueData gives each queue 20 records of three ints, 60 ints in all; this returns the third
	 * int of the queue's first record.
	 */
	public static int getItemField(int index) {
		return GameState.queueData[index * 3 * 20 + 2];
	}

	/**
	 * Drops the queue's first record by shifting the rest down one record; an empty queue is left
	 * unchanged. The last record's old values stay past the new count.
	 */
	public static void removeFirst(int index) {
		if (GameState.queueCounts[index] < 1) {
			return;
		}

		for (int i = 0; i < GameState.queueCounts[index] - 1; i++) {
			GameState.queueData[index * 3 * 20 + i * 3] =
					GameState.queueData[index * 3 * 20 + (i + 1) * 3];
			GameState.queueData[index * 3 * 20 + i * 3 + 1] =
					GameState.queueData[index * 3 * 20 + (i + 1) * 3 + 1];
			GameState.queueData[index * 3 * 20 + i * 3 + 2] =
					GameState.queueData[index * 3 * 20 + (i + 1) * 3 + 2];
		}

		GameState.queueCounts[index]--;
	}

	/**
	 * Runs once per tick and advances the game timers by tickSize. Timer thresholds fire when this
	 * tick moves a value from above the threshold to at or below it, so each one fires at most
	 * once per countdown.
	 */
	public static void updateTimers() {
		for (int i = 0; i < 2; i++) {
			if (GameState.flashTimers[i] > 0) {
				int before = GameState.flashTimers[i];

				// A flash timer pauses while item 13's centre position is a known item and the
				// timer is at most 10000; above 10000 it always counts down.
				if (!GameEngine.isKnownItem(GameWorld.getCenterPacked(13))
						|| before > 10000) {
					GameState.flashTimers[i] -= GameState.tickSize;
				}

				// Reaching 5000 resets timer 4097, except when the focus unit is in state 16 with
				// field 16 equal to 13.
				if (before > 5000 && GameState.flashTimers[i] <= 5000
						&& (GameState.unitFields[(GameState.focusUnit - 1) * 25 + 1] != 16
						|| GameState.unitFields[(GameState.focusUnit - 1) * 25 + 16] != 13)) {
					GameLogic2.resetTimer(4097);
				}

				if (before > 2000 && GameState.flashTimers[i] <= 2000) {
					int packed = GameWorld.findPosition(13);
					// Positions from findPosition are scaled by 4. The second timer's entity is
					// placed 21 units further right than the first's.
					int toX = packed >> 16 << 2;
					int toY = (short) packed << 2;

					toX += 10;
					toY += 6;

					if (i > 0) {
						toX += 21;
					}

					GameCore.addEntity(1, 1, 1200, 486, toX, toY, 3, 1,
							false, 6);
				}
			}

			if (GameState.flashTimers[i] < 0) {
				GameState.flashTimers[i] = 0;
			}
		}

		if (GameState.alarmTimer > 0) {
			int before = GameState.alarmTimer;

			// The alarm timer follows the same pause rule, using item 34 and the 9000 threshold.
			// Crossing 2000 spawns an entity and releases slot 32, and crossing 9000 resets timer
			// 8195.
			if (!GameEngine.isKnownItem(GameWorld.getCenterPacked(34))
					|| before > 9000) {
				GameState.alarmTimer -= GameState.tickSize;
			}

			if (before > 2000 && GameState.alarmTimer <= 2000) {
				int packed = GameWorld.findPosition(34);

				GameCore.addEntity(1, 1, 1500, 218, packed >> 16 << 2,
						(short) packed << 2, 20, 1, false, 4);

				GameLogic.releaseSlot(32);
			}

			if (before > 9000 && GameState.alarmTimer <= 9000) {
				GameLogic2.resetTimer(8195);
			}
		}

		if (GameState.alarmTimer < 0) {
			GameState.alarmTimer = 0;
		}

		// Six seconds after the alarm starts, the focus unit is put into state 2, which
		// setStateAndAction turns into action 0.
		if (GameState.alarmOn) {
			GameState.alarmElapsed += GameState.tickSize;

			if (GameState.alarmElapsed >= 6000) {
				GameState.alarmOn = false;

				int focus = GameState.focusUnit;

				setStateAndAction(focus, 2);
			}
		}

		// The round timer is decremented but not clamped, so it can end below zero.
		if (GameState.roundTimer > 0) {
			GameState.roundTimer -= GameState.tickSize;
		}

		// While flag 25 holds, the multiplier rises by one after each stretch of more than 8000
		// ms, up to 3, and any leftover time is dropped. Flag 26 drives speedLevel the same way,
		// up to 4.
		if (GameLogic.hasFlag(25)
				&& GameState.multiplier < 3) {
			GameState.multTimer += GameState.tickSize;

			if (GameState.multTimer > 8000) {
				GameState.multiplier++;
				GameState.multTimer = 0;
			}
		}

		if (GameLogic.hasFlag(26)
				&& GameState.speedLevel < 4) {
			GameState.speedTimer += GameState.tickSize;

			if (GameState.speedTimer > 8000) {
				GameState.speedLevel++;
				GameState.speedTimer = 0;
			}
		}
	}

	/**
	 * Reads field 15 of the tile's 17-short record in tileInfo.
	 */
	public static int getSpriteFlags(int spriteIndex) {
		return GameState.tileInfo[spriteIndex * 17 + 15];
	}

	public static int getSpriteId(int spriteIndex) {
		return GameState.tileInfo[spriteIndex * 17 + 1];
	}

	public static int getSpriteImage(int spriteIndex) {
		return GameState.tileInfo[spriteIndex * 17 + 2];
	}

	/**
	 * hitRects starts with the two range ints read by randomRange; the (x, y) pairs start at
	 * offset 3. The result packs x in the high 16 bits and y in the low 16 bits.
	 */
	public static int getPackedPosition(int index) {
		return (GameState.hitRects[(index << 1) + 3] << 16 & -65536)
				| (GameState.hitRects[(index << 1) + 1 + 3] & 65535);
	}

	/**
	 * Returns min plus nextRandom() % (max - min). max must differ from min, and the remainder
	 * takes the sign of nextRandom's result.
	 */
	public static int randomRange() {
		int min = GameState.hitRects[0];

		int max = GameState.hitRects[1];

		int range = max - min;
		int val = GameWorld.nextRandom() % range;

		return min + val;
	}

	/**
	 * A negative slot is ignored; otherwise the hit slot is emptied and slot 38 is released.
	 */
	public static void clearSlot(int slot) {
		if (slot < 0) {
			return;
		}

		GameState.hitSlots[slot] = -1;

		GameLogic.releaseSlot(38);
	}

	/**
	 * Checks the three hit points; with a movement request only active points with a positive
	 * count take part. Stored coordinates are scaled by 4 for the containment test, and the
	 * returned packed position is (x + 2, y + 4) in unscaled units, or -1 if nothing is inside.
	 */
	public static int findHitTarget(int x, int y, boolean enableMovement) {
		int hitRadius = 22;

		for (int i = 0; i < 3; i++) {
			// && binds tighter than ||, so every point is tested when enableMovement is false.
			if (GameState.hitSlots[i] >= 0 && GameState.hitCounts[i] > 0
					|| !enableMovement) {
				int packed = getPackedPosition(i);
				int hitX = packed >> 16;
				short hitY = (short) packed;
				boolean inside = GameCore.isInsideRect(x, y, hitX << 2, hitY << 2,
						hitRadius, hitRadius);

				if (inside) {
					if (enableMovement) {
						if (GameLogic2.hasFreeSlot()) {
							GameState.hitCounts[i] = 0;
						}
					}

					// A hit during movement clears the point's count only if
					// GameLogic2.hasFreeSlot agrees; the position is returned either way.
					return (hitX + 2 << 16 & -65536)
							| (hitY + 4 & 65535);
				}
			}
		}

		return -1;
	}

	/**
	 * Builds a full-screen paged panel. It has a banner, a strip of nine pages each one panel
	 * width wide, the selected page's text, a button, and back and forward arrows where another
	 * page exists. The strip is then scrolled so the selected page shows.
	 */
	public static void showMenu(int selected) {
		GameWorld.initGame();

		GameState.panelNode = GameEngine.createNode(1, 0, 0, 0, 176, 205, true);

		// The panel is 136 pixels wide and 100 minus (font height + 10) high. It is centred on the
		// 176 by 205 screen, then raised by 12 pixels.
		int panelWidth = GameLogic.minOf(275, 136);

		GameLogic2.getFontHeight(0);
		GameLogic2.getFontHeight(0);
		GameLogic2.getFontHeight(0);

		int maxHeight = GameLogic.minOf(180, 100);
		int panelHeight = maxHeight - (GameLogic2.getFontHeight(0) + 10);
		int panelX = 176 - panelWidth >> 1;
		int panelY = 205 - panelHeight >> 1;

		panelY -= 12;

		int textX = panelX;
		int textWidth = panelWidth;
		String bannerText = GameState.strings[44];

		int bannerId = GameLogic2.createLabel(15, GameState.panelNode,
				bannerText, panelX, panelY, panelWidth, panelHeight);

		GameWorld.applyState(bannerId, 128, false);

		GameState.pageStrip = GameEngine.createNode(20736,
				GameState.panelNode, panelX, panelY, panelWidth, panelHeight - 20, false);

		GameWorld.applyState(GameState.pageStrip, 128, false);

		GameState.pageWidth = panelWidth;

		int fontHeight = GameLogic2.getFontHeight(0);
		int bodyY = panelY + fontHeight + 5;
		int bodyHeight = panelHeight - fontHeight - 20;

		bodyHeight += 10;

		// The page text is strings[35 + selected]; for pages other than the first it is placed
		// into the pattern from strings[45].
		String textContent = GameState.strings[selected + 35];

		if (selected != 0) {
			textContent = GameLogic.replacePlaceholder(GameState.strings[45],
					textContent, 1);
		}

		GameEngine.layoutText(0, textContent, textX, bodyY, textWidth,
				bodyHeight, 0, 0, 15, true);

		GameEngine.setCurrentIndex(-1, true);

		measureText(0, GameState.strings[4]);
		GameLogic2.getFontHeight(0);

		int id = GameLogic2.createTextButton(GameState.strings[GameLogic2.getStateCode()], -1);
		GameCore.setLevel(id, Integer.MAX_VALUE);
		PngEncoder.clearFlags(id, 128);
		GameEngine.addEvent(id, 43, 1);

		// The back arrow appears for pages after the first and the forward arrow for pages before
		// the ninth, so selected runs from 0 to 8.
		if (selected > 0) {
			int arrowX = 176 - panelWidth - 15 >> 1;
			int arrowY = panelY + panelHeight - 20;

			arrowY += 10;

			id = GameLogic2.createLabel(20481, GameState.panelNode,
					"", arrowX, arrowY, 30, 42);

			GameWorld.applyState(id, 128, false);
			GameEngine.addEvent(id, 196614, 1);
			GameCore.setLevel(id, 100);
		}

		if (selected < 8) {
			int arrowX = (176 - panelWidth + 15 >> 1) + panelWidth - 30;
			int arrowY = panelY + panelHeight - 20;

			arrowY += 10;

			id = GameLogic2.createLabel(20482, GameState.panelNode,
					"", arrowX, arrowY, 30, 42);

			GameWorld.applyState(id, 128, false);
			GameEngine.addEvent(id, 196617, 1);
			GameCore.setLevel(id, 100);
		}

		// Page nodes 20737 to 20745 sit side by side at x = i * panelWidth inside the strip.
		for (int i = 0; i < 9; i++) {
			GameEngine.createNode(i + 20737, GameState.pageStrip,
					i * panelWidth, 0, panelWidth, panelHeight - 20, false);
		}

		GameCore.setLevel(GameState.pageStrip, 1000);
		GameCore.setModifierBits(GameState.pageStrip, 896);
		GameCore.setAttribute(GameState.pageStrip, 16, 128);
		GameCore.setAttribute(GameState.pageStrip, 12, 1536);

		int strip = GameState.pageStrip;
		int left = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;
		int childIndex = 0;
		// The first child is read before the loop. The modulo on the index after the last one
		// wraps it to 0 instead of reading past childCount.
		int child = GameState.objects[GameLogic.resolveSlot(strip)].childCount > 0
				? GameState.objects[GameLogic.resolveSlot(strip)].childIds[0]
				: -1;

		// bounding box of the page centres
		while (childIndex < GameState.objects[GameLogic.resolveSlot(strip)].childCount) {
			int centerX = getWidth(child) + (GameCore.getValue(child) >> 1);
			int centerY = PngEncoder.getFrame(child) + (GameLogic2.getNodeHeight(child) >> 1);

			if (centerX < left) {
				left = centerX;
			}

			if (centerX > right) {
				right = centerX;
			}

			if (centerY < top) {
				top = centerY;
			}

			if (centerY > bottom) {
				bottom = centerY;
			}

			childIndex++;
			child = GameState.objects[GameLogic.resolveSlot(strip)].childIds[childIndex
					% GameState.objects[GameLogic.resolveSlot(strip)].childCount];
		}

		int halfWidth = GameCore.getValue(strip) >> 1;
		int halfHeight = GameLogic2.getNodeHeight(strip) >> 1;
		int topDelta = halfHeight - top;
		int bottomDelta = halfHeight - bottom;
		int leftDelta = halfWidth - left;
		int rightDelta = halfWidth - right;

		// The limits keep the outermost page centres from passing the strip's centre, taken from
		// the strip's half size; only a negative right or bottom delta and a positive left or top
		// delta are applied.
		PngEncoder.setBounds(strip, rightDelta < 0 ? rightDelta : 0,
				bottomDelta < 0 ? bottomDelta : 0, leftDelta > 0 ? leftDelta : 0,
				topDelta > 0 ? topDelta : 0);

		GameCore.setAttribute(strip, 21, 1);
		GameCore.setAttribute(strip, 24, 3);
		GameCore.setAttribute(strip, 25, GameCore.getValue(strip) >> 1);
		GameCore.setAttribute(strip, 26, GameLogic2.getNodeHeight(strip) >> 1);
		GameWorld.applyState(GameState.pageStrip, 128, false);

		// Scrolls the strip left by whole pages: page 2 gives x = -272.
		setClampedX(GameState.pageStrip, -(selected * panelWidth), 0);
	}

	/**
	 * Draws sprite 12, or 13 when the node's layer is 2, centred in the rectangle. It is mirrored
	 * with transform 4 for id 20482, the forward arrow made by showMenu.
	 */
	public static void drawLabelledIcon(int id, int stringId, int x, int y, int w,
			int h) {
		int iconId = 12;
		int flip = stringId == 20482 ? 4 : 0;

		if (getLayer(id) == 2) {
			iconId++;
		}

		GameWorld.drawSprite(iconId, x + (w >> 1),
				y + (h >> 1), 3, flip);
	}

	/**
	 * Number of unread events. When the count has wrapped below the read position, eventHeadPos is
	 * added; for example, count 2, read 5 and head 8 give 5.
	 */
	public static int getQueueSize() {
		int size = GameState.eventCount - GameState.eventReadPos;
		if (size < 0) {
			size += GameState.eventHeadPos;
		}

		return size;
	}

	/**
	 * Flushes pending events, rewinds the queue, clears the three selection slots and selects
	 * index 0.
	 */
	public static void resetQueue() {
		GameEngine.flushPending();
		GameState.eventReadPos = 0;
		GameState.eventCount = 0;
		GameState.selectSlot1 = -1;
		GameState.selectSlot2 = -1;
		GameState.selectSlot3 = -1;
		GameEngine.setCurrentIndex(0, true);
	}

	/**
	 * Draws a node and its subtree only when bit 0 of spriteId is set. Children are clipped to the
	 * parent's rectangle intersected with the current clip, and the caller's clip is restored
	 * before returning.
	 */
	public static void renderNode(GameObject node) {
		if ((node.spriteId & 1) == 0) {
			return;
		}

		int oldClipX = GameState.clipX;
		int oldClipY = GameState.clipY;
		int oldClipW = GameState.clipW;
		int oldClipH = GameState.clipH;

		int left = sumOffsets(node.id, 0);
		int top = GameWorld.sumOffsets(node.id, 0);

		// Bit 64 adds an item draw before the children (pass 0) and another after them (pass 1),
		// so the second draw lies on top of the children.
		if ((node.spriteId & 64) != 0) {
			GameWorld.drawItem(node.id, node.entries, 0, left, top,
					node.boundW, node.boundH);
		}

		// The rectangle reaches one pixel past boundW and boundH, so the node's right and bottom
		// edges are not clipped.
		int right = left + node.boundW + 1;
		int bottom = top + node.boundH + 1;

		// intersect the node's rectangle with the current clip
		int clipLeft = GameState.clipX;
		int clipTop = GameState.clipY;
		int clipRight = clipLeft + GameState.clipW;
		int clipBottom = clipTop + GameState.clipH;

		int drawLeft = left;
		int drawTop = top;
		int drawRight = right;
		int drawBottom = bottom;

		if (left < clipLeft) {
			drawLeft = clipLeft;
		}

		if (drawRight > clipRight) {
			drawRight = clipRight;
		}

		if (top < clipTop) {
			drawTop = clipTop;
		}

		if (drawBottom > clipBottom) {
			drawBottom = clipBottom;
		}

		GameCore.setClip(drawLeft, drawTop, drawRight - drawLeft, drawBottom - drawTop);

		// Children are drawn from last to first, so the first child ends up on top.
		for (int i = node.childCount - 1; i >= 0; i--) {
			renderNode(GameState.objects[GameEngine.getLinkedIndex(node, i)]);
		}

		GameCore.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

		if ((node.spriteId & 64) != 0) {
			GameWorld.drawItem(node.id, node.entries, 1, left, top,
					node.boundW, node.boundH);
		}
	}

	/**
	 * Returns the correction, in 8.8 units, that brings abs inside the pixel limits bounds[11] to
	 * bounds[10]; 0 when inside, when bounds is null, or when a limit holds MIN_VALUE or
	 * MAX_VALUE. For example, limit 0 and abs -512 give 512.
	 */
	public static int clampOffset(GameObject node, int abs) {
		int result = 0;

		if (node.bounds != null) {
			int minimum = node.bounds[11];

			int maximum = node.bounds[10];

			if (abs < minimum << 8 && minimum != Integer.MIN_VALUE) {
				result = (minimum << 8) - abs;
			}

			if (abs > maximum << 8 && maximum != Integer.MAX_VALUE) {
				result = (maximum << 8) - abs;
			}
		}

		return result;
	}

	/**
	 * Clamps x to bounds[9]..bounds[8] and y to bounds[11]..bounds[10], then writes each value as
	 * 8.8 to two position fields; the max check runs last, so it wins if the limits cross.
	 * Integer.MIN_VALUE leaves that axis unchanged. The node must already have bounds.
	 */
	public static void setClampedX(int targetId, int x, int y) {
		GameObject node = GameState.objects[GameLogic.resolveSlot(targetId)];

		if (x != Integer.MIN_VALUE) {
			if (x < node.bounds[9]) {
				x = node.bounds[9];
			}

			if (x > node.bounds[8]) {
				x = node.bounds[8];
			}

			node.bounds[2] = node.bounds[0] = x << 8;

			// Field 28 (and 29 for y) is set to MIN_VALUE along with the position.
			node.bounds[28] = Integer.MIN_VALUE;
		}

		if (y != Integer.MIN_VALUE) {
			if (y < node.bounds[11]) {
				y = node.bounds[11];
			}

			if (y > node.bounds[10]) {
				y = node.bounds[10];
			}

			node.bounds[3] = node.bounds[1] = y << 8;

			node.bounds[29] = Integer.MIN_VALUE;
		}
	}

	/**
	 * Uses the same clamping as setClampedX but stores the 8.8 result only in fields 28 and 29,
	 * the fields that setClampedX sets to MIN_VALUE.
	 */
	public static void setClampedY(int targetId, int x, int y) {
		targetId = GameLogic.resolveSlot(targetId);

		GameObject node = GameState.objects[targetId];

		if (x != Integer.MIN_VALUE) {
			if (x < node.bounds[9]) {
				x = node.bounds[9];
			}

			if (x > node.bounds[8]) {
				x = node.bounds[8];
			}

			node.bounds[28] = x << 8;
		}

		if (y != Integer.MIN_VALUE) {
			if (y < node.bounds[11]) {
				y = node.bounds[11];
			}

			if (y > node.bounds[10]) {
				y = node.bounds[10];
			}

			node.bounds[29] = y << 8;
		}
	}

	/**
	 * Only sets modifier bits 28672 on the target; the other two arguments are not read.
	 */
	public static void clearPendingAction(int targetId, int param1, boolean param2) {
		GameCore.setModifierBits(targetId, 28672);
	}

	/**
	 * Frees a node and its whole subtree. The selection moves up if it was on this node, and only
	 * the top node of the call is unlinked from its parent.
	 */
	public static void removeNode(int nodeId, boolean skipCurrentCheck) {
		PngEncoder.applyFlags(nodeId, 131072);
		GameObject node = GameState.objects[GameLogic.resolveSlot(nodeId)];

		// Children are removed with skipCurrentCheck true, so they do not shift this childIds
		// array while the loop is walking it.
		for (int childIndex = 0; childIndex < node.childCount; childIndex++) {
			removeNode(node.childIds[childIndex], true);
		}

		if (GameState.currentObject == nodeId) {
			// move the selection up to the nearest ancestor with flag 0x80 (or the root)
			int selectId = GameState.currentObject;

			if (selectId != 0) {
				while ((selectId = GameState.objects[GameLogic.resolveSlot(selectId)].parentId) != 0
						&& (GameState.objects[GameLogic.resolveSlot(selectId)].spriteId & 128) == 0) {
				}
			}

			GameWorld.setSelected(selectId);
		}

		GameObject parent = GameState.objects[GameLogic.resolveSlot(node.parentId)];

		if (node.parentId != -1 && !skipCurrentCheck) {
			for (int childIndex = 0; childIndex < parent.childCount; childIndex++) {
				if (parent.childIds[childIndex] == nodeId) {
					for (int i = childIndex; i < parent.childCount - 1; i++) {
						parent.childIds[i] = parent.childIds[i + 1];
					}

					parent.childCount--;
					break;
				}
			}
		}

		// The slot goes back on the free list that allocateNode pops, and the id's slot mapping is
		// set to -1.
		GameState.freeList[GameState.freeCount] = GameLogic.resolveSlot(nodeId);
		GameState.freeCount++;

		GameCore.setTimerValue(nodeId, -1);
		GameCore.clearEntry(node);
		GameState.objectCount--;
	}

	/**
	 * Takes a slot from the free list and resets it to default fields, with objectType as its
	 * first entry. The node is appended to its parent's children when it has one. parentId -1
	 * makes the root with id 0; others get the next id after nextId for which GameWorld.isSentinel
	 * returns -1.
	 */
	public static GameObject allocateNode(int objectType, int parentId) {
		boolean isMain = parentId == -1;

		// The free list works as a stack: the most recently freed slot is reused first. freeCount
		// must be positive.
		int slot = GameState.freeList[GameState.freeCount - 1];

		GameState.freeCount--;
		GameObject object = GameState.objects[slot];

		object.dirty = false;

		if (isMain) {
			object.id = 0;
		} else {
			// find the next unused id
			while (GameWorld.isSentinel(++GameState.nextId) != -1) {
			}

			object.id = GameState.nextId;
		}

		// Records which slot holds the new id; removeNode writes -1 back through the same call.
		GameCore.setTimerValue(object.id, slot);

		object.parentId = parentId;
		object.entries = null;
		object.entryCount = 0;
		object.labels = null;
		object.drawCount = 0;

		// entries was just set to null, so this always takes a new array from growArray before the
		// type is stored.
		if (object.entries == null || object.entryCount >= object.entries.length) {
			object.entries = GameCore.growArray(object.entries);
		}

		object.entries[object.entryCount] = objectType;
		object.entryCount++;
		object.state = 0;
		object.extra = null;
		object.ticks = 0;
		object.boundH = 0;
		object.boundW = 0;
		object.height = 0;
		object.width = 0;
		object.zOrder = 0;
		object.spriteId = 831;
		object.tint = 12520575;
		object.anchor = -1;
		object.bounds = null;
		object.mode = 0;
		object.childIds = null;
		object.childCount = 0;

		object.animValues = new int[24];

		GameState.objectCount++;
		object.layer = -1;

		GameLogic.setObjectState(object.id, 0);

		// The parent's child array is grown when full, and the new id is appended at the end.
		if (parentId != -1) {
			GameObject parent = GameState.objects[GameLogic.resolveSlot(parentId)];
			GameObject child = GameState.objects[GameLogic.resolveSlot(object.id)];

			child.parentId = parent.id;

			if (parent.childIds == null || parent.childCount >= parent.childIds.length) {
				parent.childIds = GameCore.growArray(parent.childIds);
			}

			parent.childIds[parent.childCount] = child.id;
			parent.childCount++;
		}

		PngEncoder.applyFlags(object.id, 1024);
		return object;
	}

	/**
	 * Id -1 gives layer -1 without a lookup.
	 */
	public static int getLayer(int slotIndex) {
		if (slotIndex == -1) {
			return -1;
		}
		return GameState.objects[GameLogic.resolveSlot(slotIndex)].layer;
	}

	/**
	 * Id -1 gives 0 without a lookup; otherwise it returns the object's width field, which
	 * sumOffsets adds as an offset.
	 */
	public static int getWidth(int slotIndex) {
		if (slotIndex == -1) {
			return 0;
		}
		GameObject object = GameState.objects[GameLogic.resolveSlot(slotIndex)];
		return object.width;
	}

	/**
	 * PngEncoder.hitTest with mode 0 can replace offset; Integer.MIN_VALUE from it keeps the value
	 * passed in.
	 */
	public static int applyOverride(int targetId, int offset) {
		int result = PngEncoder.hitTest(targetId, 0, null);
		if (result != Integer.MIN_VALUE) {
			offset = result;
		}

		return offset;
	}

	/**
	 * Walks from node i up to the root, adding each node's width and, for nodes with a parent, the
	 * parent's sample left, possibly replaced by applyOverride. For example, a child with width 5
	 * under a root with width 10 gives 15 plus the root's sample left.
	 */
	public static int sumOffsets(int i, int offset) {
		while (i != -1) {
			GameObject object = GameState.objects[GameLogic.resolveSlot(i)];
			int parentOffset = 0;
			if (object.parentId != -1) {
				parentOffset = applyOverride(object.id, GameLogic2.getSampleLeft(object.parentId));
			}

			i = object.parentId;
			offset = offset + object.width + parentOffset;
		}
		return offset;
	}
}
