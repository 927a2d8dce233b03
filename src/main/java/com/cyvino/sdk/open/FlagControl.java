/*
 * Global mutable boolean flags read and written across the SDK; FloatingBallManager sets
 * isFloatingOpen when its overlay attaches and clears it on teardown.
 */
package com.cyvino.sdk.open;

public class FlagControl {
    public static boolean flag = true;

    //登录状态,开关flag
    public static boolean isLogin = false;

    public static boolean isStart = false;
    /**
     * 悬浮球是否展开
     */
    public static boolean isFloatingOpen = false;

    public static boolean isJump = false;

    public static boolean isJump2 = false;

    public static boolean isJumpFromBaseToBase = false;
}
