/*
 * Only the engine class's static activity field, null until assigned.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class: the host sets the activity the plug-in runs in.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
