package com.solreren.medical;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;

/**
 * Builds one shared DbxRequestConfig lazily, with client identifier "folda" and an OkHttp
 * requestor (or the one the setting below names).
 */
public class DropboxClientHolder {
    private static DbxRequestConfig client;

    /**
     * Not synchronized. Concurrent first calls may each build a config, and the last assignment
     * wins.
     */
    public static DbxRequestConfig getClient() {
        if (client == null) {
            client = DbxRequestConfig.newBuilder("folda")
                    .withHttpRequestor(httpRequestor())
                    .build();
        }
        return client;
    }

    /**
     * OkHttp, unless the setting "dropbox.requestor" (a system property) names another
     * HttpRequestor class, such as a replacement of the Dropbox service on this machine.
     */
    private static HttpRequestor httpRequestor() {
        String name = System.getProperty("dropbox.requestor");
        if (name == null) {
            return new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient());
        }
        try {
            return (HttpRequestor) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
