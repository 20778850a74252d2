/*
 * Reads and writes Android system properties by loading android.os.SystemProperties through
 * reflection and invoking its static get, getInt, getLong, getBoolean or set methods. Every method
 * rethrows IllegalArgumentException and swallows any other exception. After a swallowed exception
 * the readers return the caller's default, or an empty string for the one-argument get, and set
 * does nothing. The readers load the class through the Context's class loader, while set uses
 * Class.forName. No state is kept between calls, so each call repeats the lookup.
 */
package com.dortarix.developertools.deviceapi.helpers;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemProperties
{
    public static String get(Context ctx, String key) throws IllegalArgumentException
    {
        // The empty string is the result whenever the lookup or the invocation fails with anything
        // other than IllegalArgumentException.
        String ret = "";

        try
        {
            ClassLoader cl = ctx.getClassLoader();
            Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            Class<?>[] paramTypes = new Class[1];
            paramTypes[0] = String.class;
            // A one-element String parameter array selects the single-argument get overload. The
            // two-element arrays in the other methods select the overloads that take a default.
            Method get = SystemProperties.getMethod("get", paramTypes);

            //Parameters
            Object[] params = new Object[1];
            params[0] = key;
            // The first invoke argument is the Class object, and for a static method the receiver
            // is ignored.
            ret = (String) get.invoke(SystemProperties, params);
        }
        catch (IllegalArgumentException iAE)
        {
            // Only an IllegalArgumentException raised directly by the reflective calls reaches the
            // caller. One thrown inside the invoked method arrives wrapped in
            // InvocationTargetException and lands in the general catch.
            throw iAE;
        }
        catch (Exception e)
        {
            ret = "";
        }

        return ret;
    }

    public static String get(Context ctx, String key, String def) throws IllegalArgumentException
    {
        try
        {
            ClassLoader cl = ctx.getClassLoader();
            Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            Class<?>[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;
            Method get = SystemProperties.getMethod("get", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = key;
            params[1] = def;
            // def is overwritten only when the invocation succeeds. On any swallowed failure the
            // caller's default is returned exactly as passed.
            def = (String) get.invoke(SystemProperties, params);
        }
        catch (IllegalArgumentException iAE)
        {
            throw iAE;
        }
        catch (Exception e)
        {
        }

        return def;
    }

    public static Integer getInt(Context ctx, String key, int def) throws IllegalArgumentException
    {
        try
        {
            ClassLoader cl = ctx.getClassLoader();
            Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            Class<?>[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            // int.class, not Integer.class, is needed for getMethod to match the primitive
            // parameter. invoke unboxes the Integer held in params when calling.
            paramTypes[1] = int.class;
            Method get = SystemProperties.getMethod("getInt", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = key;
            params[1] = def;
            // invoke boxes the primitive int result, so the cast to Integer succeeds.
            return (Integer) get.invoke(SystemProperties, params);
        }
        catch (IllegalArgumentException iAE)
        {
            throw iAE;
        }
        catch (Exception e)
        {
        }

        return def;
    }

    public static Long getLong(Context ctx, String key, long def) throws IllegalArgumentException
    {
        try
        {
            ClassLoader cl = ctx.getClassLoader();
            Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            Class<?>[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            // long.class matches the primitive parameter for the same reason as in getInt.
            paramTypes[1] = long.class;
            Method get = SystemProperties.getMethod("getLong", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = key;
            params[1] = def;
            return (Long) get.invoke(SystemProperties, params);
        }
        catch (IllegalArgumentException iAE)
        {
            throw iAE;
        }
        catch (Exception e)
        {
        }

        return def;
    }

    public static Boolean getBoolean(Context ctx, String key, boolean def) throws IllegalArgumentException
    {
        try
        {
            ClassLoader cl = ctx.getClassLoader();
            Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");

            //Parameters Types
            Class<?>[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            // boolean.class matches the primitive parameter, and invoke returns the result boxed
            // as Boolean.
            paramTypes[1] = boolean.class;
            Method get = SystemProperties.getMethod("getBoolean", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = key;
            params[1] = def;

            return (Boolean) get.invoke(SystemProperties, params);
        }
        catch (IllegalArgumentException iAE)
        {
            throw iAE;
        }
        catch (Exception e)
        {
        }

        return def;
    }

    public static void set(Context ctx, String key, String val) throws IllegalArgumentException
    {
        try
        {
            ClassLoader cl = ctx.getClassLoader();
            // Resolves the class with Class.forName rather than the Context's class loader that
            // the readers use.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");

            //Parameters Types
            Class<?>[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;
            Method set = SystemProperties.getMethod("set", paramTypes);

            //Parameters
            Object[] params = new Object[2];
            params[0] = key;
            params[1] = val;
            // Any failure other than a direct IllegalArgumentException is swallowed below, so the
            // caller gets no sign of whether the value was written.
            set.invoke(SystemProperties, params);
        }
        catch (IllegalArgumentException iAE)
        {
            throw iAE;
        }
        catch (Exception e)
        {
        }
    }
}
