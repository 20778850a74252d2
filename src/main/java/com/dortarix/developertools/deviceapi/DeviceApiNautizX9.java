package com.dortarix.developertools.deviceapi;

import android.content.Context;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;

/**
 * Reports a fixed name and device key, and reads the firmware version from a vendor
 * software-version property. Serial and scanner type use the base behaviour.
 */
class DeviceApiNautizX9 extends DeviceApi {
    DeviceApiNautizX9(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return "Nautiz X9";
    }

    @Override
    public String getDeviceKey() {
        return "nautiz_x9";
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.amobile.software.version");
    }
}
