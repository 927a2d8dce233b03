/*
 * Tests how VkSet picks Vulkan or GLES for the Unity command line from device checks and GPU
 * lists. Each test starts from a device that passes every check, breaks one condition, then calls
 * Init followed by GetUnityCommand and reads the chosen config and reason. A failed check, such as
 * Vulkan version, API level, sensor count or the force-GLES file, gives GLES with its own reason
 * even for a listed GPU. On the R list, a mark file and the recorded Unity pause state also gate
 * Vulkan. List copies under the files dir override the bundled assets.
 */
package com.vk.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import com.unity3d.player.MyMainPlayerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowGpu;

@RunWith(RobolectricTestRunner.class)
public class VkSetTest {

    /**
     * Built fresh in setUp for each test.
     */
    private MyMainPlayerActivity activity;

    /** A device that passes every check: API 35, Vulkan 1.1, 16 sensors, the P list's GPU. */
    @Before
    public void setUp() {
        ShadowGpu.renderer = "Adreno (TM) 740";
        activity = Robolectric.buildActivity(MyMainPlayerActivity.class).setup().get();
        // The version packs the major number from bit 22 and the minor from bit 12. So 0x401000 is
        // 1.1 and 0x400000 is 1.0.
        vulkan(0x401000);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 16; i++) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
    }

    private void vulkan(int version) {
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, true);
        // Clearing first leaves the given version as the only available feature, so a later call
        // replaces the version rather than adding another.
        shadowOf(pm).clearSystemAvailableFeatures();
        FeatureInfo feature = new FeatureInfo();
        feature.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        feature.version = version;
        shadowOf(pm).addSystemAvailableFeature(feature);
    }

    private String choose() {
        // Init runs first so the command reflects the current device and files. The result is the
        // given argument with the chosen force flag appended.
        VkSet.Init(activity);
        return VkSet.GetUnityCommand("-x");
    }

    private void copy(String file, String json) {
        // WhiteFile writes the bytes into the files dir's vulkan_set folder, where they take the
        // place of the bundled list of the same name.
        VkSet.WhiteFile(file, json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listedGpuGetsVulkanUnlessAnEarlierCheckSaysGles() {
        assertEquals("-x -force-vulkan", choose());
        assertEquals(VkSet.CONFIG_P, VkSet.GetConfig());
        assertEquals(VkSet.REASON_NONE, VkSet.GetReason());
        assertTrue(VkSet.CommandIsVulkan());
        assertEquals(1.1f, VkSet.GetVulkanLevel(), 0.0001f);

        // A 1.0 device fails the version check even though its GPU is listed.
        vulkan(0x400000);
        assertEquals("-x -force-gles", choose());
        assertEquals(VkSet.REASON_VULKAN_VERSION_LIMIT, VkSet.GetReason());
        assertFalse(VkSet.CommandIsVulkan());
        vulkan(0x401000);

        int sdk = Build.VERSION.SDK_INT;
        // API level 26 is under the limit. The real value is put back straight after choose so
        // later calls see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        choose();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertEquals(VkSet.REASON_API_LIMIT, VkSet.GetReason());

        // The force file wins over a listed GPU: the result is GLES with REASON_FORCE, though the
        // config is still P. The file is deleted again before the next case.
        VkSetPart.CreateForceOpenGlFile();
        assertEquals("-x -force-gles", choose());
        assertEquals(VkSet.REASON_FORCE, VkSet.GetReason());
        assertEquals(VkSet.CONFIG_P, VkSet.GetConfig());
        VkSetPart.DeleteForceOpenGlFile();

        // A GPU on no list gives CONFIG_NONE and GLES.
        ShadowGpu.renderer = "Other GPU";
        assertEquals("-x -force-gles", choose());
        assertEquals(VkSet.REASON_NO_CONFIG, VkSet.GetReason());
        assertEquals(VkSet.CONFIG_NONE, VkSet.GetConfig());
    }

    @Test
    public void fewSensorsCountAsEmulator() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Dropping one of the 16 sensors leaves 15, which is few enough to be treated as an
        // emulator.
        shadowOf(sensors).removeSensor(sensors.getSensorList(Sensor.TYPE_ALL).get(0));
        assertEquals("-x -force-gles", choose());
        assertEquals(VkSet.REASON_EMULATOR, VkSet.GetReason());
    }

    @Test
    public void rListTriesVulkanOnlyWhileTheUnityStateAllows() {
        ShadowGpu.renderer = "Mali-G78";
        assertEquals("-x -force-vulkan", choose());   // first run: mark file made
        assertEquals(VkSet.CONFIG_R, VkSet.GetConfig());
        assertTrue(VkSet.MarkFileIsExists());

        assertEquals("-x -force-gles", choose());     // no pause recorded since
        assertEquals(VkSet.REASON_MARK_FILE, VkSet.GetReason());

        // A recorded pause lets Vulkan be tried again, and the state then reads back as 0.
        VkSet.Pause(true);
        assertEquals("-x -force-vulkan", choose());
        assertEquals(0, VkSet.ReadUnityState());      // reset for the next launch

        // With the state disabled, Pause records nothing, so the state stays 0.
        VkSet.SetEnableState(false);
        VkSet.Pause(true);
        assertEquals(0, VkSet.ReadUnityState());
        VkSet.SetEnableState(true);

        // Deleting the mark file makes the next run count as a first run again.
        assertTrue(VkSet.DeleteMarkFileUseRFile());
        assertEquals("-x -force-vulkan", choose());
    }

    @Test
    public void copiesUnderFilesOverrideTheAssetsAndFollowTheirRules() {
        choose();
        // The phone name is read after Init and fills the allow and deny lists below.
        String phone = VkSet.GetPhoneName();
        String gpu = "\"Adreno (TM) 740\"";

        // A copy with version 1.33.1 is read in place of the asset. With enable false its lists do
        // not apply, so the GPU gets no config.
        copy("gpus_p.json", "{\"versionName\":\"1.33.1\",\"enable\":false,\"devices\":{" + gpu + ":{}}}");
        assertEquals("-x -force-gles", choose());
        assertEquals(VkSet.CONFIG_NONE, VkSet.GetConfig());
        assertTrue(VkSetPart.CreateLogicMarkFile());   // the lists apply though not enabled
        assertEquals("-x -force-vulkan", choose());
        assertTrue(VkSetPart.LogicMarkFileIsExists());
        assertTrue(VkSetPart.DeleteLogicMarkFile());

        // An allow list admits only the phones it names, and a deny list naming this phone removes
        // the config again.
        copy("gpus_p.json", "{\"versionName\":\"1.33.1\",\"enable\":true,\"devices\":{" + gpu + ":{\"allow\":[\"Other Phone\"]}}}");
        choose();
        assertEquals(VkSet.CONFIG_NONE, VkSet.GetConfig());
        copy("gpus_p.json", "{\"versionName\":\"1.33.1\",\"enable\":true,\"devices\":{" + gpu + ":{\"allow\":[\"" + phone + "\"]}}}");
        choose();
        assertEquals(VkSet.CONFIG_P, VkSet.GetConfig());
        copy("gpus_p.json", "{\"versionName\":\"1.33.1\",\"enable\":true,\"devices\":{" + gpu + ":{\"deny\":[\"" + phone + "\"]}}}");
        choose();
        assertEquals(VkSet.CONFIG_NONE, VkSet.GetConfig());

        // a copy from another app version is dropped at Init, so the asset applies again
        copy("gpus_p.json", "{\"versionName\":\"1.0\",\"enable\":false,\"devices\":{}}");
        choose();
        assertEquals(VkSet.CONFIG_P, VkSet.GetConfig());
        // The mismatched copy is deleted from disk, not just ignored.
        assertFalse(new File(activity.getFilesDir(), "vulkan_set/gpus_p.json").exists());

        // CopyPRFile copies the named asset into vulkan_set, where it stays after Init.
        VkSetPart.CopyPRFile("gpus_r.json");
        choose();
        assertTrue(new File(activity.getFilesDir(), "vulkan_set/gpus_r.json").exists());
    }
}
