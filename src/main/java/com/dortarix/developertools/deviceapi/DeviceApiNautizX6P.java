/*
 * Returns a fixed name and key, reads the firmware version from the display build id, and prefers
 * a unit serial from a SystemUtil helper when the config enables it for this key.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.text.TextUtils;

import com.dortarix.developertools.deviceapi.helpers.SerialFixer;
import com.dortarix.developertools.deviceapi.helpers.SystemProperties;
import com.dortarix.developertools.deviceapi.helpers.SystemUtil;

class DeviceApiNautizX6P extends DeviceApi {
    DeviceApiNautizX6P(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return "Nautiz X6P";
    }

    @Override
    public String getDeviceKey() {
        return "nautiz_x6p";
    }

    @Override
    public String getSerial() {
        // A disabled option gives null here, which the empty check on the next line routes to the
        // base lookup.
        String serial = getConfig().useUnitSerial("nautiz_x6p") ? SystemUtil.getUnistrongSerial() : null;
        // Both null and empty count as missing, so the base getSerial runs in either case; the
        // chosen value then goes through SerialFixer.
        serial = TextUtils.isEmpty(serial) ? super.getSerial() : serial;
        serial = SerialFixer.fix(getContext(), serial, getConfig());
        return serial;
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.build.display.id");
    }
}
