// Stand-in for Google Play services' ConnectionResult: the client here never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
