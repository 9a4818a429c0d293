package com.alvolor.hcframework.utils;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Bridge to the Unity player that hosts the plugin.
 */
public final class Utilities {
    private static final Utilities INSTANCE = new Utilities();

    public static Utilities getInstance() {
        return INSTANCE;
    }

    /**
     * @return Unity's current activity, null before Unity has set it
     */
    public Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * @param gameObject Name of the game object that receives the message
     * @param methodName Method called on that game object
     * @param message    Message passed to the method
     */
    public void UnitySendMessage(String gameObject, String methodName, String message) {
        UnityPlayer.UnitySendMessage(gameObject, methodName, message);
    }
}
