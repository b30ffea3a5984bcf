/*
 * Deletes one or two Dropbox files off the main thread and reports the outcome to a TaskCallback
 * on the main thread. doInBackground records any exception instead of throwing, and onPostExecute
 * calls onError when one was recorded, otherwise onSuccess with true.
 */
package com.solreren.medical;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxDeleteTask extends AsyncTask<Void, Void, Boolean> {
    public StoragePrefs helper;
    private final String[] paths;
    private final DbxClientV2 client;
    private final TaskCallback callback;
    private Exception error;

    public interface TaskCallback {
        void onSuccess(Boolean result);
        void onError(Exception e);
    }

    public DropboxDeleteTask(Context context, DbxClientV2 client, String[] paths, TaskCallback callback) {
        this.paths = paths;
        this.client = client;
        this.callback = callback;
        helper = new StoragePrefs(context);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // paths needs at least two entries: index 1 is always deleted and index 0 only when it
            // is non-empty, and a failure on the first delete skips the second.
            client.files().delete(paths[1]);
            // the first path is optional
            if(!paths[0].equals(""))
                client.files().delete(paths[0]);
            return true;
        } catch (DbxException e){
            error=e;
            return false;
        } catch(Exception e){
            error=e;
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(result);
        }
    }
}
