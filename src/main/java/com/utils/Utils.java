package com.utils;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the application context and the player activity for the game's later calls.
 */
public class Utils {
    public static Context context;
    public static Activity activity;

    public static void Init(Context appContext, Activity playerActivity) {
        context = appContext;
        activity = playerActivity;
    }
}
