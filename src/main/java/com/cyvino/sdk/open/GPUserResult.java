/*
 * Plain mutable bean describing a user event. code holds one of the four constants: logout, login,
 * switch login or failure. It also carries token, timestamp, account, age and currency data.
 */
package com.cyvino.sdk.open;

public class GPUserResult {

    public static final int userResultLogoutSucc = 0;
    public static final int userResultLoginSucc = 1;
    public static final int userResultSwitchLoginSucc = 2;
    public static final int userResultLoginFail = -1;

    /**
     * Defaults to 0, which equals userResultLogoutSucc, so an instance whose code was never set
     * reads as a logout success.
     */
    private int code;
    /**
     * String fields default to null, and the setters store whatever they are given, so callers
     * must handle null.
     */
    private String token;
    private String timeStamp;
    private String extraParam;

    /**
     * 账号
     */
    private String accountNo;
    /**
     * 汇率信息 (JSON 字符串)
     */
    private String rateJson;
    /**
     * 币种符号信息 (JSON 字符串)
     */
    private String currencySymbolsJson;
    /**
     * 用户年龄状态
     */
    private int ageStatus;
    /**
     * 用户生日
     */
    private String birthday;

    /**
     * The getters and setters only copy fields and do no parsing or validation.
     */
    public String getAccountNo() {
        return accountNo;
    }

    /**
     * Defaults to 0 when never set.
     */
    public int getAgeStatus() {
        return ageStatus;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getCurrencySymbolsJson() {
        return currencySymbolsJson;
    }

    public int getCode() {
        return code;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returned raw; nothing here parses the JSON.
     */
    public String getRateJson() {
        return rateJson;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public void setAgeStatus(int ageStatus) {
        this.ageStatus = ageStatus;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setCurrencySymbolsJson(String currencySymbolsJson) {
        this.currencySymbolsJson = currencySymbolsJson;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public void setRateJson(String rateJson) {
        this.rateJson = rateJson;
    }
}
