/*
 * Robolectric tests of BaseJsonLoader's callback order against the served catalog, reusing
 * MainActivityTest.waitFor to pump the main looper. One test cancels from inside onParse and
 * checks that onComplete never follows. The other asks for a missing file and checks that onFail
 * runs without onParse.
 */
package launcher.mcpe.manager.network;

import static launcher.mcpe.manager.MainActivityTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import launcher.mcpe.manager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Needs the catalog served by stubs/serve. */
@RunWith(RobolectricTestRunner.class)
public class BaseJsonLoaderTest {

    /**
     * An AtomicBoolean because onParse runs on the parse task's thread while waitFor reads it on
     * the test thread.
     */
    private final AtomicBoolean parsed = new AtomicBoolean();
    private boolean completed;
    private boolean failed;
    private final String catalogUrl = RuntimeEnvironment.getApplication().getString(R.string.catalog_url);

    private final BaseJsonLoader loader = new BaseJsonLoader() {
        @Override
        public void onParse() {
            // Cancelling here, after parsing has begun, is the case under test: the result posted
            // afterwards must not reach onComplete.
            cancelAllRequests();
            parsed.set(true);
        }

        @Override
        public void onComplete() {
            completed = true;
        }

        @Override
        public void onFail() {
            failed = true;
        }
    };

    @Test
    public void cancelOnceTheParseHasStartedSkipsOnComplete() throws InterruptedException {
        loader.load(catalogUrl);
        waitFor(parsed::get);
        // Gives the parse task's thread time to post its result, then runs whatever it posted.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after every idle, so an onComplete that arrives late in the half second is
            // still caught.
            assertFalse(completed);
        }
    }

    @Test
    public void missingJsonCallsOnFail() {
        // Only the file name changes, on the same server and folder, so the failure comes from the
        // missing resource rather than an unreachable host.
        loader.load(catalogUrl.replace("catalog.json", "missing.json"));
        waitFor(() -> failed);
        // A failed fetch must never reach onParse.
        assertFalse(parsed.get());
    }
}
