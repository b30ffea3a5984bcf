/*
 * Walks a Dropbox path in the background and treats every path that listFolder rejects as a file.
 * Files whose path contains "thumb" are downloaded into a local mirror and decoded into bitmaps.
 * Files whose path contains "stl" get a drawn placeholder showing "STL" and the name. Each bitmap
 * and its name go into two parallel lists and are published one at a time to the callback on the
 * UI thread. onPostExecute then reports either the recorded error or the full lists, and
 * afterwards deletes the local folder tree.
 */
package com.solreren.medical;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.dropbox.core.DbxException;
import com.dropbox.core.v1.DbxEntry;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxThumbnailTask extends AsyncTask<Void, ImageLabel, Boolean> {

	private final Context context;
	private final File localFile;
	private final DbxClientV2 client;
	private final String remotePath;
	private final ExportCallback callback;
	/**
	 * Holds the last exception caught anywhere in the recursion, so a later failure overwrites an
	 * earlier one; a non-null value makes onPostExecute report an error instead of completion.
	 */
	private Exception error;
	private final ArrayList<Bitmap> bitmaps;
	private final ArrayList<String> names;

	public interface ExportCallback {
		void onComplete(Boolean result, ArrayList<Bitmap> bitmaps, ArrayList<String> names);

		void onProgress(Bitmap bitmap, String label);

		void onError(Exception e);
	}

	public DropboxThumbnailTask(Context context, DbxClientV2 client, String dropboxPath, File localFile, ExportCallback callback) {
		this.context = context;
		this.localFile = localFile;
		this.remotePath = dropboxPath;
		this.client = client;
		this.callback = callback;
		bitmaps = new ArrayList<>();
		names = new ArrayList<>();
	}

	/**
	 * Deletes children depth first and ignores their results, so only the final delete of
	 * fileOrDirectory decides the return value.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {
			File[] files = fileOrDirectory.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteRecursive(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (fileOrDirectory.delete());
	}

	/**
	 * listFolder succeeds for a folder, and each child is visited with the remote and local paths
	 * extended by its name; a ListFolderErrorException sends the path to the file branch.
	 * Exceptions are caught per call, so one failing entry does not stop its siblings.
	 */
	public void download(String remoteFolder, File localFolder) {

		try {
			DbxEntry.Folder folder = new DbxEntry.Folder(remoteFolder, "", false);
			try {
				ListFolderResult list = client.files().listFolder(folder.path);

				while (true) {
				List listings = list.getEntries();
				for (int i = 0; i < list.getEntries().size(); i++) {
					download(remoteFolder + "/" + ((Metadata) listings.get(i)).getName(), new java.io.File(localFolder, ((Metadata) listings.get(i)).getName()));
				}
				// Entries arrive in pages, and each page's cursor fetches the next until
				// getHasMore is false.
				if (!list.getHasMore()) {
					break;
				}
				list = client.files().listFolderContinue(list.getCursor());
				}
			} catch (ListFolderErrorException e) {
				// not a folder: treat the entry as a file
				if (folder.path.contains("thumb")) {
					
					localFolder.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(localFolder);
					try {
						client.files().download(folder.path).download(out);
					} finally {
						out.close();
					}
					Uri uri;
					// From API 24 the file is exposed as a content URI, and getUriForFile needs a
					// provider registered under the package name plus ".provider"; a failure there
					// is recorded as the error below.
					if (Build.VERSION.SDK_INT >= 24) {
						uri = androidx.core.content.FileProvider.getUriForFile(context,
							context.getApplicationContext().getPackageName() + ".provider", localFolder);

					} else {
						uri = Uri.fromFile(localFolder);
					}
					Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					scanIntent.setData(uri);
					context.sendBroadcast(scanIntent);

					InputStream is = context.getContentResolver().openInputStream(uri);
					Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(is);
					} finally {
						if (is != null) {
							is.close();
						}
					}
					bitmaps.add(bitmap);
					names.add(folder.name);

					publishProgress(new ImageLabel(bitmap, folder.name));

				}
				// This is checked separately from "thumb", so a path containing both strings
				// yields two bitmaps for the same entry.
				if (folder.path.contains("stl")) {
					 

					final float scale = context.getResources().getDisplayMetrics().density;
					// The size is 96 by 74 density-independent units; at density 2.0 this is a 192
					// by 148 pixel bitmap.
					int targetWidth = Math.round(96 * scale);
					int targetHeight = Math.round(74 * scale);

					//passes bitmap width, height and Bitmap.Config values
					Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

					//Create a new canvas to work with
					Canvas canvas = new Canvas(bitmap);

					//Create a Paint Object for drawing with
					Paint paint2 = new Paint();
					paint2.setTextSize(16);

					// The name is split across two lines at 10 characters. A shorter name fits on
					// the first line.
					int split = Math.min(10, folder.name.length());
					String name2 = folder.name.substring(0, split);
					canvas.drawText(name2, 10 * scale, 55 * scale, paint2);
					// For "implant_upper.stl" the first line is "implant_up" and this second line
					// is "per.stl"; a name of ten characters or fewer leaves it empty.
					name2 = folder.name.substring(split);
					canvas.drawText(name2, 10 * scale, 73 * scale, paint2);

					paint2.setTextSize(20);
					paint2.setColor(Color.BLUE);
					canvas.drawText("STL", 30 * scale, 30 * scale, paint2);

 
					bitmaps.add(bitmap);
					names.add(folder.name);

					publishProgress(new ImageLabel(bitmap, folder.name));

				}
			}
		} catch (DbxException dbxE) {
			error = dbxE;
		} catch (Exception e) {
			error = e;
		}

	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// download records its own failures in error and returns normally, so TRUE comes back even
		// then; onPostExecute checks error before the result.
		try {
			localFile.mkdirs();
			download(remotePath, localFile);

		} catch (Exception e) {
			error = e;
			return null;
		}
		return Boolean.TRUE;
	}

	@Override
	protected void onProgressUpdate(ImageLabel... messages) {
		try {
			// Each publishProgress call passes exactly one label, so only the first element is
			// read; exceptions from the callback are swallowed here.
			callback.onProgress(messages[0].bitmap, messages[0].label);
		} catch (Exception e) {

		}

	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (error != null) {
			callback.onError(error);
		} else {
			callback.onComplete(result, bitmaps, names);
		}
		// The local copies are removed only after the callback returns, and the decoded bitmaps
		// stay in memory.
		deleteRecursive(localFile);
	}
}
