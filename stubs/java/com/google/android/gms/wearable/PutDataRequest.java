// Stand-in for the Wearable data layer's PutDataRequest: a path and a copy of the map to put there.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap = new DataMap();

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap.putAll(dataMap);
    }
}
