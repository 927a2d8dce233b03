/*
 * Keeps the file-based switches that steer VkSet's choice. A force file makes GetUnityCommand
 * return -force-gles, so VkSet skips all its other checks; a logic mark file makes VkSet's lists
 * count even when their "enable" flag is false, with its last known state cached in
 * _logicMarkFileExists. Init, called from VkSet.Init, deletes private GPU list copies whose
 * versionName differs from the APK's, so the bundled assets apply until CopyPRFile writes fresh
 * copies.
 */
package com.vk.set;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class VkSetPart {

    private static final String logTag="VKQUALITY";
    private static final String forceOpenGlFile = "forceOpenGlFile.txt";
    private static final String logicMarkFile = "logicMarkFile.txt";

    private static UnityPlayerActivity unityPlayerActivity;
    private static String _fileDirAbsolutePath;
    /**
     * RunVersionLogic runs here at once, so the cleanup happens before VkSet reads any list.
     */
    public static void Init(UnityPlayerActivity u,String filePath){
        unityPlayerActivity=u;
        _fileDirAbsolutePath=filePath;
        RunVersionLogic();


    }
    /**
     * 在指定路径下产生一个强制走 opengl 标记文件
     */
    public static boolean CreateForceOpenGlFile() {
        boolean result = false;
        String openGlFilePath = _fileDirAbsolutePath + "/" + forceOpenGlFile;
        File openGlFile = new File(openGlFilePath);
        try {
            // Returns false if the file already exists; either way GetUnityCommand forces GLES
            // while it is present.
            result=openGlFile.createNewFile();
            Log.i(logTag, "forceOpenGl文件" + openGlFilePath + "创建状态" + result);
        }catch (IOException e){
            Log.i(logTag,e.getMessage());
        }
        return result;
    }
    /**
     * 删除标记文件
     *
     */
    public static boolean DeleteForceOpenGlFile() {
        boolean result = false;
        String forcePath = _fileDirAbsolutePath + "/" + forceOpenGlFile;
        File file = new File(forcePath);
        // Removing it lets the normal checks run again on the next GetUnityCommand.
        result = file.delete();
        Log.i(logTag, "forceOpenGl文件" + forcePath + "删除状态" + result);
        return result;
    }
    /**
     * 查询标记文件是否存在
     */
    public static boolean ForceOpenGlFileExists() {
        boolean result = false;
        String forcePath = _fileDirAbsolutePath + "/" + forceOpenGlFile;
        File file = new File(forcePath);
        result = file.exists();
        Log.i(logTag, "forceOpenGl文件" + forcePath + "存在状态" + result);
        return result;
    }

    /**
     * VkSet treats any non-empty result as final and skips its own checks.
     */
    public static String GetUnityCommand(){
        String command="";
        String forceFilePath=_fileDirAbsolutePath+"/"+forceOpenGlFile;
        if(new File(forceFilePath).exists()){
            Log.i(logTag,"forceFile  存在路径： "+forceFilePath);
            command=VkSet.force_gles;
        }
        return command;
    }

    /**
     * Copies assets/vulkan_set/fileName into the private vulkan_set directory through
     * VkSet.WhiteFile, where it then overrides the asset. Unlike the other helpers here, an
     * IOException such as a missing asset is rethrown unchecked.
     */
    public static void CopyPRFile(String fileName)
    {
        AssetManager assetManager = unityPlayerActivity.getAssets();
        try
        {
            InputStream inputStream = assetManager.open(VkSet.innerPath + fileName);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            VkSet.WhiteFile(fileName, buffer);
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }

    }
    public static void RunVersionLogic(){
        String rFilePath = _fileDirAbsolutePath + "/" + VkSet.innerPath + VkSet.gpu_R_FileName;
        String pFilePath = _fileDirAbsolutePath + "/" + VkSet.innerPath + VkSet.gpu_P_FileName;
        String apkVersion = GetApkVersionName();
        // With an empty versionName both private copies are kept unchecked.
        if (apkVersion.isEmpty()){
            Log.i(logTag,"versionName.isEmpty 跳过版本比对阶段");
            return;
        }

        ProcessGpuFile(rFilePath,apkVersion);
        ProcessGpuFile(pFilePath,apkVersion);
    }

    private static String GetApkVersionName()
    {
        String versionName="";
        try {
            PackageInfo packageInfo =  unityPlayerActivity.getPackageManager().getPackageInfo(unityPlayerActivity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }catch (Exception e){
            Log.e(logTag,e.getMessage());
        }
        return versionName;
    }
    /**
     * Returns the file's versionName, or "" when the file is missing or cannot be parsed; the file
     * is deleted only when its versionName differs from apkVersion by exact string comparison, so
     * a copy without that key survives.
     */
    private static String ProcessGpuFile(String filePath,String apkVersion) {
        String result="";
        File file=new File(filePath);
        try {
            if(file.exists()){
                FileInputStream fileInputStream = new FileInputStream(filePath);
                byte[] data = new byte[fileInputStream.available()];
                fileInputStream.read(data);
                fileInputStream.close();
                String json_content = new String(data, "UTF-8");
                JSONObject jsonObject = new JSONObject(json_content);
                result = jsonObject.getString("versionName");
                //文件版本比对
                if(!result.equals(apkVersion)){
                    file.delete();
                    Log.w(logTag,"文件versionName："+result+"与apkVersion: "+apkVersion+" 不相同删除文件"+filePath);
                }
            }else{
                Log.w(logTag,"文件："+filePath+"不存在");
            }
        }catch (Exception e){
            Log.e(logTag,e.getMessage());
        }
        return result;
    }



    /**
     * Cache updated by IsLogicEnable, CreateLogicMarkFile and DeleteLogicMarkFile; false until one
     * of them runs.
     */
    private static  boolean _logicMarkFileExists;



    /**
     * Checks the disk on each call and refreshes the cache; VkSet.GetUnityCommand calls it once
     * per command build.
     */
    public static boolean IsLogicEnable(){
        boolean result=false;
        String markFilePath=_fileDirAbsolutePath+"/"+logicMarkFile;
        if(new File(markFilePath).exists()){
            Log.i(logTag,"logicMarkFile  存在路径： "+markFilePath);
            result=true;
        }

        _logicMarkFileExists=result;

        return result;
    }
    /**
     * Returns the cached value without touching the disk, so it can lag behind changes made
     * outside these methods.
     */
    public static boolean LogicMarkFileIsExists(){
        return _logicMarkFileExists;
    }
    public static boolean CreateLogicMarkFile(){
        String markFilePath=_fileDirAbsolutePath+"/"+logicMarkFile;
        boolean result=false;
        File file=new File(markFilePath);
        // An existing file counts as success, and the cache follows the returned result.
        if(file.exists()){
            Log.i(logTag,"logicMarkFile"+markFilePath+"已存在");
            _logicMarkFileExists=true;
            return true;
        }
        try {
            result=file.createNewFile();
            Log.i(logTag,"logicMarkFile"+markFilePath+"创建状态"+result);
        }catch (IOException e){
            Log.i(logTag,e.getMessage());
        }
        _logicMarkFileExists=result;
        return result;
    }

    public static boolean DeleteLogicMarkFile()
    {
        boolean result = false;
        String markPath = _fileDirAbsolutePath + "/" + logicMarkFile;
        File file = new File(markPath);
        // The cache is cleared before the delete, even if the delete then fails.
        _logicMarkFileExists=false;
        result = file.delete();
        Log.i(logTag, "logicMarkFile" + markPath + "删除状态" + result);

        return result;
    }
}
