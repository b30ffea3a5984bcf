/*
 * Holds one static Picasso instance that downloads through OkHttp and also serves requests through
 * a DropboxFileSource built on the given client. initialize replaces the instance, and clear drops
 * it.
 */
package com.solreren.medical;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

public class DropboxClientHolder3 {

    private static Picasso client;

    /** Must be called before using client. */
    public static void initialize(Context context, DbxClientV2 dbxClient) {
        client = (new Picasso.Builder(context))
                .downloader(new OkHttp3Downloader(context))
                .addRequestHandler(new DropboxFileSource(dbxClient))
                .build();
    }

    public static void clear() {
        client = null;
    }

}
