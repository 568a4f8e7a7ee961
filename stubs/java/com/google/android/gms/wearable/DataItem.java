// Stand-in for the Wearable data layer's DataItem: the data map that was put.
package com.google.android.gms.wearable;

public class DataItem {
    final DataMap dataMap;

    DataItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }
}
