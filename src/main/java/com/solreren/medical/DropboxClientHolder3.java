package com.solreren.medical;

import android.content.Context;

import com.dropbox.core.v2.DbxClientV2;

import v5.p_2;
import v5.q_2;

/**
 * Holds a single static client built from a Dropbox client.
 */
public class DropboxClientHolder3 {

    /**
     * Null until initialize runs, and null again after clear.
     */
    private static q_2 client;

    /** Must be called before using client. */
    public static void initialize(Context context, DbxClientV2 dbxClient) {
        client = (new q_2.b_2(context))
                .c(new p_2(context))
                .a(new DropboxFileSource(dbxClient))
                .b();
    }

    public static void clear() {
        client = null;
    }

}
