/*
 * Holds the logged-in session (account number, token, age status, birthday, extra param, rate and
 * currency-symbol JSON strings) and cached login credentials in a lazily created singleton,
 * mirrored to the private SharedPreferences file qnsdk_session. saveUserResult and saveCredentials
 * update memory and then write through with apply(), and restore reloads every field from that
 * file. clear wipes memory and the file but keeps the last account used. The methods that change
 * state are synchronized on the instance, while the getters read the fields directly.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyvino.sdk.open.GPUserResult;

/** 登录会话状态及其本地持久化 */
public class SessionStore {

    /**
     * volatile together with the double-checked locking below ensures any thread that sees a
     * non-null instance sees it fully constructed.
     */
    private static volatile SessionStore instance;

    public static SessionStore getInstance() {
        if (instance == null) {
            synchronized (SessionStore.class) {
                if (instance == null) {
                    instance = new SessionStore();
                }
            }
        }
        return instance;
    }

    private SessionStore() {}

    /**
     * Both values must be non-empty; after restore from an empty file both read as "", so this
     * returns false.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(accountNo) && !TextUtils.isEmpty(token);
    }

    public String getAccountNo() { return accountNo; }
    public String getToken() { return token; }
    public String getRateJson() { return rateJson; }
    public String getCurrencySymbols() { return currencySymbols; }

    /** 从登录回调提取会话信息 */
    public synchronized void saveUserResult(Context context, GPUserResult result) {
        if (result == null) return;
        // Fields take whatever the result holds, including null; nulls are written as "", so after
        // restore they come back as "" rather than null.
        accountNo = result.getAccountNo();
        token = result.getToken();
        ageStatus = result.getAgeStatus();
        birthday = result.getBirthday();
        extraParam = result.getExtraParam();
        rateJson = result.getRateJson();
        currencySymbols = result.getCurrencySymbolsJson();
        // 用 SharedPreferences 的 apply() 异步写入
        if (context != null) {
            // With a null context the session changes only in memory and is lost when the process
            // dies.
            prefs(context).edit()
                    .putString(KEY_UID, emptyIfNull(accountNo))
                    .putString(KEY_TOKEN, emptyIfNull(token))
                    .putInt(KEY_AGE_STATUS, ageStatus)
                    .putString(KEY_BIRTHDAY, emptyIfNull(birthday))
                    .putString(KEY_EXTRA_PARAM, emptyIfNull(extraParam))
                    .putString(KEY_RATE, emptyIfNull(rateJson))
                    .putString(KEY_CURRENCY_SYMBOLS, emptyIfNull(currencySymbols))
                    .apply();
        }
    }

    /** 缓存账号密码，账号或密码为空时忽略；密码只留在内存，不写入本地 */
    public synchronized void saveCredentials(Context context, String account, String password) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) return;
        this.account = account;
        this.password = password;
        this.lastAccount = account;
        if (context != null) {
            // Removing the password key drops any password already stored in the file, so that
            // only the account names are written.
            prefs(context).edit()
                    .putString(KEY_ACCOUNT, account)
                    .remove(KEY_PASSWORD)
                    .putString(KEY_LAST_ACCOUNT, account)
                    .apply();
        }
    }

    /** 从本地恢复会话 */
    public synchronized void restore(Context context) {
        if (context == null) return;
        SharedPreferences sp = prefs(context);
        // A missing key reads as "", or 0 for ageStatus, so restore never leaves these fields
        // null.
        accountNo = sp.getString(KEY_UID, "");
        token = sp.getString(KEY_TOKEN, "");
        ageStatus = sp.getInt(KEY_AGE_STATUS, 0);
        birthday = sp.getString(KEY_BIRTHDAY, "");
        extraParam = sp.getString(KEY_EXTRA_PARAM, "");
        rateJson = sp.getString(KEY_RATE, "");
        currencySymbols = sp.getString(KEY_CURRENCY_SYMBOLS, "");
        account = sp.getString(KEY_ACCOUNT, "");
        password = sp.getString(KEY_PASSWORD, "");
        // lastAccount 作为单独 key 保存，缺省时回退为 account
        lastAccount = sp.getString(KEY_LAST_ACCOUNT, account);
    }

    /** 清空本地会话，仅保留 lastAccount */
    public synchronized void clear(Context context) {
        // 记下当前账号作为 lastAccount；uid/token/password 全部清空
        String prevAccount = !TextUtils.isEmpty(account) ? account : lastAccount;

        accountNo = null;
        token = null;
        ageStatus = 0;
        birthday = null;
        extraParam = null;
        rateJson = null;
        currencySymbols = null;
        account = null;
        password = null;
        // lastAccount 保留
        lastAccount = prevAccount;

        if (context != null) {
            SharedPreferences.Editor editor = prefs(context).edit();
            // Editor.clear() wipes the whole file when applied, before the put below takes effect,
            // so lastAccount survives it.
            editor.clear();
            // When there is no previous account, the file is left completely empty.
            if (!TextUtils.isEmpty(prevAccount)) {
                editor.putString(KEY_LAST_ACCOUNT, prevAccount);
            }
            editor.apply();
        }
    }

    /** 账号密码登录时缓存的账号 */
    public String getAccount() {
        return account;
    }

    public String getPassword() { return password; }

    // 运行时会话状态
    private String accountNo;
    private String token;
    private int ageStatus;
    private String birthday;
    private String extraParam;
    private String rateJson;
    private String currencySymbols;
    private String account;
    private String password;
    private String lastAccount;

    public String getLastAccount() { return lastAccount; }

    // 持久化 Key
    private static final String KEY_UID = "uid";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_AGE_STATUS = "ageStatus";
    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_EXTRA_PARAM = "extraParam";
    private static final String KEY_RATE = "rate";
    private static final String KEY_CURRENCY_SYMBOLS = "currencySymbols";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LAST_ACCOUNT = "lastAccount";

    // 会话使用的 SharedPreferences 文件
    private SharedPreferences prefs(Context context) {
        // The application context is used so the preferences are not tied to an Activity's
        // lifetime.
        return context.getApplicationContext().getSharedPreferences("qnsdk_session", Context.MODE_PRIVATE);
    }

    /**
     * Keeps every stored string non-null, so restore reads back "" for values that were absent.
     */
    private String emptyIfNull(String s) {
        return s == null ? "" : s;
    }
}
