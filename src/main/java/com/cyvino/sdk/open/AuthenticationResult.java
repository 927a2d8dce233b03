/*
 * Static holder for the user's age status and birthday, shared by the whole process.
 */
package com.cyvino.sdk.open;

public class AuthenticationResult {

    public static int AgeStatus;
    public static String UserBirthday="";//用户生日,获取返回的数据
}
