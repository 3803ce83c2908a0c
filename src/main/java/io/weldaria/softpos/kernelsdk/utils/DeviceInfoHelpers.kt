/*
 * Gathers a wide snapshot of the running device and returns it as one DeviceInfo value: memory,
 * storage, battery, display, connectivity, telephony, cell towers, Wi-Fi, build properties and
 * uptime. getDeviceInfo is the single entry point; it reads each source in turn and calls
 * readCpuMaxFreqMhz, getDisplayMetrics2 and getUptimeText for the values that need more work.
 * Service names, intent keys, file paths, labels and format patterns are built at run time by
 * decodeString, which runs positions of charTable through WordTransform and Cipher with the shared
 * seed. Several permission-dependent reads are wrapped so that a failure yields null, zero or a
 * decoded fallback instead of aborting the whole snapshot.
 */
package io.weldaria.softpos.kernelsdk.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Insets
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Process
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
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ExpandableListView
import io.weldaria.softpos.kernelsdk.WordTransform
import io.weldaria.spin.rand.Cipher
import java.io.File
import java.net.NetworkInterface
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DeviceInfoHelpers {

    /**
     * Source characters for decodeString; a call reads positions start through start + length - 1,
     * so every start and length pair passed in must stay within this array's size.
     */
    private val charTable = charArrayOf()

    /**
     * Fixed key handed to Cipher.decrypt for every character that decodeString produces; changing
     * it changes every decoded string at once.
     */
    private val seed = -6042193415787444769L

    /**
     * Reads everything in one pass: memory, storage and battery first, then display and
     * connectivity, telephony and cells, Wi-Fi and host addresses, and finally builds DeviceInfo
     * positionally. The Context must be able to register receivers and reach system services, and
     * the identifier reads depend on what the app has been granted.
     */
    @JvmStatic
    fun getDeviceInfo(context: Context): DeviceInfo {
        // Used only for availableProcessors when DeviceInfo is built.
        val rt = Runtime.getRuntime()
        // getMemoryInfo fills the freshly created MemoryInfo in place, so the value kept here
        // already holds availMem, totalMem and lowMemory for the final call.
        val memInfo = ActivityManager.MemoryInfo().also {
            (context.getSystemService(decodeString(Drawable.resolveOpacity(0, 0), (Color.blue(0) + 60769).toChar(), Process.getElapsedCpuTime().compareTo(0L) + 7).intern()) as ActivityManager).getMemoryInfo(it)
        }

        // Statistics for the data directory; availableBytes and totalBytes are later divided by
        // 1.073741824E9 (2^30), so 32,212,254,720 bytes becomes 30.0.
        val statFs = StatFs(Environment.getDataDirectory().path)

        // Registering with a null receiver subscribes to nothing and just returns the last sticky
        // broadcast matching the decoded action, or null when none exists, which is why every
        // extra read below goes through a safe call.
        val batteryStatus: Intent? =
            context.registerReceiver(
                null, IntentFilter(decodeString(ExpandableListView.getPackedPositionType(0L) + 8, ((ViewConfiguration.getScrollDefaultDelay() shr 16) + 10847).toChar(), ImageFormat.getBitsPerPixel(0) + 38).intern())
            )

        // Falls back to -1 both when there is no intent and when the extra is missing.
        val level = batteryStatus?.getIntExtra(decodeString(View.MeasureSpec.getMode(0) + 45, (View.resolveSize(0, 0) + 8732).toChar(), 5 - KeyEvent.keyCodeFromString("")).intern(), -1) ?: -1

        val scale = batteryStatus?.getIntExtra(decodeString(Gravity.getAbsoluteGravity(0, 0) + 50, (-1 - TextUtils.indexOf("", '0')).toChar(), 5 - View.combineMeasuredStates(0, 0)).intern(), -1) ?: -1
        // The divisor is converted to float first, so integer truncation does not apply: level 45
        // with scale 50 gives 90.0.
        val batteryLevel = level / scale.toFloat() * 100.0f

        // Raw value is divided by 10, so 315 becomes 31.5; a missing intent yields -1.0f, while an
        // intent without the extra yields 0.0f.
        val temperature = batteryStatus?.getIntExtra(decodeString(Drawable.resolveOpacity(0, 0) + 55, View.resolveSize(0, 0).toChar(), SystemClock.elapsedRealtime().compareTo(0L) + 10).intern(), 0)
            ?.div(10.0f) ?: -1.0f

        // Kept nullable so that a missing intent stays distinguishable from the -1 default.
        val healthStatus: Int? = batteryStatus?.getIntExtra(decodeString(66 - (ViewConfiguration.getScrollBarSize() shr 8), (TextUtils.getCapsMode("", 0, 0) + 15282).toChar(), 7 - Color.blue(0)).intern(), -1)

        // True only when the extra equals 1, 2 or 4; a null intent or the -1 default gives false.
        val isHealthy = healthStatus == 1 ||
                healthStatus == 2 ||
                healthStatus == 4

        // Window-based on newer platforms, so the size excludes system bars there (see
        // getDisplayMetrics2).
        val metrics = getDisplayMetrics2(context)

        // The decoded service name must resolve to a ConnectivityManager, or the cast throws and
        // getDeviceInfo fails.
        val connMgr = context.getSystemService(decodeString(73 - (ViewConfiguration.getMaximumFlingVelocity() shr 16), (KeyEvent.getDeadChar(0, 0) + 63302).toChar(), 11 - ExpandableListView.getPackedPositionForChild(0, 0).compareTo(0L)).intern()) as ConnectivityManager
        // capabilities is null when there is no active network; that null also becomes the
        // connected flag passed to DeviceInfo.
        val capabilities = connMgr.getNetworkCapabilities(connMgr.activeNetwork)
        // Branch order matters: a network reporting both Wi-Fi and cellular transports gets the
        // Wi-Fi label, and any other transport falls to the last label.
        val networkType = when {
            capabilities == null -> decodeString(Color.red(0) + 85, Color.red(0).toChar(), (ViewConfiguration.getJumpTapTimeout() shr 16) + 4).intern()
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> decodeString(View.getDefaultSize(0, 0) + 89, ((ViewConfiguration.getLongPressTimeout() shr 16) + 42128).toChar(), (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 4).intern()
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> decodeString(View.MeasureSpec.getMode(0) + 93, (TextUtils.indexOf("", "", 0) + 54905).toChar(), (KeyEvent.getMaxKeyCode() shr 16) + 8).intern()
            else -> decodeString(101 - (ViewConfiguration.getTouchSlop() shr 8), TextUtils.getTrimmedLength("").toChar(), TextUtils.indexOf("", '0') + 8).intern()
        }

        // Wall-clock time minus time since boot gives the boot moment in epoch milliseconds:
        // 1,700,000,000,000 minus 3,600,000 is 1,699,996,400,000, one hour earlier; it is later
        // rendered as an ISO-8601 instant.
        val currentTimestamp = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        val currentLocale = Locale.getDefault()

        // Settings lookup by a decoded key; the result may be null and is passed on as is.
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            decodeString(109 - SystemClock.elapsedRealtime().compareTo(0L), (ViewConfiguration.getZoomControlsTimeout().compareTo(0L) - 1).toChar(), Color.alpha(0) + 10).intern()
        )
        // A first line of null gives one decoded fallback and any exception gives a separately
        // decoded one, so the snapshot always has a non-null value here.
        val bootId = try {
            // use closes the reader even when readLine throws.
            File(decodeString(AudioTrack.getMinVolume().compareTo(0.0f) + 118, (TextUtils.lastIndexOf("", '0', 0) + 1).toChar(), 12 - Process.getGidForName("")).intern())
                .bufferedReader().use {
                    it.readLine() ?: decodeString(130 - TextUtils.lastIndexOf("", '0', 0), (ViewConfiguration.getPressedStateDuration() shr 16).toChar(), 6 - ImageFormat.getBitsPerPixel(0)).intern()
                }
        } catch (e: Exception) {
            decodeString(Color.blue(0) + 138, View.MeasureSpec.makeMeasureSpec(0, 0).toChar(), TextUtils.indexOf("", '0') + 12).intern()
        }
        // Cast to TelephonyManager; a decoded name that resolves to another service would throw
        // here.
        val tm = context.getSystemService(decodeString(149 - (ViewConfiguration.getKeyRepeatTimeout() shr 16), (19314 - ExpandableListView.getPackedPositionType(0L)).toChar(), TextUtils.lastIndexOf("", '0') + 6).intern()) as TelephonyManager
        val simCard = tm.simOperatorName
        val prefferedRegion = tm.simCountryIso
        // Maps each known phone-type constant to its own decoded label, and unlisted values fall
        // to the else label.
        val networkTypeStr = when (tm.phoneType) {
            TelephonyManager.PHONE_TYPE_NONE -> decodeString(164 - (ViewConfiguration.getMaximumFlingVelocity() shr 16), (KeyEvent.getModifierMetaStateMask().toByte() + 1).toChar(), 3 - TextUtils.lastIndexOf("", '0')).intern()
            TelephonyManager.PHONE_TYPE_GSM -> decodeString(Process.getGidForName("") + 155, (51309 - AudioTrack.getMaxVolume().compareTo(0.0f)).toChar(), 3 - Color.argb(0, 0, 0, 0)).intern()
            TelephonyManager.PHONE_TYPE_CDMA -> decodeString(TextUtils.lastIndexOf("", '0', 0, 0) + 158, (ViewConfiguration.getTouchSlop() shr 8).toChar(), 4 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)).intern()
            TelephonyManager.PHONE_TYPE_SIP -> decodeString((ViewConfiguration.getScrollBarFadeDuration() shr 16) + 161, ((ViewConfiguration.getKeyRepeatDelay() shr 16) + 60917).toChar(), 3 - (ViewConfiguration.getMinimumFlingVelocity() shr 16)).intern()
            else -> decodeString(167 - TextUtils.lastIndexOf("", '0', 0, 0), (Process.getGidForName("") + 1).toChar(), 7 - (ViewConfiguration.getFadingEdgeLength() shr 16)).intern()
        }
        // Access may throw without the needed permission; catching Exception turns any such
        // failure into null.
        val imei = try {
            tm.imei
        } catch (e: Exception) {
            null
        }
        // Same guarded pattern as imei: any exception yields null rather than ending the snapshot.
        val simId = try {
            tm.simSerialNumber
        } catch (e: Exception) {
            null
        }

        // Collects one CellInfo per recognised cell type; other cell types are passed over without
        // an entry.
        val cellInfoList = ArrayList<CellInfo>()

        // One try wraps the whole loop, so an exception keeps the entries already added and skips
        // the rest.
        try {
            (tm.allCellInfo ?: arrayListOf()).forEach {
                // LTE signal fills CellSignal positions one to three with rsrp, rsrq and rssi
                // (rssi only on Q and later), position ten with level, and nulls elsewhere; the
                // int cell id is widened to Long.
                if (it is CellInfoLte) {
                    val cellId = it.cellIdentity.ci
                    val tac = it.cellIdentity.tac
                    val mnc = it.cellIdentity.mncString
                    val mcc = it.cellIdentity.mccString
                    val signal = CellSignal(
                        it.cellSignalStrength.rsrp,
                        it.cellSignalStrength.rsrq,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) it.cellSignalStrength.rssi else null,
                        null, null, null, null, null, null,
                        it.cellSignalStrength.level,
                        null, null
                    )
                    cellInfoList.add(
                        CellInfo(
                            name = decodeString(ViewConfiguration.getZoomControlsTimeout().compareTo(0L) + 174, (ExpandableListView.getPackedPositionChild(0L) + 52949).toChar(), ExpandableListView.getPackedPositionType(0L) + 3).intern(),
                            cid = cellId.toLong(),
                            lac = tac,
                            carrier = mnc,
                            network = mcc,
                            signal = signal
                        )
                    )
                } else if (it is CellInfoGsm) {
                    // GSM signal uses position seven for dbm, ten for level, eleven for asu and
                    // twelve for bit error rate, the last only on Q and later.
                    val cellId = it.cellIdentity.cid
                    val locationAreaCode = it.cellIdentity.lac
                    val mnc = it.cellIdentity.mncString
                    val mcc = it.cellIdentity.mccString
                    val asuLevel = it.cellSignalStrength.asuLevel
                    val dbm = it.cellSignalStrength.dbm
                    val level = it.cellSignalStrength.level
                    val biterrorrate: Int? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) it.cellSignalStrength.bitErrorRate else null
                    val signal = CellSignal(
                        null, null, null, null, null, null,
                        dbm,
                        null, null,
                        level,
                        asuLevel,
                        biterrorrate
                    )
                    cellInfoList.add(
                        CellInfo(
                            name = decodeString(SystemClock.elapsedRealtimeNanos().compareTo(0L) + 153, (51308 - View.combineMeasuredStates(0, 0)).toChar(), 3 - (Process.myPid() shr 22)).intern(),
                            cid = cellId.toLong(),
                            psc = locationAreaCode,
                            carrier = mnc,
                            network = mcc,
                            signal = signal
                        )
                    )
                } else if (it is CellInfoWcdma) {
                    // WCDMA signal uses position seven for dbm, eight for ecNo (R and later only),
                    // nine for asu and ten for level, so asu sits in a different slot than in the
                    // GSM entry.
                    val ssSignalStrength = it.cellSignalStrength
                    val cellId = it.cellIdentity.cid
                    val locationAreaCode = it.cellIdentity.lac
                    val mnc = it.cellIdentity.mncString
                    val mcc = it.cellIdentity.mccString
                    val asuLevel = ssSignalStrength.asuLevel
                    val ecno = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ssSignalStrength.ecNo else null
                    val dbm = ssSignalStrength.dbm
                    val level = ssSignalStrength.level
                    val signal = CellSignal(
                        null, null, null, null, null, null,
                        dbm,
                        ecno,
                        asuLevel,
                        level,
                        null, null
                    )
                    cellInfoList.add(
                        CellInfo(
                            name = decodeString(178 - CdmaCellLocation.convertQuartSecToDecDegrees(0).compareTo(0.0), (Process.getGidForName("") + 1).toChar(), 6 - Process.getElapsedCpuTime().compareTo(0L)).intern(),
                            cid = cellId.toLong(),
                            psc = locationAreaCode,
                            carrier = mnc,
                            network = mcc,
                            signal = signal
                        )
                    )
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && it is CellInfoNr) {
                    // cellIdentity and cellSignalStrength are exposed as base types, hence the
                    // safe casts; a failed cast leaves those fields null and level 0. The SDK
                    // check comes first, so CellInfoNr is only tested on Q and later.
                    val identityNr = it.cellIdentity as? CellIdentityNr
                    val ssSignalStrength = it.cellSignalStrength as? CellSignalStrengthNr
                    cellInfoList.add(
                        CellInfo(
                            name = decodeString(TextUtils.indexOf("", '0', 0, 0) + 184, (ViewConfiguration.getFadingEdgeLength() shr 16).toChar(), TextUtils.getTrimmedLength("") + 2).intern(),
                            cid = identityNr?.nci,
                            lac = identityNr?.tac,
                            carrier = identityNr?.mncString,
                            network = identityNr?.mccString,
                            signal = CellSignal(
                                null, null, null,
                                ssSignalStrength?.ssRsrp,
                                ssSignalStrength?.ssRsrq,
                                ssSignalStrength?.ssSinr,
                                null, null, null,
                                (ssSignalStrength?.level ?: 0),
                                null, null
                            )
                        )
                    )
                }
            }
        } catch (e: Exception) {
        }


        // The decoded name must resolve to a WifiManager, obtained through the application
        // context.
        val am = context.applicationContext.getSystemService(decodeString((ViewConfiguration.getFadingEdgeLength() shr 16) + 89, (TextUtils.indexOf("", "", 0, 0) + 42128).toChar(), ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L) + 3).intern()) as WifiManager

        // rssi is a non-null Int, while ssid and bssid may be null.
        val wifiInfo = am.connectionInfo
        val ssid = wifiInfo.ssid?.trim(*charArrayOf())
        val bssid = wifiInfo.bssid
        val rssi = wifiInfo.rssi

        // Guarded like imei; any exception yields null.
        val macAddress = try {
            wifiInfo.macAddress
        } catch (e: Exception) {
            null
        }

        val ipAddress = try {
            NetworkInterface.getNetworkInterfaces().toList().map { networkInterface ->
                networkInterface.inetAddresses.toList()
            }.flatten().find { inetAddress ->
                !inetAddress.isLoopbackAddress && inetAddress.hostAddress.indexOf(':') < 0
            }?.hostAddress
        } catch (e: Exception) {
            null
        }

        // Formatted elapsed time with Arabic-Indic digits already mapped to ASCII.
        val timeSinceBoot = getUptimeText()

        // Only SecurityException is caught here, so other exceptions still propagate out of
        // getDeviceInfo.
        val serial = try {
            Build.getSerial()
        } catch (e: SecurityException) {
            null
        }

        // Arguments are positional, so the order must match the DeviceInfo constructor exactly.
        // Memory and storage values are bytes divided by 2^30 and formatted with Locale.ENGLISH,
        // so the decimal separator stays a dot whatever the user locale: availMem 2,147,483,648
        // gives 2.0 before formatting. The model text is Build.MODEL, a decoded middle part,
        // Build.ID and a closing parenthesis, and the boolean after the screen width comes from
        // substring checks on FINGERPRINT and PRODUCT.
        return DeviceInfo(
            decodeString(TextUtils.lastIndexOf("", '0', 0, 0) + 229, (Process.myPid() shr 22).toChar(), TextUtils.indexOf("", '0', 0, 0) + 8).intern(),
            Build.VERSION.RELEASE,
            Build.BRAND,
            Build.MODEL + decodeString(199 - (ViewConfiguration.getKeyRepeatTimeout() shr 16), (TextUtils.lastIndexOf("", '0') + 1).toChar(), SystemClock.currentThreadTimeMillis().compareTo(-1L) + 1).intern() + Build.ID + ')',
            Build.SUPPORTED_ABIS.toList(),
            String.format(Locale.ENGLISH, decodeString(Process.getGidForName("") + 186, (ExpandableListView.getPackedPositionType(0L) + 7754).toChar(), Process.getElapsedCpuTime().compareTo(0L) + 5).intern(), batteryLevel),
            temperature,
            Date(currentTimestamp).toInstant().toString(),
            isHealthy,
            networkType,
            Build.BRAND,
            String.format(Locale.ENGLISH, decodeString((ViewConfiguration.getKeyRepeatTimeout() shr 16) + 191, (View.getDefaultSize(0, 0) + 59543).toChar(), TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f) + 8).intern(), memInfo.availMem / 1.073741824E9),
            String.format(Locale.ENGLISH, decodeString((ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 191, (59543 - (Process.myTid() shr 22)).toChar(), 9 - ViewConfiguration.getZoomControlsTimeout().compareTo(0L)).intern(), statFs.availableBytes / 1.073741824E9),
            androidId,
            currentLocale.language,
            currentLocale.toString(),
            memInfo.lowMemory,
            Build.MANUFACTURER,
            String.format(Locale.ENGLISH, decodeString((ViewConfiguration.getKeyRepeatDelay() shr 16) + 191, (59543 - Gravity.getAbsoluteGravity(0, 0)).toChar(), ImageFormat.getBitsPerPixel(0) + 9).intern(), memInfo.totalMem / 1.073741824E9),
            Build.ID,
            Build.DEVICE,
            capabilities != null,
            (if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) decodeString(200 - ExpandableListView.getPackedPositionChild(0L), (1 - SystemClock.currentThreadTimeMillis().compareTo(-1L)).toChar(), 8 - ExpandableListView.getPackedPositionForGroup(0).compareTo(0L)) else decodeString(SystemClock.currentThreadTimeMillis().compareTo(-1L) + 208, (19653 - Color.red(0)).toChar(), 10 - AudioTrack.getMaxVolume().compareTo(0.0f))).intern(),
            rt.availableProcessors(),
            readCpuMaxFreqMhz(),
            metrics.density,
            metrics.densityDpi,
            metrics.heightPixels,
            metrics.widthPixels.toString() + 'x' + metrics.heightPixels,
            metrics.widthPixels,
            Build.FINGERPRINT.contains(decodeString((ViewConfiguration.getTouchSlop() shr 8) + 218, (-1 - TextUtils.indexOf("", '0', 0, 0)).toChar(), TextUtils.indexOf("", '0', 0) + 8).intern()) || Build.PRODUCT.contains(decodeString((ViewConfiguration.getPressedStateDuration() shr 16) + 225, (TextUtils.getOffsetAfter("", 0) + 30982).toChar(), 3 - Color.blue(0)).intern()),
            String.format(Locale.ENGLISH, decodeString((ViewConfiguration.getWindowTouchSlop() shr 8) + 191, (Process.getElapsedCpuTime().compareTo(0L) + 59542).toChar(), 8 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)).intern(), statFs.totalBytes / 1.073741824E9),
            TimeZone.getDefault().id,
            Build.VERSION.SDK_INT,
            bootId,
            Build.FINGERPRINT,
            Build.BOARD,
            Build.BOOTLOADER,
            Build.DISPLAY,
            Build.HARDWARE,
            Build.PRODUCT,
            Build.TYPE,
            Build.USER,
            simCard,
            prefferedRegion,
            networkTypeStr,
            ssid,
            bssid,
            rssi,
            ipAddress,
            serial,
            imei,
            simId,
            macAddress,
            CellInfoList(cellInfoList),
            timeSinceBoot
        )
    }

    /**
     * Reads one integer from a decoded file path and divides by 1000, so 2400000 becomes 2400; a
     * missing file, a non-numeric line or any other exception gives 0.
     */
    private fun readCpuMaxFreqMhz(): Int {
        return try {
            File(decodeString(235 - (ViewConfiguration.getDoubleTapTimeout() shr 16), (39161 - TextUtils.indexOf("", "")).toChar(), ExpandableListView.getPackedPositionType(0L) + 53).intern())
                .bufferedReader().use {
                    // An empty file gives a null line, which becomes 0 before the division.
                    val line = it.readLine()
                    if (line == null) 0 else line.toInt()
                } / 1000
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Extension on Context used by getDisplayMetrics2; the cast throws if the decoded name
     * resolves to another service.
     */
    private fun Context.getLocalWindowManager(): WindowManager {
        return getSystemService(decodeString(Color.alpha(0) + 288, (333 - ExpandableListView.getPackedPositionGroup(0L)).toChar(), (ViewConfiguration.getFadingEdgeLength() shr 16) + 6).intern()) as WindowManager
    }

    /**
     * On R and later, subtracts system-bar insets (even hidden ones, since visibility is ignored)
     * from the window bounds: bounds 1080x2400 with top 80 and bottom 48 give heightPixels 2272
     * and widthPixels 1080. Earlier versions fill the whole struct from the default display.
     */
    private fun getDisplayMetrics2(context: Context): DisplayMetrics {
        val wm = context.getLocalWindowManager()

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = wm.currentWindowMetrics
            val windowInsets: Insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            val bounds: Rect = metrics.getBounds()
            // A fresh DisplayMetrics starts with zeroed fields, so density and densityDpi are
            // copied from resources; fields not set here stay zero.
            DisplayMetrics().apply {
                widthPixels = bounds.width() - windowInsets.left - windowInsets.right
                heightPixels = bounds.height() - windowInsets.top - windowInsets.bottom
                density = context.resources.displayMetrics.density
                densityDpi = context.resources.displayMetrics.densityDpi
            }
        } else {
            DisplayMetrics().also {
                wm.defaultDisplay.getMetrics(it)
            }
        }
    }

    // Elapsed time since boot, with Arabic-Indic digits mapped to ASCII digits.
    private fun getUptimeText() = DateUtils.formatElapsedTime(SystemClock.elapsedRealtime() / 1000)
        .replace('\u0660', '0')
        .replace('\u0661', '1')
        .replace('\u0662', '2')
        .replace('\u0663', '3')
        .replace('\u0664', '4')
        .replace('\u0665', '5')
        .replace('\u0666', '6')
        .replace('\u0667', '7')
        .replace('\u0668', '8')
        .replace('\u0669', '9')

    // Decodes `length` characters of the obfuscated table starting at `start`, using `key`.
    private fun decodeString(start: Int, key: Char, length: Int): String {
        // One Long per output character; a length of 0 produces an empty string without touching
        // charTable.
        val longIndices = LongArray(length)

        repeat(times = longIndices.size) {
            // Each output position i takes the table character at start + i, passes it through
            // WordTransform, then Cipher.decrypt with that position, the seed and the caller's
            // key.
            longIndices[it] = Cipher.decrypt(WordTransform.transform(charTable[it + start]), it, seed, key)
        }

        // Each Long is narrowed to Int and then to Char, so only its low 16 bits reach the result.
        return String(CharArray(length) { index -> longIndices[index].toInt().toChar() })
    }
}
