/*
 * Picks a device-specific implementation from Build.MODEL and defines the shared contract for
 * name, device key, firmware version, serial and scanner type. Callers go through the static get
 * methods, which pass the Context and a Config to the chosen subclass. The base class only stores
 * these two and serves them back through getContext and getConfig. Config is a chainable options
 * object whose flags steer the serial lookup, the device-key choice and whether non-handheld
 * hardware gets the generic fallback. Subclasses override getSerial, getDeviceKey or
 * getScannerType where a model reads its data differently.
 */
package com.dortarix.developertools.deviceapi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.dortarix.developertools.deviceapi.helpers.SerialFixer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public abstract class DeviceApi {

    /**
     * Values returned by getScannerType. UNKNOWN is distinct from NONE, so hasScanner reports true
     * for it.
     */
    public static final int SCANNERTYPE_UNKNOWN = -1;
    public static final int SCANNERTYPE_NONE = 0;
    public static final int SCANNERTYPE_1D = 1;
    public static final int SCANNERTYPE_2D = 2;

    @IntDef({SCANNERTYPE_UNKNOWN, SCANNERTYPE_NONE, SCANNERTYPE_1D, SCANNERTYPE_2D})
    @Retention(RetentionPolicy.CLASS)
    public @interface ScannerType {
    }

    /**
     * @param context The context
     * @return Returns a DeviceApi instance for the current handheld device type, a generic instance for
     * other handheld devices, or null if the current device is not supported (with an error in the log output).
     */
    @Nullable
    public static DeviceApi get(Context context) {
        // Uses Config.DEFAULT, whose allowNonHandheld is false, so this returns null on
        // non-handheld hardware unless DEFAULT has been changed.
        return get(context, Config.DEFAULT);
    }

    /**
     * @param context The context
     * @param config  The config to use
     * @return Returns a DeviceApi instance for the current handheld device type, a generic instance for
     * other handheld devices or, if the config allows it, for non-handheld devices.
     * Null is returned if the current device is not supported (with an error in the log output).
     */
    @SuppressWarnings({"WeakerAccess"})
    @Nullable
    public static DeviceApi get(Context context, Config config) {
        // Build.MODEL is matched exactly and case-sensitively, so each spelling a model reports
        // needs its own case; one model has two spellings here.
        switch (Build.MODEL) {
            case "ALGIZ_RT8":
                return new DeviceApiAlgizRT8(context, config);
            case "ALGIZ_RT10":
                return new DeviceApiAlgizRT10(context, config);
            case "Nautiz X2":
            case "NAUTIZ_X2":
                return new DeviceApiNautizX2(context, config);
            case "Algiz RT7":
                return new DeviceApiAlgizRT7(context, config);
            case "Nautiz_X9":
                return new DeviceApiNautizX9(context, config);
            case "Nautiz X9P":
                return new DeviceApiNautizX9P(context, config);
            case "NAUTIZ_X6":
                return new DeviceApiNautizX6(context, config);
            case "Nautiz X81":
                return new DeviceApiNautizX81(context, config);
            case "Nautiz X41":
                return new DeviceApiNautizX41(context, config);
            case "NAUTIZ_X6P":
                return new DeviceApiNautizX6P(context, config);
            default:
                // An unknown model is always logged as an error, even when a fallback is returned
                // afterwards.
                Log.e("DeviceApi", Build.MODEL + "/" + Build.DEVICE + " is not supported!");
                // The comparison ignores letter case, so a manufacturer or brand of Handheld takes
                // the fallback whatever the config says. Otherwise allowNonHandheld decides
                // between the fallback and null.
                if ("handheld".equals(Build.MANUFACTURER.toLowerCase()) || "handheld".equals(Build.BRAND.toLowerCase())) {
                    Log.w("DeviceApi", "Using FallbackDevice for generic handheld device (MANUFACTURER = " + Build.MANUFACTURER + ", BRAND = " + Build.BRAND + ")");
                    return new DeviceApiFallback(context, config);
                } else if (config.allowNonHandheld()) {
                    Log.w("DeviceApi", "Unsupported hardware with MANUFACTURER = " + Build.MANUFACTURER + " and BRAND = " + Build.BRAND);
                    return new DeviceApiFallback(context, config);
                } else {
                    Log.e("DeviceApi", "Unsupported hardware with MANUFACTURER = " + Build.MANUFACTURER + " and BRAND = " + Build.BRAND);
                    return null;
                }
        }
    }

    /**
     * Mirrors the model list and the manufacturer/brand test in get, but has no allowNonHandheld
     * branch. Both model lists must be changed together, or get and this method will disagree
     * about a model.
     */
    public static boolean isHandheldDevice() {
        switch (Build.MODEL) {
            case "ALGIZ_RT8":
            case "ALGIZ_RT10":
            case "Nautiz X2":
            case "NAUTIZ_X2":
            case "Algiz RT7":
            case "Nautiz_X9":
            case "Nautiz X9P":
            case "NAUTIZ_X6":
            case "Nautiz X81":
            case "Nautiz X41":
            case "NAUTIZ_X6P":
                return true;
            default:
                return "handheld".equals(Build.MANUFACTURER.toLowerCase()) || "handheld".equals(Build.BRAND.toLowerCase());
        }
    }

    /**
     * Set once in the constructor and never reassigned in the shown code. Subclasses reach them
     * only through the getters.
     */
    private Context context;
    private Config config;

    /**
     * The constructor is package-private, so subclassing and direct construction are confined to
     * this package.
     */
    DeviceApi(Context context, Config config) {
        this.context = context;
        this.config = config;
    }

    protected Context getContext() {
        return context;
    }

    protected Config getConfig() {
        return config;
    }

    /**
     * Returns the device serial, or the IMEI if the config asks for it (Android 8 and later).
     * If Build.SERIAL is unknown and READ_PHONE_STATE is granted, Build.getSerial() is tried.
     * The result is passed through {@link SerialFixer} with the current config.
     *
     * @return Returns the serial of the current device.
     */
    public String getSerial() {

        String serial;
        // The IMEI path is taken only when the config asks for it and the API level is O (26) or
        // higher, where TelephonyManager.getImei exists. If the app lacks phone-state permission,
        // a SecurityException falls back to Build.SERIAL, and this path never tries
        // Build.getSerial.
        if (getConfig().useImeiAsSerial() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                //noinspection ConstantConditions
                serial = telephonyManager.getImei();
            } catch (SecurityException e) {
                serial = Build.SERIAL;
            }
        } else {
            serial = Build.SERIAL;
            // Build.getSerial is tried only when Build.SERIAL is the literal unknown, the API
            // level is O or higher, and READ_PHONE_STATE is granted. A SecurityException leaves
            // serial as unknown.
            if ("unknown".equals(serial) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    serial = Build.getSerial();
                } catch (SecurityException ignored) {
                }
            }
        }
        // Every branch above ends here, so SerialFixer receives whatever value was found,
        // including unknown, together with the config.
        serial = SerialFixer.fix(getContext(), serial, getConfig());
        return serial;
    }

    /**
     * Each subclass supplies these. Some subclasses switch getDeviceKey to a regional variant when
     * useSkuDeviceKey is set.
     */
    public abstract String getDeviceKey();

    public abstract String getName();

    public abstract String getCurrentVersion();

    /**
     * True for every type except NONE. With the base getScannerType this is false; a subclass that
     * returns UNKNOWN makes it true.
     */
    public boolean hasScanner() {
        return getScannerType() != SCANNERTYPE_NONE;
    }

    /**
     * The base default is no scanner. Subclasses that read the hardware override it.
     */
    @SuppressWarnings("WeakerAccess")
    @ScannerType
    public int getScannerType() {
        return SCANNERTYPE_NONE;
    }

    /**
     * The library's own fixed version string, separate from the device firmware version reported
     * by getCurrentVersion.
     */
    public static String getVersion() {
        return "0.11.0";
    }

    /**
     * Each setter changes this instance and returns it, so calls chain. DEFAULT is one shared
     * mutable instance, so changing it affects every later get(context).
     */
    public static class Config {
        /**
         * Turns on the unit serial for all models through the wildcard key and leaves every other
         * option off.
         */
        public static Config DEFAULT = new Config()
                .useUnitSerial(true)
                .useSkuDeviceKey(false)
                .allowNonHandheld(false)
                .createRandomSerial(false)
                .useAndroidIdAsSerial(false)
                .useImeiAsSerial(false);

        /**
         * Keys of models that should use the unit serial; the entry * stands for all models.
         * Because this is a list, adding a key twice stores it twice, and removing it once leaves
         * one copy.
         */
        private List<String> useUnitSerial = new ArrayList<>();
        private boolean useSkuDeviceKey = false;
        private boolean allowNonHandheld = false;
        private boolean createRandomSerial = false;
        private boolean useAndroidIdAsSerial = false;
        private boolean useImeiAsSerial = false;

        /**
         * Only the wildcard counts here, so a config with per-model entries alone returns false.
         */
        public boolean useUnitSerial() {
            return useUnitSerial.contains("*");
        }

        /**
         * True when the wildcard or this exact key is present. For example, new
         * Config().useUnitSerial("a", true) makes this true for a and false for any other key.
         */
        public boolean useUnitSerial(String model) {
            return useUnitSerial.contains("*") || useUnitSerial.contains(model);
        }

        public Config useUnitSerial(boolean useUnitSerial) {
            return useUnitSerial("*", useUnitSerial);
        }

        /**
         * Removing a key that was never added does nothing. Disabling a single model cannot
         * override the wildcard, because the wildcard check in useUnitSerial(String) still
         * matches.
         */
        public Config useUnitSerial(String model, boolean useUnitSerial) {
            if (useUnitSerial) {
                this.useUnitSerial.add(model);
            } else {
                this.useUnitSerial.remove(model);
            }
            return this;
        }

        public boolean useSkuDeviceKey() {
            return this.useSkuDeviceKey;
        }

        public Config useSkuDeviceKey(boolean useSkuDeviceKey) {
            this.useSkuDeviceKey = useSkuDeviceKey;
            return this;
        }

        public boolean allowNonHandheld() {
            return this.allowNonHandheld;
        }

        public Config allowNonHandheld(boolean allowNonHandheld) {
            this.allowNonHandheld = allowNonHandheld;
            return this;
        }

        public boolean createRandomSerial() {
            return this.createRandomSerial;
        }

        public Config createRandomSerial(boolean createRandomSerial) {
            this.createRandomSerial = createRandomSerial;
            return this;
        }

        public boolean useAndroidIdAsSerial() {
            return useAndroidIdAsSerial;
        }

        public Config useAndroidIdAsSerial(boolean useAndroidIdAsSerial) {
            this.useAndroidIdAsSerial = useAndroidIdAsSerial;
            return this;
        }

        public boolean useImeiAsSerial() {
            return useImeiAsSerial;
        }

        public Config useImeiAsSerial(boolean useImeiAsSerial) {
            this.useImeiAsSerial = useImeiAsSerial;
            return this;
        }

        @Override
        public String toString() {
            // Prints the raw key list, so the wildcard appears as * in the output.
            return "Config{" +
                    "useUnitSerial=" + useUnitSerial +
                    ", useSkuDeviceKey=" + useSkuDeviceKey +
                    ", allowNonHandheld=" + allowNonHandheld +
                    ", createRandomSerial=" + createRandomSerial +
                    ", useAndroidIdAsSerial=" + useAndroidIdAsSerial +
                    ", useImeiAsSerial=" + useImeiAsSerial +
                    '}';
        }
    }
}
