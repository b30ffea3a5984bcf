/*
 * Uploads one or two local files to a remote Dropbox folder on a background thread and reports the
 * outcome through UploadCallback on the main thread. paths[0] names an extra file, and an empty
 * string skips it; paths[1] names the main file. Each file goes to remotePath + "/" + its name and
 * overwrites whatever is there. doInBackground keeps any caught exception in error, and
 * onPostExecute maps error, a null result or the main file's metadata to onError or onSuccess.
 */
package com.solreren.medical;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DropboxUploadTask extends AsyncTask<String, Void, FileMetadata> {

    private final DbxClientV2 client;
    private final UploadCallback callback;
    private Exception error;
    private final String[] paths;
    private final String remotePath;

    DropboxUploadTask(Context context, DbxClientV2 dropboxClient, String[] path, String remoteFolderPath, UploadCallback callback) {
        client = dropboxClient;
        this.callback = callback;
        paths = path;
        remotePath = remoteFolderPath;
    }

    @Override
    protected FileMetadata doInBackground(String... params) {
        // The varargs params are not read. The paths come from the constructor and must hold at
        // least two entries.
        File file = new File(paths[1]);

        try {
            if (!paths[0].equals("")) {
                File imageFile = new File(paths[0]);
                try (FileInputStream imageIn = new FileInputStream(paths[0])) {
                    client.files().uploadBuilder(remotePath + "/" + imageFile.getName())
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(imageIn);
                }
            }
            // Only this second upload's metadata is returned, so onSuccess always describes the
            // file at paths[1].
            try (FileInputStream fileIn = new FileInputStream(paths[1])) {
                return client.files().uploadBuilder(remotePath + "/" + file.getName())
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(fileIn);
            }
        } catch (DbxException e) {
            error = e;
        } catch (IOException e) {
            error = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);
        // A stored error is checked first, so a caught failure reaches onError with its exception.
        // A null result without an error reaches onError(null), so implementations must accept a
        // null exception.
        if (error != null) {
            callback.onError(error);
        } else if (result == null) {
            callback.onError(null);
        } else {
            callback.onSuccess(result);
        }
    }

    public interface UploadCallback {
        void onSuccess(FileMetadata metadata);

        void onError(Exception e);
    }
}
