/*
 * Saves and reads values as strings in one app-private SharedPreferences file, looked up on each
 * call; put stores String.valueOf of any value, so put(ctx, "privacy", 1) later reads back as "1".
 */
package com.elmerix.lwsj.geme1912yx;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置（如隐私政策、用户协议是否已同意），存于 SharedPreferences
 */
public class EzwanUtils {
    private static final String FILE_NAME = "ezwan_data";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Always returns a String; a null default comes back as "null".
     */
    public static Object get(Context context, String key, Object defaultValue) {
        return preferences(context).getString(key, String.valueOf(defaultValue));
    }

    public static void put(Context context, String key, Object value) {
        preferences(context).edit().putString(key, String.valueOf(value)).apply();
    }
}
