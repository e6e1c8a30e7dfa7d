package quanerio.com.essence;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Collects gyroscope samples into windows of mWindowLength seconds. Each window is analyzed on a
 * new thread, results go to listeners, and windows kept while recording are written to a .csv file
 * on pause.
 */
public class Tracker implements SensorEventListener {

    /** The thresholds for processing the data */
    private final double[][] THRESHOLDS = Resources.getNoPPThresholds();

    /** The filename format for recordings to be saved */
    private static final SimpleDateFormat FILE_NAME_FORMATTER = new SimpleDateFormat("yyMMdd_HHmmss",
            Locale.US);
    /** The name for logging purposes */
    private static final String TAG = Tracker.class.getSimpleName();
    /** The type of the resource for saving recordings */
    private static final String FILE_TYPE = ".csv";
    /** The filename format for recordings to be saved */
    private static final String FILE_NAME_FORMAT = "yyMMdd_HHmmss";

    /** The header of the .csv file */
    private static final String HEADER = "Time,X,Y,Z,RSTime,RSX,RSY,RSZ,Pulse,Breath,HR,BR,F,RSF";
    /** The delimiter of the .csv file */
    private static final String DELIMITER = ",";

    /** The manager for system sensors */
    private SensorManager mSenManager;
    /** Whether or not to turn on processing */
    private boolean mProcess;
    /** To record the system time at the start */
    private boolean mResetTime, mIsRecording;
    /**
     * Set by the first sample only, so all times count from that sample, including across pause
     * and resume.
     */
    private boolean mGlobalInit = false;
    /** The length of the window for which to process the data */
    private double mWindowLength;

    /** The start time */
    private long mStartTime, mGlobalStart;
    /** Used to control level of information output to user */
    private final boolean mDisplayToUI;
    /** The desired frequency to which data should be re-sampled */
    private final Resources.Frequencies mFrequency;
    /** Used to retrieve the gyroscope data */
    private Sensor mGyroscope;
    /** Used to record data */
    private String mFileName;
    /** List that contains element to be recorded in the file */
    private List<DataWindow> mDataList;
    /** The most recent data window */
    private DataWindow mNewestDataPoint;
    /** List of the listeners */
    private Set<TrackerListener> mListeners;
    private List<List<Double>> mRawData;

    public Tracker(double windowLength, boolean process, boolean displayToUI) {
        this(Resources.Frequencies.FIFTY, windowLength, process, displayToUI);
    }

    public Tracker(Resources.Frequencies pFrequency, double windowLength, boolean process,
                   boolean displayToUI) {

        // Copy-on-write: the recorder and analyzer threads iterate these while the sensor and
        // main threads add to them.
        mDataList = new CopyOnWriteArrayList<>();
        // Lets the getters below return zeros and empty arrays before the first window completes.
        mNewestDataPoint = DataWindow.GetEmptyInstance();
        mListeners = new CopyOnWriteArraySet<>();
        mRawData = new ArrayList<>();

        mFrequency = pFrequency;
        mWindowLength = windowLength;
        mProcess = process;
        mDisplayToUI = displayToUI;

        // Row 0 is time and rows 1-3 are X, Y and Z, matching the four rows DataWindow requires.
        for (int i = 0; i < DataWindow.NUM_ROWS_DATA; i++) {
            mRawData.add(new LinkedList<Double>());
        }
        mResetTime = true;

        //--- Initialize the sensors
        mSenManager = (SensorManager) AppExt.get().getSystemService(Context.SENSOR_SERVICE);
        mGyroscope = mSenManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mIsRecording = true;
    }

    /** Starts this listener */
    public void start() {
        AppExt.notifyUser(TAG, AppExt.get().getString(R.string.tracker_on_start), mDisplayToUI);

        // Register the sensors
        mFileName = FILE_NAME_FORMATTER.format(Calendar.getInstance().getTime()) + FILE_TYPE;
        mSenManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_GAME);
    }

    public void registerListener(TrackerListener pListener) {
        Log.i(TAG, pListener.getClass().getSimpleName() + " was registered: " + mListeners.add(pListener));
    }

    public void unregisterListener(TrackerListener listener) {
        Log.i(TAG, listener.getClass().getSimpleName() + " was un-registered: " + mListeners.remove(listener));
    }

    /** Sets whether data windows are kept for recording */
    public void setRecordDataState(boolean pIsRecordingData) {
        mIsRecording = pIsRecordingData;
        Log.i(TAG, "Tracker will record data: " + pIsRecordingData );
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /** Re-starts this listener */
    public void resume() {
        AppExt.notifyUser(TAG, AppExt.get().getString(R.string.tracker_on_resume), mDisplayToUI);
        mSenManager.registerListener(this, mGyroscope, SensorManager.SENSOR_DELAY_GAME);
    }

    /** Stops this listener */
    public void pause() {
        AppExt.notifyUser(TAG, AppExt.get().getString(R.string.tracker_on_pause), mDisplayToUI);
        mSenManager.unregisterListener(this);

        // No writer thread is started when no window has been kept.
        if (! mDataList.isEmpty()) {

            Thread recorder = new Thread(new Runnable() {
                @Override
                public void run() {
                    recordData();
                }
            });
            recorder.start();
        }
    }

    public boolean isProcessing() {
        return mProcess;
    }

    public void setProcessState(boolean process) {
        mProcess = process;
    }

    public double getWindowLength() {
        return mWindowLength;
    }

    public void setWindowLength(double windowLength) {
        mWindowLength = windowLength;
    }

    void onSensorChanged(long timestamp, float[] values) {

        if (! mGlobalInit) {
            mGlobalInit = true;
            mGlobalStart = timestamp;
        }

        // Record the start time at the beginning of each window
        if (mResetTime) {
            // Stored relative to mGlobalStart, like the times below.
            mStartTime = timestamp - mGlobalStart;
            mResetTime = false;
        }

        // Adjust the Time - to get no. of nanos from start
        long time = timestamp - mGlobalStart;

        // Enter the values to their own field thing
        mRawData.get(0).add(time / 1000000000.0); // Converts to seconds
        for (int i = 1; i < DataWindow.NUM_ROWS_DATA; i++) {
            // values[0..2] go to rows 1..3.
            mRawData.get(i).add((double) values[i - 1]);
        }

        // End of the data window
        double diffSeconds = (time - mStartTime) / 1000000000.0;
        // The window closes at the first sample at or past mWindowLength. diffSeconds, for example
        // 10.02 for a 10 s window, becomes the elapsed time.
        if (diffSeconds >= mWindowLength) {

            // Make a new instance of data window
            mNewestDataPoint = new DataWindow(mRawData, mFrequency, diffSeconds, THRESHOLDS);

            if (mIsRecording) {
                mDataList.add(mNewestDataPoint);
            }

            Log.i(TAG, "End of window; analyzing data on new thread");
            final DataWindow window = mNewestDataPoint;
            Thread analyzer = new Thread(new Runnable() {
                @Override
                public void run() {
                    analyzeData(window);
                }
            });
            analyzer.start();

            // Reset fields
            mRawData = new ArrayList<>();
            for (int i = 0; i < DataWindow.NUM_ROWS_DATA; i++) {
                mRawData.add(new LinkedList<Double>());
            }
            mResetTime = true;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent pEvent) {

        // Only gyroscope events are handled; other sensor types are ignored.
        switch (pEvent.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE:
                onSensorChanged(pEvent.timestamp, pEvent.values);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

        String toPrint;
        switch (accuracy) {

            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                toPrint = "HIGH";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                toPrint = "MEDIUM";
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                toPrint = "LOW";
                break;
            default:
                toPrint = accuracy + "";
                break;
        }
        Log.i(TAG, "Accuracy of " + sensor.getName() + " is now " + toPrint);
    }

    /** Processes the window if enabled and passes the results to the listeners */
    private void analyzeData(DataWindow data) {

        // With processing off, listeners receive 0 rates, empty waves and four empty re-sampled
        // rows, because nothing is re-sampled.
        if (mProcess) {
            data.processPulse();
            data.processBreath();
        }

        Log.i(TAG, "Processed data; Number of listeners that will be called " + mListeners.size());
        // Listeners run on the analyzer thread, not the main thread. All rate callbacks come
        // before any wave callbacks.
        for (TrackerListener currListener : mListeners) {
            currListener.onBeatsPM(data.getBeatsPM());
        }

        for (TrackerListener currListener : mListeners) {
            currListener.onBreathsPM(data.getBreathsPM());
        }

        for (TrackerListener currListener : mListeners) {
            currListener.onResampledData(data.getResampledData());
            currListener.onPulseWave(data.getPulseWave());
            currListener.onBreathWave(data.getBreathWave());
            currListener.onFrequency(data.getSamplingFrequency());
        }
        Log.i(TAG, data.toString());
    }

    /** Writes the recorded data windows to a .csv file */
    private void recordData() {

        // Make sure the directories exist
        if (! Resources.canWriteToPublicDir() ) {
            AppExt.notifyUser(TAG, AppExt.get().getString(R.string.dirs_creating_failed), mDisplayToUI);
            return;
        }

        AppExt.notifyUser(TAG, AppExt.get().getString(R.string.writing_now), mDisplayToUI);

        File fileToOpen = new File(Resources.ESSENCE_DIRECTORY, mFileName);
        try {

            PrintWriter out = new PrintWriter(fileToOpen);
            int intervalNumber = 0;
            for (DataWindow data : mDataList) {

                intervalNumber++;

                List<List<Double>> rawData = data.getRawData();
                double[][] resampledData = data.getResampledData();
                double[] pulseWave = data.getPulseWave();
                double[] breathWave = data.getBreathWave();

                int longestArraySize;
                // Each window takes as many lines as its longer series; cells past the end of the
                // shorter one are left blank.
                if (rawData.get(0).size() > resampledData[0].length) {
                    longestArraySize = rawData.get(0).size();
                } else longestArraySize = resampledData[0].length;

                // The header is repeated before every window, so each block can be read on its
                // own.
                out.println(HEADER);

                String dataLine; // contains all the data for this line
                boolean rawDataAvailable, reSampledDataAvailable;

                // This is where all the lines are being written
                for (int i = 0; i < longestArraySize; i++) {

                    dataLine = "";

                    // First raw data - then re-sampled data
                    rawDataAvailable = i < rawData.get(0).size();
                    reSampledDataAvailable = i < resampledData[0].length;

                    // Transfer the data from raw data structure to the dataLine
                    for (List<Double> currRow : rawData) {
                        // The raw rows in order fill Time, X, Y and Z, and the four re-sampled
                        // rows fill the RS columns.
                        dataLine += (rawDataAvailable ? currRow.get(i) : "");
                        dataLine += DELIMITER;
                    }

                    // Transfer the data from re-sampled data structure to the dataLine
                    for (double[] currRow : resampledData) {
                        dataLine += (reSampledDataAvailable ? currRow[i] : "");
                        dataLine += DELIMITER;
                    }

                    // Transfer the data from pulse and breath waves to the dataLine
                    dataLine += (reSampledDataAvailable ? pulseWave[i] : "");
                    dataLine += DELIMITER;
                    dataLine += (reSampledDataAvailable ? breathWave[i] : "");
                    dataLine += DELIMITER;

                    // Print HB, BPM and sampling and re-sampling frequency in the first line only
                    if (i == 0) {
                        dataLine += data.getBeatsPM() + DELIMITER + data.getBreathsPM() + DELIMITER +
                                data.getSamplingFrequency() + DELIMITER + data.getReFrequency() + DELIMITER;
                    }
                    out.println(dataLine);

                    // Debugging
                    if (i % 50 == 0) {
                        AppExt.notifyUser("Interval " + intervalNumber + "/" + mDataList.size() +
                                "\nLine " + i + "/" + longestArraySize, mDisplayToUI);
                    }
                }
            }

            out.close();
            // Registers the file with the media scanner so media apps can list it; success is
            // reported only when the scan completes.
            MediaScannerConnection.scanFile(AppExt.get(), new String[]{fileToOpen.toString()},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(final String path, final Uri uri) {
                            AppExt.notifyUser(AppExt.get().getString(R.string.writing_success_ui),
                                    mDisplayToUI);
                            Log.i(TAG, AppExt.get().getString(R.string.writing_success_log,
                                    path, uri));
                        }
                    });
        } catch (Exception e) {
            AppExt.notifyUser(TAG, AppExt.get().getString(R.string.writing_failed), mDisplayToUI);
            e.printStackTrace();
        }
    }

    /**
     * These getters read the latest window, which may still be under analysis and return 0 or
     * empty data.
     */
    public double getBeatsPM() {
        return mNewestDataPoint.getBeatsPM();
    }

    public double getBreathsPM() {
        return mNewestDataPoint.getBreathsPM();
    }

    public int getFrequency() {
        return mNewestDataPoint.getSamplingFrequency();
    }

    public double[] getPulseWave() {
        return mNewestDataPoint.getPulseWave();
    }

    public double[] getBreathWave() {
        return mNewestDataPoint.getBreathWave();
    }

    public double[][] getResampledData() {
        return mNewestDataPoint.getResampledData();
    }
}
