package com.solmeno.instanttenniswatch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.solmeno.androidwearsensors.HandHeld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Starts the watch app as its host does: WatchActivity launched with an accelerometer and a gravity
 * sensor, a few samples sent, then paused and stopped; prints what the phone side ended with.
 * Run by name: mvn -B -q test -Dtest=WatchStart
 */
@RunWith(RobolectricTestRunner.class)
public class WatchStart {

    static ActivityController<WatchActivity> launch() {
        // Sensors go in before setup(), which runs the activity's create, start and resume, so the
        // activity finds both.
        ActivityController<WatchActivity> watch = Robolectric.buildActivity(WatchActivity.class);
        SensorManager sensors = (SensorManager) watch.get().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        return watch.setup();
    }

    /** Sends one accelerometer and one gravity sample to the watch's sensor listeners. */
    static void sense(WatchActivity watch, float[] accel, float[] grav) {
        SensorManager sensors = (SensorManager) watch.getSystemService(Context.SENSOR_SERVICE);
        // Gravity sensors get grav; every other sensor, here the accelerometer, gets accel.
        for (Sensor sensor : sensors.getSensorList(Sensor.TYPE_ALL)) {
            float[] values = sensor.getType() == Sensor.TYPE_GRAVITY ? grav : accel;
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        }
    }

    /** Waits up to five seconds for the send thread to make the condition true. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Returns at the deadline without failing; callers assert afterwards.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline && !condition.getAsBoolean()) {
            Thread.sleep(10);
        }
    }

    /** Sends one accelerometer and one gravity sample, then waits until the phone side holds both. */
    static void sendSample(WatchActivity watch, float[] accel, float[] grav) throws InterruptedException {
        sense(watch, accel, grav);
        // Exact float comparison: the phone side must hold the very values sent.
        await(() -> Arrays.equals(accel, new float[] {
                HandHeld.GetAccelGravX(), HandHeld.GetAccelGravY(), HandHeld.GetAccelGravZ()})
                && Arrays.equals(grav, new float[] {HandHeld.GetGravX(), HandHeld.GetGravY(), HandHeld.GetGravZ()}));
    }

    @Test
    public void start() throws InterruptedException {
        ActivityController<WatchActivity> watch = launch();
        sendSample(watch.get(), new float[] {0.4f, 1.2f, 9.7f}, new float[] {0.3f, 1.1f, 9.7f});
        sendSample(watch.get(), new float[] {2.5f, -0.8f, 9.1f}, new float[] {1.9f, -0.6f, 9.5f});
        // A pause sends the false status; wait for it before stopping.
        watch.pause();
        await(() -> !HandHeld.GetEffectiveConnexion());
        watch.stop();

        System.out.println("phone side: accelerometer " + HandHeld.GetAccelGravX() + ", " + HandHeld.GetAccelGravY()
                + ", " + HandHeld.GetAccelGravZ());
        System.out.println("phone side: gravity " + HandHeld.GetGravX() + ", " + HandHeld.GetGravY() + ", " + HandHeld.GetGravZ());
        System.out.println("phone side: tilt " + HandHeld.GetAngleX() + ", " + HandHeld.GetAngleY()
                + "; connected " + HandHeld.GetEffectiveConnexion());
    }
}
