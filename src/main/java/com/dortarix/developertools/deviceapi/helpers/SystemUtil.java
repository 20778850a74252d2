/*
 * Reads a device serial number from vendor-specific SystemUtil classes, resolving each class by
 * name at run time. getUnistrongSerial tries the com.lovdream class through plain reflection and,
 * if that yields null, the com.mmi class through HiddenApiBypass. getZoomsmartSerial reads the
 * com.zoomsmart class the same way. Both HiddenApiBypass lookups run only on Android P and later.
 * Every lookup returns null instead of throwing when it fails.
 */
package com.dortarix.developertools.deviceapi.helpers;

import android.os.Build;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

import java.lang.reflect.Method;

public class SystemUtil
{

    public static String getUnistrongSerial()
    {
        String serial = getLovdreamSerial();
        if (serial == null)
        {
            serial = getMmiSerial();
        }
        return serial;
    }

    private static String getLovdreamSerial()
    {
        try
        {
            Class<?> systemUtil = Class.forName("com.lovdream.util.SystemUtil");
            Method sn = systemUtil.getMethod("getSN");
            String serial = (String) sn.invoke(systemUtil.newInstance());
            // Keeps the first 32 characters and trims padding. A shorter or null value throws, and
            // the catch turns that into null.
            serial = serial.substring(0, 32).trim();

            return serial;
        }
        catch (Exception e)
        {
            return null;
        }
    }


    private static String getMmiSerial()
    {
        // The HiddenApiBypass calls are guarded by this check, so below Android P the method
        // returns null without trying.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            try
            {
                Class<?> systemUtil = Class.forName("com.mmi.util.SystemUtil");
                Object object = HiddenApiBypass.newInstance(systemUtil);
                String serial = (String) HiddenApiBypass.invoke(systemUtil, object, "getSN");
                serial = serial.substring(0, 32).trim();

                return serial;
            }
            catch (Exception e)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    public static String getZoomsmartSerial()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                Class<?> systemUtil = Class.forName("com.zoomsmart.util.SystemUtil");
                Object object = HiddenApiBypass.newInstance(systemUtil);
                // Unlike the other two lookups, this result is returned as is, without truncation
                // or trimming.
                String serial = (String) HiddenApiBypass.invoke(systemUtil, object, "getSN");

                return serial;
            }

        }
        catch (Exception e)
        {
            // Failures are printed, then the method falls through to return null, the same result
            // as on devices below Android P.
            e.printStackTrace();
        }
        return null;
    }
}
