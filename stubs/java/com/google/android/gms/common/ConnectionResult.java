// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), written from this app's callers.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
