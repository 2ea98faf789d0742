package app.game2;

/**
 * Two-speaker conversation: splits a message script on "%S" and shows the parts alternately in
 * its two DialogBoxes. width and height are the view size the boxes are placed in.
 */
public final class PlayerSprites {
    /**
     * Both slots start null until the boxes are assigned.
     */
    public DialogBox[] boxes = new DialogBox[2];
    public int width;
    public int height;
    public int state;
    public int offset;
    public int messageId;
    public int flags;
    public String script;
    public String line;
    public int speaker;
    public int delay;
}
