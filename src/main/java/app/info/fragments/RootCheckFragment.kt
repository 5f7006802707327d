/*
 * Shows whether the device is rooted, whether root access is granted, where the root binary lives
 * and whether BusyBox is installed. onCreateView inflates the layout, and onViewCreated binds six
 * TextViews and then calls loadRootInfo. That method runs three checks on a background dispatcher,
 * stores the results in fields and switches to the main thread to fill in the views. The fragment
 * is its own coroutine scope through MainScope, and onDestroyView cancels that scope's children.
 */
package app.info.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.Utilities.InfoUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RootCheckFragment : Fragment(), CoroutineScope by MainScope() {

    /**
     * These stay null until onViewCreated binds them, and each ?. write does nothing while its
     * view is null.
     */
    private var rootAvailableView: TextView? = null
    private var rootGivenView: TextView? = null
    private var rootPathView: TextView? = null
    private var rootedView: TextView? = null
    private var rootDescView: TextView? = null
    private var busyBoxView: TextView? = null


    /**
     * Written on Dispatchers.Default and read after withContext(Main) inside the same coroutine.
     */
    private var rootAvailable = false
    private var rootGiven = false
    private var busyBoxInstalled = false

    /* ---------------- LOAD INFO ---------------- */
    fun loadRootInfo() {
        // Any exception from the checks or the view updates lands in the catch below and is only
        // printed, so the views keep their inflated text.
        launch(Dispatchers.Default) {
            try {
                rootAvailable = InfoUtilities.isRootAvailable()
                rootGiven = InfoUtilities.isRootGiven()
                busyBoxInstalled = InfoUtilities.isBusyBoxInstalled()

            withContext(Dispatchers.Main) {
                // When root is not available, every field reads "No" and the path reads "-",
                // whatever rootGiven and busyBoxInstalled returned.
                if (rootAvailable) {
                    rootDescView?.text = "Your device is rooted"
                    rootDescView?.setTextColor(Color.parseColor("#00E676"))
                    rootedView?.text = "Yes"
                    // findBinaryLocation runs here on the main thread, not with the other checks
                    // on the background dispatcher.
                    rootPathView?.text = InfoUtilities.findBinaryLocation()

                    if (rootGiven) {
                        rootGivenView?.text = "True"
                    }else{
                        rootGivenView?.text = "FALSE"
                    }
                    if (rootAvailable){
                        rootAvailableView?.text = "Yes"
                    }else{
                        rootAvailableView?.text = "No"
                        rootGivenView?.text = "FALSE"
                    }

                    if (busyBoxInstalled){
                        busyBoxView?.text = "Yes"
                    }else{
                        busyBoxView?.text = "No"
                    }
                } else {
                    rootAvailableView?.text = "No"
                    rootGivenView?.text = "No"
                    rootPathView?.text = "-"
                    rootedView?.text = "No"
                    busyBoxView?.text = "No"
                }
            }
            } catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_rootcheck , container, false)
    }

    override fun onDestroyView() {
        // A load still running would write to the views of the layout that is going away.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootPathView = view.findViewById(R.id.Root_Path_text)
        rootGivenView = view.findViewById(R.id.Root_Given_Text)
        rootAvailableView = view.findViewById(R.id.Device_Root_Available)
        rootedView = view.findViewById(R.id.Device_Rooted)
        rootDescView = view.findViewById(R.id.Root_Text_Desc)
        busyBoxView = view.findViewById(R.id.busy_Box_Installed)

        // The load starts only while the fragment is attached to its activity.
        if (isAdded) {
            loadRootInfo()
        }
    }
}
