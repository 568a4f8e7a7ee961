/*
 * Opens a camera, picks its preview size and frame rate, and hands each preview frame to native
 * code, with an optional callback afterwards. Callers run init() to open the camera and install
 * the frame callback, then setupPreview() to pick the size, allocate the single callback buffer
 * and start streaming. Each frame first updates the native mirror setting and the frame rate,
 * rebuilds display buffers if the preview size changed, then calls one of three native routines
 * and gives the buffer back to the camera. The camera handle and the lists of sizes and fps ranges
 * are static, so every instance shares them.
 */
package com.solmeno.Motion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Subclasses override setPreviewMode to choose how the preview is captured; the base version only
 * logs an error.
 */
@SuppressLint("NewApi")
public class CameraProcess {
	/// member data

	private static final String TAG = "Zumba::OverlayView";

	/**
	 * Shared by all instances: init reuses an already open camera, and stop releases it and clears
	 * it so the next init opens it again.
	 */
	protected static Camera ms_cam = null;

	/**
	 * Filled by HandleCamParamsSize, sorted by ascending width.
	 */
	static public ArrayList<Size> ms_cameraSizeList = new java.util.ArrayList<Size>();
	static private Camera.Size ms_choosenSize = null;
  /**
   * Whole-fps (min, max) pairs, rebuilt on each setupPreview.
   */
  static public ArrayList<Pair<Integer, Integer>> ms_fpsRangeList = new java.util.ArrayList<Pair<Integer, Integer>>();
  static public Activity ms_activity = null; 
  
  /**
   * Frames per second, recomputed by computeFPS about once per second.
   */
  static public long ms_fps = 0;

  static {
    System.loadLibrary("Motion");
  }

  /**
   * Orders by width only, so sizes of equal width keep no defined order among themselves.
   */
  public static Comparator<Size> CamSizeComparator = new Comparator<Camera.Size>() {
      @Override
      public int compare(Camera.Size aCSize1, Camera.Size aCSize2) {
    	  return aCSize1.width - aCSize2.width;
      }
  };
	  
  /**
   * When true, frames go to the Ext native routines and setPreviewSize allocates int display
   * arrays that the native code fills.
   */
  boolean m_extendedCase = false;

	private boolean m_running;
	
	private Size m_previewSize = null;
	private Size m_displaySize;
	private int[] m_displayedFrame;
	
	private Size m_higherResDisplaySize;
	private int[] m_higherResDisplayedFrame;
	
	private boolean m_preview = false;
	
	private int m_ratioPreviewToDisplay = 2;
	
	/**
	 * The one buffer handed to setPreviewCallbackWithBuffer; it must be re-queued after every
	 * frame, or the camera stops delivering frames.
	 */
	private byte[] mBuffer;
	
	/**
	 * Receives the display arrays after native processing; outside the extended case the arrays
	 * stay null unless allocated earlier.
	 */
	public interface CameraPostProcessCallback {
		void onCameraPostProcess(Size aDisplaySize, int[] aDisplayedFrame, Size aHigherResDisplaySize, int[] aHigherResDisplayedFrame);
	};
	
	CameraPostProcessCallback m_postProcessCallback = null;
	
	private boolean m_camOrientationSet = false;
	
	/**
	 * Clockwise mounting angle of the opened camera, used by HandleCamOrientation.
	 */
	int m_cameraRotationCW = 0;

  private long m_timestampMs = 0;
  private long m_accuMs = 0;
  /**
   * computeFPS publishes a rate once at least this many milliseconds have built up.
   */
  private long m_nbMsByStep = 1000;
  private int  m_nbFramesByStep = 0;

	
	/**
	 * Does not start the preview; setupPreview must follow. If the camera cannot be opened, ms_cam
	 * stays null and neither the callback nor the running flag is set.
	 */
	public void init(boolean aExtendedCase) {
		
		m_extendedCase = aExtendedCase;
		
		Camera.CameraInfo info = new Camera.CameraInfo();
		
		// Reapplies an earlier preview size so display buffers are rebuilt when the extended flag
		// changes; skipped while no camera is open, as setupPreview sets the size again.
		if (ms_cam != null && m_previewSize !=null && m_previewSize.width>0 && m_previewSize.height>0)
			setPreviewSize(m_previewSize);
    
		if ( ms_cam==null )
		{
      // Use the camera with the last index
      try {
        ms_cam = Camera.open(Camera.getNumberOfCameras()-1);
        Camera.getCameraInfo(Camera.getNumberOfCameras()-1, info);
        m_cameraRotationCW = info.orientation;
      }
      catch ( RuntimeException e ) { 
        Log.e(TAG,"failed to open camera with last index");
        ms_cam = null;
      }
		}
		
		if ( ms_cam != null )
		{
			setupCameraCallback();
			
			m_preview = false;
			setRunning(true);
		}
	}

  /**
   * Runs on every frame, so rotating the display changes the mirroring. Example: camera 90 plus
   * display 270 gives 360 % 360 = 0, so horizontal mirroring is set; 90 plus 90 gives 180, so
   * vertical mirroring is set; 90 or 270 leave both mirrors cleared and only log.
   */
  private void HandleCamOrientation ()
  {
    ms_activity = UnityPlayer.currentActivity;
    int lDisplayCW = 0;
    int rotation = ms_activity.getWindowManager().getDefaultDisplay().getRotation();

    switch (rotation) {
      case Surface.ROTATION_0: lDisplayCW = 0; break;
      case Surface.ROTATION_90: lDisplayCW = 90; break;
      case Surface.ROTATION_180: lDisplayCW = 180; break;
      case Surface.ROTATION_270: lDisplayCW = 270; break;
    }
    
    int relativeRotation = m_cameraRotationCW+lDisplayCW;
    relativeRotation %= 360;

    clearMirrorHorVert();
    
    if ( relativeRotation==0 )
    {
      setMirrorHor();
    }
    else
      if ( relativeRotation==180 )
      {
        setMirrorVert();
      }
      else
      {
        Log.e(TAG,"Do not know how to interpret cam and display orientations");
      }
  }
  
	/**
	 * Stops a running preview first, so parameters are never changed while frames stream. After
	 * startPreview the same parameter object is applied again with the exposure lock off, and then
	 * exposure compensation is reset to 0.
	 */
	public void setupPreview() {
		if (ms_cam != null) {			
			if (m_preview) {
				ms_cam.stopPreview();
			}

			Camera.Parameters camParams = ms_cam.getParameters();

    // Handle changes of size, and fps
      HandleCamParamsSize(camParams);
			HandleCamParamsFps(camParams);
			
			ms_cam.setParameters(camParams);
			
			setPreviewMode(); // definable to be virtual
			
      ms_cam.startPreview();
      
      ForceCamAutoExposureLock(camParams, false);
      ms_cam.setParameters(camParams);
			
      NoExposureCompensation();
      
			m_preview = true;
		}
	}
  
  // Records every supported fps range and applies each in turn,
  // so the last one accepted by the camera stays set
  protected void HandleCamParamsFps(Parameters aCamParams)
  {
    ms_fpsRangeList.clear();
    for ( int[] fpsRange : aCamParams.getSupportedPreviewFpsRange() )
    {
      // range values are in fps*1000 units
      int min = fpsRange[0];
      int max = fpsRange[1];

      // Integer division drops fractions: a range of 7500..30000 is stored as (7, 30).
      ms_fpsRangeList.add(new Pair(min/1000, max/1000));

      try
      {
        aCamParams.setPreviewFpsRange(min, max);
      }
      catch ( RuntimeException e ) { 
        Log.e(TAG,"failed to set Fps range");
      }
    }
  }
  
	// Choose 320x240 if supported, else the first 4:3 size wider than 320 and at most 800 wide
  protected void HandleCamParamsSize(Parameters aCamParams)
  {
    final int ConstMinWidth = 320;
    final int ConstMinHeight = 240;
    final int ConstMaxWidth = 800;
    
    ms_cameraSizeList.clear();
	  for (Camera.Size lSize : aCamParams.getSupportedPreviewSizes()) {
	    ms_cameraSizeList.add(lSize);
	  }
	  Collections.sort(ms_cameraSizeList, CamSizeComparator);

    ms_choosenSize = null;
    
    Camera.Size lSmallestAtLeastMinWidth = null;
    for (Camera.Size lSize : ms_cameraSizeList) {
      if (lSize.width == ConstMinWidth && lSize.height == ConstMinHeight)
      {
        ms_choosenSize = lSize;
        break;
      }
      else
        if (lSize.width>ConstMinWidth && lSize.width<=ConstMaxWidth && lSize.width * 3 == lSize.height * 4)
        {
          ms_choosenSize = lSize;
          break;
        }
        else
          if (lSmallestAtLeastMinWidth == null && lSize.width >= ConstMinWidth)
          {
            lSmallestAtLeastMinWidth = lSize;
          }
    }

    // If not found
    if (ms_choosenSize==null)
    {
      if (lSmallestAtLeastMinWidth!=null)
      {
        // Take the smallest one at least 320 wide then
        ms_choosenSize = lSmallestAtLeastMinWidth;
      }
      else
      {
        // In the worst case, take smallest
        ms_choosenSize = ms_cameraSizeList.get(0);
      }
    }

    // Native buffers are set up before setPreviewSize, which reads the work buffer dimensions back
    // from native code.
    setupBuffers(ms_choosenSize.width, ms_choosenSize.height);
    aCamParams.setPreviewSize(ms_choosenSize.width, ms_choosenSize.height);
    setPreviewSize(ms_choosenSize);

    // For 320x240 in a 12-bit format this is 76800*12/8 = 115200 bytes.
    int bufSize = ms_choosenSize.width* ms_choosenSize.height;
    mBuffer = new byte[bufSize * ImageFormat.getBitsPerPixel(aCamParams.getPreviewFormat())/8];
    ms_cam.addCallbackBuffer(mBuffer);
	}
	static public Camera.Size ChoosenSizeS() { return ms_choosenSize; }
	
  /**
   * Only changes the given parameter object; the caller must pass it to setParameters. Nothing
   * happens below API 14 or when the lock is unsupported.
   */
  protected void ForceCamAutoExposureLock(Parameters aCamParams, boolean aValue)
  {
    if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH )
    {
      if ( aCamParams.isAutoExposureLockSupported() )
      {
        aCamParams.setAutoExposureLock(aValue);
      }
    }
  }
  
  /**
   * Reads, flips and writes the lock in one step; requires an open camera.
   */
  public void ToggleCamParamsAutoExposureLock()
  {
    if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH )
    {
      Parameters camParams = ms_cam.getParameters();
      if ( camParams.isAutoExposureLockSupported() )
      {
        camParams.setAutoExposureLock(!camParams.getAutoExposureLock());
        ms_cam.setParameters(camParams);
      }
    }
  }

  public void NoExposureCompensation()
  {
    Camera.Parameters aCamParams = ms_cam.getParameters();
    aCamParams.setExposureCompensation(0);
    ms_cam.setParameters(aCamParams);
  }
  
  public void MinExposureCompensation()
  {
    Camera.Parameters aCamParams = ms_cam.getParameters();
    aCamParams.setExposureCompensation(aCamParams.getMinExposureCompensation());
    ms_cam.setParameters(aCamParams);
  }
  
  public void MaxExposureCompensation()
  {
    Camera.Parameters aCamParams = ms_cam.getParameters();
    aCamParams.setExposureCompensation(aCamParams.getMaxExposureCompensation());
    ms_cam.setParameters(aCamParams);
  }

  /**
   * Static readers like this one need ms_cam to be open; they return false where the feature or
   * API level is missing.
   */
  static public boolean CamExposureLockS()
  {
    boolean ret = false;
    if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH )
    {
      Parameters aCamParams = ms_cam.getParameters();
      if ( aCamParams.isAutoExposureLockSupported() )
      {
        ret = aCamParams.getAutoExposureLock();
      }
    }
    return ret;
  }
  

  /**
   * Like ForceCamAutoExposureLock, this only edits the passed parameters.
   */
  protected void ForceCamAutoWhiteBalanceLock(Parameters aCamParams)
  {
    if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH )
    {
      if ( aCamParams.isAutoWhiteBalanceLockSupported() )
      {
        aCamParams.setAutoWhiteBalanceLock(true);
      }
    }
  }
  
  public void ToggleCamParamsWhiteBalance()
  {
    if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH )
    {
      Parameters aCamParams = ms_cam.getParameters();
      if ( aCamParams.isAutoWhiteBalanceLockSupported() )
      {
        aCamParams.setAutoWhiteBalanceLock(!aCamParams.getAutoWhiteBalanceLock());
        ms_cam.setParameters(aCamParams);
      }
    }
  }

  static public boolean CamWhiteBalanceLockS()
  {
    boolean ret = false;
    if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH )
    {
      Parameters aCamParams = ms_cam.getParameters();
      if ( aCamParams.isAutoWhiteBalanceLockSupported() )
      {
        ret = aCamParams.getAutoWhiteBalanceLock();
      }
    }
    return ret;
  }

  static public String CamFocusModeS()
  {
    return ms_cam.getParameters().getFocusMode(); 
  }
  
  static public String CamAntibandingS()
  {
    return ms_cam.getParameters().getAntibanding(); 
  }

  /**
   * Any mode other than off, such as auto or a fixed frequency, is switched to off; only off is
   * switched to auto.
   */
  public void ChangeCamAntibanding()
  {
    Parameters aCamParams = ms_cam.getParameters();
    if ( CamAntibandingS().compareTo(Camera.Parameters.ANTIBANDING_OFF)==0 )
    {
      aCamParams.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
    }
    else
    {
      aCamParams.setAntibanding(Camera.Parameters.ANTIBANDING_OFF);
    }
    ms_cam.setParameters(aCamParams);
  }

  static public boolean CamVideoStabilizationS()
  {
    boolean ret = false;
    if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH )
    {
      Parameters aCamParams = ms_cam.getParameters();
      if ( aCamParams.isVideoStabilizationSupported() )
      {
        ret = aCamParams.getVideoStabilization();
      }
    }
    return ret;
  }

  /**
   * Compensation index times step size, e.g. index 2 with a step of 0.5 gives 1.0 EV.
   */
  static public float CamExposureValueS()
  {
    return ms_cam.getParameters().getExposureCompensation() * ms_cam.getParameters().getExposureCompensationStep();
  }

  static public String ColorEffectS()
  {
    return ms_cam.getParameters().getColorEffect(); 
  }
  
  protected void setPreviewMode()
  {
  	Log.e(TAG,"Must be overriden to define camera capture mode (display or texture)");
  }
  
	/**
	 * Requires an open camera. Clearing the running flag first makes frames that arrive before
	 * release skip native processing.
	 */
	public void stop()
	{
		setRunning(false);

		ms_cam.stopPreview();
		m_preview = false;
		
		ms_cam.setPreviewCallback(null);

		ms_cam.release();
		ms_cam = null;
	}

	private void setupCameraCallback() {
		
		// called for every preview frame
		ms_cam.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
			// m_previewSize must already be set, which setupPreview does before the preview
			// starts.
			public void onPreviewFrame(byte[] frame, Camera camera) {

	      HandleCamOrientation();
	      m_camOrientationSet = true;

		    computeFPS();

				Camera.Parameters camParams = ms_cam.getParameters();
				Camera.Size previewSize = camParams.getPreviewSize();
				
				// resize the buffers if the camera preview size has changed
				if (camParams != null  
					&& previewSize != null) {
						
					// A size change rebuilds the display arrays before they are passed to native
					// code below.
					if ( previewSize.width != m_previewSize.width || previewSize.height != m_previewSize.height ) {
						setPreviewSize(previewSize);
					}
				
				}
				
				if (m_running) {
					
					if (!m_extendedCase) {
						if (frame!=null) {
							doNativeProcessing(frame);
						}
					} else {
						if ( higherResPreviewRequested() )
						{
							if (frame!=null) {
								doNativeProcessingExtWithHigherRes(frame, m_displayedFrame, m_higherResDisplayedFrame);
							}
						}
						else
						{
							if (frame!=null) {
								doNativeProcessingExt(frame, m_displayedFrame);
							}
						}
					}
					
					if (m_postProcessCallback != null)
						m_postProcessCallback.onCameraPostProcess
						(
							m_displaySize, m_displayedFrame,
							m_higherResDisplaySize, m_higherResDisplayedFrame
						);
				}
				// Re-queues the same buffer even when not running, so frames keep arriving.
				ms_cam.addCallbackBuffer(mBuffer);
			}
		});
	}
	
  /**
   * Averages frame intervals over one step. Example: with 33 ms between frames, 31 frames give
   * 1023 ms, which is at least 1000, so ms_fps = 1000/(1023/31) = 1000/33 = 30 and both counters
   * reset.
   */
  private void computeFPS() {
    m_nbFramesByStep++;

    long currentDiffMs = System.currentTimeMillis() - m_timestampMs;
    m_timestampMs = System.currentTimeMillis();

    m_accuMs += currentDiffMs;

    if ( m_accuMs>=m_nbMsByStep )
    {
      ms_fps = 1000L/(m_accuMs/m_nbFramesByStep);
      m_accuMs = 0;
      m_nbFramesByStep = 0;
    }
  }
  
	private void setRunning(boolean r) {
		m_running = r;
	}

	// initialize preview buffers
	// size are eligibles sizes found on the device
	@SuppressWarnings("deprecation")
	private void setPreviewSize(Camera.Size s) {
		
		m_previewSize = s;
		
		if (m_displaySize == null)
			m_displaySize = ms_cam.new Size(0,0);
		
		// Source Display
		m_displaySize.width = getWorkBufferWidth();
		m_displaySize.height = getWorkBufferHeight();
		
		if (m_extendedCase == true) {
			// Display
			m_displayedFrame = new int[m_displaySize.width * m_displaySize.height];
			
			if (m_higherResDisplaySize == null)
				m_higherResDisplaySize = ms_cam.new Size(0,0);
			
			// Higher Res
			m_higherResDisplaySize.width = getHigherResBufferWidth();
			m_higherResDisplaySize.height = getHigherResBufferHeight();
			m_higherResDisplayedFrame = new int[m_higherResDisplaySize.width * m_higherResDisplaySize.height];
		}
	}
	
	public int getRatioPreviewToDisplay() {
		return m_ratioPreviewToDisplay;
	}
	
	public int getPreviewWidth() {
		return m_previewSize.width;
	}

	public int getPreviewHeight() {
		return m_previewSize.height;
	}
	
	public int getDisplayWidth() {
		return m_displaySize.width;
	}

	public int getDisplayHeight() {
		return m_displaySize.height;
	}

	public void setPostProcessCallback(CameraPostProcessCallback aCB) {
		m_postProcessCallback = aCB;
	}
	
    /** Native processing image */
  public native void doNativeProcessing(byte[] frame);
  /** Native processing image - Extended */
  public native void doNativeProcessingExt(byte[] frame, int[] displayed);
  /** Native processing image - Extended */
  public native void doNativeProcessingExtWithHigherRes(byte[] frame, int[] displayed, int[] displayed2);
  
  public native void setupBuffers(int width, int height);
  public native void unsetupBuffers();
	public native void toggleHigherResPreviewRequest();
	
	public native boolean higherResPreviewRequested();
	
  public native int getWorkBufferWidth();
  public native int getWorkBufferHeight();
  public native int getHigherResBufferWidth();
  public native int getHigherResBufferHeight();
  
  public native void setMirrorHor();
  public native void setMirrorVert();
  public native void clearMirrorHorVert();
}
