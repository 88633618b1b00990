package com.bratebex.listen.controller.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.StationItem;

import java.util.ArrayList;

/**
 * The settings list of stations that have several locations. A row shows the station's chosen
 * location and is tagged with the StationItem, whose region screen it opens.
 */
public class SettingsRegionStationsAdapter extends RecyclerView.Adapter<SettingsRegionStationsAdapter.StationViewHolder> {

    private ArrayList<StationItem> stations;
    private View.OnClickListener stationButtonListener;

    public static class StationViewHolder extends RecyclerView.ViewHolder {
        Button btnStation;

        public StationViewHolder(View v) {
            super(v);
            btnStation = (Button) v.findViewById(R.id.btnStation);
        }
    }

    public SettingsRegionStationsAdapter(ArrayList<StationItem> stations) {
        this.stations = stations;
    }

    public void setStationButtonListener(View.OnClickListener stationButtonListener) {
        this.stationButtonListener = stationButtonListener;
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_region_station, parent, false);
        return new StationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int position) {
        StationItem station = stations.get(position);
        holder.btnStation.setText(station.getName());
        holder.btnStation.setTag(station);
        holder.btnStation.setOnClickListener(stationButtonListener);
    }

    @Override
    public int getItemCount() {
        return stations == null ? 0 : stations.size();
    }
}
