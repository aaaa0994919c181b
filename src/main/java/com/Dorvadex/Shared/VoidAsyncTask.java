package com.Dorvadex.Shared;

import android.os.AsyncTask;

/**
 * Runs an action in the background and a callback once it is done.
 */
public abstract class VoidAsyncTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Runs on a background thread; onResultReady runs afterwards on the UI thread through
     * onPostExecute.
     */
    @Override
    protected Void doInBackground(Void... params)
    {
        runInBackground();
        return null;
    }

    protected abstract void runInBackground();

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
        onResultReady();
    }

    protected abstract void onResultReady();
}
