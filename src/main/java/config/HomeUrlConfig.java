/*
 * Process-wide settings held in public mutable fields that other SDK classes read and write. load
 * fills them from a JSON asset; a key present in the file overrides the field, and a missing key
 * keeps its current value. getPageUrl builds page addresses as hash routes under homeUrl.
 */
package config;

import android.content.Context;

import util.AppLog;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * SDK 配置：首次 load 时读取 assets/qnsdk_config.json；appId、accessKey、debug 由 initApp 传入，
 * baseUrl 由 DomainManager 切换为可用域名。
 */
public class HomeUrlConfig {

    private static final String CONFIG_FILE = "qnsdk_config.json";

    private static final HomeUrlConfig instance = new HomeUrlConfig();

    public String appId = "";
    public String accessKey = "";
    public String appName = "";
    public String channel = "";
    public int registerStatus;
    public boolean debug;
    public boolean verboseLog;
    public String signKey = "";
    public String defaultS3Url = "";
    /** 当前使用的接口域名 */
    public String baseUrl = "";
    /** H5 首页，各页面以 hash 路由挂在其后 */
    public String homeUrl = "";

    /**
     * Set only after a full successful parse, so a failed read, such as a missing asset, lets the
     * next call try again.
     */
    private boolean loaded;

    public static HomeUrlConfig getInstance() {
        return instance;
    }

    private HomeUrlConfig() {
    }

    /** 只在第一次调用时读取配置文件 */
    public synchronized void load(Context context) {
        // synchronized so two concurrent first calls cannot both parse; a null context returns
        // without marking anything loaded.
        if (loaded || context == null) return;
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            byte[] data = new byte[in.available()];
            in.read(data);
            JSONObject json = new JSONObject(new String(data, "UTF-8"));
            // Each optX call uses the field's current value as its fallback, so keys absent from
            // the file keep earlier values.
            appName = json.optString("appName", appName);
            channel = json.optString("channel", channel);
            registerStatus = json.optInt("registerStatus", registerStatus);
            verboseLog = json.optBoolean("verboseLog", verboseLog);
            signKey = json.optString("signKey", signKey);
            defaultS3Url = json.optString("defaultS3Url", defaultS3Url);
            baseUrl = json.optString("baseUrl", baseUrl);
            homeUrl = json.optString("homeUrl", homeUrl);
            loaded = true;
        } catch (Exception e) {
            AppLog.error("HomeUrlConfig", "load " + CONFIG_FILE + ": " + e.getMessage());
        }
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public String getPageUrl(String page) {
        return homeUrl + "#/" + page;
    }
}
