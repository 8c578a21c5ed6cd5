// Stand-in for Google Play services (play-services-basement): the availability result codes used.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
