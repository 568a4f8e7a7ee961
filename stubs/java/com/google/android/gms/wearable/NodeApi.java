// Stand-in for the Wearable data layer's NodeApi: the connected nodes are the listener services
// that the app's manifest declares for the data layer; none while the client is not connected.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {
    static final String BIND_LISTENER = "com.google.android.gms.wearable.BIND_LISTENER";

    public static class GetConnectedNodesResult {
        private final List<Node> mNodes;

        GetConnectedNodesResult(List<Node> nodes) {
            mNodes = nodes;
        }

        public List<Node> getNodes() {
            return mNodes;
        }
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        List<Node> nodes = new ArrayList<>();
        if (client.isConnected()) {
            Context context = client.getContext();
            Intent intent = new Intent(BIND_LISTENER).setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
                nodes.add(new Node(info.serviceInfo));
            }
        }
        return new PendingResult<>(new GetConnectedNodesResult(nodes));
    }
}
