package quanerio.com.essence;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Resources {

    /** The name for logging purposes */
    private static final String TAG = Resources.class.getSimpleName();

    public static final String DIRECTORY_NAME = "EssenceRecordedData";
    public static final File ESSENCE_DIRECTORY;

    private static final double[][] NO_POST_PROCESSING_THRS, DEFAULT_THRS;

    static {

        // Resolved once at class load, as a folder under the public DCIM directory.
        ESSENCE_DIRECTORY = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM),
                DIRECTORY_NAME);

        // Row 0 is passed to pulse extraction and row 1 to breath extraction; DataWindow indexes
        // them that way.
        DEFAULT_THRS = new double[][] {{0.01,  2, 0.12, 0, 0, 0, 0, 0, 0, 0},
                                       {0,     0, 0,    0, 0, 0, 0, 0, 0, 0}};
        NO_POST_PROCESSING_THRS = new double[][] {{10, 10, 0, 0, 0, 0, 0, 0, 0, 0},
                                                  {0,  0,  0, 0, 0, 0, 0, 0, 0, 0}};
    }

    public enum Frequencies {

        FIFTY(50),
        ONE_HUNDRED(100),
        TWO_FIFTY_SIX(256);
        private int numFreq;

        Frequencies(int numFreq) {
            this.numFreq = numFreq;
        }

        public int getNumericValue() {
            return numFreq;
        }
    }


    /** @return whether the recording directory is available for writing */
    public static boolean canWriteToPublicDir() {

        // Make sure the external storage is mounted
        if (! (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {
            Log.w(TAG, AppExt.get().getString(R.string.no_external_storage));
            return false;
        }

        // The storage is mounted
        // Make sure the directories exist
        if (!ESSENCE_DIRECTORY.exists()) {

            Log.i(TAG, AppExt.get().getString(R.string.no_dirs_creating));
            // mkdirs also creates missing parents; only its failure makes the folder unusable.
            if (! ESSENCE_DIRECTORY.mkdirs()) {
                Log.w(TAG, AppExt.get().getString(R.string.dirs_creating_failed));
                return false;
            }
        }
        return true;
    }

    /** @return a deep copy of the given thresholds */
    private static double[][] copyThresholds(double[][] toCopy) {
        // Deep copy, so a caller changing its thresholds cannot alter the shared constants or
        // another caller's copy.
        double[][] ret = new double[toCopy.length][];
        for (int i = 0; i < toCopy.length; i++) {
            ret[i] = new double[toCopy[i].length];
            System.arraycopy(toCopy[i], 0, ret[i], 0, ret[i].length);
        }

        return ret;
    }

    /** @return a copy of the default thresholds */
    public static double[][] getDefaultThresholds() {
        return copyThresholds(DEFAULT_THRS);
    }

    /** @return a copy of the thresholds without post-processing */
    public static double[][] getNoPPThresholds() {
        return copyThresholds(NO_POST_PROCESSING_THRS);
    }
}
