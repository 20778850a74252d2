/*
 * The device key can come from the product name property, the version prefers a custom build
 * property, and the scanner type is read from a camera-type property.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.text.TextUtils;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;

class DeviceApiNautizX2 extends DeviceApi {

    DeviceApiNautizX2(Context context, Config config) {
        super(context, config);
    }

    public String getName() {
        return "Nautiz X2";
    }

    @SuppressWarnings("WeakerAccess")
    public String getDeviceKey() {
        if (getConfig().useSkuDeviceKey()) {
            // Lowercases the name and replaces spaces with underscores, so Some Name becomes
            // some_name.
            return SystemProperties.get(getContext(), "ro.product.name").toLowerCase().replace(" ", "_");
        }
        return "nautiz_x2";
    }

    @Override
    public String getCurrentVersion() {
        String version = SystemProperties.get(getContext(), "ro.custom.build.version");
        // An empty or missing custom version falls through to the display build id.
        if (!TextUtils.isEmpty(version)) {
            return version;
        }
        return SystemProperties.get(getContext(), "ro.build.display.id");
    }

    @Override
    @ScannerType
    public int getScannerType() {
        String camType = SystemProperties.get(getContext(), "ro.idata.camtype");
        // Only the exact string 3 means 2D. Any other value, including an empty property, reports
        // 1D, so this model never returns NONE.
        return "3".equals(camType) ? SCANNERTYPE_2D : SCANNERTYPE_1D;
    }
}
