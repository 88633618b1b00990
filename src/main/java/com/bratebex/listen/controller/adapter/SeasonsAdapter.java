package com.bratebex.listen.controller.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;

import java.util.ArrayList;

/**
 * The season tabs of a show page: one button per season number, tagged with it as an Integer,
 * the current season in the app colour. A -1 entry (AudiblesFeed ends the list with one) is a gap.
 */
public class SeasonsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_SEASON = 0;
    private static final int VIEW_TYPE_GAP = 1;

    private ArrayList<Integer> seasonNumbers;
    private View.OnClickListener seasonButtonListener;
    private int currentSeason = -1;
    private ListenMainApplication app;

    public static class SeasonViewHolder extends RecyclerView.ViewHolder {
        Button btnSeason;

        public SeasonViewHolder(View v) {
            super(v);
            btnSeason = (Button) v.findViewById(R.id.btnSeason);
        }
    }

    public static class GapViewHolder extends RecyclerView.ViewHolder {
        public GapViewHolder(View v) {
            super(v);
        }
    }

    public SeasonsAdapter(ArrayList<Integer> seasonNumbers, View.OnClickListener seasonButtonListener) {
        this.seasonNumbers = seasonNumbers;
        this.seasonButtonListener = seasonButtonListener;
        app = ListenMainApplication.getInstance();
    }

    public void setCurrentSeason(int currentSeason) {
        this.currentSeason = currentSeason;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_GAP) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_highlighted_divider, parent, false);
            return new GapViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_season, parent, false);
        return new SeasonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof SeasonViewHolder)) return;

        Button btnSeason = ((SeasonViewHolder) holder).btnSeason;
        int season = seasonNumbers.get(position);
        btnSeason.setText(app.getLanguageString("series") + " " + season);
        btnSeason.setTag(Integer.valueOf(season));
        btnSeason.setOnClickListener(seasonButtonListener);
        btnSeason.setSelected(season == currentSeason);
        if (season == currentSeason) {
            btnSeason.setBackgroundTintList(ColorStateList.valueOf(app.getAppColor()));
            btnSeason.setTextColor(Color.WHITE);
        } else {
            btnSeason.setBackgroundTintList(app.getResources().getColorStateList(R.color.button_background));
            btnSeason.setTextColor(app.getResources().getColorStateList(R.color.button_text));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return seasonNumbers.get(position) == -1 ? VIEW_TYPE_GAP : VIEW_TYPE_SEASON;
    }

    @Override
    public int getItemCount() {
        return seasonNumbers == null ? 0 : seasonNumbers.size();
    }
}
