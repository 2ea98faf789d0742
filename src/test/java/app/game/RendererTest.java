package app.game;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    private final List<String> drawn = new ArrayList<>();
    private static final String TEXT = "aaaaaaa%Qbb%Qcc";
    private int maxWidth;

    @Before
    public void setUp() {
        new Renderer().initialize(480, 320);
        // Each text run is recorded with its baseline y as "text@y", and each rectangle by its
        // edges, so draws compare as strings.
        Renderer.drawCanvas = new Canvas() {
            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                drawn.add(text.substring(start, end) + "@" + (int) y);
            }

            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn.add("rect " + (int) left + "," + (int) top + "," + (int) right + "," + (int) bottom);
            }
        };
        // Room for three 'a's but not four, with a margin on both sides.
        int charWidth = (int) Renderer.textPaint.measureText("a");
        // For example, with 'a' 10 px wide maxWidth is 35: three 'a's sum to 30, below it, and
        // four reach 40.
        maxWidth = 3 * charWidth + charWidth / 2;
    }

    @Test
    public void wrapsAtWidthAndBreaksAtMarker() {
        // A line keeps the characters whose summed width stays below maxWidth; %Q forces a break.
        assertEquals(5, Renderer.drawWrappedText(TEXT, 10, maxWidth, 0, 10, 320, 0, 0, 0, 0));
        // The seven 'a's wrap as 3 + 3 + 1, each %Q starts a new line, and y steps by 10 per line.
        assertEquals(Arrays.asList("aaa@0", "aaa@10", "a@20", "bb@30", "cc@40"), drawn);
        assertEquals(5, Renderer.countTextLines(maxWidth, TEXT));
    }

    @Test
    public void skipsStartLinesAndStopsAfterMaxLines() {
        // The first two wrapped lines are skipped, and drawing stops after two more.
        assertEquals(2, Renderer.drawWrappedText(TEXT, 10, maxWidth, 2, 2, 320, 0, 0, 0, 0));
        assertEquals(Arrays.asList("a@0", "bb@10"), drawn);
    }

    @Test
    public void wrapsLinesTooNarrowForOneCharacterOrEndingInPercent() throws InterruptedException {
        // Narrower than one 'a': each line is kept whole rather than stalling on its first character.
        int narrow = maxWidth / 7;
        int[] lines = {-1};
        // Counting runs on a daemon thread, so a loop that never ends cannot hang the run;
        // lines[0] stays -1 in that case.
        Thread count = new Thread(() -> lines[0] = Renderer.countTextLines(narrow, TEXT));
        count.setDaemon(true);
        count.start();
        count.join(5000);                               // Robolectric's timeout cannot stop a busy loop
        assertEquals(3, lines[0]);
        assertEquals(3, Renderer.drawWrappedText(TEXT, 10, narrow, 0, 10, 320, 0, 0, 0, 0));
        assertEquals(Arrays.asList("aaaaaaa@0", "bb@10", "cc@20"), drawn);
        // An overlong last line whose final character is '%'.
        assertEquals(2, Renderer.countTextLines(maxWidth, "aaa%"));
    }

    @Test
    public void strokesDebugBoxOfGivenSize() {
        Renderer.viewWidth = 480;
        Renderer.viewHeight = 320;
        Renderer.strokeRectClamped(10, 20, 30, 40, 0);
        // Drawn as x, y, x + w, y + h: 10, 20 with 30 by 40 gives 10, 20, 40, 60.
        assertEquals(Arrays.asList("rect 10,20,40,60"), drawn);
    }
}
