/*
 * Stands in for Google sign-in (GoogleSignIn and its sign-in and consent screens). The signed-in
 * account and its granted scopes are kept in the app's private preferences "app.auth". The screen
 * signs in the account it is given, else the device's first Google account, and grants the scopes
 * asked for; with no account it is cancelled.
 */
package app.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public final class GoogleAccounts {
    public static final String ACCOUNT_TYPE = "com.google";
    /** How long a sign-in stays valid. */
    public static final long VALID_MS = 3600_000L;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app.auth", Context.MODE_PRIVATE);
    }

    /** The account signed in last, or null. It may have expired. */
    public static GoogleSignInAccount lastSignedIn(Context context) {
        SharedPreferences prefs = prefs(context);
        String name = prefs.getString("account", null);
        if (name == null) {
            return null;
        }
        HashSet<Scope> scopes = new HashSet<>();
        for (String uri : prefs.getStringSet("scopes", Collections.<String>emptySet())) {
            scopes.add(new Scope(1, uri));
        }
        return new GoogleSignInAccount(new Account(name, ACCOUNT_TYPE), prefs.getLong("expires", 0), scopes);
    }

    /** The sign-in screen, asking for the given scopes. */
    public static Intent signInIntent(Context context, Scope... scopes) {
        ArrayList<String> uris = new ArrayList<>();
        for (Scope scope : scopes) {
            uris.add(scope.getScopeUri());
        }
        return new Intent(context, ScreenActivity.class).putStringArrayListExtra("scopes", uris);
    }

    /** Opens the consent screen for the account; the answer comes back to requestCode. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        Intent intent = signInIntent(activity, scopes);
        if (account != null) {
            intent.putExtra("account", account.a().name);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /** The sign-in and consent screen. */
    public static class ScreenActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            String name = intent.getStringExtra("account");
            if (name == null) {
                Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
                name = accounts.length > 0 ? accounts[0].name : null;
            }
            if (name == null) {
                setResult(RESULT_CANCELED);
            } else {
                SharedPreferences prefs = prefs(this);
                HashSet<String> scopes = new HashSet<>();
                if (name.equals(prefs.getString("account", null))) {
                    scopes.addAll(prefs.getStringSet("scopes", Collections.<String>emptySet()));
                }
                ArrayList<String> asked = intent.getStringArrayListExtra("scopes");
                if (asked != null) {
                    scopes.addAll(asked);
                }
                prefs.edit().putString("account", name).putStringSet("scopes", scopes)
                        .putLong("expires", System.currentTimeMillis() + VALID_MS).commit();
                setResult(RESULT_OK, new Intent().putExtra("account", name));
            }
            finish();
        }
    }
}
