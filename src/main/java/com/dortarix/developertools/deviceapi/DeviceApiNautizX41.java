/*
 * Returns a fixed name, a device key with a regional variant, and a version property chosen by API
 * level. The scanner type comes from a camera-type property.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.os.Build;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;

class DeviceApiNautizX41 extends DeviceApi {

    DeviceApiNautizX41(Context context, Config config) {
        super(context, config);
    }

    @Override
    public String getName() {
        return "Nautiz X41";
    }

    @Override
    public String getDeviceKey() {
        // The regional key needs both the config flag and an exact Build.PRODUCT match; either one
        // alone gives the plain key.
        if (getConfig().useSkuDeviceKey() && isEuSku()) {
            return "nautiz_x41_eu";
        }
        return "nautiz_x41";
    }

    private boolean isEuSku() {
        return "albatross_EEA".equals(Build.PRODUCT);
    }

    @Override
    public String getCurrentVersion() {
        // API 30 (R) and later read the display build id, while older builds read a build-number
        // property.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return SystemProperties.get(getContext(), "ro.build.display.id");
        } else {
            return SystemProperties.get(getContext(), "ro.bdmisc.build_number");
        }
    }

    @Override
    @ScannerType
    public int getScannerType() {
        String camType = SystemProperties.get(getContext(), "ro.idata.camtype");
        // Only the string 3 gives 2D. Anything else, including an empty value, gives 1D, so
        // hasScanner is always true for this model.
        return "3".equals(camType) ? SCANNERTYPE_2D : SCANNERTYPE_1D;
    }
}
