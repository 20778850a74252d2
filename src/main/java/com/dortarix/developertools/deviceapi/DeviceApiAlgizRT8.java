/*
 * Prefers a unit serial from a SystemUtil helper and can switch to a regional device key. The
 * firmware version comes from the display build id.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dortarix.developertools.deviceapi.helpers.SerialFixer;
import com.dortarix.developertools.deviceapi.helpers.SystemProperties;
import com.dortarix.developertools.deviceapi.helpers.SystemUtil;

class DeviceApiAlgizRT8 extends DeviceApi {

    DeviceApiAlgizRT8(Context context, Config config) {
        super(context, config);
    }

    public String getName() {
        return "Algiz RT8";
    }

    public String getDeviceKey() {
        // The regional key is used only when the config flag is set and Build.PRODUCT matches
        // exactly; otherwise the plain key is returned.
        if (getConfig().useSkuDeviceKey() && "ALGIZ_RT8_EEA".equals(Build.PRODUCT)) {
            return "algiz_rt8_eu";
        }
        return "algiz_rt8";
    }

    @Override
    public String getSerial() {
        String serial = getConfig().useUnitSerial("algiz_rt8") ? SystemUtil.getUnistrongSerial() : null;
        // If the unit serial is disabled, or the helper returns null or an empty string, the base
        // getSerial supplies the value before SerialFixer runs.
        serial = TextUtils.isEmpty(serial) ? super.getSerial() : serial;
        serial = SerialFixer.fix(getContext(), serial, getConfig());
        return serial;
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.build.display.id");
    }
}
