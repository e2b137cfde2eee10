/**
 * An entry of the 6-slot message and transition queue (MainCanvas.messageQueue), written by
 * GameLogic.enqueueEvent and stepped through its phases (animMode) by GameCore.updateMessageQueue
 * and GameUtils.setMessageMode.
 */
public class Building {
    public int kind;
    public int textRef;
    public int leftTarget;
    public int rightTarget;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public int animPos;
    public int style;
    public int vx;
    public int animMode;
    public int vy;
    public int animLen;
    public int animEnd;
    public boolean wobble;
    public boolean pending;
    public boolean needsRefresh;
}
