package com.solmeno.Motion;

import android.graphics.SurfaceTexture;
import android.util.Log;

import java.io.IOException;

/**
 * Camera process that previews into a texture, so frames reach the callback without a display.
 */
public class CameraProcessTexture extends CameraProcess {

  private static final String TAG = "CameraProcessTexture";

  /**
   * Texture name 0 never reaches a display; the texture only gives the camera preview a target, so
   * frames still reach the callback.
   */
  private SurfaceTexture m_surfaceTexture = new SurfaceTexture(0);

  @Override
  protected void setPreviewMode()
  {
    try {
      ms_cam.setPreviewTexture(m_surfaceTexture);
    }
    catch ( IOException e ) {
      Log.e(TAG,"failed to set preview texture");
    }
  }
}
