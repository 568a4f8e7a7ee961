/*
 * Launches WatchActivity under Robolectric and follows sensor samples from the watch's listeners
 * to HandHeld's static values, which stand for the phone side. Delivery runs on a send thread, so
 * the tests poll with WatchStart.await, which gives up after five seconds without failing; the
 * assertions that follow catch a timeout. HandHeld state outlives each test, so each test sets or
 * checks values that tell its own samples apart from earlier ones.
 */
package com.solmeno.instanttenniswatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.solmeno.androidwearsensors.HandHeld;
import com.solmeno.androidwearsensors.ListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WatchActivityTest {

    @Test
    public void screenOpensWithItsTextAndStaysOn() {
        ActivityController<WatchActivity> watch = Robolectric.buildActivity(WatchActivity.class).setup();

        // The field is private, so it is read by reflection and compared with the view found by
        // id.
        TextView text = ReflectionHelpers.getField(watch.get(), "mTextView");
        assertNotNull(text);
        assertSame(watch.get().findViewById(R.id.text), text);
        // After setup, the window must carry the keep-screen-on flag.
        assertTrue((watch.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        watch.pause().stop();
    }

    @Test
    public void sensorSamplesReachThePhoneSide() throws InterruptedException {
        // Cleared first, so the true value read later can only come from this launch's samples.
        HandHeld.SetEffectiveConnexion(false);
        ActivityController<WatchActivity> watch = WatchStart.launch();

        WatchStart.sendSample(watch.get(), new float[] {1.5f, -2.5f, 9.5f}, new float[] {0.5f, -1.5f, 9.6f});

        assertArrayEquals(new float[] {1.5f, -2.5f, 9.5f},
                new float[] {HandHeld.GetAccelGravX(), HandHeld.GetAccelGravY(), HandHeld.GetAccelGravZ()}, 0f);
        assertArrayEquals(new float[] {0.5f, -1.5f, 9.6f},
                new float[] {HandHeld.GetGravX(), HandHeld.GetGravY(), HandHeld.GetGravZ()}, 0f);
        assertTrue(HandHeld.GetEffectiveConnexion());

        // A pause sends the false status, and a resume without a stop streams again.
        watch.pause();
        WatchStart.await(() -> !HandHeld.GetEffectiveConnexion());
        assertFalse(HandHeld.GetEffectiveConnexion());
        // Resumes without a stop, so streaming must restart in the same activity.
        watch.resume();
        WatchStart.sendSample(watch.get(), new float[] {2f, 1f, 9f}, new float[] {1f, 0.5f, 9.7f});
        assertEquals(2f, HandHeld.GetAccelGravX(), 0f);
        assertEquals(0.5f, HandHeld.GetGravY(), 0f);
        assertTrue(HandHeld.GetEffectiveConnexion());
        watch.pause().stop();
    }

    @Test
    public void aPhoneThatConnectsLaterGetsTheQueuedSamples() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName phone = new ComponentName(app, ListenerService.class);
        // With ListenerService disabled, the phone side receives nothing while the sample is
        // sensed.
        app.getPackageManager().setComponentEnabledSetting(phone, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ActivityController<WatchActivity> watch = WatchStart.launch();
        WatchStart.sense(watch.get(), new float[] {3f, 4f, 8f}, new float[] {2f, 3f, 9f});
        // Gives the send thread time to act while the phone side is off.
        Thread.sleep(100);

        // Once re-enabled, the phone side must get the queued sample; await watches both x values.
        app.getPackageManager().setComponentEnabledSetting(phone, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        WatchStart.await(() -> HandHeld.GetAccelGravX() == 3f && HandHeld.GetGravX() == 2f);
        assertEquals(8f, HandHeld.GetAccelGravZ(), 0f);
        assertEquals(9f, HandHeld.GetGravZ(), 0f);
        watch.pause().stop();
    }
}
