/*
 * Base class for loaders that fetch JSON over HTTP and hand it to a subclass in two stages. load
 * issues a GET request, and whichever success callback matches the body type stores it in one of
 * the three response fields and starts a ParseResultTask. That task calls the subclass's onParse
 * on a background pool thread and then onComplete on the main thread, so onParse can read the
 * stored response and build results that onComplete then displays. Every failure callback logs the
 * error and calls onFail instead. cancelAllRequests stops both pending HTTP requests and the
 * current parse task.
 */
package launcher.mcpe.manager.network;

import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseJsonLoader {

    /**
     * An AsyncTask that runs OnParseListener.onParseStart in the background and onParseComplete
     * when it finishes. If the task is cancelled, AsyncTask skips onPostExecute, so
     * onParseComplete is not called.
     */
    static class ParseResultTask extends AsyncTask<Void, Void, Boolean> {

        private OnParseListener listener;

        public ParseResultTask(OnParseListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (listener != null) {
                listener.onParseStart();
            }
            // No result is produced; onPostExecute receives null and ignores it.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            postParseResult(result);
        }

        protected void postParseResult(Boolean success) {
            super.onPostExecute(success);
            if (listener != null) {
                listener.onParseComplete();
            }
        }

        public interface OnParseListener {
            void onParseComplete();

            void onParseStart();
        }
    }

    private AsyncHttpClient httpClient;
    private ParseResultTask parseTask;

    /**
     * Only the field matching the received body type is set on each load. The others keep whatever
     * an earlier load stored.
     */
    protected JSONObject responseJsonObject;
    protected JSONArray responseJsonArray;
    protected String responseString;

    public BaseJsonLoader() {
        httpClient = new AsyncHttpClient();
    }

    /**
     * Passing true lets in-flight requests and a running parse be interrupted.
     */
    public void cancelAllRequests() {
        if (httpClient != null) {
            httpClient.cancelAllRequests(true);
        }
        if (parseTask != null) {
            parseTask.cancel(true);
        }
    }

    private void startParse() {
        // Each call replaces parseTask, so cancelAllRequests reaches only the most recent parse.
        parseTask = new ParseResultTask(new ParseResultTask.OnParseListener() {
            @Override
            public void onParseComplete() {
                BaseJsonLoader.this.onComplete();
            }

            @Override
            public void onParseStart() {
                BaseJsonLoader.this.onParse();
            }
        });
        parseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void onComplete();

    public abstract void onFail();

    public abstract void onParse();

    public String getLogTag() {
        return this.getClass().getSimpleName();
    }

    /**
     * The failure handlers below log the error and call onFail.
     */
    public void load(String url) {
        // The library chooses which onSuccess overload to call by whether the body parses as a
        // JSON object, a JSON array or neither.
        httpClient.get(url,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        responseJsonObject = response;
                        super.onSuccess(statusCode, headers, response);
                        startParse();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        responseString = response;
                        super.onSuccess(statusCode, headers, response);
                        startParse();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        responseJsonArray = response;
                        super.onSuccess(statusCode, headers, response);
                        startParse();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.w(getLogTag(), throwable);
                        onFail();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.w(getLogTag(), throwable);
                        onFail();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Log.w(getLogTag(), throwable);
                        onFail();
                    }
                }
        );
    }
}
