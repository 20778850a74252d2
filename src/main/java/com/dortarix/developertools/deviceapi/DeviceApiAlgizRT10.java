/*
 * Returns a fixed name and key for one model, reads the firmware version from the display build id
 * property, and takes the serial straight from a SystemUtil helper.
 */
package com.dortarix.developertools.deviceapi;

import android.content.Context;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;
import com.dortarix.developertools.deviceapi.helpers.SystemUtil;

class DeviceApiAlgizRT10 extends DeviceApi {

    DeviceApiAlgizRT10(Context context, Config config) {
        super(context, config);
    }

    public String getName() {
        return "Algiz RT10";
    }

    public String getDeviceKey() {
        return "algiz_rt10";
    }

    /**
     * Neither the config nor SerialFixer is used here, so the unit-serial and IMEI options change
     * nothing for this model.
     */
    @Override
    public String getSerial() {
        return SystemUtil.getZoomsmartSerial();
    }

    @Override
    public String getCurrentVersion() {
        return SystemProperties.get(getContext(), "ro.build.display.id");
    }
}
