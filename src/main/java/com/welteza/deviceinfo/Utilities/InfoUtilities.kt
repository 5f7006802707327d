/*
 * Gathers device facts for display: OS version, hardware and build strings, RAM, storage, display
 * size, cameras, CPU frequency and cpuinfo, network type, sensors, installed-app counts, feature
 * flags and root or emulator checks. The singleton holds no fields and caches nothing, so call
 * order does not matter and each call reads system services, Build constants, sysfs or procfs
 * files afresh. Most public methods swallow exceptions and return a placeholder such as "Unknown",
 * "-", 0, -1 or false. Private helpers feed them: externalSdCard finds a removable volume for the
 * external StatFs helpers, getNetworkInfo backs every connection check, and bytesToHuman,
 * convertCpuFreqToHuman and floatForm turn raw numbers into short text.
 */
package com.welteza.deviceinfo.Utilities

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

import androidx.annotation.Keep

import java.io.BufferedReader
import java.io.File
import java.io.FileFilter
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.text.DecimalFormat
import java.util.Locale

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The androidx Keep annotation stops code shrinking from removing or renaming this object, so its
 * methods stay reachable by name.
 */
@Keep
object InfoUtilities {
    //region Functions
    private fun externalSdCard(context: Context?): File? {
        // Returns a directory for a removable, non-primary storage volume, or null when none is
        // found, the SDK is below Lollipop or a lookup throws. The external size helpers pass this
        // straight into StatFs, so a null here ends in their catch blocks and a result of 0.
        var external: File? = null

        try {
            // Volumes come from StorageManager only on API 30 exactly; every other level from
            // Lollipop up takes the else branch and scans /storage.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                try {
                    val storageManager =
                        context?.getSystemService(Context.STORAGE_SERVICE) as StorageManager

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val storageVolumes = storageManager.storageVolumes
                        var i = 0
                        val len = storageVolumes.size

                        // The loop never breaks, so when more than one removable volume has an
                        // existing directory, the last one in the list is returned.
                        while (i < len) {

                            val storageVolume = storageVolumes[i]
                            // The primary volume is skipped even when it reports itself removable;
                            // only secondary removable volumes count.
                            if (!storageVolume.isPrimary && storageVolume.isRemovable) {
                                Log.d("storage1"," volume info : ${storageVolume.uuid}")

                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    Log.d("storage1"," volume info : ${storageVolume.directory}")
                                    Log.d("storage1"," volume info : ${storageVolume.mediaStoreVolumeName}")
                                }
                                // The candidate is the path storage/ followed by the volume UUID;
                                // when no such directory exists, external keeps its earlier value.
                                val volumeDir = File("storage/" + storageVolume.uuid)
                                if (volumeDir.exists()) {
                                    try {
                                        Log.d("storage1","File exists : ${volumeDir.absolutePath}")
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    external = volumeDir
                                }
                            }
                            i++
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val storage = File("/storage")
                        if (storage.exists()) {
                            // listFiles returns null when /storage cannot be listed, and then
                            // nothing is chosen.
                            val fileList = storage.listFiles()
                            if (fileList != null) {
                                for (dir in fileList) {
                                    if (dir.exists() && dir.isDirectory) {
                                        try {
                                            // Unlike the loop above, this scan stops at the first
                                            // removable directory; a directory the platform
                                            // rejects throws and is passed over.
                                            val isRemovable = Environment.isExternalStorageRemovable(dir)
                                            if (isRemovable) {
                                                external = dir
                                                break
                                            }
                                        } catch (ignored: Exception) {
                                        }

                                    }
                                }
                            }

                        }
                    }
                } catch (ignored: Exception) {
                }
            }

        } catch (ignored: Exception) {
        }

        return external
    }


    private fun capitalize(s: String): String {
        // Empty input comes back unchanged. Otherwise the first letter at the start or after any
        // whitespace is upper-cased; non-letters in between leave the flag set, so "a 1b" becomes
        // "A 1B".
        if (TextUtils.isEmpty(s)) {
            return s
        }
        val arr = s.toCharArray()
        var capitalizeNext = true
        val phrase = StringBuilder()
        for (c in arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c))
                capitalizeNext = false
                continue
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true
            }
            phrase.append(c)
        }

        return phrase.toString()
    }

    private fun busyMemoryInt(): Long {
        try {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.absolutePath)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            val availableBlocks = stat.availableBlocksLong

            // Used space is total minus available, and available excludes blocks reserved for the
            // system, so reserved space counts as used. Example: 1,000 blocks of 4,096 bytes with
            // 250 available gives 750 × 4,096 = 3,072,000 bytes.
            return totalBlocks * blockSize - availableBlocks * blockSize
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }

        // A failed StatFs lookup returns 0, which bytesToHuman shows as "-".
        return 0
    }

    private fun busyMemoryExt(context: Context?): Long {
        try {
            val path = externalSdCard(context)
            // With no SD card the path is null, the !! throws and the catch turns this into 0.
            val stat = StatFs(path!!.path)
            return stat.blockCountLong * stat.blockSizeLong - stat.availableBlocksLong * stat.blockSizeLong
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }

        return 0
    }

    private fun freeMemoryInt(): Long {
        try {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.absolutePath)
            val availableBlocks = stat.availableBlocksLong
            // Available blocks are those apps may use, so reserved blocks are not included in the
            // free figure.
            return availableBlocks * stat.blockSizeLong
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }

        return 0
    }

    private fun freeMemoryExt(context: Context?): Long {
        try {
            val path = externalSdCard(context)
            // The same null-path rule as busyMemoryExt applies: no removable volume means 0 bytes.
            val stat = StatFs(path!!.path)
            val availableBlocks = stat.availableBlocksLong
            return availableBlocks * stat.blockSizeLong
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }

        return 0
    }

    private fun totalMemoryInt(): Long {
        try {
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.absolutePath)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong

            // Total capacity of the data partition in bytes, including reserved blocks.
            return totalBlocks * blockSize
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }

        return 0
    }

    private fun totalMemoryExt(context: Context?): Long {
        try {
            val path = externalSdCard(context)
            // Total bytes of the removable volume, or 0 when none is found.
            val stat = StatFs(path!!.path)
            return stat.blockCountLong * stat.blockSizeLong
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }

        return 0
    }

    private fun checkForBinaryBusyBox(filename: String): Boolean {
        // Reports whether the named file exists in any of these eleven directories. The loop
        // checks every entry even after a hit, and an exception partway through keeps whatever was
        // found before it.
        val places = arrayOf(
            "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/",
            "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/",
            "/system/usr/we-need-root/", "/system/xbin/"
        )

        var result = false
        try {
            for (where in places) {
                if (File(where + filename).exists()) {
                    result = true
                }
            }
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }

        return result
    }

    private fun getNetworkInfo(context: Context?): NetworkInfo? {
        var networkInfo: NetworkInfo? = null
        try {
            // A null context makes this cast throw; the exception is caught, so both a null
            // context and a missing active network give null.
            val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            networkInfo = cm.activeNetworkInfo
        } catch (ignored: Exception) {
        }

        return networkInfo
    }

    /**
     * Wi-Fi always counts as fast and any type other than Wi-Fi or mobile as slow. For mobile,
     * 1xRTT, CDMA, EDGE, GPRS and iDEN map to false, the other listed subtypes to true, and any
     * subtype not listed to false.
     */
    private fun isConnectionFast(type: Int, subType: Int): Boolean {
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            return when (subType) {
                TelephonyManager.NETWORK_TYPE_1xRTT ->
                    false
                TelephonyManager.NETWORK_TYPE_CDMA ->
                    false
                TelephonyManager.NETWORK_TYPE_EDGE ->
                    false
                TelephonyManager.NETWORK_TYPE_EVDO_0 ->
                    true
                TelephonyManager.NETWORK_TYPE_EVDO_A ->
                    true
                TelephonyManager.NETWORK_TYPE_GPRS ->
                    false
                TelephonyManager.NETWORK_TYPE_HSDPA ->
                    true
                TelephonyManager.NETWORK_TYPE_HSPA ->
                    true
                TelephonyManager.NETWORK_TYPE_HSUPA ->
                    true
                TelephonyManager.NETWORK_TYPE_UMTS ->
                    true
                TelephonyManager.NETWORK_TYPE_EHRPD ->
                    true
                TelephonyManager.NETWORK_TYPE_EVDO_B ->
                    true
                TelephonyManager.NETWORK_TYPE_HSPAP ->
                    true
                TelephonyManager.NETWORK_TYPE_IDEN ->
                    false
                TelephonyManager.NETWORK_TYPE_LTE ->
                    true
                else -> false
            }
        } else {
            return false
        }
    }

    private fun isRooted(): Boolean {
        // The su search in findBinary is the only test used.
        return findBinary()
    }

    private fun findBinary(): Boolean {
        try {
            // Returns true at the first of these eight directories that holds a file named su; an
            // exception during the scan gives false.
            val places = arrayOf(
                "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"
            )
            for (where in places) {
                if (File(where + "su").exists()) {
                    return true
                }
            }
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }

        return false
    }

    private fun isSystemPackage(applicationInfo: ApplicationInfo): Boolean {
        // A package counts as system when the FLAG_SYSTEM bit is set; the app counters below use
        // this to split launchable apps into two groups.
        return applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
    }

    /**
     * Rounds [value] to [decimalPlaces] decimal places.
     */
    private fun roundToDecimalPlaces(value: Double, decimalPlaces: Int): Double {
        // Scales up, rounds half up to a whole number and scales back down. Example: 3.14159 with
        // two places gives p = 100, round(314.159) = 314, and 3.14.
        val p = 10.0.pow(decimalPlaces.toDouble())
        return Math.round(value * p) / p

    }

    private fun convertCpuFreqToHuman(freq: Long): String {
        // Input is in kHz as read from the cpufreq files, so each step of 1,000 moves one unit up.
        // Example: 1,804,800 lies in [mb, gb), is divided by 1,000,000 to 1.8048, and floatForm
        // prints "1.8 GHz". Values of 10^12 or more return "???", and negatives land in the first
        // branch.
        val kb: Long = 1000
        val mb = kb * 1000
        val gb = mb * 1000
        val tb = gb * 1000

        return if (freq < kb) {
            floatForm(freq.toDouble()) + " KHz"
        } else if (freq in kb until mb) {
            floatForm(freq.toDouble() / kb) + " MHz"
        } else if (freq in mb until gb) {
            floatForm(freq.toDouble() / mb) + " GHz"
        } else if (freq in gb until tb) {
            floatForm(freq.toDouble() / gb) + " THz"
        } else {
            "???"
        }
    }

    private fun bytesToHuman(size: Long): String {
        // Units step by 1,024. Exactly 0 returns "-", which is how failed StatFs lookups appear.
        // Example: 1,536 bytes is below mb, so it is divided by 1,024 and printed as "1.5 KB";
        // 68,719,476,736 bytes prints as "64 GB". Negative sizes fall into the byte branch.
        val kb: Long = 1024
        val mb = (kb * 1024)
        val gb = (mb * 1024)
        val tb = (gb * 1024)
        val pb = (tb * 1024)
        val eb = (pb * 1024)

        if (size == 0L && size < kb) {
            return "-"
        }
        return if (size < kb) {
            floatForm(size.toDouble()) + " byte"
        } else if (size < mb) {
            floatForm(size.toDouble() / kb) + " KB"
        } else if (size < gb) {
            floatForm(size.toDouble() / mb) + " MB"
        } else if (size < tb) {
            floatForm(size.toDouble() / gb) + " GB"
        } else if (size < pb) {
            floatForm(size.toDouble() / tb) + " TB"
        } else if (size < eb) {
            floatForm(size.toDouble() / pb) + " PB"
        } else {
            floatForm(size.toDouble() / eb) + " EB"
        }
    }

    private fun floatForm(d: Double): String {
        // Prints at most two fraction digits and drops trailing zeros, so 2.0 becomes "2" and
        // 1.8048 becomes "1.8". DecimalFormat rounds half-even and uses the default locale's
        // decimal separator.
        return DecimalFormat("#.##").format(d)
    }

    fun getCpuMaxFrequency(): String {

        var result = "Unknown"
        var reader: RandomAccessFile? = null
        try {
            // On a device with more than four cores, core 4's maximum is read instead of core 0's.
            // The file holds a single number in kHz.
            reader =
                if (getNumberofCoresInt() > 4)
                    RandomAccessFile("/sys/devices/system/cpu/cpu4/cpufreq/cpuinfo_max_freq", "r")
                else RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r")
            result = reader.readLine()
            reader.close()
            // Clearing reader after a successful close keeps the catch block from closing it a
            // second time.
            reader = null
        } catch (e: IOException) {
            try {
                if (reader != null) {
                    reader.close()
                }
            } catch (ignored: Exception) {
                Log.d("Closed", "Closed")
            }

            e.printStackTrace()
            // Any open or read failure resets the result to "Unknown", which the check below uses
            // to skip conversion.
            result = "Unknown"
        }

        Log.d("CPUfrequency1", " " + result)
        // Only a value that was actually read is parsed and converted; "Unknown" is returned as
        // is.
        if (result != "Unknown") {
            result = convertCpuFreqToHuman(java.lang.Long.parseLong(result))
        }
        return result
    }

    //endregion

    //region System Specs
    fun getAndroidVersionName(): String {
        // Maps the SDK level to a release name. Levels below Jelly Bean or above S get
        // "Unsupported".
        val codeName = when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.JELLY_BEAN, Build.VERSION_CODES.JELLY_BEAN_MR1,
            Build.VERSION_CODES.JELLY_BEAN_MR2 -> "Jelly Bean"
            Build.VERSION_CODES.KITKAT, Build.VERSION_CODES.KITKAT_WATCH -> "KitKat"
            Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1 -> "Lollipop"
            Build.VERSION_CODES.M -> "Marshmallow"
            Build.VERSION_CODES.N, Build.VERSION_CODES.N_MR1 -> "Nougat"
            Build.VERSION_CODES.O, Build.VERSION_CODES.O_MR1 -> "Oreo"
            Build.VERSION_CODES.P -> "Pie"
            Build.VERSION_CODES.Q -> "Android 10"
            Build.VERSION_CODES.R -> "Android 11"
            Build.VERSION_CODES.S -> "Android 12"
            else -> "Unsupported"
        }
        // The names for Q through S already contain the version number and are returned alone.
        // Every other level gets " v" plus Build.VERSION.RELEASE, so the result is "Pie v"
        // followed by the release string, or "Unsupported v" followed by it.
        return when(Build.VERSION.SDK_INT){
            in Build.VERSION_CODES.Q..Build.VERSION_CODES.S -> codeName
            else -> "$codeName v${Build.VERSION.RELEASE}"
        }
    }

    fun getAndroidVersionCode(): String {
        // The leading space is part of the returned text.
        return " ${Build.VERSION.SDK_INT}"
    }

    fun getABISCpu(): String {
        var abi = "-"
        try {
            // SUPPORTED_ABIS lists ABIs in order of preference, so index 0 is the primary one; an
            // empty array throws and leaves "-".
            abi = Build.SUPPORTED_ABIS[0]
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }

        return abi
    }

    fun getSecurityPatch(): String {
        // Below API 23 this throws NotImplementedError. It is an Error, not an Exception, so
        // callers' catch (Exception) blocks do not stop it.
        val securityPatch =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Build.VERSION.SECURITY_PATCH
            } else {
                throw NotImplementedError("An operation is not implemented: VERSION.SDK_INT < M")
            }

        return securityPatch
    }

    //endregion

    //region Device specs
    fun getDeviceboard(): String {
        return Build.BOARD
    }

    fun getDeviceManufacturer(): String {
        return Build.MANUFACTURER
    }

    fun getDeviceModel(): String {
        return Build.MODEL
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // When the model already starts with the manufacturer (a case-sensitive test), only the
        // capitalized model is shown so the name is not repeated. Otherwise the capitalized
        // manufacturer and the untouched model are joined with a space, so manufacturer "xyz" with
        // model "Q1" gives "Xyz Q1".
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else capitalize(manufacturer) + " " + model
    }

    fun getDeviceBrand(): String {
        return Build.BRAND
    }

    fun getDeviceBootloader(): String {
        return Build.BOOTLOADER
    }

    fun getBoardHardware(): String {
        // Hardware name first, then board name, joined with a slash.
        return "${Build.HARDWARE}/${Build.BOARD}"
    }

    fun getDeviceRam(context: Context?): String {
        // Reports total RAM snapped to a common size. Values below 1,024 MB that fall in a listed
        // window become that size, and 780 to 1,024 becomes 1 GB. Values above 1,024 MB snap to a
        // half or whole GB step. Anything under 780 outside the windows prints its raw MB, and
        // values above 16,384 MB are formatted by convertRamMemoryMBToHuman.
        var ram: Long = 0
        try {
            val activityManager =
                context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)

            /**
             * 1mb = 1048576 bytes
             */
            ram = memInfo.totalMem / 1048576L
        } catch (ignored: Exception) {
        }

        // ram is whole MiB at this point, with the remainder discarded, or 0 if the lookup failed.
        Log.d("devinfo1 ", "" + ram)
        // Round the reported size to a common RAM size
        var symbol = ""
        var value = 0.0
        var human = "Unknown"

        // The windows are tested before the ram < 780 branch, so 600 MB, which sits in a gap,
        // prints " 600.0 MB" while 700 MB snaps to " 768.0 MB".
        if (ram in 96..128) {
            symbol = "MB"
            value = roundToDecimalPlaces(128.0, 0)
        } else if (ram in 180..256) {
            symbol = "MB"
            value = roundToDecimalPlaces(256.0, 0)
        } else if (ram in 300..384) {
            symbol = "MB"
            value = roundToDecimalPlaces(384.0, 0)
        } else if (ram in 410..512) {
            symbol = "MB"
            value = roundToDecimalPlaces(512.0, 0)
        } else if (ram in 625..768) {
            symbol = "MB"
            value = roundToDecimalPlaces(768.0, 0)
        } else if (ram in 780..1024) {
            symbol = "GB"
            value = roundToDecimalPlaces(1.0, 0)

        } else if (ram > 1024) {

            // Up to 11,264 MB the steps are 512 MB wide; past that they widen to 1,024 MB, so
            // 11,500 becomes 12.0. Anything above 16,384 maps to -1.0.
            val result = when (ram) {
                in 1025..1536 -> {
                    1.5
                }

                in 1537..2048 -> {
                    2.0
                }

                in 2049..2560 -> {
                    2.5
                }

                in 2561..3072 -> {
                    3.0
                }

                in 3073..3584 -> {
                    3.5
                }

                in 3585..4096 -> {
                    4.0
                }

                in 4097..4608 -> {
                    4.5
                }

                in 4609..5120 -> {
                    5.0
                }

                in 5121..5632 -> {
                    5.5
                }

                in 5633..6144 -> {
                    6.0
                }

                in 6145..6656 -> {
                    6.5
                }

                in 6657..7168 -> {
                    7.0
                }

                in 7169..7680 -> {
                    7.5
                }

                in 7681..8192 -> {
                    8.0
                }

                in 8193..8704 -> {
                    8.5
                }

                in 8705..9216 -> {
                    9.0
                }

                in 9217..9728 -> {
                    9.5
                }

                in 9729..10240 -> {
                    10.0
                }

                in 10241..10752 -> {
                    10.5
                }

                in 10753..11264 -> {
                    11.0
                }

                in 11265..12288 -> {
                    12.0
                }

                in 12289..13312 -> {
                    13.0
                }

                in 13313..14336 -> {
                    14.0
                }

                in 14337..15360 -> {
                    15.0
                }

                in 15361..16384 -> {
                    16.0
                }

                else -> -1.0
            }

            //a negative result means the size is outside the known ranges

            if (result < 0) {
                human = convertRamMemoryMBToHuman(ram)
            } else {
                symbol = "GB"

                //half sizes keep one decimal place
                var digitAfterDecimalPoint = 0
                // Whole sizes round with zero places but stay Doubles, so 3,700 MB snaps to 4.0
                // and prints " 4.0 GB", while 2,300 MB gives " 2.5 GB".
                if (result % 1 != 0.0) {
                    digitAfterDecimalPoint = 1
                }
                value = roundToDecimalPlaces(result, digitAfterDecimalPoint)
            }
        } else if (ram < 780) {
            symbol = "MB"
            value = roundToDecimalPlaces(ram.toDouble(), 0)

        }
        // The text starts with a space; after a failed lookup ram is 0, which takes the ram < 780
        // branch and gives " 0.0 MB".
        var result = " $value $symbol"

        // human is set only for sizes past the table. Example: 20,000 MB gives 20,000 / 1,024 =
        // 19.53125, printed as "19.53 GB".
        if (human != "Unknown") {
            result = human
        }

        return result
    }

    fun convertRamMemoryMBToHuman(sizeMB: Long): String {
        // Input is in MB and units step by 1,024; 0 and negatives match no range and return "???".
        // Example: 2,048 lies in [gb, tb) and prints "2 GB".
        val mb: Long = 1
        val gb = mb * 1024
        val tb = gb * 1024
        val pb = tb * 1024
        val eb = pb * 1024

        return if (sizeMB in mb until gb) {
            floatForm(sizeMB.toDouble() / mb) + " MB"
        } else if (sizeMB in gb until tb) {
            floatForm(sizeMB.toDouble() / gb) + " GB"
        } else if (sizeMB in tb until pb) {
            floatForm(sizeMB.toDouble() / tb) + " TB"
        } else if (sizeMB in pb until eb) {
            floatForm(sizeMB.toDouble() / pb) + " PB"
        } else if (sizeMB >= eb) {
            floatForm(sizeMB.toDouble() / eb) + " EB"

        } else {
            "???"
        }
    }

    fun freeRamMemorySize(context: Context?): Long {
        var avail: Long = 0
        try {
            val activityManager =
                context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)
            // Available RAM in whole MiB as ActivityManager reports it; a null context makes the
            // cast throw, so the result is 0.
            avail = memInfo.availMem / 1048576L
        } catch (ignored: Exception) {
        }

        return avail
    }

    fun totalRamMemorySize(context: Context?): Long {
        var total: Long = 0
        try {
            val activityManager =
                context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)
            // Total RAM in whole MiB without the snapping that getDeviceRam applies; 0 on a null
            // context or failed lookup.
            total = memInfo.totalMem / 1048576L
        } catch (ignored: Exception) {
        }

        return total
    }

    //endregion

    //region Display
    fun getResolution(): String {
        val height = Resources.getSystem().displayMetrics.heightPixels
        val width = Resources.getSystem().displayMetrics.widthPixels
        // Height is printed before width, for example "2400 x 1080".
        return "${height.toString()} x ${width.toString()}"
    }

    fun displayRefreshRate(context: Context?): String {
        try {
            val wm = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val value = display.refreshRate
            // The two-decimal format uses the default locale, so some locales print a comma. Any
            // failure, including a null context, falls back to "60Hz", which has no space.
            val valueTwoDecimal = "%.2f".format(value)

            return "$valueTwoDecimal Hz"
        } catch (ignored: Exception) {
        }
        return "60Hz"

    }

    fun getDisplayInches(): String {
        val metrics = DisplayMetrics()
        val width = Resources.getSystem().displayMetrics.widthPixels
        val height = Resources.getSystem().displayMetrics.heightPixels
        // Each side's length in inches is its pixel count divided by that axis's dots per inch,
        // and the diagonal follows by Pythagoras. Example: 1,080 x 2,400 at 400 dpi on both axes
        // gives 2.7 and 6.0 inches and a diagonal of 6.5795, printed as "6.58".
        val x = width / Resources.getSystem().displayMetrics.xdpi.toDouble()
        val y = height / Resources.getSystem().displayMetrics.ydpi.toDouble()

        val screenInches = sqrt(x.pow(2) + y.pow(2))
        val roundedDigitsScreenInches = Math.round(screenInches * 100.0) / 100.0

        return "$roundedDigitsScreenInches"
    }

    fun getDisplayPPI(): String {
        val height = Resources.getSystem().displayMetrics.heightPixels
        val width = Resources.getSystem().displayMetrics.widthPixels
        val inches = getDisplayInches().toDouble()
        // Divides the pixel diagonal by the rounded inch value parsed back from getDisplayInches.
        // Continuing the example, sqrt(1,080^2 + 2,400^2) = 2,631.8, which divided by 6.58 gives
        // 399.97 and prints as "400".
        val res = sqrt(height.toDouble().pow(2) + width.toDouble().pow(2)) / inches
        return "${Math.round(res).toInt()}"
    }

    //endregion

    //region Camera
    fun getBackCameraResolutionInMp(): Float {
        // Returns the largest picture size over all back cameras in units of 1,024,000 pixels, or
        // -1 when there is no camera, no back camera, or none could be opened. Example: 4,000 x
        // 3,000 = 12,000,000 pixels gives about 11.72.
        var result = -1f
        if (Camera.getNumberOfCameras() > 0) {
            val camInfo = Camera.CameraInfo()

            // maxResolution is shared across all back cameras, so a later camera changes the
            // result only if one of its sizes beats every size seen before.
            var maxResolution: Long = -1

            for (i in 0 until Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(i, camInfo)
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    // Each matching camera is opened only to read its picture sizes, and is
                    // released once its list is scanned.
                    // A camera that is in use or not permitted cannot be opened and is skipped.
                    val camera = try { Camera.open(i) } catch (e: RuntimeException) { continue }
                    val params = camera.parameters
                    val pictureSizes = params.supportedPictureSizes
                    var j = 0
                    val n = pictureSizes.size

                    while (j < n) {
                        val resolution =
                            (pictureSizes[j].width * pictureSizes[j].height).toLong()

                        if (resolution > maxResolution) {
                            maxResolution = resolution
                            result = maxResolution / 1024000f
                        }
                        j++
                    }

                    camera.release()
                }
            }
        }


        return result
    }

    fun getFrontCameraResolutionInMp(): Float {
        // Works like the back-camera method for front-facing cameras, with the same -1 default and
        // 1,024,000-pixel unit.
        var result = -1f

        if (Camera.getNumberOfCameras() > 0) {
            val camInfo = Camera.CameraInfo()

            // One running maximum across every front camera, so the largest single size among them
            // wins.
            var maxResolution: Long = -1

            for (i in 0 until Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(i, camInfo)
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // A camera that is in use or not permitted cannot be opened and is skipped.
                    val camera = try { Camera.open(i) } catch (e: RuntimeException) { continue }
                    val params = camera.parameters
                    val pictureSizes = params.supportedPictureSizes
                    var j = 0
                    val n = pictureSizes.size

                    while (j < n) {
                        val resolution = (
                                pictureSizes[j].width * pictureSizes[j].height).toLong()
                        if (resolution > maxResolution) {
                            maxResolution = resolution
                            result = maxResolution / 1024000f
                        }
                        j++
                    }

                    // Only one client can hold a camera at a time, so it is released before the
                    // next loop pass or any other caller tries to open it.
                    camera.release()
                }
            }
        }

        return result
    }

    //endregion

    //region Network and Wi-Fi
    fun isConnected(context: Context?): Boolean {
        // False both when there is no active network and when the info lookup failed.
        val info = getNetworkInfo(context)
        return info != null && info.isConnected
    }

    fun isConnectedWifi(context: Context?): Boolean {
        val info = getNetworkInfo(context)
        // Each typed check needs a connected active network whose type matches; other active types
        // give false even when connected.
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }

    fun isConnectedMobile(context: Context?): Boolean {
        val info = getNetworkInfo(context)
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_MOBILE
    }

    fun isConnectedWIMAX(context: Context?): Boolean {
        val info = getNetworkInfo(context)
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIMAX
    }

    fun isConnectedBluetooth(context: Context?): Boolean {
        val info = getNetworkInfo(context)
        return (info != null && info.isConnected
                && info.type == ConnectivityManager.TYPE_BLUETOOTH)
    }

    fun isConnectedFast(context: Context?): Boolean {
        val info = getNetworkInfo(context)
        // Fast means connected and rated fast by isConnectionFast from the active type and
        // subtype.
        return info != null && info.isConnected && isConnectionFast(info.type, info.subtype)
    }

    fun getnetworkType(context: Context?): String {

        var result = "Unknown"
        var subType = 0
        val networkInfo = getNetworkInfo(context)

        // type and subType stay 0 when nothing is connected. 0 is the value of TYPE_MOBILE, and
        // subtype 0 matches no case below, so the result is still "Unknown".
        var type = 0
        if (networkInfo != null && networkInfo.isConnected) {
            type = networkInfo.type
            subType = networkInfo.subtype

        }

        // Any Wi-Fi connection returns "WIFI" at once. Mobile subtypes not listed below leave
        // "Unknown", and so does every other network type.
        if (type == ConnectivityManager.TYPE_WIFI) {
            return "WIFI"
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            when (subType) {
                TelephonyManager.NETWORK_TYPE_1xRTT ->
                    result = "1xRTT"
                TelephonyManager.NETWORK_TYPE_CDMA ->
                    result = "CDMA"
                TelephonyManager.NETWORK_TYPE_EDGE ->
                    result = "EDGE"
                TelephonyManager.NETWORK_TYPE_EVDO_0 ->
                    result = "EVDO_0"
                TelephonyManager.NETWORK_TYPE_EVDO_A ->
                    result = "EVDO_A"
                TelephonyManager.NETWORK_TYPE_GPRS ->
                    result = "GPRS"
                TelephonyManager.NETWORK_TYPE_HSDPA ->
                    result = "HSDPA"
                TelephonyManager.NETWORK_TYPE_HSPA ->
                    result = "HSPA"
                TelephonyManager.NETWORK_TYPE_HSUPA ->
                    result = "HSUPA"
                TelephonyManager.NETWORK_TYPE_UMTS ->
                    result = "UMTS"
                TelephonyManager.NETWORK_TYPE_EHRPD ->
                    result = "EHRPD"
                TelephonyManager.NETWORK_TYPE_EVDO_B ->
                    result = "EVDO_B"
                TelephonyManager.NETWORK_TYPE_HSPAP ->
                    result = "HSPAP"
                TelephonyManager.NETWORK_TYPE_IDEN ->
                    result = "IDEN"
                TelephonyManager.NETWORK_TYPE_LTE ->
                    result = "LTE"
            }
        }

        return result
    }
    //endregion

    //region Processor Info

    private fun getNumCoresOldPhones(): Int {
        // Counts only entries named cpu followed by digits, so cpufreq and cpuidle are excluded.
        // If the directory cannot be listed, the !! throws and the count stays 1.
        var cores = 1
        try {
            // count the cpu0, cpu1, ... entries
            cores = File("/sys/devices/system/cpu/").listFiles(FileFilter { file ->
                Regex("cpu[0-9]+").matches(file.name)
            })!!.size
        } catch (ignored: Exception) {
        }

        return cores
    }

    @SuppressLint("ObsoleteSdkInt")
    fun getNumberofCores(): String {
        var result = Runtime.getRuntime().availableProcessors()
        // availableProcessors is used from API 17 on; lower levels count sysfs entries instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            result = getNumCoresOldPhones()
        }

        return "$result"
    }

    @SuppressLint("ObsoleteSdkInt")
    fun getNumberofCoresInt(): Int {
        // Same rule as getNumberofCores but returned as an Int, which getCpuMaxFrequency uses to
        // choose the core to read.
        var result = Runtime.getRuntime().availableProcessors()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            result = getNumCoresOldPhones()
        }

        return result
    }

    fun getCpuCurrentFrequency(): String {

        var result = "Unknown"
        var reader: RandomAccessFile? = null
        try {
            // Reads core 0's current scaling frequency in kHz. It changes with load, so two calls
            // can differ.
            reader =
                RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "r")
            result = reader.readLine()
            reader.close()
            reader = null
        } catch (e: IOException) {
            try {
                if (reader != null) {
                    reader.close()
                }
            } catch (ignored: Exception) {
                Log.d("Closed", "Closed")
            }

            e.printStackTrace()
            result = "Unknown"
        }

        if (result != "Unknown") {
            result = convertCpuFreqToHuman(java.lang.Long.parseLong(result))
        }

        return result
    }

    fun getCPUCurrentFrequencyCoreNumber(coreNumber: Int): String {

        var result = "Unknown"
        var reader: RandomAccessFile? = null
        try {
            // coreNumber goes into the sysfs path as given; a core whose file cannot be opened
            // yields "Unknown".
            reader =
                RandomAccessFile(
                    "/sys/devices/system/cpu/" + "cpu" + coreNumber + "/cpufreq/scaling_cur_freq",
                    "r"
                )
            result = reader.readLine()
            reader.close()
            reader = null
        } catch (e: IOException) {
            try {
                if (reader != null) {
                    reader.close()
                }
            } catch (ignored: Exception) {
                Log.d("Closed", "Closed")
            }

            e.printStackTrace()
            result = "Unknown"
        }

        if (result != "Unknown") {
            result = convertCpuFreqToHuman(java.lang.Long.parseLong(result))
        }

        return result
    }

    fun getCpuMinFrequency(): String {

        var result = "Unknown"
        var reader: RandomAccessFile? = null
        try {
            // The minimum is always read from core 0, whatever the core count.
            reader = RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq", "r")
            result = reader.readLine()
            reader.close()
            reader = null
        } catch (e: IOException) {
            try {
                if (reader != null) {
                    reader.close()
                }
            } catch (ignored: Exception) {
                Log.d("Closed", "Closed")
            }

            e.printStackTrace()
            result = "Unknown"
        }

        if (result != "Unknown") {
            result = convertCpuFreqToHuman(java.lang.Long.parseLong(result))
        }

        return result
    }

    @Throws(IOException::class)
    fun getCpuInfo(): Map<String, String> {

        val output = HashMap<String, String>()
        var reader: BufferedReader? = null
        var line: String

        try {
            reader =
                BufferedReader(FileReader("/proc/cpuinfo"))
        } catch (e: FileNotFoundException) {
            Log.d("CPU Proc", "Cpu")
        }

        // If /proc/cpuinfo could not be opened, reader is null, the loop breaks at once and an
        // empty map is returned.
        while (true) {
            line = reader?.readLine() ?: break
            // Splitting on every colon and dropping trailing empty parts means a line with nothing
            // after its colon has one part and is skipped, and a value that contains a colon keeps
            // only the text before it.
            val data = line.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (data.size > 1) {
                // The trim predicate strips tabs and other control characters as well as spaces,
                // since cpuinfo pads keys with tabs. Example: "model name\t: Foo   Core" gives key
                // "model_name", renamed to "cpu_model".
                var key = data[0].trim { it <= ' ' }.replace(" ", "_")
                if (key == "model_name") {
                    key = "cpu_model"
                }
                var value = data[1].trim { it <= ' ' }

                if (key == "cpu_model") {
                    // Runs of whitespace in the model name collapse to single spaces, so the
                    // example value becomes "Foo Core".
                    value = value.replace("\\s+".toRegex(), " ")
                }
                // Keys repeat once per processor block, so later blocks overwrite earlier ones and
                // each key keeps the last value seen.
                output[key] = value
            }

        }
        reader?.close()

        return output
    }

    fun getOpenGLversionGPU(context: Context): String {
        var glEsVersion: String
        try {
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val configInfo = activityManager.deviceConfigurationInfo
            // A reqGlEsVersion of 0 means no version was reported, giving "OpenGL ES Unknown"; an
            // exception, including a failed service lookup, gives an empty string instead.
            glEsVersion = if (configInfo.reqGlEsVersion != 0) {
                Log.d("getGlEsVersion", configInfo.glEsVersion)
                configInfo.glEsVersion
            } else {
                "OpenGL ES Unknown"
            }
        } catch (e: Exception) {
            Log.d("Exception", "Handled")
            glEsVersion = ""
        }

        return glEsVersion
    }

    //endregion

    //region Compatible Features

    fun hasUSBHost(context: Context?): Boolean {
        // Each feature check in this region returns PackageManager.hasSystemFeature. A null
        // context makes the safe-call chain null, so the !! throws NullPointerException rather
        // than returning false.
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_USB_HOST)!!
    }

    fun hasUSBAccessory(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY)!!
    }

    fun bluetoothLE(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)!!
    }

    fun isNFCAvailable(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_NFC)!!
    }

    fun wifiDirect(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)!!
    }

    fun hasCameraFlash(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)!!
    }

    fun hasBarometer(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER)!!
    }

    fun hasAccelerometer(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)!!
    }

    fun hasGyro(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)!!

    }

    fun hasAmbientTempSensor(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE)!!

    }

    fun hasHeartRateSensor(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE)!!

    }

    fun hasStepCounter(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)!!

    }

    fun hasStepDetector(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)!!

    }

    fun hasGPS(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)!!

    }

    fun hasConsumerIR(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CONSUMER_IR)!!
    }

    fun hasSIP(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_SIP)!!
    }

    fun hasSIPBasedVOIP(context: Context?): Boolean {
        return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_SIP_VOIP)!!
    }

    fun hasPIP(context: Context?): Boolean {
        // Below API 24 this returns false without touching the context.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)!!
        } else
            false
    }

    fun hasProfessionalAudio(context: Context?): Boolean {

        // Below API 23 the answer is false and the context is not read.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO)!!
        } else false
    }

    fun hasfingerPrint(context: Context?): Boolean {

        // The same API 23 gate applies: older levels return false without the feature query.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)!!
        } else false
    }

    //endregion

    //region Number of apps

    fun getNumberOfUserApps(context: Context?): String {
        // Counts packages that have a launcher intent and lack FLAG_SYSTEM; packages with no
        // launcher entry are not counted at all. A null context or failed query leaves 0, and the
        // result carries a leading space.
        var userApps = 0
        try {
            val pm = context?.packageManager
            var packages: List<ApplicationInfo>? = null
            if (pm != null) {
                packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            }
            if (packages != null) {
                for (applicationInfo in packages) {
                    val launchIntent = pm?.getLaunchIntentForPackage(applicationInfo.packageName)

                    //if application has an intent that means we can launch the application
                    if (launchIntent != null) {
                        if (!isSystemPackage(applicationInfo)) {
                            userApps++
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }

        return " $userApps"
    }

    fun getNumberOfSystemApps(context: Context?): String {
        // Counts launchable packages that have FLAG_SYSTEM set, with the same launcher-intent
        // filter, the same 0 default and the same leading space.
        var systemApps = 0
        try {
            val pm = context?.packageManager
            var packages: List<ApplicationInfo>? = null
            if (pm != null) {
                packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            }
            if (packages != null) {
                for (applicationInfo in packages) {
                    val launchIntent = pm?.getLaunchIntentForPackage(applicationInfo.packageName)

                    //if application has an intent that means we can launch the application
                    if (launchIntent != null) {
                        if (isSystemPackage(applicationInfo)) {
                            systemApps++
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }

        return " $systemApps"
    }

    fun getNumberOfApps(context: Context?): IntArray {
        // Does both counts in one pass: index 0 holds launchable user apps and index 1 launchable
        // system apps. A failure partway through keeps the counts reached so far.
        val result = intArrayOf(0, 0)
        try {
            val pm = context?.packageManager
            var packages: List<ApplicationInfo>? = null
            if (pm != null) {
                packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            }
            if (packages != null) {
                for (applicationInfo in packages) {
                    val launchIntent = pm?.getLaunchIntentForPackage(applicationInfo.packageName)

                    //if application has an intent that means we can launch the application
                    if (launchIntent != null) {
                        if (!isSystemPackage(applicationInfo)) {
                            result[0]++
                        } else {
                            result[1]++
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }

        return result
    }


    //endregion

    //region Sensor

    fun getSensorDetails(context: Context?): List<Sensor> {
        // Returns every sensor of every type, or an empty list when the context is null or the
        // service lookup fails.
        var listSensor: ArrayList<Sensor> = ArrayList()
        try {
            val sensorManager =
                context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager

            val sensors = sensorManager.getSensorList(Sensor.TYPE_ALL)
            listSensor.addAll(sensors)
        } catch (ignored: Exception) {
            listSensor = ArrayList()
        }

        return listSensor
    }

    fun getSensorCount(context: Context?): String {
        var count = " "
        try {
            val sensorManager =
                context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val sensors = sensorManager.getSensorList(Sensor.TYPE_ALL)
            // count already starts with a space and another is added on return, so 12 sensors read
            // "  12" and a failure returns two spaces.
            count = " " + sensors.size
        } catch (ignored: Exception) {
        }

        return " $count"
    }

    fun sensorTypeToString(sensorType: Int): String {
        // Types not listed here map to "Unknown".
        val sensorTypeString = when (sensorType) {
            Sensor.TYPE_HEART_RATE -> "Heart Rate Monitor"
            Sensor.TYPE_RELATIVE_HUMIDITY -> "Relative Humidity"
            Sensor.TYPE_STEP_COUNTER -> "Step Counter"
            Sensor.TYPE_STEP_DETECTOR -> "Step Detector"
            Sensor.TYPE_ACCELEROMETER -> "Accelerometer"
            Sensor.TYPE_AMBIENT_TEMPERATURE -> "Ambient Temperature"
            Sensor.TYPE_GAME_ROTATION_VECTOR -> "Game Rotation Vector"
            Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> "Geomagnetic Rotation Vector"
            Sensor.TYPE_GRAVITY -> "Gravity"
            Sensor.TYPE_GYROSCOPE -> "Gyroscope"
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> "Gyroscope Uncalibrated"
            Sensor.TYPE_LIGHT -> "Light"
            Sensor.TYPE_LINEAR_ACCELERATION -> "Linear Acceleration"
            Sensor.TYPE_MAGNETIC_FIELD -> "Magnetic Field"
            Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED -> "Magnetic Field Uncalibrated"
            3 -> "Orientation" // the deprecated Sensor.TYPE_ORIENTATION
            Sensor.TYPE_PRESSURE -> "Pressure"
            Sensor.TYPE_PROXIMITY -> "Proximity"
            Sensor.TYPE_ROTATION_VECTOR -> "Rotation Vector"
            Sensor.TYPE_SIGNIFICANT_MOTION -> "Significant Motion"
            else -> "Unknown"
        }

        return sensorTypeString
    }

    //endregion

    //region Memory
    fun isEmulator(): Boolean {
        var isEmulator = false
        try {
            // True when any of several case-sensitive Build string tests matches: fingerprint
            // prefix, model substrings, a manufacturer substring, brand and device both starting
            // with "generic", or product equal to "google_sdk". Reading Build fields does not
            // normally throw, so the catch is only a fallback to false.
            isEmulator = ((Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")) || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator") || Build.MODEL
                .contains("Android SDK built for x86") || Build.MANUFACTURER
                .contains("Genymotion") || (Build.BRAND.startsWith("generic") && Build.DEVICE
                .startsWith("generic")) || "google_sdk" == Build.PRODUCT)
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }


        return isEmulator
    }

    //endregion

    //region Miscellaneous

    fun isRootAvailable(): Boolean {
        var root = false
        try {
            val path = System.getenv("PATH")
            // Looks for a file named su in every directory on PATH and keeps scanning after a hit.
            // When PATH is missing, the !! throws and the result is false.
            val pathEntries = path!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }
            for (pathEntry in pathEntries) {
                val file = File(pathEntry, "su")
                if (file.exists()) {
                    root = true
                }
            }
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }

        return root
    }

    fun isRootGiven(): Boolean {
        // su -c id is run only when su was found on PATH. The answer is true when the first output
        // line contains uid=0, the id of root. readLine waits for that line or end of output, and
        // the process is destroyed in finally whatever the outcome.
        if (isRootAvailable()) {
            var process: Process? = null
            try {
                process = Runtime.getRuntime().exec(arrayOf("su", "-c", "id"))
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                val output = reader.readLine()
                if (output != null && output.lowercase(Locale.getDefault()).contains("uid=0"))
                    return true
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                process?.destroy()
            }
        }
        return false
    }

    fun isCurDeviceTV(context: Context?): Boolean {
        var isTV = false
        try {
            // True only when the current UI mode type is television; a null context makes the cast
            // throw, so the result is false.
            val uiModeManager = context?.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            isTV = (uiModeManager.currentModeType
                    == Configuration.UI_MODE_TYPE_TELEVISION)
        } catch (ignored: Exception) {
        }

        return isTV
    }

    fun isBusyBoxInstalled(): Boolean {
        // Searches the eleven directories in checkForBinaryBusyBox for a file named busybox.
        return checkForBinaryBusyBox("busybox")
    }

    fun isRTL(): Boolean {
        var rightToLeft = false
        try {
            // Direction is judged from the first character of the default locale's display name,
            // so a name starting with a Hebrew or Arabic letter gives true. An empty name throws
            // on [0] and the result stays false.
            rightToLeft = (Character.getDirectionality(Locale.getDefault().displayName[0])
                    == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || Character.getDirectionality(Locale.getDefault().displayName[0])
                    == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC)
        } catch (ignored: Exception) {
        }

        return rightToLeft
    }

    fun isTestDevicePreLaunchReport(context: Context?): Boolean {
        var isTestDevice = false
        try {
            // The setting must equal the exact string "true"; Settings.System.getString returns
            // null for a missing key, which compares false.
            val testLabSetting = Settings.System.getString(context?.contentResolver, "firebase.test.lab")
            isTestDevice = ("true" == testLabSetting)
        } catch (ignored: Exception) {
        }
        return isTestDevice
    }

    fun isOSQandAbove(): Boolean {
        var version = 0
        version = try {
            // RELEASE must parse as a plain integer: "10" parses to 10, but a value with a dot
            // such as "10.1" throws and leaves 0. In that case the method returns false even at
            // API 29 or above.
            Integer.parseInt(Build.VERSION.RELEASE)
        } catch (e: Exception) {
            Log.d("Exception", "handled")
            0
        }

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && version >= 10
    }

    fun getFreeInternalStorageSize():String{
       // Free means available to apps, from freeMemoryInt, shown in 1,024-based units; "-" when
       // the lookup fails.
       return bytesToHuman(freeMemoryInt())
    }


    fun getUsedInternalStorageSize():String{
        // Used space includes the system's reserved blocks, as busyMemoryInt computes it.
        return bytesToHuman(busyMemoryInt())
    }


    fun internalStoragePercent():Int{
        var percentUsed = 0
        try {
            val used = busyMemoryInt()
            val total = totalMemoryInt()

            // The percentage is truncated toward zero, so 48 of 64 GB gives 75 and 99.9% gives 99.
            // If both sizes are 0, floating-point division gives NaN instead of throwing, and
            // toInt turns NaN into 0.
            percentUsed = ((used.toDouble()/total.toDouble())*100.0).toInt()

        }catch (e:Exception){
            Log.d("Exception Handled","Handled")
        }
        return percentUsed
    }

    fun getTotalInternalStorageSize():String{
        // Total capacity of the data partition, formatted with bytesToHuman.
        return bytesToHuman(totalMemoryInt())
    }

    fun externalMemoryAvailable(con: Context): Boolean {
        var value = false
        try {
            // On API 30 exactly the answer is true as soon as any non-primary removable volume is
            // listed, without checking its mount state or directory.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                try {
                    val storageManager = con.getSystemService(Context.STORAGE_SERVICE) as StorageManager

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val storageVolumes = storageManager.storageVolumes
                        var i = 0
                        val len = storageVolumes.size

                        while (i < len) {

                            val storageVolume = storageVolumes[i]
                            if (!storageVolume.isPrimary && storageVolume.isRemovable) {
                                Log.d("storage1"," volume info : ${storageVolume.uuid}")

                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    Log.d("storage1"," volume info : ${storageVolume.directory}")
                                    Log.d("storage1"," volume info : ${storageVolume.mediaStoreVolumeName}")
                                }
                                return true
                            }
                            i++
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                // On other levels the directory from externalSdCard must be mounted, read-write or
                // read-only, and removable. With no SD card, file!! throws and the result is
                // false.
                val file = externalSdCard(con)
                value = try {
                    (Environment.getExternalStorageState(file!!) == Environment.MEDIA_MOUNTED || Environment.getExternalStorageState(
                        file
                    ) == Environment.MEDIA_MOUNTED_READ_ONLY) && Environment.isExternalStorageRemovable(
                        file
                    )
                } catch (ignored: Exception) {
                    false
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }

        return value
    }
    /**
     * The three external-size methods measure the volume that externalSdCard finds. They show "-"
     * when there is none or StatFs fails, because the size helpers then return 0.
     */
    fun totalExternalStorageSize(context:Context?):String{
        return bytesToHuman(totalMemoryExt(context))
    }
    fun freeExternalStorageSize(context:Context?):String{
        return bytesToHuman(freeMemoryExt(context))
    }
    fun usedExternalStorageSize(context: Context?):String{
        return bytesToHuman(busyMemoryExt(context))
    }

    fun findBinaryLocation():String{
        var value = "-"
        try {
            // Returns the full path of the first su file in the same eight directories, in the
            // same order, that findBinary checks, or "-" when none exists.
            val places = arrayOf(
                "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                    "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"
            )
            for (where in places) {
                if (File(where + "su").exists()) {
                    value =  where + "su"
                    break
                }
            }
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }
        return value
    }

    fun getNormalizedPathFromUriPath(curPath: String):String{
        var path = curPath
        try {
            // Turns a document or tree URI path into a readable label. Paths containing "primary:"
            // or "external:" take the else branch; all other paths are labelled "Downloads" or
            // have their volume prefix replaced.
            if (!curPath.contains("primary:") && !curPath.contains("external:")) {
                Log.d("curPath1", "curPath : $curPath")
                // Any other path beginning with /document/ is labelled "Downloads", whatever
                // follows.
                if (curPath.startsWith("/document/") && curPath.contains("/document/")) {
                    return "Downloads"
                }
                // The text up to and including the first colon becomes "SD Storage/". For example,
                // "/tree/1A2B-3C4D:Music" becomes "SD Storage/Music". With no colon, firstIndex is
                // -1 and volumePrefix is empty, so "SD Storage/" is put in front of the whole path.
                val firstIndex: Int = curPath.indexOf(':')
                val volumePrefix = curPath.substring(0, firstIndex + 1)
                // With String arguments replaceFirst matches literally rather than as a regex, so
                // colons, dots or dashes in the prefix need no escaping.
                path = curPath.replaceFirst(volumePrefix,"SD Storage/")
            } else {
                // Only the first "/document/primary:" text is replaced, so
                // "/document/primary:DCIM/a.jpg" becomes "Internal Storage/DCIM/a.jpg", and an
                // "external:" path without that text comes back unchanged.
                path = curPath.replaceFirst("/document/primary:","Internal Storage/")
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        return path
    }

    //endregion
}
