/*
 * Shows the device's sensors in a searchable one-column list. onViewCreated finds the views and,
 * once the fragment is attached, calls loadSensorInfo. That method reads the sensor count and
 * details on a background dispatcher and builds the adapter. It then switches to the main thread
 * to either attach the adapter and wire up the search box, or show the empty view. Each edit in
 * the search box runs filterSensors over sensorList and passes the matches to the adapter.
 */
package app.info.fragments

import android.content.Context
import android.hardware.Sensor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.SensorAdapter
import com.welteza.deviceinfo.R
import com.welteza.deviceinfo.Utilities.InfoUtilities
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SensorInfoFragment : Fragment(), CoroutineScope {
    private var context: Context? = null
    private var sensorRecyclerView: RecyclerView? = null
    private var adapter: SensorAdapter? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var sensorList: List<Sensor>? = null
    private var sensorCount: String? = null
    private var searchBox: EditText? = null
    private var searchLayout: LinearLayout? = null
    private var emptyView: TextView? = null
    /**
     * Backs coroutineContext, so every launch in this fragment runs in it; onDestroyView cancels
     * only its children, so the scope still accepts new work if the view is created again.
     */
    private val scope: CoroutineScope = MainScope()

    override val coroutineContext: CoroutineContext get() {
        return scope.coroutineContext
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_7_sensor_info, container, false)
    }

    override fun onDestroyView() {
        // A load still running would write to the views of the layout that is going away.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts as an empty list so it is non-null before the background load replaces it.
        sensorList = ArrayList()
        sensorRecyclerView = view.findViewById(R.id.sensor_List_RecyclerView)
        searchBox = view.findViewById(R.id.search_Box_Sensor)
        searchLayout = view.findViewById(R.id.searchsensorLayout)
        emptyView = view.findViewById(R.id.list_empty_Sensors)

        // requireActivity throws when the fragment is not attached, so loading only starts while
        // isAdded holds.
        if (isAdded) {
            context = requireActivity()
            layoutManager = GridLayoutManager(context, 1)
            loadSensorInfo(context!!)
        }
    }

    /**
     * Matching ignores spaces and case: the query "Linear Acc" becomes "linearacc", which is
     * contained in "linearacceleration" from a sensor named "Linear Acceleration". An empty query
     * puts the whole list back.
     */
    private fun filterSensors(query: String) {
        val filteredSensorList: MutableList<Sensor> = ArrayList()
        if (query.isNotEmpty()) {
            for (i in sensorList!!.indices) {
                val sensorName = sensorList!![i].name.replace(" ", "").lowercase(Locale.getDefault())
                val searchString = query.replace(" ", "").lowercase(Locale.getDefault())
                if (sensorName.contains(searchString)) {
                    filteredSensorList.add(sensorList!![i])
                }
            }
        } else if (query.isEmpty()) {
            filteredSensorList.addAll(sensorList!!)
        }
        adapter?.updateSensors(filteredSensorList) // Use updateSensors method here
    }

    fun loadSensorInfo(con: Context) {
        // Only a weak reference is held across the background work, so the load does not keep the
        // activity alive; if it has been collected, no sensor data or adapter is built in this
        // run.
        val weakRef = WeakReference(con)
        launch(Dispatchers.Default) {
            try {
                weakRef.get().let {
                    if (it != null) {
                        sensorCount = InfoUtilities.getSensorCount(it)
                        sensorList = InfoUtilities.getSensorDetails(it)
                        if (sensorList != null) {
                            // Copies the sensors into a fresh list with nullable elements for the
                            // adapter, so the adapter's list is separate from sensorList.
                            val list: MutableList<Sensor?> = ArrayList()
                            list.addAll(sensorList!!)
                            adapter = SensorAdapter(it, list)
                        } else {
                            adapter = SensorAdapter(it, mutableListOf())
                        }
                    }
                }
                // View changes must happen on the main thread; withContext suspends the background
                // coroutine until they are done.
                withContext(Dispatchers.Main) {
                    sensorRecyclerView?.setLayoutManager(layoutManager)
                    // With zero sensors, searching makes no sense, so the box is disabled and the
                    // list is swapped for the empty view.
                    if (adapter?.itemCount!! > 0) {
                        sensorRecyclerView?.adapter = adapter // Set adapter here
                        // A sensorCount of "12" gives the hint "12 Sensors Present. Search a
                        // Sensor."
                        searchBox?.hint = sensorCount!! + " Sensors Present. Search a Sensor."
                        searchBox?.addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(
                                charSequence: CharSequence,
                                start: Int,
                                count: Int,
                                after: Int
                            ) {
                            }

                            override fun onTextChanged(
                                charSequence: CharSequence,
                                start: Int,
                                before: Int,
                                count: Int
                            ) {
                            }

                            // Runs after each edit with the full text now in the box, so the list
                            // always matches the current query.
                            override fun afterTextChanged(editable: Editable) {
                                filterSensors(editable.toString())
                            }
                        })
                        searchBox?.setEnabled(true)
                    } else {
                        searchBox?.setEnabled(false)
                        searchLayout?.setVisibility(View.GONE)
                        emptyView?.setVisibility(View.VISIBLE)
                        sensorRecyclerView?.setVisibility(View.GONE)
                    }
                }
            } catch (exception: Exception) {
                // An exception from the load or the view updates is only printed, and the screen
                // stays as it was.
                exception.printStackTrace()
            }
        }
    }

}
