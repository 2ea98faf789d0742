package app.game2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the game and plays an input file (-Dinput=FILE, default start.txt) with lines
 * "tap X Y", "key CODE", "wait MS" and "shot NAME"; shots go to target/shots/NAME.png.
 * Not part of the test suite: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Start {
    @Test
    public void play() throws Exception {
        File dir = new File("target/shots");
        dir.mkdirs();
        ScreenHost host = new ScreenHost();
        // Read relative to the working directory; a missing file fails the test.
        for (String line : Files.readAllLines(new File(System.getProperty("input", "start.txt")).toPath())) {
            // Blank and unknown lines fall to default and are skipped.
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "tap": host.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
                case "key": host.key(Integer.parseInt(w[1])); break;
                case "wait": host.run(Long.parseLong(w[1])); break;
                case "shot": host.shot(new File(dir, w[1] + ".png").getPath()); break;
                default: break;
            }
        }
        // Stops the loop so its thread does not outlive the test.
        host.stop();
    }
}
