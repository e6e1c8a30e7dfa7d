package quanerio.com.essence;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;

/**
 * A stand-in for the head-worn device on Robolectric's Android: a gyroscope whose samples in rad/s
 * carry a pulse on X and a breath on X and Y, and mounted external storage.
 */
final class SyntheticDevice {

    static final double PULSE_PM = 72, BREATH_PM = 15;
    /** The sensor's rate, as SENSOR_DELAY_GAME gives about */
    private static final long NANOS_PER_SAMPLE = 20_000_000L;
    /** The clock of the sensor events does not start at 0 */
    private static final long BOOT_NANOS = 123_000_000_000L;

    final SensorManager sensors;
    final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);

    /** Gives Android a gyroscope and mounts external storage */
    SyntheticDevice() {
        sensors = (SensorManager) AppExt.get().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(gyroscope);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** @return the X, Y and Z rates at t seconds */
    static float[] at(double t) {
        double pulse = 0.002 * Math.sin(2 * Math.PI * PULSE_PM / 60 * t);
        double breath = 0.004 * Math.sin(2 * Math.PI * BREATH_PM / 60 * t);
        return new float[] {(float) (pulse + breath), (float) breath, 0};
    }

    /**
     * @return the four rows DataWindow takes: samples of at() every 1/rate seconds, a little
     *         jittered as a real sensor's are, or of white noise when noise is set
     */
    static List<List<Double>> window(double seconds, double rate, boolean noise) {
        Random random = new Random(7);
        List<List<Double>> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            rows.add(new ArrayList<Double>());
        }
        for (int i = 0; i <= seconds * rate; i++) {
            double t = Math.min(seconds, (i + 0.3 * random.nextDouble()) / rate);
            float[] values = at(t);
            rows.get(0).add(t);
            for (int axis = 0; axis < 3; axis++) {
                rows.get(axis + 1).add(noise ? 0.003 * random.nextGaussian() : values[axis]);
            }
        }
        return rows;
    }

    /** Sends the gyroscope events of samples first to last, 50 a second, to the listeners */
    void feed(int first, int last) {
        for (int i = first; i <= last; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope)
                    .setValues(at(i * NANOS_PER_SAMPLE / 1e9))
                    .setTimestamp(BOOT_NANOS + i * NANOS_PER_SAMPLE)
                    .build());
        }
    }

    /** Runs the main looper until a file is handed to the media scanner, and returns that file */
    static File awaitRecording() throws InterruptedException {
        for (int i = 0; i < 1000 && ShadowMediaScannerConnection.getSavedPaths().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("No recording was written", !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        return new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
    }
}
