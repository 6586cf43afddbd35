/*
 * Reads the stored speed dials on a background thread. Then, on the UI thread, it caches the
 * result, rebuilds the default rows and overlays the stored ones.
 */
package com.android.dialer.speeddial;

import android.os.AsyncTask;

import java.util.ArrayList;

final class LoadSpeedDialTask extends AsyncTask {
    final SpeedDialActivity activity;

    protected final Object doInBackground(Object... params) {
        return activity.speedDialStore.querySpeedDials();
    }

    protected final void onPostExecute(Object obj) {
        ArrayList entries = (ArrayList) obj;
        synchronized (this) {
            // The previous cached list is emptied before the reference is replaced, so anything
            // still holding it sees no entries.
            if (SpeedDialActivity.cachedEntries != null) {
                SpeedDialActivity.cachedEntries.clear();
            }
            SpeedDialActivity.cachedEntries = entries;
        }
        // populateList clears and refills speedDialItems, so it has to run before applyEntries; in
        // the other order the loaded entries would be wiped.
        activity.populateList();
        if (entries != null && entries.size() > 0) {
            activity.applyEntries(entries);
        }
    }

    LoadSpeedDialTask(SpeedDialActivity speedDialActivity) {
        activity = speedDialActivity;
    }
}
