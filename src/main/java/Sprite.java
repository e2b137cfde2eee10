/**
 * A node of the UI and scene tree, one of the 250 in MainCanvas.sprites. GameCore.allocateNode
 * resets every field; GameUtils.clearNodeData drops the arrays when the node is removed.
 */
public class Sprite {
    public boolean removed;
    public int id;
    public int parentId;
    // values[0] is the node type given to allocateNode; the slots after it are its values.
    public int[] values;
    public int valueCount;
    public int[] auxArray;
    public int valueIndex;
    public int stateFlags;
    public String label;
    public int delay;
    public int height;
    public int width;
    public int y;
    public int x;
    public int depth;
    public int flags;
    // the event bits this node handles; GameEngine.setActorFlags passes the others to the parent
    public int dirtyFlags;
    // -1 while no removal is pending, -2 for removal at the next GameLogic.updateNextObject
    public int timestamp;
    // the 37 ints GameUtils.initBounds creates: position, bounds, scroll and drag state
    public int[] state;
    public int value;
    public int[] childIds;
    public int childCount;
    // the time of the last event on each of the 24 event bits
    public int[] extraList;
    public int level;
}
