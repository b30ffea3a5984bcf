/*
 * Keeps one process-wide Dropbox client in a static field. init creates it once, getClient returns
 * it or throws before init, and revokeAccess revokes the token and clears the field.
 */
package com.solreren.medical;

import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientHolder2 {
    private static DbxClientV2 client;

    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Dropbox Client not initialized.");
        }
        return client;
    }

    public static void init(DbxCredential credential) {
        // The copy keeps the tokens and app key but sets the expiry to -1. While a client exists,
        // later calls change nothing.
        DbxCredential unrefreshedCredential = new DbxCredential(credential.getAccessToken(), Long.valueOf(-1), credential.getRefreshToken(), credential.getAppKey());
        if (client == null) {
            client = new DbxClientV2(DropboxClientHolder.getClient(), unrefreshedCredential);
        }
    }

    public static Boolean revokeAccess() {
        try {
            client.auth().tokenRevoke();
            client = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
