// Stand-in for the Unity engine's player (a host program, not rebuilt here): only the
// current Activity that the plugin reads. Whoever plays Unity's part sets it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
