/*
 * Tests DataWindow on the four rows (time, X, Y, Z) built by SyntheticDevice from a pulse of
 * 72/min and a breath of 15/min. The tests cover resampling onto a uniform 50 Hz grid, recovery of
 * the known rates and waves, rejection of a motion spike and of white noise under the default
 * thresholds, and refusal of malformed rows at construction. Each test calls processPulse, and
 * processBreath where breath is read, before reading any result.
 */
package quanerio.com.essence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataWindowTest {

    /** A window over the rows as Tracker makes one: elapsed time from the first to the last sample */
    private static DataWindow window(List<List<Double>> rows, double[][] thresholds) {
        // Duration is last time less first: 10 s at 97 Hz gives 971 samples, the first jittered up
        // to 0.3/97 s after 0 and the last capped at 10, so just under 10 s.
        List<Double> times = rows.get(0);
        return new DataWindow(rows, Resources.Frequencies.FIFTY,
                times.get(times.size() - 1) - times.get(0), thresholds);
    }

    @Test
    public void resamplesToUniformTimesAndInterpolatedValues() {
        // 97 Hz is no multiple of 50 and the times are jittered, so resampled points fall between
        // raw samples and must be interpolated.
        List<List<Double>> rows = SyntheticDevice.window(10, 97, false);
        DataWindow data = window(rows, Resources.getNoPPThresholds());
        data.processPulse();

        double[][] resampled = data.getResampledData();
        assertEquals(4, resampled.length);
        // 10 s at 50 Hz is about 500 points; the tolerance of one allows for the jittered first
        // time shortening the span.
        assertEquals(500, resampled[0].length, 1);
        for (int i = 0; i < resampled[0].length; i++) {
            // The grid starts at the first raw time and steps 1/50 = 0.02 s, so point 3 lies at t0
            // + 0.06.
            assertEquals(rows.get(0).get(0) + i / 50.0, resampled[0][i], 1e-9);
            float[] expected = SyntheticDevice.at(resampled[0][i]);
            for (int axis = 0; axis < 3; axis++) {
                // Against rates of at most 0.006 rad/s (0.002 pulse plus 0.004 breath), 1e-5
                // demands interpolation close to the true curve.
                assertEquals(expected[axis], resampled[axis + 1][i], 1e-5);
            }
        }
    }

    @Test
    public void extractsAKnownPulseAndBreath() {
        DataWindow data = window(SyntheticDevice.window(10, 97, false), Resources.getNoPPThresholds());
        data.processPulse();
        data.processBreath();

        // Rates are within 2 per minute: 70 to 74 beats and 13 to 17 breaths.
        assertEquals(SyntheticDevice.PULSE_PM, data.getBeatsPM(), 2);
        assertEquals(SyntheticDevice.BREATH_PM, data.getBreathsPM(), 2);
        double[] times = data.getResampledData()[0];
        double[] pulse = data.getPulseWave(), breath = data.getBreathWave();
        assertEquals(times.length, pulse.length);
        assertEquals(times.length, breath.length);
        // Each wave follows its own rhythm: X less Y is the pulse alone, Y the breath alone
        double[] pulseOnly = new double[times.length], breathOnly = new double[times.length];
        for (int i = 0; i < times.length; i++) {
            // X carries pulse plus breath and Y the breath alone, so X minus Y leaves only the
            // pulse.
            pulseOnly[i] = SyntheticDevice.at(times[i])[0] - SyntheticDevice.at(times[i])[1];
            breathOnly[i] = SyntheticDevice.at(times[i])[1];
        }
        assertTrue(correlation(pulseOnly, pulse) > 0.95);
        assertTrue(correlation(breathOnly, breath) > 0.95);
        assertTrue(data.toString(), data.toString().endsWith(
                "BeatsPM: " + data.getBeatsPM() + " | BreathsPM: " + data.getBreathsPM()));
    }

    /**
     * Cosine of the angle between the vectors, with no mean removed; it is 1 when one is a
     * positive multiple of the other, and NaN if either is all zero, which fails any > 0.95 check.
     */
    private static double correlation(double[] a, double[] b) {
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += a[i] * b[i];
            aa += a[i] * a[i];
            bb += b[i] * b[i];
        }
        return ab / Math.sqrt(aa * bb);
    }

    @Test
    public void defaultThresholdsGiveNoPulseForMotionOrNoise() {
        // The still window passes the default thresholds too, as a reference for the two windows
        // that follow.
        DataWindow still = window(SyntheticDevice.window(10, 97, false), Resources.getDefaultThresholds());
        still.processPulse();
        assertEquals(SyntheticDevice.PULSE_PM, still.getBeatsPM(), 2);

        List<List<Double>> headTurn = SyntheticDevice.window(10, 97, false);
        // Row 2 is Y; sample 300 (about 3.1 s at 97 Hz) becomes 0.05 rad/s, over twelve times the
        // 0.004 breath amplitude.
        headTurn.get(2).set(300, 0.05);
        DataWindow moving = window(headTurn, Resources.getDefaultThresholds());
        moving.processPulse();
        assertEquals(0, moving.getBeatsPM(), 0);

        // 60 s of Gaussian noise with standard deviation 0.003 rad/s and no rhythm.
        DataWindow noise = window(SyntheticDevice.window(60, 97, true), Resources.getDefaultThresholds());
        noise.processPulse();
        assertEquals(0, noise.getBeatsPM(), 0);
        // Its wave is clipped at two standard deviations, so many samples stand at the limit
        double[] wave = noise.getPulseWave();
        // Finds the largest magnitude, then counts samples exactly at it; clipping makes more than
        // 20 tie, where unclipped noise would rarely repeat its peak.
        double limit = 0;
        for (double value : wave) {
            limit = Math.max(limit, Math.abs(value));
        }
        int atLimit = 0;
        for (double value : wave) {
            atLimit += Math.abs(value) == limit ? 1 : 0;
        }
        assertEquals(noise.getResampledData()[0].length, wave.length);
        assertTrue(atLimit > 20);
    }

    @Test
    public void refusesRowsThatAreNotFourOfOneLength() {
        List<List<Double>> rows = SyntheticDevice.window(1, 50, false);
        // Dropping the first Z sample leaves rows of 51 and 50 values.
        rows.get(3).remove(0);
        assertThrows(IllegalArgumentException.class,
                () -> window(rows, Resources.getDefaultThresholds()));
        // Now only three rows remain, which is refused as well.
        rows.remove(3);
        assertThrows(IllegalArgumentException.class,
                () -> window(rows, Resources.getDefaultThresholds()));
    }
}
