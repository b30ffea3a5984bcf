package com.solreren.medical;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;

/**
 * Builds one shared DbxRequestConfig lazily, with client identifier "folda" and an OkHttp
 * requestor.
 */
public class DropboxClientHolder {
    private static DbxRequestConfig client;

    /**
     * Not synchronized. Concurrent first calls may each build a config, and the last assignment
     * wins.
     */
    public static DbxRequestConfig getClient() {
        if (client == null) {
            DbxRequestConfig config =  DbxRequestConfig.newBuilder("folda")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            client = config;
        }
        return client;
    }
}
