package com.dortarix.developertools.deviceapi;

import android.content.Context;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;

/**
 * Generic implementation for devices without a specific DeviceApi.
 * Name, device key and version are read from the system properties.
 */
class DeviceApiFallback extends DeviceApi {

    DeviceApiFallback(Context context, Config config) {
        super(context, config);
    }

    public String getName() {
        return SystemProperties.get(getContext(), "ro.product.model");
    }

    public String getDeviceKey() {
        // Lowercased with spaces turned to underscores, so "My Model" becomes "my_model". The
        // serial and scanner type come from the base class.
        return SystemProperties.get(getContext(), "ro.product.name").toLowerCase().replace(" ", "_");
    }

    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.build.display.id");
    }
}
