package making.mf.com.build.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置读写，全部保存在同一个 SharedPreferences 文件中。
 * 缺省值：字符串 ""，int -1，long 0。
 */
public class PrefsHelper
{
    private static final String PREFS_NAME = "momo_prefs";

    /**
     * Every helper shares one file, so keys used by different classes must not collide.
     */
    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value)
    {
        // apply saves in the background, but a read right after still sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value)
    {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value)
    {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value)
    {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void clear(Context context)
    {
        // Removes every key in the file, including the saved unread counts.
        prefs(context).edit().clear().apply();
    }

    public static String getString(Context context, String key)
    {
        String value = prefs(context).getString(key, "");
        // Guards against a stored null.
        return value == null ? "" : value;
    }

    public static int getInt(Context context, String key)
    {
        // A stored -1 cannot be told apart from a missing key.
        return prefs(context).getInt(key, -1);
    }

    public static long getLong(Context context, String key)
    {
        return prefs(context).getLong(key, 0L);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue)
    {
        return prefs(context).getBoolean(key, defValue);
    }
}
