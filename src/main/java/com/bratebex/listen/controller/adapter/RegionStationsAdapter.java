package com.bratebex.listen.controller.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Map;

import com.bratebex.listen.R;

/**
 * One button per location of a station (the init feed's location maps). A button shows the
 * location's "name" and is tagged with its "id", the location code.
 */
public class RegionStationsAdapter extends RecyclerView.Adapter<RegionStationsAdapter.StationViewHolder> {

    private ArrayList<Map<String, String>> locations;
    private View.OnClickListener stationButtonListener;
    private Integer stationButtonColor = null;

    public static class StationViewHolder extends RecyclerView.ViewHolder {
        Button btnStation;

        public StationViewHolder(View v) {
            super(v);
            btnStation = (Button) v.findViewById(R.id.btnStation);
        }
    }

    public RegionStationsAdapter(ArrayList<Map<String, String>> locations) {
        this.locations = locations;
    }

    public void setStationButtonListener(View.OnClickListener stationButtonListener) {
        this.stationButtonListener = stationButtonListener;
    }

    /**
     * The buttons take this background colour, with white text.
     */
    public void setStationButtonColor(int stationButtonColor) {
        this.stationButtonColor = stationButtonColor;
    }

    /**
     * Replaces the list and redraws it.
     */
    public void setLocation(ArrayList<Map<String, String>> locations) {
        this.locations = locations;
        notifyDataSetChanged();
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_region_station, parent, false);
        return new StationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int position) {
        Map<String, String> location = locations.get(position);
        holder.btnStation.setText(location.get("name"));
        holder.btnStation.setTag(location.get("id"));
        holder.btnStation.setOnClickListener(stationButtonListener);
        if (stationButtonColor != null) {
            holder.btnStation.setBackgroundTintList(ColorStateList.valueOf(stationButtonColor));
            holder.btnStation.setTextColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() {
        return locations == null ? 0 : locations.size();
    }
}
