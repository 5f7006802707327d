/*
 * Shows the device's installed apps as a user list or a system list, with a name search, a type
 * spinner and a sort dialog. onViewCreated creates empty lists and a progress dialog, then calls
 * loadApps, which reads an ItemCatalog from ApkInfoExtractor on the IO dispatcher and fills
 * userApps and systemApps. It then copies the chosen type into mergedApps and allApps, and on the
 * main thread attaches an AppsAdapter and wires the search box and spinner. allApps always holds
 * the current type's full list and is what filterApps narrows, while the adapter shows the
 * filtered copy. onResume calls refreshApps when MainActivity.stackHolder.isLoadRequested is set,
 * reusing the same adapter, and onDestroyView cancels running loads through the fragment's own
 * coroutine scope.
 */
package app.info.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.AppsAdapter
import app.info.AppInfo
import app.info.ItemCatalog
import app.util.PreferenceStore
import com.welteza.deviceinfo.Adapters.ApkInfoExtractor
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.Utilities.InfoUtilities
import com.welteza.deviceinfo.activities.MainActivity
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements CoroutineScope, so each bare launch call in this class becomes a child of scope's
 * job.
 */
class FragmentAppManager : Fragment(), CoroutineScope {

    /**
     * A one-column GridLayoutManager created in onViewCreated and attached to recyclerView at the
     * start of loadApps' main-thread block.
     */
    private var layoutManager: RecyclerView.LayoutManager? = null

    /**
     * Shadows Fragment.getContext; set to the host activity in onViewCreated only when isAdded,
     * and every context!! below depends on that having happened.
     */
    private var context: Context? = null

    private var adapter: AppsAdapter? = null

    /**
     * A stored key read under "SORT_APPS_BY", matched against the eight SORT_APPS_BY_* strings in
     * showSortDialog and passed to ApkInfoExtractor by both load methods.
     */
    private var sortOrder = ""

    private var searchBoxLayout: LinearLayout? = null

    private var searchBox: EditText? = null

    private var appTypeSpinner: Spinner? = null

    /**
     * Compared by text with the spinner's selected label: index 0 means user apps, index 1 system
     * apps.
     */
    private var appTypeNames: Array<String> = arrayOf()

    private var counterText: TextView? = null

    private var recyclerView: RecyclerView? = null

    /**
     * The full list of the currently selected type; filterApps searches it, and a type switch or
     * refresh clears and refills it.
     */
    private var allApps: MutableList<AppInfo>? = null

    /**
     * Every user app from the latest catalog, kept even while system apps are shown so the spinner
     * can switch back without reloading.
     */
    private var userApps: MutableList<AppInfo>? = null

    private var systemApps: MutableList<AppInfo>? = null

    /**
     * The list handed to the AppsAdapter constructor in loadApps; later type switches go through
     * replaceAppList instead.
     */
    private var mergedApps: MutableList<AppInfo>? = null

    /**
     * Either "APPS_SELECTED_USER_APPS" or "APPS_SELECTED_SYSTEM_APPS"; it decides which list
     * refreshApps and the sort dialog act on and what onSaveInstanceState records.
     */
    private var selectedAppType = ""

    private var emptyText: TextView? = null

    private var recyclerLayout: LinearLayout? = null

    private var sortButton: ImageButton? = null

    /**
     * The count with a leading space, e.g. 42 becomes " 42", so "$userAppCountText user apps"
     * reads " 42 user apps".
     */
    private var userAppCountText = ""

    private var systemAppCountText = ""

    /**
     * The latest catalog; set to null when extraction throws, which sends both load methods into
     * their empty branch.
     */
    private var initValues: ItemCatalog? = null
    /**
     * MainScope gives a main-dispatcher SupervisorJob, so a failing child does not cancel
     * siblings; the load methods switch to Dispatchers.IO explicitly.
     */
    private val scope: CoroutineScope = MainScope()

    /**
     * Holds whichever dialog was created last, the progress dialog from createLoadingDialog or the
     * sort dialog from showSortDialog; every show and dismiss acts on that one.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Set to "APP_SORT_DIALOG" once the sort dialog has been opened; onSaveInstanceState needs
     * this tag plus a showing dialog to save the open state.
     */
    private var pendingDialogTag: String? = null
    /**
     * Restored from the saved state; loadApps reopens the sort dialog at the end of its first load
     * when true.
     */
    private var showSortDialogOnRestore = false

    /**
     * Delegates to scope so launch, withContext and cancelChildren in this class all act on the
     * same job.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Deletes each entry directly under filesDir/shared/. listFiles returns null when the
     * directory is missing or not a directory, so the ?. turns that into a no-op, and a non-empty
     * subdirectory is not removed because File.delete returns false for it.
     */
    private fun deleteSharedFiles(context: Context){
        try{

            val dir = context.filesDir.toString() + "/shared/"
            val fileList : Array<File>? = File(dir).listFiles()
            fileList?.forEach {
                if (it != null && it.exists()) {
                    it.delete()
                }
            }


        }catch (e:Exception){
            e.printStackTrace()
            Log.d("Exception Handled","Handled in clear cache")
        }

    }

    /**
     * Does nothing while no dialog exists; otherwise visible must be non-null because of the !!,
     * and showing is skipped while the activity is finishing.
     */
    private fun setLoadingVisible(visible: Boolean?) {
        if (loadingDialog != null) {
            if (visible!!) {
                if (!requireActivity().isFinishing) {

                    loadingDialog?.show()
                }
            } else
                loadingDialog?.dismiss()
        }
    }

    /**
     * Keeps the apps whose lowercased name contains the lowercased query with all spaces removed,
     * e.g. "goo gle" becomes "google" and matches "Google Maps". An empty query copies all of
     * allApps, and a null appName throws at the !!.
     */
    private fun filterApps(filterString: String) {

        val filterList: MutableList<AppInfo> = ArrayList()
        if (filterString.isNotEmpty()) {

            for (i in allApps!!.indices) {
                val appName = allApps?.get(i)?.appName!!
                if (appName.lowercase(Locale.getDefault())
                        .contains(filterString.replace(" ", "").lowercase(Locale.getDefault()))
                ) {
                    filterList.add(allApps!![i])
                }
            }
        } else {
            Log.d("Filter1", "$filterString shouldbe called${allApps?.size}")
            if (filterString.isEmpty()) {
                filterList.clear()
                allApps?.let { filterList.addAll(it) }
            }

        }

        // The adapter always gets a new list, so allApps stays unfiltered for the next keystroke.
        adapter?.updateAppList(filterList)
    }

    //for progress alert

    private fun createLoadingDialog() {
        // Builds the progress dialog and stores it in loadingDialog without showing it. Since it
        // is not cancelable, back and outside touches leave it open until setLoadingVisible(false)
        // or onDestroyView closes it.
        val dialogBuilder = AlertDialog.Builder(
            context!!,
            R.style.ThemeDialogAlertCurvedStyle
        )
        val inflater = LayoutInflater.from(context)
        val dialogView: View =
            inflater.inflate(R.layout.progress_alert_app_manager_loading, null)
        dialogBuilder.setView(dialogView)
        loadingDialog = dialogBuilder.create()
        loadingDialog?.setCancelable(false)
        loadingDialog?.setCanceledOnTouchOutside(false)
    }

    /**
     * Re-reads the stored key so the dialog preselects the saved order, then tags the dialog for
     * onSaveInstanceState.
     */
    private fun onSortButtonClick(view: View) {
        sortOrder = PreferenceStore.readStringPref(context!!, "SORT_APPS_BY")


        showSortDialog()
        pendingDialogTag = "APP_SORT_DIALOG"
    }

    /**
     * Builds the sort dialog with eight radio buttons and checks the one matching sortOrder; an
     * empty or unknown key leaves none checked. The new dialog replaces whatever loadingDialog
     * held.
     */
    private fun showSortDialog() {
        val sortDialogBuilder = AlertDialog.Builder(
            context!!,
            R.style.ThemeDialogAlertCurvedStyle
        )

        val inflater = LayoutInflater.from(context)

        val dialogView: View =
            inflater.inflate(R.layout.app_manager_sort_dialog, null)
        sortDialogBuilder.setView(dialogView)

        //find items
        val selectAppByNameAsc: RadioButton =
            dialogView.findViewById(R.id.radio_appmanager_sort_by_name_asc)
        val selectAppByPackageNameAsc: RadioButton =
            dialogView.findViewById(R.id.radio_appmanager_sort_by_packagename_asc)
        val selectAppByInstalledDateAsc: RadioButton =
            dialogView.findViewById(R.id.radio_appmanager_sort_by_installeddate_asc)
        val selectAppByUpdatedDateAsc: RadioButton =
            dialogView.findViewById(R.id.radio_appmanager_sort_by_updateddate_asc)
        val selectAppByNameDesc: RadioButton =
            dialogView.findViewById(R.id.radio_appmanager_sort_by_name_desc)
        val selectAppByPackageNameDesc: RadioButton =
            dialogView.findViewById(R.id.radio_appmanager_sort_by_packagename_desc)
        val selectAppByInstalledDateDesc: RadioButton =
            dialogView.findViewById(R.id.radio_appmanager_sort_by_installeddate_desc)
        val selectAppByUpdatedDateDesc: RadioButton =
            dialogView.findViewById(R.id.radio_appmanager_sort_by_updateddate_desc)

        //set initials
        when (sortOrder) {
            "SORT_APPS_BY_NAME_ASCENDING" -> selectAppByNameAsc.isChecked = true
            "SORT_APPS_BY_NAME_DESCENDING" -> selectAppByNameDesc.isChecked = true
            "SORT_APPS_BY_UPDATED_DATE_DESCENDING" -> selectAppByUpdatedDateDesc.isChecked = true
            "SORT_APPS_BY_PACKAGE_NAME_DESCENDING" -> selectAppByPackageNameDesc.isChecked = true
            "SORT_APPS_BY_INSTALLED_DATE_DESCENDING" -> selectAppByInstalledDateDesc.isChecked = true
            "SORT_APPS_BY_UPDATED_DATE_ASCENDING" -> selectAppByUpdatedDateAsc.isChecked = true
            "SORT_APPS_BY_PACKAGE_NAME_ASCENDING" -> selectAppByPackageNameAsc.isChecked = true
            "SORT_APPS_BY_INSTALLED_DATE_ASCENDING" -> selectAppByInstalledDateAsc.isChecked = true
        }

        val positiveButton = dialogView.findViewById<Button>(R.id.dialog_sort_appmanager_positive_app_view)
        val negativeButton = dialogView.findViewById<Button>(R.id.dialog_sort_appmanager_negative_app_view)


        // All eight radios are passed so onSortOptionConfirmed can read their state when the
        // button is pressed.
        positiveButton.setOnClickListener {
            onSortOptionConfirmed(
                selectAppByNameAsc,
                selectAppByPackageNameAsc,
                selectAppByInstalledDateAsc,
                selectAppByUpdatedDateAsc,
                selectAppByNameDesc,
                selectAppByPackageNameDesc,
                selectAppByInstalledDateDesc,
                selectAppByUpdatedDateDesc,
                it
            )

        }

        negativeButton.setOnClickListener {
            dismissSortDialog(it)
        }


        // Stored in loadingDialog so onSortOptionConfirmed, dismissSortDialog and onDestroyView
        // can close it.
        loadingDialog = sortDialogBuilder.create()

        // requireActivity throws IllegalStateException when the fragment is detached, and the
        // catch only logs that case.
        try {
            if (!requireActivity().isFinishing) {
                loadingDialog?.show()
            }
        } catch (e: Exception) {
            Log.d("Exception Handled", "Handled")
        }
    }

    /**
     * Maps the checked radio to its key, saves it and re-sorts the lists, then clears the search
     * and closes the dialog. With nothing checked, no key is saved or sorted, but the search is
     * still cleared and the dialog dismissed.
     */
    private fun onSortOptionConfirmed(
        selectAppByNameAsc: RadioButton,
        selectAppByPackageNameAsc: RadioButton,
        selectAppByInstalledDateAsc: RadioButton,
        selectAppByUpdatedDateAsc: RadioButton,
        selectAppByNameDesc: RadioButton,
        selectAppByPackageNameDesc: RadioButton,
        selectAppByInstalledDateDesc: RadioButton,
        selectAppByUpdatedDateDesc: RadioButton,
        view: View
    ) {

        // The branches are tested top to bottom, so only the first checked radio counts.
        val currentSort = when {
            selectAppByNameAsc.isChecked -> "SORT_APPS_BY_NAME_ASCENDING"
            selectAppByPackageNameAsc.isChecked -> "SORT_APPS_BY_PACKAGE_NAME_ASCENDING"
            selectAppByInstalledDateAsc.isChecked -> "SORT_APPS_BY_INSTALLED_DATE_ASCENDING"
            selectAppByUpdatedDateAsc.isChecked -> "SORT_APPS_BY_UPDATED_DATE_ASCENDING"
            selectAppByNameDesc.isChecked -> "SORT_APPS_BY_NAME_DESCENDING"
            selectAppByPackageNameDesc.isChecked -> "SORT_APPS_BY_PACKAGE_NAME_DESCENDING"
            selectAppByInstalledDateDesc.isChecked -> "SORT_APPS_BY_INSTALLED_DATE_DESCENDING"
            selectAppByUpdatedDateDesc.isChecked -> "SORT_APPS_BY_UPDATED_DATE_DESCENDING"
            else -> null
        }
        if (currentSort != null) {
            // Saved so that onViewCreated and onSortButtonClick read the same order next time.
            PreferenceStore.writeStringPref(context!!, "SORT_APPS_BY", currentSort)

            // Only the user or system list of the current type is re-sorted. If selectedAppType
            // has any other value, neither of them is re-sorted.
            when (selectedAppType) {
                "APPS_SELECTED_USER_APPS" -> {
                    adapter?.sortApps(userApps,currentSort)

                }
                "APPS_SELECTED_SYSTEM_APPS" -> {
                    adapter?.sortApps(systemApps,currentSort)

                }
            }
            // allApps, the search source, is re-sorted too: the box cleared below refills the list from it.
            adapter?.sortApps(allApps,currentSort)
            // Keeps the in-memory key in step with the preference, for the next dialog and for
            // refreshApps from onResume.
            sortOrder = currentSort
        }
        // Clearing the text fires afterTextChanged with "", so filterApps pushes the whole
        // re-sorted allApps to the adapter. This only happens once loadApps has installed the
        // watcher.
        try {
            searchBox?.text?.clear()
            searchBox?.clearFocus()
        } catch (e: Exception) {
            Log.d("Exception Handled", "handled")
        }
        loadingDialog?.dismiss()
    }

    /**
     * The view argument is unused; this closes whatever loadingDialog holds, which is the sort
     * dialog while it is open.
     */
    private fun dismissSortDialog(view: View) {
        loadingDialog?.dismiss()
    }

    /**
     * First load for a view: it appends to the lists rather than clearing them, so it relies on
     * the empty lists from onViewCreated. appsTypeToLoad must be "USER_APP" or "SYSTEM_APP"; any
     * other value leaves mergedApps empty and ends in the empty state.
     */
    fun loadApps(con: Context, sortAppsType: String, appsTypeToLoad: String) {

        // A weak reference keeps the background coroutine from holding the activity. If it has
        // been collected, extraction is skipped and initValues keeps its previous value.
        val contextReference = WeakReference(con)
        launch(Dispatchers.IO) {

            try {
                //do heavy stuff here

                val activityContext = contextReference.get()
                activityContext?.let {
                    try {
                        // The catalog supplies both counts and both lists; any exception becomes a
                        // null catalog.
                        initValues = ApkInfoExtractor(it, sortAppsType).appManagerInitValues()


                    } catch (e: Exception) {
                        initValues = null
                        Log.d("Exception Handled", "Exception Handled")
                    }

                }

                // The load counts as non-empty when either count is above zero. For example,
                // userAppCount 0 and systemAppCount 12 still takes this branch and shows 12 system
                // apps.
                if (initValues != null && ((initValues?.userAppCount ?: 0) > 0 || (initValues?.systemAppCount
                        ?: 0) > 0)
                ) {
                    userAppCountText = " " + initValues!!.userAppCount
                    systemAppCountText = " " + initValues!!.systemAppCount
                    Log.d("appmanager1initial", "user app count : $userAppCountText" +
                            "system app count : $systemAppCountText")


                    // The lists are appended to, so a second loadApps on the same view would list
                    // each app twice.
                    userApps?.addAll(initValues!!.userApps)
                    systemApps?.addAll(initValues!!.systemApps)
                    // Only the requested type goes into mergedApps and allApps; the other type
                    // waits in its own list for a spinner switch.
                    if (appsTypeToLoad == "USER_APP") {
                        userApps?.let { mergedApps?.addAll(it) }
                        userApps?.let { allApps?.addAll(it) }
                    } else if (appsTypeToLoad == "SYSTEM_APP") {
                        systemApps?.let { mergedApps?.addAll(it) }
                        systemApps?.let { allApps?.addAll(it) }
                    }
                    if (activityContext != null) {
                        // A new adapter is built on each call, wrapping mergedApps; it stays null
                        // if the context reference was cleared.
                        adapter = mergedApps?.let { AppsAdapter(activityContext, it) }
                    }
                } else {
                    // " " + 0 gives " 0", matching the format of the non-empty branch.
                    userAppCountText = " " + 0
                    systemAppCountText = " " + 0
                    userApps?.clear()
                    systemApps?.clear()
                    mergedApps?.clear()
                    allApps?.clear()


                    if (activityContext != null) {
                        // An adapter over an empty list; its itemCount of 0 sends the main-thread
                        // block into the empty state.
                        adapter = mergedApps?.let { AppsAdapter(activityContext, it) }
                    }
                }


                // All list and field writes above happen on IO before this switch, so the UI code
                // sees them complete.
                withContext(Dispatchers.Main) {
                    //set linear layout for the recycler initially
                    recyclerView?.layoutManager = layoutManager

                    // Either a null adapter (context gone) or zero items leads to the "No apps"
                    // state.
                    if (adapter != null && adapter!!.itemCount > 0) {
                        recyclerView?.adapter = adapter

                        if (appsTypeToLoad == "USER_APP") {

                            try {
                                // isRTL picks the label order, and any exception falls back to the
                                // left-to-right wording.
                                if (InfoUtilities.isRTL()) {
                                    counterText?.text = "User Apps $userAppCountText"

                                } else {
                                    counterText?.text = "$userAppCountText user apps"

                                }
                            } catch (e: java.lang.Exception) {
                                counterText?.text = "$userAppCountText user apps"

                            }
                            selectedAppType = "APPS_SELECTED_USER_APPS"

                        } else if (appsTypeToLoad == "SYSTEM_APP") {

                            try {
                                if (InfoUtilities.isRTL()) {
                                    counterText?.text = "System Apps $systemAppCountText"
                                } else {
                                    counterText?.text = "$systemAppCountText system apps"
                                }
                            } catch (e: java.lang.Exception) {
                                counterText?.text = "$systemAppCountText system apps"
                            }
                            selectedAppType = "APPS_SELECTED_SYSTEM_APPS"

                        }


                        // The watcher is added each time loadApps reaches this branch, and every
                        // edit reruns filterApps on the full text.
                        searchBox?.addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(
                                s: CharSequence,
                                start: Int,
                                count: Int,
                                after: Int
                            ) {
                            }

                            override fun onTextChanged(
                                s: CharSequence,
                                start: Int,
                                before: Int,
                                count: Int
                            ) {
                            }

                            override fun afterTextChanged(s: Editable) {
                                val filterString = s.toString()
                                filterApps(filterString)
                            }
                        })

                        searchBox?.isEnabled = true


                        // Installed before the setSelection call below, so that programmatic
                        // selection fires it and sets the counter and lists again.
                        appTypeSpinner?.onItemSelectedListener =
                            object : AdapterView.OnItemSelectedListener {
                                @SuppressLint("SetTextI18n")
                                override fun onItemSelected(
                                    parent: AdapterView<*>,
                                    view: View,
                                    position: Int,
                                    id: Long
                                ) {
                                    // The labels come from R.array.spinner_app_type and must equal
                                    // appTypeNames' strings; any other label reaches the else
                                    // branch and changes nothing.
                                    val selectedAppTypeName =
                                        parent.getItemAtPosition(position).toString()
                                    Log.d("appmanager1", "this spinner shouldnt be invoked")
                                    when {
                                        selectedAppTypeName == appTypeNames[0] -> {
                                            try {

                                                if (InfoUtilities.isRTL()) {
                                                    counterText?.text =
                                                        "User Apps $userAppCountText"

                                                } else {
                                                    counterText?.text =
                                                        "$userAppCountText user apps"

                                                }
                                            } catch (e: java.lang.Exception) {
                                                counterText?.text = "$userAppCountText user apps"
                                            }


                                            Log.d("appmanager1", "user app count : $userAppCountText" +
                                                    "userapplist count : ${userApps?.size}")

                                            // allApps is rebuilt from the chosen type so later
                                            // searches stay within it.
                                            allApps?.clear()
                                            userApps?.let { allApps?.addAll(it) }
                                            // This listener exists only on the branch where
                                            // adapter was non-null, so the !! holds there.
                                            adapter!!.replaceAppList(userApps)

                                            selectedAppType = "APPS_SELECTED_USER_APPS"

                                        }
                                        selectedAppTypeName == appTypeNames[1] -> {

                                            try {

                                                if (InfoUtilities.isRTL()) {
                                                    counterText?.text =
                                                        "System Apps $systemAppCountText"
                                                } else {
                                                    counterText?.text =
                                                        "$systemAppCountText system apps"
                                                }

                                            } catch (e: Exception) {
                                                counterText?.text = "$systemAppCountText system apps"
                                            }


                                            allApps?.clear()
                                            systemApps?.let { allApps?.addAll(it) }
                                            adapter?.replaceAppList(systemApps)

                                            selectedAppType = "APPS_SELECTED_SYSTEM_APPS"

                                        }
                                        else -> {
                                            // Returning here also skips clearing the search box
                                            // below.
                                            return
                                        }
                                    }
                                    // Clearing the query makes filterApps show the whole new
                                    // allApps.
                                    try {
                                        searchBox?.text?.clear()
                                        searchBox?.clearFocus()

                                    } catch (e: java.lang.Exception) {
                                        Log.d("Exception Handled", "handled")
                                    }

                                }

                                override fun onNothingSelected(parent: AdapterView<*>) {

                                }
                            }

                        appTypeSpinner?.isEnabled = true


                        // For a restored system type, position 1 fires onItemSelected, which
                        // switches the adapter from nothing to the system list.
                        if (appsTypeToLoad == "USER_APP") {
                            appTypeSpinner?.setSelection(0, true)
                        } else if (appsTypeToLoad == "SYSTEM_APP") {
                            appTypeSpinner?.setSelection(1, true)
                        }

                    } else {

                        // The empty state hides the search box and the list, disables the spinner
                        // and shows emptyText.
                        counterText?.text = "No apps"
                        searchBox?.isEnabled = false
                        searchBoxLayout?.visibility = View.GONE
                        recyclerLayout?.visibility = View.GONE
                        recyclerView?.visibility = View.GONE

                        appTypeSpinner?.isEnabled = false
                        emptyText?.visibility = View.VISIBLE

                    }

                    // Normally this closes the progress dialog shown by onViewCreated.
                    setLoadingVisible(false)//initial loading dialog

                    // This must run after the dismissal above: the reopened sort dialog takes over
                    // loadingDialog, and calling it earlier would get it dismissed at once.
                    if (showSortDialogOnRestore) {
                        showSortDialog()
                        pendingDialogTag = "APP_SORT_DIALOG"
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    /**
     * Reloads the catalog for the view that already exists and keeps selectedAppType and the
     * existing adapter. It is called from onResume with the current sortOrder.
     */
    fun refreshApps(con: Context, sortAppsType: String) {
        val contextReference = WeakReference(con)
        launch(Dispatchers.IO) {

            try {
                //do heavy stuff here


                contextReference.get()?.let {
                    try {
                        initValues = ApkInfoExtractor(it, sortAppsType).appManagerInitValues()


                    } catch (e: Exception) {
                        initValues = null
                        Log.d("Exception Handled", "Exxception Handled")
                    }

                }

                // Same non-empty rule as loadApps: either count above zero is enough.
                if (initValues != null && ((initValues?.userAppCount ?: 0) > 0 || (initValues?.systemAppCount
                        ?: 0) > 0)
                ) {
                    userAppCountText = " " + initValues!!.userAppCount
                    systemAppCountText = " " + initValues!!.systemAppCount
                    // Cleared first, unlike loadApps, because the lists still hold the previous
                    // load.
                    userApps?.clear()
                    systemApps?.clear()
                    mergedApps?.clear()
                    allApps?.clear()


                    userApps?.addAll(initValues!!.userApps)
                    systemApps?.addAll(initValues!!.systemApps)
                    // allApps is refilled only for the type already on screen; mergedApps stays
                    // empty, since the adapter content now comes from replaceAppList.
                    if (selectedAppType == "APPS_SELECTED_USER_APPS") {
                        userApps?.let { allApps?.addAll(it) }

                    } else if (selectedAppType == "APPS_SELECTED_SYSTEM_APPS") {
                        systemApps?.let { allApps?.addAll(it) }
                    }
                } else {
                    userAppCountText = " " + 0
                    systemAppCountText = " " + 0
                    userApps?.clear()
                    systemApps?.clear()
                    mergedApps?.clear()
                    allApps?.clear()
                }


                withContext(Dispatchers.Main) {

                    try {

                        // Scrolling is stopped before the adapter's list is replaced underneath
                        // it.
                        recyclerView?.stopScroll()
                    } catch (e: Exception) {
                        Log.d("Exception Handled", "Handled")
                    }

                    // The !! requires the lists created in onViewCreated. return@withContext
                    // leaves only this block, after hiding the dialog.
                    if ((userApps!!.size <= 0) && (systemApps!!.size <= 0)) {

                        counterText?.text = "No apps"
                        searchBox?.isEnabled = false
                        searchBoxLayout?.visibility = View.GONE
                        recyclerLayout?.visibility = View.GONE
                        recyclerView?.visibility = View.GONE

                        appTypeSpinner?.isEnabled = false
                        emptyText?.visibility = View.VISIBLE

                        setLoadingVisible(false)//progress dialogue
                        return@withContext
                    }

                    if (selectedAppType == "APPS_SELECTED_USER_APPS") {
                        try {
                            if (InfoUtilities.isRTL()) {
                                counterText?.text = "User Apps $userAppCountText"
                            } else {
                                counterText?.text = "$userAppCountText user apps"
                            }
                        } catch (e: java.lang.Exception) {
                            counterText?.text = "$userAppCountText user apps"
                        }
                        // Reuses the adapter from loadApps; if that load never created one, the ?.
                        // skips the update.
                        adapter?.replaceAppList(userApps)
                    } else if (selectedAppType == "APPS_SELECTED_SYSTEM_APPS") {
                        try {
                            if (InfoUtilities.isRTL()) {
                                counterText?.text = "System Apps $systemAppCountText"
                            } else {
                                counterText?.text = "$systemAppCountText system apps"
                            }
                        } catch (e: java.lang.Exception) {
                            counterText?.text = "$systemAppCountText system apps"
                        }
                        adapter?.replaceAppList(systemApps)
                    }


                    // onResume disabled the spinner before this refresh, so it is re-enabled here
                    // along with the search box.
                    searchBox?.isEnabled = true
                    appTypeSpinner?.isEnabled = true


                    setLoadingVisible(false)//progress dialogue
                }
            } catch (e: Exception) {
                e.printStackTrace()

            }

        }
    }


    /**
     * Inflates the layout; onViewCreated looks up the views from it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_appmanager, container, false)
    }

    /**
     * Cancels running loads, marks the app list dirty, starts deleting shared files, resets the
     * stackHolder flags and closes any open dialog.
     */
    override fun onDestroyView() {
        // Loads still running would fill the views and lists of the layout that is going away.
        coroutineContext.cancelChildren()
        // Marked dirty so the next onResume clears the shared files again.
        MainActivity.stackHolder.isAppsDirty = true
        try {
            val contextReference = WeakReference(context)
            // cancelChildren leaves scope's own job active, so this launch still runs after the
            // cancellation above.
            launch(Dispatchers.IO) {

                contextReference.get()?.let { deleteSharedFiles(it) }
                Log.d("insideabort1", "app manager cache cleared onDestroy")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("Exception Handled", "Handled in on destroy of appmanager")
        }
        MainActivity.stackHolder.isSortPending = false
        MainActivity.stackHolder.isAbortRequested = false

        try {
            if (loadingDialog != null){
                if (loadingDialog!!.isShowing){
                    loadingDialog?.dismiss()
                }

            }

        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("Exception Handled", "Handled in dialog destroy")
        }
        Log.d("FragmentAppmanager", "On destory invoked")



        super.onDestroyView()
    }

    /**
     * A dirty flag triggers deletion of shared files. A load request builds a fresh progress
     * dialog, disables the spinner and calls refreshApps. The abort, sort and dirty flags are then
     * cleared, while isLoadRequested is left unchanged here.
     */
    override fun onResume() {
        super.onResume()
        if (MainActivity.stackHolder.isAppsDirty) {
            try {
                val contextReference = WeakReference(context)
                launch(Dispatchers.IO) {

                    contextReference.get()?.let { deleteSharedFiles(it) }
                    Log.d("insideabort1", "app manager cache cleared")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("Exception Handled", "Handled in onresume")
            }

        }
        //check current flags


        if (MainActivity.stackHolder.isLoadRequested) {
            // A new progress dialog replaces loadingDialog, so the dialog shown here is never a
            // stale sort dialog.
            createLoadingDialog()
            setLoadingVisible(true)
            appTypeSpinner?.isSelected = false
            appTypeSpinner?.isEnabled = false

            // context!! depends on onViewCreated having run with the fragment attached.
            refreshApps(context!!,sortOrder)


        }



        //set flags
        MainActivity.stackHolder.isAbortRequested = false
        MainActivity.stackHolder.isSortPending = false
        MainActivity.stackHolder.isAppsDirty = false
    }

    /**
     * Any selected type other than user is saved as system. The sort-dialog marker is written only
     * when loadingDialog is showing and the tag is "APP_SORT_DIALOG".
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        try {
            outState.putString(
                "CURRENT_APP_TYPE_SELECTED",
                if (selectedAppType == "APPS_SELECTED_USER_APPS") {
                    "APPS_SELECTED_USER_APPS"
                } else {
                    "APPS_SELECTED_SYSTEM_APPS"
                }
            )
            if (loadingDialog!=null){
                if (loadingDialog!!.isShowing&&pendingDialogTag=="APP_SORT_DIALOG")
                {
                    outState.putString("APP_SORT_DIALOG", "True")}
            }
        } catch (e: Exception) {
            Log.d("Exception", "Handled")
        }

    }

    /**
     * Looks up the views and creates fresh empty lists for this view. When the fragment is
     * attached, it also sets context and the spinner adapter, reads the sort key, shows the
     * progress dialog and starts loadApps with the saved or default type.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        searchBox = view.findViewById(R.id.search_Box_Apps)
        // Fresh lists per view are what loadApps' appends rely on.
        allApps = ArrayList()

        appTypeSpinner = view.findViewById(R.id.spinner_App_Type)

        appTypeNames = arrayOf("User Apps", "System Apps")

        counterText = view.findViewById(R.id.app_Counter_App_Manager)

        recyclerView = view.findViewById(R.id.recycler_view_Apps)

        initValues = ItemCatalog()
        userApps = java.util.ArrayList()
        systemApps = java.util.ArrayList()
        mergedApps = ArrayList()


        if (isAdded) {

            // From here on, the !! uses of context in this class depend on this assignment.
            context = activity


            val appTypeSelector = ArrayAdapter.createFromResource(
                context!!,
                R.array.spinner_app_type, R.layout.spinner_item_app
            )
            appTypeSpinner?.adapter = appTypeSelector

            // User apps are the default until a restored state or the spinner says otherwise.
            selectedAppType = "APPS_SELECTED_USER_APPS"

            //handle the sort and dialog values
            pendingDialogTag = " "
            sortOrder = PreferenceStore.readStringPref(context!!, "SORT_APPS_BY")
            createLoadingDialog()

            ApkInfoExtractor(context, sortOrder)

            // A span count of 1 lays the grid out as a single column.
            layoutManager = GridLayoutManager(context, 1)




            // Clears the shared flags so a new view starts with no pending sort, abort or dirty
            // state.
            MainActivity.stackHolder.isSortPending = false
            MainActivity.stackHolder.isAppsDirty = false
            MainActivity.stackHolder.isAbortRequested = false
            showSortDialogOnRestore = false
            // Shows the progress dialog created above until loadApps finishes.
            setLoadingVisible(true)


            searchBoxLayout = view.findViewById(R.id.search_App_searchbox_Layout)


            emptyText= view.findViewById(R.id.list_empty_Apps_Appmanager)
            recyclerLayout= view.findViewById(R.id.apps_recycler_layoout_ll)

            sortButton= view.findViewById(R.id.sortviewAppManagerButton)
            sortButton?.setOnClickListener{ onSortButtonClick(it) }
            //disable the spinner until the apps are loaded


            appTypeSpinner?.isSelected = false


            // The spinner stays disabled until loadApps finds apps and enables it.
            appTypeSpinner?.isEnabled = false

            // A restored fragment reloads with its saved type; a missing or unknown value loads
            // system apps.
            if (savedInstanceState != null) {
                try {
                    val returnedSelectedAppType =
                        savedInstanceState.getString("CURRENT_APP_TYPE_SELECTED")
                    Log.d("savedinstanceAppManager", "Not null")
                    if (returnedSelectedAppType == "APPS_SELECTED_USER_APPS") {
                        loadApps(context!!, sortOrder,"USER_APP")
                    } else {
                        loadApps(context!!, sortOrder,"SYSTEM_APP")
                    }
                } catch (e: Exception) {
                    Log.d("Exception", "Handled")

                }


            } else {
                loadApps(context!!, sortOrder,"USER_APP")
            }

            // Set after loadApps starts, but loadApps reads it only in its Dispatchers.Main block,
            // which cannot run until this main-thread method returns.
            showSortDialogOnRestore = savedInstanceState?.getString("APP_SORT_DIALOG") == "True"
        }
    }
}
