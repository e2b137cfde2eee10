/*
 * Static helpers that work only through MainCanvas statics, since GameUtils declares no fields of
 * its own. They cover a PNG writer for the current screen that uses stored deflate blocks, with
 * updateCrc supplying the CRC-32 table; palette and sprite-group loading; clip, anchor and
 * text-width helpers; and lookups into packed tables such as unitData, floatingTexts and
 * itemTable. On the menu side, handleTransition (which tryStartLevel calls with phase 2) leads
 * into showScreen, which drops the old bindings and builds a tree of labels under rootPanel from
 * the four-short item records at shortTable[701]. On the play side, handleCursorAction turns the
 * packed cursor cell into taps on the coin dialog, the order bar, the inventory popup and the map,
 * using the same slot geometry that drawInventoryBar draws. Positions travel packed, with x in the
 * high 16 bits and signed y in the low 16, and map cells are 3 pixels with y offset by 52.
 */
import javax.microedition.lcdui.Graphics;

public class GameUtils {

	// Updates the running CRC-32 over the given bytes
	public static void updateCrc(byte[] data, int length)
	{
		// The 256-entry table is built only when crcTable is null; every later call reuses
		// whatever that array holds.
		if (MainCanvas.crcTable == null)
		{
			MainCanvas.crcTable = new int[256];
			for (int i = 0; i < 256; i++)
			{
				int c = i;
				// Each entry starts as its own index and goes through eight rounds: when the low
				// bit is set, the value is shifted right and xored with the reflected CRC-32
				// polynomial; otherwise it is only shifted.
				for (int k = 0; k < 8; k++)
				{
					if ((c & 0x1) != 0) {
						c = 0xEDB88320 ^ c >>> 1;
					} else {
						c >>>= 1;
					}
				}
				MainCanvas.crcTable[i] = c;
			}
		}
		// Only the first length bytes of data are used, so a larger reusable buffer can be passed;
		// a length of 0 leaves crc unchanged.
		for (int i = 0; i < length; i++) {
			// The running value lives in crc across calls, so a chunk's CRC depends on what
			// the caller put there before the first call. The signed byte is xored in and masked
			// to 0..255 for the index; >>> keeps the shift unsigned.
			MainCanvas.crc = (MainCanvas.crcTable[((MainCanvas.crc ^ data[i]) & 0xFF)] ^ MainCanvas.crc >>> 8);
		}
	}

	// Writes the current screen as a paletted PNG; image data is stored in uncompressed deflate blocks
	public static int writePng(int pixelPos)
	{
		// PNG writer for the current screen: 8-bit indexed colour, palette from
		// palettes[imageFlag], pixels read one byte each from outputBuffer starting at pixelPos.
		// Image data is a zlib stream of stored (uncompressed) deflate blocks split across several
		// IDAT chunks, which PNG allows. Returns the outputBuffer index just past the last pixel
		// read, i.e. pixelPos + width * height.
		MainCanvas.pngLength = 0;
		byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
		GameLogic3.writeBytes(signature, 8);

		// When transposed is set, width and height swap, so the header and the row length used
		// below both describe the rotated picture.
		int width = MainCanvas.transposed ? MainCanvas.imageHeight : MainCanvas.imageWidth;
		int height = MainCanvas.transposed ? MainCanvas.imageWidth : MainCanvas.imageHeight;
		int palette = MainCanvas.imageFlag;
		GameLogic2.putInt(0, width);
		GameLogic2.putInt(4, height);
		// The IHDR body is width and height in bytes 0..7 through putInt, then bit depth 8, colour
		// type 3 (indexed), and zero compression, filter and interlace methods: 13 bytes in all.
		MainCanvas.chunkBuffer[8] = 8;
		MainCanvas.chunkBuffer[9] = 3;
		MainCanvas.chunkBuffer[10] = 0;
		MainCanvas.chunkBuffer[11] = 0;
		MainCanvas.chunkBuffer[12] = 0;
		GameCore.writeChunk(MainCanvas.CHUNK_IHDR, 13);
		// Palette shorts are 5-6-5 RGB, and each channel is widened to 8 bits by copying its top
		// bits into the low bits: red 31 becomes 248 + 7 = 255, and green 32 becomes 128 + 2 =
		// 130. Entry i fills bytes 3i..3i+2, and the loop starts at 1, matching loadImageGroup,
		// which reads no entry 0.
		for (int i = 1; i < MainCanvas.palettes[palette].length; i++)
		{
			int rgb = MainCanvas.palettes[palette][i];
			int red = rgb >> 11 & 0x1F;
			MainCanvas.chunkBuffer[(i * 3)] = ((byte)((red << 3) + (red >> 2)));
			int green = rgb >> 5 & 0x3F;
			MainCanvas.chunkBuffer[(i * 3 + 1)] = ((byte)((green << 2) + (green >> 4)));
			int blue = rgb & 0x1F;
			MainCanvas.chunkBuffer[(i * 3 + 2)] = ((byte)((blue << 3) + (blue >> 2)));
		}
		GameCore.writeChunk(MainCanvas.CHUNK_PLTE, MainCanvas.palettes[palette].length * 3);
		// The tRNS chunk carries a single byte, so only palette entry 0 gets an alpha value; under
		// the PNG rules all later entries stay opaque.
		GameCore.writeChunk(MainCanvas.CHUNK_TRNS, 1);
		// imageOffset records where the pixels start relative to bufferBase, taken before pixelPos
		// begins to advance.
		MainCanvas.imageOffset = pixelPos - MainCanvas.bufferBase;
		// The first IDAT holds only the two-byte zlib header. The stored blocks and the Adler-32
		// trailer follow in further IDAT chunks, which a decoder joins into one stream.
		MainCanvas.chunkBuffer[0] = 120;
		MainCanvas.chunkBuffer[1] = -38;
		GameCore.writeChunk(MainCanvas.CHUNK_IDAT, 2);

		// Adler-32 sums
		int sumA = 1;
		int sumB = 0;


		// Each row is one filter byte plus width pixel bytes. A 128 by 160 picture gives 129 * 160
		// = 20640 bytes, sent as five 4087-byte blocks and a last block of 205.
		int remaining = (width + 1) * height;
		int emitted = 0;
		do
		{
			int blockLen = remaining;
			// Stored blocks are capped at 4087 bytes; with the 5-byte block header written at
			// chunkBuffer[0..4], chunkBuffer must hold at least 4092 bytes.
			if (remaining > 4087) {
				blockLen = 4087;
			}
			remaining -= blockLen;
			for (int i = 0; i < blockLen; i++)
			{
				int value = 0;
				// every row starts with a zero filter byte
				if (emitted % (width + 1) != 0)
				{
					// emitted counts every emitted byte, so emitted % (width + 1) == 0 marks the start
					// of a row.
					value = MainCanvas.outputBuffer[pixelPos];
					pixelPos++;
				}
				emitted++;

				// The byte lands after the 5-byte header slot. The unsigned adjustment below
				// changes only the checksum input, so byte -1 counts as 255.
				MainCanvas.chunkBuffer[(i + 5)] = ((byte)value);
				if (value < 0) {
					value += 256;
				}
				// Adler-32 over the raw zlib data: A adds each byte and B adds each new A, both
				// mod 65521. Starting from A 1 and B 0, a single byte 255 gives A 256 and B 256.
				int nextA = sumA + value;

				int nextB = sumB + nextA;
				sumA = nextA % 65521;
				sumB = nextB % 65521;
			}
			// Block header: a first byte of 1 marks the final stored block, then LEN little-endian
			// and its one's complement NLEN. blockLen 4087 (0x0FF7) gives LEN bytes F7 0F and NLEN
			// bytes 08 F0.
			if (remaining == 0) {
				MainCanvas.chunkBuffer[0] = 1;
			} else {
				MainCanvas.chunkBuffer[0] = 0;
			}
			MainCanvas.chunkBuffer[1] = ((byte)blockLen);
			MainCanvas.chunkBuffer[2] = ((byte)(blockLen >>> 8));
			MainCanvas.chunkBuffer[3] = ((byte)(65535 - blockLen));
			MainCanvas.chunkBuffer[4] = ((byte)(65535 - blockLen >>> 8));
			GameCore.writeChunk(MainCanvas.CHUNK_IDAT, blockLen + 5);
		} while (remaining > 0);
		// The trailer puts B in the high half and A in the low half. Both are below 65521, so the
		// shift and the add never overlap.
		GameLogic2.putInt(0, (sumB << 16) + sumA);
		GameCore.writeChunk(MainCanvas.CHUNK_IDAT, 4);

		GameCore.writeChunk(MainCanvas.CHUNK_IEND, 0);
		// pngLength was zeroed before the signature, so pngSize takes whatever was counted from
		// there through IEND.
		MainCanvas.pngSize = MainCanvas.pngLength;
		return pixelPos;
	}

	public static int findOrientedImage(int imageId, int orientation)
	{
		// Scans imageTransforms from shortTable[imageId + 46] up to the value 15, which stops the scan.
		// Because idx is bumped before the test, a hit returns the index just after the match.
		// Orientation 0 returns the start, a miss returns the index of the 15, and orientation 15
		// can never match.
		int idx = MainCanvas.shortTable[(imageId + 46)];
		if (orientation != 0)
		{
			int code;
			while ((code = MainCanvas.imageTransforms[idx]) != 15) {
				idx++;
				if (code == orientation) {
					return idx;
				}
			}
		}
		return idx;
	}

	public static void loadImageGroup(int group)
	{
		// image starts at this group's first sprite slot. It serves both as the already-loaded
		// test below and as the loop counter.
		int image = MainCanvas.shortTable[group + 39];
		// palettesLoaded is the palette-loaded mark. It is set only after a full read, so a failed
		// read is retried on the next call.
		if (!MainCanvas.palettesLoaded) {
			try
			{
				GameScreen.openResourceAtOffset("p", 0L);

				// Palette file layout: a count byte, then for each palette a length byte followed
				// by length - 1 big-endian shorts. Slot 0 of each palette stays 0.
				MainCanvas.palettes = new short[MainCanvas.dataInput.readUnsignedByte()][];
				for (int k = 0; k < MainCanvas.palettes.length; k++)
				{
					int length = MainCanvas.dataInput.readUnsignedByte();
					MainCanvas.palettes[k] = new short[length];
					for (int i = 1; i < length; i++) {
						MainCanvas.palettes[k][i] = MainCanvas.dataInput.readShort();
					}
				}
				MainCanvas.palettesLoaded = true;
			}
			catch (Exception e) {}
		}
		// A group counts as loaded when its first sprite is present. Sprites run from
		// shortTable[39 + group] up to, not including, shortTable[40 + group], and loadFrame returns
		// the next index. Read errors are swallowed, which can leave a group half loaded.
		if (MainCanvas.images[image] != null) {
			return;
		}
		try
		{
			GameScreen.openResourceAtOffset("g" + group, 0L);
			while (image < MainCanvas.shortTable[39 + group + 1]) {
				// tick runs before each frame is read. loadFrame consumes one sprite's data and
				// returns the next index, and the loop ends once that index reaches the next
				// group's first slot.
				GameEngine.tick(2, image);
				image = GameLogic2.loadFrame(image);
			}
			GameLogic2.closeStream();
		}
		catch (Exception e) {}
	}

	public static int anchorOffsetY(int flags, int value)
	{
		// Returns how far an item is shifted up from its anchor point: half of value for VCENTER,
		// all of it for BOTTOM, and 0 otherwise. VCENTER is tested first, so with both bits set a
		// height of 20 gives 10.
		if ((flags & Graphics.VCENTER) != 0) {
			return value >> 1;
		}
		if ((flags & Graphics.BOTTOM) != 0) {
			return value;
		}
		return 0;
	}

	public static int measureText(int font, String text)
	{
		// The low 7 bits choose the font. Ids 3 and up are bitmap fonts whose widths sit in
		// headerData at base headerData[id - 3] + 1 + glyph index; lower ids use the platform
		// Font.
		if ((font & 127) >= 3)
		{
			int fontId = font & 127;
			int totalWidth = 0;
			for (int i = 0; i < text.length(); i++)
			{
				// indexOfChar maps each character to its glyph index in this font. The width is
				// the sum of one width byte per character, and an empty string gives 0.
				int charIdx = GameLogic2.indexOfChar(fontId, text.charAt(i));
				totalWidth += MainCanvas.headerData[(1 + (MainCanvas.headerData[(fontId - 3)] + charIdx))];
			}
			return totalWidth;
		}
		return GameLogic3.getFont(font).stringWidth(text);
	}

	/**
	 * The clip is kept in these statics so drawTiled can save and restore it; clipWidth and
	 * clipHeight hold its width and height.
	 */
	public static void setClipRect(int x, int y, int w, int h)
	{
		MainCanvas.clipX = x;
		MainCanvas.clipY = y;
		MainCanvas.clipWidth = w;
		MainCanvas.clipHeight = h;
		// Every change to the four statics goes straight to Graphics, so they match the active
		// clip unless other code calls setClip directly.
		applyClip();
	}

	public static void applyClip()
	{
		MainCanvas.graphics.setClip(MainCanvas.clipX, MainCanvas.clipY, MainCanvas.clipWidth, MainCanvas.clipHeight);
	}

	public static boolean isAnyKeyDown(int keys)
	{
		// Values below 65536 are a single key code; only codes under 110 are checked, and larger
		// single codes give false. Larger values pack a count in the high 16 bits and a
		// shortTable offset in the low 16: 0x30005 tests the three codes at shortTable[5..7].
		if (keys < 65536)
		{
			if (keys < 110) {
				return MainCanvas.keyStates[keys];
			}
		}
		else
		{
			for (int i = 0; i < keys >> 16; i++)
			{
				// Codes of 110 and above in a packed list are skipped rather than used as indexes.
				int code = MainCanvas.shortTable[(keys & 0xFFFF) + i];
				if ((code < 110) && (MainCanvas.keyStates[code])) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean containsValue(int value, int list)
	{
		// Same packing as isAnyKeyDown: a plain value is compared directly, while a packed value
		// lists count entries starting at shortTable[offset].
		if (list < 65536)
		{
			if (value == list) {
				return true;
			}
		}
		else {
			// For example, list 0x20010 compares value with shortTable[16] and shortTable[17].
			for (int i = 0; i < list >> 16; i++) {
				if (MainCanvas.shortTable[(list & 0xFFFF) + i] == value) {
					return true;
				}
			}
		}
		return false;
	}

	public static void handleTransition(int target, int phase, int arg)
	{
		if (phase == 0)
		{
			// In phase 0, inputLocked can only become true: resumeFlag is ORed in, so an earlier
			// lock stays.
			MainCanvas.inputLocked = ((MainCanvas.resumeFlag) || (MainCanvas.inputLocked));

			// startFlag is read once and cleared, so the stage reset for screen 9 runs only on the
			// first phase-0 entry after it is set.
			boolean started = MainCanvas.startFlag;
			MainCanvas.startFlag = false;
			if ((MainCanvas.shakeFlag) && (MainCanvas.previousScreen == -1)) {
				MainCanvas.shakeFlag = false;
			}
			// Going to screen 0 with musicFlag set and option 2 equal to 1 consumes musicFlag. It
			// pushes state 9 unless menu item 9 is already current, and returns without building
			// screen 0.
			if ((target == 0) && (MainCanvas.musicFlag))
			{
				if (MainCanvas.options[2] == 1)
				{
					int item = 0;
					if ((MainCanvas.hasSelection) && (MainCanvas.selectedIndex >= 0)) {
						item = MainCanvas.menuItems[MainCanvas.selectedIndex];
					}
					if (item != 9) {
						GameLogic.pushState(9);
					}
					MainCanvas.musicFlag = false; return;
				}
				MainCanvas.musicFlag = false;
			}
			// Entering screen 0 drops the highlight items that showScreen applies on screens 1 and
			// 4, and zeroes shortTable[715] and shortTable[775].
			if (target == 0)
			{
				MainCanvas.highlightMenuItem = -1;
				MainCanvas.highlightListItem = -1;
			}
			if (target == 0)
			{
				MainCanvas.shortTable[715] = 0;
				MainCanvas.shortTable[775] = 0;
			}
			if (target == 9)
			{
				// A pending exit returns to world 0, stage 0 and hands over to state 4300 instead
				// of showing screen 9.
				if (MainCanvas.exitFlag)
				{
					MainCanvas.exitFlag = false;
					MainCanvas.currentWorld = 0;
					MainCanvas.currentStage = 0;
					GameEngine.enterState(4300);
					return;
				}
				if (started)
				{
					MainCanvas.selectedStage = 0;
					MainCanvas.selectedWorld = 0;
					MainCanvas.selectedStage = -1;
				}
				if ((MainCanvas.winFlag) && (!MainCanvas.levelEndPending) && (MainCanvas.resumeFlag)) {
					MainCanvas.resumeFlag = false;
				}
				// markersLoaded works as a skip-once mark. Screen 10 sets it after loading, so the
				// next entry to screen 9 skips the reload and clears the mark, and the entry after
				// that loads again.
				if (!MainCanvas.markersLoaded) {
					loadMarkers();
				} else {
					MainCanvas.markersLoaded = false;
				}
				MainCanvas.shortTable[799] = 2;
				MainCanvas.shortTable[803] = 2;
				MainCanvas.menuTick = 0;
			}
			showScreen(target); return;
		}
		if (phase == 1)
		{
			// Phase 1 resets the input mode first. Target 6 copies the option chosen by
			// shortTable[754] into tutorialEnabled and saves; targets 10 and 11 set inputLocked to
			// exactly resumeFlag.
			GameScreen.setInputMode(0, true);
			if (target == 6) {
				MainCanvas.tutorialEnabled = MainCanvas.options[MainCanvas.shortTable[754]] == 1;
				GameLogic2.saveGame();
			}
			if ((target != 10) && (target != 11)) {
				return;
			}
			MainCanvas.inputLocked = MainCanvas.resumeFlag; return;
		}
		if (phase == 2)
		{
			// Phase 2, reached from tryStartLevel, clears bindings, rebuilds the target screen,
			// then calls enqueueEvent with fixed arguments.
			GameEngine.clearKeyBindings();
			GameLogic3.initState();
			showScreen(target);
			GameLogic.enqueueEvent(1, 32769, 1, 2);

			return;
		}
		if (phase == 3)
		{
			// Phase 3 starts a new game only when the activated item was 12 and confirmed is set.
			// It rebuilds the screen unless introShown is set.
			if ((MainCanvas.activeItem == 12) && (MainCanvas.confirmed)) {
				GameLogic3.newGame();
			}
			if (!MainCanvas.introShown) {
				GameLogic3.initState();
				showScreen(target);
			}
		}
		else if ((phase == 4) && (MainCanvas.ready)) {
			// Phase 4 rebuilds only once ready is set; any other phase value does nothing.
			GameLogic3.initState();
			GameEngine.clearKeyBindings();
			showScreen(target);
		}
	}

	public static boolean tryStartLevel(int item)
	{
		// Item records in shortTable are 4 shorts from 701 on: [0] row kind, [1] start enable,
		// [3] string id. showScreen reads the same layout.
		int enabled = MainCanvas.shortTable[(701 + (item << 2) + 1)];
		// transition is a one-shot guard set before handleTransition runs, so a second call while
		// it stays set returns true without starting. A false return means the item was accepted.
		if ((!MainCanvas.transition) && (enabled == 1))
		{
			MainCanvas.transition = true;
			MainCanvas.activeItem = item;
			MainCanvas.savedMode = MainCanvas.inputMode;
			GameLogic2.replacePlaceholder(MainCanvas.strings[2], MainCanvas.strings[MainCanvas.shortTable[(701 + (item << 2) + 3)]], 1);
			// The current menu item, or 0 when nothing is selected, becomes the target for phase
			// 2; handleTransition and showScreen read the selection the same way.
			int menuItem = 0;
			if ((MainCanvas.hasSelection) && (MainCanvas.selectedIndex >= 0)) {
				menuItem = MainCanvas.menuItems[MainCanvas.selectedIndex];
			}
			handleTransition(menuItem, 2, item);
			return false;
		}
		return true;
	}

	private static int currentStatus()
	{
		// The result is a strings index for the status label in showScreen, or -1 for none: -1
		// before initialization or on the title screen, 0 during a transition, and 3 otherwise.
		if (!MainCanvas.initialized) {
			return -1;
		}
		if (MainCanvas.titleScreen) {
			return -1;
		}
		if (MainCanvas.transition) {
			return 0;
		}
		return 3;
	}

	public static int getMenuState()
	{
		// This is also a strings index for showScreen's bottom label, checked in order: -1 when
		// uninitialized, 1 during a transition, 4 when selectedIndex is above 0, 7 after the
		// intro, and 6 otherwise.
		if (!MainCanvas.initialized) {
			return -1;
		}
		if (MainCanvas.transition) {
			return 1;
		}
		if (MainCanvas.selectedIndex > 0) {
			return 4;
		}
		if (MainCanvas.introShown) {
			return 7;
		}
		return 6;
	}

	public static int roundToMultiple(int n, int mult)
	{
		// For negative n the remainder is made non-negative: with n -7 and mult 5, (-6 / 5) - 1 =
		// -2, so rem = -7 + 10 = 3. mult must be positive.
		int rem = n >= 0 ? n % mult : n - mult * ((n + 1) / mult - 1);
		// Rounds to the nearest multiple, with halves going up: -7 gives -5, 13 with mult 5 gives
		// 15, and 5 with mult 10 gives 10.
		if (rem * 2 < mult) {
			return n - rem;
		}
		return n - rem + mult;
	}

	// Finds the nearest actor carrying all flagMask bits in the given direction
	public static int findNearestActor(int id, int offsetX, int offsetY, int dirX, int dirY, int flagMask, int mode) {
		// nearestActor is cleared first, so the return value is whatever it holds at the end: set
		// by traverseActors in mode 0, and still -1 for any mode other than 0 or 1.
		MainCanvas.nearestActor = -1;
		switch (mode) {
			case 0:
			{
				GameEngine.traverseActors(id, offsetX, offsetY, dirX, dirY, flagMask, Integer.MIN_VALUE);
				break;
			}
			case 1:
			{
				int bestDist = Integer.MAX_VALUE;
				int bestId = -1;
				int originX = GameLogic3.accumulateOffset(id, 0) + offsetX;
				int originY = GameCore.sumOffsets(id, 0) + offsetY;
				// The axis with the larger direction component is tested. Equal components,
				// including 0,0, pick the vertical test.
				boolean horizontal = (dirX < 0 ? -dirX : dirX) > (dirY < 0 ? -dirY : dirY);
				int slot = 0;
				int current = MainCanvas.sprites[0].id;
				// All 250 slots are scanned, with current read one slot ahead. The last read wraps
				// to slot 0 through the modulo after the loop's final test.
				while (slot < 250) {
					if (!MainCanvas.sprites[slot].removed && current != id && (MainCanvas.sprites[GameCore.safeIndexOf(current)].flags & flagMask) == flagMask) {
						if (horizontal) {
							int center = GameLogic3.accumulateOffset(current, 0) + (GameCore.getNodeWidth(current) >> 1);
							// Horizontal candidates must lie strictly on the dirX side of the
							// origin. Only the distance along this axis counts, and the strict
							// comparison keeps the earlier slot on a tie.
							if ((dirX <= 0 || center > originX) && (dirX >= 0 || center < originX)
									&& (originX - center < 0 ? -(originX - center) : originX - center) < bestDist) {
								bestDist = originX - center < 0 ? -(originX - center) : originX - center;
								bestId = current;
							}
						} else {
							int center = GameCore.sumOffsets(current, 0) + (GameEngine.getActorHeight(current) >> 1);
							// dirY is 0 here only when both components are 0, and then candidates
							// on either side qualify.
							if ((dirY <= 0 || center > originY) && (dirY >= 0 || center < originY)
									&& (originY - center < 0 ? -(originY - center) : originY - center) < bestDist) {
								bestDist = originY - center < 0 ? -(originY - center) : originY - center;
								bestId = current;
							}
						}
					}
					slot++;
					current = MainCanvas.sprites[slot % 250].id;
				}
				MainCanvas.nearestActor = bestId;
				break;
			}
			default:
				break;
		}
		return MainCanvas.nearestActor;
	}
	
	public static int getDefaultOffset(int id, int value) {
		return 0;
	}
	
	public static void setNodeFlags(int id, int flags, boolean set) {
		if (set) {
			GameCore.addFlags(id, flags);
		} else {
			GameLogic.clearObjectFlags(id, flags);
		}
	}
	
	/**
	 * Allocates the 37 state ints only once; an existing array is left untouched.
	 */
	public static void initBounds(Sprite sprite) {
		if (sprite.state == null) {
			sprite.state = new int[37];
			
			sprite.state[0] = (sprite.state[1] = 0);
			sprite.state[2] = (sprite.state[3] = 0);
			
			sprite.state[4] = (sprite.state[5] = 0);
			sprite.state[6] = (sprite.state[7] = 0);
			
			// MIN_VALUE and MAX_VALUE mark an unbounded side; clampToBounds tests for exactly
			// these values before clamping against state[11] and state[10].
			sprite.state[11] = (sprite.state[9] = Integer.MIN_VALUE);
			sprite.state[10] = (sprite.state[8] = Integer.MAX_VALUE);
			sprite.state[29] = (sprite.state[28] = Integer.MIN_VALUE);
			sprite.state[13] = (sprite.state[12] = 1024);
			sprite.state[33] = (sprite.state[32] = 0);
			
			sprite.state[15] = (sprite.state[14] = 256);
			sprite.state[17] = (sprite.state[16] = 256);
			sprite.state[18] = 256;

			sprite.state[20] = (sprite.state[19] = 1024);
			sprite.state[21] = 0;
			sprite.state[22] = 256;
			sprite.state[23] = 256;
		}
	}
	
	public static void applyToChildren(int id, int value) {
		Sprite sprite;
		sprite = MainCanvas.sprites[GameCore.safeIndexOf(id)];
		// The node's level is set before its children, depth first, so the whole subtree ends at
		// value. Recursion goes as deep as the subtree, so child links must not loop back.
		GameCore.setLevel(id, value);
		
		for (int i = 0; i < sprite.childCount; i++) {
			applyToChildren(sprite.childIds[i], value);
		}
	}
	
	public static int findClosestChild(int id, int x, int y, int mode) {
		Sprite sprite;
		// state must already be set for this node; the two defaults are its state[0] and
		// state[1] with the 8 fraction bits dropped.
		int defaultX = (sprite = MainCanvas.sprites[GameCore.safeIndexOf(id)]).state[0] >> 8;
		int defaultY = sprite.state[1] >> 8;
		
		long bestDist = Integer.MAX_VALUE;
		int bestId = -1;
		for (int i = 0; i < sprite.childCount; i++) {
			Sprite child = MainCanvas.sprites[GameCore.safeIndexOf(sprite.childIds[i])];
			
			int cx = child.x + GameLogic.getAdjustedX(child.id, defaultX);
			int cy = child.y + getAdjustedY(child.id, defaultY);
			// mode uses the Graphics anchor bits: HCENTER (1) and RIGHT (8) move the test point to
			// the child's centre or right edge, and VCENTER (2) and BOTTOM (32) do the same
			// vertically. With both bits on one axis, both offsets are added.
			if ((mode & 0x1) != 0) {
				cx += (child.width >> 1);
			}
			if ((mode & 0x8) != 0) {
				cx += child.width;
			}
			if ((mode & 0x2) != 0) {
				cy += (child.height >> 1);
			}
			if ((mode & 0x20) != 0) {
				cy += child.height;
			}
			// Squared distances are kept in long so large offsets cannot overflow. A node with no
			// children returns -1, and ties keep the earlier child.
			long dx = cx - x;
			long dy = cy - y;
			long dist;
			if ((dist = dx * dx + dy * dy) < bestDist) {
				bestDist = dist;
				bestId = child.id;
			}
		}
		return bestId;
	}
	
	public static int getAdjustedY(int id, int value) {
		int override;
		// Integer.MIN_VALUE from getNodeOverride means no override, so value passes through
		// unchanged.
		if ((override = GameLogic2.getNodeOverride(id, 1, null)) != Integer.MIN_VALUE) {
			value = override;
		}
		return value;
	}
	
	public static void clearNodeData(Sprite sprite) {
		if (sprite.childIds != null) {
			sprite.childIds = null;
		}
		if (sprite.values != null) {
			sprite.values = null;
			sprite.valueCount = 0;
		}
		if (sprite.auxArray != null) {
			sprite.auxArray = null;
			sprite.valueIndex = 0;
		}
		if (sprite.extraList != null) {
			sprite.extraList = null;
		}
		if (sprite.state != null) {
			sprite.state = null;
		}
		if (sprite.label != null) {
			sprite.label = null;
		}
		// findNearestActor tests removed to skip the slot. The counts are zeroed along with their
		// arrays so later appends start from empty.
		sprite.removed = true;
	}
	
	public static void setNodeName(int id, String name) {
		// String concatenation stores the four-letter text null for a null name instead of a null
		// reference.
		MainCanvas.sprites[GameCore.safeIndexOf(id)].label = ("" + name);
	}
	
	public static void setSlotValue(int id, int index, int value) {
		if (MainCanvas.sprites[GameCore.safeIndexOf(id)].valueIndex <= index) {
			for (int i = 0; i <= index; i++) {
				// values grows through growArray when it is null or full, and each appended entry
				// starts at 0, before value is finally stored at index.
				if ((MainCanvas.sprites[GameCore.safeIndexOf(id)].values == null) || (MainCanvas.sprites[GameCore.safeIndexOf(id)].valueCount >= MainCanvas.sprites[GameCore.safeIndexOf(id)].values.length)) {
					MainCanvas.sprites[GameCore.safeIndexOf(id)].values = GameLogic3.growArray(MainCanvas.sprites[GameCore.safeIndexOf(id)].values);
				}
				MainCanvas.sprites[GameCore.safeIndexOf(id)].values[MainCanvas.sprites[GameCore.safeIndexOf(id)].valueCount] = 0;
				MainCanvas.sprites[GameCore.safeIndexOf(id)].valueCount += 1;
			}
		}
		MainCanvas.sprites[GameCore.safeIndexOf(id)].values[index] = value;
	}
	
	public static boolean isCheckedType(int id) {
		int type;
		if ((type = GameCore.getLevel(id)) == 5) {
			return true;
		}
		if (type == 4) {
			return true;
		}
		return false;
	}
	
	public static int clampToBounds(Sprite sprite, int x) {
		int correction = 0;
		if (sprite.state != null) {
			int minX = sprite.state[11];
			int maxX = sprite.state[10];
			// Returns the shift, in 8 fraction bits, that brings x back inside
			// state[11]..state[10]. minX 10 is 2560, so x 2000 gives 560; a value inside the
			// range, or a sprite with no state, gives 0. When both tests fire, the upper one wins.
			if ((x < minX << 8) && (minX != Integer.MIN_VALUE)) {
				correction = (minX << 8) - x;
			}
			if ((x > maxX << 8) && (maxX != Integer.MAX_VALUE)) {
				correction = (maxX << 8) - x;
			}
		}
		return correction;
	}
	
	public static void setIndexedValue(int idx, int val) {
		MainCanvas.directionKeys[idx] = val;
	}
	
	public static void clampScrollPos() {
		// scrollPos uses 10 fraction bits; the upper limit applies only when scrollStopCount > 0.
		if (MainCanvas.scrollPos < 0) {
			MainCanvas.scrollPos = 0;
		} else if ((MainCanvas.scrollStopCount > 0) && (MainCanvas.scrollPos > (MainCanvas.lineTops[(MainCanvas.scrollStopCount - 1)] << 10))) {
			MainCanvas.scrollPos = (MainCanvas.lineTops[(MainCanvas.scrollStopCount - 1)] << 10);
		}
	}

	private static void updateDragOffset(int newX, int newY) {
		// The box moves by the same delta as the text anchor, so the text keeps its place inside
		// the box; moving text y from 40 to 47 shifts boxY by 7.
		int dx = newX - MainCanvas.boxTextX;
		int dy = newY - MainCanvas.boxTextY;
		MainCanvas.boxTextX = newX;
		MainCanvas.boxTextY = newY;
		MainCanvas.boxX += dx;
		MainCanvas.boxY += dy;
	}
	
	/**
	 * Tile width and height must be positive or the loops never end. The
	 * caller's clip is restored afterwards.
	 */
	public static void drawTiled(int tile, int x, int y, int w, int h) {
		int savedH;
		int savedW;
		int savedY;
		int savedX;
		// The clip is saved from the statics, not from Graphics, so it is restored correctly only
		// if it was last set through setClipRect.
		savedX = MainCanvas.clipX;
		savedY = MainCanvas.clipY;
		savedW = MainCanvas.clipWidth;
		savedH = MainCanvas.clipHeight;
		
		setClipRect(x, y, w, h);
		
		int tileW = GameLogic.getSpriteWidth(tile);
		int tileH = GameLogic2.getImageHeight(tile);
		// Tiles start at x, y, and the last row and column may overhang the area, where the clip
		// cuts them off. A width of 50 with 16-pixel tiles draws at offsets 0, 16, 32 and 48.
		for (int ty = y; ty < y + h; ty += tileH) {
			for (int tx = x; tx < x + w; tx += tileW) {
				GameScreen.drawOrientedSprite(tile, tx, ty, Graphics.TOP | Graphics.LEFT, 0);
			}
		}
		setClipRect(savedX, savedY, savedW, savedH);
	}
	
	public static void intersectClip(int x, int y, int w, int h) {
		int left = MainCanvas.clipX >= x ? MainCanvas.clipX : x;
		int top = MainCanvas.clipY >= y ? MainCanvas.clipY : y;
		int right = MainCanvas.clipX + MainCanvas.clipWidth <= x + w ? MainCanvas.clipX + MainCanvas.clipWidth : x + w;
		int bottom = MainCanvas.clipY + MainCanvas.clipHeight <= y + h ? MainCanvas.clipY + MainCanvas.clipHeight : y + h;
		// Disjoint rectangles collapse to zero width or height instead of a negative size, so
		// nothing is drawn. Clip 0,0,128,160 intersected with 100,150,50,20 gives 100,150,28,10.
		if (right < left) {
			right = left;
		}
		if (bottom < top) {
			bottom = top;
		}
		setClipRect(left, top, right - left, bottom - top);
	}
	
	public static int lerpValue(int from, int to, int t, int total) {
		if (t < 0) {
			return from;
		}
		if (t > total) {
			return to;
		}
		// Linear blend whose integer division truncates toward zero; total must be nonzero once t
		// is within 0..total. From -31 to 15 at t 125 of 250 gives (-3875 + 1875) / 250 = -8.
		return (from * (total - t) + to * t) / total;
	}
	
	public static void fillArray(int[] arr, int value) {
		int len = arr.length;
		for (int i = 0; i < len; i++) {
			arr[i] = value;
		}
	}
	
	public static void loadMarkers() {
		// The table is read only to find each level's config triple at 202 + 3 * (base + i), and
		// it is released afterwards.
		MainCanvas.iconTable = GameLogic3.readIntArray(0, 18440, 80, null);
		int[] record;
		for (int i = 0; i < 10; i++) {
			// The world's base is field 1 of its 4-int iconTable record. With base 20 and i 3, the
			// triple starts at intTable[271].
			int base = 202 + (MainCanvas.iconTable[(1 + (MainCanvas.selectedWorld << 2))] + i) * 3;
			record = GameLogic3.readIntArray(MainCanvas.intTable[base], MainCanvas.intTable[(base + 1)], MainCanvas.intTable[(base + 2)], null);
			
			MainCanvas.markerX[i] = record[1];
			MainCanvas.markerY[i] = record[2];
			MainCanvas.markerActive[i] = false;
		}
		MainCanvas.iconTable = null;
	}
	
	public static void drawLevelResult() {
		// i is the title's top y. It defaults to 15 and is centred above the box when the panel
		// would not fit: a 12-pixel font makes lineH 20, boxHeight 80 leaves 64, which is less
		// than 66, so i becomes (64 - 31 - 20) >> 1 = 6.
		int i = 15;
		int lineH = GameLogic3.getFontHeight(0) + 8;
		int availH = 160 - MainCanvas.boxHeight - 16;
		int totalH = 31 + lineH + 15;
		if (totalH > availH) {
			i = availH - 31 - lineH >> 1;
		}

		if (MainCanvas.introDelay > 0) {
			// Slides in from y -31 while introDelay counts down through 250. Sliding out starts
			// only once exitDelay drops below 500 and reaches -31 at 250.
			i = lerpValue(-31, i, 250 - MainCanvas.introDelay, 250);
		} else if (MainCanvas.exitDelay >= 0) {
			i = lerpValue(i, -31, 500 - MainCanvas.exitDelay, 250);
		}
		i += 8;

		int textId = 118;
		// A score below goalScore picks the second string of each pair, 119 and 121 instead of 118
		// and 120.
		if (MainCanvas.score < MainCanvas.goalScore) {
			textId = 119;
		}
		MainCanvas.graphics.setColor(16754963);
		GameCore.drawText(0, MainCanvas.strings[textId], 64, i, Graphics.TOP | Graphics.HCENTER);
		i += GameLogic3.getFontHeight(0);

		textId = 120;
		if (MainCanvas.score < MainCanvas.goalScore) {
			textId = 121;
		}
		MainCanvas.graphics.setColor(16777215);
		// The stage number goes into placeholder 1 counted from 1, so currentStage 0 shows as 1.
		GameCore.drawText(512, GameLogic2.replacePlaceholder(MainCanvas.strings[textId], "" + (MainCanvas.currentStage + 1), 1), 64, i, Graphics.TOP | Graphics.HCENTER);
		GameLogic3.drawTextBox(MainCanvas.boxFont, MainCanvas.boxTextX, MainCanvas.boxTextY, MainCanvas.scrollPos >> 10);
		GameScreen.drawScrollArrows(MainCanvas.scrollPos > 0, (MainCanvas.scrollStopCount > 0) && (MainCanvas.scrollPos < MainCanvas.lineTops[(MainCanvas.scrollStopCount - 1)] << 10));
		// While exitTimer is below 1000, the fade strength is 255 * exitTimer / 1000, so 500 gives
		// 127; from 1000 on, the whole 128 by 160 screen is filled black. showScreen starts the
		// timer at 1200.
		if (MainCanvas.exitTimer < 1000)
		{
			i = GameLogic.max((MainCanvas.exitTimer * 255) / 1000, 0);
			if (i > 0) {
				GameLogic3.drawFade(i);
			}
		} else if (MainCanvas.exitTimer >= 1000) {
			MainCanvas.graphics.setColor(0);
			MainCanvas.graphics.fillRect(0, 0, 128, 160);
		}
	}

	public static void showScreen(int screen)
	{
		// Every call first drops the list, scroll state and key bindings of the previous screen.
		// Screens 4 and 8 stop right after, and screen 4 also resets the help pages.
		MainCanvas.selectedActor = -1;
		MainCanvas.scrollable = false;
		MainCanvas.menuList = -1;
		MainCanvas.scrollContentHeight = 0;
		GameEngine.clearKeyBindings();
		GameLogic3.initState();
		MainCanvas.retryFlag = false;
		if (screen == 4)
		{
			resetCounters();

			return;
		}
		if (screen == 8)
		{

			return;
		}
		// Leaving to screen 0 after a level ends pushes two states and starts the black fade instead of
		// building the screen.
		if ((MainCanvas.levelEndPending) && (screen == 0))
		{
			GameLogic.pushState(9);
			GameLogic.pushState(10); 
			MainCanvas.levelEndPending = false;
			MainCanvas.resultsPending = false;
			MainCanvas.exitTimer = 1200;
			MainCanvas.previousScreen = -1;

			return;
		}
		// Returning to screen 0 from a remembered screen does not rebuild: state 9 is pushed
		// unless menu item 9 is already current, and previousScreen is cleared.
		if ((screen == 0) && (MainCanvas.previousScreen != -1))
		{
			int item = 0;
			if ((MainCanvas.hasSelection) && (MainCanvas.selectedIndex >= 0)) {
				item = MainCanvas.menuItems[MainCanvas.selectedIndex];
			}
			if (item != 9) {
				GameLogic.pushState(9);
			}
			MainCanvas.previousScreen = -1;
			MainCanvas.resultsPending = false;
			return;
		}
		if (screen == 10)
		{
			// Setting markersLoaded makes the next entry to screen 9 in handleTransition skip its
			// reload. Screen 10 has no return, so after this text setup it carries on into the
			// panel building below.
			MainCanvas.markersLoaded = true;
			loadMarkers();
			GameLogic3.getFontHeight(0);
			int textBottom = 148 - (GameLogic3.getFontHeight(0) + 8);
			int wide = 0;
			// Picks the layout from whether a label plus the packed width from getLevelParams (high
			// 16 bits) fits in 126 pixels.
			if (measureText(0, "Decoration Money:   ") + (GameLogic.getLevelParams(300) >> 16) + 4 >= 126) {
				wide = 1;
			}
			String text;
			if (wide != 0)
			{
				// The two layouts fill placeholders 1 to 4 and 5 to 7 with different separators,
				// so the same string suits either arrangement.
				text = "\024" + MainCanvas.strings[117];
				for (int k = 1; k < 5; k++) {
					text = GameLogic2.replacePlaceholder(text, "\n\u0015", k);
				}
				for (int k = 5; k < 8; k++) {
					text = GameLogic2.replacePlaceholder(text, "\u0014", k);
				}
			}
			else
			{
				text = "\025" + MainCanvas.strings[117];
				for (int k = 1; k < 5; k++) {
					text = GameLogic2.replacePlaceholder(text, "", k);
				}
				for (int k = 5; k < 8; k++) {
					text = GameLogic2.replacePlaceholder(text, "\n", k);
				}
			}
			// The scrolling text runs from y 39 (panel top 31 plus 8) down to textBottom, 124 wide
			// starting at x 2.
			GameScreen.layoutScrollingText(512, text, 2, 0 + 31 + 8, 124, textBottom - (0 + 31 + 8), 2, 2, 11, true);
			

			GameScreen.setInputMode(7, true);
			// With all three delays at -1, both slides in drawLevelResult are off, since it tests
			// introDelay > 0 and exitDelay >= 0.
			MainCanvas.introStartTime = -1;
			MainCanvas.introDelay = -1;
			MainCanvas.exitDelay = -1;

			int lineH = GameLogic3.getFontHeight(0) + 8;
			// When the box leaves room, the text moves to just below the result panel. top is at
			// least 31 and at most 58, shrinking as the box grows, and updateDragOffset moves the
			// box along with it.
			if (MainCanvas.boxHeight + 16 < 129 - lineH)
			{
				int scrollH = GameEngine.min(58, 160 - MainCanvas.boxHeight - 16 - lineH);

				int top = GameLogic.max(scrollH, 31);

				updateDragOffset(MainCanvas.boxX, top + 8);
			}
		}
		// A pending result on the way to screen 0 is consumed without building the menu, and
		// winFlag is cleared.
		if ((MainCanvas.resultsPending) && (screen == 0))
		{
			int item = 0;
			if ((MainCanvas.hasSelection) && (MainCanvas.selectedIndex >= 0)) {
				item = MainCanvas.menuItems[MainCanvas.selectedIndex];
			}
			if (item != 9) {
				GameLogic.pushState(9);
			}
			MainCanvas.winFlag = false;
			MainCanvas.resultsPending = false;

			return;
		} 
		// On screen 0, when getMenuState has a label to show, the panel is shortened by that
		// label's height plus 4.
		int panelH = 160;
		if ((screen == 0) && (getMenuState() != -1)) {
			panelH = 160 - (GameLogic3.getFontHeight(0) + 8) - 4;
		}
		MainCanvas.rootPanel = GameLogic2.createSprite(1, 0, 0, 0, 128, panelH, true);
		// The root panel is always created, but it is filled only for screens other than 0, or for
		// screen 0 when no previous screen is remembered.
		if ((screen != 0) || (MainCanvas.previousScreen == -1))
		{
			// Menu kinds 1 and 4 show a centred text box, kinds 0 and 5 build the item list in the
			// else branch, and any other kind adds nothing.
			if ((GameScreen.getMenuKind(screen) != 0) && (GameScreen.getMenuKind(screen) != 5))
			{
				if ((GameScreen.getMenuKind(screen) == 1) || (GameScreen.getMenuKind(screen) == 4))
				{
					// The box is 100 wide and centred at x 14. Its height is 123 less the label
					// and top margin; it is centred vertically and raised 5, but never placed
					// above 17 plus one font height.
					int boxW = GameEngine.min(195, 100);
					int boxH = GameEngine.min(123, 126) - (GameLogic3.getFontHeight(0) + 8 + 17);
					int boxX = 128 - boxW >> 1;
					int boxY = 160 - boxH >> 1;
					boxY -= 5;
					int top = GameLogic.max(boxY, 17 + GameLogic3.getFontHeight(0));
					GameScreen.layoutScrollingText(0, GameLogic.getMenuText(), boxX, top, boxX + boxW - boxX, top + boxH - top, 2, 2, 15, true);
					GameScreen.setInputMode(-1, true);
					int menuItem = 0;
					if ((MainCanvas.hasSelection) && (MainCanvas.selectedIndex >= 0)) {
						menuItem = MainCanvas.menuItems[MainCanvas.selectedIndex];
					}
					// A frame label wrapping the box, one font height above it and a label height
					// below, is added only when isNone is false for the current menu item.
					if (!GameLogic3.isNone(menuItem))
					{
						int fontH = GameLogic3.getFontHeight(0);
						int frameX = MainCanvas.boxX - 1;
						int frameY = MainCanvas.boxY - 1 - fontH;
						int frameW = MainCanvas.boxWidth + 2 + 1;
						int frameH = MainCanvas.boxHeight + 2 + 1 + fontH;
						setSlotValue(GameScreen.createLabel(15, MainCanvas.rootPanel, "", frameX, frameY, frameW, frameH + (GameLogic3.getFontHeight(0) + 8)), 2, -1);
					}
				}
			}
			else
			{
				// savedItem names the item to focus, with -1 meaning the first focusable one.
				// focusedLabel keeps the matching label so the list can be scrolled to it later.
				int savedItem = GameLogic3.getSavedSelection();
				int focusedLabel = -1;
				if ((screen == 0) || (screen == 6))
				{
					// Screens 0 and 6 place their list inside a text panel one pixel in from the
					// root, and both nodes lose flag 128.
					MainCanvas.textPanel = GameScreen.createLabel(28672, MainCanvas.rootPanel, "teksti", 1, 1, 127, panelH);
					
					setNodeFlags(MainCanvas.rootPanel, 128, false);
					setNodeFlags(MainCanvas.textPanel, 128, false);
				}
				int itemCount = GameCore.countChildren(screen);
				// Screen 2 is a pop-up list sized to its widest string plus 20, and to one label
				// height plus 1 per item.
				if (screen == 2)
				{
					int maxAvailH = 143 - (GameLogic3.getFontHeight(0) + 17);
					int maxW = 0;
					int totalH = 0;
					int height = GameLogic3.getFontHeight(0) + 8;
					for (int k = 0; k < itemCount; k++) {
						int itemId = GameScreen.findNthMenuItem(screen, k);
						short stringId = MainCanvas.shortTable[(701 + (itemId << 2) + 3)];
						int textW;
						if ((textW = measureText(0, MainCanvas.strings[stringId])) > maxW) {
							maxW = textW;
						}
						totalH += height + 1;
					}
					int w = maxW + 20;
					int h = totalH;
					// If the items fit, the list is centred vertically and raised half a label
					// height. If they reach maxAvailH, the list takes the whole 128 by 160 screen
					// and the items are centred in the space above the bottom label.
					int listH = maxAvailH <= totalH ? maxAvailH : totalH;
					int listTop = 160 - listH >> 1;
					int listY = listTop - (GameLogic3.getFontHeight(0) + 8 >> 1);
					int itemY = 2;
					if (listH == maxAvailH) {
						listY = 0;
						w = 128;
						listH = 160;
						itemY = GameLogic.max(2, 160 - (GameLogic3.getFontHeight(0) + 8) - h - 2 >> 1);
					}
					int listId;
					setNodeFlags(listId = GameLogic2.createSprite(7427351, MainCanvas.rootPanel, 128 - w >> 1, listY, w, listH, true), 128, false);
					setNodeFlags(MainCanvas.rootPanel, 128, false);
					
					int itemW = maxW;
					// Item labels are 20 wider than the widest string and start 10 left of it, so
					// the text stays centred inside them.
					int x = w - itemW >> 1;
					x -= 10;
					itemW += 20;
					for (int k = 0; k < itemCount; k++) {
						int itemId = GameScreen.findNthMenuItem(screen, k);
						short stringId = MainCanvas.shortTable[(701 + (itemId << 2) + 3)];
						int labelId;
						setSlotValue(labelId = GameScreen.createLabel(6, listId, MainCanvas.strings[stringId], x, itemY, itemW, height), 1, itemId);
						setSlotValue(labelId, 2, -1);
						GameLogic3.addKeyBinding(labelId, 196629, 1);
						// Focus goes to the entry matching savedItem, or to the first entry when
						// savedItem is -1.
						if (itemId == savedItem) {
							GameLogic3.setFocus(labelId);
						}
						if ((savedItem == -1) && (k == 0)) {
							GameLogic3.setFocus(labelId);
						}
						itemY += height + 1;
						if (k == itemCount - 1) {
							// The gap after the last item is dropped, so itemY ends at the items'
							// true height for the scroll test below.
							itemY--;
						}
					}
					// Scroll arrows appear only when the items overflow the list by more than 2
					// pixels.
					if (itemY > GameEngine.getActorHeight(listId) + 2)
					{
						MainCanvas.scrollable = true;
						GameLogic.fitScrollLimits(listId, 0);

						GameCore.markUpdated(listId, 28672, true);
						int arrowY = GameLogic3.getAbsoluteY(listId);
						int align = 33;
						MainCanvas.menuList = listId;
						MainCanvas.scrollContentHeight = itemY;
						for (int j = 0; j < 2; j++)
						{
							int arrowId;
							// align 33 is HCENTER|BOTTOM and 17 is HCENTER|TOP, and the offsets
							// turn them into top-left positions for the 8 by 10 arrows. The first,
							// type 11, ends at the list top at x 60; the second, type 12, starts
							// at the list's bottom edge.
							GameLogic.clearObjectFlags(arrowId = GameScreen.createLabel(j + 11, 0, "", (align & 0x1) != 0 ? 60 : (align & 0x8) != 0 ? 56 : 64, (align & 0x2) != 0 ? arrowY - 5 : (align & 0x20) != 0 ? arrowY - 10 : arrowY, 8, 10), 128);
							GameLogic2.setSortDepth(arrowId, 2);
							align = 17;
							arrowY += GameEngine.getActorHeight(listId);
						}
					}
				}
				else
				{
					int listId;
					if (screen == 1)
					{
						// Screen 1 uses a full-screen list directly under the root and clears
						// scrollLimit.
						MainCanvas.scrollLimit = -1;
						setNodeFlags(listId = GameLogic2.createSprite(7427351, MainCanvas.rootPanel, 0, 0, 128, 160, true), 128, false);
					}
					else
					{
						int parent = MainCanvas.rootPanel;
						int margin = 0;
						if ((screen == 0) || (screen == 6))
						{
							parent = MainCanvas.textPanel;
							margin = 2;
						}
						int marginX = margin;
						int marginY = margin;
						GameLogic3.getFontHeight(0);
						// Rows here are about 1.5 font heights. If they would not fit the parent
						// less the margins and 16, the list is inset 8 more at the top and bottom:
						// with a 12-pixel font rowH is 20, so 7 rows (140) in a 154-high parent
						// with margin 2 (limit 134) get the inset.
						int rowH = GameLogic3.getFontHeight(0) * 3 / 2 + 2;
						if ((screen == 0) && (itemCount * rowH >= GameEngine.getActorHeight(parent) - marginY * 2 - 16)) {
							listId = GameLogic2.createSprite(7427351, parent, marginX, marginY + 8, GameCore.getNodeWidth(parent) - marginX * 2, GameEngine.getActorHeight(parent) - 2 * (marginY + 8), true);
						} else {
							listId = GameLogic2.createSprite(7427351, parent, marginX, marginY, GameCore.getNodeWidth(parent) - marginX * 2, GameEngine.getActorHeight(parent) - marginY * 2, true);
						}
						setNodeFlags(listId, 128, false);
						GameLogic2.setSortDepth(listId, 5);
					}
					MainCanvas.menuList = listId;
					int rowY = 0;
					// Screen 9 rows start 21 down, and screen 1 rows start 2 down.
					if (screen == 9) {
						rowY = 21;
					}
					if (screen == 1) {
						rowY += 2;
					}
					int focusFirst = 1;
					int maxW = 0;
					for (int k = 0; k < itemCount; k++) {
						int item = GameScreen.findNthMenuItem(screen, k);
						short stringId = MainCanvas.shortTable[(701 + (item << 2) + 3)];
						String text;
						int w;
						if (((text = MainCanvas.strings[stringId]) != null) && ((w = measureText(0, text)) > maxW)) {
							maxW = w;
						}
					}
					for (int k = 0; k < itemCount; k++) {
						int item = GameScreen.findNthMenuItem(screen, k);
						short stringId = MainCanvas.shortTable[(701 + (item << 2) + 3)];
						String text;
						if ((text = MainCanvas.strings[stringId]) != null)
						{
							int w = measureText(0, text);
							// On screen 9, items other than 25 start from the width of string 105
							// instead of their own text.
							if ((screen == 9) && (item != 25)) {
								w = measureText(0, MainCanvas.strings[105]);
							}
							if (screen == 1)
							{
								// On screen 1, item 12 gets its own centred button only while
								// introShown is false. Either way, continue skips the general row
								// code.
								if (item == 12)
								{
									if (!MainCanvas.introShown)
									{
										int h = GameLogic3.getFontHeight(0) + 8;
										int textW = measureText(0, text);
										int x = GameCore.getNodeWidth(listId) - textW >> 1;
										x -= 10;
										textW += 20;
										int labelId;
										setSlotValue(labelId = GameScreen.createLabel(6, listId, text, x, rowY, textW, h), 1, item);
										setSlotValue(labelId, 2, -1);
										setSlotValue(labelId, 5, -1);
										GameLogic3.addKeyBinding(labelId, 196629, 1);
										h += 2;
										rowY += h;
										MainCanvas.scrollContentHeight += h;
										setNodeFlags(labelId, 128, true);
										GameLogic2.setSortDepth(labelId, Integer.MAX_VALUE);
										if ((focusFirst != 0) && (savedItem == -1))
										{
											GameLogic3.setFocus(labelId);
											focusFirst = 0;
										}
										if (item == savedItem)
										{
											GameLogic3.setFocus(labelId);
											focusedLabel = labelId;
										}
									}
									continue;
								}
								w = measureText(0, text);
							}
							int h = GameLogic3.getFontHeight(0) + 8;
							// The row kind in the item record decides the layout: 5 is a blank gap
							// of a label height plus 2; 4 is a box wide enough for the text plus
							// the longer of strings 8 and 9; 6 is a selector with arrows; items 26
							// to 30 form a row of small slots; 25 is a button at the bottom right;
							// anything else is a plain label.
							if (MainCanvas.shortTable[(701 + (item << 2))] == 5) {
								h += 2;
								rowY += h;
								MainCanvas.scrollContentHeight += h;
							}
							else
							{
								int labelId;
								if (MainCanvas.shortTable[(701 + (item << 2))] == 4)
								{
									int boxW = w + (2 + (measureText(0, MainCanvas.strings[8]) >= measureText(0, MainCanvas.strings[9]) ? measureText(0, MainCanvas.strings[8]) : measureText(0, MainCanvas.strings[9])) + 5);
									int boxH = GameLogic.max(10, GameLogic3.getFontHeight(0));
									setSlotValue(labelId = GameScreen.createLabel(9, listId, text, 128 - boxW >> 1, rowY, boxW, boxH), 1, item);
									setSlotValue(labelId, 2, -1);
									rowY += boxH;
									MainCanvas.scrollContentHeight += boxH;
								}
								else if (MainCanvas.shortTable[(701 + (item << 2))] == 6)
								{
									// Items 18 and 19 show the string offset from their base id by
									// difficulty or by selectedStage; only item 19 is measured
									// again.
									if (item == 18) {
										text = MainCanvas.strings[stringId + MainCanvas.difficulty];
									}
									if (item == 19)
									{
										text = MainCanvas.strings[stringId + MainCanvas.selectedStage];
										w = measureText(0, text);
									}
									
									int rowH = GameLogic.max(15, GameLogic3.getFontHeight(0) + 8);
									// The arrows flank the centred text: w 40 puts the text at 44,
									// the right arrow at 94 and the left at 23, and the middle
									// label then becomes 60 wide at 34. Screen 9 aligns everything
									// from the left instead.
									int rightX = (128 - w >> 1) + w + 10;
									if (screen == 9) {
										rightX = w + 11 + 20 + 5;
									}
									int rightId;
									setSlotValue(rightId = GameScreen.createLabel(5, listId, text, rightX, rowY + (rowH - 15 >> 1), 15, 15), 1, item);
									setSlotValue(rightId, 2, 1);
									setSlotValue(rightId, 5, 4);
									GameLogic.clearObjectFlags(rightId, 128);

									int x = (128 - w >> 1) - 10 - 11;
									if (screen == 9) {
										x = 0;
									}
									int leftId;
									setSlotValue(leftId = GameScreen.createLabel(5, listId, text, x, rowY + (rowH - 15 >> 1), 11, 15), 1, item);
									setSlotValue(leftId, 2, 1);
									GameLogic.clearObjectFlags(leftId, 128);

									w += 20;
									x = 128 - w >> 1;
									if (screen == 9) {
										x = 13;
									}

									setSlotValue(labelId = GameScreen.createLabel(13, listId, text, x, rowY, w, rowH), 1, item);
									setSlotValue(labelId, 2, -1);
									rowH += 2;
									rowY += rowH;
									MainCanvas.scrollContentHeight += rowH;

									// secondaryItem keeps the last selector label built.
									MainCanvas.secondaryItem = labelId;
								}
								else if ((item >= 26) && (item <= 30))
								{
									int slot = item - 26;
									// Slots sit 107/4 pixels apart, so slot 2 is at x 53. A slot
									// that isUnlocked rejects is disabled through setTaskState.
									setSlotValue(labelId = GameScreen.createLabel(5, listId, text, 0 + slot * 107 / 4, 0, 21, 13), 1, item);
									setSlotValue(labelId, 2, -1);
									setSlotValue(labelId, 2, 60 + (slot << 2));
									if (!GameScreen.isUnlocked(slot, 0)) {
										GameLogic.setTaskState(labelId, false);
									}
								}
								else if (item == 25)
								{
									// The button hugs the right edge at y 160 - h. w 40 gives x =
									// 125 + ((3 - 40) >> 2) - 10 = 105 and width 60, which
									// overruns the screen, so x is pulled back to 68.
									int x = 125 + (3 - w >> 2);
									x -= 10;
									w += 20;
									if (x + w > 128) {
										x = 128 - w;
									}
									
									setSlotValue(labelId = GameScreen.createLabel(5, listId, text, x, 160 - h, w, h), 1, item);
									setSlotValue(labelId, 2, -1);
								}
								else
								{
									int type = 6;
									int x = 10;
									if (screen == 9)
									{
										type = 5;
										x = 0;
									}
									// Screens 0, 9 and 6 use type 16 rows 1.5 font heights high.
									// On screens 0 and 6 the rows are 7 narrower than the list and
									// right-aligned; screen 9 starts them at x 3; screen 1 uses
									// centred type 9 rows one font height high.
									if ((screen == 0) || (screen == 9) || (screen == 6))
									{
										type = 16;
										h = GameLogic3.getFontHeight(0) * 3 / 2;
										x = 0;
										w = measureText(0, text);
										if (screen == 0) {
											w = maxW;
										}
										if ((screen == 0) || (screen == 6))
										{
											w = GameCore.getNodeWidth(listId) - 7;
											GameScreen.getAbsoluteX(listId);
											x = GameCore.getNodeWidth(listId) - w;
										}
										if (screen == 9)
										{
											type = 16;
											h = GameLogic3.getFontHeight(0) * 3 / 2;
											x = 0;
											x += 3;
										}
									}
									if (screen == 1)
									{
										type = 9;
										h = GameLogic3.getFontHeight(0);
									}
									if (screen == 1) {
										x = 128 - w >> 1;
									}
									setSlotValue(labelId = GameScreen.createLabel(type, listId, text, x, rowY, w, h), 1, item);
									setSlotValue(labelId, 2, -1);
									if ((screen == 1) || (screen == 0) || (screen == 6)) {
										rowY += 2;
									}
									// Every row but the last gets a 2-pixel gap after it, and
									// screens 1, 0 and 6 add 2 more before each row.
									if (k < itemCount - 1) {
										h += 2;
									}
									rowY += h;
									MainCanvas.scrollContentHeight += h;
									// Item 20 stays disabled until isUnlocked(0, 2) holds.
									if ((item == 20) && (!GameScreen.isUnlocked(0, 2))) {
										GameLogic.setTaskState(labelId, false);
									}
								}
								GameLogic3.addKeyBinding(labelId, 196629, 1);
								setNodeFlags(labelId, 128, true);
								// Focus goes to the first focusable label when savedItem is -1,
								// and otherwise to savedItem's label. On screens 1 and 4 the
								// highlight item is applied last, so it wins.
								if ((focusFirst != 0) && (savedItem == -1))
								{
									GameLogic3.setFocus(labelId);
									focusFirst = 0;
								}
								if (item == savedItem)
								{
									GameLogic3.setFocus(labelId);
									focusedLabel = labelId;
								}
								if (((screen == 1) && (item == MainCanvas.highlightMenuItem)) || ((screen == 4) && (item == MainCanvas.highlightListItem))) {
									GameLogic3.setFocus(labelId);
								}
							}
						}
					}
					int extra = 0;
					if ((screen == 0) || (screen == 6)) {
						extra = 2;
					}
					// The list scrolls only when its rows run past its height, with 2 pixels of
					// slack on screens 0 and 6.
					if (rowY > GameEngine.getActorHeight(listId) + extra)
					{
						GameLogic.fitScrollLimits(listId, 0);

						GameCore.markUpdated(listId, 28672, true);
						MainCanvas.scrollable = true;
						int arrowY = GameLogic3.getAbsoluteY(listId);
						int align = 33;
						int arrowX = 64;
						if (screen == 1)
						{
							// computeBounds measures the content. The list then gets half the left
							// overhang on each side and the top and bottom overhang as offsets,
							// and its arrows sit at x 64 plus half the list width less 5, which is
							// 123 for a full-width list.
							GameScreen.computeBounds(listId);
							int listH = GameEngine.getActorHeight(listId);
							int bottom = -MainCanvas.boundsMinY;
							int top = listH - MainCanvas.boundsMaxY;
							int side = -MainCanvas.boundsMinX;
							int margin = side > 0 ? side : 0;
							GameEngine.setActorOffsets(listId, margin >> 1, top < 0 ? top : 0, margin >> 1, bottom > 0 ? bottom : 0);
							arrowX = 64 + (GameCore.getNodeWidth(listId) >> 1) - 5;
							GameCore.setScrollLimit(160);
							MainCanvas.retryFlag = true;
						}
						for (int j = 0; j < 2; j++)
						{
							int arrowId;
							GameLogic.clearObjectFlags(arrowId = GameScreen.createLabel(j + 11, 0, "", (align & 0x1) != 0 ? arrowX - 4 : (align & 0x8) != 0 ? arrowX - 8 : arrowX, (align & 0x2) != 0 ? arrowY - 5 : (align & 0x20) != 0 ? arrowY - 10 : arrowY, 8, 10), 128);

							GameLogic2.setSortDepth(arrowId, 2);
							align = 17;
							arrowY += GameEngine.getActorHeight(listId);
						}
						// The list's y is set to its height minus the focused label's
						// getObjectValue plus its height: a label at 100 that is 20 high in a
						// 90-high list gives -30.
						if (focusedLabel != -1) {
							GameLogic.setObjectPosition(listId, 0, GameEngine.getActorHeight(listId) - (GameLogic.getObjectValue(focusedLabel) + GameEngine.getActorHeight(focusedLabel)));
						}
					}
					else if (screen == 1)
					{

						// A screen 1 list that does not scroll shrinks to its rows and is centred
						// above the bottom label: rowY 80 with a 12-pixel font gives y (160 - 12 -
						// 5 - 80) >> 1 = 31.
						GameCore.setScrollLimit(rowY);
						GameEngine.setActorBox(listId, 0, 160 - GameLogic3.getFontHeight(0) - 5 - rowY >> 1, 128, rowY);
					}
				}
				GameLogic.fitScrollLimits(MainCanvas.rootPanel, 0);
			}
		}
		// The bottom label shows the getMenuState string, except during a transition or on screen
		// 10.
		if ((getMenuState() != -1) && (!MainCanvas.transition) && (screen != 10))
		{
			int label = GameEngine.createText(MainCanvas.strings[getMenuState()], -1);
			GameLogic2.setSortDepth(label, Integer.MAX_VALUE);
		}
		// The status label is added for the screens listed here, or for any screen whose current
		// item passes isNone, and its id is kept in statusLabel; otherwise statusLabel is set to
		// -1.
		if ((currentStatus() != -1) && ((screen == 9) || (screen == 10) || (screen == 0) || (screen == 2) || (screen == 1) || (screen == 6) || (screen == 11) || (GameLogic3.isNone(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0))) && (!MainCanvas.transition))
		{
			int label = GameCore.createLabelWithFont(MainCanvas.strings[currentStatus()], -1);
			GameLogic2.setSortDepth(label, Integer.MAX_VALUE);

			MainCanvas.statusLabel = label; return;
		}
		MainCanvas.statusLabel = -1;
	}

	public static int findTableOfUnit(int value) {
		// seatIds holds 4 seats for each of 3 tables. The result is the table of the first seat
		// that holds value, or -1.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				if (MainCanvas.seatIds[(j + (i << 2))] == value) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int findUnitAtStation(int code) {
		// Unit ids run from 1 to 30 over 25-int records in unitData. The first unit whose field 18
		// equals code and whose field 0 is 2 is returned.
		for (int i = 1; i <= 30; i++) {
			int link = MainCanvas.unitData[((i - 1) * 25 + 18)];
			int state = MainCanvas.unitData[((i - 1) * 25)];
			if ((link == code) && (state == 2)) {
				return i;
			}
		}
		return -1;
	}

	public static int lookupEntry(int index) {
		if (index < 0) {
			return -1;
		}
		// stationRecords holds 5 ints per record, and field 4 is returned; a negative index gives
		// -1.
		return MainCanvas.stationRecords[(4 + index * 5)];
	}

	public static void drawFloatingTexts() {
		for (int i = 0; i < 10; i++) {
			// floatingTexts holds 8 ints for each of 10 entries: colour at 0, a string id at 1
			// (negative for none), an amount at 2, x and y at 3 and 4 with 10 fraction bits, and
			// the layout at 6. An entry is drawn only while field 5 is positive and field 7 is
			// not.
			if ((MainCanvas.floatingTexts[(5 + (i << 3))] > 0) && (MainCanvas.floatingTexts[(7 + (i << 3))] <= 0)) {
				MainCanvas.graphics.setColor(MainCanvas.floatingTexts[(i << 3)]);
				int shiftX = 0;
				int x = MainCanvas.floatingTexts[((i << 3) + 3)] >> 10;
				int y = MainCanvas.floatingTexts[((i << 3) + 4)] >> 10;
				// Layout 0 puts the label and the amount on one line, meeting at x. Any other
				// value centres both, with the amount one font height lower.
				int sameLine = MainCanvas.floatingTexts[(6 + (i << 3))] == 0 ? 1 : 0;
				if (MainCanvas.floatingTexts[(1 + (i << 3))] >= 0) {
					int labelW = measureText(0, MainCanvas.strings[MainCanvas.floatingTexts[(1 + (i << 3))]]);
					int anchor;
					if (MainCanvas.floatingTexts[(6 + (i << 3))] == 0) {
						anchor = Graphics.BOTTOM | Graphics.RIGHT;
						// Shifts the text so it does not run past the left edge, or past x 180
						// when centred.
						if (x - labelW < 0) {
							shiftX = -(x - labelW);
						}
					} else {
						anchor = Graphics.BOTTOM | Graphics.HCENTER;
						if (x - (labelW >> 1) < 0) {
							shiftX = -(x - (labelW >> 1));
						}
						if (x + (labelW >> 1) > 180) {
							shiftX = 180 - (x + (labelW >> 1));
						}
					}
					int h = sameLine != 0 ? GameLogic3.getFontHeight(0) : 2 * GameLogic3.getFontHeight(0);
					// Text that would run below y 160 is moved up, and the new y is stored back: y
					// 155 with a two-line height of 24 becomes 136.
					if (y + h > 160) {
						y += 160 - (y + h);
						MainCanvas.floatingTexts[((i << 3) + 4)] = (y << 10);
					}
					GameCore.drawText(0, MainCanvas.strings[MainCanvas.floatingTexts[(1 + (i << 3))]], x + shiftX - MainCanvas.scrollX, y, anchor);
				}
				StringBuffer amountText = new StringBuffer();
				int amountDy = 0;
				int anchor;
				if (sameLine != 0) {
					anchor = Graphics.BOTTOM | Graphics.LEFT;
				} else {
					anchor = Graphics.BOTTOM | Graphics.HCENTER;
					amountDy = GameLogic3.getFontHeight(0);
				}
				// A positive amount gets a leading space, and a negative one a space and minus
				// sign, with the magnitude filled into string 57. Zero leaves the amount text
				// empty.
				if (MainCanvas.floatingTexts[(2 + (i << 3))] != 0) {
					if (MainCanvas.floatingTexts[(2 + (i << 3))] > 0) {
						amountText.append(" ");
						amountText.append(
								GameLogic2.replacePlaceholder(MainCanvas.strings[57], "" + MainCanvas.floatingTexts[(2 + (i << 3))], 1));
					}
					if (MainCanvas.floatingTexts[(2 + (i << 3))] < 0) {
						amountText.append(" -");
						int amount = MainCanvas.floatingTexts[(2 + (i << 3))];
						amount = amount < 0 ? -amount : amount;
						amountText.append(GameLogic2.replacePlaceholder(MainCanvas.strings[57], "" + amount, 1));
					}
				}
				GameCore.drawText(0, amountText.toString(), x + shiftX - MainCanvas.scrollX, y + amountDy, anchor);
			}
		}
	}

	public static int getEntityKind(int index) {
		// Field 1 of the unit's 25-int record, for ids counted from 1.
		return MainCanvas.unitData[((index - 1) * 25 + 1)];
	}

	public static void raiseMood(int index) {
		if (index <= 0) {
			return;
		}
		// Field 14 stops growing at 4, and ids of 0 or below are ignored.
		int mood = MainCanvas.unitData[((index - 1) * 25 + 14)];
		if (mood >= 4) {
			return;
		}
		GameLogic2.addToGroup(index, 14, 1);
	}

	public static int getExitPosition() {
		// The exit (the level script's third position) packed: x in the high 16 bits, y in the low 16. Readers unpack with >>
		// 16 and (short), which restores the signs: x 5, y -2 packs to 0x0005FFFE and unpacks to 5
		// and -2.
		return (MainCanvas.exitX << 16 & 0xFFFF0000) | MainCanvas.exitY & 0xFFFF;
	}

	public static void collectPayments() {
		int collected = 0;
		for (int i = 0; i < 3; i++) {
			// The first seat of each of the 3 tables is checked, and only unit kinds 9 and 20 pay.
			int unit = GameEngine.getFirstSeatUnit(i, 0);
			if ((unit != -1) && ((getEntityKind(unit) == 9) || (getEntityKind(unit) == 20))) {
				int mood = MainCanvas.unitData[((unit - 1) * 25 + 14)];
				int reward = 0;
				// The reward follows the mood in field 14: 30, 40 and 50, then 60 for both 3 and
				// 4. Any other mood adds 0.
				switch (mood) {
					case 0:
						reward = 30;
						break;
					case 1:
						reward = 40;
						break;
					case 2:
						reward = 50;
						break;
					case 3:
						reward = 60;
						break;
					case 4:
						reward = 60;
				}
				GameLogic3.addScore(reward);
				
				// Map cells are 3 pixels and the map starts at y 52; handleCursorAction divides the
				// same way.
				GameScreen.addFloatingText(16722132, 60, reward, (MainCanvas.unitData[((unit - 1) * 25 + 6)] >> 10) * 3, (MainCanvas.unitData[((unit - 1) * 25 + 7)] >> 10) * 3 + 52, 2000, 0);
				GameScreen.removeSeat(i, 0);
				int groupId = MainCanvas.unitData[((unit - 1) * 25 + 20)];
				// A unit without a group (negative field 20) leaves alone. Otherwise, the first
				// group member, or the unit itself, with a station in field 18 names the station;
				// type 5 moves it to state 4 and type 1 to state 0, and then every member is sent
				// out.
				if (groupId < 0) {
					GameLogic2.sendUnitToExit(unit);
				} else {
					int station = -1;
					for (int k = 1; k <= 30; k++) {
						if ((MainCanvas.unitData[((k - 1) * 25 + 20)] == groupId) || (k == unit)) {
							if ((station = MainCanvas.unitData[((k - 1) * 25 + 18)]) >= 0) {
								break;
							}
						}
					}
					int stationKind = GameLogic3.getStationType(station);
					if (stationKind == 5) {
						GameEngine.setStationState(station, 4);
					}
					if (stationKind == 1) {
						GameEngine.setStationState(station, 0);
					}
					for (int k = 1; k <= 30; k++) {
						if ((MainCanvas.unitData[((k - 1) * 25 + 20)] == groupId) || (k == unit)) {
							GameLogic2.sendUnitToExit(k);
						}
					}
				}
				collected++;
			}
		}
		int bonus;
		// Serving two tables in one call adds 10 more, and three adds 15, shown at the player
		// unit.
		if (collected == 2) {
			bonus = 10;
			GameLogic3.addScore(bonus);
			GameScreen.addFloatingText(16722132, 64, bonus, (MainCanvas.unitData[((MainCanvas.playerUnit - 1) * 25 + 6)] >> 10) * 3, (MainCanvas.unitData[((MainCanvas.playerUnit - 1) * 25 + 7)] >> 10) * 3 + 52, 2000, 0);
		}
		if (collected == 3) {
			bonus = 15;
			GameLogic3.addScore(bonus);
			GameScreen.addFloatingText(16722132, 65, bonus, (MainCanvas.unitData[((MainCanvas.playerUnit - 1) * 25 + 6)] >> 10) * 3, (MainCanvas.unitData[((MainCanvas.playerUnit - 1) * 25 + 7)] >> 10) * 3 + 52, 2000, 0);
		}
	}

	public static void updateCurrentValue() {
		int count = GameLogic3.collectHotspots();
		// collectHotspots returns the number of pairs, so the loop walks 2 * count ints.
		for (int idx = 0; idx < count << 1; idx += 2) {
			int key = MainCanvas.hotspots[idx];
			// hotspots holds key/value pairs. With no match, cursorPacked keeps its old
			// value.
			if (key == MainCanvas.selectedKey) {
				MainCanvas.cursorPacked = MainCanvas.hotspots[(idx + 1)];
				return;
			}
		}
	}

	public static void handleCursorAction() {
		// Both timers are capped at 150 while they are at most 1850, so 1000 becomes 150; values
		// above 1850, such as 1900, are left alone.
		if (MainCanvas.pressTimer <= 1850) {
			MainCanvas.pressTimer = MainCanvas.pressTimer <= 150 ? MainCanvas.pressTimer : 150;
		}
		if (MainCanvas.releaseTimer <= 1850) {
			MainCanvas.releaseTimer = MainCanvas.releaseTimer <= 150 ? MainCanvas.releaseTimer : 150;
		}
		// Taps are ignored while the head of the build queue is anything other than kind 3.
		if ((MainCanvas.queueHead != MainCanvas.queueTail) && (MainCanvas.messageQueue[MainCanvas.queueHead].kind != 3)) {
			return;
		}
		// Cells are 3 pixels. x is moved into screen space by scrollX, and the (short) cast keeps
		// the sign of the low half for y, which is offset by 52.
		int cursorX = (MainCanvas.cursorPacked >> 16) * 3 - MainCanvas.scrollX;
		int cursorY = (short) MainCanvas.cursorPacked * 3 + 52;
		if (MainCanvas.uiTime < 10) {
			return;
		}
		// A tap within 15 pixels of the top-left corner is passed as a key to the current menu
		// item.
		if ((cursorX < 15) && (cursorY < 15)) {
			GameLogic2.handleKey(GameEngine.currentMenuItem(), 1);
			return;
		}
		if (isTableFull(0)) {
			return;
		}
		// While coinFlag is set, every tap ends here. State 1 picks button 0, or button 1 when 15
		// is available, and moves to state 2. In state 2, a tap on the counter ticks the pending
		// event below dialogTimer 1200 or advances the queue below 2400, and both of these end the
		// turn. A tap off the counter ends the turn too, except right after a state-1 choice.
		if (MainCanvas.coinFlag) {
			boolean endTurn;
			decided: {
				handled: {
					switch (MainCanvas.dialogState) {
					case 1:
					{
						int bx = MainCanvas.timerPanelX + 5;
						int by = MainCanvas.timerPanelY + 56;
						int choice;
						if (GameLogic2.containsPoint(cursorX, cursorY, bx, by, 22, 20)) {
							choice = 0;
						} else if (GameLogic2.isAvailable(15)) {
							bx += 27;
							if (GameLogic2.containsPoint(cursorX, cursorY, bx, by, 20, 21)) {
								choice = 1;
							} else {
								choice = -1;
							}
						} else {
							choice = -1;
						}
						MainCanvas.dialogChoice = choice;
						if (choice >= 0) {
							MainCanvas.dialogState = 2;
							MainCanvas.dialogTimer = 0;
							if (MainCanvas.dialogChoice == 0) {
								// If enqueueValue refuses the choice, the turn is reset at once.
								if (!GameLogic2.enqueueValue(14)) {
									GameCore.resetTurn();
								}
							} else if (!GameLogic2.enqueueValue(15)) {
								GameCore.resetTurn();
							}
							MainCanvas.sceneFlag = true;
							break handled;
						}
						break;
					}
					case 2:
						if (GameLogic3.isOnCounter(cursorX, cursorY)) {
							if (MainCanvas.dialogTimer < 1200) {
								GameScreen.tickPendingEvent();
								MainCanvas.sceneFlag = false;
								endTurn = true;
								break decided;
							}
							if (MainCanvas.dialogTimer < 2400) {
								MainCanvas.sceneFlag = false;
								GameLogic.advanceQueue();
								endTurn = true;
								break decided;
							}
							GameScreen.tickPendingEvent();
							MainCanvas.sceneFlag = false;
						}
						break;
					default:
						break;
					}
					if (!GameLogic3.isOnCounter(cursorX, cursorY)) {
						endTurn = true;
						break decided;
					}
				}
				endTurn = false;
			}
			if (endTurn) {
				GameCore.resetTurn();
			}
			return;
		}
		if (MainCanvas.orderActive) {
			int px = cursorX + MainCanvas.scrollX;
			int count = GameLogic3.countOrderItems();
			int slotX;
			// Order slots start at a point that depends on the count and step by icon width plus
			// 8. Each hit box is 19 pixels square, starting 3 pixels up and left of the slot, and
			// is tested in map x (cursor plus scrollX).
			if (count <= 1) {
				slotX = MainCanvas.orderX - 6;
			} else if (count == 2) {
				slotX = MainCanvas.orderX - 17;
			} else {
				slotX = MainCanvas.orderX - (count * 21 >> 1);
			}
			int slotY = MainCanvas.orderY - 26;
			int tool = -1;
			for (int j = 0; j < count; j++) {
				int slotTool;
				if ((slotTool = MainCanvas.orderItems[j]) >= 0) {
					if (GameLogic2.containsPoint(px, cursorY, slotX - 3, slotY - 3, 19, 19)) {
						tool = slotTool;
						break;
					}
					slotX += 8 + GameLogic.getSpriteWidth(GameUtils.getSpriteId(slotTool));
				}
			}
			if (tool >= 0) {
				GameEngine.matchPattern(tool, false);
				if ((tool != 9) && (tool != 11) && (tool != 57) && (tool != 58) && (tool == 122)) {
					return;
				}
			} else {
				// A tap that misses every slot and also the whole order bar, 52 high and 21 pixels
				// per item plus two, clears the order through resetEntities.
				int barW = (GameLogic3.countOrderItems() + 2) * 21;
				if (!GameLogic2.containsPoint(cursorX, cursorY, MainCanvas.orderX - (barW >> 1), MainCanvas.orderY - 52 - 5, barW, 52)) {
					GameEngine.resetEntities();
				}
			}
			return;
		}
		if (MainCanvas.inventoryOpen) {
			boolean hit;
			found: {
				if (MainCanvas.inventoryOpen) {
					// Hit boxes are 15 pixels square, vertically centred on the row like the icons
					// drawInventoryBar draws, and they step by icon width plus 2 in the same way.
					int slotX = MainCanvas.inventoryX + 15;
					int slotY = MainCanvas.inventoryY + 18;
					for (int j = 0; j < MainCanvas.orderQueueReady; j++) {
						if (MainCanvas.orderQueue[j] >= 0) {
							int icon = GameUtils.getSpriteId(MainCanvas.orderQueue[j]);
							int iconW = GameLogic.getSpriteWidth(icon);
							int iconH = GameLogic2.getImageHeight(icon);
							if (GameLogic2.containsPoint(cursorX, cursorY, slotX, slotY - (iconH >> 1), 15, 15)) {
								// Only moving to a different slot restarts the hover timer and
								// adds the record; a tap outside every slot restores the earlier
								// selection.
								if (MainCanvas.hoveredSlot != j) {
									MainCanvas.hoveredSlot = j;
									MainCanvas.hoverTimer = 250;
									GameCore.addRecord(1, 1, 250, 76, slotX + 2, slotY - 2 - 52, 20, 0, true, 3);
								}
								hit = true;
								break found;
							}
							slotX += iconW + 2;
						}
					}
				}
				hit = false;
			}
			if (!hit) {
				GameLogic.restoreSelection();
				return;
			}
		} else if (cursorY - 52 >= 0) {
			if (MainCanvas.placementMode) {
				GameLogic2.cancelPlacement();
				return;
			}
			// The bar at the bottom left, 8 pixels per slot, opens the inventory when at least one
			// item is ready. The popup is centred with the width drawInventoryBar uses, so
			// capacity 4 gives width 90 at x 19, and selectedKey 4 chooses the hotspot that
			// updateCurrentValue moves the cursor to.
			if (GameLogic2.containsPoint(cursorX, cursorY, 6, 147, MainCanvas.orderQueueCapacity << 3, 13) && (MainCanvas.orderQueueReady > 0)) {
				MainCanvas.inventoryOpen = true;
				MainCanvas.inventoryX = 128 - (MainCanvas.orderQueueCapacity * 15 + 30) >> 1;
				MainCanvas.inventoryY = 62;
				MainCanvas.selectedKey = 4;
				GameLogic2.saveCursorPosition();
				updateCurrentValue();
				return;
			}
			int mapX = cursorX + MainCanvas.scrollX;
			int mapY = cursorY;
			// Map cells are 3 pixels square, with map y starting 52 below the screen top.
			int cellX = mapX / 3;
			int cellY = (mapY - 52) / 3;
			int unit;
			// Tap targets are tried in a fixed order: pet slots, stations, portals, hit slots,
			// then tile objects, and the first hit returns. Positions arrive packed, with x in the
			// high 16 bits and y in the low 16.
			if (GameLogic3.hasPetSlots() && (unit = GameLogic3.findPetSlotCell(mapX, mapY - 52, true)) >= 0) {
				GameLogic3.placeUnit(unit >> 16, (short) unit, false);
				int item = -1;
				// A pet slot that holds an item and whose 15-pixel box contains the tap queues 36
				// when its timer is 1, or 35 otherwise; with no match, -1 is passed to addPending.
				for (int slot = 0; slot < 3; slot++) {
					int pos;
					if ((MainCanvas.petSlotItems[slot] >= 0)
							&& GameLogic3.isInArea(mapX, mapY - 52, ((pos = GameLogic3.getPetSlotPosition(slot)) >> 16) * 3, (short) pos * 3, 15, 15)) {
						item = MainCanvas.petSlotTimers[slot] == 1 ? 36 : 35;
						break;
					}
				}
				GameLogic.addPending(item);
				return;
			}
			int targetPos = -1;
			// stationList has 3 ints per station. The first station covering the cell gives the
			// target cell here and its index in the second scan.
			for (int j = 0; j < MainCanvas.stationList.length / 3; j++) {
				if (GameScreen.isOnStation(j, cellX, cellY)) {
					targetPos = GameLogic2.getStationCell(j);
					break;
				}
			}
			if (targetPos >= 0) {
				int station = -1;
				for (int j = 0; j < MainCanvas.stationList.length / 3; j++) {
					if (GameScreen.isOnStation(j, cellX, cellY)) {
						station = j;
						break;
					}
				}
				// With a partner and a station of type 4 or 5, a partner of kind 2 walks there and
				// is linked through field 18; a partner of any other kind records an entry
				// instead.
				if ((MainCanvas.hasPartner) && ((GameLogic3.getStationType(station) == 4) || (GameLogic3.getStationType(station) == 5))) {
					if (getEntityKind(MainCanvas.partnerUnit) != 2) {
						GameLogic2.recordEntry(1, station, targetPos >> 16, (short) targetPos);
						return;
					}
					GameLogic.moveUnit(MainCanvas.partnerUnit, targetPos >> 16, (short) targetPos, 7);
					MainCanvas.unitData[((MainCanvas.partnerUnit - 1) * 25 + 18)] = station;
					return;
				}
				// Otherwise the player walks to the station, and is linked to it only if placeUnit
				// accepts the move.
				if (GameLogic3.placeUnit(targetPos >> 16, (short) targetPos, false)) {
					MainCanvas.unitData[((MainCanvas.playerUnit - 1) * 25 + 18)] = station;
					GameScreen.setUnitAnimation(MainCanvas.playerUnit, 15);
				}
				return;
			}
			MainCanvas.moveFlag = false;
			int portalPos = GameEngine.findPortal(cellX, cellY);
			if (portalPos >= 0) {
				GameLogic3.placeUnit(portalPos >> 16, (short) portalPos, false);
				return;
			}
			int hotspotPos = GameLogic2.findHitSlot(cellX, cellY);
			if (hotspotPos >= 0) {
				GameLogic3.placeUnit(hotspotPos >> 16, (short) hotspotPos, false);
				GameScreen.setUnitAnimation(MainCanvas.playerUnit, 15);
				return;
			}
			int objectPos = GameScreen.findTileObjectAt(cellX, cellY);
			if (objectPos >= 0) {
				int objectType = GameScreen.findObjectAtTile(cellX, cellY);
				GameLogic3.placeUnit(objectPos >> 16, (short) objectPos, false);
				if (objectType >= 0) {
					// Each object type has its own gate. Most need a free order slot, and some
					// also need a stat or availability check; the types grouped together only
					// walk, and a full queue calls resetTimer.
					switch (objectType) {
					case 8:
						if (hasFreeSlot()) {
							if ((GameLogic.getStatValue(8) > 0) && (hasFreeSlot())) {
								GameLogic3.prepareOrder(objectType);
							}
							return;
						}
						GameLogic3.resetTimer();
						return;
					case 13:
						GameLogic.dismissHint(41);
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
						if (hasFreeSlot()) {
							if ((GameLogic.getStatValue(25) > 1) && (GameLogic2.isAvailable(25)) && (hasFreeSlot())) {
								GameLogic3.prepareOrder(objectType);
								return;
							}
							GameCore.showTutorialMessage(8193);
							// When the stat or availability check fails, a tutorial message and a
							// floating text appear at the object's packed position.
							GameScreen.addFloatingText(16722132, 63, 0, (GameLogic2.findEntryPacked(24) >> 16) * 3, (short) GameLogic2.findEntryPacked(24) * 3, 2000, 1);
							return;
						}
						GameLogic3.resetTimer();
						return;
					case 34:
						// Type 34 works only once specialTimer has run out, and the hint is
						// skipped while the timer is still positive.
						if ((GameLogic.getStatValue(26) > 2) && (GameLogic2.isAvailable(26)) && (MainCanvas.specialTimer <= 0)) {
							GameLogic3.prepareOrder(objectType);
							return;
						}
						if (MainCanvas.specialTimer <= 0) {
							GameCore.showTutorialMessage(8194);
							GameScreen.addFloatingText(16722132, 63, 0, (GameLogic2.findEntryPacked(34) >> 16) * 3, (short) GameLogic2.findEntryPacked(34) * 3, 2000, 1);
						}
						return;
					case 56:
					case 74:
						if (hasFreeSlot()) {
							GameLogic3.prepareOrder(objectType);
							return;
						}
						GameLogic3.resetTimer();
						return;
					case 123:
						if (hasFreeSlot()) {
							if ((GameLogic.getStatValue(123) > 0) && (GameLogic2.isAvailable(123)) && (hasFreeSlot())) {
								GameLogic3.prepareOrder(objectType);
							}
							return;
						}
						GameLogic3.resetTimer();
						return;
					default:
						if (hasFreeSlot()) {
							GameLogic.addPending(objectType);
							return;
						}
						GameLogic3.resetTimer();
						return;
					}
				}
			}
		}
	}

	public static boolean hasFreeSlot() {
		// -1 marks an empty slot, and only slots below orderQueueCapacity are checked.
		for (int j = 0; j < MainCanvas.orderQueueCapacity; j++) {
			if (MainCanvas.orderQueue[j] == -1) {
				return true;
			}
		}
		return false;
	}

	public static void drawInventoryBar() {
		// The bar is 8 pixels per slot plus 11 wide, so capacity 4 gives 43. It sits at y 147, 13
		// high, with an inner rectangle one pixel in.
		int barW = (MainCanvas.orderQueueCapacity << 3) - 1;
		barW += 12;
		// Flashes by switching colours every 100 units while queueFlashTimer runs.
		if ((MainCanvas.queueFlashTimer > 0) && (MainCanvas.queueFlashTimer / 100 % 2 == 0)) {
			MainCanvas.graphics.setColor(11933187);
		} else {
			MainCanvas.graphics.setColor(12220764);
		}
		MainCanvas.graphics.fillRect(0, 147, barW, 13);
		MainCanvas.graphics.setColor(0);
		MainCanvas.graphics.drawRect(0, 147, barW, 13);
		if ((MainCanvas.queueFlashTimer > 0) && (MainCanvas.queueFlashTimer / 100 % 2 == 0)) {
			MainCanvas.graphics.setColor(15802921);
		} else {
			MainCanvas.graphics.setColor(16641744);
		}
		MainCanvas.graphics.fillRect(1, 148, barW - 1 - 1, 12);
		MainCanvas.graphics.setColor(0);
		MainCanvas.graphics.drawRect(1, 148, barW - 1 - 1, 12);
		for (int i = 0; i < MainCanvas.orderQueueCapacity; i++) {
			if (MainCanvas.orderQueue[i] >= 0) {
				// Slots below orderQueueReady show their item sprite, and later ones their effect
				// sprite.
				int icon = i < MainCanvas.orderQueueReady ? getSpriteId(MainCanvas.orderQueue[i]) : GameCore.getEffectValue(MainCanvas.orderQueue[i]);
				if (MainCanvas.orderQueueReady == i) {
					// The slot at orderQueueReady blinks between its two sprites, 125 units each.
					icon = MainCanvas.gameTime % 250 < 125 ? getSpriteId(MainCanvas.orderQueue[i]) : GameCore.getEffectValue(MainCanvas.orderQueue[i]);
				}
				GameScreen.drawOrientedSprite(icon, 6 + i * 8, 150, Graphics.TOP | Graphics.LEFT, 0);
			}
		}
		if (!MainCanvas.inventoryOpen) {
			return;
		}
		GameCore.fillBackground(17);
		// The popup is 15 pixels per slot plus 30 wide and 36 high, with an inner panel 2 pixels
		// in; handleCursorAction centres inventoryX using the same width.
		int w = MainCanvas.orderQueueCapacity * 15 + 30;
		int boxX = MainCanvas.inventoryX;
		int y = MainCanvas.inventoryY;
		MainCanvas.graphics.setColor(12220764);
		MainCanvas.graphics.fillRect(boxX, y, w, 36);
		MainCanvas.graphics.setColor(0);
		MainCanvas.graphics.drawRect(boxX, y, w, 36);
		MainCanvas.graphics.setColor(16641744);
		MainCanvas.graphics.fillRect(boxX + 2, y + 2, w - 2 - 2, 32);
		MainCanvas.graphics.setColor(0);
		MainCanvas.graphics.drawRect(boxX + 2, y + 2, w - 2 - 2, 32);
		int x = MainCanvas.inventoryX + 15;
		y += 18;
		for (int j = 0; j < MainCanvas.orderQueueReady; j++) {
			int icon = GameUtils.getSpriteId(MainCanvas.orderQueue[j]);
			// Only ready items are drawn, each vertically centred at y + 18 and spaced by its
			// width plus 2, the same stepping the hit test uses.
			GameScreen.drawOrientedSprite(icon, x, y, Graphics.VCENTER | Graphics.LEFT, 0);
			x += 2 + GameLogic.getSpriteWidth(icon);
		}
	}

	public static boolean isTableFull(int index) {
		// handleCursorAction passes 0, the same counter isInQueue uses as the queue length, so the
		// result is true once 19 or more are queued.
		if (MainCanvas.counters[index] >= 19)
			return true;
		return false;
	}

	public static boolean isInQueue(int value) {
		// value packs x in the high 16 bits and a signed y in the low 16, as getExitPosition
		// builds it.
		short y = (short) value;
		int x = value >> 16;
		if ((MainCanvas.targetX == x) && (MainCanvas.targetY == y)) {
			return true;
		}
		// recordedEntries holds 3 ints per entry, with x at +1 and y at +2; the current target also
		// counts as a match.
		for (int j = 0; j < MainCanvas.counters[0]; j++) {
			if ((x == MainCanvas.recordedEntries[(1 + (j * 3))])
					&& (y == 0 + MainCanvas.recordedEntries[(2 + (j * 3))])) {
				return true;
			}
		}
		return false;
	}

	public static void handleDelayedAction(int entryId) {
		// A specialTimer strictly between 2000 and 9000 turns this call into an undo: field 10 of
		// the cooldown entry's 17-int item record is set back from field 11 unless field 10 is
		// negative, the timer stops and hint 32 is dismissed.
		if ((MainCanvas.specialTimer > 0) && (MainCanvas.specialTimer > 2000) && (MainCanvas.specialTimer < 9000)) {
			int slot = MainCanvas.cooldownEntry;
			if (MainCanvas.itemTable[(10 + slot * 17)] >= 0)
				MainCanvas.itemTable[(10 + slot * 17)] = MainCanvas.itemTable[(11 + slot * 17)];
			MainCanvas.specialTimer = 0;
			GameLogic.dismissHint(32);

			return;
		}
		// A stopped timer starts a new 13000 run for entryId. Values from 1 to 2000, or 9000 and
		// above, make the call do nothing.
		if (MainCanvas.specialTimer <= 0) {
			MainCanvas.cooldownEntry = entryId;
			MainCanvas.specialTimer = 13000;
		}
	}

	public static int getSpriteId(int index) {
		// itemTable holds 17 ints per item, and field 1 is the sprite id.
		return MainCanvas.itemTable[index * 17 + 1];
	}

	private static void resetCounters() {
		MainCanvas.currentPage = 0;
		MainCanvas.targetPage = 0;
		MainCanvas.pageTimer = 0;
		MainCanvas.bonusCounter = 0;
		MainCanvas.penaltyCounter = 0;
		// Page 0 is rebuilt only after all the counters are cleared.
		GameCore.buildHelpScreen(MainCanvas.currentPage);
	}

	public static void setMessageMode(int mode) {
		// messageQueue is circular and head == tail means empty.
		if (MainCanvas.queueHead == MainCanvas.queueTail) {
			return;
		}
		Building head = MainCanvas.messageQueue[MainCanvas.queueHead];
		// animPos restarts at 0 on every mode change.
		head.animMode = mode;
		head.animPos = 0;

		// Mode 4 removes the head entry, restores input mode 0, resets those of the three popup
		// nodes that still exist, re-enables every child of node 0 and selects node 0. Other modes
		// only refresh the popup.
		if (mode == 4) {
			MainCanvas.queueHead = ((MainCanvas.queueHead + 1) % MainCanvas.queueCapacity);
			GameScreen.setInputMode(0, true);
			if ((MainCanvas.bannerNode > 0) && (GameLogic3.hasNodeId(MainCanvas.bannerNode))) {
				GameScreen.resetBounds(MainCanvas.bannerNode);
			}
			if ((MainCanvas.iconNode > 0) && (GameLogic3.hasNodeId(MainCanvas.iconNode))) {
				GameScreen.resetBounds(MainCanvas.iconNode);
			}
			if ((MainCanvas.captionNode > 0) && (GameLogic3.hasNodeId(MainCanvas.captionNode))) {
				GameScreen.resetBounds(MainCanvas.captionNode);
			}
			int i = 0;
			// i counts the children, and the modulo keeps the read after the last child inside the
			// array.
			for (int current = MainCanvas.sprites[GameCore.safeIndexOf(0)].childCount > 0 ? MainCanvas.sprites[GameCore.safeIndexOf(0)].childIds[0] : -1; i < MainCanvas.sprites[GameCore.safeIndexOf(0)].childCount; current = MainCanvas.sprites[GameCore.safeIndexOf(0)].childIds[(++i % MainCanvas.sprites[GameCore.safeIndexOf(0)].childCount)]) {
				GameLogic.setTaskState(current, true);
			}
			MainCanvas.bannerNode = -1;
			MainCanvas.iconNode = -1;
			MainCanvas.captionNode = -1;

			GameCore.setSelected(0);
			return;
		}
		GameScreen.updateMessagePopup();
	}

	public static void requestMessageClose() {
		// Only modes below 3 move to 3, so repeated calls do not restart mode 3 or replace a later
		// mode. An empty queue does nothing.
		if (MainCanvas.queueHead == MainCanvas.queueTail) {
		} else if (MainCanvas.messageQueue[MainCanvas.queueHead].animMode < 3) {
			setMessageMode(3);
		}
	}

	public static void resetSlots() {
		for (int i = 0; i < 8; i++) {
			// All 8 hint ids are cleared. Hint states below 2 return to 0, while states of 2 or
			// more are kept.
			MainCanvas.hintIds[i] = -1;
		}
		for (int j = 0; j < 42; j++) {
			if (MainCanvas.hintStates[j] < 2) {
				MainCanvas.hintStates[j] = 0;
			}
		}
	}
}
