/*
 * Stands in for the Google API client's OAuth 2.0 account credential on Android
 * (GoogleAccountCredential), which needs Google Play services to get a token: it authorises a
 * request when accountName is signed in, not expired, and holds every scope of
 * "oauth2: scope1 scope2".
 */
package app.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;

public final class TokenRequest {
    public final Context context;
    public final String scope;
    public String accountName;

    public TokenRequest(Context context, String scope) {
        this.context = context;
        this.scope = scope;
    }

    /** The bearer token for accountName, or an IOException as an unauthorised answer. */
    public String getToken() throws IOException {
        GoogleSignInAccount account = GoogleAccounts.lastSignedIn(context);
        if (account == null || account.e() || !account.a().name.equals(accountName)) {
            throw new IOException("401 Unauthorized: " + accountName + " is not signed in");
        }
        for (String uri : scope.substring(scope.indexOf(':') + 1).trim().split(" ")) {
            if (!account.m.contains(new Scope(1, uri))) {
                throw new IOException("403 Forbidden: scope " + uri + " not granted");
            }
        }
        // The token is only the account name and scope joined by a colon, not an access token as
        // GoogleAccountCredential gets through Google Play services.
        return accountName + ":" + scope;
    }
}
