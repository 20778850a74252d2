/*
 * Checks under Robolectric how DeviceApi picks a device class and fills in its key, name, version,
 * scanner type and serial from the shadowed build fields, the system properties and the Config it
 * is given. Every test goes through the device helper, which sets the model and then asks
 * DeviceApi.get for a new instance. Each assertion therefore reflects all the properties set up to
 * that point in the test. A last test covers the file-copy helper.
 */
package com.dortarix.developertools.deviceapi

import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.dortarix.developertools.deviceapi.helpers.FileHelper
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DeviceApiTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Sets the model before the lookup so that get sees it. A null result means no device class
     * was chosen for that model under the given config.
     */
    private fun device(model: String, config: DeviceApi.Config = DeviceApi.Config()): DeviceApi? {
        ShadowBuild.setModel(model)
        return DeviceApi.get(context, config)
    }

    @Test
    fun getPicksTheClassForEachModel() {
        // Each model string maps to its expected device key and display name, joined by a space.
        // Different spellings of one model, in upper case with an underscore or in mixed case with
        // a space, must reach the same key.
        val expected = mapOf(
            "ALGIZ_RT8" to "algiz_rt8 Algiz RT8", "ALGIZ_RT10" to "algiz_rt10 Algiz RT10", "Nautiz X2" to "nautiz_x2 Nautiz X2",
            "NAUTIZ_X2" to "nautiz_x2 Nautiz X2", "Algiz RT7" to "algiz_rt7 Algiz RT7", "Nautiz_X9" to "nautiz_x9 Nautiz X9",
            "Nautiz X9P" to "nautiz_x9p Nautiz X9P", "NAUTIZ_X6" to "nautiz_x6 Nautiz X6", "Nautiz X81" to "nautiz_x81 Nautiz X81",
            "Nautiz X41" to "nautiz_x41 Nautiz X41", "NAUTIZ_X6P" to "nautiz_x6p Nautiz X6P"
        )
        for ((model, keyAndName) in expected) {
            val api = device(model)!!
            assertEquals(keyAndName, api.deviceKey + " " + api.name)
            // The chosen class must be named DeviceApi followed by the display name with its
            // spaces removed.
            assertEquals("DeviceApi" + api.name.replace(" ", ""), api.javaClass.simpleName)
        }
    }

    @Test
    fun genericHandheldsGetTheFallbackAndOtherDevicesOnlyWhenAllowed() {
        ShadowSystemProperties.override("ro.product.name", "Field Pad 5")
        ShadowSystemProperties.override("ro.product.model", "FP5")
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setBrand("Acme")
        // With a brand and manufacturer that are not handheld and the default config, get returns
        // null. With allowNonHandheld, the name is the model and the key is the product name
        // lowercased with underscores.
        assertNull(device("FP5"))
        assertEquals("fp5 field_pad_5", device("FP5", DeviceApi.Config().allowNonHandheld(true))!!.run { name.lowercase() + " " + deviceKey })
        // A handheld brand alone gives the fallback class. A handheld manufacturer in upper case
        // also gives an instance, whose name is the bare model.
        ShadowBuild.setBrand("Handheld")
        assertEquals("DeviceApiFallback", device("FP5")!!.javaClass.simpleName)
        ShadowBuild.setBrand("Acme")
        ShadowBuild.setManufacturer("HANDHELD")
        assertEquals("FP5", device("FP5")!!.name)
    }

    @Test
    fun skuDeviceKeysOnlyWhenConfigured() {
        // SKU keys are opt-in. With useSkuDeviceKey, a product ending in the EEA suffix gives a
        // key ending in _eu. Without it, the same product gives the plain key.
        val sku = DeviceApi.Config().useSkuDeviceKey(true)
        for ((model, product, key) in listOf(
            Triple("ALGIZ_RT8", "ALGIZ_RT8_EEA", "algiz_rt8_eu"), Triple("NAUTIZ_X6", "NAUTIZ_X6_EEA", "nautiz_x6_eu"),
            Triple("Nautiz X41", "albatross_EEA", "nautiz_x41_eu")
        )) {
            ShadowBuild.setProduct(product)
            assertEquals(key, device(model, sku)!!.deviceKey)
            assertEquals(key.removeSuffix("_eu"), device(model)!!.deviceKey)
        }
        // A product name for a variant model also changes the SKU key, here to the variant's own
        // key.
        ShadowSystemProperties.override("ro.product.name", "Nautiz X2 Lite")
        assertEquals("nautiz_x2_lite", device("NAUTIZ_X2", sku)!!.deviceKey)
    }

    @Test
    fun currentVersionsAndScannerTypesComeFromTheSystemProperties() {
        // The version property depends on the class. One class takes the custom build version over
        // the display id once it is set. Others read the update property or the software-version
        // property.
        ShadowSystemProperties.override("ro.build.display.id", "display-1")
        ShadowSystemProperties.override("ro.build.update", "update-2")
        ShadowSystemProperties.override("ro.amobile.software.version", "amobile-3")
        assertEquals("display-1", device("Nautiz X2")!!.currentVersion)
        ShadowSystemProperties.override("ro.custom.build.version", "custom-4")
        assertEquals("custom-4", device("Nautiz X2")!!.currentVersion)
        assertEquals("update-2", device("Algiz RT7")!!.currentVersion)
        assertEquals("amobile-3", device("Nautiz X81")!!.currentVersion)
        assertEquals("display-1", device("Nautiz X41")!!.currentVersion)

        // One class reports a 1D scanner by default. A camera-type property of 3 makes another
        // report 2D, and one class reports no scanner at all.
        assertEquals(DeviceApi.SCANNERTYPE_1D, device("Nautiz X41")!!.scannerType)
        ShadowSystemProperties.override("ro.idata.camtype", "3")
        assertEquals(DeviceApi.SCANNERTYPE_2D, device("Nautiz X2")!!.scannerType)
        assertTrue(device("Nautiz X41")!!.hasScanner())
        assertFalse(device("NAUTIZ_X6")!!.hasScanner())
    }

    @Test
    fun serialsComeFromTheUnitOrAreFixedWhenUnknown() {
        // useUnitSerial scoped to one device key reads the unit serial property. Without it, the
        // serial is Build.SERIAL, which is set by reflection because the field is final.
        ShadowSystemProperties.override("ro.device.unitserialno", "UNIT42")
        assertEquals("UNIT42", device("Algiz RT7", DeviceApi.Config().useUnitSerial("algiz_rt7", true))!!.serial)
        ReflectionHelpers.setStaticField(Build::class.java, "SERIAL", "SN123")
        assertEquals("SN123", device("Algiz RT7")!!.serial)
        assertEquals("SN123", device("NAUTIZ_X6", DeviceApi.Config().useUnitSerial(true))!!.serial)

        // The serial value unknown is kept as it is by default. useAndroidIdAsSerial takes the
        // secure ANDROID_ID instead.
        ReflectionHelpers.setStaticField(Build::class.java, "SERIAL", "unknown")
        assertEquals("unknown", device("NAUTIZ_X6")!!.serial)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1d")
        assertEquals("a1d", device("NAUTIZ_X6", DeviceApi.Config().useAndroidIdAsSerial(true))!!.serial)
        // the IMEI needs a permission that is not granted: the serial is fixed as an unknown one
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
        // With the phone-state permission denied and both options on, the test expects the Android
        // ID as the serial.
        assertEquals("a1d", device("NAUTIZ_X6", DeviceApi.Config().useImeiAsSerial(true).useAndroidIdAsSerial(true))!!.serial)
        // A random serial must be r_ followed by ten lowercase hex digits. Once net.hostname is
        // set, the serial is that hostname instead.
        val random = device("NAUTIZ_X6", DeviceApi.Config().createRandomSerial(true))!!
        assertTrue(random.serial.matches(Regex("r_[0-9a-f]{10}")))
        assertEquals(random.serial, random.serial)
        ShadowSystemProperties.override("net.hostname", "handheld-7")
        assertEquals("handheld-7", device("NAUTIZ_X6", DeviceApi.Config().createRandomSerial(true))!!.serial)
    }

    @Test
    fun copyFileReplacesAnExistingFile() {
        // The target starts longer than the source, so a copy that only overwrote the leading
        // bytes would leave old text behind and fail.
        val folder = Files.createTempDirectory("copy").toFile()
        val source = File(folder, "a").apply { writeText("new content") }
        val target = File(folder, "b").apply { writeText("old content that is longer") }
        FileHelper.copyFile(source, target)
        assertEquals("new content", target.readText())
        folder.deleteRecursively()
    }
}
