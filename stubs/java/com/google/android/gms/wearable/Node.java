// Stand-in for the Wearable data layer's Node: here, a listener service that the app's manifest
// declares for the data layer.
package com.google.android.gms.wearable;

import android.content.pm.ServiceInfo;

public class Node {
    final ServiceInfo service;

    Node(ServiceInfo service) {
        this.service = service;
    }

    /**
     * Gives the service's class name here, not a device name.
     */
    public String getDisplayName() {
        return service.name;
    }
}
