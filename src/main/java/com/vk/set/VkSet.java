/*
 * Chooses whether the Unity player starts with -force-vulkan or -force-gles, and keeps the reason
 * in static fields for the getters. Init must run first: it stores the activity and the files
 * directory that every path here is built from, and lets VkSetPart drop stale GPU lists.
 * GetUnityCommand reads the device name and GPU renderer, matches them against the P and R JSON
 * lists through ReadUnityFiles and CheckVulkanDevice, then walks an ordered chain of checks to
 * pick one flag. Under the R list, a mark file and a one-byte state file written by Pause decide
 * the flag on later launches.
 */
package com.vk.set;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkSet {

    /**
     * Which GPU list matched in the last GetUnityCommand; P is tested first, so a device listed in
     * both reports CONFIG_P.
     */
    public static final int CONFIG_NONE = 0;
    public static final int CONFIG_P = 1;
    public static final int CONFIG_R = 2;

    /**
     * Why the last GetUnityCommand forced GLES or obeyed the force file; the Vulkan branches never
     * assign _reason, so there it keeps its previous value, REASON_NONE right after Init.
     */
    public static final int REASON_NONE = 0;
    public static final int REASON_FORCE = 1;
    public static final int REASON_NO_CONFIG = 2;
    public static final int REASON_API_LIMIT = 3;
    public static final int REASON_VULKAN_VERSION_LIMIT = 4;
    public static final int REASON_EMULATOR = 5;
    public static final int REASON_MARK_FILE = 6;

    public static final String force_vulkan = "-force-vulkan";
    public static final String force_gles = "-force-gles";
    public static final String vulkanMarkFile = "vulkanMark.txt";
    public static final String gpu_P_FileName = "gpus_p.json";
    public static final String gpu_R_FileName="gpus_r.json";

    public static final String logTag="VKQUALITY";
    public static final String innerPath="vulkan_set/";
    private static final String forceOpenGlFile = "forceOpenGlFile.txt";
    /**
     * Build.MANUFACTURER and Build.MODEL joined by one space; CheckVulkanDevice compares it by
     * exact string equality with the allow and deny entries.
     */
    private static String _phoneName ="";
    private static String _gpustr;
    private static final String unity_state_file="unity_state.txt";
    /**
     * Reset value for the state file; Pause writes 1 or 0, and JudgeMarkFile writes this 0 back
     * after reading a nonzero byte.
     */
    private static final byte unityState=0;

    private static UnityPlayerActivity unityPlayerActivity;
    private static String current_command = "";
    /**
     * Stays -1 until GetUnityCommand reaches GetMaxVulkanVersion; the force-file path returns
     * earlier and leaves it untouched.
     */
    private static float vulkanLevel = -1;
    private static int _reason;
    private static int _config;
    private static String _fileDirAbsolutePath;
    /**
     * Devices whose Build.VERSION.SDK_INT is below this get GLES before any check except the force
     * file.
     */
    private static final int apiLevelLimit=27;

    private static boolean _enablePause;
    /**
     * Must run before every other method, since all file paths start from _fileDirAbsolutePath;
     * VkSetPart.Init also deletes outdated private GPU lists here, before GetUnityCommand can read
     * them.
     */
    public static void Init(UnityPlayerActivity activity){
        unityPlayerActivity=activity;
        _fileDirAbsolutePath=unityPlayerActivity.getFilesDir().getAbsolutePath();
        VkSetPart.Init(unityPlayerActivity,_fileDirAbsolutePath);

        _enablePause=true;
        _config=CONFIG_NONE;
        _reason=REASON_NONE;
    }

    /**
     * Returns true for GLES, false for Vulkan. With no mark file it creates one and returns false.
     * With the mark present it reads the first byte of the state file: missing, empty or 0 gives
     * true; any other byte, such as 1 left by Pause(true), is reset to 0 and gives false. Any
     * exception leaves the result false.
     */
    public static boolean JudgeMarkFile(){
        boolean result=false;
        String markFilePath=_fileDirAbsolutePath+"/"+vulkanMarkFile;
        File markFile=new File(markFilePath);
        try {
            if(markFile.exists()){
                Log.w(logTag,"存在mark文件"+markFilePath);
                String unityStatePath=_fileDirAbsolutePath+"/"+unity_state_file;
                File unityFile=new File(unityStatePath);
                // 状态文件不存在或为空时，同样视为需要强制 gles
                boolean judged=true;
                if(unityFile.exists()){
                    FileInputStream fileInputStream=new FileInputStream(unityFile);
                    int length=fileInputStream.available();
                    byte[] data=new byte[length];
                    fileInputStream.read(data);
                    fileInputStream.close();

                    if(length>0){
                        byte unity_state=data[0];
                        Log.w(logTag,"unity_state："+unity_state);
                        //如果等于初始化数值，说明根据标记文件运行过了，这次直接强制用 gles
                        if(unity_state==unityState){
                            judged=true;
                        }else{
                            //否则不置true，本次走 vulkan 分支，并把文件重置为0
                            judged=false;
                            // After this reset to 0, the next launch takes GLES unless Pause(true)
                            // writes a nonzero byte again first.
                            FileOutputStream fileOutputStream =new FileOutputStream(unityFile,false);
                            fileOutputStream.write(unityState);
                            fileOutputStream.close();
                            Log.w(logTag,"写入unity_state 文件："+unityState);
                        }
                    }

                }
                result=judged;

            }else {
                //创建mark文件
                markFile.createNewFile();
                Log.w(logTag,"创建mark文件"+markFilePath);
            }
        }catch(Exception e)
        {
            Log.i(logTag,e.getMessage());
        }
        return result;
    }

    public static boolean CreateMarkFile(){
        String markFilePath=_fileDirAbsolutePath+"/"+vulkanMarkFile;
        boolean result=false;
        File markFile=new File(markFilePath);
        try {
            result=markFile.createNewFile();
            Log.i(logTag,"mark文件"+markFilePath+"创建状态"+result);
        }catch (IOException e){
            Log.i(logTag,e.getMessage());
        }
        return result;
    }

    /**
     * Creates the state file if needed and replaces its whole content with the single byte.
     */
    public static void WriteUnityState(byte state){
        String unityStatePath=_fileDirAbsolutePath+"/"+unity_state_file;
        File unityState_file=new File(unityStatePath);
        try {
            if(!unityState_file.exists()){
                unityState_file.createNewFile();
                Log.w(logTag,"创建unity_state 文件"+unityStatePath);
            }
            FileOutputStream fs = new FileOutputStream(unityState_file,false);
            fs.write(state);
            fs.close();
            Log.w(logTag,"设置 unity_state ："+state);
        }catch (Exception e){
            Log.i(logTag,e.getMessage());
        }
    }

    /**
     * Returns -1 when the file is missing, unreadable or empty; an empty file makes data[0] throw,
     * which the catch absorbs.
     */
    public  static byte ReadUnityState(){
        byte unity_state=-1;
        String unityStatePath=_fileDirAbsolutePath+"/"+unity_state_file;
        File unityState_file=new File(unityStatePath);
        try {
            FileInputStream fs = new FileInputStream(unityState_file);
            int size=fs.available();
            byte[] data = new byte[size];
            fs.read(data);
            fs.close();
            unity_state=data[0];
            Log.w(logTag,"ReadUnityState unity_state："+unity_state+"Path: "+unityStatePath);
        }catch (Exception e){
            Log.i(logTag,e.getMessage());
        }
        return unity_state;
    }

    /**
     * 查询标记文件是否存在
     */
    public static boolean MarkFileIsExists() {
        boolean result = false;
        String markFilePath = _fileDirAbsolutePath + "/" + vulkanMarkFile;
        File markFile = new File(markFilePath);
        result = markFile.exists();
        Log.i(logTag, "mark文件" + markFilePath + "存在状态" + result);
        return result;
    }

    /**
     * 删除标记文件
     */
    public static boolean DeleteMarkFile() {
        boolean result = false;
        String markFilePath = _fileDirAbsolutePath + "/" + vulkanMarkFile;
        File markFile = new File(markFilePath);
        result = markFile.delete();
        Log.i(logTag, "mark文件" + markFilePath + "删除状态" + result);
        return result;
    }

    /**
     * 仅在 R 配置下删除 mark文件
     */
    public static boolean DeleteMarkFileUseRFile(){
        boolean result = false;
        if (_config == CONFIG_R) {
           result= DeleteMarkFile();
        }
        return result;
    }

    /**
     * _phoneName and _gpustr must be set before ReadUnityFiles, because CheckVulkanDevice reads
     * them, and _config is recorded before the force check so it reflects the lists even when the
     * force file wins. The first matching rule then picks the flag: force file, API level, Vulkan
     * below 1.1, few sensors (all GLES), P match (Vulkan), R match (mark file decides), else GLES.
     */
    public static String GetUnityCommand(String cmd) {
        final int apiLevel = Build.VERSION.SDK_INT;
        final String versionRelease = Build.VERSION.RELEASE;
        String unityCommand = cmd;
        _phoneName = Build.MANUFACTURER + " " + Build.MODEL;
        _gpustr=getGPURenderer();
        boolean enablePart=VkSetPart.IsLogicEnable();
        // enablePart is true when VkSetPart's logic mark file exists, and makes each list count
        // even if its "enable" flag is false.
        boolean resultP=ReadUnityFiles(innerPath+ gpu_P_FileName,enablePart);
        boolean resultR = ReadUnityFiles(innerPath + gpu_R_FileName,enablePart);

        if(resultP){
            _config=CONFIG_P;
        } else if (resultR) {
            _config=CONFIG_R;
        }
        else {
            _config=CONFIG_NONE;
        }

        String vkPartCommand = VkSetPart.GetUnityCommand();
        // A non-empty result means the force file exists; it returns "-force-gles" at once,
        // skipping the version, sensor and mark-file checks.
        if(!vkPartCommand.isEmpty()){
            _reason=REASON_FORCE;
            Log.i(logTag,"vkPartCommand :"+vkPartCommand);
            return AppendCommandLineArgument(cmd,vkPartCommand);
        }

        vulkanLevel = GetMaxVulkanVersion();
        Log.i(logTag, "apiLevel: " + apiLevel + "versionRelease: " + versionRelease + "resultP: " + resultP + " resultR: " + resultR + " vulkanLevel: " + vulkanLevel);
        if (apiLevel < apiLevelLimit) {
            Log.i(logTag, "apiLevel < apiLevelLimit");
            _reason=REASON_API_LIMIT;
            unityCommand = AppendCommandLineArgument(unityCommand, VkSet.force_gles);
        }
        else if (vulkanLevel < 1.1) {
            Log.i(logTag, "vulkanLevel < 1.1");
            _reason=REASON_VULKAN_VERSION_LIMIT;
            unityCommand = AppendCommandLineArgument(unityCommand, VkSet.force_gles);
        }
        else if (isEmulatorBySensorCount()) {
            Log.i(logTag, "isEmulator");
            _reason=REASON_EMULATOR;
            unityCommand = AppendCommandLineArgument(unityCommand, VkSet.force_gles);
        }
        else if (resultP) {
            Log.i(logTag, "resultP: true");
            unityCommand = AppendCommandLineArgument(unityCommand, VkSet.force_vulkan);
        }
        else if (resultR) {
            // JudgeMarkFile creates the mark on first use, so the first R launch takes Vulkan.
            if (VkSet.JudgeMarkFile()) {
                Log.i(logTag, "VkSet.JudgeMarkFile: true");
                _reason=REASON_MARK_FILE;
                unityCommand = AppendCommandLineArgument(unityCommand, VkSet.force_gles);
            } else {
                Log.i(logTag, "VkSet.JudgeMarkFile: false");
                unityCommand = AppendCommandLineArgument(unityCommand, VkSet.force_vulkan);
            }
        } else {
            Log.i(logTag, "resultP: false , resultR: false");
            _reason=REASON_NO_CONFIG;
            unityCommand = AppendCommandLineArgument(unityCommand, VkSet.force_gles);
        }

        return unityCommand;
    }

    /**
     * Returns CheckVulkanDevice's verdict for one list, reading the whole file in one read() sized
     * by available(). Any exception, such as a missing asset, yields false, which GetUnityCommand
     * treats as no match.
     */
    public static boolean ReadUnityFiles(String relativePath,boolean enablePart)
    {
        boolean result=false;

        //私有目录下的文件不存在时，从 assets 资源路径里读取默认配置
        FileInputStream fileInputStream = null;
        InputStream inputStream=null;


        byte[] data = null;

        String unityPersistentPath = _fileDirAbsolutePath+ "/" +relativePath;
        File unityFile = new File(unityPersistentPath);
        String content="";

        Log.i(logTag, "unityPath: " + unityPersistentPath+"unityFile.exists: "+unityFile.exists()+" unityFile.isFile: "+unityFile.isFile());


        try
        {
            if (unityFile.exists() && unityFile.isFile())
            {
                Log.i(logTag, "read from unityPersistentPath");
                fileInputStream = new FileInputStream(unityFile);
                data = new byte[fileInputStream.available()];
                fileInputStream.read(data);
                fileInputStream.close();
                content = new String(data, "UTF-8");
                result=CheckVulkanDevice(content,enablePart);
            } else
            {
                Log.i(logTag, "read from unityStreamingPath");
                inputStream = unityPlayerActivity.getAssets().open(relativePath);
                data = new byte[inputStream.available()];
                inputStream.read(data);
                inputStream.close();
                content = new String(data, "UTF-8");
                result=CheckVulkanDevice(content,enablePart);
            }
        } catch (Exception  e)
        {
            Log.e(logTag, e.getMessage());
            result=false;
        }

        return result;
    }


    public static String GetDeviceGpu()
    {
        return _gpustr;
    }


    /**
     * Writes data to filesDir/vulkan_set/filePath, creating parent directories and truncating old
     * content; the copy then overrides the asset in ReadUnityFiles until VkSetPart's version check
     * deletes it.
     */
    public static void WhiteFile(String filePath,byte[] data)
    {
        String extPath=_fileDirAbsolutePath + "/" + innerPath;
        //将数据写入 vulkan_set 目录下的指定文件
        File fileSave= new File(extPath, filePath);
        File parentDirectory = fileSave.getParentFile();
        try
        {
            if (parentDirectory != null && !parentDirectory.exists())
            {
                if (parentDirectory.mkdirs()) {
                    Log.i(logTag, "目录创建成功:" + parentDirectory.getAbsolutePath());
                }
            }

            if (!fileSave.exists() && fileSave.createNewFile()) {
                Log.i(logTag,"文件创建成功: " + fileSave.getAbsolutePath());
            }

            try (FileOutputStream fos = new FileOutputStream(fileSave, false)) {
                Log.i(logTag, "File path :" + fileSave.getAbsolutePath());
                fos.write(data);
            }

        } catch (IOException e)
        {
            Log.e(logTag,e.getMessage());
        }


    }

    //逻辑判断是否走vulkan 分支的核心部分
    public static boolean CheckVulkanDevice(String json_content,boolean enablePart) {
        // Expects {"enable": bool, "devices": {renderer: {"allow": [...], "deny": [...]}}}. A
        // non-empty allow list gives true only when it holds _phoneName; with allow missing or
        // empty, the device passes unless deny holds _phoneName. Example: renderer listed, allow
        // empty, deny lacking the phone gives true; renderer not listed gives false.
        boolean result = false;
        JSONObject gpuEntry = null;
        boolean checkDeny = false;
        try {
            JSONObject jsonObject = new JSONObject(json_content);
            // The || short-circuits, so with enablePart true the "enable" key is never read;
            // without it, a missing key throws JSONException and the result stays false.
            if(enablePart||jsonObject.getBoolean("enable")){
                JSONObject parseJsonObject = jsonObject.getJSONObject("devices");
                if (parseJsonObject.has(_gpustr)) {
                    gpuEntry = parseJsonObject.getJSONObject(_gpustr);

                    JSONArray allowArray = gpuEntry.optJSONArray("allow");
                    // "allow" 数组非空时，只看其中是否包含当前机型
                    if (allowArray != null && allowArray.length() > 0) {
                        for (int i = 0; i < allowArray.length(); i++) {
                            if (allowArray.getString(i).equals(_phoneName)) {
                                result = true;
                                break;
                            }
                        }
                    } else {
                        checkDeny = true;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(logTag,e.getMessage());
        }

        // gpuEntry is non-null here, because checkDeny is set only after gpuEntry was assigned.
        if (checkDeny) {
            try {
                JSONArray denyArray = gpuEntry.optJSONArray("deny");
                // 检查 "deny" 数组是否包含指定的值
                boolean containsValue = false;
                if (denyArray != null && denyArray.length() > 0) {
                    for (int i = 0; i < denyArray.length(); i++) {
                        if (denyArray.getString(i).equals(_phoneName)) {
                            containsValue = true;
                            break;
                        }
                    }
                }
                result = !containsValue;
            } catch (JSONException e) {
                // A JSONException while scanning deny counts as a pass.
                result=true;
                Log.e(logTag,e.getMessage());
            }
        }
        Log.w(logTag,"currentGpu:"+_gpustr+" result:"+result +" phoneName "+_phoneName);
        return result;
    }

    //创建临时 EGL 上下文以查询 GPU 渲染器名称
    public static String getGPURenderer() {
        // Returns "" when no config matches or any EGL step throws; the context is made current
        // without a surface just for one glGetString, then unbound and destroyed before
        // eglTerminate.
        String rendererStr="";
        try
        {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);

            // Asks for one ES2-renderable RGBA8888 config with a 16-bit depth buffer; only
            // configs[0] is used.
            int[] attribList = {
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_NONE
            };
            int[] numConfigs = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            egl.eglChooseConfig(display, attribList, configs, 1, numConfigs);

            if (numConfigs[0] > 0) {
                EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, null);
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context);
                rendererStr = GLES10.glGetString(GLES10.GL_RENDERER);
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroyContext(display, context);
            }
            egl.eglTerminate(display);
        } catch(Exception e){
            Log.e(logTag,e.getMessage());
        }
        return rendererStr;
    }
    public static boolean CommandIsVulkan(){
        if(current_command.equals(force_vulkan)){
            return true;
        }
        return false;
    }

    /**
     * Records arg in current_command even when it is null or empty. Example: ("", "-force-gles")
     * gives "-force-gles"; ("-a", "-force-gles") gives "-a -force-gles".
     */
    public static String AppendCommandLineArgument(String cmd, String arg) {
        current_command=arg;
        Log.i(logTag, "arg: " + arg);
        if (arg != null && !arg.isEmpty()) {
            if (cmd != null && !cmd.isEmpty()) {
                return cmd + " " + arg;
            } else {
                return arg;
            }
        } else {
            return cmd;
        }
    }

    public static float GetVulkanLevel() {
        return vulkanLevel;
    }

    public static String GetPhoneName() {
        return _phoneName;
    }

    /**
     * Returns 0 when the PackageManager is null or neither Vulkan hardware feature is declared;
     * otherwise it decodes the first listed feature whose name starts with the Vulkan version
     * prefix.
     */
    private static float GetMaxVulkanVersion() {
        float version = 0;
        PackageManager packageManager = unityPlayerActivity.getPackageManager();
        if (packageManager == null) {
            return 0;
        }
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_COMPUTE) || packageManager.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL)) {
            for (FeatureInfo config : packageManager.getSystemAvailableFeatures())
            {
                if (config.name != null && config.name.startsWith("android.hardware.vulkan.version")) {
                    int featureVersion = config.version;
                    // Vulkan packs the major number from bit 22 up and the minor in the 10 bits
                    // from bit 12; e.g. 1.1.0 is (1<<22)|(1<<12) = 4198400, giving major 1, minor
                    // 1.
                    int major = featureVersion >> 22;
                    int minor = (featureVersion >> 12) & 0x3ff;
                    version = combineIntegerAndDecimal(major, minor);
                    break;
                }
            }
            Log.i(logTag, "version: " + version);
        }
        return version;
    }

    /**
     * Places the minor after the decimal point by its digit count: (1, 1) gives 1.1f, (1, 12)
     * gives 1.12f, and (1, 0) gives 1.0f because zero counts as one digit.
     */
    private static float combineIntegerAndDecimal(int intPart, int decimalPart) {
        // 获取小数位的位数
        int decimalDigits = getDigitCount(decimalPart);

        // 组合整数部分和小数部分
        return intPart + decimalPart * (float) Math.pow(10, -decimalDigits);
    }

    /**
     * floor(log10)+1, e.g. 12 gives 2; zero is special-cased because log10(0) is negative
     * infinity.
     */
    private static int getDigitCount(int number) {
        if (number == 0) {
            return 1;
        }
        return (int) Math.log10(number) + 1;
    }
    /**
     * Counts every sensor the SensorManager reports; fewer than 16 is treated as an emulator, and
     * GetUnityCommand then forces GLES.
     */
    public static boolean isEmulatorBySensorCount() {
        SensorManager sensorManager = (SensorManager) unityPlayerActivity.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        int sensorCount = sensorList.size();
        Log.i(logTag, "sensorCount："+sensorCount);
       return  sensorCount < 16;
    }
    public static int GetConfig(){
        return _config;
    }
    public static int GetReason(){
        return _reason;
    }
    public static void SetEnableState(boolean state){
       _enablePause=state;
    }
    /**
     * Writes 1 for true and 0 for false to the state file that JudgeMarkFile reads on the next
     * launch; does nothing after SetEnableState(false) until it is re-enabled or Init runs again.
     */
    public static void Pause(boolean pause){
        if(!_enablePause){
            return;
        }
        byte value= (byte) (pause?1:0);
        WriteUnityState(value);
    }
}
