/*
 * Callbacks invoked from a background thread after each sensor window, carrying rates, waves and
 * the raw sampling frequency.
 */
package quanerio.com.essence;

public interface TrackerListener {

    public void onBeatsPM(double bpm);
    public void onBreathsPM(double brpm);
    /**
     * Receives the measured sampling rate in whole samples per second, not the re-sampling target.
     */
    public void onFrequency(int freq);
    public void onPulseWave(double[] pulseWave);
    public void onBreathWave(double[] breathWave);
    public void onResampledData(double[][] reSampledData);
}
