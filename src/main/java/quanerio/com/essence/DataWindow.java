package quanerio.com.essence;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One window of raw samples as four rows of equal length: row 0 holds times in seconds and rows
 * 1-3 hold the X, Y and Z values. Re-sampling and the pulse and breath results are computed lazily
 * and cached in this object.
 */
class DataWindow {

    /** The name for logging purposes */
    private static final String TAG = DataWindow.class.getSimpleName();

    /** The number of rows in the structure of the array of data */
    static final int NUM_ROWS_DATA = 4;
    /** The threshold for whether or not data can be re-sampled */
    private static final int RESAMPLE_EXC_THRSLD = 10;

    /** Used to return processed data */
    private double[] mResampledData, mPulseWave, mBreathWave;
    /** The length of each row of the re-sampled data */
    private int mVectorLenRData;

    /** The data on BPM */
    private double mBeatsPM, mBreathsPM;
    /** The raw data */
    private final List<List<Double>> mData;

    /** Properties of the data */
    private final double mElapsedTime;
    /** Properties of the data */
    private int mSamplingFrequency;
    /** The desired frequency to which data should be re-sampled */
    private final Resources.Frequencies mFrequency;

    /** The thresholds */
    private double[][] mThresholds;

    /** Load the native library */
    static {
        // Static so that the native methods below are bound before any instance can call them.
        System.loadLibrary("essence-native-lib");
    }

    /** Sole constructor */
    public DataWindow(final List<List<Double>> data, final Resources.Frequencies frequency, double elapsedTime,
                      double[][] thresholds) {

        // The data is formatted incorrectly
        if (data.size() != NUM_ROWS_DATA) {
            throw new IllegalArgumentException("Data is formatted incorrectly");
        } else {

            // Check that each row contains the same number of elements
            for (List<Double> row : data) {
                // Every row is compared with row 0. Empty rows are accepted, and GetEmptyInstance
                // relies on that.
                if (data.get(0).size() != row.size()) {
                    throw new IllegalArgumentException("Data Lists must be of the same length");
                }
            }
        }

        mData = data;
        mFrequency = frequency;
        mThresholds = thresholds;

        mElapsedTime = elapsedTime;
        // Truncated to an int, so 523 samples over 10.2 s gives 51. For the empty instance, 0 /
        // 0.0 is NaN, and casting NaN to an int gives 0.
        mSamplingFrequency = (int)( data.get(0).size() / mElapsedTime );

        mBeatsPM = 0;
        mBreathsPM = 0;
        mResampledData = new double[0];
        mPulseWave = new double[0];
        mBreathWave = new double[0];
    }

    /**
     * Placeholder window with empty rows and zero elapsed time, so getters return zeros and empty
     * arrays before a real window exists.
     */
    public static DataWindow GetEmptyInstance() {

        List<List<Double>> content = new ArrayList<>();

        for (int i = 0; i < NUM_ROWS_DATA; i++)  {
            content.add(new ArrayList<Double>());
        }

        return new DataWindow(content, Resources.Frequencies.TWO_FIFTY_SIX, 0, Resources.getDefaultThresholds());
    }

    /**
     * Checks whether or not a re-sample operation is needed. Converts the data to a 1 dimensional
     * array, then sends to native library.
     *
     * Validates that the return array is of the correct length.
     */
    private void resampleData() {

        // Check if data has already been re-sampled
        if (mResampledData.length != 0) {
            return;
        }

        // Enters the values from the 2D array into a 1D array, and runs the code natively
        int numRows = mData.size();
        int numCols = mData.get(0).size();
        double[] dataConverted = new double[numRows * numCols];
        for (int i = 0; i < dataConverted.length; i++) {
            // Row-major flattening: with 500 columns, index 1203 maps to row 2, column 203.
            dataConverted[i] = mData.get(i / numCols).get(i % numCols);
        }

        Log.v(TAG, "Converting to 1 dim array: " + numCols + ", " + numRows);
        double[] resampledDataConverted = resample(dataConverted, numCols, mFrequency.getNumericValue());
        mResampledData = resampledDataConverted;
        // For example, 10 s at 50 Hz over 4 rows gives 2000 expected values; the result may differ
        // by at most RESAMPLE_EXC_THRSLD.
        int numDataPointsExpected = (int) ( mElapsedTime * mFrequency.getNumericValue() * NUM_ROWS_DATA );
        int discrepancyNumDataPoints = Math.abs(numDataPointsExpected - resampledDataConverted.length);

        // Simple validation for conditions
        boolean isModFour = resampledDataConverted.length % NUM_ROWS_DATA == 0;
        // The length must split evenly into four rows, because getResampledData and the extract
        // calls slice by mVectorLenRData.
        if (! isModFour || discrepancyNumDataPoints > RESAMPLE_EXC_THRSLD) {
            throw new IllegalStateException("Re-sampled data was returned with incorrect format: " +
                    "\nApproximate number of data points expected: " + numDataPointsExpected +
                    "Number of data points returned: " + resampledDataConverted.length +
                    "\nIs mod 4: " + isModFour + "\nRequired fs: " + mFrequency.getNumericValue());
        }
        // For example, 2000 values give rows of 500.
        mVectorLenRData = resampledDataConverted.length / NUM_ROWS_DATA;
        Log.v(TAG, "Re-sampled data");
    }

    /**
     * Re-sample and process the data using native code to get the sampling rate of the pulse
     */
    void processPulse() {
        resampleData();
        // Checked after resampleData so the re-sampled rows exist even when the pulse is already
        // cached.
        if (mPulseWave.length != 0) {
            return;
        }

        // Starting at mVectorLenRData skips the time row, so only rows 1-3 reach the native code.
        // Threshold row 0 belongs to the pulse.
        double[][] results = extractPulse(Arrays.copyOfRange(this.mResampledData, mVectorLenRData, mResampledData.length),
                                          mVectorLenRData, mThresholds[0], mFrequency.getNumericValue()); // BeatsPM is the first row

        // Key: pulseWave = results[1][:]; mBeatsPM = results[0][0]
        if (results[0].length != 1) {
            throw new IllegalStateException("First array format is incorrect");
        } else if (results[1].length != mVectorLenRData) {
            throw new IllegalStateException("Second array format is incorrect");
        }
        mBeatsPM = results[0][0];
        mPulseWave = results[1];
    }

    /**
     * Re-sample and process the data using native code to get the sampling rate of breath
     */
    void processBreath() {
        resampleData();
        if (mBreathWave.length != 0) {
            return;
        }

        // Same layout as processPulse, but threshold row 1 belongs to the breath.
        double[][] results = extractBreath(Arrays.copyOfRange(this.mResampledData, mVectorLenRData, mResampledData.length),
                                           mVectorLenRData, mThresholds[1], mFrequency.getNumericValue()); // BreathsPM is the first row

        // Key: breathWave = results[1][:]; mBreathsPM = results[0][0]
        if (results[0].length != 1) {
            throw new IllegalStateException("First array format is incorrect");
        } else if (results[1].length != mVectorLenRData) {
            throw new IllegalStateException("Second array format is incorrect");
        }
        mBreathsPM = results[0][0];
        mBreathWave = results[1];
    }

    /**
     * Returns four new row arrays. Before re-sampling, mVectorLenRData is 0, so all four rows are
     * empty.
     */
    double[][] getResampledData() {

        double[][] ret = new double[NUM_ROWS_DATA][];
        for (int i = 0; i < NUM_ROWS_DATA; i++) {
            ret[i] = Arrays.copyOfRange(mResampledData, mVectorLenRData * i, mVectorLenRData * (i + 1));
        }

        return ret;
    }



    /** @return the data on BeatsPM */
    double getBeatsPM() {
        return mBeatsPM;
    }

    /** @return the data on BreathsPM */
    double getBreathsPM() {
        return mBreathsPM;
    }

    /** @return the pulse wave data */
    double[] getPulseWave() {
        return mPulseWave;
    }

    /** @return the elapsed time */
    double getElapsedTime() {
        return mElapsedTime;
    }

    /** @return the beathwave data */
    double[] getBreathWave() {
        return mBreathWave;
    }

    /** @return the frequency of the data */
    int getSamplingFrequency() {
        return mSamplingFrequency;
    }

    /** @return the re-sampling frequency */
    int getReFrequency() {
        return mFrequency.getNumericValue();
    }

    /** @return raw data */
    List<List<Double>> getRawData() {
        // Tracker builds fresh lists for each new window, so this list stops growing once the
        // window is created.
        return mData;
    }

    @Override
    public String toString() {
        String toReturn = "";

        toReturn += "Sampling Frequency: " + mSamplingFrequency + " | Re-Sampling Frequency: " + mFrequency.getNumericValue() + "\n";
        toReturn += "Number of data points: " + mData.get(0).size() + " | Elapsed Time: " + mElapsedTime + "\n";

        // Without re-sampling no pulse or breath can exist, so those parts are omitted.
        if (mResampledData.length == 0) {
            toReturn += "Has not re-sampled the data\n";
            return toReturn; // The other fields are not relevant
        }

        if (mPulseWave.length == 0) {
            toReturn += "Has not processed pulse";
        } else {
            toReturn += "BeatsPM: " + mBeatsPM;
        }
        toReturn += " | ";
        if (mBreathWave.length == 0) {
            toReturn += "Has not processed breath";
        } else {
            toReturn += "BreathsPM: " + mBreathsPM;
        }

        return toReturn;
    }



    /** The native method call to re-sample the data */
    private native static double[] resample(double[] data, int numCols, int reSamplingFrequency);

    /** The native method call to analyze the data for Pulse */
    private native static double[][] extractPulse(double[] data, int vectorLength,
                                            double[] thresholds, int samplingFrequency);

    /** The native method call to analyze the data for Breath */
    private native static double[][] extractBreath(double[] data, int vectorLength,
                                                  double[] thresholds, int samplingFrequency);
}
