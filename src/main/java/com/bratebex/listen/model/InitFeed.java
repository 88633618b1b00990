/*
 * Loads the app's init feed through the Feed base class and handles authorization on both sides of
 * the request. startFeed sets or removes the Authorization header before delegating. handleHeaders
 * passes the token, warning and expiry from the response headers to the application. parseData
 * runs InitContentHandler over the body to fill the public station, settings, ad and brand fields,
 * then applies saved location choices and notifies observers. The remaining methods search or
 * filter the parsed station list.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Headers;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class InitFeed extends Feed {

	/**
	 * These are passed to InitContentHandler, which fills them in place; stationItems is cleared
	 * whenever a stations element is parsed.
	 */
	public ArrayList<StationItem> stationItems = new ArrayList<StationItem>();
	public SettingsItem settingsItem = new SettingsItem();
	public AdCallItem adCallItem = new AdCallItem();
	public BrandItem brandItem = new BrandItem();
	public String popupMessage;
	public String toastMessage;
	public String popupMessageId;
	/**
	 * Updated only when a response contains a user id, so a value set through setUserId survives
	 * responses without one.
	 */
	private String userId = null;
	public boolean error = false;
	/**
	 * Becomes true only when parsing and the location setup both finish without an exception.
	 */
	public boolean dataParsed = false;

	/**
	 * Targeted ads are shown when this text occurs anywhere in settingsItem.streamParams.
	 */
	private static final String TARGETED_ADS_ENABLED_PARAM = "aw_0_req.gdpr=true";

	public void startFeed() {
		Log.d("AUTH startFeed() - InitFeed");

		// With a token the header is replaced; without one it is removed, so an old token is not
		// sent again.
		final String authorizationToken = ListenMainApplication.getInstance().getAuthorizationToken();
		if (authorizationToken != null) {
			Log.d("AUTH Adding Authorization header");
			replaceHeader("Authorization", authorizationToken);
		}
		else {
			Log.d("AUTH Deleting Authorization header");
			removeHeader("Authorization");
		}

		super.startFeed();
	}

	public void handleHeaders(final Headers headers) {
		Log.d("AUTH handleHeaders() - InitFeed");

		if (headers != null) {
			Log.d("AUTH header names: " + headers.names());
			final String authorizationHeader = headers.get("X-Authorization") == null ? null : headers.get("X-Authorization");
			final String warningHeader = headers.get("X-Warning") == null ? null : headers.get("X-Warning");
			// Stays 0 when the expiry header is missing or is not a valid long.
			long expiry = 0L;
			if (headers.get("X-Authorization-Expiry") != null) {
				try {
					expiry = Long.parseLong(headers.get("X-Authorization-Expiry"));
				}
				catch (Exception e) { }
			}

			final ListenMainApplication app = ListenMainApplication.getInstance();
			// Called whenever headers exist, even if all three are absent, passing null, null and
			// 0.
			app.setAuthorizationInfo(authorizationHeader, warningHeader, expiry);
		}
	}

	/**
	 * Parse configuration file data
	 * @param dataStream Holds the data
	 */
	synchronized public void parseData(InputSource dataStream) {

		Log.d("AUTH parseData()");

		// parseData is synchronized so that two parses cannot fill the shared lists and settings
		// at the same time.
		SAXParserFactory spf = SAXParserFactory.newInstance();

		try {
			// Get the SAX parser
			SAXParser sp = spf.newSAXParser();

			// Get the XML reader
			XMLReader xr = sp.getXMLReader();

			// Don't resolve external entities; ignore parsers that lack these features
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (SAXException e) {
			}
			try {
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
			}

			// Create a new content handler and apply it to the XML-Reader
			InitContentHandler initContentHandler = new InitContentHandler(stationItems, settingsItem, adCallItem, brandItem);
			xr.setContentHandler(initContentHandler);

			// Parse the data stream
			xr.parse(dataStream);

			// Copy out message if we have one
			popupMessage = initContentHandler.getPopupMessage();
			toastMessage = initContentHandler.getToastMessage();
			popupMessageId = initContentHandler.getPopupMessageId();
			// A response without a user id keeps the value stored earlier.
			if (initContentHandler.getUserId() != null) {
				userId = initContentHandler.getUserId();
			}
			error = initContentHandler.getError();

			// If any of the stations have multiple locations, set "current station" from preferences
			Settings stationSettings = ListenMainApplication.getInstance().locationSettings;
			for (StationItem station : stationItems) {
				if (station.hasMultipleLocations()) {
					// The saved preference is keyed by the station's root id; without one, the
					// station falls back to its default location.
					if (stationSettings.contains(station.getRootAttribute("id"))) {
						station.setCurrentStation(stationSettings.getString(station.getRootAttribute("id")));
					} else {
						station.setDefaultStation();
					}
				}
			}

			dataParsed = true;
		} catch (ParserConfigurationException pce) {
			// Every failure only sets error, so fields may be partly filled by the elements
			// handled before the failure.
			error = true;
		} catch (SAXException se) {
			error = true;
		} catch (IOException ie) {
			error = true;
		}

		// Notify observers we are ready
		setChanged();
		// Observers are notified on success and on failure alike, and receive settingsItem as the
		// argument.
		notifyObservers(settingsItem);

	}

	public StationItem[] getStations() {
		if (stationItems == null) {
			return null;
		} else {
			// Returns a snapshot array, so later changes to the list do not change an array
			// already returned.
			StationItem[] stations = new StationItem[stationItems.size()];
			stationItems.toArray(stations);
			return stations;
		}
	}

	public StationItem getStation(String guid) {
		StationItem station = null;
		if (stationItems != null) {
			for (int i = 0; i < stationItems.size(); i++) {
				StationItem myStation = stationItems.get(i);
				// The guid can match either the station's root id or one of its locations. When
				// several stations match, the last one wins.
				if (myStation.getRootAttribute("id").equalsIgnoreCase(guid) ||
						(myStation.hasMultipleLocations() && myStation.getLocation(guid) != null)) {
					station = myStation;
				}
			}
		}
		return station;
	}

	/**
	 * Indices outside 0 to size-1 give null rather than an exception.
	 */
	public StationItem getStation(int channel) {
		if (channel < stationItems.size() && channel >= 0) {
			return stationItems.get(channel);
		}
		return null;
	}

	public boolean containsStation(String guid) {
		if (stationItems != null) {
			for (int i = 0; i < stationItems.size(); i++) {
				StationItem station = stationItems.get(i);
				// Matches only on the "id" attribute and does not search locations, unlike
				// getStation(String).
				if (station.getAttribute("id").equalsIgnoreCase(guid)) {
					return true;
				}
			}
		}
		return false;
	}

	public StationItem getRootStation(String id) {
		// The first station is the fallback when no id matches, and an empty list gives null;
		// among matches the last one wins.
		StationItem station = stationItems.isEmpty() ? null : stationItems.get(0);
		if (stationItems != null) {
			for (int i = 0; i < stationItems.size(); i++) {
				StationItem myStation = stationItems.get(i);
				if (myStation.getRootAttribute("id").equalsIgnoreCase(id)) {
					station = myStation;
				}
			}
		}
		return station;
	}

	public StationItem getRootStationByName(String name) {
		StationItem station = stationItems.isEmpty() ? null : stationItems.get(0);
		if (stationItems != null) {
			for (int i = 0; i < stationItems.size(); i++) {
				StationItem myStation = stationItems.get(i);
				// Same lookup as getRootStation, but matching on the root "name" attribute.
				if (myStation.getRootAttribute("name").equalsIgnoreCase(name)) {
					station = myStation;
				}
			}
		}
		return station;
	}

	/**
	 * Returns an arraylist of radio stations for the appid string
	 * @param appId app id to match against each station's "app" attribute
	 * @return the matching stations
	 */
	public ArrayList<StationItem> getStationsByAppId(String appId) {
		ArrayList<StationItem> filteredStations = new ArrayList<StationItem>();
		for (int i = 0; i < stationItems.size(); i++) {
			StationItem station = stationItems.get(i);
			String stationAppId = station.getAttribute("app");
			// Stations without an "app" attribute are skipped, and the comparison ignores case.
			if (stationAppId != null && stationAppId.equalsIgnoreCase(appId)) {
				filteredStations.add(station);
			}
		}
		return filteredStations;
	}

	public ArrayList<StationItem> getStationsByAppId(ArrayList<StationListItem> stationList) {
		ArrayList<StationItem> fullStationList = new ArrayList<StationItem>();
		for (StationListItem station : stationList) {
			// Codes with no matching station add null, so the result has the same length and order
			// as stationList.
			fullStationList.add(getStation(station.stationCode));
		}
		return fullStationList;
	}

    public boolean displayTargetedAds() {
		android.util.Log.d("TAR", "displayTargetedAds ()");
		if (settingsItem != null && settingsItem.streamParams != null) {
			android.util.Log.d("TAR", "streamParams: "+ settingsItem.streamParams);
			// A plain substring test, so the parameter counts even when it is surrounded by other
			// parameters.
			if (settingsItem.streamParams.contains(TARGETED_ADS_ENABLED_PARAM)) {
				android.util.Log.d("TAR", "targetedAds: true");
			    return true;
			}
			android.util.Log.d("TAR", "targetedAds: false");
			return false;
		}
		android.util.Log.d("TAR", "targetedAds: false");
		return false;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isUserLoggedIn() {
		// User id is -1 when logged out
		android.util.Log.d("INIT", "isUserLoggedIn()");
		android.util.Log.d("INIT", "userId: " + userId);
		if (userId != null) android.util.Log.d("INIT", "userId.equals(\"-1\"): " + userId.equals("-1"));
		// Both null and "-1" count as logged out.
		return userId != null && !userId.equals("-1");
	}
}
