/*
 * Receives data items from the Wearable data layer and forwards the newest watch samples to
 * HandHeld's static state. An item may hold a count under "ac" or "gc" plus arrays keyed "a0",
 * "a1", … or "g0", "g1", …, and only the last array of each batch is used. An "ec" boolean updates
 * the connection flag.
 */
package com.solmeno.androidwearsensors;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Set;

public class ListenerService extends WearableListenerService {

    private static final Object ms_lock = new Object();
    public static boolean ms_isWatchConnected = true;

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        for (DataEvent event : dataEvents) {

            DataItem dataItem = event.getDataItem();
            DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
            DataMap dataMap = dataMapItem.getDataMap();

            Set<String> keys = dataMap.keySet();

            if (keys.contains("ac")) {

                // Count of packed arrays; it must be at least 1 so that the built key names an
                // existing array, and that array needs at least three values.
                int size = dataMap.getInt("ac");
                float[] last = dataMap.getFloatArray("a" + (size - 1));

                HandHeld.SetAccelGravValues(last[0], last[1], last[2]);
            }

            if (keys.contains("gc")) {

                // Same count rule as for "ac", applied to the gravity arrays.
                int size = dataMap.getInt("gc");
                float[] last = dataMap.getFloatArray("g" + (size - 1));

                HandHeld.SetGravValues(last[0], last[1], last[2]);
            }

            if (keys.contains("ec")) {
                HandHeld.SetEffectiveConnexion(dataMap.getBoolean("ec"));
            }
        }

        super.onDataChanged(dataEvents);
    }

    /**
     * Reads the flag under ms_lock; it starts true.
     */
    static public boolean IsWatchConnected() {
        synchronized (ms_lock) {
            return ms_isWatchConnected;
        }
    }

}
