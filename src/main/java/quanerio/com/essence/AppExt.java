package quanerio.com.essence;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Application subclass that keeps a static handle to itself and owns the single toast used by
 * notifyUser. It must be declared as the application class so that get() is set before any other
 * code runs.
 */
public class AppExt extends Application {

    /** The class name - for logging */
    private static final String TAG = AppExt.class.getSimpleName();

    /** An instance on itself - singleton implementation */
    private static AppExt mInstance;

    /** A single global toast for internal notifications */
    private static Toast mLibraryToast;

    /** Assigns the instance of this class */
    @SuppressLint("ShowToast") @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Log.v(TAG, "*** Assigned Application instance ***");

        // Created once here, so notifyUser relies on onCreate having run first.
        mLibraryToast = Toast.makeText(AppExt.get(), "Loading", Toast.LENGTH_LONG);
    }

    /** @return the instance of this class */
    public static AppExt get() {
        return mInstance;
    }

    /**
     * Displays a Toast with the provided text.
     *
     * @param text the text to be displayed
     * @param displayToast whether the Toast will actually be displayed or not
     */
    public static void notifyUser(final String text, final boolean displayToast) {

        if (displayToast) {
            // Those would be public interface calls, hence they should run on the UI thread
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // All messages share one toast, so a new message replaces the visible text
                    // instead of queueing behind it.
                    mLibraryToast.setText(text);
                    mLibraryToast.show();
                }
            });
        }
    }

    /**
     * Always logs under the given tag; the toast appears only when displayToast is true.
     */
    public static void notifyUser(final String tag, final String text, final boolean displayToast) {
        Log.i(tag, text);
        notifyUser(text, displayToast);
    }
}
