/*
 * Drives the camera plug-in through its static entry points against Robolectric's shadow camera.
 * Each test first calls UnityCameraExample.host to supply an activity and the cameras, then
 * creates the process, and only then builds frames, since a frame's size comes from the preview
 * size chosen at creation. The camera, size list, fps ranges and settings live in static fields of
 * CameraProcess that outlive a test, so the @After hook stops any process still holding a camera.
 */
package com.solmeno.Motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.util.Pair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/** Calls the plug-in through CameraProcessTextureStatic as Unity does. */
@RunWith(RobolectricTestRunner.class)
public class CameraProcessTest {

    /**
     * ARGB values the display frames must hold where the fed luminance was 0x20 and 0xE0.
     */
    private static final int DARK = 0xFF202020;
    private static final int BRIGHT = 0xFFE0E0E0;

    /**
     * Filled by the post-process callback set in createExt, so they hold whatever it handed on
     * last.
     */
    private Camera.Size displaySize;
    private int[] displayed;
    private Camera.Size higherResSize;
    private int[] higherRes;

    @After
    public void stopProcess() {
        // Some tests never open a camera (no camera info) or stop it themselves, so the hook stops
        // only while ms_cam is set.
        if (CameraProcess.ms_cam != null) {
            CameraProcessTextureStatic.StopCameraProcess();
        }
    }

    /** Creates the extended process on a camera mounted at the given angle, keeping what it hands on. */
    private void createExt(int orientation) {
        UnityCameraExample.host(orientation);
        CameraProcessTextureStatic.CreateSetupCameraProcessExt();
        CameraProcessTextureStatic.GetCameraProcessTexture().setPostProcessCallback((size, frame, size2, frame2) -> {
            displaySize = size;
            displayed = frame;
            higherResSize = size2;
            higherRes = frame2;
        });
        // One frame is fed so the callback has run before a test reads the fields; it is sized
        // from the preview size chosen at creation.
        shadowOf(CameraProcess.ms_cam).invokePreviewCallback(UnityCameraExample.frame(0x20, 0xE0));
    }

    @Test
    public void processPreviewsTheLastCameraAndStops() throws InterruptedException {
        // Two cameras, both at 90 degrees; the asserts below expect the process to open the last
        // one, id 1.
        UnityCameraExample.host(90, 90);
        CameraProcessTextureStatic.CreateSetupCameraProcess();
        Camera camera = CameraProcess.ms_cam;

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        // Width 320 and height 240 match the first rule of the size choice traced in the size test
        // below.
        assertEquals(320, camera.getParameters().getPreviewSize().width);
        assertEquals(240, CameraProcess.ChoosenSizeS().height);
        assertEquals(2, CameraProcess.ms_cameraSizeList.size());
        // Ranges are compared as Pairs in list order, so the order the process stores them in
        // matters.
        assertEquals(Arrays.asList(Pair.create(15, 15), Pair.create(10, 30)), CameraProcess.ms_fpsRangeList);

        // Frames 50 ms apart for over a second: the fps is measured, and each buffer goes back.
        for (int i = 0; i < 24; i++) {
            shadowOf(camera).invokePreviewCallback(UnityCameraExample.frame(0x20, 0xE0));
            Thread.sleep(50);
        }
        // 24 frames 50 ms apart span about 1.2 s, and sleeps can only lengthen the gaps, so the
        // measured rate can be at most about 20.
        assertTrue(CameraProcess.ms_fps > 0 && CameraProcess.ms_fps <= 20);
        // 24 returned buffers plus one more, so one buffer is added before the first frame
        // arrives.
        assertEquals(25, shadowOf(camera).getAddedCallbackBuffers().size());

        CameraProcessTextureStatic.StopCameraProcess();
        // Stopping both releases the camera and clears the static field.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(CameraProcess.ms_cam);
    }

    @Test
    public void extendedProcessFillsTheDisplayFramesForTheCallback() {
        createExt(90);
        // The display frame is half the 320x240 preview in each dimension.
        assertEquals(160, displaySize.width);
        assertEquals(120, displaySize.height);
        // The dark quarter is the top left of the fed frame; at 90 degrees it stays there, so
        // index 0 is dark and index 159, the end of the first row, is bright.
        assertEquals(DARK, displayed[0]);
        assertEquals(BRIGHT, displayed[159]);
        // Without a request the higher-res buffer is handed on unfilled, so it holds zeros.
        assertEquals(0, higherRes[0]);

        CameraProcess process = CameraProcessTextureStatic.GetCameraProcessTexture();
        // The request is on for exactly one frame, so the callback's last call carries the full
        // 320x240 frame.
        process.toggleHigherResPreviewRequest();
        shadowOf(CameraProcess.ms_cam).invokePreviewCallback(UnityCameraExample.frame(0x20, 0xE0));
        process.toggleHigherResPreviewRequest();
        assertEquals(320, higherResSize.width);
        // Length divided by the width gives the row count.
        assertEquals(240, higherRes.length / 320);
        assertEquals(DARK, higherRes[0]);
        assertEquals(BRIGHT, higherRes[320 * 240 - 1]);
    }

    @Test
    public void settingsToggleAndReadBack() {
        UnityCameraExample.host(90);
        CameraProcessTextureStatic.CreateSetupCameraProcess();
        // Must follow creation, since it writes into the open camera's parameters.
        UnityCameraExample.deviceSettings();
        CameraProcessTexture process = CameraProcessTextureStatic.GetCameraProcessTexture();

        assertFalse(CameraProcess.CamExposureLockS());
        CameraProcessTextureStatic.ToggleCameraExposureLock();
        assertTrue(CameraProcess.CamExposureLockS());
        assertFalse(CameraProcess.CamWhiteBalanceLockS());
        process.ToggleCamParamsWhiteBalance();
        assertTrue(CameraProcess.CamWhiteBalanceLockS());
        // Antibanding steps from auto to off and back, so two calls return it to its start value.
        process.ChangeCamAntibanding();
        assertEquals("off", CameraProcess.CamAntibandingS());
        process.ChangeCamAntibanding();
        assertEquals("auto", CameraProcess.CamAntibandingS());
        process.MinExposureCompensation();
        assertEquals(-3f, CameraProcess.CamExposureValueS(), 0f);
        process.MaxExposureCompensation();
        assertEquals(3f, CameraProcess.CamExposureValueS(), 0f);
        process.NoExposureCompensation();
        assertEquals(0f, CameraProcess.CamExposureValueS(), 0f);
        assertEquals("auto", CameraProcess.CamFocusModeS());
        assertFalse(CameraProcess.CamVideoStabilizationS());
        assertEquals("none", CameraProcess.ColorEffectS());
    }

    /**
     * Overwrites the supported preview sizes on these parameters and reruns the size choice on
     * them, without setting them on the camera.
     */
    private static String choose(String sizes) {
        Camera.Parameters params = CameraProcess.ms_cam.getParameters();
        params.set("preview-size-values", sizes);
        CameraProcessTextureStatic.GetCameraProcessTexture().HandleCamParamsSize(params);
        return CameraProcess.ChoosenSizeS().width + "x" + CameraProcess.ChoosenSizeS().height;
    }

    @Test
    public void previewSizeIs320x240ElseA4by3UpTo800ElseTheSmallestFrom320ElseTheSmallest() {
        UnityCameraExample.host(90);
        CameraProcessTextureStatic.CreateSetupCameraProcess();
        // 320x240 is listed, so it wins even though 640x480 comes first.
        assertEquals("320x240", choose("640x480,320x240"));
        // No 320x240 here; 1024x768 is 4:3 but wider than 800, and 176x144 and 640x360 are not
        // 4:3, which leaves 800x600.
        assertEquals("800x600", choose("176x144,1024x768,640x360,800x600"));
        // The only 4:3 size, 1280x960, is wider than 800, so the smallest size from 320 wide is
        // taken: 640x360, since 176 is under 320.
        assertEquals("640x360", choose("176x144,1280x960,640x360"));
        // Nothing is 320 wide or more, so the smallest overall, 160x120, is taken.
        assertEquals("160x120", choose("176x144,160x120"));
    }

    @Test
    public void orientationMirrorsHorizontallyAt0AndVerticallyAt180() {
        createExt(0);
        // At 0 degrees the dark quarter moves to the top right: index 0 is bright and index 159 is
        // dark.
        assertEquals(BRIGHT, displayed[0]);
        assertEquals(DARK, displayed[159]);
        // Stopped before the next createExt because the camera sits in a static field.
        CameraProcessTextureStatic.StopCameraProcess();

        createExt(180);
        assertEquals(BRIGHT, displayed[0]);
        // At 180 degrees it moves to the bottom left, and 160*119 is the first pixel of the last
        // row.
        assertEquals(DARK, displayed[160 * 119]);
    }

    @Test
    public void noCameraLeavesTheProcessWithoutOne() {
        // No camera info at all, so creation finds nothing to open.
        UnityCameraExample.host();
        CameraProcessTextureStatic.CreateSetupCameraProcess();
        assertNull(CameraProcess.ms_cam);
    }

    @Test
    public void anExtendedInitAfterAStopOpensTheCameraAgain() {
        UnityCameraExample.host(90);
        CameraProcessTextureStatic.CreateSetupCameraProcess();
        CameraProcess process = CameraProcessTextureStatic.GetCameraProcessTexture();
        process.stop();

        // After stop, init(true) followed by setupPreview is enough to open and preview again.
        process.init(true);
        process.setupPreview();
        assertTrue(shadowOf(CameraProcess.ms_cam).isPreviewing());
    }

    @Test
    public void fpsRangesAreListedOnceAfterAStopAndAResume() {
        UnityCameraExample.host(90);
        CameraProcessTextureStatic.CreateSetupCameraProcess();
        CameraProcessTextureStatic.StopCameraProcess();
        CameraProcessTextureStatic.ResumeCameraProcess();
        Camera camera = CameraProcess.ms_cam;
        // A second resume while the camera is open keeps the same Camera and does not append the
        // ranges again: two entries, not four.
        CameraProcessTextureStatic.ResumeCameraProcess();

        assertSame(camera, CameraProcess.ms_cam);
        assertEquals(2, CameraProcess.ms_fpsRangeList.size());
    }
}
