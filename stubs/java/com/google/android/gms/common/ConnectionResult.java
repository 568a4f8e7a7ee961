// Stand-in for Google Play services' ConnectionResult: the stand-in client never fails to connect,
// so no result is ever made; the type is what the failure callback names.
package com.google.android.gms.common;

/**
 * Empty here, while the Play services class carries an error code and a possible resolution.
 */
public class ConnectionResult {
}
