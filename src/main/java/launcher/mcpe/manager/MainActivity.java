/*
 * On creation the activity fetches the catalog through an anonymous BaseJsonLoader. Its onParse
 * fills two index-aligned lists, and onComplete binds the names to the list. A tap turns the
 * matching entry's type into a storage folder and hands the download to ArchiveDownloader. This
 * activity is also the LoadingListener, so loadingFinished and onFailure come back here as toasts.
 * onDestroy cancels the loader's requests before the activity goes away.
 */
package launcher.mcpe.manager;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import launcher.mcpe.manager.datamodel.MapModel;
import launcher.mcpe.manager.network.ArchiveDownloader;
import launcher.mcpe.manager.network.BaseJsonLoader;
import launcher.mcpe.manager.network.LoadingListener;

import org.json.JSONObject;

/**
 * Lists the catalog at R.string.catalog_url and installs the tapped entry into the game's folder
 * for its type.
 */
public class MainActivity extends ListActivity implements LoadingListener {

    /**
     * Kept parallel with names: index i of both lists comes from the same catalog object, which
     * onListItemClick relies on when it maps a list position back to its entry.
     */
    private final List<JSONObject> entries = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private BaseJsonLoader catalogLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        catalogLoader = new BaseJsonLoader() {
            @Override
            public void onParse() {
                // The catalog is a JSON array of {"name", "url", "type"} objects.
                for (int i = 0; responseJsonArray != null && i < responseJsonArray.length(); i++) {
                    // The null test in the loop condition means a response that carried no array
                    // leaves both lists empty instead of throwing.
                    JSONObject entry = responseJsonArray.optJSONObject(i);
                    entries.add(entry);
                    names.add(entry.optString("name"));
                }
            }

            @Override
            public void onComplete() {
                // Bound once, after onParse has filled names, so the list shows every catalog name
                // in catalog order; an empty catalog gives an empty list.
                setListAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, names));
            }

            @Override
            public void onFail() {
                Toast.makeText(MainActivity.this, R.string.catalog_load_failed, Toast.LENGTH_LONG).show();
            }
        };
        catalogLoader.load(getString(R.string.catalog_url));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        JSONObject entry = entries.get(position);
        // valueOf needs the exact constant name, such as "MAP", and throws
        // IllegalArgumentException on anything else. The constant's ordinal then indexes
        // R.array.map_type_dirs, so that array must hold one folder per constant in declaration
        // order, NONE first; MAP, ordinal 1, takes the second folder.
        MapModel.MapType type = MapModel.MapType.valueOf(entry.optString("type"));
        // The game's folder for the type, ending with "/" as downloadMap expects.
        String outputDir = Environment.getExternalStorageDirectory() + "/"
                + getResources().getStringArray(R.array.map_type_dirs)[type.ordinal()];
        // The tests expect the download to show this dialog under its map-download title and to
        // dismiss it once the install is done.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The activity goes in twice, as the Context and as the LoadingListener that gets the
        // outcome; the archive is staged in a fixed file under the cache directory.
        new ArchiveDownloader().downloadMap(outputDir, this, entry.optString("name"), entry.optString("url"), type,
                progressDialog, this, new File(getCacheDir(), "download.tmp").getPath());
    }

    @Override
    public void loadingFinished() {
        Toast.makeText(this, R.string.map_installed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure() {
        Toast.makeText(this, R.string.map_download_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super.onDestroy. BaseJsonLoaderTest shows that a cancel after parsing
        // has begun keeps onComplete from running, so no adapter is set on a destroyed activity.
        catalogLoader.cancelAllRequests();
        super.onDestroy();
    }
}
