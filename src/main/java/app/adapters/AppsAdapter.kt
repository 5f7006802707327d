/*
 * Lists installed apps as cards in a RecyclerView and wires each card to actions: launching the
 * app, opening its system settings page, and a popup menu for sharing the APK, showing a details
 * dialog, uninstalling and opening its store page. The adapter keeps one mutable list of AppInfo
 * that sorting and the two list-replacement methods clear and refill in place before a full
 * notifyDataSetChanged. Slow work runs as coroutines on Dispatchers.IO inside a MainScope that the
 * adapter exposes as its own CoroutineScope, and results come back to the main thread before any
 * view is touched. Sharing copies the APK into a "shared" folder under the app's files directory
 * and hands a FileProvider URI to a chooser, coordinating through sharing, abort and uninstall
 * flags held on MainActivity.stackFragments.
 */
package app.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.welteza.deviceinfo.Adapters.ApkInfoExtractor
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.activities.MainActivity

import app.info.AppInfo

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat

/**
 * Takes the list by reference and mutates it: sortApps, replaceAppList and updateAppList all clear
 * and refill it, so a caller holding the same list object sees those changes.
 */
class AppsAdapter(
    context: Context,
    private val appInfoList: MutableList<AppInfo>,

) :
    RecyclerView.Adapter<AppsAdapter.ViewHolder>(), CoroutineScope {

    private val context: Context = context
    /**
     * MainScope pairs a SupervisorJob with Dispatchers.Main, so a failing child coroutine does not
     * cancel the others, and a launch without a dispatcher would run on the main thread.
     */
    private val scope: CoroutineScope = MainScope()
    /**
     * Shared by every row: it holds the details dialog most recently created by this adapter, and
     * the close button of any such dialog dismisses whatever this field holds at click time.
     */
    private var dialog: AlertDialog? = null

    /**
     * Delegating to scope lets the bare launch calls in this class start coroutines in that
     * MainScope.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext


    /**
     * Looks up every child view once when a card is inflated, so binding only has to set text,
     * images and listeners.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardView: CardView = view.findViewById(R.id.card_viewAppManager)
        val appIcon: ImageView = view.findViewById(R.id.imageviewAppManager)
        val appName: TextView = view.findViewById(R.id.Apk_Name)
        val packageName: TextView = view.findViewById(R.id.Apk_Package_Name)
        val installedOn: TextView = view.findViewById(R.id.installed_On)
        val lastUpdated: TextView = view.findViewById(R.id.last_Updated_Text)
        val versionName: TextView = view.findViewById(R.id.app_VersionName)
        val openAppButton: Button = view.findViewById(R.id.buttontv_OpenApp)
        val openAppDetailsButton: Button = view.findViewById(R.id.buttontv_OpenAppDetails)
        val moreOptions: ImageView = view.findViewById(R.id.more_OptionsAppManager)
    }

    /**
     * Counts the backing list directly, so changes to it show on screen only after one of the
     * notify calls below.
     */
    override fun getItemCount(): Int {
        return appInfoList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Read once per bind and captured by the open and details listeners; it may be null, and
        // both listeners force it non-null with !!.
        val packageName = appInfoList[position].packageName()
        viewHolder.appName.text = appInfoList[position].appName()
        viewHolder.packageName.text = packageName
        val pictureUri = appInfoList[position].iconUri()
        try {
            // An empty URI means no icon is known, so the dark default drawable is set directly;
            // otherwise Glide loads the URI asynchronously and shows the light placeholder until
            // the image is ready.
            if (pictureUri != Uri.EMPTY) {
                Glide.with(context).load(pictureUri).placeholder(R.drawable.admob_device_info_act)
                    .into(viewHolder.appIcon)
            } else {
                val defaultIcon =
                    ContextCompat.getDrawable(context, R.drawable.admob_device_info_act_dark)
                viewHolder.appIcon.setImageDrawable(defaultIcon)
            }
        } catch (exception: Exception) {
            // Any failure while starting the load falls back to the same dark default as the
            // empty-URI case.
            val defaultIcon =
                ContextCompat.getDrawable(context, R.drawable.admob_device_info_act_dark)
            viewHolder.appIcon.setImageDrawable(defaultIcon)
        }
        viewHolder.versionName.text = appInfoList[position].versionName()
        viewHolder.installedOn.text = appInfoList[position].installedOn()
        viewHolder.lastUpdated.text = appInfoList[position].lastUpdated()

        // Opens the system details page for this package; when no activity handles that action it
        // falls back to the general app list, and a failure there is only logged.
        viewHolder.openAppDetailsButton.setOnClickListener { view ->
            try {
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                )
                intent.data = Uri.parse("package:${packageName!!}")
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                try {
                    val intent =
                        Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                    context.startActivity(intent)
                } catch (excp: Exception) {
                    Log.d("Exception Handled", "handled")
                }
            }
        }

        viewHolder.openAppButton.setOnClickListener { view ->
            try {
                val packageManager = context.packageManager
                // getLaunchIntentForPackage returns null for packages with no launcher entry, in
                // which case nothing opens and only a log line is written.
                val intent = packageManager.getLaunchIntentForPackage(packageName!!)
                if (intent != null) {
                    context.startActivity(intent)
                } else {
                    Log.d("Exception", "Exception Handled")
                }
            } catch (e: Exception) {
                Log.d("Exception", "Exception Handled")
            }
        }

        viewHolder.moreOptions.setOnClickListener { view ->
            val popupMenu = PopupMenu(context, viewHolder.moreOptions)
            popupMenu.menuInflater.inflate(R.menu.appmanager_details_menu, popupMenu.menu)
            try {
                val installType = appInfoList[position].installType()
                // Only an installType exactly equal to "SYSTEM_APP" removes the uninstall entry;
                // any other value, or an exception while reading it, keeps the entry.
                if (installType == "SYSTEM_APP") {
                    popupMenu.menu.removeItem(R.id.uninstall_app_appmanager_menuitem)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("Exception", "Handled in init more options")
            }

            popupMenu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.share_appmanager_menuitem -> {
                        try {
                            val appName = appInfoList[position].appName()
                            val appPackageName = appInfoList[position].packageName()
                            // Both flags are cleared before a new share, so a stale abort left by
                            // an earlier share does not stop this one.
                            MainActivity.stackFragments.setSharing(false)
                            MainActivity.stackFragments.setAborted(false)
                            shareApk(context, appName, appPackageName)
                        } catch (exc: Exception) {
                            exc.printStackTrace()
                            Log.d("Exception Handled", "Handled in share ")
                        }
                    }
                    // Builds the details dialog on the main thread, starts a background coroutine
                    // to fill it and shows it right away; the fields are filled whenever that
                    // coroutine returns to the main thread, which can be before or after the
                    // dialog appears.
                    R.id.more_info_appmanager -> {
                        val packageName = appInfoList[position].packageName()
                        try {
                            val builder = AlertDialog.Builder(context, R.style.ThemeDialogAlertCurvedStyle)
                            val view: View = LayoutInflater.from(context).inflate(
                                R.layout.app_more_info_app_manager_dialog,
                                null
                            )
                            builder.setView(view)

                            //UI Elements
                            val appName = view.findViewById<TextView>(R.id.app_more_info_App_Name)
                            val packageNameTextView =
                                view.findViewById<TextView>(R.id.app_more_info_Package_Name)
                            val dataDir =
                                view.findViewById<TextView>(R.id.app_more_info_Data_Dir)
                            val minSDKLinLayout =
                                view.findViewById<LinearLayout>(R.id.min_sdk_app_info_Lin_layout)
                            val minSDKVersion =
                                view.findViewById<TextView>(R.id.app_more_info_Min_SDK)
                            val categoryTopTextView =
                                view.findViewById<TextView>(R.id.app_more_info_category_info_top)
                            val categoryLinLayout =
                                view.findViewById<LinearLayout>(R.id.category_app_info_Lin_layout_app_manager)
                            val targetSDKVersion =
                                view.findViewById<TextView>(R.id.app_more_info_Target_SDK)
                            val permissionTextView =
                                view.findViewById<TextView>(R.id.app_more_info_permissions)
                            val servicesTextView =
                                view.findViewById<TextView>(R.id.app_more_info_services)
                            val contentProvidersTextView =
                                view.findViewById<TextView>(R.id.app_more_info_providers)
                            val broadcastReceiversTextView =
                                view.findViewById<TextView>(R.id.app_more_info_receivers)
                            val activitiesTextView =
                                view.findViewById<TextView>(R.id.app_more_info_activities)
                            val appNameString = appInfoList[position].appName()

                            // The context must be an Activity: any other context makes this cast
                            // throw, and the catch at the end of this branch logs it and no dialog
                            // is shown.
                            val mainActivity = WeakReference(context).get() as Activity

                            // Package queries run on Dispatchers.IO; the view references captured
                            // here are only written inside the withContext(Dispatchers.Main) block
                            // below.
                            launch(Dispatchers.IO) {
                                try {
                                    // A single space stays on screen when a lookup throws;
                                    // "Unknown" is used only when the package name is null.
                                    var targetSdkVersionString = " "
                                    var dataDirectory = " "
                                    // Rows that stay hidden while these are null.
                                    var minSDKVersionString: String? = null
                                    var category: String? = null

                                    val permissionFullString = StringBuilder()
                                    val serviceStringBuilder = StringBuilder()
                                    val contentProviderStringBuilder = StringBuilder()
                                    val activitiesStringBuilder = StringBuilder()
                                    val broadcastReceiverStringBuilder = StringBuilder()

                                    try {
                                        val packageManager = mainActivity.packageManager
                                        // A package that is no longer installed makes
                                        // getApplicationInfo throw, which skips the rest of this
                                        // block, including the component lookup below, and leaves
                                        // every builder empty.
                                        val appInfo = if (packageName == null) null
                                        else packageManager.getApplicationInfo(packageName, 0)
                                        if (appInfo == null) {
                                            targetSdkVersionString = "Unknown"
                                            dataDirectory = "Unknown"
                                        } else {
                                            try {
                                                targetSdkVersionString = appInfo.targetSdkVersion.toString()
                                                dataDirectory = "${appInfo.dataDir}"
                                                // minSdkVersion exists from API 24
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    minSDKVersionString = appInfo.minSdkVersion.toString()
                                                }
                                                // App categories exist from API 26
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    // getCategoryTitle returns null for an undefined
                                                    // category, and the string template turns that into
                                                    // the text "null", which the check below filters out
                                                    // so the category row stays hidden.
                                                    val categoryTitle = "${
                                                        ApplicationInfo.getCategoryTitle(
                                                            mainActivity,
                                                            appInfo.category
                                                        )
                                                    }"
                                                    if (categoryTitle.isNotEmpty() && categoryTitle != "null") {
                                                        category = categoryTitle
                                                    }
                                                }
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                                Log.d("Exception Handled", "Handled inside async app info")
                                            }
                                        }
                                        // INFO FOR REQUESTED PERMISSIONS , SERVICES AND OTHERS
                                        try {
                                            // The OR-ed flags request permissions and all four
                                            // component kinds in one call; each returned array is
                                            // null when the package declares none of that kind,
                                            // hence the null checks before every loop.
                                            val packageInfo = if (packageName == null) null
                                            else packageManager.getPackageInfo(
                                                packageName,
                                                PackageManager.GET_PERMISSIONS or PackageManager.GET_SERVICES or PackageManager.GET_PROVIDERS or PackageManager.GET_RECEIVERS or PackageManager.GET_ACTIVITIES
                                            )
                                            if (packageInfo != null) {
                                                if (packageInfo.requestedPermissions != null) {
                                                    // Each entry becomes one line ending in a newline,
                                                    // so three permissions give three lines and a
                                                    // trailing newline.
                                                    packageInfo.requestedPermissions.forEach { permission ->
                                                        permissionFullString.append(permission)
                                                            .append("\n")
                                                    }
                                                }
                                                // Services
                                                if (packageInfo.services != null) {
                                                    packageInfo.services.forEach { service ->
                                                        serviceStringBuilder.append(service.name)
                                                            .append("\n")
                                                    }
                                                }
                                                if (packageInfo.providers != null) {
                                                    packageInfo.providers.forEach { provider ->
                                                        contentProviderStringBuilder.append(provider.name)
                                                            .append("\n")
                                                    }
                                                }
                                                if (packageInfo.activities != null) {
                                                    packageInfo.activities.forEach { activity ->
                                                        activitiesStringBuilder.append(activity.name)
                                                            .append("\n")
                                                    }
                                                }
                                                if (packageInfo.receivers != null) {
                                                    packageInfo.receivers.forEach { receiver ->
                                                        broadcastReceiverStringBuilder.append(
                                                            receiver.name
                                                        ).append("\n")
                                                    }
                                                }
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            Log.d("Exception Handled", "Handled inside async app info")
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        Log.d("Exception Handled", "Handled inside async app info")
                                    }

                                    // Each builder that stayed empty is replaced by its "No ...
                                    // found" text instead of leaving a blank field.
                                    withContext(Dispatchers.Main) {
                                        appName.text = appNameString //UI processes on UIthread
                                        packageNameTextView.text = packageName
                                        targetSDKVersion.text = targetSdkVersionString
                                        dataDir.text = dataDirectory
                                        permissionTextView.text = if (permissionFullString.isNotEmpty()) permissionFullString else "No permissions found"
                                        servicesTextView.text = if (serviceStringBuilder.isNotEmpty()) serviceStringBuilder else "No services found"
                                        contentProvidersTextView.text = if (contentProviderStringBuilder.isNotEmpty()) contentProviderStringBuilder else "No providers found"
                                        activitiesTextView.text = if (activitiesStringBuilder.isNotEmpty()) activitiesStringBuilder else "No activities found"
                                        broadcastReceiversTextView.text = if (broadcastReceiverStringBuilder.isNotEmpty()) broadcastReceiverStringBuilder else "No receivers found"
                                        // The min SDK and category rows become visible only when a
                                        // value was found, so on older platform levels, or for an
                                        // undefined category, they keep the visibility set in the
                                        // layout.
                                        if (minSDKVersionString != null) {
                                            minSDKLinLayout.visibility = View.VISIBLE
                                            minSDKVersion.text = minSDKVersionString // setting Value
                                        }
                                        if (category != null) {
                                            categoryTopTextView.text = category //Heading
                                            categoryLinLayout.visibility = View.VISIBLE
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }


                            val appManagerMoreInfoCloseButton =
                                view.findViewById<Button>(R.id.app_more_info_close_dialog)
                            // Reads the shared dialog field when clicked rather than capturing
                            // this particular dialog.
                            appManagerMoreInfoCloseButton.setOnClickListener {
                                dialog!!.dismiss()
                            }
                            dialog = builder.create()

                            try {
                                // Tapping outside the dialog also dismisses it.
                                dialog!!.setCanceledOnTouchOutside(true)
                                dialog!!.show()

                            } catch (e: Exception) {
                                Log.d("Exception Handled", "Handled")
                            }
                        } catch (e: Exception) {
                            Log.d("Exception Handled", "Handled")
                        }
                    }
                    R.id.uninstall_app_appmanager_menuitem -> {
                        val packageName = appInfoList[position].packageName()
                        try {
                            // The uninstall flag is raised before the system uninstall screen
                            // starts and lowered again if starting it throws, so it stays set only
                            // when that screen was actually launched.
                            MainActivity.stackFragments.SetUninstall(true)
                            val intent = Intent(Intent.ACTION_UNINSTALL_PACKAGE)
                            intent.data = Uri.parse("package:${packageName!!}")
                            context.startActivity(intent)
                        } catch (exc: Exception) {
                            MainActivity.stackFragments.SetUninstall(false)
                            Log.d("Exception Handled", "Handled")
                        }
                    }
                    R.id.playstore_appmanager_menuitem -> {
                        val packageName = appInfoList[position].packageName()
                        try {
                            // Tries the store app's own URI scheme first; when no app handles it,
                            // the store's web page is opened instead, and a failure there is only
                            // logged.
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=${packageName!!}")
                                )
                            )

                        } catch (anfe: Exception) {
                            try {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=${packageName!!}")
                                    )
                                )
                            } catch (e: Exception) {
                                Log.d("Exception Handled", "Handled")
                            }
                        }
                    }
                }
                // Returning true marks every menu click as handled, including ids not matched
                // above.
                true
            }
            popupMenu.show()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the card itself.
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.card_view_layout, parent, false)
        return ViewHolder(itemView)
    }

    @SuppressLint("SimpleDateFormat")
    fun sortApps(listToBeSorted: MutableList<AppInfo>?, sortType: String) {
        if (listToBeSorted != null && listToBeSorted.isNotEmpty()) {
            when (sortType) {
                "SORT_APPS_BY_NAME_ASCENDING" -> {
                    // In every comparator a value that is null or cannot be read sorts before all
                    // readable ones, so the order stays consistent and the sort never aborts.
                    listToBeSorted.sortWith { lhs, rhs ->
                        nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(lhs.appName(), rhs.appName())
                    }
                }
                "SORT_APPS_BY_NAME_DESCENDING" -> {
                    // Swapping the arguments reverses the order and also moves null names to the
                    // end: for "alpha", "Beta" and null the ascending result is null, alpha, Beta,
                    // while this one gives Beta, alpha, null.
                    listToBeSorted.sortWith { lhs, rhs ->
                        nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(rhs.appName(), lhs.appName())
                    }
                }
                "SORT_APPS_BY_PACKAGE_NAME_ASCENDING" -> {
                    listToBeSorted.sortWith { lhs, rhs ->
                        nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(lhs.packageName(), rhs.packageName())
                    }
                }
                "SORT_APPS_BY_PACKAGE_NAME_DESCENDING" -> {
                    listToBeSorted.sortWith { lhs, rhs ->
                        nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(rhs.packageName(), lhs.packageName())
                    }
                }
                "SORT_APPS_BY_UPDATED_DATE_ASCENDING" -> {
                    // One formatter serves the whole sort; compareValues ranks a null date below
                    // any real date, so here unreadable dates come first, while the descending
                    // branches, which swap the arguments, put them last.
                    val sdFormatter = SimpleDateFormat("dd/MM/yyyy")
                    listToBeSorted.sortWith { lhs, rhs ->
                        compareValues(parseDate(sdFormatter, lhs.lastUpdated()), parseDate(sdFormatter, rhs.lastUpdated()))
                    }
                }
                "SORT_APPS_BY_UPDATED_DATE_DESCENDING" -> {
                    val sdFormatter = SimpleDateFormat("dd/MM/yyyy")
                    listToBeSorted.sortWith { lhs, rhs ->
                        compareValues(parseDate(sdFormatter, rhs.lastUpdated()), parseDate(sdFormatter, lhs.lastUpdated()))
                    }
                }
                "SORT_APPS_BY_INSTALLED_DATE_ASCENDING" -> {
                    val sdFormatter = SimpleDateFormat("dd/MM/yyyy")
                    listToBeSorted.sortWith { lhs, rhs ->
                        compareValues(parseDate(sdFormatter, lhs.installedOn()), parseDate(sdFormatter, rhs.installedOn()))
                    }
                }
                "SORT_APPS_BY_INSTALLED_DATE_DESCENDING" -> {
                    val sdFormatter = SimpleDateFormat("dd/MM/yyyy")
                    listToBeSorted.sortWith { lhs, rhs ->
                        compareValues(parseDate(sdFormatter, rhs.installedOn()), parseDate(sdFormatter, lhs.installedOn()))
                    }
                }
                else -> { // Default sort by name ascending
                    listToBeSorted.sortWith { lhs, rhs ->
                        nullsFirst(String.CASE_INSENSITIVE_ORDER).compare(lhs.appName(), rhs.appName())
                    }
                }
            }
            // Clearing before addAll replaces the contents rather than appending to them.
            appInfoList.clear()
            appInfoList.addAll(listToBeSorted)
            notifyDataSetChanged()
        }
    }

    // The date in the second word of an "Installed dd/MM/yyyy" text, or null when it cannot be read
    private fun parseDate(formatter: SimpleDateFormat, text: String?): java.util.Date? = try {
        // A null text fails the !! assertion and unparsable text makes parse throw; both land in
        // the catch and yield null.
        formatter.parse(ApkInfoExtractor.secondWord(text!!))
    } catch (e: Exception) {
        null
    }

    /**
     * A null list leaves the adapter untouched, an empty one clears it and anything else replaces
     * its contents; every non-null call then redraws all rows.
     */
    fun replaceAppList(listOfApps: List<AppInfo>?) {
        if (listOfApps != null) {
            try {
                if (listOfApps.isNotEmpty()) {
                    appInfoList.clear()
                    appInfoList.addAll(listOfApps)
                } else {
                    appInfoList.clear()
                }
                notifyDataSetChanged()
            } catch (e: Exception) {
                Log.d("Exception", "Handled")
            }
        }
    }

    /**
     * Behaves the same as replaceAppList: null is ignored, an empty list clears, any other list
     * replaces the contents, then all rows redraw.
     */
    fun updateAppList(updateList: List<AppInfo>?) {
        if (updateList != null) {
            try {
                if (updateList.isNotEmpty()) {
                    appInfoList.clear()
                    appInfoList.addAll(updateList)
                } else {
                    appInfoList.clear()
                }
                notifyDataSetChanged()
            } catch (exc: Exception) {
                Log.d("Exception", "Handled")
            }
        }
    }


    // Copies the apk into the shared folder; returns the new file's path, or " " on failure
    private fun copyApkToCache(
        context: Context,
        apkPath: String,
        apkName: String?,
    ): String {
        val file = File(apkPath)
        var ins: InputStream? = null
        var out: OutputStream? = null

        val outFile: File
        try {
            // The folder sits under the app's private files directory and is created on demand.
            val sharedDirectory = context.filesDir.toString() + "/shared"
            val sharedDirectoryFile = File(sharedDirectory)
            if (!sharedDirectoryFile.isDirectory) {
                sharedDirectoryFile.mkdirs()
            }
            val destinationPath = sharedDirectoryFile.path
            // Spaces are removed and the name lowercased, so "My App" becomes myapp.apk; a null
            // name gives null.apk through the string template.
            outFile = File("$destinationPath/${apkName?.replace(" ", "")?.toLowerCase()}.apk")
            val isCreated = if (!outFile.exists()) {
                try {
                    outFile.createNewFile()
                } catch (exception: Exception) {
                    Log.d("Exception Handled", "Handled while creating directory")
                    false
                }
            } else {
                false
            }
            // A file that already existed counts as a failure as well, so this method never writes
            // into an earlier copy.
            if (!isCreated) {
                return " "
            }
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled inside copy")
            return " "
        }
        try {
            ins = FileInputStream(file)
            out = FileOutputStream(outFile)
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled while opening stream")
            // If only the output stream failed to open, the already opened input stream is closed
            // here before returning.
            ins?.close()
            return " "
        }

        // Copies in chunks of 4096 bytes.
        val buffer = ByteArray(1024 * 4)
        var read: Int
        try {
            if (ins != null) {
                while (true) {
                    read = ins.read(buffer)
                    if (read < 0) break
                    if (out != null) {
                        // The abort flag is checked once per chunk; on abort both streams close
                        // and the partly written path is returned, and shareApk reads the same
                        // flag afterwards and does not share.
                        if (MainActivity.stackFragments.isAborted) {
                            Log.d("insideabort1", "app manager app share aborted")
                            ins.close()
                            out.close()
                            return outFile.path
                        }
                        out.write(buffer, 0, read)
                    }
                }
            }
        } catch (IOEx: Exception) {
            IOEx.printStackTrace()
            Log.d("Exception Handled", "Handled while writing")
            // A copy cut short is a failure, so the truncated file is not shared.
            try {
                ins?.close()
                out?.close()
            } catch (e: Exception) {
                Log.d("Exception Handled", "Handled inside copy")
            }
            return " "
        }
        // Closing the output stream flushes it; the path is returned only after both closes
        // succeed.
        try {
            ins?.close()
            out?.close()
            return outFile.path
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled inside copy")
        }
        return " "
    }

    /**
     * Starts a background copy of the APK for the given package and, once that job completes
     * without being cancelled, opens a share chooser for the copy. The context is held through a
     * WeakReference so the job does not keep it alive.
     */
    fun shareApk(con: Context, appName: String?, appPackageName: String?) {
        val contextReference = WeakReference(con)
        // Written by the coroutine and read by the completion handler; the single space means
        // there is no file to share.
        var filePathToPass = " "
        var isAborted = false


        val job = launch(Dispatchers.IO) {
            try {
                val mainActivity = contextReference.get()
                if (mainActivity != null) {
                    try {
                        // Empties the shared folder first, so each share starts without earlier
                        // copies and the copy below runs afresh.
                        val dir = File(mainActivity.filesDir.toString() + "/shared/")
                        val files = dir.listFiles()
                        if (files != null) {
                            for (file in files) {
                                if (file.exists()) {
                                    file.delete()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.d("Exception Handled", "Handled in do in bg")
                    }

                    try {
                        isAborted = MainActivity.stackFragments.isAborted

                        val mainIntent = Intent(Intent.ACTION_MAIN, null)
                        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)

                        // Only packages with a launcher activity appear in this query; matching is
                        // case-insensitive, and the last matching entry sets the APK path.
                        val pkgAppsList = mainActivity.packageManager.queryIntentActivities(mainIntent, 0)
                        var file: File? = null
                        var filepath: String
                        for (info in pkgAppsList) {
                            try {
                                val pack = info.activityInfo.applicationInfo.packageName.toLowerCase()
                                if (pack == appPackageName?.toLowerCase()) {
                                    filepath = info.activityInfo.applicationInfo.publicSourceDir
                                    file = File(filepath)
                                    Log.d("Filepath1", "Path of apk: ${file.path}")
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Log.d("Exception Handled", "Handled while getting apk path")
                            }
                        }
                        val destinationPath = mainActivity.filesDir.toString()
                        // Builds the same file name that copyApkToCache writes, so the exists
                        // check below can find an earlier copy.
                        filePathToPass = "$destinationPath/shared/${appName?.replace(" ", "")?.toLowerCase()}.apk"
                        Log.d("Filepath1", "File path temp : $filePathToPass")

                        if (!File(filePathToPass).exists()) {
                            // The source is the publicSourceDir found above; the returned value
                            // replaces the path and becomes a single space when the copy fails.
                            filePathToPass = copyApkToCache(context, file!!.path, appName)
                        }
                        // The abort flag is read after the copy, so an abort raised during it
                        // stops the share, and the flag is then reset for the next share.
                        MainActivity.stackFragments.setSharing(true)
                        isAborted = MainActivity.stackFragments.isAborted
                        MainActivity.stackFragments.setAborted(false)
                        Log.d("Filepath1", "Final path : $filePathToPass")
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.d("Exception Handled", "Handled in main outer")
                    }
                }

                withContext(Dispatchers.Main) {
                    Log.d("share1","apk share reached ui thread")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The handler runs once the job finishes, whether normally or by cancellation, and reads
        // the two captured variables the coroutine wrote.
        job.invokeOnCompletion { throwable ->
            Log.d("share1","invokeonCompletion reached")

            // A cancelled job only clears the abort flag and shares nothing.
            if (job.isCancelled && job.isCompleted){
                MainActivity.stackFragments.setAborted(false)
                Log.d("share1","on cancelled invoked")
                return@invokeOnCompletion
            }
            if (!job.isCancelled && job.isCompleted){
                Log.d("share1","on sharepostexec reached")
                try {
                    val shareContext = contextReference.get()
                    // Sharing happens only when a path was produced and no abort was seen;
                    // otherwise the abort flag is cleared.
                    if (filePathToPass != " " && !isAborted) {
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.type = "application/vnd.android.package-archive"
                        // FileProvider turns the private file into a content URI that the
                        // receiving app can read; the file has to lie in a folder that the
                        // provider's configuration exposes.
                        val uri = FileProvider.getUriForFile(
                            shareContext!!,
                            "com.welteza.deviceinfo.provider",
                            File(filePathToPass)
                        )
                        Log.d("Filepath1", "final uri: $uri")
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                        shareContext.startActivity(Intent.createChooser(shareIntent, "Share app using"))
                    }
                    else {
                        MainActivity.stackFragments.setAborted(false)
                    }
                } catch (e: java.lang.Exception) {
                    Log.d("Exception Handled", "Handled in post execute1")
                }
            }

        }

    }

}
