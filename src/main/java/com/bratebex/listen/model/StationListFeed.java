/*
 * Parses a JSON array of stations and keeps it with lookups by station code and by name, then
 * notifies observers with the list or the parse exception. The loaded flag is reset by setUrl and
 * set after a parse, and the getters filter the list into shared display lists for radio stations
 * and for one brand.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class StationListFeed extends Feed {

	private Gson gson = new Gson();

	public ArrayList<StationListItem> stations = new ArrayList<>();

	public ArrayList<StationListItem> displayStations = new ArrayList<>();
	public ArrayList<StationListItem> displayBrandStations = new ArrayList<>();

	public HashMap<String, StationListItem> stationsMap = new HashMap<>();
	public HashMap<String, StationListItem> stationsNameMap = new HashMap<>();

	public boolean loaded = false;

	/**
	 * Clears the code index and loaded flag before the new url is set, so code lookups return null
	 * until the next parse; the name index is kept.
	 */
	@Override
	public void setUrl(String url) {
		stationsMap.clear();
		loaded = false;
		super.setUrl(url);
	}

	@Override
	public void parseData(InputStream data) {
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(data));
			stations = gson.fromJson(reader, new TypeToken<ArrayList<StationListItem>>() {}.getType());
			// A null or empty result leaves both maps as they were; loaded still becomes true.
			if(stations != null && stations.size() > 0) {
				stationsMap.clear();
				stationsNameMap.clear();
				for (StationListItem station : stations) {
					// A later station with a repeated code or name replaces the earlier one in
					// that map.
					stationsMap.put(station.stationCode, station);
					stationsNameMap.put(station.stationName, station);
				}
			}

			loaded = true;
		} catch (JsonSyntaxException ex) {
			setChanged();
			notifyObservers(ex);
			return;
		}
		setChanged();
		notifyObservers(stations);
	}

	/**
	 * Only the code index is updated; the name index and the list are unchanged.
	 */
	public void setStationListItem(StationListItem stationListItem) {
		stationsMap.put(stationListItem.stationCode, stationListItem);
	}

	public StationListItem getStationListItem(String id) {
		return stationsMap.get(id);
	}

	public StationListItem getStationListItemByName(String name) {
		return stationsNameMap.get(name);
	}

	/**
	 * The id must be in stationsMap, since the delay is read straight from the lookup result.
	 */
	public int getStationStreamDelaySecs(String id) {
		return stationsMap.get(id).stationStreamDelay;
	}

	@SuppressWarnings("unused")
	public NowPlayingItem getNowPlayingItem(String stationCode) {
		Log.d("NOW getNowPlayingItem(" + stationCode + ")");
		if(stationsMap.containsKey(stationCode)) {
			return stationsMap.get(stationCode).toNowPlayingItem();
		}
		return null;
	}

	public ArrayList<StationListItem> getStations() {
		// With no parsed stations the previous contents of displayStations are returned unchanged.
		if(stations != null && stations.size() > 0) {
			displayStations.clear();
			for(StationListItem station : stations) {
				if(station.stationType.equals("radio")) {
					displayStations.add(station);
				}
			}
		}
		return displayStations;
	}

	@SuppressWarnings("unused")
	public boolean hasStations() {
		// False only when both the parsed list and the last filtered list are empty.
		if((stations == null || stations.size() <= 0) && (displayStations == null || displayStations.size() <= 0)) {
			return false;
		}
		return true;
	}

	public ArrayList<StationListItem> getStationsByBrand(String brandCode) {
		if(stations != null && stations.size() > 0) {
			displayBrandStations.clear();
			for (StationListItem station : stations) {
				if (station.isBrand(brandCode)) {
					displayBrandStations.add(station);
				}
			}
		}
		// Sorted by brandOrder ascending; Integer.compare avoids the overflow a subtraction could
		// cause.
		Collections.sort(displayBrandStations, new BrandComparator());
		return displayBrandStations;
	}

	public String getStationBrandCodeByStationCode(String stationCode) {
		if(stations != null && stations.size() > 0) {
			for (StationListItem station : stations) {
				if (station.stationType.equals("radio")) {
					if(station.stationCode.equals(stationCode)) {
						return station.getBrandCode();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the name of the first radio station matching the brand, or an empty string when none
	 * matches.
	 */
	public String getStationBrandName(String brandCode) {
		if(stations != null && stations.size() > 0) {
			for (StationListItem station : stations) {
				if (station.stationType.equals("radio")) {
					if(station.isBrand(brandCode)) {
						return station.stationName;
					}
				}
			}
		}
		return "";
	}

	public class BrandComparator implements Comparator<StationListItem> {

		@Override
		public int compare(final StationListItem a, final StationListItem b) {
			return Integer.compare(a.brandOrder, b.brandOrder);
		}
	}

	@SuppressWarnings("unused")
	public boolean isLoaded() {
		return loaded;
	}
}
