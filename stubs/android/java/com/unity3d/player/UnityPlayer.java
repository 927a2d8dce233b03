/*
 * Stand-in for the Unity engine's UnityPlayer view, which the engine can't be had here. It keeps
 * the command line it was started with and the activity, and models only what the project reaches
 * by reflection: hidePreservedContent and the soft keyboard's button, behind mSoftInput.h.c.a.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    private final String commandLine;
    /** The open soft keyboard, null while it is closed. */
    private SoftInput mSoftInput;

    public UnityPlayer(Activity activity, String commandLine) {
        super(activity);
        currentActivity = activity;
        this.commandLine = commandLine;
    }

    public String getCommandLine() {
        return commandLine;
    }

    /** Opened by the engine when a script shows the keyboard. */
    public void showSoftInput() {
        mSoftInput = new SoftInput(getContext());
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "windowFocusChanged " + hasFocus);
    }

    private void hidePreservedContent() {
        Log.d(TAG, "hidePreservedContent");
    }

    /** The keyboard: its panel h holds the bar c, whose button a confirms the text. */
    private static final class SoftInput {
        final Panel h;

        SoftInput(Context context) {
            h = new Panel(context);
        }
    }

    private static final class Panel {
        final Bar c;

        Panel(Context context) {
            c = new Bar(context);
        }
    }

    private static final class Bar {
        final Button a;

        Bar(Context context) {
            a = new Button(context);
            a.setText(android.R.string.ok);
        }
    }
}
