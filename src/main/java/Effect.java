/**
 * A key binding: a press of a key in the key set key, later than readyAt, acts on the widget
 * target (GameLogic3.addKeyBinding, GameLogic.processKey). 25 of them live in MainCanvas.keyBindings.
 */
public class Effect {
    public int key;
    public int target;
    public int kind;
    public int readyAt;
}
