/*
 * Shows the satellite signal list in a RecyclerView and lets the user choose its order by tapping
 * column headers. Each header tap flips a shared sort code in Options between a pair of values. It
 * then redraws the list from LocationHelperNew's cached satellite data and rewrites the header
 * labels so only the active column carries a ▼ or ▲ arrow. The fragment listens to
 * LocationHelperNew between onStart and onStop, and every update goes through updateSatellites.
 * That method builds the adapter once and refreshes it afterwards, but does nothing until
 * onViewCreated has created the layout manager.
 */
package ru.fenviro.gpsinfopremium.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.fenviro.gpsinfopremium.R
import ru.fenviro.gpsinfopremium.helper.LocationHelperNew
import ru.fenviro.gpsinfopremium.helper.Options
import ru.fenviro.gpsinfopremium.helper.SatellitesDataListener
import ru.fenviro.gpsinfopremium.model.SatelliteData
import ru.fenviro.gpsinfopremium.ui.adapters.SignalListAdapter

class SignalFragment : Fragment(), SatellitesDataListener {

    /**
     * Created in onViewCreated; while it is still null, updateSatellites drops incoming data, so
     * it also marks that the view is ready.
     */
    internal var layoutManager: LinearLayoutManager? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_signal, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        layoutManager = LinearLayoutManager(
            getContext(),
            LinearLayoutManager.VERTICAL,
            false
        )

        // Sets the header labels from the sort code already stored in Options, so the arrow is
        // shown again when the view is recreated.
        changeSort()

        // The Type header toggles between codes 0 (▼) and 1 (▲); any other current code, such as
        // 4, becomes 0, so switching to this column starts at ▼.
        view.findViewById<TextView>(R.id.txtType).setOnClickListener(View.OnClickListener {

            if (Options.getInstance().getSignalcomparator() == 0) {
                Options.getInstance().setSignalComparator(1)
            } else {
                Options.getInstance().setSignalComparator(0)
            }

            // Redraws right away from the last known data instead of waiting for the next update;
            // if nothing is cached yet, the list stays unchanged until data arrives.
            val cachedData = LocationHelperNew.instance.cachedData
            if (cachedData != null) {
                updateSatellites(cachedData)
            }

            changeSort()

        })
        // The Fix header uses the code pair 2 (▼) and 3 (▲) in the same way.
        view.findViewById<TextView>(R.id.txtFix).setOnClickListener(View.OnClickListener {

            if (Options.getInstance().getSignalcomparator() == 2) {
                Options.getInstance().setSignalComparator(3)
            } else {
                Options.getInstance().setSignalComparator(2)
            }

            val cachedData = LocationHelperNew.instance.cachedData
            if (cachedData != null) {
                updateSatellites(cachedData)
            }

            changeSort()

        })
        // The Signal header uses the code pair 4 (▼) and 5 (▲) in the same way.
        view.findViewById<TextView>(R.id.txtSignal).setOnClickListener(View.OnClickListener {

            if (Options.getInstance().getSignalcomparator() == 4) {
                Options.getInstance().setSignalComparator(5)
            } else {
                Options.getInstance().setSignalComparator(4)
            }

            val cachedData = LocationHelperNew.instance.cachedData
            if (cachedData != null) {
                updateSatellites(cachedData)
            }

            changeSort()

        })


        // Fills the list at once from cached data; layoutManager is already set at this point, so
        // this call can create the adapter.
        val cachedData = LocationHelperNew.instance.cachedData
        if (cachedData != null) {
            updateSatellites(cachedData)
        }
    }

    /**
     * Resets all four labels to plain text, then appends an arrow to the one column matching the
     * current code. A code outside 0..5 leaves every label plain, and no code gives the PRN column
     * an arrow.
     */
    private fun changeSort() {
        view?.findViewById<TextView>(R.id.txtPrn)?.setText(getString(R.string.prn))
        view?.findViewById<TextView>(R.id.txtFix)?.setText(getString(R.string.fix))
        view?.findViewById<TextView>(R.id.txtSignal)?.setText(getString(R.string.signal))
        view?.findViewById<TextView>(R.id.txtType)?.setText(getString(R.string.type))

        when (Options.getInstance().getSignalcomparator()) {
            0 -> {
                view?.findViewById<TextView>(R.id.txtType)?.setText(getString(R.string.type) + " ▼")
            }
            1 -> {
                view?.findViewById<TextView>(R.id.txtType)?.setText(getString(R.string.type) + " ▲")
            }

            2 -> {
                view?.findViewById<TextView>(R.id.txtFix)?.setText(getString(R.string.fix) + " ▼")
            }
            3 -> {
                view?.findViewById<TextView>(R.id.txtFix)?.setText(getString(R.string.fix) + " ▲")
            }

            4 -> {
                view?.findViewById<TextView>(R.id.txtSignal)?.setText(getString(R.string.signal) + " ▼")
            }
            5 -> {
                view?.findViewById<TextView>(R.id.txtSignal)?.setText(getString(R.string.signal) + " ▲")
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // Paired with removeListener in onStop, so satellite updates are requested only while the
        // fragment is started.
        LocationHelperNew.instance.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        LocationHelperNew.instance.removeListener(this)
    }


    override fun updateSatellites(satelliteData: SatelliteData) {

        // Updates that arrive before onViewCreated has built the layout manager are ignored.
        if (layoutManager == null) {
            return
        }

        // The first update attaches the layout manager and a new adapter holding the list. Later
        // updates pass the new list to the existing adapter and call notifyDataSetChanged, which
        // redraws every row.
        if (view?.findViewById<RecyclerView>(R.id.signalRecycler)?.adapter == null) {
            view?.findViewById<RecyclerView>(R.id.signalRecycler)?.setHasFixedSize(true)
            view?.findViewById<RecyclerView>(R.id.signalRecycler)?.setLayoutManager(layoutManager)
            view?.findViewById<RecyclerView>(R.id.signalRecycler)?.setAdapter(
                SignalListAdapter(
                    getContext(),
                    satelliteData.satellites
                )
            )
        } else {
            (view?.findViewById<RecyclerView>(R.id.signalRecycler)?.adapter as SignalListAdapter).refreshSignals(
                satelliteData.satellites
            )
            (view?.findViewById<RecyclerView>(R.id.signalRecycler)?.adapter as SignalListAdapter).notifyDataSetChanged()
        }

    }
}
