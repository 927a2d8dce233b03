/*
 * Holds the SDK language in a volatile static and builds the JavaScript that stores it in the
 * page's localStorage and passes it to the page's QNI18N helper when one exists.
 */
package util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/**
 * SDK 语言，以及页面加载完成后注入的脚本。
 */
public class InjectScriptProvider {

    /** setLanguage 设置的 SDK 语言；为空时跟随系统 */
    private static volatile String language;

    public static void setLanguage(String lang) {
        language = lang;
    }

    /**
     * The context is not used, so null is accepted, as Strings does; a null or empty language
     * falls back to the system language, such as "zh" or "en".
     */
    public static String getLanguage(Context context) {
        String lang = language;
        return TextUtils.isEmpty(lang) ? Locale.getDefault().getLanguage() : lang;
    }

    /** 把当前 SDK 语言写入页面 */
    public static String getInjectScript(Context context) {
        return getLanguageScript(getLanguage(context));
    }

    /** 把 lang 写入页面的脚本；反斜杠先于单引号转义，如 a'b 在单引号 JS 字符串中写作 a\'b */
    public static String getLanguageScript(String lang) {
        // lang must not be null; the script's try/catch keeps a page that blocks localStorage from
        // raising an error.
        String safe = lang.replace("\\", "\\\\").replace("'", "\\'");
        return "try{localStorage.setItem('qnsdk_lang','" + safe + "');"
                + "if(window.QNI18N&&QNI18N.setLang)QNI18N.setLang('" + safe + "');}catch(e){}";
    }
}
