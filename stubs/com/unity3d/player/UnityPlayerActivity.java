/*
 * Stand-in for the Unity engine's player activity, which the engine ships and which is not part of
 * this project. It is a plain Activity without the engine's player view, so that
 * codx.unity.commons.OverriddenPlayer can be built and started on an Android host.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
