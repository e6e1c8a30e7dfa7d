/*
 * Checks under Robolectric that Android creates AppExt as the application, and that notifyUser
 * logs every message under its tag and, only when its flag is set, shows it through one reused
 * toast. The main looper is idled after the calls so that posted toast work has run before the
 * toast is read.
 */
package quanerio.com.essence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppExtTest {

    @Test
    public void androidCreatesAppExtFromTheManifest() {
        assertSame(RuntimeEnvironment.getApplication(), AppExt.get());
    }

    @Test
    public void notifyUserLogsAndShowsOneSharedToast() {
        String paused = AppExt.get().getString(R.string.tracker_on_pause);
        assertEquals("Tracker paused", paused);

        AppExt.notifyUser("Tag", paused, true);
        shadowOf(Looper.getMainLooper()).idle();
        Toast first = ShadowToast.getLatestToast();
        assertEquals(paused, ShadowToast.getTextOfLatestToast());

        AppExt.notifyUser("Tag", "Second", true);
        AppExt.notifyUser("Tag", "Logged only", false);
        // The two-argument form is not among the three logs counted under Tag, so it logs
        // elsewhere, and with false it shows no toast.
        AppExt.notifyUser("Not shown", false);
        shadowOf(Looper.getMainLooper()).idle();
        // The same Toast object is returned, so a second shown message replaces the text of the
        // first rather than making a new toast.
        assertSame(first, ShadowToast.getLatestToast());
        assertEquals("Second", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        // Logging ignores the flag: the true, true and false calls under Tag give three entries,
        // the last being the one not shown.
        assertEquals(3, ShadowLog.getLogsForTag("Tag").size());
        assertEquals("Logged only", ShadowLog.getLogsForTag("Tag").get(2).msg);
    }
}
