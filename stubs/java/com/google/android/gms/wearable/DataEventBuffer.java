// Stand-in for the Wearable data layer's DataEventBuffer: the events handed to a listener.
package com.google.android.gms.wearable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> mEvents;

    DataEventBuffer(DataEvent... events) {
        mEvents = Arrays.asList(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return mEvents.iterator();
    }
}
