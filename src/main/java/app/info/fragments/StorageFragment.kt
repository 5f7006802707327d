/*
 * Shows internal and external storage sizes in a fragment through a single background load per
 * view. onViewCreated finds the TextViews and calls loadStorageInfo once the fragment is added.
 * That method reads all sizes on Dispatchers.Default and switches to Main to set the text, and
 * onDestroyView cancels a load still in progress.
 */
package app.info.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.Utilities.InfoUtilities
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * MainScope backs launch. cancelChildren in onDestroyView stops the load without cancelling the
 * scope, so a recreated view can load again.
 */
class StorageFragment : Fragment(),CoroutineScope by MainScope() {


    private var totalInternal:String? = null
    private var usedInternal:String? = null
    private var freeInternal:String? = null
    private var totalInternalView: TextView?=null
    private var usedInternalView: TextView?=null
    private var freeInternalView: TextView?=null
    private var usedExternal:String? = null
    private var totalExternal:String? = null
    private var freeExternal:String? = null
    private var usedExternalView: TextView?=null
    private var totalExternalView: TextView?=null
    private var freeExternalView: TextView?=null
    /**
     * Starts false and keeps its last value when the weak context has been collected, since it is
     * reassigned only while the context is alive.
     */
    private var externalAvailable:Boolean=false
    private var externalPresentView: TextView?=null
    private var externalPresentText: String?=null
    private var fragmentContext: Context?=null

    fun loadStorageInfo(con:Context) {
        // Internal sizes need no context and are read on every load. Only the external checks
        // depend on the weakly held context.
        val weakCon=WeakReference(con)
        launch(Dispatchers.Default) {
            try {
                val context=weakCon.get()
                totalInternal=InfoUtilities.getTotalInternalStorageSize()
                usedInternal=InfoUtilities.getUsedInternalStorageSize()
                freeInternal=InfoUtilities.getFreeInternalStorageSize()
                if(context!=null) {
                    externalAvailable=InfoUtilities.externalMemoryAvailable(context)
                }
                // The Yes or No text follows externalAvailable. Without external storage, the
                // three external sizes become a dash.
                externalPresentText=if(externalAvailable) "Yes" else "No"
                if(externalAvailable)
                {

                    totalExternal=InfoUtilities.totalExternalStorageSize(context)
                    usedExternal=InfoUtilities.usedExternalStorageSize(context)
                    freeExternal=InfoUtilities.freeExternalStorageSize(context)
                }
                else
                {
                    totalExternal="-"
                    usedExternal="-"
                    freeExternal="-"
                }
                // Both branches set the present label the same way. The external views get either
                // the computed sizes or a dash, matching the values set above.
                withContext(Dispatchers.Main){
                    totalInternalView?.text=totalInternal
                    usedInternalView?.text=usedInternal
                    freeInternalView?.text=freeInternal
                    if(externalAvailable) {
                        externalPresentView?.text=externalPresentText
                        totalExternalView?.text=totalExternal
                        usedExternalView?.text=usedExternal
                        freeExternalView?.text=freeExternal
                    }
                    else
                    {
                        externalPresentView?.text=externalPresentText
                        totalExternalView?.text="-"
                        usedExternalView?.text="-"
                        freeExternalView?.text="-"
                    }


                }

            }
            catch(exception: Exception)
            {
                // A failure anywhere in the load is only printed, so the views keep whatever text
                // the layout gave them.
                exception.printStackTrace()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_5_storage_info, container, false)
    }

    override fun onDestroyView() {
        // A load still running would write to the views of the layout that is going away.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        totalInternalView=view.findViewById(R.id.total_Internal)
        usedInternalView= view.findViewById(R.id.internal_Used)
        freeInternalView= view.findViewById(R.id.internal_Free)
        externalPresentView=view.findViewById(R.id.external_Storage_Present)
        totalExternalView=view.findViewById(R.id.total_External)
        usedExternalView=view.findViewById(R.id.used_External)
        freeExternalView=view.findViewById(R.id.free_External)
        // isAdded guards requireContext, which throws when the fragment has no host.
        if(isAdded) {
            fragmentContext = requireContext()
            Log.d("Initialised1", "Initialised")
            fragmentContext?.let { loadStorageInfo(it) }

        }
    }
}
