package quanerio.com.essence;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: an example that does the host's part. In use a Unity game declares AppExt, creates a
 * Tracker over Android's Java bridge and drives it while a head-worn device's gyroscope feeds it.
 * Here Robolectric stands in for Android, SyntheticDevice for the device (a gyroscope carrying a
 * 72/min pulse and a 15/min breath, and mounted storage), and this class for the game.
 *
 * Run: mvn -B test -Dtest=TrackerExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

    @Test
    public void trackThreeWindowsAndRecordThem() throws Exception {
        SyntheticDevice device = new SyntheticDevice();
        final Semaphore windows = new Semaphore(0);

        Tracker tracker = new Tracker(10, true, true);
        tracker.registerListener(new TrackerListener() {
            @Override public void onBeatsPM(double bpm) {
                System.out.printf("Pulse: %.1f beats/min%n", bpm);
            }
            @Override public void onBreathsPM(double brpm) {
                System.out.printf("Breath: %.1f breaths/min%n", brpm);
            }
            @Override public void onResampledData(double[][] rows) {
                System.out.println("Re-sampled: " + rows.length + " rows of " + rows[0].length);
            }
            @Override public void onPulseWave(double[] wave) {
                System.out.println("Pulse wave: " + wave.length + " values");
            }
            @Override public void onBreathWave(double[] wave) {
                System.out.println("Breath wave: " + wave.length + " values");
            }
            @Override public void onFrequency(int freq) {
                System.out.println("Sampling frequency: " + freq + " Hz");
                windows.release();
            }
        });
        tracker.start();

        // One 10 s window of 50 samples a second at a time, as real time would bring them
        for (int window = 0; window < 3; window++) {
            System.out.println("Window " + (window + 1));
            device.feed(window * 501, window * 501 + 500);
            if (!windows.tryAcquire(30, TimeUnit.SECONDS)) {
                throw new IllegalStateException("No results for window " + (window + 1));
            }
        }

        tracker.pause();
        File csv = SyntheticDevice.awaitRecording();
        System.out.println("Recorded to " + csv);
        List<String> lines = Files.readAllLines(csv.toPath());
        for (String line : lines.subList(0, 4)) {
            System.out.println(line);
        }
    }
}
