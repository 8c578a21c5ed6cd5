// Stand-in for Google Play services (play-services-basement): the status codes used.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int CANCELED = 16;
}
