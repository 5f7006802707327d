/*
 * Builds lists of launcher-visible apps on the device from the PackageManager, split into user and
 * system apps by the FLAG_SYSTEM bit. appManagerInitValues is the main path. It queries activities
 * for MAIN/LAUNCHER, removes repeated packages, fills an ItemCatalog with AppInfo entries built
 * from several per-package lookups, and sorts each list by the sortAppsBy key. The date sorts
 * depend on formatDate and secondWord matching each other: install and update texts are written as
 * "<word> dd/MM/yyyy", and the comparators take the second word back out and parse it with the
 * same pattern. Every lookup uses context with !!, so a non-null Context is a precondition for
 * every public method.
 */
package com.welteza.deviceinfo.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import app.info.AppInfo
import app.info.ItemCatalog
import com.welteza.deviceinfo.R
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * sortAppsBy is matched against fixed string keys in appManagerInitValues, and any unrecognised
 * key falls back to ascending name order. The class keeps no state between calls, so each call
 * runs the PackageManager queries again.
 */
@Keep
class ApkInfoExtractor(private val context: Context?,private var sortAppsBy: String) {

    /**
     * Looks up the package with flags 0 and returns its display label. Returns "" when the package
     * is not found, so callers cannot tell a missing package from an empty label.
     */
    private fun getAppName(packageName: String): String {
        // context is nullable, so every lookup throws NullPointerException if the class was built
        // with a null context.
        val packageManager = context!!.packageManager
        try {
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            if (applicationInfo != null) {
                return packageManager.getApplicationLabel(applicationInfo).toString()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return ""
    }
    /**
     * The result always starts with "v". If the package lookup fails, version stays "" and the
     * method returns just "v".
     */
    private fun getAppVersion(packageName: String):String{
        val packageManager = context!!.packageManager
        var version=""
        try {
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            if (applicationInfo != null){
                version= packageManager.getPackageInfo(packageName,0).versionName
            }
        }catch (e: PackageManager.NameNotFoundException){
            e.printStackTrace()
        }

        return "v$version"
    }
    private fun getAppIconURIByPackageName(packageName: String): Uri {
        val uri: Uri
        try {
            val ai = context!!.packageManager.getApplicationInfo(packageName, 0)
            val resId = ai.icon
            uri = if (resId != 0) {
                Uri.parse("android.resource://$packageName/$resId")
            } else {
                Uri.EMPTY
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return Uri.EMPTY
        }

        return uri
    }

    /**
     * Produces text such as "Installed 05/03/2021", or "" if the package is not found. The first
     * word must remain a single word with no spaces, because the date sorts read the date back
     * with secondWord(…), which takes index 1 of the split.
     */
    private fun getFirstInstalled(packageName: String): String {
        val packageManager = context!!.packageManager
        var firstInstalledTime = ""

        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            if (packageInfo != null) {
                val firstInstallTime = packageInfo.firstInstallTime
                val installedDate = formatDate(firstInstallTime)
                firstInstalledTime = "Installed $installedDate"
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return firstInstalledTime
    }
    /**
     * Same shape as getFirstInstalled but uses lastUpdateTime, e.g. "Updated 12/11/2022", or ""
     * when the lookup fails.
     */
    private fun getLastUpdateed(packageName: String): String{
        val packageManager = context!!.packageManager
        var lastUpdateTime=""
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            if (packageInfo != null){
                val upadteTime=packageInfo.lastUpdateTime
                val lastupdatedDate = formatDate(upadteTime)
                lastUpdateTime = "Updated $lastupdatedDate"
            }
        }catch (e: PackageManager.NameNotFoundException){
            e.printStackTrace()
        }
        return lastUpdateTime
    }

/**
 * Tests the FLAG_SYSTEM bit of the owning application's flags. For example, flags 0x81 has bit 0x1
 * set, so the result is true. Each appManagerInitValues entry goes to exactly one list based on
 * this test.
 */
private fun isSystemPackage(info: ResolveInfo): Boolean {
  return ((info.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0)
}

    /**
     * Runs a single query, then sends each ResolveInfo to the user or system branch. Inside a
     * branch it checks for duplicates, adds an entry, re-sorts the list and refreshes the count.
     * Exceptions are logged and do not propagate, so a failing package is simply left out while
     * the loop continues.
     */
    @SuppressLint("SimpleDateFormat")
    fun appManagerInitValues(): ItemCatalog {
        val selectedItemCatalog = ItemCatalog()
        // Starts as null so a failed query leaves it unset. The null check below then skips the
        // loop and an empty catalog is returned.
        var packageAppList: MutableList<ResolveInfo>?=null
        // The query matches only activities that declare the MAIN action with the LAUNCHER
        // category. Packages without a launcher entry never appear in either list.
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        try {
            packageAppList = context!!.packageManager.queryIntentActivities(intent, 0)
        } catch (e: Exception) {
            Log.d("Exception handled", "Exception Handled")
        }

        if (packageAppList != null) {
            for (resolveInfo in packageAppList) {
                if (resolveInfo != null) {
                    val packageActivityInfo = resolveInfo.activityInfo
                    if (!isSystemPackage(resolveInfo)) {
                            // The launcher query returns one ResolveInfo per launcher activity, so
                            // a package with several launcher activities appears more than once.
                            // alreadyListed makes each package name appear only once per list.
                            var alreadyListed = false
                            val pack = packageActivityInfo.applicationInfo.packageName.toString()
                            try {
                                // The user branch bounds its duplicate scan by userApps.size
                                // directly. The system branch instead uses the stored
                                // systemAppCount.
                                val userAppCount: Int = selectedItemCatalog.userApps.size
                                if (userAppCount > 0) {
                                    var i = 0
                                    while (i < userAppCount) {
                                        if (selectedItemCatalog.userApps[i].packageName == pack) {
                                            alreadyListed = true
                                            break
                                        }
                                        i++
                                    }
                                }
                            } catch (e: Exception) {
                                Log.d("Exception handled", "Exception Handled")
                            }
                            try {
                                if (!alreadyListed) {
                                    // Each helper does its own PackageManager lookup for pack. If
                                    // anything in this expression throws, the catch logs it and
                                    // the package is not added to the list.
                                    selectedItemCatalog.userApps.add(AppInfo(getAppName(pack),pack,getFirstInstalled(pack),getLastUpdateed(pack),getAppVersion(pack),getAppIconURIByPackageName(pack),"USER_APP"))
                                }
                            } catch (e: Exception) {
                                Log.d("Exception handled", "Exception Handled")
                            }

                            // The sort runs inside the loop after every entry, not once at the
                            // end. The final order therefore comes from the last pass, and each
                            // later sort works on a list that is already nearly sorted.
                            when(sortAppsBy){
                                "SORT_APPS_BY_NAME_ASCENDING"-> selectedItemCatalog.userApps.sortWith { app1:AppInfo, app2:AppInfo -> app1.appName!!.compareTo(app2.appName!!, ignoreCase = true) }
                                "SORT_APPS_BY_NAME_DESCENDING"-> selectedItemCatalog.userApps.sortWith { app1:AppInfo, app2:AppInfo -> app2.appName!!.compareTo(app1.appName!!, ignoreCase = true) }
                                "SORT_APPS_BY_INSTALLED_DATE_ASCENDING"-> {
                                    // Compares the dates by parsing the second word of
                                    // firstInstalled: "Installed 05/03/2021" → "05/03/2021" → a
                                    // Date. An empty firstInstalled gives " ", which fails to
                                    // parse, so the comparator returns 0 and that pair is treated
                                    // as equal. Dates have day precision, so apps installed on the
                                    // same day compare equal and keep their relative order.
                                    val sdf = SimpleDateFormat("dd/MM/yyyy")
                                    selectedItemCatalog.userApps.sortWith{app1:AppInfo,app2:AppInfo ->
                                    try {
                                        sdf.parse(secondWord(app1.firstInstalled!!)).compareTo(sdf.parse(secondWord(app2.firstInstalled!!)))
                                    } catch (e: Exception) {
                                        0
                                    }}
                                }
                                "SORT_APPS_BY_INSTALLED_DATE_DESCENDING"-> {
                                    // Descending order is made by swapping app1 and app2 in the
                                    // same comparison, not by reversing the list.
                                    val sdf = SimpleDateFormat("dd/MM/yyyy")
                                    selectedItemCatalog.userApps.sortWith{app1:AppInfo,app2:AppInfo ->
                                        try {
                                            sdf.parse(secondWord(app2.firstInstalled!!)).compareTo(sdf.parse(secondWord(app1.firstInstalled!!)))
                                        } catch (e: Exception) {
                                            0
                                        }}
                                }
                                "SORT_APPS_BY_UPDATED_DATE_ASCENDING"-> {
                                    // Uses lastUpdated ("Updated dd/MM/yyyy") with the same
                                    // parse-second-word approach and the same fallback of 0 on
                                    // parse failure.
                                    val sdf = SimpleDateFormat("dd/MM/yyyy")
                                    selectedItemCatalog.userApps.sortWith{app1:AppInfo,app2:AppInfo ->
                                        try {
                                            sdf.parse(secondWord(app1.lastUpdated!!)).compareTo(sdf.parse(secondWord(app2.lastUpdated!!)))
                                        } catch (e: Exception) {
                                            0
                                        }}
                                }
                                "SORT_APPS_BY_UPDATED_DATE_DESCENDING"-> {
                                    // Descending version of the update-date comparison, with the
                                    // same parse-failure fallback of 0.
                                    val sdf = SimpleDateFormat("dd/MM/yyyy")
                                    selectedItemCatalog.userApps.sortWith{app1:AppInfo,app2:AppInfo ->
                                        try {
                                            sdf.parse(secondWord(app2.lastUpdated!!)).compareTo(sdf.parse(secondWord(app1.lastUpdated!!)))
                                        } catch (e: Exception) {
                                            0
                                        }}
                                }
                                "SORT_APPS_BY_PACKAGE_NAME_ASCENDING"-> selectedItemCatalog.userApps.sortWith { app1:AppInfo, app2:AppInfo -> app1.packageName!!.compareTo(app2.packageName!!, ignoreCase = true) }
                                "SORT_APPS_BY_PACKAGE_NAME_DESCENDING"-> selectedItemCatalog.userApps.sortWith { app1:AppInfo, app2:AppInfo -> app2.packageName!!.compareTo(app1.packageName!!, ignoreCase = true) }
                                else-> selectedItemCatalog.userApps.sortWith { app1:AppInfo, app2:AppInfo -> app1.appName!!.compareTo(app2.appName!!, ignoreCase = true) }
                            }

                            // Stored after every add so the catalog count always equals the number
                            // of entries in userApps.
                            selectedItemCatalog.userAppCount = selectedItemCatalog.userApps.size
                    } else {
                        if (isSystemPackage(resolveInfo)) {
                            var alreadyListed = false
                            val pack = packageActivityInfo.applicationInfo.packageName.toString()
                            try {
                                // The duplicate scan is bounded by selectedItemCatalog.systemAppCount,
                                // not systemApps.size. It relies on the assignment after each add
                                // keeping the two equal.
                                val systemAppCount = selectedItemCatalog.systemAppCount
                                if (systemAppCount > 0) {
                                    var i = 0
                                    while (i < systemAppCount) {
                                        if (selectedItemCatalog.systemApps[i].packageName == pack) {
                                            alreadyListed = true
                                            break
                                        }
                                        i++
                                    }
                                }
                            } catch (e: Exception) {
                                Log.d("Exception handled", "Exception Handled")
                            }
                            try {
                                Log.d("Systemapp1", pack)
                                if (!alreadyListed) {
                                    selectedItemCatalog.systemApps.add(AppInfo(getAppName(pack),pack,getFirstInstalled(pack),getLastUpdateed(pack),getAppVersion(pack),getAppIconURIByPackageName(pack),"SYSTEM_APP"))
                                }
                            } catch (e: Exception) {
                                Log.d("Exception handled", "Exception Handled")
                            }

                            // This block has no package-name cases, so
                            // SORT_APPS_BY_PACKAGE_NAME_ASCENDING and _DESCENDING reach the else
                            // branch and sort system apps by name ascending.
                            when(sortAppsBy){
                                "SORT_APPS_BY_NAME_ASCENDING"-> selectedItemCatalog.systemApps.sortWith { app1:AppInfo, app2:AppInfo -> app1.appName!!.compareTo(app2.appName!!, ignoreCase = true) }
                                "SORT_APPS_BY_NAME_DESCENDING"-> selectedItemCatalog.systemApps.sortWith { app1:AppInfo, app2:AppInfo -> app2.appName!!.compareTo(app1.appName!!, ignoreCase = true) }
                                "SORT_APPS_BY_INSTALLED_DATE_ASCENDING"-> {
                                    // The system-app date sorts use the same secondWord parse.
                                    // Unparseable or empty dates compare as 0.
                                    val sdf = SimpleDateFormat("dd/MM/yyyy")
                                    selectedItemCatalog.systemApps.sortWith{app1:AppInfo,app2:AppInfo ->
                                        try {
                                            sdf.parse(secondWord(app1.firstInstalled!!)).compareTo(sdf.parse(secondWord(app2.firstInstalled!!)))
                                        } catch (e: Exception) {
                                            0
                                        }}
                                }
                                "SORT_APPS_BY_INSTALLED_DATE_DESCENDING"-> {
                                    val sdf = SimpleDateFormat("dd/MM/yyyy")
                                    selectedItemCatalog.systemApps.sortWith{app1:AppInfo,app2:AppInfo ->
                                        try {
                                            sdf.parse(secondWord(app2.firstInstalled!!)).compareTo(sdf.parse(secondWord(app1.firstInstalled!!)))
                                        } catch (e: Exception) {
                                            0
                                        }}
                                }
                                "SORT_APPS_BY_UPDATED_DATE_ASCENDING"-> {
                                    val sdf = SimpleDateFormat("dd/MM/yyyy")
                                    selectedItemCatalog.systemApps.sortWith{app1:AppInfo,app2:AppInfo ->
                                        try {
                                            sdf.parse(secondWord(app1.lastUpdated!!)).compareTo(sdf.parse(secondWord(app2.lastUpdated!!)))
                                        } catch (e: Exception) {
                                            0
                                        }}
                                }
                                "SORT_APPS_BY_UPDATED_DATE_DESCENDING"-> {
                                    val sdf = SimpleDateFormat("dd/MM/yyyy")
                                    selectedItemCatalog.systemApps.sortWith{app1:AppInfo,app2:AppInfo ->
                                        try {
                                            sdf.parse(secondWord(app2.lastUpdated!!)).compareTo(sdf.parse(secondWord(app1.lastUpdated!!)))
                                        } catch (e: Exception) {
                                            0
                                        }}
                                }
                                else-> selectedItemCatalog.systemApps.sortWith { app1:AppInfo, app2:AppInfo -> app1.appName!!.compareTo(app2.appName!!, ignoreCase = true) }
                            }
                            // This keeps systemAppCount equal to the systemApps count, the bound
                            // used by the duplicate scan for the next entry.
                            selectedItemCatalog.systemAppCount = selectedItemCatalog.systemApps.size

                        }
                    }
                } else {
                    // A null entry in the query result is logged and skipped. It does not stop the
                    // loop.
                    Log.d("Exception Else", "Exception Else")
                }
            }
        }
        // The catalog can be returned with both lists empty, for example when the query threw or
        // matched nothing.
        return selectedItemCatalog
    }

    companion object {
        /**
         * Runs on each call to getFirstInstalled and getLastUpdateed. A new SimpleDateFormat is
         * made on every call rather than shared.
         */
        @SuppressLint("SimpleDateFormat")
        private fun formatDate(timestamp: Long): String {
            // Uses Calendar.getInstance(), so the date is in the device's default time zone. For
            // example, timestamp 0 gives "01/01/1970" when that zone is UTC. The "dd/MM/yyyy"
            // pattern must match the parse pattern used by the sorts.
            val dateFormat = SimpleDateFormat("dd/MM/yyyy")
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestamp
            return dateFormat.format(calendar.time)
        }
        // Second whitespace-separated word of the text (the date part), or " " if there is none.
        fun secondWord(str: String) = str
            .split("\\s+".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray().run {
                // Worked cases: "Installed 05/03/2021" splits to ["Installed", "05/03/2021"] and
                // index 1 is returned. "" splits to [""], dropLastWhile empties the array, and
                // index 1 throws, so txt stays " ".
                var txt = " "
                try { txt = this[1] } catch (e: Exception) {}
                txt
            }
    }

     /**
      * Returns the labels of non-system launcher activities in query order, with no sorting or
      * duplicate removal. A package with two launcher activities gives its label twice. The query
      * has no try block here, so its exceptions reach the caller.
      */
     fun getAllInstalledApkInfoAppName(): List<String> {
        val apkInfoList: MutableList<String> = ArrayList()
        var packageAppList: MutableList<ResolveInfo>

        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED

        // Unlike appManagerInitValues, this call is not guarded, so a failing query propagates out
        // of the method.
        packageAppList = context!!.packageManager.queryIntentActivities(intent, 0)

            for (resolveInfo in packageAppList) {
                val packageActivityInfo = resolveInfo.activityInfo
                if (!isSystemPackage(resolveInfo)) {
                    // Each name comes from getAppName, so a package that cannot be looked up adds
                    // "" to the list.
                    val apkInfo = packageActivityInfo.applicationInfo.packageName
                    val name= getAppName(apkInfo)
                  apkInfoList.add(name)
                }
            }
        return  apkInfoList
    }
    /**
     * Package names of non-system launcher entries, in query order. The same package can appear
     * more than once when it has several launcher activities.
     */
    fun getAllInstalledUserApkInfo(): List<String> {
        val apkInfoList: MutableList<String> = ArrayList()
        var packageAppList: MutableList<ResolveInfo>

        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED

        // Runs the same MAIN/LAUNCHER query again, with no caching between methods.
        packageAppList = context!!.packageManager.queryIntentActivities(intent, 0)

        for (resolveInfo in packageAppList) {
            val packageActivityInfo = resolveInfo.activityInfo
            if (!isSystemPackage(resolveInfo)) {
                val apkInfo = packageActivityInfo.applicationInfo.packageName
                apkInfoList.add(apkInfo)
            }
        }
        return apkInfoList
    }

    /**
     * Mirror image of getAllInstalledUserApkInfo that keeps only entries whose FLAG_SYSTEM bit is
     * set. Duplicates are not removed.
     */
    fun getAllInstalledSystemApkInfo(): List<String> {
        val apkInfoList: MutableList<String> = ArrayList()
        var packageAppList: MutableList<ResolveInfo>

        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED

            // The query is unguarded here too, so its exceptions reach the caller.
            packageAppList = context!!.packageManager.queryIntentActivities(intent, 0)

        for (resolveInfo in packageAppList) {
            val packageActivityInfo = resolveInfo.activityInfo
                if (isSystemPackage(resolveInfo)) {
                    val apkInfo = packageActivityInfo.applicationInfo.packageName
                   apkInfoList.add(apkInfo)
                }
        }
        return  apkInfoList
    }

    /**
     * Returns the package's icon Drawable. If the package is not found, it falls back to this
     * app's own ic_launcher mipmap.
     */
    fun getAppIconByPackageName(packageName: String): Drawable?{
        var icon: Drawable? = null
        try {
            icon = context!!.packageManager.getApplicationIcon(packageName)
        }catch (ae: PackageManager.NameNotFoundException){
            ae.printStackTrace()
            // Uses context!! again, so the fallback also requires a non-null Context.
            icon = ContextCompat.getDrawable(context!!,R.mipmap.ic_launcher)
        }
        return icon
    }
}
