package com.unity3d.sdk;

/**
 * Unity 回调统一接口。各 wrapper 把每个回调事件序列化为一段 JSON 字符串传入，
 * 其中 "callback_function_name" 为事件名。
 */
public interface SFSDKUnityCallBack {
    /**
     * 统一回调方法。
     *
     * @param jsonString JSON 字符串（由各 wrapper 通过 sendCallback 拼装）
     */
    void onCommonResult(String jsonString);
}
