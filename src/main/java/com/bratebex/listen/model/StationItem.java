/*
 * Holds one station and its locations as attribute maps, filled from XML element attributes or
 * from ready-made maps. Entry 0 is the root station and entries 1 onward are its locations;
 * currentStationIdx picks which entry getAttribute and most getters read, while root getters
 * always read entry 0. Callers add the root entry first and, when locations exist, choose one with
 * setCurrentStation or setDefaultStation, since with the index at 0 the getters read the root.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.model.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class StationItem {

	private static final String TAG = "StationItem";

	/**
	 * Index 0 is the root station; each later map is one location.
	 */
	private ArrayList<Map<String, String>> stations = new ArrayList<>();

	/**
	 * Starts at 0, the root entry, until a location is chosen.
	 */
	private int currentStationIdx = 0;

	@SuppressWarnings("unused")
	public void add(Attributes attributes) {

		// Elements without an id attribute are ignored; otherwise every attribute is stored under
		// its qualified name.
		if (attributes.getValue("id") != null) {

			Map<String, String> stationMap = new HashMap<>();

			for (int i = 0; i < attributes.getLength(); i++) {
				stationMap.put(attributes.getQName(i), attributes.getValue(i));
			}

			stations.add(stationMap);
		}
	}

	public void add(Map<String, String> stationMap) {
		// Map equality compares contents, so a map with the same keys and values as one already
		// stored is not added again.
		if (stations != null && !stations.contains(stationMap)) {
			stations.add(stationMap);
		}
	}

	@SuppressWarnings("unused")
	public void setCurrentStation(String stationId) {
		// Searches locations only, from index 1; if several share the id the last one wins, and no
		// match leaves the index unchanged.
		for (int i = 1; i < stations.size(); i++) {
			if (stations.get(i).get("id").equals(stationId)) {
				currentStationIdx = i;
			}
		}
	}

	public void setDefaultStation() {
		// Selects the first location; getAttribute then needs at least two entries.
		currentStationIdx = 1;
	}

	@SuppressWarnings("unused")
	public String getAttribute(String name) {
		return stations.get(currentStationIdx).get(name);
	}

	@SuppressWarnings("unused")
	public String getRootAttribute(String name) {
		return stations.get(0).get(name);
	}

	@SuppressWarnings("unused")
	public ArrayList<Map<String, String>> getStations() {
		return stations;
	}

	@SuppressWarnings("unused")
	public ArrayList<Map<String, String>> getLocations() {
		ArrayList<Map<String, String>> stationLocations = new ArrayList<>();
		// Only locations that have a high-quality stream url are returned, in stored order.
		for(int i=1; i<stations.size(); i++) {
			Map<String, String> locationMap = stations.get(i);
			if(locationMap.containsKey("highQualityStreamUrl")) {
				stationLocations.add(locationMap);
			}
		}
		return stationLocations;
	}

	@SuppressWarnings("unused")
	public ArrayList<Map<String, String>> getLocationsAZ() {
		ArrayList<Map<String, String>> stationLocations = new ArrayList<>();
		for(int i=1; i<stations.size(); i++) {
			Map<String, String> locationMap = stations.get(i);
			if(locationMap.containsKey("highQualityStreamUrl")) {
				stationLocations.add(locationMap);
			}
		}
		// Sorts by name ignoring case, e.g. "bristol" before "Cardiff".
		Collections.sort(stationLocations, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> lhs, Map<String, String> rhs) {
				return lhs.get("name").compareToIgnoreCase(rhs.get("name"));
			}
		});
		return stationLocations;
	}

	@SuppressWarnings("unused")
	public Map<String, String> getLocation(String id) {
		for(int i=1; i<stations.size(); i++) {
			Map<String, String> stationLocation = stations.get(i);
			if(stationLocation.get("id").equals(id)) {
				return stationLocation;
			}
		}
		return null;
	}

	/**
	 * True when a location exists besides the root, that is two or more entries.
	 */
	public boolean hasMultipleLocations() {
		return stations.size() > 1;
	}

	@SuppressWarnings("unused")
	public boolean isLocationSet() {
		Settings settings = ListenMainApplication.getInstance().locationSettings;
		// With zero or one entry there is nothing to choose, so it counts as set; otherwise the
		// root id must be a key in the saved location settings.
		return stations.size() <= 1 || settings.contains(getRootAttribute("id"));
	}

	@SuppressWarnings("unused")
	public String getId() {
		return getAttribute("id");
	}

	@SuppressWarnings("unused")
	public String getAppId() {
		return getAttribute("app");
	}

	@SuppressWarnings("unused")
	public String getName() {
		return getAttribute("name");
	}

	@SuppressWarnings("unused")
	public String getDescription() {
		return getAttribute("description");
	}

	@SuppressWarnings("unused")
	public String getColor() {
		final String color = getAttribute("color");
		// Only # followed by six characters is accepted, e.g. "#12ab34"; "#abc" or null gives
		// "#000000".
		if (color != null && color.startsWith("#") && color.length() == 7) {
			return getAttribute("color");
		}
		return "#000000";
	}

	@SuppressWarnings("unused")
	public String getHqUrl() {
		return getAttribute("highQualityStreamUrl");
	}

	@SuppressWarnings("unused")
	public String getLqUrl() {
		return getAttribute("lowQualityStreamUrl");
	}

	@SuppressWarnings("unused")
	public String getHqChromecastUrl() {
		// The current entry's high-quality url with its platform token swapped for the Chromecast
		// one; the three methods after this do the same for their quality and target, and each
		// needs its url attribute present.
		return getAttribute("highQualityStreamUrl").replace("BMUK_Android", "BMUK_Chromecast");
	}

	@SuppressWarnings("unused")
	public String getLqChromecastUrl() {
		return getAttribute("lowQualityStreamUrl").replace("BMUK_Android", "BMUK_Chromecast");
	}

	@SuppressWarnings("unused")
	public String getLqAndroidAuto() {
		return getAttribute("lowQualityStreamUrl").replace("BMUK_Android", "BMUK_AndroidAuto");
	}

	@SuppressWarnings("unused")
	public String getHqAndroidAuto() {
		return getAttribute("highQualityStreamUrl").replace("BMUK_Android", "BMUK_AndroidAuto");
	}

	@SuppressWarnings("unused")
	public String getLogoUrl() {
		return getAttribute("listenbar");
	}

	@SuppressWarnings("unused")
	public String getLockscreenUrl() {
		return getAttribute("lockscreenUrl");
	}

	@SuppressWarnings("unused")
	public String getHeroUrl() {
		return getAttribute("hero");
	}

	@SuppressWarnings("unused")
	public String getSplashLogoUrl() {
		return getAttribute("splashLogoUrl");
	}

	@SuppressWarnings("unused")
	public String getHeaderLogoUrl() {
		return getAttribute("headerWhiteLogo");
	}

	@SuppressWarnings("unused")
	public String getTermsUrl() {
		return getAttribute("termsUrl");
	}

	@SuppressWarnings("unused")
	public String getPrivacyUrl() {
		return getAttribute("privacyUrl");
	}

	@SuppressWarnings("unused")
	public String getNielsenVcid() {
		return getAttribute("stationNielsenVcid");
	}

	@SuppressWarnings("unused")
	public String getStudioEmail() {
		return getAttribute("studioEmail");
	}

	@SuppressWarnings("unused")
	public boolean isLoginRequired() {
		String required = getAttribute("loginRequired");
		return required != null && required.equals("yes");
	}

	@SuppressWarnings("unused")
	public String getLoginMessage() {
		return getAttribute("loginMessage");
	}

	@SuppressWarnings("unused")
	public boolean isFeatured() {
		// Read from the root entry, so it does not depend on which location is current; only "1"
		// counts.
		String featured = getRootAttribute("stationFeatured");
		return featured != null && featured.equals("1");
	}

	@SuppressWarnings("unused")
	@Override
	public String toString() {
		return "StationItem{" +
				"id=" + getId() +
				", name=" + getName() +
				'}';
	}
}
