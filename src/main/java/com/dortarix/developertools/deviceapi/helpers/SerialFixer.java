/*
 * Replaces a placeholder device serial with a substitute, and only acts when the serial is
 * "0123456789ABCDEF" or "unknown". It first tries net.hostname, read through reflection on Build.
 * Only when that yields "unknown" does it fall back, as DeviceApi.Config says, to the Android ID
 * or to a random "r_"-prefixed value. The random value is stored in default SharedPreferences so
 * later calls return the same one. Any other serial is returned unchanged.
 */
package com.dortarix.developertools.deviceapi.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dortarix.developertools.deviceapi.DeviceApi;

import java.lang.reflect.Method;
import java.util.Random;

public class SerialFixer
{

    public static String fix(Context context, String serial, DeviceApi.Config config)
    {
        if ("0123456789ABCDEF".equals(serial) || "unknown".equals(serial))
        {
            String serialFix = getHostName("unknown");

            // getHostName returns its default "unknown" when reflection fails, so this branch
            // covers both a failed lookup and a host name whose value is literally "unknown".
            if ("unknown".equals(serialFix))
            {
                // The Android ID option wins over the random option. With neither enabled,
                // serialFix stays "unknown" and that is what fix returns.
                if (config.useAndroidIdAsSerial())
                {
                    serialFix = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                else if (config.createRandomSerial())
                {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    serialFix = sharedPreferences.getString("serial_fix", null);
                    if (serialFix == null)
                    {
                        serialFix = "r_" + getRandomHexString(10);
                        // commit writes synchronously, so the stored value is in place before fix
                        // returns. Later calls read it back instead of generating a new one.
                        sharedPreferences.edit().putString("serial_fix", serialFix).commit();
                    }
                }
            }

            serial = serialFix;
        }
        return serial;
    }

    private static String getHostName(String defValue)
    {
        try
        {
            Method getString = Build.class.getDeclaredMethod("getString", String.class);
            getString.setAccessible(true);
            // Any exception, including a null result that makes toString fail, sends control to
            // the catch and yields defValue.
            return getString.invoke(null, "net.hostname").toString();
        }
        catch (Exception ex)
        {
            return defValue;
        }
    }

    private static String getRandomHexString(int numchars)
    {
        Random r = new Random();
        StringBuffer sb = new StringBuffer();
        // Each nextInt renders as 1 to 8 hex digits without leading zeros, so the loop appends
        // until at least numchars characters exist. For 10 that takes two or more appends, and
        // substring then cuts the result to exactly 10.
        while (sb.length() < numchars)
        {
            sb.append(Integer.toHexString(r.nextInt()));
        }

        return sb.toString().substring(0, numchars);
    }
}
