/*
 * Prefers a unit serial from a SystemUtil helper and marks it for the regional product. The device
 * key can switch to a regional variant, and the firmware version comes from the display build id.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dortarix.developertools.deviceapi.helpers.SerialFixer;
import com.dortarix.developertools.deviceapi.helpers.SystemProperties;
import com.dortarix.developertools.deviceapi.helpers.SystemUtil;

class DeviceApiNautizX6 extends DeviceApi {

    DeviceApiNautizX6(Context context, Config config) {
        super(context, config);
    }

    public String getName() {
        return "Nautiz X6";
    }

    public String getDeviceKey() {
        if (getConfig().useSkuDeviceKey() && isEuSku()) {
            return "nautiz_x6_eu";
        }
        return "nautiz_x6";
    }

    /**
     * The same exact Build.PRODUCT check drives both the regional device key and the serial
     * suffix.
     */
    private boolean isEuSku() {
        return "NAUTIZ_X6_EEA".equals(Build.PRODUCT);
    }

    @Override
    public String getSerial() {
        String serial = getConfig().useUnitSerial("nautiz_x6") ? SystemUtil.getUnistrongSerial() : null;
        // The suffix is added only to a non-empty unit serial on the regional product, and only
        // when it is missing. For example, 12345 becomes 12345E, while 12345E stays unchanged.
        if (!TextUtils.isEmpty(serial) && isEuSku()) {
            if (!serial.endsWith("E")) {
                // EU units get an "E" suffix on the unit serial
                serial += "E";
            }
        }
        // If the result is empty, because the unit serial is off or the helper returned nothing,
        // the base getSerial is used, and that value never gets the suffix.
        serial = TextUtils.isEmpty(serial) ? super.getSerial() : serial;
        serial = SerialFixer.fix(getContext(), serial, getConfig());
        return serial;
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.build.display.id");
    }
}
