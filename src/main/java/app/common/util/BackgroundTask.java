package app.common.util;

import android.os.AsyncTask;

/**
 * The screens' background work: android.os.AsyncTask's API (onPreExecute and onPostExecute on the
 * main thread, doInBackground off it, getStatus() with Status).
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
