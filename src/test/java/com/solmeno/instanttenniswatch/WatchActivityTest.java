package com.solmeno.instanttenniswatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import android.widget.TextView;

import com.solmeno.androidwearsensors.HandHeld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WatchActivityTest {

    @Test
    public void screenOpensWithItsTextAndStaysOn() {
        ActivityController<WatchActivity> watch = Robolectric.buildActivity(WatchActivity.class).setup();

        TextView text = ReflectionHelpers.getField(watch.get(), "mTextView");
        assertNotNull(text);
        assertSame(watch.get().findViewById(R.id.text), text);
        assertTrue((watch.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        watch.pause().stop();
    }

    @Test
    public void sensorSamplesReachThePhoneSide() throws InterruptedException {
        HandHeld.SetEffectiveConnexion(false);
        ActivityController<WatchActivity> watch = WatchStart.launch();

        WatchStart.sendSample(watch.get(), new float[] {1.5f, -2.5f, 9.5f}, new float[] {0.5f, -1.5f, 9.6f});
        watch.pause().stop();

        assertArrayEquals(new float[] {1.5f, -2.5f, 9.5f},
                new float[] {HandHeld.GetAccelGravX(), HandHeld.GetAccelGravY(), HandHeld.GetAccelGravZ()}, 0f);
        assertArrayEquals(new float[] {0.5f, -1.5f, 9.6f},
                new float[] {HandHeld.GetGravX(), HandHeld.GetGravY(), HandHeld.GetGravZ()}, 0f);
        assertTrue(HandHeld.GetEffectiveConnexion());
    }
}
