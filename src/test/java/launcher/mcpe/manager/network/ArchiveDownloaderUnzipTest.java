/*
 * Plain JUnit tests call ArchiveDownloader.unzip directly on archives built in a temporary folder
 * and count loadingFinished calls through listener. One checks that nested entry names are
 * recreated as folders under the output. The other checks that names escaping the output folder
 * make unzip throw IOException, write nothing and report no completion.
 */
package launcher.mcpe.manager.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveDownloaderUnzipTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a fresh instance for each test method, so this count starts at zero in every
     * test.
     */
    private int finished;
    private final LoadingListener listener = new LoadingListener() {
        @Override
        public void loadingFinished() {
            finished++;
        }

        @Override
        public void onFailure() {
        }
    };

    /**
     * The arguments alternate entry name and content, so an odd count throws
     * ArrayIndexOutOfBoundsException at the last name.
     */
    private File zip(String... namesAndContents) throws IOException {
        File file = tmp.newFile();
        // try-with-resources closes the stream, so the archive is complete on disk before unzip
        // reads it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes());
            }
        }
        return file;
    }

    @Test
    public void nestedEntriesLandUnderTheOutputFolder() throws IOException {
        File out = new File(tmp.getRoot(), "out");
        // out does not exist yet, so unzip has to create it as well as db/a.
        ArchiveDownloader.unzip(zip("level.dat", "L", "db/a/CURRENT", "C"), out, listener);
        assertEquals("L", Files.readString(new File(out, "level.dat").toPath()));
        assertEquals("C", Files.readString(new File(out, "db/a/CURRENT").toPath()));
        assertEquals(1, finished);
    }

    @Test
    public void entriesOutsideTheOutputFolderAreRefusedBeforeWriting() throws IOException {
        File out = new File(tmp.getRoot(), "out");
        File parentEscape = zip("../x", "X");
        // ../out2/y resolves to a sibling whose path starts with out's path as a string, so only a
        // check on whole path components refuses it.
        File siblingEscape = zip("../out2/y", "Y");
        assertThrows(IOException.class, () -> ArchiveDownloader.unzip(parentEscape, out, listener));
        assertThrows(IOException.class, () -> ArchiveDownloader.unzip(siblingEscape, out, listener));
        // Neither target exists afterwards, which shows the refusal comes before any file or
        // folder is created.
        assertFalse(new File(tmp.getRoot(), "x").exists());
        assertFalse(new File(tmp.getRoot(), "out2").exists());
        assertEquals(0, finished);
    }
}
