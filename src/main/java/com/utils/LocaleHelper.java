/*
 * Static helpers that return the language or country code of the default Locale, or of one entry
 * of the system LocaleList, falling back to the default Locale when that entry is null.
 */
package com.utils;

import android.os.LocaleList;

import java.util.Locale;

public class LocaleHelper
{
    /// 获取默认的系统语言
    public static String GetLocaleDefaultLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /// 获取默认的系统国家
    public static String GetLocaleDefaultCountry()
    {
        return Locale.getDefault().getCountry();
    }

    /// 获取操作系统设置的指定索引语言
    /// 该索引没有语言时，返回默认语言
    public static String GetLanguageByOS(int index)
    {
        // LocaleList.getDefault() holds the user's ordered language preferences, with index 0 the
        // highest priority; a null entry is replaced by the default Locale's value.
        Locale locale = LocaleList.getDefault().get(index);
        if(locale != null)
        {
            return locale.getLanguage();
        }
        else
        {
            return GetLocaleDefaultLanguage();
        }
    }

    /// 获取操作系统设置的指定索引国家
    /// 该索引没有语言时，返回默认国家
    public static String GetCountryByOS(int index)
    {
        Locale locale = LocaleList.getDefault().get(index);
        if(locale != null)
        {
            return locale.getCountry();
        }
        else
        {
            return GetLocaleDefaultCountry();
        }
    }
}
