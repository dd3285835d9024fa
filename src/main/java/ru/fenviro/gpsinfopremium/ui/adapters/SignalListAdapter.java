/*
 * Feeds a RecyclerView with one row per satellite, showing its svid, signal level, constellation
 * name and fix icon. Each list that arrives through the constructor or refreshSignals is sorted at
 * once by the comparator code read from the Options singleton. A change to that setting therefore
 * shows only on the next list. Rows are inflated from adapter_signal in onCreateViewHolder and
 * filled in onBindViewHolder, which turns the constellation type into a name through Converter.
 */
package ru.fenviro.gpsinfopremium.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import ru.fenviro.gpsinfopremium.R;
import ru.fenviro.gpsinfopremium.comparators.SatFixComparator;
import ru.fenviro.gpsinfopremium.comparators.SatFixComparatorRevers;
import ru.fenviro.gpsinfopremium.comparators.SatPrnComparator;
import ru.fenviro.gpsinfopremium.comparators.SatPrnComparatorRevers;
import ru.fenviro.gpsinfopremium.comparators.SatSignalComparator;
import ru.fenviro.gpsinfopremium.comparators.SatSignalComparatorRevers;
import ru.fenviro.gpsinfopremium.customview.SignalStatus;
import ru.fenviro.gpsinfopremium.helper.Options;
import ru.fenviro.gpsinfopremium.model.SatelliteData;
import ru.fenviro.gpsinfopremium.utils.Converter;

public class SignalListAdapter extends RecyclerView.Adapter<SignalListAdapter.ViewHolder> {

    /**
     * The row position is the index into this list, so the sort order is the display order.
     */
    private ArrayList<SatelliteData.SatelliteInfo> satellites = new ArrayList<SatelliteData.SatelliteInfo>();
    /**
     * Used only to resolve the constellation name string resource when binding rows.
     */
    private Context context = null;

    /**
     * Finds the four child views once per inflated row, so binding does not search the view tree
     * each time.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txtPrn;
        private ImageView imgFix;
        private SignalStatus signalStatus;
        private TextView txtType;
        ViewHolder(View itemView) {
            super(itemView);
            txtPrn = itemView.findViewById(R.id.txtPrn);
            imgFix = itemView.findViewById(R.id.imgFix);
            signalStatus = itemView.findViewById(R.id.signalStatus);
            txtType = itemView.findViewById(R.id.txtType);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so the sort below also reorders the
     * caller's list.
     */
    public SignalListAdapter(Context context, ArrayList<SatelliteData.SatelliteInfo> signals) {
        this.context = context;
        satellites = signals;
        this.sortSats();
    }

    public void refreshSignals(ArrayList<SatelliteData.SatelliteInfo> signals) {
        // The clone is a shallow copy: sorting reorders only this adapter's list, while the
        // satellite objects stay shared with the caller.
        satellites = (ArrayList<SatelliteData.SatelliteInfo>) signals.clone();
        this.sortSats();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_signal, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Guards against a null list; getItemCount reports 0 in that case.
        if (satellites == null) {
            return;
        }
        viewHolder.txtPrn.setText(String.valueOf(this.satellites.get(position).getSvid()));
        // The cast drops the fraction, so 34.7 dB-Hz shows as level 34.
        viewHolder.signalStatus.setSignalLevel((int) this.satellites.get(position).getCn0DbHz());
        // The type goes through Converter to a SatelliteInfo, whose name resource id is then
        // resolved with the stored context. Any unlisted type shows the unknown name.
        viewHolder.txtType.setText(context.getString(Converter.getSatelliteInfoByType(this.satellites.get(position).getType()).getSatelliteNameId()));
        if (this.satellites.get(position).getInFix()) {
            viewHolder.imgFix.setImageResource(R.drawable.ic_gps_fixed);
        } else {
            viewHolder.imgFix.setImageResource(R.drawable.ic_gps_off);
        }
    }

    @Override
    public int getItemCount() {
        if (satellites == null) {
            return 0;
        }
        return satellites.size();
    }


    /**
     * Each even code uses a comparator and the next odd code uses its Revers variant: 0 and 1
     * compare by PRN, 2 and 3 by fix, 4 and 5 by signal. Any other code leaves the order as
     * received. Collections.sort is stable, so ties keep their incoming order.
     */
    private void sortSats() {
        switch (Options.getInstance().getSignalcomparator()) {
            case 0:
                Collections.sort(satellites, new SatPrnComparator());
                break;
            case 1:
                Collections.sort(satellites, new SatPrnComparatorRevers());
                break;
            case 2:
                Collections.sort(satellites, new SatFixComparator());
                break;
            case 3:
                Collections.sort(satellites, new SatFixComparatorRevers());
                break;
            case 4:
                Collections.sort(satellites, new SatSignalComparator());
                break;
            case 5:
                Collections.sort(satellites, new SatSignalComparatorRevers());
                break;
        }

    }

}
