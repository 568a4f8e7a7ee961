package com.solmeno.androidwearsensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest {

    @Test
    public void onlyTheNewestSampleOfAMapReachesHandHeld() {
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Wearable.API).build();
        client.connect();
        PutDataMapRequest request = PutDataMapRequest.create("/data");
        DataMap dataMap = request.getDataMap();
        dataMap.putInt("ac", 2);
        dataMap.putFloatArray("a0", new float[] {1f, 2f, 3f});
        dataMap.putFloatArray("a1", new float[] {4f, 5f, 6f});
        dataMap.putInt("gc", 2);
        dataMap.putFloatArray("g0", new float[] {7f, 8f, 9f});
        dataMap.putFloatArray("g1", new float[] {0.5f, 9.5f, 1.5f});
        dataMap.putBoolean("ec", false);

        // The asserts come straight after await with no polling, so delivery must be complete by
        // the time await returns.
        Wearable.DataApi.putDataItem(client, request.asPutDataRequest()).await();

        assertEquals(4f, HandHeld.GetAccelGravX(), 0f);
        assertEquals(6f, HandHeld.GetAccelGravZ(), 0f);
        assertEquals(0.5f, HandHeld.GetGravX(), 0f);
        assertEquals(1.5f, HandHeld.GetGravZ(), 0f);
        assertFalse(HandHeld.GetEffectiveConnexion());
    }
}
