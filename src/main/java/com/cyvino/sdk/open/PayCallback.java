package com.cyvino.sdk.open;

/**
 * The codes listed below equal the constants in GPPayResult.
 */
public interface PayCallback {
    /**
     *
     * 1 支付成功
     *
     * 2 支付后台运行
     *
     * 3 支付后台完成
     *
     * 4 支付后台超时
     *
     * 5 支付取消
     *
     * 6 余额不足
     *
     * 7 支付出错
     *
     * 8 支付受限
     *
     * 9 订单重复支付
     *
     * 10 服务器出错
     *
     * 11 用户未登录
     *
     * 12 传参错误
     *
     * 13 会话超时
     */
    void callback(int code);
}
