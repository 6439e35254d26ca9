/*
 * Robolectric tests drive MainActivity end to end against a locally served catalog. Setup waits
 * until the catalog adapter exists. tap clicks an item by its name and waits for the matching
 * toast, and each test then checks the files written under external storage. waitFor is shared
 * with BaseJsonLoaderTest to pump the main looper while responses arrive on other threads.
 */
package launcher.mcpe.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.ListAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app against the catalog that stubs/serve serves. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    /** Idles the main looper while responses arrive on other threads, until done holds. */
    public static void waitFor(BooleanSupplier done) {
        // At most 100 rounds of 50 ms, about five seconds, before the final assertion fails the
        // test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            // Runs the callbacks already posted to the main looper; Robolectric holds them until
            // idled, so the adapter and the toasts would never appear without this.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs work posted during the final sleep, so the assertion sees it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test starts with the catalog loaded, since tap looks items up through the adapter.
        waitFor(() -> activity.getListAdapter() != null);
    }

    private void tap(String name, int toast) {
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are the catalog names the adapter was built from; a name absent from the
            // catalog clicks nothing, and the toast wait then times out.
            if (adapter.getItem(i).equals(name)) {
                // Reaches onListItemClick with position i; the view can be null because
                // MainActivity never reads it.
                activity.getListView().performItemClick(null, i, i);
            }
        }
        // Waits for this exact toast text, so a failure toast during a success test makes the wait
        // fail rather than pass.
        waitFor(() -> activity.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static File stored(String path) {
        // The same root MainActivity builds its install folders from, so test paths are given
        // relative to it.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private static String read(String path) throws IOException {
        return Files.readString(stored(path).toPath());
    }

    @Test
    public void listShowsTheCatalogNames() {
        ListAdapter adapter = activity.getListAdapter();
        assertEquals(5, adapter.getCount());
        assertEquals("Sky Island", adapter.getItem(0));
        assertEquals("Lost World", adapter.getItem(4));
    }

    @Test
    public void tappingTheMapInstallsItInMinecraftWorlds() throws IOException {
        tap("Sky Island", R.string.map_installed);
        assertEquals("stand-in level data\n", read("games/com.mojang/minecraftWorlds/level.dat"));
        // The nested db/CURRENT shows that folders inside the archive are recreated under the
        // type's folder.
        assertEquals("MANIFEST-000001\n", read("games/com.mojang/minecraftWorlds/db/CURRENT"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.progress_dialog_map_download_title), shadowOf(dialog).getTitle());
        // The progress dialog must be dismissed once the install has finished.
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void tappingTheAddonInstallsItInItsOwnFolder() throws IOException {
        tap("Mob Pack", R.string.map_installed);
        // The addon's files sit one folder deeper, under MobPack inside the behavior packs folder.
        assertEquals("{}\n", read("games/com.mojang/behavior_packs/MobPack/entities/mob.json"));
    }

    @Test
    public void tappingTheSkinSavesItsPictureOffTheMainThread() throws IOException {
        // The blocking fetch would relax this policy if it ran on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().build());
        // Captured after the policy is set, so any change made to the main thread's policy during
        // the install shows up as a different string.
        String policy = StrictMode.getThreadPolicy().toString();
        tap("Blue Steve", R.string.map_installed);
        assertEquals(policy, StrictMode.getThreadPolicy().toString());
        // The saved picture must match the served file byte for byte; the stubs path is resolved
        // from the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/catalog/skin.png")),
                Files.readAllBytes(stored("Pictures/BlueSteve.png").toPath()));
    }

    @Test
    public void tappingAMissingEntryShowsTheFailure() {
        tap("Lost World", R.string.map_download_failed);
        // A failed download must leave no world file in the map folder.
        assertFalse(stored("games/com.mojang/minecraftWorlds/level.dat").exists());
    }
}
