/*
 * Drives Tracker end to end: SyntheticDevice sends gyroscope events 20 ms apart, and Results
 * listeners keep each window's callbacks. Results treats onFrequency as the end of a window's
 * callbacks, releasing a permit that await takes before the test reads the other fields. The
 * latches let a test hold the analyzer inside onBeatsPM. The tests cover start and sensor
 * registration, agreement of callbacks with getters, listener changes during delivery, a new
 * window length, processing off, CSV recording on pause, resume during a slow write, and missing
 * storage.
 */
package quanerio.com.essence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    /**
     * Fourteen columns: raw time and axes, resampled time and axes, the two waves, the two rates
     * and the two frequencies.
     */
    private static final String HEADER = "Time,X,Y,Z,RSTime,RSX,RSY,RSZ,Pulse,Breath,HR,BR,F,RSF";

    /** Holds the first listener called in each window until the test releases it */
    private CountDownLatch called = new CountDownLatch(1), released = new CountDownLatch(0);

    /** Keeps what the last window told, and counts the windows */
    private class Results implements TrackerListener {
        /**
         * Volatile because callbacks run on the analyzer's thread while the test thread reads the
         * fields.
         */
        volatile double beatsPM, breathsPM;
        volatile int frequency;
        volatile double[] pulseWave, breathWave;
        volatile double[][] resampled;
        final Semaphore windows = new Semaphore(0);

        /**
         * The called latch starts at one, so only the first onBeatsPM signals; released starts at
         * zero, so the call blocks only once a test installs a latch of one.
         */
        @Override public void onBeatsPM(double bpm) {
            beatsPM = bpm;
            called.countDown();
            try {
                released.await();
            } catch (InterruptedException e) {
                // The interface method cannot throw checked exceptions, so an interrupt is
                // wrapped.
                throw new IllegalStateException(e);
            }
        }
        @Override public void onBreathsPM(double brpm) { breathsPM = brpm; }
        @Override public void onPulseWave(double[] wave) { pulseWave = wave; }
        @Override public void onBreathWave(double[] wave) { breathWave = wave; }
        @Override public void onResampledData(double[][] rows) { resampled = rows; }
        @Override public void onFrequency(int freq) {
            frequency = freq;
            windows.release();
        }

        /** Waits for the callbacks of the next window */
        void await() throws InterruptedException {
            assertTrue("No window arrived", windows.tryAcquire(30, TimeUnit.SECONDS));
        }
    }

    private SyntheticDevice device;
    private final Results results = new Results();

    @Before
    public void setUp() {
        // A new device per test adds the gyroscope to the SensorManager and mounts external
        // storage.
        device = new SyntheticDevice();
    }

    /** @return the text of the toast that the action shows first; all share one toast */
    private static String toastOf(Runnable action) {
        // Idling first shows any earlier toasts; running one task then shows only the first toast
        // posted by the action.
        shadowOf(Looper.getMainLooper()).idle();
        action.run();
        shadowOf(Looper.getMainLooper()).runOneTask();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void tracksWindowsAndTellsEveryListener() throws Exception {
        Tracker tracker = new Tracker(10, true, true);
        Results dropped = new Results();
        tracker.registerListener(results);
        tracker.registerListener(dropped);
        assertEquals("Tracker started", toastOf(tracker::start));
        // Starting registers the tracker itself as the gyroscope's listener.
        assertTrue(shadowOf(device.sensors).hasListener(tracker, device.gyroscope));

        // A listener registers while the analyzer is telling the others
        released = new CountDownLatch(1);
        // Samples 0 to 500 at 20 ms span 0 to 10.00 s, enough to close a 10 s window.
        device.feed(0, 500);
        assertTrue(called.await(30, TimeUnit.SECONDS));
        // Registers a third listener while the analyzer is blocked in the first onBeatsPM; both
        // earlier listeners must still get the whole window.
        tracker.registerListener(new Results());
        released.countDown();
        results.await();
        dropped.await();
        assertEquals(SyntheticDevice.PULSE_PM, results.beatsPM, 2);
        assertEquals(SyntheticDevice.BREATH_PM, results.breathsPM, 2);
        // 20 ms between event timestamps gives 50 Hz.
        assertEquals(50, results.frequency);
        assertEquals(4, results.resampled.length);
        assertEquals(500, results.resampled[0].length, 1);
        assertEquals(results.resampled[0].length, results.pulseWave.length);
        assertEquals(results.resampled[0].length, results.breathWave.length);
        // The getters return the values the last window passed to the listeners.
        assertEquals(results.beatsPM, tracker.getBeatsPM(), 0);
        assertEquals(results.breathsPM, tracker.getBreathsPM(), 0);
        assertEquals(results.frequency, tracker.getFrequency());
        assertArrayEquals(results.pulseWave, tracker.getPulseWave(), 0);
        assertArrayEquals(results.breathWave, tracker.getBreathWave(), 0);
        assertArrayEquals(results.resampled, tracker.getResampledData());

        // The next window closes after the new length, and only registered listeners hear of it
        tracker.unregisterListener(dropped);
        tracker.setWindowLength(5);
        // Samples 501 to 751 run from 10.02 s to 15.02 s, a 5 s span.
        device.feed(501, 751);
        results.await();
        // The new window starts at the first sample after the last window, 501 × 0.02 = 10.02 s.
        assertEquals(10.02, results.resampled[0][0], 1e-9);
        assertEquals(250, results.resampled[0].length, 1);
        assertEquals(0, dropped.windows.availablePermits());
    }

    @Test
    public void processingOffGivesNoRatesOrWaves() throws Exception {
        Tracker tracker = new Tracker(10, true, false);
        tracker.setProcessState(false);
        tracker.registerListener(results);
        tracker.start();
        device.feed(0, 500);
        results.await();

        assertEquals(0, results.beatsPM, 0);
        assertEquals(0, results.breathsPM, 0);
        assertEquals(0, results.pulseWave.length);
        assertEquals(0, results.breathWave.length);
        // With processing off, resampled data comes as four empty rows.
        assertArrayEquals(new double[4][0], results.resampled);
        // The sampling frequency is still reported.
        assertEquals(50, results.frequency);
    }

    @Test
    public void pauseRecordsTheKeptWindowsAndResumeListensAgain() throws Exception {
        Tracker tracker = new Tracker(10, true, true);
        tracker.registerListener(results);
        tracker.start();
        // Recording is off for the first window, so only the second and third reach the file.
        tracker.setRecordDataState(false);
        device.feed(0, 500);
        results.await();
        tracker.setRecordDataState(true);
        device.feed(501, 1001);
        results.await();
        device.feed(1002, 1502);
        results.await();

        assertEquals("Tracker paused", toastOf(tracker::pause));
        // Pausing removes the tracker from the sensor's listeners.
        assertFalse(shadowOf(device.sensors).hasListener(tracker));
        File csv = SyntheticDevice.awaitRecording();
        // Recordings land in DCIM/EssenceRecordedData under six digits, an underscore and six
        // digits.
        assertTrue(csv.getPath(), csv.getPath().matches(".*/DCIM/EssenceRecordedData/\\d{6}_\\d{6}\\.csv"));

        // Two windows of 501 raw samples, each under its header; the first from 10.02 s
        List<String> lines = Files.readAllLines(csv.toPath());
        // Each recorded window is a header plus 501 raw samples, 502 lines, twice.
        assertEquals(2 * 502, lines.size());
        assertEquals(2, Collections.frequency(lines, HEADER));
        // The first data row, sample 501 at 10.02 s, carries all 14 fields, including rates and
        // both frequencies.
        String[] first = lines.get(1).split(",");
        assertEquals(14, first.length);
        assertEquals(10.02, Double.parseDouble(first[0]), 1e-9);
        assertEquals(10.02, Double.parseDouble(first[4]), 1e-9);
        assertEquals(SyntheticDevice.PULSE_PM, Double.parseDouble(first[10]), 2);
        assertEquals(SyntheticDevice.BREATH_PM, Double.parseDouble(first[11]), 2);
        assertEquals("50", first[12]);
        assertEquals("50", first[13]);
        // Later rows end after the ten sample and wave columns.
        assertEquals(10, lines.get(2).split(",").length);

        assertEquals("Tracker resumed", toastOf(tracker::resume));
        assertTrue(shadowOf(device.sensors).hasListener(tracker, device.gyroscope));
    }

    @Test
    public void resumeWhileRecordingKeepsTheRecording() throws Exception {
        Tracker tracker = new Tracker(10, true, false);
        tracker.registerListener(results);
        tracker.start();
        device.feed(0, 500);
        results.await();
        device.feed(501, 1001);
        results.await();

        // A pipe stands in for slow storage: the recorder stays in its loop until it is read
        Field name = Tracker.class.getDeclaredField("mFileName");
        name.setAccessible(true);
        File pipe = new File(Resources.ESSENCE_DIRECTORY, (String) name.get(tracker));
        assertTrue(Resources.canWriteToPublicDir());
        // Any old file is removed so that mkfifo, which exits 0 on success and needs a host
        // providing it, can create the pipe.
        pipe.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        tracker.pause();
        try (InputStream in = new FileInputStream(pipe)) {
            // Reading one byte waits until the recorder has opened the pipe and written; resume
            // and a new window follow while the rest is unread.
            in.read();
            tracker.resume();
            device.feed(1002, 1502);
            results.await();
        }
        // Once the pipe is closed, the recording still reaches the media scanner under the pipe's
        // path.
        assertEquals(pipe, SyntheticDevice.awaitRecording());
    }

    @Test
    public void pauseWithoutStorageWritesNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Storage is removed before the tracker starts, so pause cannot create its folder.
        Tracker tracker = new Tracker(10, false, true);
        tracker.registerListener(results);
        tracker.start();
        device.feed(0, 500);
        results.await();

        tracker.pause();
        String failed = "Could not create the folder for recordings";
        // Idles the looper for up to 500 × 20 ms, since the failure toast comes from the
        // recorder's background work.
        for (int i = 0; i < 500 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // Nothing was handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }
}
