/*
 * Exercises HandHeld's static sensor API as the game's calls reach it: gravity samples give tilt,
 * linear acceleration samples form bursts, and a column-major rotation matrix turns a burst into
 * world terms. Calibration takes three accepted bursts for the X axis and then three for Y, moving
 * GetCalibrationStep from WaitForXCalibration to WaitForYCalibration to End, and Z is derived from
 * the two. The final values express the world burst in the calibrated axes, so each test begins
 * from settle, which sets the identity matrix and resets calibration.
 */
package com.solmeno.androidwearsensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls HandHeld as the Unity game does. Its state is static and outlives each test, so every test
 * starts from a settled, uncalibrated state and leaves no burst or calibration sample half done.
 */
@RunWith(RobolectricTestRunner.class)
public class HandHeldTest {

    /**
     * Column-major 4x4, so the last four entries are the translation; under the identity, world
     * axes equal device axes.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /** Column-major: 90 degrees about z (device x becomes world y), then a translation of (1, 2, 3). */
    private static final float[] TURN_Z = {0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 1, 2, 3, 1};

    @Before
    public void settle() {
        HandHeld.SetRotationMatrix(IDENTITY);
        // Zero samples close any burst a previous test left open.
        for (int i = 0; i < 3; i++) {
            HandHeld.SetAccelNoGravValues(0, 0, 0);
        }
        HandHeld.ResetCalibration();
    }

    /** A gesture, past the 500 ms pause: a rising norm starts the burst, which sums (x, y, z) and a rest. */
    private static void burst(float x, float y, float z) throws InterruptedException {
        // More than 500 ms after the last burst, so the next rising sample may start one.
        Thread.sleep(520);
        // A rising norm, 0.9 of the vector and then the vector itself, so the burst starts on the
        // second sample.
        HandHeld.SetAccelNoGravValues(0.9f * x, 0.9f * y, 0.9f * z);
        HandHeld.SetAccelNoGravValues(x, y, z);
        // Two rests end the burst.
        HandHeld.SetAccelNoGravValues(0, 0, 0);
        HandHeld.SetAccelNoGravValues(0, 0, 0);
    }

    @Test
    public void tiltComesFromGravityOnEachSideOfTheBand() {
        HandHeld.SetGravValues(3f, 4f, 4f);
        // The expected angles fit -atan(gy/|gz|) and -atan(gx/|gz|): here -atan(4/4) = -π/4 and
        // -atan(3/4).
        assertEquals(-Math.PI / 4, HandHeld.GetAngleX(), 1e-6);
        assertEquals(-Math.atan(0.75), HandHeld.GetAngleY(), 1e-6);
        assertEquals(3f, HandHeld.GetGravX(), 0f);
        assertEquals(4f, HandHeld.GetGravY(), 0f);
        assertEquals(4f, HandHeld.GetGravZ(), 0f);

        HandHeld.SetGravValues(-3f, 4f, -4f);
        // With gz negative the X angle keeps its sign while the Y angle flips: -atan(-3/4) =
        // atan(0.75).
        assertEquals(-Math.PI / 4, HandHeld.GetAngleX(), 1e-6);
        assertEquals(Math.atan(0.75), HandHeld.GetAngleY(), 1e-6);

        HandHeld.SetGravValues(-3f, 4f, 1e-8f);
        // With gz near zero both ratios grow without bound, so the angles approach ±π/2.
        assertEquals(-Math.PI / 2, HandHeld.GetAngleX(), 1e-6);
        assertEquals(Math.PI / 2, HandHeld.GetAngleY(), 1e-6);

        HandHeld.SetAccelGravValues(1f, 2f, 3f);
        assertEquals(1f, HandHeld.GetAccelGravX(), 0f);
        assertEquals(2f, HandHeld.GetAccelGravY(), 0f);
        assertEquals(3f, HandHeld.GetAccelGravZ(), 0f);
        HandHeld.SetEffectiveConnexion(true);
        assertTrue(HandHeld.GetEffectiveConnexion());
        assertEquals(1f, HandHeld.GetVersion(), 0f);
        assertTrue(ListenerService.IsWatchConnected());
    }

    @Test
    public void aCalibratedGestureGivesItsWorldDirection() throws InterruptedException {
        // Three X samples along device x, then three Y samples along device z, give X = (1,0,0)
        // and Y = (0,0,1), so Z = X × Y = (0,-1,0).
        for (int i = 0; i < 3; i++) {
            burst(10, 0, 0);
        }
        for (int i = 0; i < 3; i++) {
            burst(0, 0, 10);
        }
        // TURN_Z maps device x to world y, so the next burst along device x becomes (0,10,0) in
        // world terms.
        HandHeld.SetRotationMatrix(TURN_Z);
        burst(10, 0, 0);

        assertEquals(0f, HandHeld.GetMainAccelNoGravXWorld(), 1e-5f);
        assertEquals(10f, HandHeld.GetMainAccelNoGravYWorld(), 1e-5f);
        assertEquals(0f, HandHeld.GetMainAccelNoGravZWorld(), 1e-5f);
        // The final values are the world burst's dot products with the calibrated axes: (0,10,0)
        // with Z = (0,-1,0) gives -10, and the other two give 0.
        assertEquals(0f, HandHeld.GetMainAccelNoGravXFinal(), 1e-5f);
        assertEquals(0f, HandHeld.GetMainAccelNoGravYFinal(), 1e-5f);
        assertEquals(-10f, HandHeld.GetMainAccelNoGravZFinal(), 1e-5f);
        // The corrected values keep only the sign of the largest final component: Z at -10 gives
        // -1, and X and Y give 0.
        assertEquals(0, HandHeld.GetMainAccelNoGravXFinalCorrected());
        assertEquals(0, HandHeld.GetMainAccelNoGravYFinalCorrected());
        assertEquals(-1, HandHeld.GetMainAccelNoGravZFinalCorrected());
        assertEquals(1, HandHeld.ResetMainAccelNoGravZFinalCorrected());
        assertEquals(0, HandHeld.GetMainAccelNoGravZFinalCorrected());

        // The world axes keep the translation that a burst leaves out.
        assertEquals(1f, HandHeld.GetWorldXx(), 1e-5f);
        // The expected values equal TURN_Z applied to the points (10,0,0), (0,10,0) and (0,0,10):
        // the x point becomes (0+1, 10+2, 0+3), the y point's x is -10+1 = -9, and the z point's z
        // is 10+3 = 13.
        assertEquals(12f, HandHeld.GetWorldXy(), 1e-5f);
        assertEquals(-9f, HandHeld.GetWorldYx(), 1e-5f);
        assertEquals(13f, HandHeld.GetWorldZz(), 1e-5f);
        // The raw value is the last sample fed, which is the burst's second rest.
        assertEquals(0f, HandHeld.GetAccelNoGravX(), 0f);
    }

    @Test
    public void threeFirmGesturesSetEachAxisTheClosestTwoAveragedAndZFollows() throws InterruptedException {
        // A sample taken before a reset does not count.
        burst(10, 0, 0);
        // The reset discards the sample from the burst just before it.
        HandHeld.ResetCalibration();
        assertEquals(CalibrationState.WaitForXCalibration.ordinal(), HandHeld.GetCalibrationStep());
        burst(10, 0, 0);
        burst(0, 0, 10);
        // (1,0,0) and the outlier (0,0,1) make only two samples, and a third is needed.
        assertEquals(CalibrationState.WaitForXCalibration.ordinal(), HandHeld.GetCalibrationStep());
        burst(6, 8, 0);
        // The third sample (0.6,0.8,0) completes X; its dot product with (1,0,0) is 0.6, against 0
        // for each pair that includes (0,0,1), so those two are the ones averaged.
        assertEquals(CalibrationState.WaitForYCalibration.ordinal(), HandHeld.GetCalibrationStep());
        // IsCalibrated stays 0 until the Y step ends as well.
        assertEquals(0, HandHeld.IsCalibrated());
        for (int i = 0; i < 3; i++) {
            burst(0, 0, 10);
        }
        assertEquals(CalibrationState.End.ordinal(), HandHeld.GetCalibrationStep());
        assertEquals(1, HandHeld.IsCalibrated());

        // X = ((1,0,0) + (0.6,0.8,0)) / 2 = (0.8,0.4,0), the outlier dropped, renormalized to
        // (2,1,0) / sqrt 5; Y = (0,0,1); Z = X x Y = (1,-2,0) / sqrt 5.
        burst(0, 10, 0);
        // Again dot products: (0,10,0)·(2,1,0)/√5 = 10/√5, with Y = (0,0,1) it gives 0, and with Z
        // it gives -20/√5.
        assertEquals(10 / Math.sqrt(5), HandHeld.GetMainAccelNoGravXFinal(), 1e-5);
        assertEquals(0f, HandHeld.GetMainAccelNoGravYFinal(), 1e-5f);
        assertEquals(-20 / Math.sqrt(5), HandHeld.GetMainAccelNoGravZFinal(), 1e-5);
        // Z's magnitude of about 8.94 beats X's 4.47, so Z carries the flag with its sign.
        assertEquals(-1, HandHeld.GetMainAccelNoGravZFinalCorrected());

        // A reset after End returns to the first step and clears the calibrated flag.
        HandHeld.ResetCalibration();
        assertEquals(CalibrationState.WaitForXCalibration.ordinal(), HandHeld.GetCalibrationStep());
        assertEquals(0, HandHeld.IsCalibrated());
    }

    @Test
    public void aBurstNeedsARisingNormAboveTheThresholdAfterAPauseAndWeakOnesAreNoSamples() throws InterruptedException {
        // A norm of 5 passes the start threshold, and under the identity world y equals device y.
        burst(0, 5, 0);
        assertEquals(5f, HandHeld.GetMainAccelNoGravYWorld(), 1e-5f);

        // Too soon after the last burst.
        HandHeld.SetAccelNoGravValues(4.5f, 0, 0);
        HandHeld.SetAccelNoGravValues(5f, 0, 0);
        HandHeld.SetAccelNoGravValues(0, 0, 0);
        HandHeld.SetAccelNoGravValues(0, 0, 0);
        Thread.sleep(520);
        // Falling, then rising from under the threshold.
        HandHeld.SetAccelNoGravValues(5f, 0, 0);
        HandHeld.SetAccelNoGravValues(4.5f, 0, 0);
        HandHeld.SetAccelNoGravValues(3f, 0, 0);
        HandHeld.SetAccelNoGravValues(3.1f, 0, 0);
        HandHeld.SetAccelNoGravValues(0, 0, 0);
        HandHeld.SetAccelNoGravValues(0, 0, 0);
        // No burst was taken: world x stays 0 and world y keeps its 5.
        assertEquals(0f, HandHeld.GetMainAccelNoGravXWorld(), 0f);
        assertEquals(5f, HandHeld.GetMainAccelNoGravYWorld(), 1e-5f);

        // Three weak bursts (length sqrt 50 or less) leave the X step waiting.
        burst(5, 0, 0);
        burst(5, 0, 0);
        assertEquals(5f, HandHeld.GetMainAccelNoGravXWorld(), 1e-5f);
        assertEquals(CalibrationState.WaitForXCalibration.ordinal(), HandHeld.GetCalibrationStep());
    }
}
