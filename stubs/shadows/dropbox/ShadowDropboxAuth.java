/*
 * Stands in for the Dropbox sign-in that Auth.startOAuth2PKCE opens (the Dropbox app or web
 * page): a Robolectric shadow of com.dropbox.core.android.Auth in which the user signs in and
 * allows the app at once. The code it gets from LocalDropboxService is exchanged by the SDK's own
 * PKCE manager through the request config's HttpRequestor, and the tokens are left where the
 * SDK's AuthActivity leaves them, so the real Auth.getDbxCredential() returns the credential.
 * Installed for the tests by src/test/resources/robolectric.properties ("shadows=").
 */
package dropbox;

import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxPKCEManager;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Auth.class)
public class ShadowDropboxAuth {

    @Implementation
    protected static void startOAuth2PKCE(Context context, String appKey, DbxRequestConfig requestConfig) {
        AuthActivity.result = null;
        DbxPKCEManager pkce = new DbxPKCEManager();
        String code = LocalDropboxService.authorize(pkce.getCodeChallenge());
        try {
            DbxAuthFinish finish = pkce.makeTokenRequest(requestConfig, code, appKey, null, DbxHost.DEFAULT);
            Intent result = new Intent();
            result.putExtra("ACCESS_TOKEN", finish.getAccessToken());
            result.putExtra("ACCESS_SECRET", finish.getAccessToken());
            result.putExtra("UID", finish.getUserId());
            result.putExtra("CONSUMER_KEY", appKey);
            result.putExtra("REFRESH_TOKEN", finish.getRefreshToken());
            result.putExtra("EXPIRES_AT", finish.getExpiresAt());
            AuthActivity.result = result;
        } catch (DbxException e) {
            // a failed sign-in leaves no credential, as when the user backs out of the page
        }
    }
}
