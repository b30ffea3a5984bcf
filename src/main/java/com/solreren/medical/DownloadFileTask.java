package com.solreren.medical;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Downloads one Dropbox file into localFile (its folder must exist) on a background thread. The
 * callback gets, on the main thread, a FileProvider uri of the local file and its name.
 */
public class DownloadFileTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final DbxClientV2 client;
    private final String remotePath;
    private final File localFile;
    private final DownloadCallback callback;
    private Exception error;
    private Uri uri;

    public interface DownloadCallback {
        void onError(Exception e);

        void onSuccess(Boolean result, Uri uri, String filename);
    }

    DownloadFileTask(Context context, DbxClientV2 client, String remotePath, File localFile, DownloadCallback callback) {
        this.context = context;
        this.client = client;
        this.remotePath = remotePath;
        this.localFile = localFile;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try (OutputStream out = new FileOutputStream(localFile)) {
            client.files().download(remotePath).download(out);
        } catch (Exception e) {
            error = e;
            // no half-written file is left in the patient folder
            localFile.delete();
            return null;
        }
        uri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider", localFile);
        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(result, uri, localFile.getName());
        }
    }
}
