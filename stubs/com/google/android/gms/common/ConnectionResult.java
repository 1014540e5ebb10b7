// Stand-in for the Play services result codes: the map in this build is a local stand-in,
// so only SUCCESS is needed.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
