/*
 * Static helpers that read and change the game state held in MainCanvas: a byte writer that
 * appends at the pngLength cursor, font lookups, saving a record store, and building menus from
 * the short table at shortTable offsets 629, 689 and 701. The node tree (sprites linked by
 * parentId and childIds) is scrolled, depth-sorted, positioned and focused here, with initState
 * building the pool and root node. Drawing covers the text box, UI controls chosen by style type,
 * button frames, the HUD and the depth rows of the level. update advances the level in state 4300,
 * covering timers, spawning, level end and saved records, combos, and fixed-step layout ticks.
 * Order, queue, hotspot and pet-slot bookkeeping work on the shared arrays that update and the
 * drawing code read.
 */
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameLogic3
{
  
  /**
   * Appends to MainCanvas.outputBuffer at pngLength and advances pngLength by count. writeInt
   * shares the same cursor, so a sequence of calls lays bytes out in call order.
   */
  public static void writeBytes(byte[] data, int count) 
  {
    // Copies the first count bytes. outputBuffer must have count free bytes past pngLength.
    for (int i = 0; i < count; i++)
      MainCanvas.outputBuffer[MainCanvas.pngLength++] = data[i];
  }
  
  public static void writeInt(int v) 
  {
    // Big-endian at cursor pngLength, which advances by 4. Example: 0x01020304 writes 01 02 03 04.
    MainCanvas.outputBuffer[MainCanvas.pngLength++] = (byte)(v >> 24);
    // The first shift uses >> and these use >>>, but the cast to byte keeps only the low 8 bits,
    // so both give the same byte.
    MainCanvas.outputBuffer[MainCanvas.pngLength++] = (byte)(v >>> 16);
    MainCanvas.outputBuffer[MainCanvas.pngLength++] = (byte)(v >>> 8);
    MainCanvas.outputBuffer[MainCanvas.pngLength++] = (byte)v;
  }
  
  /**
   * Builds an immutable MIDP image from encoded bytes; Image.createImage throws
   * IllegalArgumentException when the bytes cannot be decoded.
   */
  public static Image createImage(byte[] data, int offset, int length)
  {
    return Image.createImage(data, 0, length);
  }
  
  /**
   * Only the low 7 bits choose the font, so bit 0x80 is ignored. Ids 0, 1, 2 and 16 map to the
   * four fonts kept in MainCanvas, and any other id gives null. Example: 0x81 masks to 1 and gives
   * mediumFont.
   */
  public static Font getFont(int fontId) 
  {
    switch (fontId & 0x7f) {
      case 0: return MainCanvas.smallFont;
      case 1: return MainCanvas.mediumFont;
      case 2: return MainCanvas.largeFont;
      case 16: return MainCanvas.systemSmallFont;
    }
    return null;
  }
  
  /**
   * Bit 0x80 is masked off first. Ids 0 to 2 return the live height of the MIDP font.
   */
  public static int getFontHeight(int fontId) 
  {
    int font = fontId & 0x7f;
    // Ids from 3 up read a stored height at headerData[id + 1]. Example: id 3 reads headerData[4]
    // and id 5 reads headerData[6].
    if (font >= 3)
      return MainCanvas.headerData[font - 3 + 0x4];
    switch (font) {
      case 0: return MainCanvas.smallFont.getHeight();
      case 1: return MainCanvas.mediumFont.getHeight();
      case 2: return MainCanvas.largeFont.getHeight();
      case 16: return MainCanvas.systemSmallFont.getHeight();
    }
    return -1;
  }
  
  /**
   * Keeps data as the single record of store recName and creates the store when it does not exist.
   * The first save adds a record and later saves overwrite record 1. Returns false if any step
   * throws.
   */
  public static boolean saveRecord(String recName, byte[] data) 
  {
    boolean success;
    RecordStore rs;
    success = true;
    rs = null;
    try {
      rs = RecordStore.openRecordStore(recName, true);
      // Copying through a ByteArrayOutputStream hands the store a new array holding the same
      // bytes.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(data, 0, data.length);
      byte[] newData = baos.toByteArray();
      // A newly created store has no records, so addRecord creates the first record, which gets id
      // 1, the id that later setRecord calls overwrite.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(newData, 0, newData.length);
      }
      else {
        rs.setRecord(1, newData, 0, newData.length);
      }
    }
    catch (Exception e) {
      success = false;
    }
    // The close runs after both the success and the failure path. rs is still null only when
    // openRecordStore itself threw, and any error from the close is ignored.
    try {
      if (rs != null) {
        rs.closeRecordStore();
      }
    }
    catch (Exception e) {}
    return success;
  }
  
  public static int[] readIntArray(int resource, int offset, int size, int[] unused) 
  {
    // size is a byte count; every 4 bytes form one big-endian int. Example: 8 bytes give 2 ints.
    int[] result = new int[size >> 2];
    // size is expected to be a multiple of 4, since each pass reads buf[i] through buf[i + 3].
    byte[] buf = GameLogic.readBlock(resource, offset, size, null);
    for (int i = 0; i < size; i += 4) {
      result[i >> 2] = ((buf[i] & 0xff) << 24) + ((buf[i + 1] & 0xff) << 16) + ((buf[i + 2] & 0xff) << 8) + (buf[i + 3] & 0xff);
    }
    return result;
  }
  
  
  /**
   * Returns true whenever platformRequest does not throw, whether or not the platform asked for an
   * exit. Returns false on any exception, such as ConnectionNotFoundException for a URL the
   * platform cannot handle.
   */
  public static boolean openUrl(String url)
  {
    boolean result = false;
    
    try
    {
      // MIDlet.platformRequest returns true when the MIDlet has to exit before the platform can
      // handle the request.
      result = MainCanvas.midlet.platformRequest(url);
      
      // The platform wants the MIDlet to exit before handling the request
      if(result)
      {
    	  GameCore.quitGame();
      }
      
      return true;
    }
    catch(Exception ex)
    {
      return false;
    }
  }
  
  /**
   * There are three paths. On the title screen it only loads string group 1. Once the intro has
   * been shown it pushes pendingScreen (and clears it) or else state 2. Otherwise it loads the
   * menu assets, patches the root menu the first time, then pushes state 0 and any pendingPush.
   */
  public static void openRootMenu() 
  {
    if (MainCanvas.titleScreen) {
      GameEngine.loadStrings(1);
      return;
    }
    // The dialog flag and selectedIndex are cleared for both of the non-title paths before any
    // state is pushed.
    MainCanvas.dialogOpen = false;
    MainCanvas.selectedIndex = -1;
    // pendingScreen is consumed here, so a second call pushes state 2 instead.
    if (MainCanvas.introShown) {
      if (MainCanvas.pendingScreen != -1) {
        GameLogic.pushState(MainCanvas.pendingScreen);
        MainCanvas.pendingScreen = -1;
        return;
      }
      
      GameLogic.pushState(2);
      
      return;
    }
    
    // Image group 1 and string group 2 are loaded on each call that reaches this path, before the
    // one-time patch below.
    GameUtils.loadImageGroup(1);
    GameEngine.loadStrings(2);
    // The menu patch and the defaults below run only while hasSelection is false. hasSelection is
    // set at the end of this block, so item 11 is inserted into the root menu at most once per
    // run.
    if (!MainCanvas.hasSelection) {
      try {
        String url = MainCanvas.midlet.getAppProperty("X-Mrg-GMG-URL");
        if (url == null || url.equals("")) {
          // Setting this entry to 2 hides item 11: its flag sits at 701 + (11 << 2) + 2 = 747, and
          // loadMenu skips any item whose flag there equals 2. This happens when the
          // application property is missing or empty, or cannot be read.
          MainCanvas.shortTable[747] = 2;
        }
      }
      catch (Exception e) {
        MainCanvas.shortTable[747] = 2;
      }
      
      // Menu layout: shortTable[689 + menu] is an offset into the block at 629. That block holds
      // kind, param, count and then the item ids. Item data is 4 shorts per item at 701 + (item <<
      // 2).
      int item1Pos = indexOfItem(0, 1);
      // Reads the root menu's offset (menu 0). Item ids start at offset + 3, so offset + 4 +
      // item1Pos is the entry after item 1. Example: item 1 at position 2 reads position 3.
      short rootOffset = MainCanvas.shortTable[689];
      short nextItem = MainCanvas.shortTable[629 + (rootOffset + 4 + item1Pos)];
      // insertPos is the current position of that following entry. The shift below moves it and
      // the later entries one place down, and item 11 takes its place.
      int insertPos = indexOfItem(0, nextItem);
      short menuOffset = MainCanvas.shortTable[0 + 689];
      
      // Insert item 11 into the root menu at the found position
      for (int pos = MainCanvas.shortTable[629 + (menuOffset + 2)] - 1; pos > insertPos; pos--)
        MainCanvas.shortTable[629 + (menuOffset + pos + 3)] = MainCanvas.shortTable[629 + (menuOffset + pos + 2)];
      
      // The shift above leaves the list's entry count alone, so the last entry is pushed out and
      // item 11 takes position insertPos, the position of the entry that followed item 1 in the
      // root menu.
      MainCanvas.shortTable[629 + (menuOffset + insertPos + 3)] = 11;
      
      if (!MainCanvas.hasSelection) {
        GameLogic2.resetIfStopped();

        // One-time defaults, guarded by hasSelection. auxBn, auxBp, auxBo, auxBr and auxBq are the
        // saved selections that getSavedSelection returns for screens 0, 1, 2, 6 and 9.
        MainCanvas.highlightMenuItem = -1;
        MainCanvas.highlightListItem = -1;
        MainCanvas.stateElapsed = 0;
        MainCanvas.selectedActor = -1;
        
        MainCanvas.scrollable = false;
        
        MainCanvas.menuTick = 0;
        MainCanvas.doneFlag = false;

        MainCanvas.markersLoaded = false;
        
        MainCanvas.exitFlag = false;

        MainCanvas.auxBn = 1;
        MainCanvas.auxBo = 6;
        MainCanvas.auxBp = -1;
        MainCanvas.auxBq = 25;
        MainCanvas.auxBr = 2;
        
        // Setting this last means a later call skips the insertion. Without it item 11 would be
        // inserted again and push out another entry.
        MainCanvas.hasSelection = true;
      }
    }
    // State 0 is pushed on this path every time. A queued pendingPush is pushed on top of it and
    // then cleared.
    GameLogic.pushState(0);
    if (MainCanvas.pendingPush != -1) {
      GameLogic.pushState(MainCanvas.pendingPush);
      MainCanvas.pendingPush = -1;
    }
  }
  
  /**
   * Rebuilds the current menu level from the screen id in menuItems[selectedIndex]. That screen's
   * block at shortTable[629 + offset] gives kind and param. Kind 0 gathers the visible item ids
   * into menuFlags, with selectCount as their count. Kind 1 builds one text entry in menuText. The
   * row count and scroll window are recomputed each time.
   */
  public static void loadMenu()
  {
    int screen = MainCanvas.menuItems[MainCanvas.selectedIndex];
    short menuOffset = MainCanvas.shortTable[screen + 689];
    
    // Masking with 0x7FFF clears the top bit of the stored short, so a stored value of 0x8001 is
    // read as kind 1.
    MainCanvas.menuKind = (short)(MainCanvas.shortTable[629 + menuOffset] & 0x7FFF);
    MainCanvas.menuParam = MainCanvas.shortTable[629 + (menuOffset + 1)]; 
    MainCanvas.selectCount = 0;
    MainCanvas.scrollOffset = 0;
    
    GameScreen.setInputMode(0, false);
    
    int fontHeight = getFontHeight(0);
    // Guards the division below against a font height of 0.
    if (fontHeight != 0)
    {
      // Number of small-font rows that fit in the 160 px screen after one font row and 32 px of
      // chrome. Example: height 12 gives (160 - 12 - 5 - 27) / 12 = 116 / 12 = 9 rows.
      MainCanvas.rowHeight = (160 - getFontHeight(0) - 5 - 27) / fontHeight;
    }
    if (MainCanvas.scrollOffset > MainCanvas.scrollLimit)
    {
      MainCanvas.scrollOffset = MainCanvas.scrollLimit;
    }
    // The window is kept so that row scrollLimit stays among the rowHeight visible rows. Example:
    // scrollLimit 12 and rowHeight 9 make 0 <= 3 true, so scrollOffset becomes 4 and rows 4 to 12
    // are shown.
    if (MainCanvas.scrollOffset <= MainCanvas.scrollLimit - MainCanvas.rowHeight)
    {
      MainCanvas.scrollOffset = (MainCanvas.scrollLimit - MainCanvas.rowHeight + 1);
    }
    if (MainCanvas.menuKind == 0)
      for (int i = 3; i < MainCanvas.shortTable[629 + (menuOffset + 2)] + 3; i++)
      {
        // The count is at offset + 2 and the ids follow from offset + 3. Entries of -1 are
        // skipped, as are items whose third short in their 4-short record (701 + item * 4 + 2)
        // equals 2.
        short item = MainCanvas.shortTable[629 + (menuOffset + i)];
        
        if (item != -1 && MainCanvas.shortTable[701 + ((item << 2) + 2)] != 2) {
          MainCanvas.menuFlags[MainCanvas.selectCount] = item;
          MainCanvas.selectCount += 1;
        }
      }
    else if (MainCanvas.menuKind == 1) {
      String text = "";
      // For a text menu, offset + 2 holds the text type and offset + 3 a string index. Only type 1
      // is handled, so any other type leaves the text empty.
      short textType = MainCanvas.shortTable[629 + (menuOffset + 2)];
      short strIndex = MainCanvas.shortTable[629 + (menuOffset + 3)];
      switch (textType) {
      case 1: 
        text = MainCanvas.strings[(strIndex)];
        if (screen == 3) {
          text = text + "\n\n" + MainCanvas.strings[76];
        }
        break;
      }
      
      MainCanvas.menuText = text;
      // A text menu counts as one selectable entry.
      MainCanvas.selectCount += 1;
    }
    // Transition type 0 is used when a screen is entered, and goBack uses type 1. It is skipped on
    // the title screen and while a transition is already running.
    if (!MainCanvas.titleScreen && !MainCanvas.transition)
    {
      GameUtils.handleTransition(screen, 0, 0);
    }
    if (MainCanvas.menuKind == 0)
      getFontHeight(0);
  }
  
  public static void goBack() 
  {
    // The transition is told the screen being left before selectedIndex is decremented.
    GameUtils.handleTransition(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0, 1, 0);
    MainCanvas.selectedIndex -= 1;
    // Requires selectedIndex >= 1 before the call. The scroll row saved for the previous menu level
    // is restored before the menu is rebuilt.
    MainCanvas.scrollLimit = MainCanvas.menuPositions[MainCanvas.selectedIndex];
    // loadMenu reads menuItems at the decremented index, so it rebuilds the parent menu and clamps
    // its scroll window around the restored row.
    loadMenu();
  }
  
  /**
   * Reads the same layout as loadMenu: the list count at block offset + 2 and the item ids from +
   * 3. Used by openRootMenu to find where item 11 goes.
   */
  public static int indexOfItem(int menu, int item) 
  {
    short base = MainCanvas.shortTable[menu + 689];
    // Returns the first position of item in menu's list, or -1.
    for (int pos = 0; pos < MainCanvas.shortTable[629 + (base + 2)]; pos++)
    {
      if (MainCanvas.shortTable[629 + (base + 3 + pos)] == item) {
        return pos;
      }
    }
    return -1;
  }
  
  /**
   * -1 is the empty marker used by the menu, node and queue arrays in this code.
   */
  public static boolean isNone(int val) 
  {
    switch (val) {
    case -1: 
      return true;
    }
    return false;
  }
  
  /**
   * Returns a new array twice as long, with the old values at the front and zeros after. Example:
   * length 8 becomes 16. null gives a fresh array of 8, while an empty array stays empty because 0
   * << 1 is 0. Callers must keep the returned array.
   */
  public static int[] growArray(int[] srcArray) 
  {
    int[] retArray;
    if (srcArray != null) {
      retArray = new int[srcArray.length << 1];
      for (int i = 0; i < srcArray.length; i++) {
        retArray[i] = srcArray[i];
      }
    }
    else {
      retArray = new int[8];
    }
    return retArray;
  }
  
  /**
   * Walks from node id up toward the root. At each level, if the child, offset by the parent's
   * current scroll, sticks out of the parent's box, setClampedScroll is asked to line the child's
   * edge up with the parent's edge. Integer.MIN_VALUE is passed for the axis not being changed.
   * Example: child x 120 and width 20 in a 128-wide parent with scroll 0 gives 140 > 128, so x
   * scroll becomes 128 - 20 - 120 = -12.
   */
  public static void scrollIntoView(int id)
  {
    while(true)
    {
        Sprite childSpr = MainCanvas.sprites[GameCore.safeIndexOf(id)];
        
        if (childSpr.parentId == -1) {
          break;
        }
        Sprite parentSpr = MainCanvas.sprites[GameCore.safeIndexOf(childSpr.parentId)];
        
        // A parent with no state array has no scroll to read, so the walk ends there even if it
        // has ancestors of its own.
        if (parentSpr.state == null) {
          break;
        }
        // The parent's scroll is read from state[0] and state[1] with the low 8 bits dropped, then
        // adjusted for this child by getAdjustedX or getAdjustedY.
        int parentStepX = GameLogic.getAdjustedX(childSpr.id, parentSpr.state[0] >> 8);
        int parentStepY = GameUtils.getAdjustedY(childSpr.id, parentSpr.state[1] >> 8);
        // The left and top checks take priority. The right or bottom edge is checked only when the
        // child does not stick out at the start.
        if (childSpr.x + parentStepX < 0) {
          GameCore.setClampedScroll(childSpr.parentId, -childSpr.x, Integer.MIN_VALUE);
        } else {
          if (childSpr.x + childSpr.width + parentStepX > parentSpr.width)
          {
            GameCore.setClampedScroll(childSpr.parentId, parentSpr.width - childSpr.width - childSpr.x, Integer.MIN_VALUE);
          }
        }
        
        if (childSpr.y + parentStepY < 0) {
          GameCore.setClampedScroll(childSpr.parentId, Integer.MIN_VALUE, -childSpr.y);
        }
        else if (childSpr.y + childSpr.height + parentStepY > parentSpr.height)
        {
          GameCore.setClampedScroll(childSpr.parentId, Integer.MIN_VALUE, parentSpr.height - childSpr.height - childSpr.y);
        }
        
        // Moving on to the parent lets the outer containers also scroll the parent into their
        // view.
        id = childSpr.parentId;
    }
  }
  
  public static void addKeyBinding(int target, int key, int unused)
  {
    // keyBindingCount must be below the keyBindings length; initState resets it to 0.
    MainCanvas.keyBindings[MainCanvas.keyBindingCount].key = key;
    MainCanvas.keyBindings[MainCanvas.keyBindingCount].target = target;
    MainCanvas.keyBindings[MainCanvas.keyBindingCount].kind = 1;
    MainCanvas.keyBindings[MainCanvas.keyBindingCount].readyAt = MainCanvas.elapsedTime;
    
    MainCanvas.keyBindingCount += 1;
  }
  
  /**
   * Moves a node toward the front of its parent's childIds until the sibling just before it has a
   * greater depth, then does the same for the parent within its own parent, up to the root.
   * Example: depths [9, 5, 3, 7] with the depth-7 child last become [9, 7, 5, 3]. A child moved
   * this way lands in front of siblings of equal depth.
   */
  public static void insertSorted(int id)
  {
    Sprite childSpr;
    Sprite parentNode;
    int childSlot, newSlot;
    
    while(true)
    {
        if ((childSpr = MainCanvas.sprites[GameCore.safeIndexOf(id)]).parentId == -1) {
          return;
        }
        parentNode = MainCanvas.sprites[GameCore.safeIndexOf(childSpr.parentId)];
        childSlot = -1;
        // The child is expected to be listed in its parent's childIds. childSlot is its current
        // index there.
        for (int j = 0; j < parentNode.childCount; j++) {
          if (parentNode.childIds[j] == childSpr.id) {
            childSlot = j;
            break;
          }
        }
        // The search runs from the child's slot toward index 0 and stops at slot 0 or just after
        // the first sibling deeper than the child.
        newSlot = -1;
        for (int j = childSlot; j >= 0; j--) {
          if ((j == 0) || (MainCanvas.sprites[GameCore.safeIndexOf(parentNode.childIds[(j - 1)])].depth > childSpr.depth))
          {
            newSlot = j;
            break;
          }
        }
        // Siblings from newSlot up to childSlot - 1 move one place back, which frees newSlot for
        // the child.
        for (int j = childSlot; j > newSlot; j--) {
          parentNode.childIds[j] = parentNode.childIds[(j - 1)];
        }
        parentNode.childIds[newSlot] = childSpr.id;
        if (childSpr.parentId == -1) break;
        
        id = childSpr.parentId;
    }
  }
  
  
  /**
   * Returns the node's own x relative to its parent, or 0 for id -1.
   */
  public static int getPosition(int id) {
    if (id == -1) return 0;
    return MainCanvas.sprites[GameCore.safeIndexOf(id)].x;
  }
  
  /**
   * Adds the x of the node and of every ancestor, plus each parent's blended scroll, to offset.
   * Example: x 5 under a parent with x 10 and scroll -3 gives offset + 12.
   */
  public static int accumulateOffset(int id, int offset) 
  {
    // The loop adds the root's x as well. The root has no parent, so no scroll is added for it.
    while (id != -1)
    {
      Sprite node = MainCanvas.sprites[GameCore.safeIndexOf(id)];
      int scroll = 0;
      
      if(node.parentId != -1)
      {
          scroll = GameLogic.getAdjustedX(node.id, GameScreen.getBlendedX(node.parentId));
      }
      
      id = node.parentId;
      
      offset = offset + node.x + scroll;
    }
    
    return offset;
  }
  
  /**
   * Vertical partner of accumulateOffset, delegated to GameCore.sumOffsets starting from 0.
   * drawNamedItem uses the two together for a node's absolute position.
   */
  public static int getAbsoluteY(int id)
  {
    return GameCore.sumOffsets(id, 0);
  }
  
  public static void setFocus(int id) 
  {
    MainCanvas.focusTarget = id;
    // focusTarget is always stored. Selection follows only in mode 1, for a real id, and when the
    // focus parent lacks flag 0x80.
    if ((MainCanvas.modeFlag != 1) || (MainCanvas.focusTarget == -1) || ((MainCanvas.focusIndex != -1) && ((MainCanvas.sprites[GameCore.safeIndexOf(MainCanvas.focusIndex)].flags & 0x80) != 0))) {
      return;
    }
    GameCore.setSelected(MainCanvas.focusTarget);
  }
  
  /**
   * Resets the node pool to 250 free nodes and builds root node 0 covering the 128 x 160 screen.
   * It then settles the focus state and clears key bindings, the focus target and the tree count.
   * reinitialize calls it before rebuilding the command queue.
   */
  public static void initState()
  {
    for (int i = 0; i < 250; i++) {
      GameUtils.clearNodeData(MainCanvas.sprites[i]);
    }
    MainCanvas.freeSpriteCount = 0;
    // The free list is filled with 249 down to 0, so freeSpriteCount ends at 250.
    for (int i = 249; i >= 0; i--) {
      MainCanvas.freeSpriteSlots[MainCanvas.freeSpriteCount] = i;
      MainCanvas.freeSpriteCount += 1;
    }
    MainCanvas.listCount = 0;
    MainCanvas.freeCount = 0;
    for (int i = 0; i < 250; i++) {
      MainCanvas.spriteSlots[i] = -1;
    }
    MainCanvas.queueStart = 0;
    // The root is allocated after the pool reset, with -1 passed as its parent, and is then forced
    // to id 0 at the origin.
    Sprite root = GameCore.allocateNode(0, -1);
    root.id = 0;
    root.y = 0;
    root.x = 0;
    root.width = 128;
    root.height = 160;
    GameUtils.setNodeFlags(0, 0x400, true);
    GameUtils.setNodeName(0, "ROOT");
    // setFocus(-1) returns early here and only clears focusTarget. restoreFocus then switches
    // modeFlag to 1 and selects the root, so initState ends with modeFlag 1 and node 0 selected.
    MainCanvas.modeFlag = 1;
    setFocus(-1);
    MainCanvas.modeFlag = 0;
    MainCanvas.focusIndex = -1;
    GameCore.setSelected(0);
    restoreFocus(1);
    // These resets come after the focus calls, so focusTarget ends at -1 even though restoreFocus
    // has just read it.
    MainCanvas.keyBindingCount = 0;
    MainCanvas.focusTarget = -1;
    MainCanvas.treeCount = 0;
  }
  
  /**
   * True only when safeIndexOf finds a slot for nodeId and the node in that slot still carries
   * nodeId as its id.
   */
  public static boolean hasNodeId(int nodeId)
  {
    if (GameCore.safeIndexOf(nodeId) != -1)
    {
      if (MainCanvas.sprites[(GameCore.safeIndexOf(nodeId))].id == nodeId) {
        return true;
      }
      return false;
    } 
    return false;
  }
  
  /**
   * Does nothing when modeFlag is already 1. Otherwise it switches to mode 1 and selects
   * focusTarget, or root node 0 when no target is set.
   */
  public static void restoreFocus(int newMode)
  {
    if (1 != MainCanvas.modeFlag)
    {
      int oldMode = MainCanvas.modeFlag;
      MainCanvas.modeFlag = 1;
      if (MainCanvas.focusTarget != -1)
      {
        GameCore.setSelected(MainCanvas.focusTarget);
      }
      else {
        GameCore.setSelected(0);
      }
      if (oldMode == 1) {
        GameCore.setSelected(-1);
      }
    }
  }
  
  /**
   * Draws the laid-out pendingText inside the text box, scrolled up by scroll pixels. textRuns
   * holds 6 shorts per line (start, length, x, y, and at index 5 the line height), with single
   * negative entries that switch font or color. textImages holds 4 shorts per embedded item (key,
   * x, y, height). The clip and color are restored at the end.
   */
  public static void drawTextBox(int font, int x, int y, int scroll) 
  {
    // Nothing is drawn until textLaidOut has been set.
    if (!MainCanvas.textLaidOut)
      return;
    int color = MainCanvas.graphics.getColor();
    int baseFont = font;
    int i = 0;
    int clipX = MainCanvas.clipX;
    int clipY = MainCanvas.clipY;
    int clipW = MainCanvas.clipWidth;
    int clipH = MainCanvas.clipHeight;
    int clipR = clipX + clipW;
    int clipB = clipY + clipH;
    int top = y - 1;
    // The box bottom is top + boxHeight - 2 * (boxTextY - boxY) + 5, since << binds looser than -.
    // Example: boxHeight 60 with a 4 px text inset gives top + 60 - 8 + 5 = top + 57.
    int bottom = top + MainCanvas.boxHeight - (MainCanvas.boxTextY - MainCanvas.boxY << 1) + 2 + 3;
    int left = clipX < 0 ? 0 : clipX;
    int upper = top > clipY ? top : clipY;
    
    // The clip is the current clip narrowed to x 0 to 128 and to the vertical span from top to
    // bottom.
    GameUtils.setClipRect(left, upper, (128 < clipR ? 128 : clipR) - left, (bottom < clipB ? bottom : clipB) - upper);
    int clampedScroll = scroll;
    // displayHeight cuts the text off at the top of line visibleLineLimit when that is set, or one
    // pixel past visibleHeight when it is negative.
    int displayHeight = MainCanvas.visibleLineLimit >= 0 ? MainCanvas.lineTops[MainCanvas.visibleLineLimit] : MainCanvas.visibleHeight + 1;
    int hidden;
    // The scroll is capped to the content hidden below the view when there is any.
    if ((hidden = MainCanvas.contentHeight - MainCanvas.visibleHeight) > 0 && scroll > hidden) {
      clampedScroll = hidden;
    }
    
    // Text lines; negative entries switch the font or the color
    while (i < MainCanvas.textRunsLength) {
      if (MainCanvas.textRuns[i] < 0) {
        // A negative entry encodes v = -entry - 1. v below 16383 picks a font: 0 restores baseFont
        // and any other value uses font 0. v from 16383 up picks a color: 16383 restores the
        // caller's color and anything higher uses white. Example: -1 restores baseFont, while
        // -16385 gives v 16384 and so white.
        int v = -MainCanvas.textRuns[i] - 1;
        if (v < 16383) {
          font = v == 0 ? baseFont : 0;
        } else {
          v -= 16383;
          MainCanvas.graphics.setColor(v == 0 ? color : 16777215);
        }
        i++;
        continue;
      }
      int lineY = MainCanvas.textRuns[i + 3] - clampedScroll;
      // Lines are expected top to bottom, so the first one at or past displayHeight ends the loop.
      if (lineY >= displayHeight) break;
      
      // A line is drawn when part of it shows: its bottom, lineY plus the height at index 5, is
      // below 0 and its top is not past visibleHeight. A line outside the view whose top is at or
      // below 0 lies beneath it and stops the loop, while lines above are skipped.
      if (lineY > -MainCanvas.textRuns[i + 5] && lineY <= MainCanvas.visibleHeight) {
        int ty = lineY + y;
        int tx = x + MainCanvas.textRuns[i + 2];
        short start = MainCanvas.textRuns[i];
        // Draws the slice of pendingText from start for length characters, positioned by the run's
        // x and y relative to the box.
        GameCore.drawText(font, MainCanvas.pendingText.substring(start, start + MainCanvas.textRuns[i + 1]), tx, ty, Graphics.TOP | Graphics.LEFT);
      } else if (lineY >= 0) {
        break;
      }
      i += 6;
    }
    
    // Embedded items such as coin counters and their icons
    int itemRelY;
    // Items are handled like lines: the loop ends at the first item whose y reaches displayHeight,
    // items above the view are skipped, and an item below it stops the loop.
    for (int j = 0; j < MainCanvas.textImagesLength && (itemRelY = MainCanvas.textImages[j + 2] - clampedScroll) < displayHeight; j += 4) {
      if (itemRelY >= -MainCanvas.textImages[j + 3] && itemRelY < MainCanvas.visibleHeight)
      {
        int itemX = x + MainCanvas.textImages[j + 1];
        short key = MainCanvas.textImages[j];
        int itemY = itemRelY + y;
        // getLevelParams packs width in the high 16 bits and height in the low 16. The counters
        // are right-aligned at itemWidth minus a margin.
        int itemWidth = GameLogic.getLevelParams(300) >> 16;
        int textRight = itemWidth - GameLogic.max(6, 5);
        int fontHeight = getFontHeight(0);
        
        // Key 300 shows the counted score as a formatted number in orange.
        if (key == 300)
        {
          MainCanvas.graphics.setColor(0xFFAE53);
          GameCore.drawText(0, GameLogic2.formatNumber(GameEngine.getCountedScore()), itemX + textRight, itemY, Graphics.TOP | Graphics.RIGHT);
        }
        else if (key == 301)
        {
          // Key 301 shows goalScore in font 512. Its badge is sprite 14 once the counted score
          // reaches goalScore, and sprite 15 before then.
          MainCanvas.graphics.setColor(0xFFFFFF);
          GameCore.drawText(512, GameLogic2.formatNumber(MainCanvas.goalScore), itemX + textRight, itemY, Graphics.TOP | Graphics.RIGHT);
          int ix = itemX + itemWidth;
          
          if (GameEngine.getCountedScore() >= MainCanvas.goalScore)
          {
              GameScreen.drawOrientedSprite(14, ix, itemY+(fontHeight>>1), Graphics.VCENTER | Graphics.RIGHT, 0);
          }
          else 
          {
              GameScreen.drawOrientedSprite(15, ix, itemY+(fontHeight>>1), Graphics.VCENTER | Graphics.RIGHT, 0);
          }
          
        } else if (key == 302)
        {
          // Key 302 does the same for expertScore, with sprite 16 once it is reached and sprite 15
          // before.
          MainCanvas.graphics.setColor(0xFFFFFF);
          GameCore.drawText(512, GameLogic2.formatNumber(MainCanvas.expertScore), itemX + textRight, itemY, Graphics.TOP | Graphics.RIGHT);
          int ix = itemX + itemWidth;
          
          if (GameEngine.getCountedScore() >= MainCanvas.expertScore)
          {
              GameScreen.drawOrientedSprite(16, ix, itemY+(fontHeight>>1), Graphics.VCENTER | Graphics.RIGHT, 0);
          }
          else
          {
              GameScreen.drawOrientedSprite(15, ix, itemY+(fontHeight>>1), Graphics.VCENTER | Graphics.RIGHT, 0);
          }
          
        } else if (key != 303)
        {
          // Key 303 draws nothing. Keys 304 and 305 draw only the badge, centered in the item's
          // box from getLevelParams(key), against goalScore and expertScore respectively.
          if (key == 304)
          {
            int ix = itemX + (GameLogic.getLevelParams(key) >> 16 & 0xffff) / 2;
            int iy = itemY + (GameLogic.getLevelParams(key) & 0xffff) / 2;
            if (GameEngine.getCountedScore() >= MainCanvas.goalScore)
            {
              GameScreen.drawOrientedSprite(14, ix, iy, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
            else
            {
              GameScreen.drawOrientedSprite(15, ix, iy, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
          }
          else if (key == 305)
          {
            int ix = itemX + (GameLogic.getLevelParams(key) >> 16 & 0xffff) / 2;
            int iy = itemY + (GameLogic.getLevelParams(key) & 0xffff) / 2;
            if (GameEngine.getCountedScore() >= MainCanvas.expertScore)
            {
              GameScreen.drawOrientedSprite(16, ix, iy, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
            else
            {
              GameScreen.drawOrientedSprite(15, ix, iy, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
          }
        }
      } else if (itemRelY >= 0)
      {
        // An item below the view ends the loop, as for the text lines above.
        break;
      }
    }
    
    // The caller's clip and color are put back so later drawing is unaffected.
    GameUtils.setClipRect(clipX, clipY, clipW, clipH);
    MainCanvas.graphics.setColor(color);
  }
  
  /**
   * Key 2 moves to the next stop and key 4 to the previous one, tweening scrollPos there over 250.
   * At either end the stop is clamped and false is returned without a tween. Example: with
   * scrollStop and lastScrollStop both 3, key 2 raises the stop to 4, sets it back to 3 and
   * returns false. Any other key keeps the stop and tweens to it.
   */
  public static boolean stepScroll(int key)
  {
    // scrollPos has 10 fraction bits; stop positions are shifted left by 10. Example: stop 40
    // is 40960. Key 4 while between stops snaps back to the current stop first.
    if (key == 4 && (MainCanvas.scrollPos & 0x3ff) != 0 && !GameLogic.isSlideRunning()) {
      // The tween distance is the current stop's position minus scrollPos, so scrollPos ends
      // exactly on the stop. It is skipped while a slide is already running.
      GameEngine.startTween(-(MainCanvas.scrollPos - (MainCanvas.lineTops[MainCanvas.scrollStop] << 10)), 250);
      return true;
    }
    if (key == 2 && ++MainCanvas.scrollStop > MainCanvas.lastScrollStop) {
      MainCanvas.scrollStop = MainCanvas.lastScrollStop;
      return false;
    }
    if (key == 4 && --MainCanvas.scrollStop < 0) {
      MainCanvas.scrollStop = 0;
      return false;
    }
    GameEngine.startTween((MainCanvas.lineTops[MainCanvas.scrollStop] << 10) - MainCanvas.scrollPos, 250);
    return true;
  }
  
  /**
   * Returns the magnitude of v. -Integer.MIN_VALUE overflows back to itself, so that one input
   * comes back negative.
   */
  public static int abs(int v)
  {
    if (v < 0) {
      return -v;
    }
    return v;
  }
  
  /**
   * The shared Random is created on first use. Masking with 0x7fffffff clears the sign bit, so the
   * result lies in 0 to 2^31 - 1 and the % in shuffle never gives a negative index.
   */
  public static int nextRandom()
  {
    if (MainCanvas.random == null) {
      MainCanvas.random = new Random();
    }
    return MainCanvas.random.nextInt() & 0x7fffffff;
  }
  
  /**
   * Shuffles in place from the end. Each pass picks an index below length and swaps it into the
   * last unshuffled slot, so after the pass for length 2 every element has been placed.
   */
  public static void shuffle(int[] values)
  {
    for (int length = values.length; length > 1; length--) {
      int i = nextRandom() % length;
      int picked = values[i];
      values[i] = values[length - 1];
      values[length - 1] = picked;
    }
  }
  
  /**
   * Draws one UI node according to its style type and returns true. A non-zero skip draws nothing.
   * screen is the current menu screen, or 0 with no selection. Type 5 draws buttons and level
   * selectors, 1 screen backgrounds, 6 and 14 actor labels, 7, 8, 9 and 16 item and list variants,
   * 10 a slider, 11 and 12 scroll arrows, 13 the difficulty or stage label, 15 a framed panel, and
   * 16384 the message popup. Several ifs can run for one type.
   */
  public static boolean drawControl(int id, int[] style, int skip, int x, int y, int w, int h)
  {
    int screen = MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0;
    int type = style[0];
    if (skip != 0) {
      return true;
    }
    if (type == 5) {
      int bx = x;
      int bw = w;
      // The node's level state is read as selection: 1 and 2 draw as selected.
      int state = GameCore.getLevel(id);
      int slot = GameLogic2.getSlotValue(id, 1);
      // The first short of the slot's 4-short item record gives the label layout: 5 centers it and
      // 4 makes it an on/off toggle.
      boolean centered = MainCanvas.shortTable[701 + (slot << 2)] == 5;
      boolean toggle = MainCanvas.shortTable[701 + (slot << 2)] == 4;
      boolean selected = false;
      if (state == 2 || state == 1) {
        selected = true;
      }
      int sprite = GameLogic2.getSlotValue(id, 2);
      // A slot-19 node with a sprite is hidden at the end of the stage range its value 5 points
      // to. A positive value hides it when selectedStage is the world's highest level count - 1,
      // and any other value hides it when selectedStage is 0.
      if (slot != 19 || sprite == -1 || (GameLogic2.getSlotValue(id, 5) > 0
          ? MainCanvas.selectedStage != GameCore.getHighestLevelCount(MainCanvas.selectedWorld) - 1
          : MainCanvas.selectedStage != 0)) {
        if (sprite != -1) {
          int frame = GameLogic2.getSlotValue(id, 5);
          // Sprites 60..80 stand for level buttons
          if (sprite >= 60 && sprite <= 80) {
            // (sprite - 60) / 4 groups the sprites in fours. Example: 60 to 63 give level 0, drawn
            // as "1", and 64 to 67 give level 1, drawn as "2".
            int level = (sprite - 60) / 4;
            MainCanvas.graphics.setColor(16553241);
            if (level == MainCanvas.selectedWorld) {
              MainCanvas.graphics.setColor(16553241);
              MainCanvas.graphics.fillRect(bx, y, bw, 14);
              MainCanvas.graphics.setColor(4415641);
            }
            if (selected) {
              MainCanvas.graphics.setColor(16777215);
            }
            // The color set last wins, so a locked level, checked with isUnlocked(level, 0), is
            // drawn in its color even when selected or current.
            if (!GameScreen.isUnlocked(level, 0)) {
              MainCanvas.graphics.setColor(15286850);
            }
            int textWidth = GameUtils.measureText(0, "" + (level + 1));
            int fontHeight = getFontHeight(0);
            // Centers the number with (bw - textWidth) >> 1 and (h - fontHeight) >> 1, since >>
            // binds looser than -. Example: bw 20 and text 6 wide gives an x offset of 7.
            GameCore.drawText(0, "" + (level + 1), bx + (bw - textWidth >> 1), y + (h - fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
          } else {
            GameScreen.drawOrientedSprite(sprite, bx, y, Graphics.TOP | Graphics.LEFT, frame);
            // A selected sprite-1 button gets sprite 2 drawn over it with the same frame.
            if (sprite == 1 && selected) {
              GameScreen.drawOrientedSprite(2, bx, y, Graphics.TOP | Graphics.LEFT, frame);
            }
          }
        } else {
          // On screen 0 the button shrinks to the label width plus 20 px while keeping its right
          // edge. Example: bw 100 with text 40 wide moves bx right by 40 and sets bw to 60.
          if (screen == 0) {
            int textWidth = GameUtils.measureText(0, GameEngine.getActorName(id));
            int left = bx + bw - textWidth - 10;
            left -= 10;
            textWidth += 20;
            bx = left;
            bw = textWidth;
          }
          // Evaluates to y + 4, since the two font heights cancel. This centers one text row in a
          // frame fontHeight + 8 tall.
          int ty = y + (getFontHeight(0) + 8 - getFontHeight(0) >> 1);
          String s;
          if ((s = GameEngine.getActorName(id)) != null && s.length() > 0) {
            GameUtils.measureText(0, s);
            if (toggle) {
              if (GameUtils.measureText(0, MainCanvas.strings[8]) >= GameUtils.measureText(0, MainCanvas.strings[9])) {
                GameUtils.measureText(0, MainCanvas.strings[8]);
              } else {
                GameUtils.measureText(0, MainCanvas.strings[9]);
              }
            }
            int fullWidth = bw;
            int frameStyle = 0;
            if (slot == 20) {
              // Slot 20 uses frame style 10113 and is not selected until level 2 of world 0 is
              // unlocked. It blinks while level 3 is locked and menuTick is below 2000; after that
              // doneFlag stops the blinking.
              if (!GameScreen.isUnlocked(0, 2)) {
                frameStyle = 6;
                selected = false;
              }
              if (GameScreen.isUnlocked(0, 2) && !GameScreen.isUnlocked(0, 3) && !MainCanvas.doneFlag) {
                if (MainCanvas.menuTick < 2000) {
                  if (MainCanvas.blinkOn) {
                    selected = true;
                  }
                } else {
                  MainCanvas.doneFlag = true;
                }
              }
            }
            // Base frame 10107, or 10113 when frameStyle is 6. A selected button gets the 10110
            // frame drawn on top.
            drawButtonFrame(frameStyle + 10107, bx, y, bw);
            if (selected) {
              drawButtonFrame(10110, bx, y, bw);
            }
            MainCanvas.graphics.setColor(16777215);
            if (selected) {
              MainCanvas.graphics.setColor(4415641);
            }
            int anchor = Graphics.TOP | Graphics.LEFT;
            int tx;
            // Screens 0 and 6 center the label on the button minus 10 px. Other screens start at
            // the left edge. Toggles and centered items then move left by half the original width,
            // and 10 px padding is added last.
            if (screen != 0 && screen != 6) {
              tx = bx;
            } else {
              tx = bx + (bw >> 1) - 10;
              anchor = Graphics.TOP | Graphics.HCENTER;
            }
            if (toggle || centered) {
              tx -= fullWidth >> 1;
            }
            tx += 10;
            GameCore.drawText(0, s, tx, ty, anchor);
            if (toggle) {
              int ox = tx + (GameUtils.measureText(0, s) + 2);
              // The toggle suffix goes 2 px after the label: strings[8] when options[the item's
              // second short] is 1, strings[9] otherwise.
              GameCore.drawText(0, MainCanvas.options[MainCanvas.shortTable[701 + ((slot << 2) + 1)]] == 1 ? MainCanvas.strings[8] : MainCanvas.strings[9], ox, ty, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
      }
    }
    if (type == 6) {
      int clipX = MainCanvas.clipX;
      int clipY = MainCanvas.clipY;
      int clipW = MainCanvas.clipWidth;
      int clipH = MainCanvas.clipHeight;
      if (!MainCanvas.scrollable) {
        // Unless scrollable is set, the clip is stretched to the screen bottom while scroll content
        // draws, then restored.
        GameUtils.setClipRect(clipX, clipY, clipW, 160 - clipY);
      }
      GameEngine.drawActorLabel(id, x, y, w, h);
      GameUtils.setClipRect(clipX, clipY, clipW, clipH);
    }
    if (type == 14) {
      GameEngine.drawActorLabel(id, x, y, w, h);
    }
    if (type == 15) {
      // Screen 4 frames the full box and draws the node's name as a label. Other screens frame the
      // box less one button height, fontHeight + 8.
      if ((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0) == 4) {
        GameScreen.drawFramedRect(x, y, w, h);
        GameLogic2.drawLabel(GameEngine.getActorName(id), x, y, w);
      } else {
        GameScreen.drawFramedRect(x, y, w, h - (getFontHeight(0) + 8));
      }
    }
    // Types 20481 and 20482 skip all of these and go to GameLogic.drawIcon.
    if (type != 20481 && type != 20482) {
      // Types 7 and 8 are hidden on screen 9 while messages are waiting and drawn everywhere else.
      if ((type == 7 || type == 8) && (GameEngine.messageCount() == 0 || screen != 9)) {
        GameLogic2.drawCenteredItem(id, x, y, w, h);
      }
      if (type == 9) {
        drawListItem(id, x, y, w);
      }
      if (type == 16) {
        GameScreen.drawLabelWithIcon(id, x, y, w, h);
      }
      if (type == 13) {
        // The label is strings[89 + difficulty], or strings[93 + selectedStage] on screen 9, where
        // it also gets button frames.
        String s = MainCanvas.strings[89 + MainCanvas.difficulty];
        if (screen == 9) {
          s = MainCanvas.strings[93 + MainCanvas.selectedStage];
        }
        int tx = x + w / 2;
        int ty = y + (h - getFontHeight(0)) / 2;
        int state = GameCore.getLevel(id);
        if (screen == 9) {
          drawButtonFrame(10107, x, y, w);
          if (state == 2 || state == 1) {
            drawButtonFrame(10110, x, y, w);
          }
        }
        MainCanvas.graphics.setColor(16777215);
        // && binds tighter than ||, so state 1 always colors the text dark, while state 2 does so
        // only while focusHighlight is set.
        if (MainCanvas.focusHighlight && state == 2 || state == 1) {
          MainCanvas.graphics.setColor(4415641);
        }
        GameCore.drawText(0, s, tx, ty, Graphics.TOP | Graphics.HCENTER);
      }
      if (type == 10) {
        MainCanvas.graphics.setColor(4496905);
        // The slider bar is h / 8 tall and at least 1 px, centered vertically. Its thumb, sprite
        // 9, sits at the node's default offset. This type returns at once, before the remaining
        // types.
        int barHeight = GameLogic.max(h >> 3, 1);
        MainCanvas.graphics.fillRect(x, y + (h >> 1) - (h >> 4), w, barHeight);
        GameScreen.drawOrientedSprite(9, x + GameUtils.getDefaultOffset(id, 0), y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER, 0);
        return true;
      }
      // This type draws a frame only on screen 2.
      if (type == 7427351 && (MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0) == 2) {
        GameScreen.drawFramedRect(x, y, w, h);
      }
      // Backgrounds by screen: 0 and 6 use the menu background. Screen 1 draws the game or menu
      // background, then the default fill and a full-screen frame. Screen 9 draws the world maps,
      // 8 nothing, 10 a solid fill plus the level result, and 2 the game background plus fill 17.
      // Any other screen gets the menu background plus the default fill.
      if (type == 1) {
        if (screen != 0 && screen != 6) {
          if (screen == 1) {
            if (!MainCanvas.inGame && MainCanvas.introShown) {
              GameScreen.drawBackground();
            } else {
              GameEngine.drawMenuBackground();
            }
            drawDefaultBackground();
            GameScreen.drawFramedRect(0, 0, 128, 160);
          } else if (screen == 9) {
            // Slide between the previous and the current world map
            if (MainCanvas.introDelay > 0) {
              // offset grows from 0 to 128 as introDelay runs out. Each map is clipped to its own
              // 128 px strip, and the clip is reset to the full screen afterwards.
              int offset = GameUtils.lerpValue(0, 128, 1 - MainCanvas.introDelay, 1);
              // pendingWorld enters from the left when it is lower than selectedWorld, and from
              // the right otherwise, while selectedWorld slides out the other side. Example:
              // offset 32 draws selectedWorld at x 32 and pendingWorld at x -96.
              if (MainCanvas.pendingWorld < MainCanvas.selectedWorld) {
                GameUtils.setClipRect(offset, 0, 128, 160);
                GameEngine.drawPanelBackground(MainCanvas.selectedWorld, offset, 0);
                GameUtils.setClipRect(offset - 128, 0, 128, 160);
                GameEngine.drawPanelBackground(MainCanvas.pendingWorld, offset - 128, 0);
                GameUtils.setClipRect(0, 0, 128, 160);
              } else {
                GameUtils.setClipRect(-offset, 0, 128, 160);
                GameEngine.drawPanelBackground(MainCanvas.selectedWorld, -offset, 0);
                GameUtils.setClipRect(128 - offset, 0, 128, 160);
                GameEngine.drawPanelBackground(MainCanvas.pendingWorld, 128 - offset, 0);
                GameUtils.setClipRect(0, 0, 128, 160);
              }
            } else {
              GameEngine.drawPanelBackground(MainCanvas.selectedWorld, 0, 0);
            }
          } else if (screen != 8) {
            if (screen == 10) {
              MainCanvas.graphics.setColor(3514852);
              MainCanvas.graphics.fillRect(0, 0, 128, 160);
              // The level result is drawn once exitDelay is negative or has reached 250.
              if (MainCanvas.exitDelay < 0 || MainCanvas.exitDelay >= 250) {
                GameUtils.drawLevelResult();
              }
            } else if (screen == 2) {
              GameScreen.drawBackground();
              GameCore.fillBackground(17);
            } else {
              GameEngine.drawMenuBackground();
              if (!isNone(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0)) {
                drawDefaultBackground();
              }
            }
          }
        } else {
          GameEngine.drawMenuBackground();
        }
      }
      if (type == 16640 || type == 16896) {
        drawNamedItem(id, x, y, w, h);
      }
      // The message popup is drawn unless the node's level state is 4.
      if (type == 16384 && GameCore.getLevel(id) != 4) {
        GameScreen.drawMessagePopup();
      }
      // Scroll arrows
      if (type == 11) {
        // Type 11 shows sprite 7 when the menu list's blended y is below -1, meaning it has been
        // scrolled. Screen 2 needs more than 8 px of scroll.
        if (GameScreen.getBlendedY(MainCanvas.menuList) < -1 && (screen != 2 || GameScreen.getBlendedY(MainCanvas.menuList) < -8)) {
          GameScreen.drawOrientedSprite(7, x + (w >> 1), y + h, Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
      } else if (type == 12) {
        // Type 12 shows sprite 7 in frame 2 while the list's blended y is above its height minus
        // rowHeight. Screens other than 1 and 2 also subtract the list's absolute y.
        if (screen == 1) {
          if (GameScreen.getBlendedY(MainCanvas.menuList) > GameEngine.getActorHeight(MainCanvas.menuList) - MainCanvas.rowHeight) {
            GameScreen.drawOrientedSprite(7, x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER, 2);
          }
        } else if (screen == 2) {
          if (GameScreen.getBlendedY(MainCanvas.menuList) > GameEngine.getActorHeight(MainCanvas.menuList) - MainCanvas.rowHeight) {
            GameScreen.drawOrientedSprite(7, x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER, 2);
          }
        } else if (GameScreen.getBlendedY(MainCanvas.menuList) > GameEngine.getActorHeight(MainCanvas.menuList) - MainCanvas.rowHeight - getAbsoluteY(MainCanvas.menuList)) {
          GameScreen.drawOrientedSprite(7, x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER, 2);
        }
      }
      return true;
    }
    // Only types 20481 and 20482 reach this point; all other types return above.
    GameLogic.drawIcon(id, type, x, y, w, h);
    return true;
  }
  
  /**
   * Returns the saved selection for screens 0, 1, 2, 6 and 9, and -1 for any other screen.
   * openRootMenu seeds them as 1, -1, 6, 2 and 25, and reinitialize resets screen 2's value to -1.
   */
  public static int getSavedSelection()
  {
    switch (MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0) {
      case 0:
        return MainCanvas.auxBn;
      case 1:
        return MainCanvas.auxBp;
      case 2:
        return MainCanvas.auxBo;
      case 6:
        return MainCanvas.auxBr;
      case 9:
        return MainCanvas.auxBq;
      default:
        return -1;
    }
  }
  
  /**
   * Draws one row of a type-9 list. A node with a sprite in slot value 2 draws only that sprite.
   * Otherwise the name is drawn white, or dark when the state is 1 or 2. A centered item is
   * centered on its own measured width, and a toggle puts its on/off sprite, 10 or 11, in the 10
   * px before the text.
   */
  private static void drawListItem(int id, int x, int y, int w)
  {
    int state = GameCore.getLevel(id);
    int slot = GameLogic2.getSlotValue(id, 1);
    boolean centered = MainCanvas.shortTable[701 + (slot << 2)] == 5;
    boolean toggle = MainCanvas.shortTable[701 + (slot << 2)] == 4;
    boolean selected = false;
    if (state == 2 || state == 1) {
      selected = true;
    }
    int sprite;
    // Returns right after the sprite, so a sprite row never shows a name or toggle.
    if ((sprite = GameLogic2.getSlotValue(id, 2)) != -1) {
      GameScreen.drawOrientedSprite(sprite, x, y, Graphics.TOP | Graphics.LEFT, 0);
      return;
    }
    String s;
    if ((s = GameEngine.getActorName(id)) != null && s.length() > 0) {
      int textWidth = GameUtils.measureText(0, s);
      if (!centered) {
        textWidth = w;
      }
      MainCanvas.graphics.setColor(16777215);
      if (selected) {
        MainCanvas.graphics.setColor(4415641);
      }
      int tx = x;
      // Example: w 100 and text 40 wide at x 0 give tx 30.
      if (centered) {
        tx = x + (w >> 1) - (textWidth >> 1);
      }
      // Toggle text moves 10 px right, and tx is moved back afterwards so the icon lands at the
      // row's original x.
      if (toggle) {
        tx += 10;
      }
      GameCore.drawText(0, s, tx, y, Graphics.TOP | Graphics.LEFT);
      if (toggle) {
        tx -= 10;
      }
      if (toggle) {
        GameScreen.drawOrientedSprite(MainCanvas.options[MainCanvas.shortTable[701 + ((slot << 2) + 1)]] == 1 ? 10 : 11, tx, y + (getFontHeight(0) >> 1), Graphics.VCENTER | Graphics.LEFT, 0);
      }
    }
  }
  
  /**
   * Per-frame update with the step capped at 400. Menu item 0 only feeds a key press. State 4300
   * runs the level: clocks, displayed score, spawning, time-up and the exit walk with saved
   * records, pet slots, floating texts, the power-up dialog, the order queue, combos, units, then
   * fixed 25-unit layout ticks. Other states only add to totalTime.
   */
  public static void update()
  {
    int step = 400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta;
    MainCanvas.totalTime += step;
    int state = GameEngine.currentMenuItem();
    int elapsed = step;
    int ticks = 0;
    switch (state) {
      case 0:
        // Feeds the key code shortTable[21] - 50 to the canvas and returns before any level
        // update.
        MainCanvas.instance.keyPressed(MainCanvas.shortTable[21] - 50);
        return;
      case 4300:
        {
          // Game time stands still while a blocking command is queued
          if (MainCanvas.queueHead != MainCanvas.queueTail && MainCanvas.messageQueue[MainCanvas.queueHead].kind != 3) {
            MainCanvas.gameDelta = 0;
            MainCanvas.realDelta = 0;
          } else {
            // On the first running frame of a level, startDelay is set to 2000. The spawn timer,
            // the time limit and the units do not advance until it runs out.
            if (!MainCanvas.levelStarted) {
              MainCanvas.startDelay = 2000;
              MainCanvas.levelStarted = true;
            }
            MainCanvas.gameDelta = 400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta;
            // While GameCore.isBusy is true, game time runs at half the capped step, while the
            // effect, UI and real clocks keep the full step.
            if (GameCore.isBusy()) {
              MainCanvas.gameDelta /= 2;
            }
            MainCanvas.gameTime += MainCanvas.gameDelta;
            MainCanvas.effectDelta = 400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta;
            MainCanvas.uiDelta = 400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta;
            MainCanvas.realDelta = 400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta;
            if (GameCore.isBusy()) {
              MainCanvas.gameDelta = MainCanvas.realDelta / 2;
            }
            MainCanvas.effectTime += MainCanvas.effectDelta;
            MainCanvas.uiTime += MainCanvas.uiDelta;
            MainCanvas.realTime += MainCanvas.realDelta;
          }
          // Hint ages advance by game time, so they stand still while a blocking command sets
          // gameDelta to 0.
          int gameDelta = MainCanvas.gameDelta;
          for (int i = 0; i < 8; i++) {
            MainCanvas.hintAges[i] += gameDelta;
          }
          // displayedScore is 16.16 fixed point. It climbs toward score << 16 by 200 a second of
          // the frame's step, and snaps to it on overshoot. When the score drops, any increment
          // already overshoots, so the display snaps at once.
          if (MainCanvas.score != MainCanvas.displayedScore >> 16 && (MainCanvas.displayedScore += GameLogic.max(1, (int) (13107200L * gameDelta / 1000))) > MainCanvas.score << 16) {
            // Example: gameDelta 50 adds 13107200 * 50 / 1000 = 655360, which is 10 points. With
            // score 5 and display 0, the step overshoots 5 << 16 and snaps to it.
            MainCanvas.displayedScore = MainCanvas.score << 16;
          }
          // scoreFlash counts down in real time and stops at 0.
          if (MainCanvas.scoreFlash > 0 && (MainCanvas.scoreFlash -= MainCanvas.realDelta) < 0) {
            MainCanvas.scoreFlash = 0;
          }
          if (MainCanvas.startDelay <= 0) {
            MainCanvas.spawnTimer -= MainCanvas.gameDelta;
          }
          // getSpawnInterval is added rather than assigned, so time overshot carries into the next
          // interval. When 25 units are active or spawnOrder is used up, the timer is still reset
          // but nothing spawns.
          if (MainCanvas.spawnTimer <= 0 && MainCanvas.timeLeft >= 0) {
            MainCanvas.spawnTimer += GameCore.getSpawnInterval();
            if (MainCanvas.activeUnitCount < 25 && MainCanvas.spawnIndex < MainCanvas.totalUnits) {
              // Kind 1 spawns one customer sent to a seat. Kinds 2, 3 and 4 spawn groups of 1, 2
              // and 4. Any other kind spawns nothing.
              int kind = MainCanvas.spawnOrder[MainCanvas.spawnIndex];
              MainCanvas.spawnIndex++;
              switch (kind) {
                case 1:
                  {
                    int unit = GameLogic2.spawnCustomer(-1, 0);
                    MainCanvas.activeUnitCount++;
                    int target;
                    // claimFreeSeat returns the seat as x << 16 | y, or -1 when none is free, in
                    // which case the new customer is sent to the exit.
                    if ((target = GameLogic.claimFreeSeat(unit)) == -1) {
                      GameLogic2.sendUnitToExit(unit);
                      break;
                    }
                    // unitData holds 25 ints per unit, with units numbered from 1. Fields 6 and 7
                    // are shifted right by 10 to get the coordinates used for pathfinding.
                    int ux = MainCanvas.unitData[(unit - 1) * 25 + 6] >> 10;
                    int uy = MainCanvas.unitData[(unit - 1) * 25 + 7] >> 10;
                    int tx = target >> 16;
                    short ty = (short) target;
                    GameLogic2.clearTable(unit);
                    // The unit enters state 11 only when findPath finds a route to the seat.
                    if (GameEngine.findPath(unit, ux, uy, tx, ty, 0)) {
                      GameScreen.setUnitState(unit, 11);
                    }
                    break;
                  }
                case 2:
                  GameScreen.spawnCustomerGroup(1, 0);
                  break;
                case 3:
                  GameScreen.spawnCustomerGroup(2, 0);
                  break;
                case 4:
                  GameScreen.spawnCustomerGroup(4, 0);
                  break;
                default:
                  break;
              }
            }
          }
          if (MainCanvas.startDelay <= 0) {
            MainCanvas.timeLeft -= MainCanvas.gameDelta;
          }
          // On the first frame with no time left, endDelay starts at 2000. Later frames count it
          // down in real time.
          if (MainCanvas.timeLeft <= 0) {
            if (!MainCanvas.timeUp) {
              MainCanvas.timeUp = true;
              MainCanvas.endDelay = 2000;
            } else {
              MainCanvas.endDelay -= MainCanvas.realDelta;
            }
            // The level ends once no units remain after time is up. levelEnding keeps resetSlots
            // to a single call.
            if (MainCanvas.activeUnitCount <= 0 && !MainCanvas.levelEnding) {
              MainCanvas.levelEnding = true;
              GameUtils.resetSlots();
            }
            if (MainCanvas.levelEnding && !MainCanvas.exitStarted) {
              MainCanvas.exitStarted = true;
              int exitPos;
              placeUnit((exitPos = GameUtils.getExitPosition()) >> 16, (short) exitPos, false);
              if (MainCanvas.hasPartner) {
                GameLogic.moveUnit(MainCanvas.partnerUnit, exitPos >> 16, (short) exitPos, 1);
              }
              // The exit is timed so that results wait for the longer of the walk and endDelay +
              // 1000. Example: a walk of 600 with endDelay 2000 gives 400 - 2400 = -2000, so
              // exitTimer passes 1000 after 3000. A walk of 3500 gives -2500 and no wait.
              MainCanvas.exitTimer = -GameEngine.getPathEndCost(MainCanvas.playerUnit) + 1000;
              int travel;
              if ((travel = GameEngine.getPathEndCost(MainCanvas.playerUnit)) < MainCanvas.endDelay + 1000) {
                int wait = MainCanvas.endDelay + 1000 - travel;
                MainCanvas.exitTimer -= wait;
              }
              MainCanvas.exitWalking = true;
              // Player input is locked for the whole exit walk.
              MainCanvas.inputLocked = true;
            }
            if (MainCanvas.exitWalking) {
              MainCanvas.exitTimer += MainCanvas.realDelta;
            }
            // Results: the best score and medal are merged with the saved values and written as
            // the level's 3 ints (unlocked, best, medal). Example: world 1, stage 2 uses indices
            // 36 to 38.
            if (MainCanvas.exitTimer > 1000) {
              MainCanvas.selectedWorld = MainCanvas.currentWorld;
              int best = GameLogic2.getSavedValue(MainCanvas.currentWorld, MainCanvas.currentStage, 1);
              if (MainCanvas.score > best) {
                best = MainCanvas.score;
              }
              int medal;
              // A medal already earned is kept. Otherwise it is granted when the score reaches
              // expertScore.
              if ((medal = GameLogic2.getSavedValue(MainCanvas.currentWorld, MainCanvas.currentStage, 2)) == 0 && MainCanvas.score >= MainCanvas.expertScore) {
                medal = 1;
              }
              // Each level takes 3 ints and each world 10 levels, the same layout as unlockLevel
              // and newGame.
              int record = (MainCanvas.currentWorld * 10 + MainCanvas.currentStage) * 3;
              MainCanvas.levelRecords[record] = 1;
              MainCanvas.levelRecords[record + 1] = best;
              MainCanvas.levelRecords[record + 2] = medal;
              // goalScore is the pass mark. Reaching it unlocks the next level and moves selectedStage
              // forward, or moves to the next world after level 10 while selectedWorld is below 4.
              if (!GameScreen.isUnlocked(MainCanvas.currentWorld, MainCanvas.currentStage + 1) && MainCanvas.score >= MainCanvas.goalScore) {
                unlockLevel(MainCanvas.currentWorld, MainCanvas.currentStage + 1);
              }
              if (MainCanvas.score >= MainCanvas.goalScore) {
                if (MainCanvas.selectedStage + 1 == 10) {
                  MainCanvas.winFlag = true;
                }
                if (MainCanvas.winFlag && MainCanvas.selectedWorld < 4) {
                  MainCanvas.selectedWorld++;
                  MainCanvas.selectedStage = 0;
                } else {
                  MainCanvas.selectedStage = GameEngine.min(MainCanvas.selectedStage + 1, 9);
                }
              }
              // Passing level 10 (stage 9) of any world but world 4 sets resumeFlag.
              if (MainCanvas.currentWorld != 4 && MainCanvas.currentStage == 9 && MainCanvas.score >= MainCanvas.goalScore) {
                MainCanvas.resumeFlag = true;
              }
              // The game is saved before leaving the level, so the new record, unlock and
              // selection are stored by the time the results show.
              GameLogic2.saveGame();
              MainCanvas.levelEndPending = true;
              MainCanvas.resultsPending = true;
              GameLogic.saveAndLeaveLevel();
            }
          }
          // startDelay counts down in real time and stops once it goes below 0, which lets the
          // checks on startDelay <= 0 hold from then on.
          if (MainCanvas.startDelay >= 0) {
            MainCanvas.startDelay -= MainCanvas.realDelta;
          }
          // A slot holding 0 or more is occupied and its value counts down by game time. The
          // countdown pauses while isInQueue reports the slot's cell, shifted by (+2, +4), as
          // queued.
          if (hasPetSlots()) {
            if (MainCanvas.petTimer > 0) {
              MainCanvas.petTimer -= MainCanvas.gameDelta;
            }
            for (int i = 0; i < 3; i++) {
              if (MainCanvas.petSlotItems[i] >= 0) {
                int packed;
                // Packs the slot position shifted by 2 cells in x and 4 in y as x << 16 | y.
                int pos = MainCanvas.petSlotItems[i] >= 0
                    ? ((packed = getPetSlotPosition(i)) >> 16) + 2 << 16 & ~0xffff | (short) packed + 4 & 0xffff : -1;
                if (!GameUtils.isInQueue(pos)) {
                  MainCanvas.petSlotItems[i] -= MainCanvas.gameDelta;
                }
              }
            }
          }
          // comboTimer counts down by game time and stops at 0.
          if ((MainCanvas.comboTimer -= MainCanvas.gameDelta) < 0) {
            MainCanvas.comboTimer = 0;
          }
          // Floating texts: 8 values each
          for (int i = 0; i < 10; i++) {
            if (MainCanvas.floatingTexts[(i << 3) + 5] > 0) {
              // Index 7 is a start delay. After it runs out, index 5 counts down from 2000 and
              // index 4 falls by speed times gameDelta.
              if (MainCanvas.floatingTexts[(i << 3) + 7] > 0) {
                MainCanvas.floatingTexts[(i << 3) + 7] -= MainCanvas.gameDelta;
              } else {
                // Speed grows from 5 to 22 as the text ages. Example: at 1000 left, 5 + 17 * 1000
                // / 2000 = 13.
                int speed = 5 + 17 * (2000 - MainCanvas.floatingTexts[(i << 3) + 5]) / 2000;
                MainCanvas.floatingTexts[(i << 3) + 5] -= MainCanvas.gameDelta;
                MainCanvas.floatingTexts[(i << 3) + 4] -= speed * MainCanvas.gameDelta;
              }
            }
          }
          switch (MainCanvas.powerUpState) {
            case 2:
              // In power-up state 2, after 3600 of real time the pending event is ticked, the
              // power-up is switched off and the turn is reset.
              if ((MainCanvas.dialogTimer += MainCanvas.realDelta) > 3600) {
                GameScreen.tickPendingEvent();
                MainCanvas.powerUpActive = false;
                GameCore.resetTurn();
              }
              break;
            default:
              break;
          }
          // When the queue timer runs out, the entry at queueSlot leaves the order queue. Once the
          // queue is empty, the selection is restored.
          if (MainCanvas.queueTimer > 0 && (MainCanvas.queueTimer -= MainCanvas.gameDelta) <= 0) {
            MainCanvas.queueTimer = 0;
            removeFromQueue(MainCanvas.queueSlot);
            MainCanvas.queueSlot = -1;
            if (MainCanvas.orderQueueReady < 1) {
              GameLogic.restoreSelection();
            }
          }
          if (MainCanvas.queueFlashTimer > 0) {
            MainCanvas.queueFlashTimer -= MainCanvas.gameDelta;
          }
          // A pending combo is handled once comboDelay is 0. After the handling, comboDelay is set
          // to 200 and counts down in real time, and resetEntities runs when it expires.
          if (MainCanvas.comboDelay > 0) {
            if ((MainCanvas.comboDelay -= MainCanvas.realDelta) <= 0) {
              GameEngine.resetEntities();
            }
          } else if (MainCanvas.comboPending) {
            // Types 32 and 33 take the else branch. Every other type pushes the combo and ticks
            // each station once, or twice for types 30 and 31. Types 80 to 87 skip addPending and
            // the player's item action.
            if (MainCanvas.comboType != 32 && MainCanvas.comboType != 33) {
              if (MainCanvas.comboType < 80 || MainCanvas.comboType > 87) {
                GameLogic.addPending(MainCanvas.comboType);
              }
              GameEngine.pushCombo(MainCanvas.comboType);
              // resetEntities runs after this 200 delay has counted down on realDelta.
              MainCanvas.comboDelay = 200;
              for (int i = 0; i < MainCanvas.comboCount; i++) {
                GameCore.tickEffect(MainCanvas.stationStates[i]);
                if (MainCanvas.comboType == 30 || MainCanvas.comboType == 31) {
                  GameCore.tickEffect(MainCanvas.stationStates[i]);
                }
                if ((MainCanvas.comboType == 10 || MainCanvas.comboType == 12) && GameLogic.getStatValue(8) < 1) {
                  // Hint 41 appears at the type-13 position, unpacked as x from the high 16 bits
                  // and y from the low 16, for combos 10 and 12 while stat 8 is below 1.
                  GameLogic.showHint(41, GameLogic.findPositionOfType(13) >> 16, (short) GameLogic.findPositionOfType(13));
                }
              }
              if (GameUtils.getEntityKind(MainCanvas.playerUnit) == 2 && (MainCanvas.comboType < 80 || MainCanvas.comboType > 87)) {
                GameLogic.popQueue();
                GameLogic2.selectItemAction(MainCanvas.playerUnit, MainCanvas.comboType);
              }
            } else {
              // Types 32 and 33 tick each station three times. A kind-2 player runs a delayed
              // action, and any other player pushes the combo.
              for (int i = 0; i < MainCanvas.comboCount; i++) {
                GameCore.tickEffect(MainCanvas.stationStates[i]);
                GameCore.tickEffect(MainCanvas.stationStates[i]);
                GameCore.tickEffect(MainCanvas.stationStates[i]);
              }
              if (GameUtils.getEntityKind(MainCanvas.playerUnit) == 2) {
                GameUtils.handleDelayedAction(MainCanvas.comboType);
              } else {
                GameEngine.pushCombo(MainCanvas.comboType);
              }
              MainCanvas.comboDelay = 200;
            }
          }
          GameCore.tickTimers();
          GameLogic.updateRecords();
          if (MainCanvas.startDelay <= 0) {
            GameLogic.updateUnits(MainCanvas.gameDelta);
          }
          // Fixed 25 ms ticks
          int clamped = elapsed <= 0 ? 0 : elapsed >= 400 ? 400 : elapsed;
          // Example: elapsed 60 with the accumulator at 0 goes -60, -35, -10, 15, giving 3 ticks
          // and carrying 15 to the next frame.
          MainCanvas.stepAccumulator -= clamped;
          while (MainCanvas.stepAccumulator < 0) {
            MainCanvas.stepAccumulator += 25;
            ticks++;
          }
          for (int i = 0; i < ticks; i++) {
            GameLogic2.updateLayout();
          }
          // Moving objects and the message queue run once per frame, and the message queue gets
          // the full capped step.
          GameScreen.updateMovingObjects(false);
          GameCore.updateMessageQueue(elapsed);
          break;
        }
      default:
        break;
    }
  }
  
  /**
   * Starts a fresh save: all 50 level records (150 ints) are cleared and world 0, level 0 is
   * unlocked. Difficulty goes to 1, the tutorial is switched on, selections are reset, and the 42
   * hint states and 9 option bytes are cleared. The game and options are then saved.
   */
  public static void newGame()
  {
    for (int i = 0; i < 150; i += 3) {
      MainCanvas.levelRecords[i] = 0;
      MainCanvas.levelRecords[i + 1] = 0;
      MainCanvas.levelRecords[i + 2] = 0;
    }
    MainCanvas.levelRecords[0] = 1;
    MainCanvas.difficulty = 1;
    MainCanvas.tutorialEnabled = true;
    MainCanvas.selectedStage = 0;
    MainCanvas.selectedWorld = 0;
    MainCanvas.currentWorld = 0;
    for (int i = 0; i < 42; i++) {
      MainCanvas.hintStates[i] = 0;
    }
    for (int i = 0; i < 9; i++) {
      MainCanvas.optionBytes[i] = 0;
    }
    // The game is saved before options[2] is cleared, and saveOptions stores that change
    // separately.
    GameLogic2.saveGame();
    MainCanvas.options[2] = 0;
    GameCore.saveOptions();
    MainCanvas.doneFlag = false;
  }
  
  /**
   * Sets only the unlocked flag, the first of a level's 3 ints, and leaves best score and medal as
   * they are. Example: world 1, level 0 sets index 30.
   */
  public static void unlockLevel(int world, int level)
  {
    MainCanvas.levelRecords[(world * 10 + level) * 3] = 1;
  }
  
  /**
   * Rebuilds the node tree, sets dialogOpen and empties the command queue. If bit 0 of
   * commandFlags was set, the pending commands are moved to the front of the queue. commandFlags
   * shifts right one bit per call, so its bits are consumed in order. Example: 0b101 moves
   * commands on the first and third calls.
   */
  public static void reinitialize()
  {
    // auxBo, the saved selection that getSavedSelection returns for screen 2, is cleared before
    // the tree is rebuilt.
    MainCanvas.auxBo = -1;
    initState();
    MainCanvas.dialogOpen = true;
    MainCanvas.queueHead = 0;
    MainCanvas.queueTail = 0;
    int flag = MainCanvas.commandFlags & 1;
    MainCanvas.commandFlags >>= 1;
    if (flag != 0) {
      // Move the pending commands to the front of the queue
      while (MainCanvas.pendingCommands > 0) {
        // Entries read from queueCapacity upward are written from pendingCommands - 1 downward, so
        // their order is reversed. Fields are copied one by one, so the Building objects stay in
        // their slots. queueTail ends up at the number of entries moved.
        int src = MainCanvas.queueCapacity++;
        int dst = --MainCanvas.pendingCommands;
        // An entry already in its final slot is not copied onto itself.
        if (dst != src) {
          Building to = MainCanvas.messageQueue[dst];
          Building from = MainCanvas.messageQueue[src];
          to.kind = from.kind;
          to.textRef = from.textRef;
          to.leftTarget = from.leftTarget;
          to.rightTarget = from.rightTarget;
          to.boxX = from.boxX;
          to.boxY = from.boxY;
          to.boxW = from.boxW;
          to.boxH = from.boxH;
          to.animPos = from.animPos;
          to.style = from.style;
          to.vx = from.vx;
          to.animMode = from.animMode;
          to.vy = from.vy;
          to.animLen = from.animLen;
          to.animEnd = from.animEnd;
          to.wobble = from.wobble;
          to.pending = from.pending;
          to.needsRefresh = from.needsRefresh;
        }
        MainCanvas.queueTail++;
      }
      // commandsReady is set only when commands were moved.
      MainCanvas.commandsReady = true;
    }
  }
  
  public static void drawDefaultBackground()
  {
    GameCore.fillBackground(17);
  }
  
  /**
   * Draws four nested rectangles, each 1 px smaller on every side, fontHeight + 8 tall. Style
   * 10110 changes only the inner fill, and 10113 uses a grey set. Any other style, such as 10107,
   * uses the default colors. Example: font height 12 gives a 20 px frame with a fill 14 px tall
   * and w - 6 wide.
   */
  public static void drawButtonFrame(int style, int x, int y, int w)
  {
    int outer = 16576182;
    int border = 16553241;
    int inner = 9514507;
    int fill = 4168655;
    if (style == 10110) {
      fill = 11070204;
    }
    if (style == 10113) {
      outer = 14540253;
      border = 11184810;
      inner = 6710886;
      fill = 8421504;
    }
    MainCanvas.graphics.setColor(outer);
    MainCanvas.graphics.fillRect(x, y, w, getFontHeight(0) + 8);
    MainCanvas.graphics.setColor(border);
    MainCanvas.graphics.fillRect(x + 1, y + 1, w - 2, getFontHeight(0) + 8 - 2);
    MainCanvas.graphics.setColor(inner);
    MainCanvas.graphics.fillRect(x + 2, y + 2, w - 4, getFontHeight(0) + 8 - 4);
    MainCanvas.graphics.setColor(fill);
    MainCanvas.graphics.fillRect(x + 3, y + 3, w - 6, getFontHeight(0) + 8 - 6);
  }
  
  public static void drawFade(int value)
  {
    int frame;
    // The low byte divided by 31 gives a frame from 0 to 8. Frames 1 to 8 fill backgrounds 37 to
    // 44. Example: value 100 gives frame 3 and background 39.
    if ((frame = (value & 0xff) / 31) > 0 && frame <= 43) {
      GameCore.fillBackground(37 + (frame - 1));
    }
    // Frame 8 (low byte 248 to 255) also paints the screen black after the background.
    if (frame > 7) {
      MainCanvas.graphics.setColor(0);
      MainCanvas.graphics.fillRect(0, 0, 128, 160);
    }
  }
  
  /**
   * stationRecords holds 5 ints per station: type at 0, kind at 1, and cell x and y at 2 and 3,
   * which collectHotspots reads.
   */
  public static int getStationKind(int station)
  {
    return MainCanvas.stationRecords[station * 5 + 1];
  }
  
  /**
   * A negative station gives -1 instead of reading the array.
   */
  public static int getStationType(int station)
  {
    if (station < 0) {
      return -1;
    }
    return MainCanvas.stationRecords[station * 5];
  }
  
  /**
   * Writes the same x and y into all three coordinate pairs of the unit, fields 6 and 7, 8 and 9,
   * and 10 and 11.
   */
  public static void setUnitPosition(int unit, int x, int y)
  {
    int base = (unit - 1) * 25;
    MainCanvas.unitData[base + 6] = x;
    MainCanvas.unitData[base + 7] = y;
    MainCanvas.unitData[base + 8] = x;
    MainCanvas.unitData[base + 9] = y;
    MainCanvas.unitData[base + 10] = x;
    MainCanvas.unitData[base + 11] = y;
  }
  
  /**
   * Field 20 is the unit's group. A negative group changes nothing.
   */
  public static void setGroupField(int unit, int field, int value)
  {
    int group;
    if ((group = MainCanvas.unitData[(unit - 1) * 25 + 20]) < 0) {
      return;
    }
    // Units are numbered 1 to 30. Each one in the same group, and the unit itself, gets the value.
    for (int i = 1; i <= 30; i++) {
      if (MainCanvas.unitData[(i - 1) * 25 + 20] == group || unit == i) {
        MainCanvas.unitData[(i - 1) * 25 + field] = value;
      }
    }
  }
  
  /**
   * Manhattan distance to goalX and goalY times 10. Example: goal (5, 5) and point (2, 7) give (3
   * + 2) * 10 = 50.
   */
  public static int distanceCost(int x, int y)
  {
    return (abs(MainCanvas.goalX - x) + abs(MainCanvas.goalY - y)) * 10;
  }
  
  /**
   * Tests the point against the 58 by 84 box at the timer panel position, using
   * GameLogic2.containsPoint.
   */
  public static boolean isOnCounter(int x, int y)
  {
    return GameLogic2.containsPoint(x, y, MainCanvas.timerPanelX, MainCanvas.timerPanelY, 58, 84);
  }
  
  /**
   * Starts an order for recipe. The 6 order and station slots are cleared. Matching entries of
   * recipeTable then fill orderItems with items that pass their stat check and isAvailable,
   * without duplicates and in table order. Finally the order's position (64, 106), its pattern,
   * step 3 and time limit are set.
   */
  public static void prepareOrder(int recipe)
  {
    MainCanvas.orderStartTime = MainCanvas.gameTime;
    MainCanvas.orderActive = true;
    MainCanvas.comboPending = false;
    MainCanvas.comboType = -1;
    for (int i = 0; i < 6; i++) {
      MainCanvas.orderItems[i] = -1;
      MainCanvas.stationStates[i] = -1;
    }
    MainCanvas.comboCount = 0;
    // Each table entry: length, recipe id, items...
    int length;
    // pos is advanced inside the body by ++pos, so it points at the recipe id while the items are
    // read at pos + 1 and on.
    for (int pos = 0; pos < MainCanvas.recipeTable.length; pos += length) {
      length = MainCanvas.recipeTable[pos];
      if (MainCanvas.recipeTable[++pos] == recipe) {
        for (int j = 1; j < length - 1; j++) {
          int item;
          switch (item = MainCanvas.recipeTable[pos + j]) {
            // Items 25 and 26 need stat value 2, or 3 for recipe 34. Items 72 and 73 need 1.
            // Example: recipe 34 with stat 2 for item 25 leaves item 25 out.
            case 25:
            case 26:
              if (GameLogic.getStatValue(item) < (recipe == 34 ? 3 : 2)) {
                continue;
              }
              break;
            case 72:
            case 73:
              if (GameLogic.getStatValue(item) >= 1) {
                break;
              }
              continue;
            default:
              break;
          }
          if (GameLogic2.isAvailable(item)) {
            // The first empty slot takes the item. A slot that already holds it stops the search,
            // so each item appears once.
            for (int slot = 0; slot < 6; slot++) {
              if (MainCanvas.orderItems[slot] < 0) {
                MainCanvas.orderItems[slot] = item;
                break;
              }
              if (MainCanvas.orderItems[slot] == item) {
                break;
              }
              // Item 58 goes right after item 57
              if (item == 58 && MainCanvas.orderItems[slot] == 57 && MainCanvas.orderItems[slot + 1] != item) {
                // Inserting after 57 shifts the later slots one place right, and the value in the
                // last slot is dropped.
                int at = slot + 1;
                for (int k = 6 - 1; k > at; k--) {
                  MainCanvas.orderItems[k] = MainCanvas.orderItems[k - 1];
                }
                MainCanvas.orderItems[at] = item;
                break;
              }
            }
          }
        }
      }
    }
    // The order is shown at the fixed point (64, 106).
    MainCanvas.orderX = 64;
    MainCanvas.orderY = 106;
    GameEngine.matchPattern(recipe, false);
    MainCanvas.orderStep = 3;
    MainCanvas.orderTime = MainCanvas.orderTimeLimit;
    GameUtils.updateCurrentValue();
  }
  
  /**
   * Counts the order slots that hold an item (0 or more), out of 6.
   */
  public static int countOrderItems()
  {
    int count = 0;
    for (int i = 0; i < 6; i++) {
      if (MainCanvas.orderItems[i] >= 0) {
        count++;
      }
    }
    return count;
  }
  
  public static void addScore(int points)
  {
    // The score never goes below 0.
    if ((MainCanvas.score += points) < 0) {
      MainCanvas.score = 0;
    }
    // Popups fire only on the call that crosses a threshold. If one call crosses both, only the
    // expertScore popup shows.
    if (MainCanvas.score >= MainCanvas.expertScore && MainCanvas.score - points < MainCanvas.expertScore) {
      GameScreen.addFloatingText(16722132, 126, 0, 64 + MainCanvas.scrollX, 17, 2000, 1);
      MainCanvas.scoreFlash = 1500;
      return;
    }
    if (MainCanvas.score >= MainCanvas.goalScore && MainCanvas.score - points < MainCanvas.goalScore) {
      GameScreen.addFloatingText(16722132, 125, 0, 64 + MainCanvas.scrollX, 17, 2000, 1);
      MainCanvas.scoreFlash = 1500;
    }
  }
  
  /**
   * Hits only the cell 10 rows below the bonus spot. Example: bonus at (4, 6) is collected at (4,
   * 16). Hint 35 is dismissed and the portal there is returned.
   */
  public static int collectAt(int x, int y)
  {
    if (x == MainCanvas.bonusX && y - 10 == MainCanvas.bonusY) {
      GameLogic.dismissHint(35);
      return GameEngine.findPortal(x, y - 10);
    }
    return -1;
  }
  
  /**
   * Edges are inclusive, so a width w covers w + 1 pixels. Example: x 0 and w 15 accept 0 to 15.
   */
  public static boolean isInArea(int px, int py, int x, int y, int w, int h)
  {
    if (px >= x && px <= x + w && py >= y && py <= y + h) {
      return true;
    }
    return false;
  }
  
  public static void drawHud()
  {
    // The bar spans 101 px for 1.25 times expertScore. Example: expertScore 400 gives scale 500; the gold mark
    // sits at 80 and a score of 250 fills 50.
    int scale = MainCanvas.expertScore + (MainCanvas.expertScore >> 2);
    MainCanvas.graphics.setColor(16488215);
    MainCanvas.graphics.fillRect(0, 0, 128, 7);
    MainCanvas.graphics.setColor(0);
    MainCanvas.graphics.drawLine(0, 7, 128, 7);
    MainCanvas.graphics.setColor(16488215);
    MainCanvas.graphics.fillRect(2, 0, 10, 10);
    MainCanvas.graphics.setColor(0);
    MainCanvas.graphics.drawRect(2, 0, 10, 10);
    // The clock face changes color for the last quarter of the level.
    if (MainCanvas.timeLeft < MainCanvas.levelDuration >> 2) {
      MainCanvas.graphics.setColor(16272484);
      MainCanvas.graphics.fillArc(3, 1, 8, 8, 0, 360);
    } else {
      MainCanvas.graphics.setColor(14415103);
      MainCanvas.graphics.fillArc(3, 1, 8, 8, 0, 360);
    }
    MainCanvas.graphics.setColor(0);
    MainCanvas.graphics.drawArc(3, 1, 8, 8, 0, 360);
    // Clock hand
    int angle;
    if (MainCanvas.timeUp) {
      angle = 0;
    } else {
      // The hand sweeps 0 to 1024 over the level and is held at 0 once time is up. Example:
      // halfway gives 512.
      angle = 1024 * (MainCanvas.levelDuration - MainCanvas.timeLeft) / MainCanvas.levelDuration;
    }
    // The table index is angle >> 1, masked to 512 entries. The second lookup is 128 entries, a
    // quarter of the table, ahead. The hand is 4 px long with table values scaled by 1024.
    int dx = 4 * MainCanvas.sinTable[angle >> 1 & 0x1ff] / 1024;
    int dy = -(4 * MainCanvas.sinTable[(angle >> 1) + 128 & 0x1ff] / 1024);
    MainCanvas.graphics.setColor(0);
    MainCanvas.graphics.drawLine(7, 5, dx + 7, dy + 5);
    int bx = 23;
    int goldMark = MainCanvas.expertScore * 101 / scale;
    int silverMark = MainCanvas.goalScore * 101 / scale;
    int fill;
    // The fill uses the animated displayedScore, not score, and is capped at the 101 px bar.
    if ((fill = 101 * (MainCanvas.displayedScore >> 16) / scale) > 101) {
      fill = 101;
    }
    // Bar caps are sprites 63 and 65, with sprite 64 repeated every 3 px between them.
    GameScreen.drawOrientedSprite(63, 23, 3, Graphics.VCENTER | Graphics.LEFT, 0);
    bx += 4;
    for (; bx < 120; bx += 3) {
      GameScreen.drawOrientedSprite(64, bx, 3, Graphics.VCENTER | Graphics.LEFT, 0);
    }
    GameScreen.drawOrientedSprite(65, 119, 3, Graphics.VCENTER | Graphics.LEFT, 0);
    // The fill is drawn 1 px per sprite, clipped at x 123 so it stays inside the bar.
    GameUtils.setClipRect(0, 0, 123, 160);
    for (int i = 0; i < fill - 1; i++) {
      GameScreen.drawOrientedSprite(66, i + 23, 3, Graphics.VCENTER | Graphics.LEFT, 0);
    }
    GameUtils.setClipRect(0, 0, 128, 160);
    GameScreen.drawOrientedSprite(67, 20, 3, Graphics.VCENTER | Graphics.HCENTER, 0);
    // Sprite 14 marks goalScore and sprite 16 marks expertScore, the same badges drawTextBox uses.
    GameScreen.drawOrientedSprite(14, silverMark + 23, 3, Graphics.VCENTER | Graphics.HCENTER, 0);
    GameScreen.drawOrientedSprite(16, goldMark + 23, 3, Graphics.VCENTER | Graphics.HCENTER, 0);
  }
  
  /**
   * Draws what belongs to one depth row: world 0's fixed shapes at rows 6, 20, 26, 28 and 34,
   * world 1's props, decorations, a seated-unit overlay, the bonus sprite, and then drawObjects
   * for the row. Every x subtracts scrollX.
   */
  public static void drawRow(int row)
  {
    if (MainCanvas.currentWorld == 0) {
      if (row == 6) {
        // The shapes are sized with scaleToScreen and laid out left to right with fixed gaps, with
        // the counter front starting at w.
        int w = GameScreen.scaleToScreen(416) - 139;
        int full = w + 139;
        MainCanvas.graphics.setColor(3952486);
        MainCanvas.graphics.fillRect(0 - MainCanvas.scrollX, 34, full, 3);
        MainCanvas.graphics.setColor(7181464);
        MainCanvas.graphics.fillRect(0 - MainCanvas.scrollX, 37, full, 7);
        MainCanvas.graphics.setColor(13090499);
        MainCanvas.graphics.fillRect(0 - MainCanvas.scrollX, 44, w, 15);
        int px = w + 0 + 25;
        MainCanvas.graphics.fillRect(px - MainCanvas.scrollX, 44, 28, 15);
        px += 28;
        px += 25;
        MainCanvas.graphics.fillRect(px - MainCanvas.scrollX, 44, 35, 15);
        px += 35;
        px += 18;
        MainCanvas.graphics.fillRect(px - MainCanvas.scrollX, 44, 8, 32);
        MainCanvas.graphics.setColor(7181464);
        MainCanvas.graphics.fillRect(0 - MainCanvas.scrollX, 59, w + 50 + 28 + 35, 17);
        int edge = full - 3;
        MainCanvas.graphics.setColor(3952486);
        MainCanvas.graphics.fillRect(edge - MainCanvas.scrollX, 34, 3, 66);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.drawRect(w - MainCanvas.scrollX, 44, 25, 15);
        int lx = w + 53;
        MainCanvas.graphics.drawRect(lx - MainCanvas.scrollX, 44, 25, 15);
        lx += 60;
        MainCanvas.graphics.drawLine(lx - MainCanvas.scrollX, 44, lx - MainCanvas.scrollX, 75);
        MainCanvas.graphics.drawLine(lx - MainCanvas.scrollX, 44, lx - MainCanvas.scrollX + 18, 44);
        MainCanvas.graphics.drawLine(lx - MainCanvas.scrollX + 18, 44, lx - MainCanvas.scrollX + 18, 75);
      }
      if (row == 20) {
        int w = GameScreen.scaleToScreen(284);
        int h1 = GameScreen.scaleToScreen(16);
        MainCanvas.graphics.setColor(7982822);
        MainCanvas.graphics.fillRect(51 - MainCanvas.scrollX, 100, w, h1);
        int py = h1 + 100;
        int h2 = GameScreen.scaleToScreen(26);
        MainCanvas.graphics.setColor(6132375);
        MainCanvas.graphics.fillRect(51 - MainCanvas.scrollX, py, w, h2);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.drawLine(51 - MainCanvas.scrollX + GameScreen.scaleToScreen(16), py, 51 - MainCanvas.scrollX + w - GameScreen.scaleToScreen(16), py);
        int top = py - GameScreen.scaleToScreen(16);
        int h3 = GameScreen.scaleToScreen(42);
        MainCanvas.graphics.drawRect(51 - MainCanvas.scrollX, top, w, h3);
        int lx = 51 + GameScreen.scaleToScreen(264);
        int ly = top + GameScreen.scaleToScreen(16);
        int lw = GameScreen.scaleToScreen(20);
        int lh = GameScreen.scaleToScreen(139);
        MainCanvas.graphics.setColor(7982822);
        MainCanvas.graphics.fillRect(lx - MainCanvas.scrollX, ly, lw, lh);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.drawLine(lx - MainCanvas.scrollX, ly, lx - MainCanvas.scrollX, ly + lh);
        MainCanvas.graphics.drawLine(lx - MainCanvas.scrollX + lw, ly, lx - MainCanvas.scrollX + lw, ly + lh + GameScreen.scaleToScreen(10));
      }
      if (row == 26) {
        int w = GameScreen.scaleToScreen(52);
        int h1 = GameScreen.scaleToScreen(17);
        int py = 109 + GameScreen.scaleToScreen(16);
        MainCanvas.graphics.setColor(3971000);
        MainCanvas.graphics.fillRect(87 - MainCanvas.scrollX, py, w, h1);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.drawRect(87 - MainCanvas.scrollX, py, w, h1);
        MainCanvas.graphics.drawLine(87 - MainCanvas.scrollX, py + h1, 87 - MainCanvas.scrollX, py + h1 + GameScreen.scaleToScreen(18));
        MainCanvas.graphics.drawLine(w + 87 - MainCanvas.scrollX, py + h1, w + 87 - MainCanvas.scrollX, py + h1 + GameScreen.scaleToScreen(18));
        int py2 = py + GameScreen.scaleToScreen(33);
        int h2 = GameScreen.scaleToScreen(18);
        MainCanvas.graphics.setColor(3971000);
        MainCanvas.graphics.fillRect(87 - MainCanvas.scrollX, py2, w, h2);
        int py3 = py2 + GameScreen.scaleToScreen(16);
        int h3 = GameScreen.scaleToScreen(29);
        MainCanvas.graphics.setColor(4090741);
        MainCanvas.graphics.fillRect(87 - MainCanvas.scrollX, py3, w, h3);
        int top = py3 - GameScreen.scaleToScreen(16);
        int h4 = GameScreen.scaleToScreen(45);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.drawRect(87 - MainCanvas.scrollX, top, w, h4);
      }
      if (row == 28) {
        int w = GameScreen.scaleToScreen(86);
        int h1 = GameScreen.scaleToScreen(17);
        MainCanvas.graphics.setColor(3971000);
        MainCanvas.graphics.fillRect(108 - MainCanvas.scrollX, 127, w, h1);
        int py = h1 + 127;
        int h2 = GameScreen.scaleToScreen(29);
        MainCanvas.graphics.setColor(4090741);
        MainCanvas.graphics.fillRect(108 - MainCanvas.scrollX, py, w, h2);
        int top = py - GameScreen.scaleToScreen(17);
        int h3 = h2 + GameScreen.scaleToScreen(17);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.drawRect(108 - MainCanvas.scrollX, top, w, h3);
      }
      if (row == 34) {
        int w = GameScreen.scaleToScreen(260);
        int h1 = GameScreen.scaleToScreen(12);
        MainCanvas.graphics.setColor(5483979);
        MainCanvas.graphics.fillRect(60 - MainCanvas.scrollX, 151, w, h1);
        int py = h1 + 151;
        MainCanvas.graphics.setColor(1136487);
        MainCanvas.graphics.fillRect(60 - MainCanvas.scrollX, py, w, h1);
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.drawRect(60 - MainCanvas.scrollX, py - h1, w, h1 * 2);
      }
    }
    if (MainCanvas.currentWorld == 1) {
      GameScreen.drawProp(row);
    }
    // levelObjects holds 7 ints per decoration. Each one is drawn in the row given by fields 3 and
    // 4 added together, which orders it by depth with the rows.
    for (int i = 0; i < MainCanvas.levelObjects.length; i += 7) {
      if (row == MainCanvas.levelObjects[i + 3] + MainCanvas.levelObjects[i + 4]) {
        GameLogic2.drawItemIcon(i);
      }
    }
    for (int i = 0; i < 3; i++) {
      int unit;
      // hotspotRects holds 4 ints per hotspot, cell x then y. Sprite 85 is drawn in row y + 5 when
      // the first unit seated there has field 1 equal to 9.
      if (MainCanvas.hotspotRects[i << 2] >= 0 && MainCanvas.hotspotRects[(i << 2) + 1] >= 0 && row == MainCanvas.hotspotRects[(i << 2) + 1] + 5
          && (unit = GameEngine.getFirstSeatUnit(i, 0)) != -1 && MainCanvas.unitData[(unit - 1) * 25 + 1] == 9) {
        // Cells are 3 px and the floor starts at y 52. Example: cell (10, 4) draws at x 33 -
        // scrollX and y 64.
        GameScreen.drawOrientedSprite(85, (MainCanvas.hotspotRects[i << 2] + 1) * 3 - MainCanvas.scrollX, MainCanvas.hotspotRects[(i << 2) + 1] * 3 + 52, Graphics.TOP | Graphics.LEFT, 0);
      }
    }
    // The bonus sprite is drawn in row bonusY + 9, with the same 3 px cells and 52 px floor
    // offset.
    if (row == MainCanvas.bonusY + 9) {
      GameScreen.drawOrientedSprite(72, MainCanvas.bonusX * 3 - MainCanvas.scrollX, MainCanvas.bonusY * 3 + 52, Graphics.TOP | Graphics.LEFT, 0);
    }
    GameEngine.drawObjects(row);
  }
  
  /**
   * Fills hotspots with (kind, x << 16 | y in cells) pairs for the points a cursor can jump to,
   * and returns how many there are. The order is the bonus spot, the queue and its entries, the
   * stations, the hotspot rects, the items, the coin spots, the order slots and the pet slots.
   * Kind 4 marks queue entries, 1 coin spots and 3 order slots; the rest use 0.
   */
  public static int collectHotspots()
  {
    // Each hotspot: kind, packed position (x << 16 | y)
    GameUtils.fillArray(MainCanvas.hotspots, -1);
    int count = 0;
    MainCanvas.hotspots[0] = 0;
    count++;
    // Reads as ((bonusX + 2) << 16) | (bonusY + 3). Example: bonus (10, 5) packs 12 and 8 as
    // 0x000C0008.
    MainCanvas.hotspots[1] = MainCanvas.bonusX + 2 << 16 & ~0xffff | MainCanvas.bonusY + 3 & 0xffff;
    if (MainCanvas.orderQueueReady > 0) {
      MainCanvas.hotspots[2] = 0;
      count++;
      int queueWidth = MainCanvas.orderQueueCapacity << 3;
      // The queue header sits in the middle of the queue, capacity * 8 px wide, converted to cells
      // with row 0x22. A hidden queue gives -1.
      MainCanvas.hotspots[3] = MainCanvas.orderQueueReady > 0 && !MainCanvas.queueHidden ? (0 + (queueWidth >> 1)) / 3 << 16 & ~0xffff | 0x22 : -1;
      // Each queued entry's x is found by summing the widths of the sprites before it plus 2 px
      // gaps, starting at queueX + 15. Pixels are converted to cells by / 3 after removing the 52
      // px floor offset.
      for (int i = 0; i < MainCanvas.orderQueueReady; i++) {
        MainCanvas.hotspots[count << 1] = 4;
        int slot = (count++ << 1) + 1;
        int qx = MainCanvas.queueX + 15;
        int qy = MainCanvas.queueY + 18 - 52;
        int pos = -1;
        for (int j = 0; j < MainCanvas.orderQueueReady; j++) {
          int sprite = GameUtils.getSpriteId(MainCanvas.orderQueue[j]);
          if (j == i) {
            pos = qx / 3 + 3 << 16 & ~0xffff | qy / 3 & 0xffff;
            break;
          }
          qx += 2 + GameLogic.getSpriteWidth(sprite);
        }
        MainCanvas.hotspots[slot] = pos;
      }
    }
    for (int i = 0; i < MainCanvas.stationList.length / 3; i++) {
      MainCanvas.hotspots[count << 1] = 0;
      int slot = (count++ << 1) + 1;
      int kind = MainCanvas.stationRecords[i * 5 + 1];
      // A station's point is offset from its cell by +3 or +4 in x (kind below 2 or not) and +1 or
      // +2 in y (kind below 4 or not).
      MainCanvas.hotspots[slot] = MainCanvas.stationRecords[i * 5 + 2] + (kind < 2 ? 3 : 4) << 16 & ~0xffff
          | MainCanvas.stationRecords[i * 5 + 3] + (kind < 4 ? 1 : 2) & 0xffff;
    }
    for (int i = 0; i < 3; i++) {
      int pos;
      // Only rects with both coordinates at 0 or more are added, at x + 2.
      if ((pos = MainCanvas.hotspotRects[i << 2] >= 0 && MainCanvas.hotspotRects[(i << 2) + 1] >= 0
          ? MainCanvas.hotspotRects[i << 2] + 2 << 16 & ~0xffff | MainCanvas.hotspotRects[(i << 2) + 1] & 0xffff : -1) != -1) {
        MainCanvas.hotspots[count << 1] = 0;
        MainCanvas.hotspots[(count++ << 1) + 1] = pos;
      }
    }
    for (int i = 0; i < MainCanvas.itemCount; i++) {
      short ix = MainCanvas.itemTable[i * 17 + 4];
      short iy = MainCanvas.itemTable[i * 17 + 5];
      short iw = MainCanvas.itemTable[i * 17 + 12];
      short ih = MainCanvas.itemTable[i * 17 + 13];
      short kind = MainCanvas.itemTable[i * 17 + 9];
      short itemType = MainCanvas.itemTable[i * 17];
      int pos;
      // An item is left out when both of its coordinates are negative, when it is unavailable,
      // when it has kind 6, or when it has kind 5 with a type other than 67 or 46.
      if (ix < 0 && iy < 0 || !GameLogic2.isAvailable(i) || kind == 5 && itemType != 67 && itemType != 46 || kind == 6) {
        pos = -1;
      } else {
        int dx = 0;
        int dy = 0;
        if (i == 67) {
          dy = -2;
        }
        if (i == 13) {
          dx = 1;
        }
        if (i == 28) {
          dx = -1;
          dy = 2;
        }
        // The point is the item's cell plus half its pixel size in cells, plus fixed nudges for
        // items 67, 13 and 28.
        pos = ix + (iw / 3 >> 1) + dx << 16 & ~0xffff | iy + (ih / 3 >> 1) + dy & 0xffff;
      }
      if (pos != -1) {
        MainCanvas.hotspots[count << 1] = 0;
        MainCanvas.hotspots[(count++ << 1) + 1] = pos;
        // Item 13 gets a second point 3 cells to the left.
        if (i == 13) {
          MainCanvas.hotspots[count << 1] = 0;
          MainCanvas.hotspots[(count++ << 1) + 1] = (pos >> 16) - 3 << 16 & ~0xffff | (short) pos & 0xffff;
        }
      }
    }
    if (MainCanvas.coinFlag) {
      // One coin spot, or two when item 15 is available, at the timer panel plus 5 px or plus 32
      // px.
      for (int i = 0; i < (GameLogic2.isAvailable(15) ? 2 : 1); i++) {
        int px = MainCanvas.timerPanelX + 5;
        int py = MainCanvas.timerPanelY + 56;
        int pos;
        if (i == 0 && MainCanvas.powerUpState != 2) {
          pos = px / 3 + 3 << 16 & ~0xffff | (py - 52) / 3 + 4 & 0xffff;
        } else if (i == 1 && GameLogic2.isAvailable(15) || MainCanvas.powerUpState == 2) {
          px += 27;
          pos = px / 3 + 3 << 16 & ~0xffff | (py - 52) / 3 + 4 & 0xffff;
        } else {
          pos = -1;
        }
        if (pos != -1) {
          MainCanvas.hotspots[count << 1] = 1;
          MainCanvas.hotspots[(count++ << 1) + 1] = pos;
        }
      }
    }
    if (MainCanvas.orderActive) {
      for (int i = 0; i < countOrderItems(); i++) {
        int pos;
        if ((pos = GameCore.getOrderSlotPosition(i)) != -1) {
          MainCanvas.hotspots[count << 1] = 3;
          MainCanvas.hotspots[(count++ << 1) + 1] = pos;
        }
      }
    }
    // The loop adds the i-th occupied pet slot on each pass, shifted by one cell in x and y, and
    // returns once i reaches the number of occupied slots.
    if (hasPetSlots()) {
      int i = 0;
      while (true) {
        int active = 0;
        for (int j = 0; j < 3; j++) {
          if (MainCanvas.petSlotItems[j] >= 0) {
            active++;
          }
        }
        if (i >= active) {
          return count;
        }
        int nth = 0;
        int pos = -1;
        for (int j = 0; j < 3; j++) {
          if (MainCanvas.petSlotItems[j] >= 0) {
            if (i == nth) {
              pos = (getPetSlotPosition(j) >> 16) + 1 << 16 & ~0xffff | (short) getPetSlotPosition(j) + 1 & 0xffff;
              break;
            }
            nth++;
          }
        }
        if (pos != -1) {
          MainCanvas.hotspots[count << 1] = 0;
          MainCanvas.hotspots[(count++ << 1) + 1] = pos;
        }
        i++;
      }
    }
    return count;
  }
  
  /**
   * Sends the player unit to (x, y) only when its entity kind is 2 or 0x1A, and marks the target.
   * Otherwise, or when GameScreen.isActive(0) holds and overwrite is false, the point is stored
   * with recordEntry in table 0 and false is returned.
   */
  public static boolean placeUnit(int x, int y, boolean overwrite) 
  {
    if (GameUtils.getEntityKind(MainCanvas.playerUnit) != 2 && GameUtils.getEntityKind(MainCanvas.playerUnit) != 0x1A)
    {     
        GameLogic2.recordEntry(0, 1, x, y);
        
        return false;
    }
    
    if (!overwrite && GameScreen.isActive(0))
    {
      GameLogic2.recordEntry(0, 1, x, y);
      return false;
    }
    GameLogic.moveUnit(MainCanvas.playerUnit, x, y, 1);
    MainCanvas.targetX = x;
    MainCanvas.targetY = y;
    
    // Field 18 of the player unit is cleared to -1 after the move is issued.
    MainCanvas.unitData[((MainCanvas.playerUnit-1) * 25) + 18] = -1;
    
    return true;
  }
  
  public static void removeFromQueue(int idx) 
  {
    // orderQueueCapacity is the queue capacity and orderQueueReady the count. Later entries shift left and the freed last
    // slot becomes -1.
    for (int i = idx; i < MainCanvas.orderQueueCapacity - 1; i += 1) {
      // Example: capacity 4 holding [a, b, c, d] with idx 1 becomes [a, c, d, -1].
      MainCanvas.orderQueue[i] = MainCanvas.orderQueue[(i + 1)];
    }
    MainCanvas.orderQueueReady -= 1;
    MainCanvas.orderQueue[(MainCanvas.orderQueueCapacity - 1)] = -1;
  }
  
  public static int peekQueue() 
  {
    // Returns the entry at index orderQueueReady, or -1 when the count equals the capacity.
    if (MainCanvas.orderQueueReady == MainCanvas.orderQueueCapacity) {
      return -1;
    }
    return MainCanvas.orderQueue[MainCanvas.orderQueueReady];
  }
  
  /**
   * queueFlashTimer ends at 300 and update counts it down by game time.
   */
  public static void resetTimer()
  {
    MainCanvas.queueFlashTimer = 500;
    
    MainCanvas.queueFlashTimer = 300;
  }
  
  public static int getSlotValue(int table) 
  {
      return MainCanvas.recordedEntries[60];
  }
  
  public static void removeEntry(int table) 
  {
    if (MainCanvas.recordedCounts[table] < 1) {
      return;
    }
    // Each table owns 20 triples in recordedEntries. Removing the first triple shifts the rest down,
    // and an empty list is left untouched.
    for (int i = 0; i < MainCanvas.recordedCounts[table] - 1; i++) {
      MainCanvas.recordedEntries[(table * 3 * 20 + i * 3)] = MainCanvas.recordedEntries[(table * 3 * 20 + (i + 1) * 3)];
      MainCanvas.recordedEntries[(table * 3 * 20 + i * 3 + 1)] = MainCanvas.recordedEntries[(table * 3 * 20 + (i + 1) * 3 + 1)];
      MainCanvas.recordedEntries[(table * 3 * 20 + i * 3 + 2)] = MainCanvas.recordedEntries[(table * 3 * 20 + (i + 1) * 3 + 2)];
    }
    // Example: table 1 starts at index 60. With a count of 3, triples 1 and 2 move to 0 and 1 and
    // the count drops to 2. The last triple stays in memory but is no longer counted.
    MainCanvas.recordedCounts[table] -= 1;
  }
  
  /**
   * At most one of the two timers is changed per call. The first one with a value between 2000 and
   * 10000 bumps counter 8 and is cleared. If neither qualifies, the first one at 0 or below is set
   * to 14000.
   */
  public static void checkTimers()
  {
    for (int i = 0; i < 2; i++) {
      if (MainCanvas.pairValues[i] > 2000 && MainCanvas.pairValues[i] < 10000) {
        GameScreen.incrementCounter(8);
        MainCanvas.pairValues[i] = 0;
        return;
      }
    }
    // Example: [0, 0] sets only index 0 to 14000. A later call with it at 5000 counts and clears
    // it.
    for (int i = 0; i < 2; i++) {
      if (MainCanvas.pairValues[i] <= 0) {
        MainCanvas.pairValues[i] = 14000;
        return;
      }
    }
  }
  
  /**
   * itemTable holds 17 shorts per item, and this returns field 11.
   */
  public static int getItemLimit(int item) 
  {
    return MainCanvas.itemTable[item * 17 + 11];
  }
  
  /**
   * Pet slots exist only in world 1 from its second stage on.
   */
  public static boolean hasPetSlots() 
  {
    if ((MainCanvas.currentWorld == 1) && (MainCanvas.currentStage > 0)) {
      return true;
    }
    return false;
  }
  
  /**
   * bonusConfig stores x, y pairs from index 3. x fills the high 16 bits and y the low 16.
   */
  public static int getPetSlotPosition(int slot) 
  {
    return (MainCanvas.bonusConfig[(slot << 1) + 3] << 16 & 0xFFFF0000 | MainCanvas.bonusConfig[(slot << 1) + 1 + 3] & 0xFFFF);
  }
  
  /**
   * A negative slot is ignored. Otherwise the slot is marked empty with -1 and hint 38 is
   * dismissed.
   */
  public static void releasePetSlot(int slot) 
  {
    if (slot < 0) {
      return;
    }
    MainCanvas.petSlotItems[slot] = -1;
    GameLogic.dismissHint(38);
  }
  
  public static int findPetSlotCell(int x, int y, boolean activeOnly)
  {
    // Three slots are checked, each with a 15x15 px box. A hit returns the slot cell shifted by
    // (+2, +4). With activeOnly false, every slot is tested.
    for (int i = 0; i < 2 + 1; i++) {
      if (((MainCanvas.petSlotItems[i] >= 0) && (MainCanvas.petSlotStates[i] > 0)) || (!activeOnly)) {
        int packed = getPetSlotPosition(i);
        int px = packed >> 16;
        short py = ((short)packed);
        
        // Cells are converted to pixels by * 3 before the inclusive 15 px box test.
        if (isInArea(x, y, px * 3, py * 3, 0xF, 0xF))
        {
          // With activeOnly set, a hit also clears the slot's state when GameUtils.hasFreeSlot is
          // true.
          if (activeOnly && GameUtils.hasFreeSlot())
          {
            MainCanvas.petSlotStates[i] = 0;
          }
          return ((px + 2) << 16 & 0xFFFF0000 | py + 4 & 0xFFFF);
        }
      }
    }
    return -1;
  }
  
  /**
   * Draws a type 16640 or 16896 node. A sprite in slot value 1 is drawn at the node's absolute
   * position from accumulateOffset and sumOffsets, ignoring x and y. Otherwise the item label is
   * drawn and then the name, centered in the box.
   */
  private static void drawNamedItem(int id, int x, int y, int w, int h) 
  {
    // Drawing happens only while the head of the command queue has animMode 2.
    if ((MainCanvas.queueHead != MainCanvas.queueTail) && (MainCanvas.messageQueue[MainCanvas.queueHead].animMode > 0)) {
        if (MainCanvas.messageQueue[MainCanvas.queueHead].animMode == 2)
        {
            int sprite = GameLogic2.getSlotValue(id, 1);
            
            if(sprite != -1)
            {
              GameScreen.drawOrientedSprite(sprite, accumulateOffset(id, 0), GameCore.sumOffsets(id, 0), Graphics.TOP | Graphics.LEFT, 0);
              return;
            }
            
            int color;
              
            if (id == MainCanvas.pressedItem || id == MainCanvas.selectedActor)
                color = 0xFFFFFF;
            else
                color = 0xFFFFFF;
            
            GameScreen.drawItemLabel(id, 0);
            
            MainCanvas.graphics.setColor(color);
            
            String text = GameEngine.getActorName(id);
            
            // The name is centered with (w - width) >> 1 and (h - fontHeight) >> 1. Example: w 100
            // and text 40 wide give an x offset of 30.
            GameCore.drawText(0, text, x + (w - GameUtils.measureText(0, text) >> 1), y + (h - getFontHeight(0) >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }
  }

}
