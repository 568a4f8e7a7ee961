// Stand-in for the Wearable data layer's DataApi: a put keeps the item at its path and hands it,
// as a changed event, to each connected node's listener service, created once and then reused.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores each put item by its path and passes it to the listener services that NodeApi reports,
 * each built once by reflection and cached by class name.
 */
public class DataApi {

    public static class DataItemResult {
        private final Status mStatus;

        DataItemResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    private final Map<String, DataItem> mItems = new HashMap<>();
    private final Map<String, WearableListenerService> mServices = new HashMap<>();

    public synchronized PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (!client.isConnected()) {
            return new PendingResult<>(new DataItemResult(new Status(false)));
        }
        DataItem item = new DataItem(request.dataMap);
        mItems.put(request.path, item);
        for (Node node : Wearable.NodeApi.getConnectedNodes(client).await().getNodes()) {
            // Delivered synchronously here, unlike Play services, which delivers data events
            // asynchronously.
            service(node).onDataChanged(new DataEventBuffer(new DataEvent(item)));
        }
        return new PendingResult<>(new DataItemResult(new Status(true)));
    }

    private WearableListenerService service(Node node) {
        WearableListenerService service = mServices.get(node.service.name);
        if (service == null) {
            try {
                service = (WearableListenerService) Class.forName(node.service.name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            service.onCreate();
            mServices.put(node.service.name, service);
        }
        return service;
    }
}
