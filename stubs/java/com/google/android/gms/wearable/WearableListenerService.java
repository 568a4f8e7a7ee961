// Stand-in for the Wearable data layer's WearableListenerService: the service that the data layer
// hands changed data items to; by itself it does nothing with them.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Null here, unlike the real service, which returns a binder for the data layer.
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
