/*
 * Collects static helpers that work on the shared state in MainCanvas fields: decoding frame
 * images from the data stream into image slots with mirrored and rotated copies, running the
 * per-frame spring and snap motion of sprite trees, drawing the screen, timer panel and animation
 * slots, and setting up a level's tables. Nearly every method reads or writes MainCanvas statics
 * directly, so each result depends on what earlier calls left there. For example, loadFrame
 * expects dataInput to be open and positioned at a frame header, and closeStream closes and nulls
 * that stream, so it belongs after the last read. Unit records are 25-int rows in unitData indexed
 * by unit id minus 1, item records are 17-short rows in itemTable, and animation slots are 14-int
 * rows in animSlots. The 4300 case of initScreen allocates and fills these tables before level
 * code runs, and saveGame writes a fixed-layout byte record from the progress fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Holds only static methods and no fields of its own. All state lives in MainCanvas and in the
 * Sprite and Building objects it holds.
 */
public class GameLogic2 {
    
    
    /**
     * Writes value big-endian into four bytes of MainCanvas.chunkBuffer starting at pos. Example:
     * 0x01020304 at pos 8 stores 1, 2, 3 and 4 at indices 8 to 11. Mixing >> and >>> changes
     * nothing here, because the byte cast keeps only the low 8 bits of each shift.
     */
    public static void putInt(int pos, int value) {
        MainCanvas.chunkBuffer[pos] = (byte)(value >> 24);
        MainCanvas.chunkBuffer[pos + 1] = (byte)(value >>> 16);
        MainCanvas.chunkBuffer[pos + 2] = (byte)(value >>> 8);
        MainCanvas.chunkBuffer[pos + 3] = (byte)value;
    }
    
    /**
     * Copies an imageWidth x imageHeight block, one byte per pixel, from inflateWindow[imageOffset]
     * into outputBuffer[bufferBase + imageOffset], mirrored. Flipping both ways walks backwards from
     * the last byte with no row jump, which is a 180-degree turn.
     */
    public static void copyTileRows(boolean flipX, boolean flipY) {
        // Resets transposed before every mirror copy. loadFrame also resets it right after reading
        // the pixel block.
        MainCanvas.transposed = false;
        int rowStride = 0;
        int destStep = 1;
        // The source is always read forward from imageOffset. Only the destination start, its step
        // and the jump at the end of each row change with the flags.
        int dstPos = MainCanvas.bufferBase + MainCanvas.imageOffset;
        int srcPos = MainCanvas.imageOffset;
        if(flipX) {
            destStep = -1;
            dstPos += MainCanvas.imageWidth - 1;
            if(!flipY) {
                // Horizontal flip only: each row is written right to left, which leaves dstPos one
                // before the row's first byte. Adding 2 * width then lands on the last byte of the
                // next row. Example: width 4 starting at 3 writes 3, 2, 1, 0, ends at -1, and
                // jumps to 7.
                rowStride = MainCanvas.imageWidth * 2;
            }
        }
        if(flipY) {
            dstPos += MainCanvas.imageWidth * (MainCanvas.imageHeight - 1);
            if(!flipX) {
                // Vertical flip only: rows are written left to right, starting from the last row
                // and moving up. After a row, dstPos sits just past it, and subtracting 2 * width
                // reaches the start of the row above. Example: width 4 in a 3-row block starts at
                // 8, ends at 12, and jumps to 4.
                rowStride = -MainCanvas.imageWidth * 2;
            }
        }
        // Writes exactly imageWidth * imageHeight bytes. With both flags set, the step of -1 and
        // the zero row stride walk the whole block backward from its last byte.
        for(int y = 0; y < MainCanvas.imageHeight; y++){
            for(int x = 0; x < MainCanvas.imageWidth; x++){
                MainCanvas.outputBuffer[dstPos] = MainCanvas.inflateWindow[srcPos];
                dstPos += destStep;
                srcPos++;
            }
            dstPos += rowStride;
        }
    }
    
    
    /**
     * Resolves id with orientation 0 through GameUtils.findOrientedImage and returns the height of
     * that entry in MainCanvas.images. A null entry there throws, and loadFrame swallows nothing
     * for this path.
     */
    public static int getImageHeight(int id){
        
        int spriteIndex = GameUtils.findOrientedImage(id, 0);
        return MainCanvas.images[spriteIndex].getHeight();
        
        
    }
    
    
    /**
     * Reads one frame header (width, height, flag byte) into the given slot, then up to 15
     * transformed copies into the following slots. Returns the next free slot. Example: start at
     * 10 with two transform codes fills 10, 11 and 12 and returns 13. Any exception, including
     * running out of stream, is swallowed; the result then counts only the slots completed so far.
     */
    public static int loadFrame(int slot) {
        try {
            // Width and height are unsigned big-endian 16-bit values, so each ranges from 0 to
            // 65535.
            MainCanvas.imageWidth = MainCanvas.dataInput.readUnsignedShort();
            MainCanvas.imageHeight = MainCanvas.dataInput.readUnsignedShort();
            
            MainCanvas.imageFlag = MainCanvas.dataInput.readUnsignedByte();
            
            // Calculate RGB buffer size
            int rgbSize = MainCanvas.imageWidth * MainCanvas.imageHeight;
            // Flag 255 means four bytes per pixel, so the block is four times the pixel count.
            // Example: a 10 x 10 frame reads 100 bytes, or 400 with flag 255.
            if (MainCanvas.imageFlag == 255) {
                rgbSize = rgbSize << 2;
            }
            
            // Places the pixel block so that it ends at index 2002 of outputBuffer. Example: 400
            // bytes start at 1603. A block longer than 2003 bytes gives a negative start and
            // throws into the catch.
            int fillPos = 2000 + 4 - rgbSize - 1;
            GameEngine.readFully(fillPos, rgbSize, MainCanvas.outputBuffer);
            // The base image is always an unrotated copy, so transposed is cleared before it is
            // encoded.
            MainCanvas.transposed = false;
            
            // Copy from outputBuffer to inflateWindow
            for(int k = 0; k < rgbSize; k++){
                // Keeps an untouched copy of the source bytes at the start of inflateWindow. Each
                // transform below rewrites outputBuffer in place, and the mirror copy reads its
                // pixels from inflateWindow.
                MainCanvas.inflateWindow[k] = MainCanvas.outputBuffer[k + fillPos];
            }
            
            // bufferBase tells writePng and the copy routines where the pixel block sits in
            // outputBuffer.
            MainCanvas.bufferBase = fillPos;
            
            GameUtils.writePng(MainCanvas.bufferBase);
            // The base image goes into the given slot. createImage takes pngSize bytes of
            // outputBuffer from index 0, after writePng has run with the block's base.
            MainCanvas.images[slot] = GameLogic3.createImage(MainCanvas.outputBuffer, 0, MainCanvas.pngSize);
            int countByte = MainCanvas.dataInput.readByte();
            // Only the low 4 bits of the count byte give the number of transform codes, from 0 to
            // 15, and the high bits are ignored. Example: 0x23 gives 3 codes.
            int codeCount = countByte & 15;
            if(codeCount > 0){
                // All codes are read from the stream before any transform runs. That way the
                // stream position no longer depends on the encoding work.
                int[] codes = new int[codeCount];
                for(int k = 0; k < codeCount; k++){
                    codes[k] = MainCanvas.dataInput.readByte();
                }
                for(int k = 0; k < codeCount; k++){
                    int code = codes[k];
                    // Restores the first imageOffset bytes. The copy routines rewrite everything
                    // after them. Codes other than 1 to 7 call no copy, so the bytes past
                    // imageOffset stay as the previous transform left them.
                    for(int j = 0; j < MainCanvas.imageOffset; j++){
                        MainCanvas.outputBuffer[j + MainCanvas.bufferBase] = MainCanvas.inflateWindow[j];
                    }
                    // Codes 1, 3, 6 and 7 go to GameLogic.copyRotatedTiles and codes 2, 4 and 5 to
                    // copyTileRows here. Each result is then encoded and stored in the slot after
                    // the current one.
                    switch(code) {
                        case 1 -> GameLogic.copyRotatedTiles(true, false);
                        case 2 -> copyTileRows(true, true);
                        case 4 -> copyTileRows(true, false);
                        case 5 -> copyTileRows(false, true);
                        case 6 -> GameLogic.copyRotatedTiles(false, false);
                        case 7 -> GameLogic.copyRotatedTiles(true, true);
                        case 3 -> GameLogic.copyRotatedTiles(false, true);
                    }
                    GameUtils.writePng(MainCanvas.bufferBase);
                    MainCanvas.images[slot + 1] = GameLogic3.createImage(MainCanvas.outputBuffer, 0, MainCanvas.pngSize);
                    // imageTransforms[base .. base+n-1] receive the codes in order, and the last
                    // generated slot receives 15. With no codes, imageTransforms is not touched.
                    MainCanvas.imageTransforms[slot] = codes[k];
                    slot++;
                }
                MainCanvas.imageTransforms[slot] = 15;
            }

            
        } catch(Exception ex) {
        }
        // Adds one for the slot just filled: the base image when no codes were read, otherwise the
        // last transformed copy.
        return slot + 1;
    }
    
    
     public static void closeStream(){
        
        // A second call does nothing, because dataInput is null after the first. A failure in
        // close is ignored, and the reference is cleared anyway.
        if(MainCanvas.dataInput != null) {
            try {
                 MainCanvas.dataInput.close();
            } catch(Exception ex) {
            }
            MainCanvas.dataInput = null;
        }

        
        
    }
    
    /**
     * Reads len bytes at offset through GameLogic.readBlock and packs each pair into one short.
     * The result is always a freshly created array of len / 2 shorts.
     */
    public static short[] readShortArray(int type, int offset, int len, short[] shortArray){
        
        // Create new short array
        shortArray = new short[len >> 1];
        
        // Read bytes
        byte[] bytes = GameLogic.readBlock(0, offset, len, null);
        
        // Convert bytes to shorts
        int byteIndex = 0;
        while(byteIndex < len) {
            // High byte first, and the 0xFF masks stop sign extension. Example: bytes 0xFF and
            // 0x10 give (255 << 8) + 16 = 65296, which is stored as the short -240.
            shortArray[byteIndex >> 1] = (short)(((bytes[byteIndex] & 0xFF) << 8) + (bytes[byteIndex + 1] & 0xFF));
            byteIndex += 2;
        }
        
        return shortArray;
        
        
    }
    
    
    /**
     * Builds the key "%" + n and splices value in place of that key. Text comes back unchanged
     * when the key is absent. Example: "Score %1" with value "50" and n 1 gives "Score 50".
     */
    public static String replacePlaceholder(String text, String value, int n) {

        String key = "%"+ n;

        int index;

        if((index=text.indexOf(key)) == -1){
            return text;
        }

        // Only the first "%n" is replaced. "%1" also matches the start of "%12".
        return text.substring(0, index) + value + text.substring(index + key.length(), text.length());
        

    }
    
      
    public static void initAll() {
        
        
        GameEngine.clearImageGroup(1);
        GameCore.unloadStrings(2);
        
        
    }
    
    
    /**
     * Ids below 250 index spriteSlots directly. Larger ids wrap into 1..249 by id % 249 + 1.
     * Example: 250 gives 2, 498 gives 1 and 500 gives 3.
     */
    public static int lookupSpriteSlot(int id) {
        
        int index = id;
        if(id >= 250) {
            index = (id % 249) + 1;
        }
        return MainCanvas.spriteSlots[index];
        
    }
    
    public static void setSortDepth(int id, int depth){
        
        // Set the sprite's sort score and re-sort it when the score grew
        Sprite sprite = MainCanvas.sprites[GameCore.safeIndexOf(id)];
        // Only an increase triggers insertSorted. Lowering or keeping the depth stores the value
        // without moving the sprite in the sorted order.
        int raised = depth > sprite.depth ? 1 : 0;
        sprite.depth = depth;

        if(raised != 0) {
             GameLogic3.insertSorted(id);
        }

        
    }
    
    
    public static int getNodeOverride(int id, int query, int[] dir) {
        
        if(id == -1) {
            return -1;
        }
        int subType = Integer.MIN_VALUE;
        int value = Integer.MIN_VALUE;
        if(subType == Integer.MIN_VALUE){
            // Reduces to introShown && inGame. Returns -1 for no id and Integer.MIN_VALUE for
            // no target.
            if(MainCanvas.introShown && (MainCanvas.inGame || !MainCanvas.introShown)){
                value = Integer.MIN_VALUE;
            } else {
                int menuType = 0;
                // The active menu type is menuItems at selectedIndex, or 0 when nothing is
                // selected.
                if(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) {
                    menuType = MainCanvas.menuItems[MainCanvas.selectedIndex];
                }
                // For menu type 9 with query 2, horizontal input on secondaryItem steps
                // selectedStage and claims the node. Any other node in that menu can claim only
                // vertical input, through the icon checks below.
                if(query == 2 && menuType == 9) {
                    if(id == MainCanvas.secondaryItem && dir[0] != 0) {
                        int dx = dir[0] < 0 ? -1 : 1;
                        if(dx > 0) {
                            // Moving right stops at the last level, while moving left stops at 0.
                            MainCanvas.selectedStage = GameEngine.min(MainCanvas.selectedStage + 1, GameCore.getHighestLevelCount(MainCanvas.selectedWorld) - 1);
                        } else{
                            MainCanvas.selectedStage = GameLogic.max(MainCanvas.selectedStage - 1, 0);
                        }
                        value = id;
                    } else {
                        int icon = getSlotValue(id, 1);
                        int dy = dir[1] < 0 ? -1 : 1;
                        // Icon 25 claims downward input (dir[1] > 0), and icons 26 to 30 claim
                        // upward input. Any other icon leaves value at Integer.MIN_VALUE.
                        if(icon == 25 && dir[1] != 0 && dy > 0) {
                            value = id;
                        } else if(icon >= 26 && icon <= 30 && dir[1] != 0 && dy < 0) {
                            value = id;
                        }
                    }
                } else if(query == 2 && dir[1] == 0 && menuType != 9 && menuType != 8 && dir[0] != 0) {
                    value = id;
                }
            }
        }
        
        // value is the id itself when the node handles the input, otherwise Integer.MIN_VALUE.
        return value;
        
    }
    
     public static int getSlotValue(int id,int slot) {

        // Returns 0 when slot is past valueCount or there is no value array.
        if(MainCanvas.sprites[GameCore.safeIndexOf(id)].valueCount > slot){

            if(MainCanvas.sprites[GameCore.safeIndexOf(id)].values != null) {
                return MainCanvas.sprites[GameCore.safeIndexOf(id)].values[slot];
            }
        }
        return 0;

    }
     
     
     /**
      * Drawing starts at sprites[0], the root handed to GameLogic.drawObject.
      */
     public static void drawRootSprite() {
        
        GameLogic.drawObject(MainCanvas.sprites[0]);
        
    }
     
     
     /**
      * Allocates a node under parent through GameCore.allocateNode and sets its rectangle. With
      * customDraw it also sets flag bit 64, on top of whatever flags allocateNode set. Returns the
      * new id, not the Sprite object.
      */
     public static int createSprite(int type, int parent, int x, int y,int width, int height, boolean customDraw){
         

        Sprite sprite = GameCore.allocateNode(type,parent);
        sprite.x= x;
        sprite.y = y;
        sprite.width = width;
        sprite.height = height;
        if(customDraw){
            sprite.flags |= 64;
        }

        return sprite.id;
         
         
     }
     
     
     
     /**
      * Advances the spring motion of one sprite, then recurses into every child, so a call on the
      * root updates the whole tree depth first. Only sprites with a state array move; the others
      * are just walked through. Positions are held with 8 fraction bits. state[2] and state[3]
      * keep last frame's position, so velocity is the difference between the two.
      */
     public static void updateSprite(Sprite sprite){
         
         if(sprite.state != null){

             int posX = sprite.state[0];
             int posY = sprite.state[1];
             int pointerX = sprite.state[6];
             int pointerY = sprite.state[7];
             int pointerStartX = sprite.state[4];
             int pointerStartY = sprite.state[5];
             int minX = sprite.state[9];
             int maxX = sprite.state[8];
             int minY = sprite.state[11];
             int maxY = sprite.state[10];
             int prevX = sprite.state[2];
             int prevY = sprite.state[3];
             int targetX = sprite.state[28];
             int targetY = sprite.state[29];
             int springX = sprite.state[12];
             int springY = sprite.state[13];
             int clampWeightX = sprite.state[14];
             int clampWeightY = sprite.state[15];
             int dragX = sprite.state[16];
             int dragY = sprite.state[17];
             int damping = sprite.state[18];
             int snapWeightX = sprite.state[22];
             int snapWeightY = sprite.state[23];
             int snapIndex = sprite.state[27];
             // Anchors are stored in whole pixels and shifted onto the same fixed-point scale as
             // positions.
             int anchorX = sprite.state[30] << 8;
             int anchorY = sprite.state[31] << 8;
             int clampYEnabled = (sprite.flags & 512) != 0 ? 1 : 0;
             int clampXEnabled = (sprite.flags & 256) != 0 ? 1 : 0;
             int startX = posX;
             int startY = posY;
             // Pointer travel since the drag began. It drives the spring force, weighted by
             // springX and springY.
             int moveX = pointerX - pointerStartX;
             int moveY = pointerY - pointerStartY;
             // Clamp offsets come from GameLogic and GameUtils helpers. Each is zeroed below
             // unless its flag bit is set: 256 for x, 512 for y.
             int clampX = GameLogic.getClampOffset(sprite, posX);
             int clampY = GameUtils.clampToBounds(sprite, posY);
             if(clampYEnabled == 0){
                 clampY = 0;
             }
             if(clampXEnabled == 0){
                 clampX = 0;
             }
             int velX = posX - prevX;
             int velY = posY - prevY;
             // Each force is a weight times a distance. The sum is shifted right by 8 further
             // down, so a weight of 256 passes a distance through unchanged.
             long forceClampY = clampWeightY * clampY;
             long forceMoveY = springY * moveY;
             long forceClampX = clampWeightX * clampX;
             long forceMoveX = springX * moveX;
             int snapMode;
             int hasSnap = (snapMode = sprite.state[21]) != 0 ? 1 : 0;
             int snapX = 0;
             int snapY = 0;
             if(hasSnap != 0){
                 int gridY = sprite.state[26];
                 int gridX = sprite.state[25];
                 // Speed after one more frame of drag, keeping the sign of the velocity. Example:
                 // velX 1000 and dragX 100 give 900.
                 long overshootX = velX - (long)(velX == 0 ? 0 : velX < 0 ? -1 : 1) * dragX;
                 long overshootY = velY - (long)(velY == 0 ? 0 : velY < 0 ? -1 : 1) * dragY;
                 // Each axis keeps 8 fraction bits (256 = one pixel). bendX is the distance the
                 // current velocity still travels if it loses dragX every frame, about (v -
                 // drag)^2 / drag / 2; dragX must be nonzero whenever a snap mode is set.
                 long bendX = (velX == 0 ? 0 : velX < 0 ? -1 : 1) * (overshootX * overshootX / dragX) >> 1;
                 long bendY = (velY == 0 ? 0 : velY < 0 ? -1 : 1) * (overshootY * overshootY / dragY) >> 1;
                 // Example for x: velX 1000 and dragX 100 give an overshoot of 900 and a bend of
                 // 900 * 900 / 100 / 2 = 4050, about 15.8 pixels.
                 int pullX = 0;
                 int pullY = 0;
                 // The pull points back toward the anchor by state[32] pixels on x or state[33] on
                 // y, and stays 0 when the position equals the anchor. Example: posX above anchorX
                 // with state[32] = 2 gives pullX -512.
                 if(posX - anchorX > 0){
                     pullX = -sprite.state[32] << 8;
                 }
                 if(posX - anchorX < 0){
                     pullX = sprite.state[32] << 8;
                 }
                 if(posY - anchorY > 0){
                     pullY = -sprite.state[33] << 8;
                 }
                 if(posY - anchorY < 0){
                     pullY = sprite.state[33] << 8;
                 }
                 // Mode 1 snaps to a child. The first lookup shifts the grid point back by the
                 // predicted travel and the second does not. A child is chosen only when both
                 // lookups find the same one.
                 if(snapMode == 1){
                     int queryX = (gridX << 8) - (int)bendX;
                     int queryY = (gridY << 8) - (int)bendY;
                     int alignFlags = sprite.state[24];
                     int hit = GameUtils.findClosestChild(sprite.id, pullX + queryX >> 8, pullY + queryY >> 8, alignFlags);
                     int restingHit = GameUtils.findClosestChild(sprite.id, (pullX >> 8) + gridX, (pullY >> 8) + gridY, alignFlags);
                     if(hit != -1 && restingHit != -1 && hit == restingHit) {
                         Sprite child = MainCanvas.sprites[GameCore.safeIndexOf(hit)];
                         // A newly chosen child is reported once: its id goes to indexed value 0,
                         // the sprite gets actor flag 65536, and state[27] remembers the id, so
                         // later frames skip this block.
                         if(snapIndex != restingHit) {
                             GameUtils.setIndexedValue(0, hit);
                             sprite.state[27] = hit;
                             GameEngine.setActorFlags(sprite.id, 65536);
                             snapIndex = restingHit;
                         }
                         // Snap offsets are only produced while level is 0 or 1. In other phases
                         // the sprite keeps its momentum.
                         if(sprite.level == 0 || sprite.level == 1) {
                             // Start from the child's position offset by the sprite's own pixel
                             // position. alignFlags bits 1 and 8 move the reference point to the
                             // horizontal centre or the right edge, and bits 2 and 32 move it to
                             // the vertical centre or the bottom.
                             int childX = child.x + (posX >> 8);
                             int childY = child.y + (posY >> 8);
                             if((alignFlags & 1) != 0) {
                                 childX += child.width >> 1;
                             }
                             if((alignFlags & 8) != 0) {
                                 childX += child.width;
                             }
                             if((alignFlags & 2) != 0) {
                                 childY += child.height >> 1;
                             }
                             if((alignFlags & 32) != 0) {
                                 childY += child.height;
                             }
                             // The snap offset is the gap from that reference point to the grid
                             // point, back in fixed point. Example: gridX 50 and childX 40 give
                             // snapX 2560.
                             snapX = gridX - childX << 8;
                             snapY = gridY - childY << 8;
                         }
                     }
                 }
                 if(snapMode == 2 || snapMode == 3){
                     // In modes 2 and 3, state[24] is the rounding step applied to the fixed-point
                     // position instead of a set of align flags.
                     int step = sprite.state[24];
                     if(snapMode == 2) {
                         // Mode 2 snaps x to a multiple of step, clamped to the pixel range
                         // minX..maxX (state[9] and state[8]).
                         int snapped = GameUtils.roundToMultiple(-pullX + posX, step);
                         int snappedRest = GameUtils.roundToMultiple(-pullX + posX, step);
                         if(snapped >> 8 < minX)
                             snapped = minX << 8;
                         if(snappedRest >> 8 < minX)
                             snappedRest = minX << 8;
                         if(snapped >> 8 > maxX)
                             snapped = maxX << 8;
                         if(snappedRest >> 8 > maxX)
                             snappedRest = maxX << 8;
                         // snapIndex holds the rounded pixel of the snapped x. When it changes,
                         // the step number (snapped + step / 2) / step is published and flag 65536
                         // is raised. Example: snapped 2560 with step 512 publishes 5 and stores
                         // index 10.
                         if(snapIndex != snapped + 128 >> 8) {
                             GameUtils.setIndexedValue(0, (snapped + step / 2) / step);
                             GameEngine.setActorFlags(sprite.id, 65536);
                             snapIndex = snapped + 128 >> 8;
                         }
                         if(snapped == snappedRest && (sprite.level == 0 || sprite.level == 1))
                             snapX = snapped - posX;
                     }
                     if(snapMode == 3) {
                         // Mode 3 does the same on y, but the first rounding includes the
                         // predicted travel bendY. So snapY is applied only when the predicted and
                         // the current rounding agree.
                         int snapped = GameUtils.roundToMultiple(-pullY + posY + (int)bendY, step);
                         int snappedRest = GameUtils.roundToMultiple(-pullY + posY, step);
                         if(snapped >> 8 < minY)
                             snapped = minY << 8;
                         if(snappedRest >> 8 < minY)
                             snappedRest = minY << 8;
                         if(snapped >> 8 > maxY)
                             snapped = maxY << 8;
                         if(snappedRest >> 8 > maxY)
                             snappedRest = maxY << 8;
                         if(snapIndex != snapped >> 8) {
                             // Here the published value is snapped / step, without half-step
                             // rounding, and snapIndex is snapped >> 8. Example: snapped 2560 with
                             // step 512 publishes 5 and stores 10.
                             GameUtils.setIndexedValue(0, snapped / step);
                             GameEngine.setActorFlags(sprite.id, 65536);
                             snapIndex = snapped >> 8;
                         }
                         if(snapped == snappedRest && (sprite.level == 0 || sprite.level == 1))
                             snapY = snapped - posY;
                     }
                 }
             }
             int towardX = 0;
             int towardY = 0;
             // A pending target (not Integer.MIN_VALUE) pulls the sprite toward itself. Once
             // targetX - posX falls in 0..255, the target is cleared, though towardX still holds
             // that remainder for this frame. A negative difference of any size shifts to -1 and
             // keeps the target.
             if(targetX != Integer.MIN_VALUE && (towardX = targetX - posX) >> 8 == 0)
                 sprite.state[28] = Integer.MIN_VALUE;
             if(targetY != Integer.MIN_VALUE && (towardY = targetY - posY) >> 8 == 0)
                 sprite.state[29] = Integer.MIN_VALUE;
             // A live target overrides snapping on that axis.
             if(towardX != 0)
                 snapX = 0;
             if(towardY != 0)
                 snapY = 0;
             
             long forceSnapX = snapWeightX * snapX;
             long forceSnapY = snapWeightY * snapY;
             long forceTargetX = snapWeightX * towardX;
             long forceTargetY = snapWeightY * towardY;
             // The total force, scaled back by 8 bits, becomes the acceleration. It is then capped
             // at 35 times state[19] or state[20]. Example: state[19] = 4 limits stepX to ±140.
             int accelX = (int)(forceMoveX + forceClampX + forceSnapX + forceTargetX >> 8);
             int accelY = (int)(forceMoveY + forceClampY + forceSnapY + forceTargetY >> 8);
             int maxSpeedX = 35 * sprite.state[19];
             int maxSpeedY = 35 * sprite.state[20];
             int stepX = accelX < -maxSpeedX ? -maxSpeedX : accelX > maxSpeedX ? maxSpeedX : accelX;
             int stepY = accelY < -maxSpeedY ? -maxSpeedY : accelY > maxSpeedY ? maxSpeedY : accelY;
             int nextVelX = velX + stepX;
             int nextVelY = velY + stepY;
             int frictionX = dragX;
             int frictionY = dragY;
             // While the sprite is clamped or being dragged on an axis, friction on that axis is
             // drag times damping; otherwise it is plain drag.
             if(clampX != 0 || moveX != 0)
                 frictionX = dragX * damping;
             if(clampY != 0 || moveY != 0)
                 frictionY = dragY * damping;
             int decelX = frictionX * -(nextVelX == 0 ? 0 : nextVelX < 0 ? -1 : 1);
             int decelY = frictionY * -(nextVelY == 0 ? 0 : nextVelY < 0 ? -1 : 1);
             // Friction may stop the motion but never reverse it: when it exceeds the speed, it is
             // cut to exactly cancel it. Example: nextVelX 30 with friction 50 gives decelX -30
             // and restVelX 0.
             if((decelX < 0 ? -decelX : decelX) > (nextVelX < 0 ? -nextVelX : nextVelX))
                 decelX = -nextVelX;
             if((decelY < 0 ? -decelY : decelY) > (nextVelY < 0 ? -nextVelY : nextVelY))
                 decelY = -nextVelY;
             int restVelX = nextVelX + decelX;
             int restVelY = nextVelY + decelY;
             // Scale the vertical motion down when it would overshoot the equilibrium point
             int limitY = (int)((forceTargetY + forceSnapY + forceClampY + forceMoveY)
                     / ((clampY != 0 ? clampWeightY : 0) + springY + (snapY != 0 ? snapWeightY : 0) + (towardY != 0 ? snapWeightY : 0)));
             int spanY;
             if(stepY != 0
                     && (restVelY + (stepY >> 1) == 0 ? 0 : restVelY + (stepY >> 1) < 0 ? -1 : 1) == (limitY == 0 ? 0 : limitY < 0 ? -1 : 1)
                     && (limitY < 0 ? -limitY : limitY) < (restVelY + (stepY >> 1) < 0 ? -(restVelY + (stepY >> 1)) : restVelY + (stepY >> 1))
                     && (spanY = restVelY + (stepY >> 1) < 0 ? -(restVelY + (stepY >> 1)) : restVelY + (stepY >> 1)) > 0) {
                 // When the half-step move would carry past limitY in the same direction, both
                 // step and velocity are scaled by |limitY| / span and halved. Example: limitY
                 // 100, stepY 40 and restVelY 180 give span 200, then stepY 9 and restVelY 44
                 // after the 8-bit truncations.
                 stepY = (int)(((long)(int)((long)(limitY < 0 ? -limitY : limitY) * stepY >> 8) << 8) / spanY) >> 1;
                 restVelY = (int)(((long)(int)((long)(limitY < 0 ? -limitY : limitY) * restVelY >> 8) << 8) / spanY) >> 1;
             }
             // Same for the horizontal motion
             int limitX = (int)((forceTargetX + forceSnapX + forceClampX + forceMoveX)
                     / ((clampX != 0 ? clampWeightX : 0) + springX + (snapX != 0 ? snapWeightX : 0) + (towardX != 0 ? snapWeightX : 0)));
             int spanX;
             if(stepX != 0
                     && (restVelX + (stepX >> 1) == 0 ? 0 : restVelX + (stepX >> 1) < 0 ? -1 : 1) == (limitX == 0 ? 0 : limitX < 0 ? -1 : 1)
                     && (limitX < 0 ? -limitX : limitX) < (restVelX + (stepX >> 1) < 0 ? -(restVelX + (stepX >> 1)) : restVelX + (stepX >> 1))
                     && (spanX = restVelX + (stepX >> 1) < 0 ? -(restVelX + (stepX >> 1)) : restVelX + (stepX >> 1)) > 0) {
                 // The checks require a nonzero step and matching signs, so motion away from
                 // limitX is left unscaled.
                 stepX = (int)(((long)(int)((long)(limitX < 0 ? -limitX : limitX) * stepX >> 8) << 8) / spanX) >> 1;
                 restVelX = (int)(((long)(int)((long)(limitX < 0 ? -limitX : limitX) * restVelX >> 8) << 8) / spanX) >> 1;
             }
             // Velocity is capped again at the same limit as the acceleration, then half the step
             // is added as a midpoint update. Example: clampedX 100 and stepX 20 move x by 110
             // units.
             int clampedX = restVelX < -maxSpeedX ? -maxSpeedX : restVelX > maxSpeedX ? maxSpeedX : restVelX;
             int clampedY = restVelY < -maxSpeedY ? -maxSpeedY : restVelY > maxSpeedY ? maxSpeedY : restVelY;

             int deltaX = clampedX + (stepX >> 1);
             int deltaY = clampedY + (stepY >> 1);

             // state[34]/[35] keep the displacement applied this frame. getStepY reads
             // state[35] back.
             sprite.state[34] = deltaX;
             sprite.state[35] = deltaY;

             int newX = posX + deltaX;
             int newY = posY + deltaY;

             // The position from the start of this frame becomes next frame's previous position,
             // which is how velocity carries over from frame to frame.
             sprite.state[2] = startX;
             sprite.state[3] = startY;
             sprite.state[6] = pointerX;
             sprite.state[7] = pointerY;
             sprite.state[0] = newX;
             sprite.state[1] = newY;
             sprite.state[27] = snapIndex;
         }
         // Children are processed in childIds order, after this sprite's new state has been
         // stored.
         for(int i = 0; i < sprite.childCount; i++) {
             int childId = sprite.childIds[i];
             updateSprite(MainCanvas.sprites[GameCore.safeIndexOf(childId)]);
         }
         
     }
     
     
     public static int getStepY(int id){
         
        // Units are 1/256 pixel, as in updateSprite. A sprite without a state array throws here.
        return MainCanvas.sprites[GameCore.safeIndexOf(id)].state[35];
         
     }
     
     
     public static void scrollBy(int delta){

            // Moves slideBase by delta and zeroes slideVelocity, so a manual scroll cancels any
            // slide velocity still in progress.
            MainCanvas.slideBase += delta;
            MainCanvas.slideVelocity = 0;
         
     }
     
     public static int indexOfChar(int font, char c) {
            // headerData[font] and headerData[font+1] are the start and end offsets of the font's
            // characters, which begin at headerData[4 + start]. The indices reduce to font and font+1.
            // Bytes are signed, so values above 127 never equal a char.
            for(int j = 0; j < MainCanvas.headerData[3 + (font + 1 - 3)] - MainCanvas.headerData[3 + (font - 3)]; j++){
                if(MainCanvas.headerData[4 + (MainCanvas.headerData[3 + (font - 3)] + j)] == c){
                    return j;
                }
            }
            // A character that is not found maps to index 0, the same as the font's first
            // character, so the two cases look alike to the caller.
            return 0;
    }
     
     
     
     /**
      * Limits value to 0..8. Example: -3 gives 0, 5 gives 5 and 12 gives 8.
      */
     public static int clampPage (int value,int min, int max) {
        
        int clamped;
        if (value <= 0) {
            clamped = 0;
        } else if (value >= 8) {
            clamped = 8;
        } else {
            clamped = value;
        }
        return clamped;
        
    }
     
     
     /**
      * Stores the low 16 bits of value in every element. Example: 65535 and -1 both fill the array
      * with -1.
      */
     public static void fillShorts(short[] array, int value){

        int  k = 0;
        int  len = array.length;
        for(k = 0; k < len; k++){
            array[k] = (short)value;
        }
         
         
     }
     
     
    /**
     * Clears the 128 x 160 screen to black and, during a transition, advances the message queue by
     * the frame time capped at 400. It then draws the sprite tree and overlays the text box and
     * scroll arrows for screen 4 and for menu kinds 1 and 4. Later draws cover earlier ones, so
     * this order decides what shows on top.
     */
    public static void renderScreen(int screenType) {
        
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.fillRect(0, 0, 128, 160);
        if(MainCanvas.transition) {
            GameCore.updateMessageQueue(400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta);
        }
        drawRootSprite();
        if(screenType == 4){
            // scrollPos keeps 10 fraction bits, so >> 10 gives the text's pixel offset.
            GameLogic3.drawTextBox(MainCanvas.boxFont, MainCanvas.boxTextX, MainCanvas.boxTextY, MainCanvas.scrollPos >> 10);
            // First flag: the text has scrolled past its top. Second flag: scrollPos is still
            // below the last stop, lineTops[scrollStopCount - 1], shifted onto the same 10-bit
            // scale. With no stops, the second flag is false.
            GameScreen.drawScrollArrows(MainCanvas.scrollPos > 0, MainCanvas.scrollStopCount > 0 && MainCanvas.scrollPos < (MainCanvas.lineTops[MainCanvas.scrollStopCount - 1] << 10));
        }
        if(GameScreen.getMenuKind(screenType) == 1 || GameScreen.getMenuKind(screenType) == 4){
            int menuType = 0;
            if(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) {
                menuType = MainCanvas.menuItems[MainCanvas.selectedIndex];
            }
            // With a menu active, the title string is drawn centred at x 64, with its bottom
            // placed an eighth of the font height above titleBaseY.
            if(!GameLogic3.isNone(menuType)){
                String s = MainCanvas.strings[MainCanvas.stringIndex];
                GameUtils.measureText(0, s);
                int fontHeight = GameLogic3.getFontHeight(0);
                int textY = MainCanvas.titleBaseY - (fontHeight >> 3);
                MainCanvas.graphics.setColor(0xffffff);
                GameLogic3.drawTextBox(MainCanvas.boxFont, MainCanvas.boxTextX, MainCanvas.boxTextY, MainCanvas.scrollPos >> 10);
                MainCanvas.graphics.setColor(0xffa913);
                GameCore.drawText(0, s, 64, textY, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                MainCanvas.graphics.setColor(0xffffff);
                GameLogic3.drawTextBox(MainCanvas.boxFont, MainCanvas.boxTextX, MainCanvas.boxTextY, MainCanvas.scrollPos >> 10);
            }
            GameScreen.drawScrollArrows(MainCanvas.scrollPos > 0, MainCanvas.scrollStopCount > 0 && MainCanvas.scrollPos < (MainCanvas.lineTops[MainCanvas.scrollStopCount - 1] << 10));
        }
        
        
    }
    
    
    public static void setSavedSelection(int choice) {
        
        int subType = 0;
        // When no menu is active subType stays 0, so auxBn receives the choice.
        if(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) {
            subType = MainCanvas.menuItems[MainCanvas.selectedIndex];
        }
        // During a transition nothing is stored, not even menuPositions.
        if(MainCanvas.transition) {
            return;
        }
        // menuPositions is written for any non-negative selectedIndex, even when hasSelection is
        // false.
        if(MainCanvas.selectedIndex >= 0) {
            MainCanvas.menuPositions[MainCanvas.selectedIndex] = choice;
        }
        // Menu types 0, 1, 2, 9 and 6 each keep their own choice field. Any other type updates
        // only menuPositions.
        switch(subType)
        {
        default:
            break;

        case 0:
            MainCanvas.auxBn = choice;
            break;

        case 1:
            MainCanvas.auxBp = choice;
            break;

        case 2:
            MainCanvas.auxBo = choice;
            break;

        case 9:
            MainCanvas.auxBq = choice;
            break;

        case 6:
            MainCanvas.auxBr = choice;
            break;
        }
    
    }
    
    
    /**
     * Draws a menu item either as an icon sprite or as centred text. The icon comes from slot
     * value 1, and an item at level 2 uses the next sprite index, so icon 40 draws 41. Items
     * without an icon (-1) draw their actor name, replaced by string 24 or 48 for statusLabel in
     * menu types 10 and 9.
     */
    public static void drawCenteredItem(int itemId, int x, int y, int w, int h) {
        
        int menuType = 0;
        if(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) {
            menuType = MainCanvas.menuItems[MainCanvas.selectedIndex];
        }
        int activeType = 0;
        if(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) {
            activeType = MainCanvas.menuItems[MainCanvas.selectedIndex];
        }
        // Type 11 draws nothing while the head message of a non-empty queue is animating.
        if(activeType == 11 && MainCanvas.queueHead != MainCanvas.queueTail && MainCanvas.messageQueue[MainCanvas.queueHead].animMode > 0) {
            return;
        }
        int level = GameCore.getLevel(itemId);
        int icon = getSlotValue(itemId, 1);
        if(icon != -1){
            if(level == 2) {
                icon++;
            }
            GameScreen.drawOrientedSprite(icon, x, y, Graphics.TOP | Graphics.LEFT, 0);
        } else {
            String s = GameEngine.getActorName(itemId);
            if(itemId == MainCanvas.statusLabel){
                if(menuType == 10){
                    s = MainCanvas.strings[24];
                }
                if(menuType == 9 && GameCore.getLevel(MainCanvas.secondaryItem) == 1){
                    s = MainCanvas.strings[48];
                }
            }
            int labelType = 0;
            if(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0) {
                labelType = MainCanvas.menuItems[MainCanvas.selectedIndex];
            }
            if(!GameLogic3.isNone(labelType)){
                GameScreen.drawItemLabel(itemId, 0);
            }
            MainCanvas.graphics.setColor(0xffffff);
            int textW = GameUtils.measureText(0,s);
            int textH = GameLogic3.getFontHeight(0);
            // Centring uses x + (w - textW) / 2. Example: w 60 and textW 40 at x 10 give 20.
            GameCore.drawText(0, s,  x + (w - textW >> 1),y + (h - textH >> 1), Graphics.TOP | Graphics.LEFT);
        }
        
        
    }
    
    
    public static void resetIfStopped() {
        
        // At boot stage 0 this reloads save data and module group 1 before clearing the pending
        // action. Any other stage only sets pendingAction to -1.
        if(MainCanvas.bootStage == 0) {
            GameLogic.loadSaveData();
            GameEngine.loadModules(1);
        }
        MainCanvas.pendingAction = -1;

     
    }
    
    /**
     * Layout: magic int, 150 levelRecords ints, 57 zero ints, difficulty int, tutorialEnabled (1 byte),
     * selectedStage and selectedWorld ints, 42 unlock bytes, 9 option bytes. That is 896 bytes, and any
     * reader must follow the same order. On an exception nothing is stored.
     */
    public static void saveGame() {
        
          try {
            // A fresh stream is made on each call, and both fields are cleared after use, so no
            // buffer stays referenced.
            MainCanvas.byteOutput = new ByteArrayOutputStream();
            MainCanvas.dataOutput = new DataOutputStream(MainCanvas.byteOutput);
            MainCanvas.dataOutput.writeInt(4729345); // Magic number
            for(int k = 0; k < 150; k++) {
                MainCanvas.dataOutput.writeInt(MainCanvas.levelRecords[k]);
            }
            // The zero ints are written in runs of 1, 3, 3 and 50, adding up to 57, and they hold
            // their place in the layout.
            MainCanvas.dataOutput.writeInt(0);
            for(int k = 0; k < 3; k++) {
                MainCanvas.dataOutput.writeInt(0);
            }
            MainCanvas.dataOutput.writeInt(0);
            MainCanvas.dataOutput.writeInt(0);
            MainCanvas.dataOutput.writeInt(0);
            for(int k = 0; k < 50; k++) {
                MainCanvas.dataOutput.writeInt(0);
            }
            MainCanvas.dataOutput.writeInt(MainCanvas.difficulty);
            // writeBoolean writes a single byte, 1 or 0.
            MainCanvas.dataOutput.writeBoolean(MainCanvas.tutorialEnabled);
            MainCanvas.dataOutput.writeInt(MainCanvas.selectedStage);
            MainCanvas.dataOutput.writeInt(MainCanvas.selectedWorld);
            for(int k = 0; k < 42; k++) {
                MainCanvas.dataOutput.writeByte(MainCanvas.hintStates[k]);
            }
            for(int k = 0; k < 9; k++) {
                MainCanvas.dataOutput.writeByte(MainCanvas.optionBytes[k]);
            }
            byte[] data = MainCanvas.byteOutput.toByteArray();
            MainCanvas.byteOutput = null;
            MainCanvas.dataOutput = null;
            // An exception anywhere above skips this call, so a failed write never replaces the
            // stored record.
            GameLogic3.saveRecord("Delicious", data);
        }
        catch(Exception exception) {
        }
        
    }
    
    public static int getSavedValue(int world, int stage, int field){
        
        // Three values per (world, stage), 10 stages per world. Example: world 2, stage 4, field 1
        // gives (24)*3 + 1 = 73. The 150 saved entries cover worlds 0 to 4.
        return MainCanvas.levelRecords[(world * 10 + stage) * 3 + field];
        
    }
    
    
    
    /**
     * Only screen 4300 has setup here. It saves progress, then allocates and fills every level
     * table before GameEngine.loadLevel runs. The method returns at once while introShown is set
     * and inGame is not. For any screen that passes, initState runs first and clearFlags runs
     * last.
     */
    public static void initScreen(int screen) {
        if(!MainCanvas.inGame && MainCanvas.introShown) {
            return;
        }
        GameLogic3.initState();
        switch(screen) {
            case 4300:{

                MainCanvas.winFlag = false;
                int triple = 0;
                saveGame();
                GameCore.saveOptions();
                MainCanvas.packedExtents = new int[9];
                // Three packed entries of 3 ints each. The middle one (triple 1) gets 64 and 256,
                // the others 32 and 128, packed as x << 16 | y into the entry's third int.
                // Example: 32 and 128 pack to 0x00200080.
                for(int k = 0; k < 9; k += 3){
                    int x = 32;
                    int y = 128;
                    if(triple == 1) {
                        x = 64;
                        y = 256;
                    }
                    triple++;
                    MainCanvas.packedExtents[k + 2] = (x << 16) & 0xffff0000 | y & 0xffff;
                    MainCanvas.packedExtents[k + 1] = 0;
                }
                // blockedCells and closedCells have 315 cells each. unitPaths holds 30 units of 60
                // entries of 3 shorts (5400), all starting at -1, which is the same layout
                // clearTable resets.
                MainCanvas.blockedCells = new byte[315];
                MainCanvas.closedCells = new byte[315];
                MainCanvas.pathNodes = new short[15120];
                MainCanvas.unitPaths = new short[5400];
                fillShorts(MainCanvas.unitPaths, -1);
                
                
                GameEngine.unloadModules(4);
                
                
                // chosenMode packs the chosen difficulty with the scene variant, modeVariant is reduced to 0 or 1, and
                // difficulty is half the full value, so the level is played on the chosen difficulty. Example: 3 gives variant 1, difficulty 1 and
                // flag 1 << 6 = 64.
                MainCanvas.chosenMode = MainCanvas.difficulty * 2 + MainCanvas.modeVariant;
                MainCanvas.modeVariant %= 2;
                MainCanvas.difficulty = MainCanvas.chosenMode / 2;
                
                
                // Loads module group 32 or 64 according to modeVariant, followed by groups 8 and
                // 16.
                GameEngine.loadModules(1 << (5 + MainCanvas.modeVariant));
                GameEngine.loadModules(8);
                GameEngine.loadModules(16);
                MainCanvas.selectionFirst = -1;
                MainCanvas.selectionSecond = -1;
                MainCanvas.selectionThird = -1;
                MainCanvas.customerUnits = new int[25];
                MainCanvas.queuedIds = new int[7];
                for(int k = 0; k < 7; k++)
                    MainCanvas.queuedIds[k] = -1;

                MainCanvas.petTimer = 0;
                MainCanvas.unitCountsByType = new int[5];
                MainCanvas.totalUnits = 0;
                MainCanvas.scriptData = GameLogic3.readIntArray(0, 750, 1152, null);
                MainCanvas.scriptOffsets = new int[36];
                int[] fillTarget = MainCanvas.scriptOffsets;
                int fillLength = fillTarget.length;
                for(int c = 0; c < fillLength; c++) {
                    fillTarget[c] = -1;
                }
                // Index each script block: id, then entries of 8 values ended by -1
                for(int pos = 0; pos < MainCanvas.scriptData.length;){
                    // scriptOffsets[id] points at the first value of the block's first entry, and
                    // ids must be below 36 to fit the table. Example: the sequence 5, then eight
                    // values, then -1 sets scriptOffsets[5] to 1 and resumes at index 10.
                    int scriptId = MainCanvas.scriptData[pos++];
                    MainCanvas.scriptOffsets[scriptId] = pos;
                    for(int entry = MainCanvas.scriptData[pos++]; entry != -1; entry = MainCanvas.scriptData[pos++]){
                        pos += 7;
                    }
                }
                
                
                // Fixed offsets and byte lengths into the data read by GameLogic.readBlock.
                // routeTable gets 364 / 2 = 182 shorts.
                MainCanvas.routeTable = readShortArray(0, 1902, 364, null);
                MainCanvas.priceTable = GameLogic3.readIntArray(0, 7256, 84, null);
                MainCanvas.scriptedItems = new int[6];
                MainCanvas.lastEventTime = -200;
                MainCanvas.eventCounter = 0;
                MainCanvas.servedCount = 0;
                MainCanvas.lostCount = 0;
                MainCanvas.pressTimer = 0;
                MainCanvas.orderQueue = new int[7];
                MainCanvas.inventoryOpen = false;
                MainCanvas.highlightId = -1;
                MainCanvas.highlightTimer = 0;
                MainCanvas.highlightStep = 0;
                MainCanvas.lockedFlag = false;
                MainCanvas.animSlots = new int[280];
                GameUtils.fillArray(MainCanvas.animSlots, 0);
                MainCanvas.recordedEntries = new int[180];
                MainCanvas.recordedCounts = new short[3];
                int k = 0;
                for(int len = MainCanvas.recordedCounts.length; k < len; k++){
                    MainCanvas.recordedCounts[k] = 0;
                }
                MainCanvas.unitData = new int[750];
                MainCanvas.waitingIds = new int[60];
                MainCanvas.scratchShorts = new short[250];
                // layoutTable gets 276 bytes, which is 138 shorts.
                MainCanvas.layoutTable = readShortArray(0, 6980, 276, null);
                for(int n = 0; n < 60; n++)
                    MainCanvas.waitingIds[n] = -1;

                MainCanvas.tableSlots = new int[6];
                MainCanvas.seatIds = new int[12];
                 fillTarget = MainCanvas.seatIds;
                 fillLength = fillTarget.length;
                for(int c = 0; c < fillLength; c++) {
                    fillTarget[c] = -1;
                }
                MainCanvas.floatingTexts = new int[80];
                for(int n = 0; n < 80; n++)
                    MainCanvas.floatingTexts[n] = 0;

                MainCanvas.bonusCounter = 0;
                MainCanvas.activeUnitCount = 0;
                MainCanvas.coinFlag = false;
                MainCanvas.timerPanelX = 35;
                MainCanvas.timerPanelY = 38;
                MainCanvas.timerPanelMode = 0;
                MainCanvas.orderActive = false;
                MainCanvas.moveFlag = false;
                MainCanvas.orderItems = new int[6];
                MainCanvas.stationStates = new int[6];
                MainCanvas.comboStack = new int[6];
                MainCanvas.recipeTable = GameLogic3.readIntArray(0, 6652, 328, null);
                MainCanvas.comboStackTop = -1;
                MainCanvas.hotspotRects = new int[12];
                MainCanvas.comboCount = 0;
                MainCanvas.comboTimer = 0;
                MainCanvas.groupCounter = 1;
                MainCanvas.scoreFlag = false;
                MainCanvas.shopFlag = false;
                MainCanvas.streakValue = 0;
                MainCanvas.streakTimer = 0;
                MainCanvas.timeUp = false;
                MainCanvas.hasPartner = false;
                MainCanvas.levelEnding = false;
                MainCanvas.exitStarted = false;
                MainCanvas.resultsPending = false;
                MainCanvas.levelEndPending = false;
                MainCanvas.levelStarted = false;
                GameUtils.resetSlots();
                MainCanvas.focusedUnit = -1;
                MainCanvas.score = 0;
                MainCanvas.idleTicks = 0;
                MainCanvas.exitWalking = false;
                GameScreen.layoutScrollingText(0, "null", 0, 0, 1, 1, 0, 0, 15, true);
                GameScreen.setInputMode(0, true);
                MainCanvas.visibleFlag = false;
                // 4386 bytes give 2193 shorts, which is 129 rows of 17.
                MainCanvas.itemTable = readShortArray(0, 2266, 4386, null);
                MainCanvas.itemCount = MainCanvas.itemTable.length / 17;
                MainCanvas.availableItemCount = 0;
                for(int n = 0; n < MainCanvas.itemCount; n++){
                    // availableItemCount counts the rows whose field 14 is 1.
                    if(isAvailable(n)){
                        MainCanvas.availableItemCount++;
                    }
                    // Fields 12 and 13 are scaled by 181 / 512, about 0.354. Example: 100 becomes
                    // 35. The table is re-read just above, so each setup scales the raw values
                    // only once.
                    MainCanvas.itemTable[n * 17 + 12] = (short)((MainCanvas.itemTable[n * 17 + 12] * 181) >> 9);
                    MainCanvas.itemTable[n * 17 + 13] = (short)((MainCanvas.itemTable[n * 17 + 13] * 181) >> 9);
                }

                MainCanvas.pairValues = new int[2];
                fillTarget = MainCanvas.pairValues;
                fillLength = fillTarget.length;
                for(int c = 0; c < fillLength; c++) {
                    fillTarget[c] = 0;
                }
                MainCanvas.specialTarget = -1;
                MainCanvas.specialTimer = 0;
                MainCanvas.specialCharges = 4;
                MainCanvas.specialActive = false;
                MainCanvas.specialTime = 0;
                MainCanvas.speedFactor = 1;
                MainCanvas.speedOffset = 0;
                MainCanvas.tipFactor = 1;
                MainCanvas.tipOffset = 0;
                MainCanvas.boostTime = 4000;
                GameEngine.loadLevel();
                MainCanvas.eventLog = new int[100];
                MainCanvas.eventLogCount = 0;
                // The cursor starts at startCursorX, startCursorY, read after loadLevel has run,
                // and is packed as x << 16 | y. updateLayout unpacks x with >> 16 and y with a
                // short cast.
                MainCanvas.cursorPacked = (MainCanvas.startCursorX << 16) & 0xffff0000 | MainCanvas.startCursorY & 0xffff;

                // With 10 fraction bits, this matches scrollX exactly, so syncScrollOffset leaves
                // scrollX alone until the target moves.
                MainCanvas.scrollTargetFixed = MainCanvas.scrollX << 10;
                MainCanvas.cursorHidden = false;
                MainCanvas.gameTime = 0;
                MainCanvas.exitTimer = 0;
                MainCanvas.spawnIndex = 0;
                break;
            }
        }
        GameLogic.clearFlags();
        
        
    }
    
    public static void handleKey(int screen, int softKey) {
        // Soft key 0 runs the cursor action once the intro has been shown. In game, soft key 1 on
        // screens 4001 to 4799 clears the pause state. On any other screen it uses up a retry,
        // re-runs initScreen for the current menu item and rebuilds the panel.
        if(softKey == 0){
            if(MainCanvas.introShown) {
                GameUtils.handleCursorAction();
            }
        } else if(softKey == 1 && MainCanvas.introShown && (MainCanvas.inGame || !MainCanvas.introShown)){
            if(screen > 4000 && screen < 4800) {
                GameScreen.clearPauseState();
            } else {
                MainCanvas.retriesLeft--;
                MainCanvas.retryTimer = 0;
                initScreen(GameEngine.currentMenuItem());
                GameEngine.currentMenuItem();
                GameLogic3.initState();
                updatePanel();
            }
        }
        
        
    }

  public static String formatNumber(int value){
        
      // Inserts separator string 58 into the decimal digits, then puts the result in place of "%1"
      // in template string 57.
      String digits = GameScreen.insertSeparators("" + value, MainCanvas.strings[58]);
      return replacePlaceholder(MainCanvas.strings[57], digits, 1);
      
      
  }
  
  public static void updateLayout(){

        // Each cursor cell is 3 pixels, plus 2 to reach its middle, and the result is shifted to
        // 10 fraction bits. Example: cursor x 10 gives 32 << 10 = 32768.
        int x = (MainCanvas.cursorPacked >> 16) * 3 + 2 << 10;
        if(GameCore.isBusy() || MainCanvas.inventoryOpen) {
            GameLogic.setScrollOffset(0);
        } else {
            GameLogic.setScrollOffset(x);
            // When the view may scroll, x becomes relative to the scrolled position. While busy or
            // with the inventory open, x stays absolute and the scroll offset is set to 0.
            x -= MainCanvas.scrollX << 10;
        }
        // y adds the 52-pixel top offset that drawItems and drawItemIcon also use.
        int y = (short)MainCanvas.cursorPacked * 3 + 52 + 2 << 10;
        
        MainCanvas.viewX = GameLogic.moveTowards(MainCanvas.viewX, x, 512, 128);
        MainCanvas.viewY = GameLogic.moveTowards(MainCanvas.viewY, y, 512, 128);
        // After both axes ease through GameLogic.moveTowards, syncScrollOffset copies
        // scrollTargetFixed into scrollX.
        syncScrollOffset();
        
  }
  
  
  public static boolean containsPoint(int px, int py, int x, int y, int w, int h){

        // All four edges are inclusive. Example: x 0 with w 10 accepts px 0 through 10.
        if(px >= x && px <= x + w && py >= y && py <= y + h){
            return true;
        } else {
            return false;
        }
      
  }
  
  /**
   * Draws the animation slots of one layer. animSlots has 20 rows of 14 ints. Field 0 is the kind
   * (0 is free), 1 the frame count, 2 the first frame, 3 and 4 the position, 5 the layer, 6 the
   * period, 7 the elapsed time, 8 the anchor, and 12, when 1, makes the slot scroll with the map.
   */
  public static void drawItems(int layer) {

        for(int j = 0; j < 20; j++) {
            int kind = MainCanvas.animSlots[j * 14];
            int slotLayer = MainCanvas.animSlots[(j * 14) + 5];
            if(kind != 0 && layer == slotLayer){
                int frame = MainCanvas.animSlots[(j * 14) + 2];
                int frameCount = MainCanvas.animSlots[(j * 14) + 1];
                int extra = 0;
                if(frameCount > 1){
                    int period = MainCanvas.animSlots[(j * 14) + 6];
                    int elapsed = MainCanvas.animSlots[(j * 14) + 7];
                    // With several frames, the frame advances in proportion to elapsed time within
                    // the period. Example: period 1000, elapsed 2500 and 4 frames give 500 * 4 /
                    // 1000 = 2.
                    extra = ((elapsed % period) * frameCount) / period;
                    // Kind 6 keeps its frame fixed and uses extra as the number of markers drawn
                    // beside it.
                    if(kind != 6){
                        frame += extra;
                    }
                }
                if(kind == 4){
                    int drawX = MainCanvas.animSlots[(j * 14) + 3];
                    int scroll = (MainCanvas.animSlots[(j * 14) + 12] == 1 ? MainCanvas.scrollX : 0);
                    // Kind 4 rises 2 pixels per 1500 time units, so elapsed 3000 lifts it by 4.
                    int drawY = (MainCanvas.animSlots[(j * 14) + 4] + 52) - ((MainCanvas.animSlots[(j * 14) + 7]) << 1) / 1500;
                    GameScreen.drawOrientedSprite(frame, drawX - scroll, drawY, MainCanvas.animSlots[(j * 14) + 8], 0);
                } else if(kind == 5){
                    int drawX = MainCanvas.animSlots[(j * 14) + 3];
                    int scroll = (MainCanvas.animSlots[(j * 14) + 12] == 1 ? MainCanvas.scrollX : 0);
                    // Kind 5 rises 18 pixels per 2500 time units, so elapsed 1250 lifts it by 9.
                    int drawY = (MainCanvas.animSlots[(j * 14) + 4] + 52) - (MainCanvas.animSlots[(j * 14) + 7] * 18) / 2500;
                    GameScreen.drawOrientedSprite(frame, drawX - scroll, drawY, MainCanvas.animSlots[(j * 14) + 8], 0);
                } else {
                    int drawX = MainCanvas.animSlots[(j * 14) + 3] - (MainCanvas.animSlots[(j * 14) + 12] == 1 ? MainCanvas.scrollX : 0);
                    int drawY = MainCanvas.animSlots[(j * 14) + 4] + 52;
                    GameScreen.drawOrientedSprite(frame, drawX, drawY, MainCanvas.animSlots[(j * 14) + 8], 0);
                    if(kind == 6 && extra > 0){
                        // Markers start a quarter of the frame's width to the left of its x and
                        // are spaced by that same quarter. Their height depends on whether the
                        // anchor is bottom-centre.
                        int markX = drawX - (GameLogic.getSpriteWidth(frame) >> 2);
                        int markY = MainCanvas.animSlots[(j * 14) + 8] != (Graphics.BOTTOM | Graphics.HCENTER) ? drawY - (getImageHeight(frame) / 10) : drawY - ((getImageHeight(frame) * 6) / 11);
                        for(int n = 0; n < extra; n++){
                            GameScreen.drawOrientedSprite(84, markX, markY, MainCanvas.animSlots[(j * 14) + 8], 0);
                            markX += GameLogic.getSpriteWidth(frame) >> 2;
                        }
                    }
                }
            }
        }
        
    }
  
  public static int getStationCell(int station) {
        // The cell a unit goes to for this station, packed as x << 16 | y. Example: field 2 = 4 with
        // field 1 = 1 gives x 10.
        int x = MainCanvas.stationRecords[station * 5 + 2] + 3;
        int y = MainCanvas.stationRecords[station * 5 + 3] + 5;
        int kind = MainCanvas.stationRecords[station * 5 + 1];
        if(kind < 2) {
            x += 3;
        }
        // Kind 4 stations also move the cell one row down.
        if(MainCanvas.stationRecords[station * 5 + 1] == 4) {
            y++;
        }
        return (x << 16) & 0xffff0000 | y & 0xffff;
  }
  
  public static void sendUnitToExit(int unit) {
      
        // Entity kinds 3, 4 and 5 first release their station, held in field 18: a type-5 station
        // goes to state 4 and any other to state 0. The unit then leaves any table seat and walks
        // to the exit, whose packed value splits into x >> 16 and a low short for y.
        int type = GameUtils.getEntityKind(unit);
        if(type == 3 || type == 4 || type == 5){
            int station = MainCanvas.unitData[(unit - 1) * 25 + 18];
            int stationType = GameLogic3.getStationType(station);
            if(stationType == 5){
                GameEngine.setStationState(station, 4);
            } else {
                GameEngine.setStationState(station, 0);
            }
        }
        if(GameUtils.findTableOfUnit(unit) >= 0){
            int tableIndex = GameUtils.findTableOfUnit(unit);
            int slotIndex = GameCore.indexOfSlot(unit);
            if(tableIndex >= 0 && slotIndex >= 0){
                GameScreen.removeSeat(tableIndex, slotIndex);
            }
        }
        int exit = GameUtils.getExitPosition();
        
        GameLogic.moveUnit(unit, exit >> 16, (short)exit, 10);
        
    }
  
  public static int getScaledValue(int id) {
        
        // priceTable rows are 3 ints, the id first and the base value third. The value is scaled
        // by difficulty: 110% at 0, 100% at 1, 90% at 2, and 0 for any other difficulty. Example:
        // base 50 at difficulty 2 gives 45. Returns -1 when no row has the id.
        for(int j = 0; j < MainCanvas.priceTable.length; j += 3) {
            if(MainCanvas.priceTable[j] == id) {
                int percent = 0;
                switch(MainCanvas.difficulty) {
                    case 0: {
                        percent = 110;
                        break;
                    }
                    case 1: {
                        percent = 100;
                        break;
                    }
                    case 2: {
                        percent = 90;
                        break;
                    }
                }
                return MainCanvas.priceTable[j + 2] * percent / 100;
            }
        }
        return -1;
      
  }
  
  public static void setGroupValue(int unit, int state) {
      
        // Field 20 is the group id. A negative id means no group, and then not even the given unit
        // is changed. addToGroup still updates that unit itself in that case.
        int group = MainCanvas.unitData[(unit - 1) * 25 + 20];
        if(group < 0) {
            return;
        }
        // Scans units 1 to 30. Every member of the group, the given unit included, gets the state.
        for(int other = 1; other <= 30; other++) {
            if(MainCanvas.unitData[(other - 1) * 25 + 20] == group || unit == other) {
                GameScreen.setUnitState(other, state);
            }
        }
    }
  
  /**
   * Adds amount to the given field of the unit and of every unit sharing its group id. Example:
   * field 5 with amount 3 raises unitData[(u - 1) * 25 + 5] by 3 for each matching u.
   */
  public static void addToGroup(int unit, int field, int amount){
        int group = MainCanvas.unitData[(unit - 1) * 25 + 20];
        // Unit ids are 1-based, 30 rows of 25 ints. The group >= 0 test keeps ungrouped units from
        // matching each other.
        for(int other = 1; other <= 30; other++){
            if(MainCanvas.unitData[(other - 1) * 25 + 20] == group && group >= 0 || unit == other){
                MainCanvas.unitData[(other - 1) * 25 + field] = MainCanvas.unitData[(other - 1) * 25 + field] + amount;
            }
        }
    }
  
    /**
     * Checks per-item limits first; when one fails, the unit goes to state 2 and the method
     * returns. Otherwise the unit enters state 16, with the item id in field 16 and itemTable
     * field 8 in field 17. An animation is then chosen: 25 for item 20, 73 for item 35, and
     * otherwise one based on fields 6 and 7 of the item's row.
     */
    public static void selectItemAction(int unit, int item) {

        int k = mapItemType(item);
        GameLogic.dismissHint(k);
        // Items 25 and 26 are refused when they have a limit and their stat is below 1, and items
        // 39 and 40 whenever their stat is below 1. Those four also tick the pending event.
        if((item == 25 || item == 26) && GameLogic3.getItemLimit(item) > 0 && GameLogic.getStatValue(item) < 1){
            GameScreen.tickPendingEvent();
            GameScreen.setUnitState(unit, 2);
            return;
        }
        if((item == 39 || item == 40) && GameLogic.getStatValue(item) < 1){
            GameScreen.tickPendingEvent();
            GameScreen.setUnitState(unit, 2);
            return;
        }
        // Item 20 needs fewer than 4 special charges, item 123 needs its stat below its limit, and
        // item 28 needs at least one charge.
        if(item == 20 && MainCanvas.specialCharges >= 4){
            GameScreen.setUnitState(unit, 2);
            return;
        }
        if(item == 123 && GameLogic.getStatValue(123) >= GameLogic3.getItemLimit(123)){
            GameScreen.setUnitState(unit, 2);
            return;
        }
        if(item == 28 && MainCanvas.specialCharges <= 0){
            GameScreen.setUnitState(unit, 2);
            return;
        }
        int savedIdx = MainCanvas.itemTable[item * 17 + 8];
        GameScreen.setUnitState(unit, 16);
        MainCanvas.unitData[(unit - 1) * 25 + 17] = savedIdx;
        MainCanvas.unitData[(unit - 1) * 25 + 16] = item;
        if(item == 20){
            GameScreen.setUnitAnimation(unit, 25);
            MainCanvas.unitData[(unit - 1) * 25 + 17] = savedIdx;
            return;
        }
        if(item == 35){
            GameScreen.setUnitAnimation(unit, 73);
            return;
        }
        k = MainCanvas.itemTable[item * 17 + 6];
        int l = MainCanvas.itemTable[item * 17 + 7];
        // Field 7 above 5 gives animation 12. Field 6 of at least 2 together with field 7 above 3
        // gives 13, and every other row gives 11. Example: fields 2 and 4 give 13.
        if(l > 5){
            GameScreen.setUnitAnimation(unit, 12);
            return;
        }
        if(k >= 2 && l > 3){
            GameScreen.setUnitAnimation(unit, 13);
        } else {
            GameScreen.setUnitAnimation(unit, 11);
        }
    }
    
    public static void clearTable(int unit) {

        // Units are 1-based, each with 60 entries of 3 shorts. Only the first short of each entry
        // is reset to -1.
        int offset = (unit - 1) * 3 * 60;
        for(int j = 0; j < 60; j++) {
            MainCanvas.unitPaths[offset] = -1;
            offset += 3;
        }
    }
    
    /**
     * Draws only while coinFlag is set. The drawing is a 58 x 84 panel at timerPanelX, timerPanelY
     * with sprites that depend on the mode, plus a filled dial and a clock hand driven by
     * dialogTimer.
     */
    public static void drawTimer() {
        
        
        int x; int y;
        if(!MainCanvas.coinFlag) {
            return;
        }
        x = MainCanvas.timerPanelX;
        y = MainCanvas.timerPanelY;
        GameCore.drawItemList(true);
        GameLogic.drawPanel(x, y, 58, 84, -1, -1, false, false, false, false);
        switch(MainCanvas.timerPanelMode) {
            case 1: {
                x += 5;
                y += 56;
                GameScreen.drawOrientedSprite(475, x, y, Graphics.TOP | Graphics.LEFT, 0);
                if(isAvailable(15)) {
                    x += 27;
                    GameScreen.drawOrientedSprite(476, x, y, Graphics.TOP | Graphics.LEFT, 0);
                }
                break;
            }
            case 2: {
                int frame = 479;
                // Mode 2 shows frame 480 plus dialogChoice while dialogTimer is in 1200..2399, and
                // places the sprite at x + 8 or x + 30 according to the choice.
                if(MainCanvas.dialogTimer >= 1200 && MainCanvas.dialogTimer < 2400){
                    frame = 480 + MainCanvas.dialogChoice;
                }
                GameScreen.drawOrientedSprite(frame, x + (MainCanvas.dialogChoice == 0 ? 8 : 30), y + 42, Graphics.TOP | Graphics.LEFT, 0);
                break;
            }
        }
        
        
        x = MainCanvas.timerPanelX;
        y = MainCanvas.timerPanelY;
        // The dial uses one color for dialogTimer from 1200 to 2400 inclusive and another outside
        // that window.
        if(MainCanvas.dialogTimer >= 1200 && MainCanvas.dialogTimer <= 2400){
            MainCanvas.graphics.setColor(0xff00);
        } else{
            MainCanvas.graphics.setColor(0xff0000);
        }
        // A disc of radius 12 centred at (x + 29, y + 21), which is also where the hand starts.
        MainCanvas.graphics.fillArc(x + 29 - 12, y + 21 - 12, 24, 24, 0, 360);
        // Maps dialogTimer 0..3600 onto 0..1024. Values above 3600 point the hand at index 0.
        // Example: 900 gives 256, table index 128.
        int angle = MainCanvas.dialogTimer <= 3600 ? (MainCanvas.dialogTimer << 10) / 3600 : 0;
        // angle >> 1 turns 0..1024 into an index into a 512-entry table masked with 0x1ff, and
        // adding 128, a quarter of the table, gives the perpendicular component. The hand is 12
        // times the table value divided by 1024, and y is negated because screen y grows downward.
        int handX = (12 * MainCanvas.sinTable[(angle >> 1) & 0x1ff]) / 1024;
        int handY = -((12 * MainCanvas.sinTable[(angle >> 1) + 128 & 0x1ff]) / 1024);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.drawLine(x + 29, y + 21, x + 29 + handX, y + 21 + handY);
    }
    
    
    public static int findHitSlot(int cellX, int cellY){
        
        // hotspotRects holds 3 rectangles of 4 ints: cell x, cell y, width and height. Entries
        // with a negative x or y are skipped. The test turns cells into pixels (times 3), with the
        // top raised by 4 cells. A hit returns cell x + 1, y + 7 packed as x << 16 | y, the same
        // cell findSlotIndex matches. Example: a rectangle at 10, 20 returns 11 << 16 | 27.
        for(int k = 0; k < 3; k++){
            if(MainCanvas.hotspotRects[k << 2] >= 0 && MainCanvas.hotspotRects[(k << 2) + 1] >= 0 && GameLogic3.isInArea(cellX * 3, cellY * 3, MainCanvas.hotspotRects[k << 2] * 3, (MainCanvas.hotspotRects[(k << 2) + 1] - 4) * 3, MainCanvas.hotspotRects[(k << 2) + 2], MainCanvas.hotspotRects[(k << 2) + 3])){
                return (((MainCanvas.hotspotRects[k << 2] + 1) << 16) & 0xffff0000) | ((MainCanvas.hotspotRects[(k << 2) + 1] + 7) & 0xffff);
            }
        }
        return -1;
 
    }
    
    public static int findSlotIndex(int x, int y) {
        for(int k = 0; k < 3; k++) {
            if(MainCanvas.hotspotRects[k << 2] >= 0 && MainCanvas.hotspotRects[(k << 2) + 1] >= 0 && x == MainCanvas.hotspotRects[k << 2] + 1 && y == MainCanvas.hotspotRects[(k << 2) + 1] + 7) {
                return k;
            }
        }
        return -1;
    }
    
    public static int spawnCustomer(int group, int lane) {
        // Spawns a kind-2 unit and records its id in the first customerUnits entry, from 1 to 24,
        // that is below 1. Entry 0 is never filled, and when all 24 are taken the id is still
        // returned but not recorded.
        int unit = GameEngine.spawnUnit(2,group,lane);
        for(int k = 1; k < 25; k++){
            if(MainCanvas.customerUnits[k] < 1){
                MainCanvas.customerUnits[k] = unit;
                break;
            }
        }
        return unit;
    }
    
    public static void drawItemIcon(int base){
        boolean blink = false;
        // levelObjects rows start at base: field 1 is the sprite type, fields 2 and 3 the cell
        // position and field 6 the visible flag. Types 440 and 441 stay hidden until upgradeLevel
        // reaches 2 and 3.
        int x = MainCanvas.levelObjects[base + 2] * 3;
        int y = MainCanvas.levelObjects[base + 3] * 3 + 52;
        int type = MainCanvas.levelObjects[base + 1];
        if(type == 440 && MainCanvas.upgradeLevel < 2){
            type = -1;
        }
        if(type == 441 && MainCanvas.upgradeLevel < 3){
            type = -1;
        }
        boolean effectActive = false;
        if(MainCanvas.boostTime <= 0) {
            effectActive = false;
        }
        else {
            // Blink the icon while a matching effect is running
            for(int l = 0; l < 6 && MainCanvas.scriptedItems[l] >= 0; l++) {
                int effect = MainCanvas.scriptedItems[l];
                if(type == 440 && effect == 9 || type == 441 && effect == 11 || type == 442 && (effect == 14 || effect == 15)) {
                    effectActive = true;
                    break;
                }
            }
        }
        if(effectActive){
            blink = true;
        }
        // A blinking icon shows for 240 of every 400 frameCounter units.
        if(MainCanvas.levelObjects[base + 6] == 1 && type >= 0 && (!blink || MainCanvas.frameCounter % 400 < 240)){
            GameScreen.drawOrientedSprite(type, x - MainCanvas.scrollX, y, Graphics.TOP | Graphics.LEFT, 0);
        }
        // Type 155 also draws frame 155 + specialCharges, for example 157 with 2 charges, whether
        // or not the base icon was drawn.
        if(type == 155 && MainCanvas.specialCharges > 0){
            GameScreen.drawOrientedSprite(type + MainCanvas.specialCharges, x - MainCanvas.scrollX, y, Graphics.TOP | Graphics.LEFT, 0);
        }
        
    }
    
    public static void syncScrollOffset() {
        // scrollX takes the whole part of scrollTargetFixed whenever the two differ. Example: 5120
        // gives 5.
        if(MainCanvas.scrollTargetFixed != MainCanvas.scrollX << 10){
            MainCanvas.scrollX = MainCanvas.scrollTargetFixed >> 10;
        }
    }
    
    public static void saveCursorPosition() {
        MainCanvas.savedCursorPacked = MainCanvas.cursorPacked;
    }

    
     public static boolean enqueueValue(int item) {
        
        if(!GameUtils.hasFreeSlot()) {
            return false;
        }
        // Shifts entries after orderQueueReady one to the right, so the entry at orderQueueCapacity-1
        // is dropped. orderQueueReady itself is not advanced.
        for(int j = MainCanvas.orderQueueCapacity - 1; j > MainCanvas.orderQueueReady; j--) {
            MainCanvas.orderQueue[j] = MainCanvas.orderQueue[j - 1];
        }
        // Example: capacity 4, ready 1, queue a b c d and value x give a x b c.
        MainCanvas.orderQueue[MainCanvas.orderQueueReady] = item;
        return true;
        
    }
    
    public static void recordEntry(int table, int x, int y, int slot){

        if(GameUtils.isTableFull(table)) {
            return;
        }
        // Each table has 20 records of 3 ints (x, y, slot), 180 ints for 3 tables, and
        // recordedCounts[table] is the next free record. Example: table 1 with count 2 writes
        // indices 66 to 68.
        MainCanvas.recordedEntries[(table * 3 * 20) + (MainCanvas.recordedCounts[table] * 3)] = x;
        MainCanvas.recordedEntries[(table * 3 * 20) + (MainCanvas.recordedCounts[table] * 3) + 1] = y;
        MainCanvas.recordedEntries[(table * 3 * 20) + (MainCanvas.recordedCounts[table] * 3) + 2] = slot;
        MainCanvas.recordedCounts[table]++;
        
        
    }
    
    
    public static boolean useSpecial() {
        
         int item;
         // When the special is active, this queues and applies item 21 plus one per 2000 units of
         // specialTime, so 4500 gives item 23, then clears its animation slot. Only starting a
         // special returns true; every other path returns false.
         if(MainCanvas.specialActive) {
             enqueueValue(item=21 + MainCanvas.specialTime / 2000);
            selectItemAction(MainCanvas.playerUnit, item);
            MainCanvas.specialActive = false;
            GameCore.clearRecord(MainCanvas.specialSlot);
             
         }else if(MainCanvas.specialCharges > 0) {

            if(GameUtils.hasFreeSlot()) {
                MainCanvas.specialCharges--;
                MainCanvas.specialActive = true;
                MainCanvas.specialTime = 0;
                // Indices 480 and 481 are fields 4 and 5 of item row 28 (28 * 17 = 476), converted
                // from cells to pixels.
                int x = MainCanvas.itemTable[480] * 3;
                int y = MainCanvas.itemTable[481] * 3 + 3;
                int fixedLayer = 0;
                 int slot = GameScreen.findFreeSlot();
                 MainCanvas.animSlots[slot * 14] = 3;
                 MainCanvas.animSlots[slot * 14 + 1] = 1;
                 MainCanvas.animSlots[slot * 14 + 2] = 166;
                 MainCanvas.animSlots[slot * 14 + 3] = x;
                 MainCanvas.animSlots[slot * 14 + 4] = y;
                 if(fixedLayer != 0){
                     MainCanvas.animSlots[slot * 14 + 5] = 36;
                 }else{
                     // fixedLayer is 0 here, so the layer comes from the y cell as y / 3 + 11.
                     MainCanvas.animSlots[slot * 14 + 5] = y / 3 + 11;
                 }
                 MainCanvas.animSlots[slot * 14 + 6] = 1000;
                 MainCanvas.animSlots[slot * 14 + 7] = 0;
                 MainCanvas.animSlots[slot * 14 + 8] = Graphics.TOP | Graphics.LEFT;
                 MainCanvas.animSlots[slot * 14 + 12] = 1;
                 MainCanvas.animSlots[slot * 14 + 9] = 6;
                 MainCanvas.animSlots[slot * 14 + 13] = 1;
                 MainCanvas.specialSlot = slot;
                 GameCore.showTutorialMessage(8192);
                 GameScreen.setUnitState(MainCanvas.playerUnit, 28);
                 GameScreen.setUnitAnimation(MainCanvas.playerUnit, 13);
                 return true;
            } else {
                GameScreen.setUnitState(MainCanvas.playerUnit, 2);
            }
        } else {
            // The text is placed at the player's position, which unitData fields 6 and 7 hold in
            // cells with 10 fraction bits, converted to pixels with the 52-pixel top offset.
            GameScreen.addFloatingText(0xff28d4, 62, 0, (MainCanvas.unitData[(MainCanvas.playerUnit - 1) * 25 + 6] >> 10) * 3, (MainCanvas.unitData[(MainCanvas.playerUnit - 1) * 25 + 7] >> 10) * 3 + 52, 2000, 1);
            GameScreen.setUnitState(MainCanvas.playerUnit, 2);
        }
       
        return false;
    }
    
    public static int mapItemType(int item) {
        // Groups item ids into the categories passed to GameLogic.dismissHint. Ids not listed give
        // -1.
        int type = -1;
        switch (item) {
            case 0, 1, 6, 7, 16, 17, 18, 19, 25, 26, 32, 33, 37, 38, 65, 66, 103, 104, 105, 106 -> {
                type = 0;
            }
            case 2, 3, 4, 5 -> {
                type = 1;
            }
            case 8, 10, 12 -> {
                type = 3;
            }
            case 14, 15 -> {
                type = 2;
            }
            case 21, 22, 23 -> {
                type = 10;
            }
            case 30, 31 -> {
                type = 11;
            }
            case 34 -> {
                type = 12;
            }
            case 27, 29 -> {
                type = 13;
            }
        }
        return type;
    }
    
    
    public static int findItemAt(int x, int y) {
        for(int k = 0; k < MainCanvas.itemCount; k++) {
            // Matches a cell against each row's position plus its offset (fields 4 + 6 and 5 + 7),
            // and requires field 12 to be positive and the row to be available. The first match
            // also dismisses its category.
            if(x == MainCanvas.itemTable[k * 17 + 4] + MainCanvas.itemTable[k * 17 + 6] && y == MainCanvas.itemTable[k * 17 + 5] + MainCanvas.itemTable[k * 17 + 7] && MainCanvas.itemTable[k * 17 + 12] > 0 && isAvailable(k)) {
                GameLogic.dismissHint(mapItemType(k));
                return k;
            }
        }
        return -1;
    }
    
    public static boolean isAvailable(int item) {
        // Only the value 1 in field 14 counts as available. Any other value does not.
        if(MainCanvas.itemTable[item * 17 + 14] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static int findEntryPacked(int id) {
        int type = GameLogic.normalizeType(id);
        for(int row = 0; row < MainCanvas.itemCount; row++) {
            // Takes the first row whose field 0 equals the normalized type and returns fields 4
            // and 5 packed as x << 16 | y.
            if(MainCanvas.itemTable[row * 17] == type) {
                return (MainCanvas.itemTable[row * 17 + 4] << 16) & 0xffff0000 | MainCanvas.itemTable[row * 17 + 5] & 0xffff;
            }
        }
        return -1;
    }

    public static int findPetSlotAt(int x, int y) {
        for(int k = 0; k < 3; k++) {
            int packed;
            // Only slots holding an item (petSlotItems >= 0) are tested. Each is a 15 x 15 pixel
            // area at its packed cell position times 3.
            if(MainCanvas.petSlotItems[k] >= 0 && GameLogic3.isInArea(x, y, ((packed = GameLogic3.getPetSlotPosition(k)) >> 16) * 3, (short)packed * 3, 15, 15)) {
                return k;
            }
        }
        return -1;
    }
    
 

    public static void drawLabel(String s, int x, int y, int width) {
        MainCanvas.graphics.setColor(0xffa913);
        GameCore.drawText(0, s, x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
    }
    
    
    public static void updatePanel() {

        // Rebuilds the overlay and soft-key labels for the head of the message queue. Old buttons
        // and the old overlay are reset, then a full-screen overlay is created at depth
        // 0x7ffffffe. In animMode 2, left and right labels are added at depth 0x7fffffff, so they
        // sort above the overlay.
        if(MainCanvas.queueHead != MainCanvas.queueTail && MainCanvas.messageQueue[MainCanvas.queueHead].animMode > 0) {
            Building entry = MainCanvas.messageQueue[MainCanvas.queueHead];
            if(MainCanvas.leftButtonId > 0 && GameLogic3.hasNodeId(MainCanvas.leftButtonId)) {
                GameScreen.resetBounds(MainCanvas.leftButtonId);
            }
            if(MainCanvas.rightButtonId > 0 && GameLogic3.hasNodeId(MainCanvas.rightButtonId)) {
                GameScreen.resetBounds(MainCanvas.rightButtonId);
            }
            if(MainCanvas.overlayId > 0 && GameLogic3.hasNodeId(MainCanvas.overlayId)) {
                GameScreen.resetBounds(MainCanvas.overlayId);
            }
            int overlay;
            setSortDepth(overlay = createSprite(16384, 0, 0, 0, 128, 160, true), 0x7ffffffe);
            GameLogic.setTaskState(overlay, false);
            MainCanvas.overlayId = overlay;
            MainCanvas.leftButtonId = -1;
            MainCanvas.rightButtonId = -1;
            // Buttons exist only in animMode 2. Other phases keep just the overlay.
            if(MainCanvas.queueHead == MainCanvas.queueTail || MainCanvas.messageQueue[MainCanvas.queueHead].animMode <= 0 || MainCanvas.messageQueue[MainCanvas.queueHead].animMode != 2){
                return;
            }
            GameUtils.measureText(0, MainCanvas.strings[31]);
            GameUtils.measureText(0, MainCanvas.strings[32]);
            if(entry.leftTarget != -1){
                // The left label uses string 53 when a right target also exists, otherwise string
                // 50.
                int textIdx = 50;
                if(entry.rightTarget != -1){
                    textIdx = 53;
                }
                int padLeft = 10;
                int padRight = 10;
                // Width is the text width plus 10 padding on each side. Height is the font height
                // plus 4 above and 4 below. Both labels end 2 pixels above the bottom edge (158 -
                // height): the left one starts at x 4, and the right one ends at x 124.
                int width = GameUtils.measureText(0, MainCanvas.strings[textIdx]) + padLeft + padRight;
                int height = GameLogic3.getFontHeight(0) + 4 + 4;
                int label;
                GameUtils.setSlotValue(label = GameScreen.createLabel(16640, 0, MainCanvas.strings[textIdx], 4, 158 - height, width, height), 1, -1);
                GameUtils.setNodeFlags(label, 128, false);
                GameLogic.setTaskState(label, true);
                GameLogic3.addKeyBinding(label, 196629, 1);
                // insertSorted is also called directly, because setSortDepth calls it only when
                // the depth rose.
                setSortDepth(label, 0x7fffffff);
                GameLogic3.insertSorted(label);
                MainCanvas.leftButtonId = label;
            }
            if(entry.rightTarget != -1){
                int padLeft = 10;
                int padRight = 10;
                int width = GameUtils.measureText(0, MainCanvas.strings[54]) + padLeft + padRight;
                int height = GameLogic3.getFontHeight(0) + 4 + 4;
                int label;
                GameUtils.setSlotValue(label = GameScreen.createLabel(16896, 0, MainCanvas.strings[54], 124 - width, 158 - height, width, height), 1, -1);
                GameUtils.setNodeFlags(label, 128, false);
                GameLogic.setTaskState(label, true);
                GameLogic3.addKeyBinding(label, 43, 1);
                GameLogic3.addKeyBinding(label, 43, 1);
                setSortDepth(label, 0x7fffffff);
                GameLogic3.insertSorted(label);
                MainCanvas.rightButtonId = label;
            }
        }
        
    }


    // A tap on the play field while placementMode is set only leaves that mode.
    public static void cancelPlacement() {
        MainCanvas.placementMode = false;
    }
}
