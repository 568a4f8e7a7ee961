package com.solmeno.Motion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Does the Unity engine's part and no more: gives the plug-in its activity, creates the extended
 * camera process, feeds it two frames, toggles the settings, and stops it.
 * Run by name: mvn -B -q test -Dtest=UnityCameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCameraExample {

    /** The engine's activity, and the device's cameras, mounted at the given angles. */
    static void host(int... orientations) {
        // The plug-in takes its activity from here, so it is set before any process is created.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared first so cameras from an earlier test don't remain; ids follow the argument
        // order, so the last angle gets the highest id.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < orientations.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.orientation = orientations[id];
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** The device's part: settings that a real camera reports and Robolectric's leaves out. */
    static void deviceSettings() {
        // Needs an opened camera, so call this after a Create method.
        Camera.Parameters params = CameraProcess.ms_cam.getParameters();
        params.set("antibanding", "auto");
        params.set("auto-exposure-lock-supported", "true");
        params.set("auto-whitebalance-lock-supported", "true");
        params.set("video-stabilization-supported", "true");
        params.set("effect", "none");
        // Written back, so the process sees these values when it reads the parameters.
        CameraProcess.ms_cam.setParameters(params);
    }

    /** An NV21 frame of the chosen size: luminance dark in the top left quarter, bright elsewhere. */
    static byte[] frame(int dark, int bright) {
        Camera.Size size = CameraProcess.ChoosenSizeS();
        // NV21 holds a full luminance plane and a chroma plane half its size: 320x240 takes 115200
        // bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only luminance is written; the chroma stays zero.
                frame[y * size.width + x] = (byte) (x < size.width / 2 && y < size.height / 2 ? dark : bright);
            }
        }
        return frame;
    }

    @Test
    public void run() {
        host(90);
        CameraProcessTextureStatic.CreateSetupCameraProcessExt();
        deviceSettings();
        CameraProcessTextureStatic.GetCameraProcessTexture().setPostProcessCallback(
                (displaySize, displayed, higherResSize, higherRes) -> System.out.printf(
                        "display %dx%d: top left %08X, bottom right %08X%n", displaySize.width, displaySize.height,
                        displayed[0], displayed[displayed.length - 1]));
        Camera.Size size = CameraProcess.ChoosenSizeS();
        System.out.println("preview " + size.width + "x" + size.height + ", fps ranges " + CameraProcess.ms_fpsRangeList);

        shadowOf(CameraProcess.ms_cam).invokePreviewCallback(frame(0x20, 0xE0));
        // A second frame with less contrast between the dark quarter and the rest.
        shadowOf(CameraProcess.ms_cam).invokePreviewCallback(frame(0x70, 0x90));

        CameraProcessTextureStatic.ToggleCameraExposureLock();
        CameraProcessTextureStatic.GetCameraProcessTexture().ToggleCamParamsWhiteBalance();
        CameraProcessTextureStatic.GetCameraProcessTexture().ChangeCamAntibanding();
        CameraProcessTextureStatic.GetCameraProcessTexture().MaxExposureCompensation();
        System.out.println("exposure lock " + CameraProcess.CamExposureLockS() + ", white balance lock "
                + CameraProcess.CamWhiteBalanceLockS() + ", antibanding " + CameraProcess.CamAntibandingS()
                + ", exposure " + CameraProcess.CamExposureValueS() + ", focus " + CameraProcess.CamFocusModeS()
                + ", stabilization " + CameraProcess.CamVideoStabilizationS() + ", effect " + CameraProcess.ColorEffectS());
        CameraProcessTextureStatic.StopCameraProcess();
    }
}
