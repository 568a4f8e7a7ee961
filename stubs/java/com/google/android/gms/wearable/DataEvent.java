// Stand-in for the Wearable data layer's DataEvent: a data item that changed.
package com.google.android.gms.wearable;

public class DataEvent {
    private final DataItem mDataItem;

    DataEvent(DataItem dataItem) {
        mDataItem = dataItem;
    }

    public DataItem getDataItem() {
        return mDataItem;
    }
}
