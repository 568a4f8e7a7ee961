/*
 * Keeps at most one camera-processing object in a static field, creating it in plain or extended
 * mode, stopping it, and toggling its exposure lock through static calls.
 */
package com.solmeno.Motion;

public class CameraProcessTextureStatic {
  static private CameraProcessTexture ms_cameraProcess;
  
  static public void CreateSetupCameraProcess()
  {
    ms_cameraProcess = new CameraProcessTexture();
    boolean extendedCase = false;
    ms_cameraProcess.init(extendedCase);
    ms_cameraProcess.setupPreview();
  }
  
  /**
   * Does nothing if an object already exists, even one created in extended mode.
   */
  static public void ResumeCameraProcess()
  {
    if (ms_cameraProcess==null)
    {
      CreateSetupCameraProcess();
    }
    // camera process was created, camera was started
  }
  
  static public void CreateSetupCameraProcessExt()
  {
    ms_cameraProcess = new CameraProcessTexture();
    boolean extendedCase = true;
    ms_cameraProcess.init(extendedCase);
    ms_cameraProcess.setupPreview();
  }
  
  static public void ResumeCameraProcessExt()
  {
    if (ms_cameraProcess==null)
    {
      CreateSetupCameraProcessExt();
    }
    // camera process was created, camera was started
  }
  
  /**
   * Requires a prior create call; afterwards a resume creates a fresh object and reopens the
   * camera.
   */
  static public void StopCameraProcess()
  {
    ms_cameraProcess.stop();
    ms_cameraProcess = null;
  }
  
  static public void ToggleCameraExposureLock()
  {
    ms_cameraProcess.ToggleCamParamsAutoExposureLock();
  }

  static public CameraProcessTexture GetCameraProcessTexture()
  {
    return ms_cameraProcess;
  }
}
