/*
 * Tests TouchInput without the Android runtime: LZSS decompression, press timing per key, start
 * and repeat triggers for held keys, action flags with their pending releases, and the touch pad's
 * direction sectors.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class TouchInputTest {

    @Test
    public void decompressLzssHandlesLiteralsAndBackReferences() {
        // A back-reference takes two bytes: the low 8 offset bits, then the high 4 offset bits
        // above a count nibble that is 3 less than the length. So 0xEE, 0xF2 gives offset 0xFEE
        // and length 5, which copies ABC and then the AB it has just written.
        byte[] src = {
                (byte) 0xE7,                    // flags LSB first: L L L R R L L L
                'A', 'B', 'C',
                (byte) 0xEE, (byte) 0xF2,       // offset 0xFEE (4078, first output), length 2+3: overlaps
                0x00, 0x00,                     // offset 0, length 3: initial 0xFF window
                'D', 'E', 'F',
                0x01, 'G'};                     // second control byte: one literal
        // That makes 15 bytes: 3 literals, 5 and 3 copied, then 3 literals and G.
        byte[] dst = new byte[15];
        TouchInput.decompressLzss(src, src.length, dst);
        byte ff = (byte) 0xFF;
        assertArrayEquals(new byte[] {'A', 'B', 'C', 'A', 'B', 'C', 'A', 'B', ff, ff, ff,
                'D', 'E', 'F', 'G'}, dst);
    }

    @Test
    public void pressAndQuickRePress() {
        // The 150 ms runs from the last press update to the release. 1166 - 1016 = 150 keeps the
        // history, so 1170 counts as a re-press; 1321 - 1170 = 151 clears it, so 1400 is fresh.
        TouchInput in = new TouchInput();
        in.updateKeyState(1000, 3, true);
        assertTrue(in.isDown(3) && in.isJustPressed(3));
        in.updateKeyState(1016, 3, true);               // held: no longer a fresh press
        assertTrue(in.isDown(3));
        assertFalse(in.isJustPressed(3));
        in.updateKeyState(1166, 3, false);              // released exactly 150 ms after last press
        assertFalse(in.isDown(3));
        in.updateKeyState(1170, 3, true);               // quick re-press: down state 2
        assertTrue(in.isDown(3));
        assertFalse(in.isJustPressed(3));
        in.updateKeyState(1321, 3, false);              // 151 ms: the press history resets
        in.updateKeyState(1400, 3, true);
        assertTrue(in.isJustPressed(3));
    }

    @Test
    public void heldKeyTriggerRules() {
        TouchInput in = new TouchInput();
        List<Integer> starts = new ArrayList<>();
        List<Integer> repeats = new ArrayList<>();
        // The counter doubles as the timestamp, and the lists record on which updates each trigger
        // fired.
        for (int count = 1; count <= 12; count++) {
            in.updateKeyState(count, 29, true);
            if (in.isPressStart(29)) starts.add(count);
            if (in.isRepeatTriggered(29, 4)) repeats.add(count);
            // With only key 29 down, hasAnyTrigger(4) must match that key's repeat trigger.
            assertEquals(in.isRepeatTriggered(29, 4), in.hasAnyTrigger(4));
        }
        assertEquals(Arrays.asList(1, 2, 4, 6, 8, 10, 12), starts);
        assertEquals(Arrays.asList(1, 8, 12), repeats);
        in.updateKeyState(20, 29, false);
        assertFalse(in.hasAnyTrigger(4));
        in.updateKeyState(20, 0, true);                 // the lowest key index counts too
        assertTrue(in.hasAnyTrigger(4));
    }

    @Test
    public void actionFlagsAndPendingReleases() {
        TouchInput.initKeyMap(320);
        TouchInput in = new TouchInput();
        in.addActionFlag((byte) 1, -1);                 // outside 0..29: ignored
        in.addActionFlag((byte) 1, 30);
        assertArrayEquals(new byte[30], in.actionFlags);

        in.addActionFlag((byte) 1, 7);                  // mapped code (buttonCodes[0])
        in.addActionFlag((byte) 1, 29);                 // unmapped code
        // The 2 bit lands on every code from 7 to 23, not only the flagged 7. Code 29 keeps just
        // its own bit, and code 6 stays 0.
        in.sendReleaseEvents();
        for (int code = 7; code <= 23; code++) {
            assertEquals("code " + code, 2, in.actionFlags[code] & 2);
        }
        assertEquals(1, in.actionFlags[29]);
        assertEquals(0, in.actionFlags[6]);
        // After clearing, 7 is no longer pending and 23 is back at 0, while the unmapped 29 stays
        // pending.
        in.clearPendingReleases();
        assertFalse(in.isActionPending(7));
        assertTrue(in.isActionPending(29));
        assertEquals(0, in.actionFlags[23]);
    }

    @Test
    public void padSectorsAreQuarterTurnsAroundEachDirection() {
        TouchInput.initKeyMap(320);
        TouchInput.setRegions(new int[] {100}, new int[] {100}, new int[] {50}, new int[] {50});
        TouchInput in = new TouchInput();
        // Offsets are from (100, 100): (74, 131) is 26 left and 31 down, and (69, 74) is 31 left
        // and 26 up. Codes 19, 20 and 21 are up, down and left.
        in.handleTouch(74, 131);                        // 220 degrees clockwise from up: nearer down
        assertTrue(in.isActionPending(20));
        assertFalse(in.isActionPending(21));
        in = new TouchInput();
        in.handleTouch(69, 74);                         // 310 degrees: nearer left than up
        assertTrue(in.isActionPending(21));
        assertFalse(in.isActionPending(19));
    }
}
