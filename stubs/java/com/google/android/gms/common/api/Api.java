// Stand-in for Google Play services' Api: the token of an API that a client is built with.
package com.google.android.gms.common.api;

/**
 * Not generic here, unlike the Play services Api<O>.
 */
public final class Api {
}
