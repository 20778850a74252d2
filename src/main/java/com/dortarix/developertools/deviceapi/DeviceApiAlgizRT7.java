/*
 * Returns a fixed name and key, reads the firmware version from the ro.build.update property, and
 * can take the serial from a unit-serial system property.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;

import com.dortarix.developertools.deviceapi.helpers.SerialFixer;
import com.dortarix.developertools.deviceapi.helpers.SystemProperties;

class DeviceApiAlgizRT7 extends DeviceApi {
    DeviceApiAlgizRT7(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return "Algiz RT7";
    }

    @Override
    public String getDeviceKey() {
        return "algiz_rt7";
    }

    @Override
    public String getSerial() {
        // Reads the unit-serial property when the config lists this key or the wildcard; otherwise
        // the base lookup runs. In both cases the result then goes through SerialFixer here.
        String serial = getConfig().useUnitSerial("algiz_rt7") ? SystemProperties.get(getContext(), "ro.device.unitserialno") : super.getSerial();
        serial = SerialFixer.fix(getContext(), serial, getConfig());
        return serial;
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.build.update");
    }
}
