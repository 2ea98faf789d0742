/*
 * Checks the save-file helpers in the app's files directory. The first initSaveFile call finds no
 * file, creates one of 1024 zero bytes and returns false, and a second call returns true. Writing
 * 3 bytes from a 4-byte array stores exactly those 3, and they read back unchanged.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchInputSaveFileTest {

    @Test
    public void createsSaveFileOnceThenRoundTripsData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new TouchInput().initialize(app);
        // This holds the bit for an existing file, so it is cleared to keep it from changing what
        // initSaveFile reports.
        TouchInput.fileStatusFlags = 0;                 // static state from earlier calls
        File file = new File(app.getFilesDir(), "save.dat");
        file.delete();

        assertFalse(TouchInput.initSaveFile("save.dat"));
        assertArrayEquals(new byte[1024], Files.readAllBytes(file.toPath()));
        assertTrue(TouchInput.initSaveFile("save.dat"));

        TouchInput.writeSaveFile(3, new byte[] {5, -6, 7, 8});
        assertEquals(3, file.length());
        byte[] read = new byte[3];
        TouchInput.readSaveFile(3, read);
        assertArrayEquals(new byte[] {5, -6, 7}, read);
    }
}
