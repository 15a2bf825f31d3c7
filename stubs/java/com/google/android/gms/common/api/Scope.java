/*
 * Stands in for Google Play services' Scope: an OAuth 2.0 scope, equal to another by its URI.
 */
package com.google.android.gms.common.api;

public final class Scope {
    public final int version;
    public final String uri;

    public Scope(int version, String uri) {
        this.version = version;
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Scope && uri.equals(((Scope) other).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
