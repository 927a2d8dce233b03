/*
 * Drives the Unity player activity through Robolectric: launch wiring and the graphics API choice,
 * the pause flag written to a state file, vibration, the custom keyboard label, the forwarding of
 * activity and permission results, and locale lookup by index. Log checks use a helper that
 * matches message prefixes, and private player fields are reached with a reflection helper.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.LocaleList;
import android.os.Vibrator;
import android.widget.Button;

import com.utils.FileHelper;
import com.utils.LocaleHelper;
import com.utils.Utils;
import com.vk.set.VkSet;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyMainPlayerActivityTest {

    /**
     * Returns true if any message logged under the tag starts with the given text, so the checks
     * ignore whatever a message adds after that prefix.
     */
    private static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(start));
    }

    @Test
    public void launchStartsPlayerWithChosenApiAndRecordsPauseState() throws Exception {
        ActivityController<MyMainPlayerActivity> controller = Robolectric.buildActivity(MyMainPlayerActivity.class).setup();
        MyMainPlayerActivity activity = controller.get();

        // The Robolectric device fails the Vulkan version check, so launch picks GLES and records
        // that reason.
        assertEquals("-force-gles", activity.mUnityPlayer.getCommandLine());
        assertEquals(VkSet.REASON_VULKAN_VERSION_LIMIT, VkSet.GetReason());
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, Utils.activity);
        assertSame(activity.getApplicationContext(), FileHelper.context);

        // The first byte of the file is the pause flag: 1 after onPause, and 0 again after
        // onResume.
        File state = new File(activity.getFilesDir(), "unity_state.txt");
        controller.pause();
        assertEquals(1, Files.readAllBytes(state.toPath())[0]);
        controller.resume();
        assertEquals(0, Files.readAllBytes(state.toPath())[0]);
    }

    @Test
    public void vibrateRunsForTheGivenTime() {
        MyMainPlayerActivity activity = Robolectric.buildActivity(MyMainPlayerActivity.class).setup().get();
        activity.Vibrate(120);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void keyboardButtonIsRelabelledOnFocusLoss() throws Exception {
        MyMainPlayerActivity activity = Robolectric.buildActivity(MyMainPlayerActivity.class).setup().get();
        activity.mUnityPlayer.showSoftInput();
        // The button is reached through private fields by reflection, so renaming any field on
        // this chain breaks the test.
        Object softInput = field(activity.mUnityPlayer, "mSoftInput");
        Button button = (Button) field(field(field(softInput, "h"), "c"), "a");

        // Type 1 asks for the next focus loss to relabel the keyboard's button to "Send".
        activity.SetCustomKeyboardType(1);
        activity.onWindowFocusChanged(false);
        assertEquals("Send", button.getText().toString());

        // the type covers one relabel only; then the system "ok" comes back
        activity.onWindowFocusChanged(false);
        assertEquals(activity.getString(android.R.string.ok), button.getText().toString());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, and
        // setAccessible allows reading a private field.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void activityAndPermissionResultsReachSdkAndPlayer() {
        MyMainPlayerActivity activity = Robolectric.buildActivity(MyMainPlayerActivity.class).setup().get();
        // Result code -1 is Activity.RESULT_OK. The result is expected in the SDK's log, together
        // with the player's hidePreservedContent call.
        activity.onActivityResult(7, -1, null);
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{0});

        assertTrue(logged("SFSdkUtilsAndroid", "onActivityResult requestCode=7 resultCode=-1"));
        assertTrue(logged("UnityPlayer", "hidePreservedContent"));
        assertTrue(logged("SFSdkUtilsAndroid", "onRequestPermissionsResult requestCode=1"));

        activity.mUnityPlayer = new UnityPlayer(activity, "") {};     // a player without hidePreservedContent
        // Even with that player, the result still reaches the SDK, as the log for request 8 shows.
        activity.onActivityResult(8, -1, null);
        assertTrue(logged("SFSdkUtilsAndroid", "onActivityResult requestCode=8"));
    }

    @Test
    public void localeByOsIndexFallsBackToDefault() {
        // the first of the list becomes the default locale
        LocaleList.setDefault(new LocaleList(Locale.FRANCE, Locale.JAPAN));
        // Index 1 picks the second entry of the list. Index 5 is past the two-entry list, so the
        // default, France, answers instead.
        assertEquals("ja", LocaleHelper.GetLanguageByOS(1));
        assertEquals("JP", LocaleHelper.GetCountryByOS(1));
        assertEquals("fr", LocaleHelper.GetLanguageByOS(5));
        assertEquals("FR", LocaleHelper.GetCountryByOS(5));
    }
}
