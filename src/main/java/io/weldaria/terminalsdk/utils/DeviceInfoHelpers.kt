/*
 * Builds one snapshot of an Android device's hardware, battery, memory, storage, network,
 * telephony, cell, Wi-Fi, screen and build details, and returns it as a DeviceInfo. getDeviceInfo
 * reads each source in turn: system services, the sticky battery broadcast, Build constants, and
 * files under /proc and /sys. Three private helpers supply CPU frequency, screen metrics and
 * uptime text. The object keeps no state, so every call reads fresh values. Most reads that can
 * fail for lack of a permission, file or service fall back to null, 0, "Unknown" or "Unavailable"
 * instead of throwing, and numbers are formatted with Locale.ENGLISH.
 */
package io.weldaria.terminalsdk.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.CellIdentityNr
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager
import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object DeviceInfoHelpers {

    /**
     * Runs on the calling thread and only reads system state. Only a failure outside the try
     * blocks, or a non-SecurityException from Build.getSerial, escapes to the caller.
     */
    internal fun getDeviceInfo(context: Context): DeviceInfo {

        // The empty MemoryInfo is filled in place by getMemoryInfo below. Its availMem, totalMem
        // and lowMemory are read only when DeviceInfo is built.
        val memoryInfo = ActivityManager.MemoryInfo()

        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).run {
            getMemoryInfo(memoryInfo)
        }

        // StatFs on the data directory gives the availableBytes and totalBytes that later become
        // free_storage and storage_size.
        val stat = StatFs(Environment.getDataDirectory().path)
        // Divisor of 1,073,741,824 bytes per GiB. For example, totalMem 4,294,967,296 formats as
        // "4.0 GiB".
        val bytesInGib = 1024.0 * 1024.0 * 1024.0

        // Passing a null receiver registers nothing. It only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, which may be null.
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        // Percentage is level divided by scale, for example 45 / 100 * 100 gives "45%".
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        // A missing intent or extra gives "Unknown".
        val batteryLevel = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val batteryScale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val batteryText = if (batteryLevel < 0 || batteryScale <= 0) "Unknown" else String.format(
            Locale.ENGLISH,
            "%.0f%%",
            batteryLevel /
                    batteryScale.toFloat() * 100
        )

        // The extra is in tenths of a degree Celsius, so 325 becomes 32.5. A missing extra gives 0
        // / 10 = 0.0, and a null intent gives -1.
        val batteryTemperature =
            batteryIntent
                ?.run { getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10F }
                ?: -1f

        // Only the AC, USB and wireless plug values count as charging. 0 (on battery), the -1
        // default and a null intent all give false.
        val isBatteryCharging =
            when (batteryIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
                BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_WIRELESS -> true
                else -> false
            }

        val displayMetrics = getScreenInfo(context)

        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // Wi-Fi is tested before cellular, so a network that reports both transports is labelled
        // "wifi". No active network gives null capabilities, which means "none" here and online =
        // false later.
        val connectionType = when {
            networkCapabilities == null -> "none"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "unknown"
        }


        // Wall-clock now minus time since boot, deep sleep included. Now 1,000,000 ms with 400,000
        // ms elapsed gives a boot time of 600,000 ms. It is later written as an ISO-8601 UTC
        // instant.
        val bootTimeMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()

        val locale = Locale.getDefault()

        // May be null. It is passed on unchanged as android_id.
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        // Only the first line is kept. An empty file gives "Unknown", and any read failure gives
        // "Unavailable".
        val kernelVersion: String = try {
            File("/proc/version").bufferedReader().use { it.readLine() ?: "Unknown" }
        } catch (e: Exception) {
            "Unavailable"
        }

        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        val operatorName = telephonyManager.simOperatorName
        val operatorCountry = telephonyManager.simCountryIso
        // Any phone type outside these four constants maps to "UNKNOWN".
        val telephonyDeviceType = when (telephonyManager.phoneType) {
            TelephonyManager.PHONE_TYPE_GSM -> "GSM"
            TelephonyManager.PHONE_TYPE_CDMA -> "CDMA"
            TelephonyManager.PHONE_TYPE_SIP -> "SIP"
            TelephonyManager.PHONE_TYPE_NONE -> "NONE"
            else -> "UNKNOWN"
        }

        // Any exception, such as a missing permission, turns into null instead of ending the whole
        // snapshot.
        val imei: String? = try {
            telephonyManager.imei
        } catch (e: Exception) {
            null
        }

        val simSerial: String? = try {
            telephonyManager.simSerialNumber
        } catch (e: Exception) {
            null
        }

        // --- Extended Cell Info Parsing ---
        val cellInfos = mutableListOf<CellInfo>()
        // cellInfos is declared before the try, so cells added before an exception are kept and a
        // failure partway leaves a partial list.
        try {
            val allCellInfo = telephonyManager.allCellInfo

            // Each cell is mapped by its concrete type. Unmatched types become null and are
            // skipped at the add below.
            for (cell in allCellInfo) {
                val infoItem = when {
                    cell is CellInfoLte -> {
                        val ci = cell.cellIdentity.ci
                        val tac = cell.cellIdentity.tac
                        val mnc = cell.cellIdentity.mncString // String
                        val mcc = cell.cellIdentity.mccString // String
                        // RSRP and RSRQ are available on CellSignalStrengthLte
                        val rsrp = cell.cellSignalStrength.rsrp
                        val rsrq = cell.cellSignalStrength.rsrq
                        // rssi is only read on API 29 and up; older devices get null in that slot.
                        val rssi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            cell.cellSignalStrength.rssi
                        } else {
                            null
                        }
                        val level = cell.cellSignalStrength.level

                        val signalStrength = CellSignal(
                            rsrp, rsrq, rssi, null, null, null,
                            null, null, null, level
                        )
                        // The int cell id is widened to Long, so every cell type shares the type
                        // that NR's 36-bit nci needs.
                        CellInfo(type = "LTE", cellId = ci.toLong(), tac = tac, mnc = mnc, mcc = mcc, signal = signalStrength)
                    }
                    cell is CellInfoGsm -> {
                        val cid = cell.cellIdentity.cid
                        val lac = cell.cellIdentity.lac
                        val mnc = cell.cellIdentity.mncString // String
                        val mcc = cell.cellIdentity.mccString // String
                        val asuLevel = cell.cellSignalStrength.asuLevel
                        // For GSM the dBm value goes into the same constructor slot that WCDMA
                        // fills with its dBm.
                        val rssi = cell.cellSignalStrength.dbm
                        val level = cell.cellSignalStrength.level
                        val bitErrorRate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            cell.cellSignalStrength.bitErrorRate
                        } else {
                            null
                        }


                        // Unlike the other branches, this call passes twelve arguments, adding
                        // asuLevel and bitErrorRate after level.
                        val signalStrength = CellSignal(
                            null, null, null, null, null, null,
                            rssi, null, null, level, asuLevel, bitErrorRate
                        )
                        CellInfo(type = "GSM", cellId = cid.toLong(), lac = lac, mnc = mnc, mcc = mcc, signal = signalStrength)
                    }
                     cell is CellInfoWcdma -> {
                         val cid = cell.cellIdentity.cid
                         val lac = cell.cellIdentity.lac
                         val mnc = cell.cellIdentity.mncString // String
                         val mcc = cell.cellIdentity.mccString // String
                         val signalStrengthWcdma = cell.cellSignalStrength
                         val asuLevel = signalStrengthWcdma.asuLevel
                         val dbm = signalStrengthWcdma.dbm
                         val level = signalStrengthWcdma.level
                          // ecNo is only read on API 30 and up; below that it stays null.
                          val ecNo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                              signalStrengthWcdma.ecNo
                          } else {
                              null
                          }



                         // dBm, ecNo and asuLevel fill the seventh to ninth slots, and the RSRP
                         // and NR slots stay null.
                         val signalStrength = CellSignal(
                             null, null, null, null, null, null,
                             dbm, ecNo, asuLevel, level
                         )
                         CellInfo(type = "WCDMA", cellId = cid.toLong(), lac = lac, mnc = mnc, mcc = mcc, signal = signalStrength)
                     }
                     // Android Q (API 29)
                     Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell is CellInfoNr -> {
                         val cellIdentity = cell.cellIdentity // Get the interface reference
                         // In the NR branch, the SDK check before the type test means CellInfoNr
                         // is only tested on API 29 and up. These safe casts turn a non-NR
                         // identity or signal into null fields instead of a ClassCastException.
                         val nrIdentity = cellIdentity as? CellIdentityNr // Cast it

                         val ss = cell.cellSignalStrength
                         val nrSignal = ss as? CellSignalStrengthNr

                         // nci is a 36-bit Long and is kept whole.
                         val nci_value = nrIdentity?.nci
                         val tac_value = nrIdentity?.tac
                         val mnc_value = nrIdentity?.mncString // use String? variable
                         val mcc_value = nrIdentity?.mccString // use String? variable
                         val ss_rsrp_value = nrSignal?.ssRsrp
                         val ss_rsrq_value = nrSignal?.ssRsrq
                         val ss_sinr_value = nrSignal?.ssSinr
                         // Without an NR signal the level falls back to 0, while the other signal
                         // values stay null.
                         val level_value = nrSignal?.level ?: 0



                         val signalStrength = CellSignal(
                             null, null, null, ss_rsrp_value, ss_rsrq_value, ss_sinr_value,
                             null, null, null, level_value
                         )

                         // nci is already a nullable Long, so it is passed without conversion and
                         // may be null.
                         CellInfo(type = "NR", cellId = nci_value, tac = tac_value, mnc = mnc_value, mcc = mcc_value, signal = signalStrength)
                     }
                    else -> null
                }
                // Only non-null mappings are added, so list order follows allCellInfo minus
                // skipped cells.
                infoItem?.let { cellInfos.add(it) }
            }
        } catch (e: Exception) {
            // Cell info might throw SecurityException or others
        }
        // --- End Extended Cell Info Parsing ---


        // --- Wi-Fi Info using WifiManager ---
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo // Deprecated
        // The platform wraps a UTF-8 SSID in quotes, which trim strips: "\"Office\"" becomes
        // "Office".
        val wifiSsid = wifiInfo.ssid?.trim('"')
        val wifiBssid = wifiInfo.bssid
        val wifiRssi = wifiInfo.rssi
        val macAddress: String? = try { wifiInfo.macAddress } catch(e: Exception) { null }
        // Extracting IP address: Finding first non-loopback IPv4 using Collections utility
        val ipAddress: String? = try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .flatMap { Collections.list(it.inetAddresses) }
                .firstOrNull { !it.isLoopbackAddress && !it.hostAddress.contains(':') }
                ?.hostAddress
        } catch (e: Exception) { null }


        val formattedUptime = getFormattedUptime()
        // Only SecurityException is caught here, so other failures propagate out of getDeviceInfo.
        val serial: String? = try {
            Build.getSerial()
        } catch (e: SecurityException) {
            null // Handle permission denied
        }
        val abis = Build.SUPPORTED_ABIS.toList()

        // brand and family both take Build.BRAND. model joins model and build ID, so "X1" with
        // "ABC1" gives "X1 (ABC1)". Any orientation other than portrait, including undefined,
        // reports "landscape". simulator is true when the fingerprint contains "generic" or the
        // product contains "sdk".
        return DeviceInfo(
            os_name = "android",
            os_version = Build.VERSION.RELEASE,
            brand = Build.BRAND,
            model = "${Build.MODEL} (${Build.ID})",
            archs = abis,
            battery_level = batteryText,
            battery_temperature = batteryTemperature,
            boot_time = Date(bootTimeMs).toInstant().toString(),
            charging = isBatteryCharging,
            connection_type = connectionType,
            family = Build.BRAND,
            free_memory = String.format(
                Locale.ENGLISH,
                "%.1f GiB",
                memoryInfo.availMem / bytesInGib
            ),
            free_storage = String.format(Locale.ENGLISH, "%.1f GiB",  stat.availableBytes / bytesInGib),
            android_id = androidId,
            language = locale.language,
            locale = locale.toString(),
            low_memory = memoryInfo.lowMemory,
            manufacturer = Build.MANUFACTURER,
            memory_size = String.format(Locale.ENGLISH, "%.1f GiB", (memoryInfo.totalMem / bytesInGib)),
            model_id = Build.ID,
            device = Build.DEVICE,
            online = networkCapabilities != null,
            orientation = if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) "portrait" else "landscape",
            processor_count = Runtime.getRuntime().availableProcessors(),
            processor_frequency_mhz = getCpuMaxFreqMHz(),
            screen_density = displayMetrics.density,
            screen_dpi = displayMetrics.densityDpi,
            screen_height_pixels = displayMetrics.heightPixels,
            screen_resolution = "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}",
            screen_width_pixels = displayMetrics.widthPixels,
            simulator = Build.FINGERPRINT.contains("generic") || Build.PRODUCT.contains("sdk"),
            storage_size = String.format(Locale.ENGLISH, "%.1f GiB", stat.totalBytes / bytesInGib),
            timezone = TimeZone.getDefault().id,
            api_level = Build.VERSION.SDK_INT,
            kernel_version = kernelVersion,
            build_fingerprint = Build.FINGERPRINT,
            board = Build.BOARD,
            bootloader = Build.BOOTLOADER,
            display = Build.DISPLAY,
            hardware = Build.HARDWARE,
            product = Build.PRODUCT,
            build_type = Build.TYPE,
            build_user = Build.USER,
            sim_operator_name = operatorName,
            sim_country = operatorCountry,
            phone_type = telephonyDeviceType,

            ssid = wifiSsid,
            bssid = wifiBssid,
            rssi = wifiRssi,
            ip_address = ipAddress,
            serial = serial,
            imei = imei,
            simSerialNumber = simSerial,
            wifiMacAddress = macAddress,
            cellInfo = CellInfoList(cellInfos),
            uptime = formattedUptime
        )
    }

    /**
     * Reads only cpu0's maximum frequency, which the file gives in kHz.
     */
    private fun getCpuMaxFreqMHz(): Int {
        return try {
            // An empty file gives 0. A missing file or non-numeric text throws and is caught as 0.
            val maxFreq = File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")
                .bufferedReader().use { it.readLine()?.toInt() ?: 0 }
            // Integer division truncates, so 2,841,600 kHz becomes 2841 MHz.
            maxFreq / 1000 // Convert kHz to MHz
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Returns a DisplayMetrics whose pixel size is the usable area on API 30 and up, or whatever
     * the default display reports below that.
     */
    private fun getScreenInfo(context: Context): DisplayMetrics {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // On API 30 and up, system-bar insets are taken ignoring visibility, so bars are
        // subtracted even while hidden. For example, bounds of 1080x2400 with insets of top 80 and
        // bottom 48 give a height of 2272.
        return  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            val insets = metrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            val bounds = metrics.bounds

            DisplayMetrics().apply {
                widthPixels = bounds.width() -  insets.left - insets.right
                heightPixels = bounds.height() -  insets.top - insets.bottom
                // The new DisplayMetrics starts without the device density, so density and
                // densityDpi are copied from the resources.
                density = context.resources.displayMetrics.density
                densityDpi = context.resources.displayMetrics.densityDpi
            }
        } else {
            // getMetrics fills this same instance in place, which apply then returns.
            DisplayMetrics().apply {
                val display = windowManager.defaultDisplay
                display.getMetrics(this)
            }
        }
    }

    private fun getFormattedUptime(): String {
        // Whole seconds since boot, truncated, with deep sleep included.
        val seconds = SystemClock.elapsedRealtime() / 1000
        // Formats as MM:SS, or H:MM:SS once an hour is reached; 3725 seconds gives "1:02:05". The
        // digits may be localized, which the replacements below handle.
        val uptimeText = DateUtils.formatElapsedTime(seconds)

        // Normalize Arabic-Indic digits to ASCII digits
        return uptimeText
            .replace('\u0660', '0') // Arabic zero
            .replace('\u0661', '1')
            .replace('\u0662', '2')
            .replace('\u0663', '3')
            .replace('\u0664', '4')
            .replace('\u0665', '5')
            .replace('\u0666', '6')
            .replace('\u0667', '7')
            .replace('\u0668', '8')
            .replace('\u0669', '9')
    }
}
