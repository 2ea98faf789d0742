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
        Renderer.drawCanvas = new Canvas() {
            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                drawn.add(text.substring(start, end) + "@" + (int) y);
            }
        };
        // Room for three 'a's but not four, with a margin on both sides.
        int charWidth = (int) Renderer.textPaint.measureText("a");
        maxWidth = 3 * charWidth + charWidth / 2;
    }

    @Test
    public void wrapsAtWidthAndBreaksAtMarker() {
        // A line keeps the characters whose summed width stays below maxWidth; %Q forces a break.
        assertEquals(5, Renderer.drawWrappedText(TEXT, 10, maxWidth, 0, 10, 320, 0, 0, 0, 0));
        assertEquals(Arrays.asList("aaa@0", "aaa@10", "a@20", "bb@30", "cc@40"), drawn);
        assertEquals(5, Renderer.countTextLines(maxWidth, TEXT));
    }

    @Test
    public void skipsStartLinesAndStopsAfterMaxLines() {
        assertEquals(2, Renderer.drawWrappedText(TEXT, 10, maxWidth, 2, 2, 320, 0, 0, 0, 0));
        assertEquals(Arrays.asList("a@0", "bb@10"), drawn);
    }
}
