package com.dortarix.developertools.deviceapi;

import android.content.Context;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;

/**
 * Reports a fixed name and device key, and reads the firmware version from a vendor
 * software-version property. Serial and scanner type use the base behaviour.
 */
class DeviceApiNautizX9P extends DeviceApi {
    DeviceApiNautizX9P(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return "Nautiz X9P";
    }

    @Override
    public String getDeviceKey() {
        return "nautiz_x9p";
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.amobile.software.version");
    }
}
