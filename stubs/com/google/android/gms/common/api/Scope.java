// Stand-in for com.google.android.gms.common.api.Scope (Google Sign-In): an OAuth scope by name.
package com.google.android.gms.common.api;

public class Scope {

    public final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }
}
