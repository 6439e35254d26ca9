/*
 * Downloads a map, addon, texture or skin and puts it under an output directory. downloadMap
 * starts an asynchronous HTTP fetch into a temporary file and drives a progress dialog from the
 * handler's start, progress and finish callbacks. When the fetch succeeds, archives go through
 * renameToZip and then unzip, while skins are saved as a PNG by downloadFile. The outcome reaches
 * the caller through the LoadingListener: loadingFinished on success, onFailure on a failed
 * request or any IOException. The instance keeps the map type of the latest call so the success
 * callback can tell skins apart from archives.
 */
package launcher.mcpe.manager.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import launcher.mcpe.manager.R;
import launcher.mcpe.manager.datamodel.MapModel;

import org.apache.http.util.ByteArrayBuffer;

public class ArchiveDownloader {

    private static final String TAG = ArchiveDownloader.class.getSimpleName();
    private File archiveFile;
    /**
     * Holds the type of the latest downloadMap call. The anonymous handler reads it later, so a
     * second call before the first finishes changes how the first result is handled.
     */
    private MapModel.MapType mapType = MapModel.MapType.NONE;

    public void downloadMap(final String outputDir,
                            final Context context,
                            final String archiveName,
                            final String fileUrl,
                            final MapModel.MapType mapType,
                            final ProgressDialog progressDialog,
                            final LoadingListener listener,
                            final String tempFileName) {
        this.mapType = mapType;
        // Only addons and textures get their own folder, named after the archive with spaces
        // removed, so "My Pack" becomes "MyPack/". Every other type keeps "/" and so gives a
        // subDir of "//" directly under outputDir.
        String dirName = "/";
        if (this.mapType == MapModel.MapType.ADDON) {
            dirName = archiveName.replace(" ", "");
        } else if (this.mapType == MapModel.MapType.TEXTURE) {
            dirName = archiveName.replace(" ", "");
        }

        // Skins are saved under this space-free name plus ".png", for example "Red Knight" becomes
        // "RedKnight.png".
        final String skinName = archiveName.replace(" ", "");

        final String subDir = dirName + "/";
        // The user can't dismiss the dialog; it is hidden only in onFinish.
        progressDialog.setCancelable(false);
        archiveFile = new File(tempFileName);
        new AsyncHttpClient().get(fileUrl, new FileAsyncHttpResponseHandler(context) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                try {
                    // A skin is fetched a second time from the same URL with a blocking call on a pool
                    // thread; the body already downloaded to file is not used.
                    if (ArchiveDownloader.this.mapType == MapModel.MapType.SKIN) {
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                return downloadFile(fileUrl, outputDir + subDir, skinName + ".png");
                            }

                            @Override
                            protected void onPostExecute(Boolean saved) {
                                if (saved) {
                                    listener.loadingFinished();
                                } else {
                                    listener.onFailure();
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        File outputDirectory = new File(outputDir + subDir);
                        // Unzip errors, including an entry that points outside the target folder,
                        // arrive as IOException and are reported through listener.onFailure. Files
                        // extracted before the error stay on disk.
                        unzip(renameToZip(file), outputDirectory, listener);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                listener.onFailure();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // The dialog takes a whole percentage, for example 512 of 2048 bytes gives 25.
                progressDialog.setProgress((int) ((bytesWritten / (double) totalSize) * 100));
                super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onStart() {
                progressDialog.setProgress(0);
                progressDialog.setTitle(progressDialog.getContext().getString(R.string.progress_dialog_map_download_title));
                progressDialog.show();
                super.onStart();
            }

            @Override
            public void onFinish() {
                progressDialog.hide();
                super.onFinish();
            }
        });
    }

    /**
     * Blocking download that reads the whole body into memory before writing name into path.
     * IOExceptions are printed and give false.
     */
    public boolean downloadFile(String URL, String path, String name) {
        // Relaxes StrictMode for the calling thread so the blocking network read below is allowed
        // on whatever thread runs this.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        try {
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            URL url = new URL(URL);
            File file = new File(folder, name);

            //create the new connection
            URLConnection ucon = url.openConnection();

            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            // The buffer starts at 20000 bytes and grows as needed, so the whole response is held
            // in memory before anything is written to disk.
            ByteArrayBuffer baf = new ByteArrayBuffer(20000);
            try {
                int current = 0;
                // Reads one byte per call. The BufferedInputStream keeps this from turning into
                // one socket read per byte.
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
            } finally {
                bis.close();
            }

            // The file is created only after the whole body has been read, so a download that
            // fails midway leaves no partial file.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(baf.toByteArray());
                fos.flush();
            } finally {
                fos.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renames the file to "zipFile.zip" in its own folder. If the rename fails, the original file
     * is returned, so unzip still reads the same bytes under the old name.
     */
    public static File renameToZip(File oldFile) {
        File fileZip = new File(oldFile.getParentFile(), "zipFile.zip");
        return oldFile.renameTo(fileZip) ? fileZip : oldFile;
    }

    /**
     * Extracts every entry beneath outputDir. The listener's loadingFinished runs only once every
     * entry is written.
     */
    public static void unzip(File archive, File outputDir, LoadingListener listener) throws IOException {
        ZipInputStream zipfile = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));
        try {
            // Entry paths are compared in canonical form, so names such as "../x" or symlinked
            // parents that resolve outside outputDir are caught.
            String canonicalDir = outputDir.getCanonicalPath();
            // The trailing separator makes a sibling such as "/maps2/a" fail the prefix test for
            // "/maps", which it would pass without the separator.
            String dirPrefix = canonicalDir.endsWith(File.separator) ? canonicalDir : canonicalDir + File.separator;
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zipfile.getNextEntry()) != null) {
                File outputFile = new File(outputDir, entry.getName());
                String canonicalPath = outputFile.getCanonicalPath();
                if (!canonicalPath.equals(canonicalDir) && !canonicalPath.startsWith(dirPrefix))
                    throw new IOException("Entry is outside of the target directory: " + entry.getName());

                // Directory entries are created themselves. File entries get their parent folders,
                // because an archive may list a file before, or without, its folder entries.
                File dir = entry.isDirectory() ? outputFile : outputFile.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                if (entry.isDirectory())
                    continue;
                FileOutputStream fos = new FileOutputStream(outputFile);
                try {
                    int count;
                    // On a ZipInputStream, read returns -1 at the end of the current entry, not at
                    // the end of the archive, so each file gets exactly its own bytes.
                    while ((count = zipfile.read(buffer)) != -1)
                        fos.write(buffer, 0, count);
                } finally {
                    fos.close();
                }
            }
            listener.loadingFinished();
        } finally {
            zipfile.close();
        }
    }
}
