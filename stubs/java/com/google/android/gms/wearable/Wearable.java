// Stand-in for Google Play services' Wearable: the data layer's entry points.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api();
    public static final NodeApi NodeApi = new NodeApi();
    public static final DataApi DataApi = new DataApi();
}
