package com.utils;

import android.content.Context;

/**
 * Keeps the application context for the game's later file calls.
 */
public class FileHelper {
    public static Context context;

    public static void Init(Context appContext) {
        context = appContext;
    }
}
