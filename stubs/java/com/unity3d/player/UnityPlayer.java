// Stand-in for the Unity engine's player class: only the activity that the engine runs in, which
// the camera plug-in reads. The engine sets it; here the host (an example or a test) does.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
