/*
 * Extends Unity's player activity. It passes lifecycle, command-line, activity-result and
 * permission events to VkSet and SFSdkUtilsAndroid, and gives the game vibration and a
 * soft-keyboard button label. The label works by reflection. SetCustomKeyboardType stores a
 * choice. The next time the window loses focus, ChangeKeyboardButton reads that choice, relabels
 * the button held inside UnityPlayer's soft-input object, and resets the choice to 0.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Button;

import com.unity3d.sdk.SFSdkUtilsAndroid;
import com.utils.FileHelper;
import com.utils.Utils;
import com.vk.set.VkSet;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MyMainPlayerActivity extends UnityPlayerActivity {
    Vibrator m_vibrator;

    @Override
    protected void onCreate(Bundle bundle) {
        // VkSet is set up before super.onCreate because Unity's activity builds its command line
        // during onCreate through updateUnityCommandLineArguments, and that method calls
        // VkSet.GetUnityCommand.
        VkSet.Init(this);

        super.onCreate(bundle);

        Utils.Init(getApplicationContext(), this);

        FileHelper.Init(getApplicationContext());
    }

    protected void onPause() {
        // VkSet learns of the pause before Unity pauses, and in onResume it learns of the resume
        // before Unity resumes.
        VkSet.Pause(true);
        super.onPause();
    }

    protected void onResume() {
        VkSet.Pause(false);
        super.onResume();
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return VkSet.GetUnityCommand(cmdLine);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unity handles the result first, then the SDK sees the same request and result codes.
        super.onActivityResult(requestCode, resultCode, data);
        SFSdkUtilsAndroid.onActivityResult(requestCode, resultCode, data);

        // UnityPlayer 的 hidePreservedContent 不可直接访问，通过反射调用
        try {
            // The call is only cosmetic: a reflection failure is logged, after the SDK has
            // already seen the result.
            Method hidePreservedContent = mUnityPlayer.getClass().getDeclaredMethod("hidePreservedContent");
            hidePreservedContent.setAccessible(true);
            hidePreservedContent.invoke(mUnityPlayer);
            Log.e("ReflectionTest", "=========== call hidePreservedContent successfully ========== ");
        } catch (NoSuchMethodException e) {
            Log.e("ReflectionTest", "hidePreservedContent not found", e);
        } catch (InvocationTargetException e) {
            Log.e("ReflectionTest", "hidePreservedContent failed", e);
        } catch (IllegalAccessException e) {
            Log.e("ReflectionTest", "hidePreservedContent not accessible", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SFSdkUtilsAndroid.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Only losing focus relabels the keyboard button, for instance when a dialog window opens
        // over the activity; regaining focus does nothing.
        if(!hasFocus)
        {
            ChangeKeyboardButton();
        }
    }

    /**
     * ChangeKeyboardButton reads this and resets it, so a type set here lasts for one focus loss
     * only; any value other than 1 gives the platform OK label.
     */
    private int m_customKeyboardType = 0;   //0默认(ok)，1send
    public void SetCustomKeyboardType(int iType)
    {
        m_customKeyboardType = iType;
    }

    public void Vibrate(int iMilliseconds)
    {
        // The vibrator service is fetched on the first call and reused on later ones.
        if (null == m_vibrator)
        {
            m_vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // Only API 27 and above take the VibrationEffect path; API 26 and below use the older
        // duration overload.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
        {
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(iMilliseconds,VibrationEffect.DEFAULT_AMPLITUDE);
            m_vibrator.vibrate(vibrationEffect);
        }
        else{
            m_vibrator.vibrate(iMilliseconds);
        }
    }

    // 通过反射取得软键盘上的按钮并修改其文字
    private void ChangeKeyboardButton(){
        try {
            Field softInputField = mUnityPlayer.getClass().getDeclaredField("mSoftInput");
            softInputField.setAccessible(true);
            Object mSoftInput = softInputField.get(mUnityPlayer);
            if (mSoftInput != null) {
                Field hField = mSoftInput.getClass().getDeclaredField("h");
                hField.setAccessible(true);
                Object h = hField.get(mSoftInput);
                Field cField = h.getClass().getDeclaredField("c");
                cField.setAccessible(true);
                Object c = cField.get(h);
                Field buttonField = c.getClass().getDeclaredField("a");
                buttonField.setAccessible(true);
                Button button = (Button) buttonField.get(c);
                // Type 1 uses the app's own btn_send string; every other value looks up the
                // platform's "ok" string by name and passes its resource id.
                if (m_customKeyboardType == 1) {
                    String sendText = this.getString(R.string.btn_send);
                    button.setText(sendText);
                } else {
                    button.setText(getResources().getIdentifier("ok", "string", "android"));
                }
            }
            // The reset runs whenever the field walk gets this far, even when mSoftInput is null.
            // If any reflective step throws, the empty catch swallows the exception and the stored
            // type stays in place.
            m_customKeyboardType = 0;
        }
        catch (Exception e) {
        }

    }
}
