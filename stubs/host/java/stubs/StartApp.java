/*
 * Starts the app under Robolectric, the stand-in for a device: the launcher activity that the
 * manifest names is created and resumed, and the Unity command line that it chose is printed.
 * Run as the README says; no test pattern matches this name, so the test run leaves it out.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println(launcher.getName() + " started and resumed, Unity command line: "
                + ((UnityPlayer) content.getChildAt(0)).getCommandLine());
    }
}
