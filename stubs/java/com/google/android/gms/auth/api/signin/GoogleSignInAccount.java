/*
 * Stands in for Google sign-in's GoogleSignInAccount under the member names the code calls:
 * a() is the device account, e() tells whether the sign-in has expired, m holds the granted scopes.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public final class GoogleSignInAccount {
    private final Account account;
    private final long expiresAt;
    public final Set<Scope> m;

    public GoogleSignInAccount(Account account, long expiresAt, Set<Scope> grantedScopes) {
        this.account = account;
        this.expiresAt = expiresAt;
        this.m = grantedScopes;
    }

    public Account a() {
        return account;
    }

    public boolean e() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
