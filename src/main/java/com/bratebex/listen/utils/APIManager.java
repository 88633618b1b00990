/*
 * Builds every backend URL the app requests, from static state set up earlier: the API base URL,
 * the app id pair, the device id and the region code. The setters must run before any getter,
 * because string concatenation turns an unset field into the text "null". setApiSslUrl and
 * setAppId also write their values into the application's settings. The init URL is put together
 * by private helpers that append path segments in a fixed order, and the universal-link variant
 * adds an MD5 hex fingerprint of the OS release, platform and locale. setDefaultPostValues adds
 * the same ids to form posts.
 */
package com.bratebex.listen.utils;

import android.location.Location;
import android.net.Uri;
import android.os.Build;

import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.ShowItem;
import com.bratebex.listen.model.StationItem;
import com.renvolia.framework.analytics.AnalyticsUtils;
import com.renvolia.framework.utils.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import okhttp3.FormBody;

public class APIManager {

	private static String apiSslUrl;
	private static String baseAppId;
	private static String appId;
	private static String deviceId;
	/**
	 * Starts as "GB", and setRegionCode skips null, so the code here never sets it to null.
	 */
	private static String regionCode = "GB";

	// Setup
	public static void setApiSslUrl(String url) {
		apiSslUrl = url;

		ListenMainApplication app = ListenMainApplication.getInstance();
		// The base URL is also written to the application's settings and saved there.
		app.settings.set("apiSslUrl", apiSslUrl);
		app.settings.save();
	}

	public static void setAppId(String _appId) {
		baseAppId = _appId;
		// The platform suffix is added once here, so a base id of "abc" gives "abc_and"; station
		// and show lists use the base id, while per-device paths use the suffixed one.
		appId = baseAppId + "_and";

		ListenMainApplication app = ListenMainApplication.getInstance();
		app.settings.set("baseAppId", baseAppId);
		app.settings.set("appId", appId);
		app.settings.save();
	}

	public static void setRegionCode(String _regionCode) {
		if (_regionCode != null) {
			regionCode = _regionCode;
		}
	}

	public static String getRegionCode() {
		return regionCode;
	}

	public static String getAppId() {
		return appId;
	}

	public static String getBaseAppId() {
		return baseAppId;
	}

	// Device
	public static void setDeviceId(String _deviceId) {
		deviceId = _deviceId;
	}

	// Init
	public static String getInitUrl(Location location, String fcmToken) {
		StringBuilder builder = new StringBuilder();

		addInitParameters(builder, location, fcmToken);
		addCarrierName(builder);
		addOblenoGdpr(builder);

		Log.d("Init URL: " + builder.toString());

		return builder.toString();
	}

	/**
	 * Same as the two-argument form, but inserts "/{fingerprint},{link id or 0}" between the ad id
	 * segment and the carrier segment.
	 */
	public static String getInitUrl(Location location, String fcmToken, String universalLinkId) {
		StringBuilder builder = new StringBuilder();

		addInitParameters(builder, location, fcmToken);
		addUniversalLinkId(builder, universalLinkId);
		addCarrierName(builder);
		addOblenoGdpr(builder);

		Log.d("Init URL: " + builder.toString());

		return builder.toString();
	}

	private static void addInitParameters(StringBuilder builder, Location location, String fcmToken) {
		ListenMainApplication app = ListenMainApplication.getInstance();

		// apiSslUrl
		builder.append(apiSslUrl);
		// "init/"
		builder.append("init/");
		// deviceId
		builder.append(deviceId);
		// "/"
		builder.append("/");
		// appId - (base app id + _and)
		builder.append(appId);
		// "/"
		builder.append("/");
		// location - (last known latitude & longitude comma delimeted, e.g. "51,-0.1"), use 0,0 if location data is not available
		if (location == null) {
			// With no fix passed in, the last location stored by an earlier call is reused, and
			// "0,0" is used if none was ever stored.
			String loc = app.settings.getString("LastLocation");

			if (loc == null) {
				builder.append("0,0");
			} else {
				builder.append(loc);
			}
		} else {
			// Latitude 51.5 and longitude -0.1 give "51.5,-0.1"; it is saved so later calls
			// without a location can reuse it.
			String loc = location.getLatitude() + "," + location.getLongitude();
			app.settings.set("LastLocation", loc);
			app.settings.save();

			builder.append(loc);
		}

		// "/"
		builder.append("/");
		// [optional] token from device, -1 if not available
		if (fcmToken != null) {
			builder.append(fcmToken);
		} else {
			// The int is appended as text, giving the segment "-1".
			builder.append(-1);
		}

		builder.append("/");
		builder.append(app.androidAdvertisingID != null ? app.androidAdvertisingID : "0");
	}

	private static void addCarrierName(StringBuilder builder) {
		try {
			// The slash is appended before the try, so even when an exception is thrown the
			// carrier segment still exists and holds "unknown".
			builder.append("/");
			// Uri.encode percent-encodes the name, so a space becomes %20, and it returns null for
			// a null name, which falls through to "unknown".
			String carrierName = android.net.Uri.encode(AnalyticsUtils.getCarrierName(ListenMainApplication.getInstance().getApplicationContext()));
			if (carrierName != null) {
				builder.append(carrierName);
			} else {
				builder.append("unknown");
			}
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			builder.append("unknown");
		}
	}

	private static void addOblenoGdpr(StringBuilder builder) {
		builder.append("?awsdk=true");
	}

	private static void addUniversalLinkId(StringBuilder builder, String universalLinkId) {
		builder.append("/");
		builder.append(fingerPrint());
		builder.append(",");
		if (universalLinkId != null) {
			builder.append(universalLinkId);
		} else {
			builder.append("0");
		}
	}

	// User account
	public static String getVerifyUrl(String verificationCode) {
		try {
			// The code is URL-encoded because it is user input placed in a path; UTF-8 is always
			// available, so the null return is only reachable in theory.
			return apiSslUrl + "verify/" + deviceId + "/" + appId + "/" + URLEncoder.encode(verificationCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getLogoutUrl(String accessToken) {
		Log.d("Logout URL: " + apiSslUrl + "logout/" + deviceId + "/" + appId + "/" + accessToken);
		// The access token is appended as given, not encoded.
		return apiSslUrl + "logout/" + deviceId + "/" + appId + "/" + accessToken;
	}

	public static String getResetUrl(String accessToken) {
		return apiSslUrl + "reset/" + deviceId + "/" + appId + "/" + accessToken;
	}

	public static String getLoginUrl() {
		Log.d("Login URL: " + apiSslUrl + "login/");
		return apiSslUrl + "login/";
	}

	public static String getRegisterUrl() {
		return apiSslUrl + "register/";
	}

	public static String getSettingsSaveUrl(String accessToken, boolean advertisingIdUpdate, boolean analyticsUpdate,
											boolean dataSharingUpdate) {
		// Each flag becomes a "1" or "0" segment, so true, false, true ends the URL with "/1/0/1".
		return apiSslUrl
				+ "settings/save/"
				+ deviceId
				+ "/"
				+ appId
				+ "/"
				+ accessToken
				+ "/"
				+ (advertisingIdUpdate && true ? "1" : "0")
				+ "/"
				+ (analyticsUpdate && true ? "1" : "0")
				+ "/"
				+ (dataSharingUpdate && true ? "1" : "0");
	}

	// Preroll
	public static String getInstreamUrl(String screen, String showId, String deviceIdForAd,
			String oblenoContext, String streamRef, String category, Location location) {
		StringBuilder builder = new StringBuilder();
		builder.append(apiSslUrl);
		builder.append("instream/");
		builder.append(deviceId);
		builder.append("/");
		builder.append(appId);

		builder.append("/");
		builder.append(screen);

		builder.append("/");
		// streamRef is only added when set
		if (streamRef != null && !streamRef.equals("-1")) {
			builder.append(streamRef);
			builder.append("/");
		}

		builder.append(showId);
		builder.append("/");
		builder.append(deviceIdForAd);
		builder.append("/");

		String encodedContext;
		try {
			// URLEncoder turns spaces into "+" and escapes "=" and "/"; if encoding throws, as it
			// does on a null context, the raw value is used instead.
			encodedContext = URLEncoder.encode(oblenoContext, StandardCharsets.UTF_8.toString());
		} catch(Exception e) {
			encodedContext = oblenoContext;
		}
		builder.append("oblenoContext=").append(encodedContext);

		builder.append("/");
		builder.append(category);

		return builder.toString();
	}

	// Station Lists
	public static String getAppStationsUrl() {
		// The region code is a path segment and filters are query parameters; "box%20set" is
		// already percent-encoded because it is written straight into the URL.
		return apiSslUrl + "stationlist/" + regionCode + "?AppCode=" + baseAppId + "&StationType[]=radio";
	}

	public static String getBoxSetStationsUrl() {
		return apiSslUrl + "stationlist/" + regionCode + "?StationType[]=box%20set";
	}

	public static String getCurrentStationUrl(String stationCode) {
		return apiSslUrl + "stationlist/" + regionCode + "?StationCode=" + stationCode;
	}

	public static String getAllStationsUrl() {
		return apiSslUrl + "stationlist/" + regionCode;
	}

	public static String getAllStationsAndRelatedUrl() {
		return apiSslUrl + "stationlist/" + regionCode + "?include=stationRelated";
	}

	// Aggregator latest urls
	public static String getAggregatorAppStationsUrl() {
		return apiSslUrl + "stationlist/" + regionCode + "?AppCode=" + baseAppId + "&StationType[]=radio&include=brand";
	}

	public static String getAggregatorBoxSetStationsUrl() {
		return apiSslUrl + "stationlist/" + regionCode + "?StationType[]=box%20set&include=brand";
	}

	public static String getAggregatorCurrentStationUrl(String stationCode) {
		return apiSslUrl + "stationlist/" + regionCode + "?StationCode=" + stationCode + "&include=brand";
	}

	public static String getAggregatorAllStationsAndRelatedUrl() {
		if (regionCode == null) {
			return apiSslUrl + "stationlist?include=stationRelated,brand";
		} else {
			return apiSslUrl + "stationlist/" + regionCode + "?include=stationRelated,brand";
		}
	}

	// Shows
	public static String getShowsUrl() {
		return apiSslUrl + "shows?AppCode=" + baseAppId;
	}

	public static String getAggregatorShowsUrl() {
		return apiSslUrl + "shows?RegionCode=" + regionCode + "&latest=true";
	}

	public static String getBrandShowsUrl(String brandCode) {
		return apiSslUrl + "shows?BrandCode=" + brandCode;
	}

	public static String getAudiblesUrl(ShowItem showItem) {
		// The source is chosen in a fixed order: listen-again show first, then box set, and only
		// when both are null the podcast channel; this form always asks for page 1.
		if (showItem.listenAgainShow != null) {
			return getListenAgainAudiblesUrl(showItem.listenAgainShow.showId, 1);
		}
		else if (showItem.boxSet != null) {
			return getBoxSetAudiblesUrl(showItem.boxSet.boxSetId, 1);
		} else {
			return getPodcastAudiblesUrl(showItem.podcastChannel.podcastChannelId, 1);
		}
	}

	public static String getAudiblesUrl(ShowItem showItem, int page) {
		if (showItem.listenAgainShow != null) {
			return getListenAgainAudiblesUrl(showItem.listenAgainShow.showId, page);
		}
		else if (showItem.boxSet != null) {
			return getBoxSetAudiblesUrl(showItem.boxSet.boxSetId, page);
		} else {
			return getPodcastAudiblesUrl(showItem.podcastChannel.podcastChannelId, page);
		}
	}

	public static String getListenAgainAudiblesUrl() {
		return apiSslUrl + "audibles?RegionCode=" + regionCode + "&type=listenagain&ForceAppCode=" + baseAppId;
	}

	/**
	 * Shorthand for page 1 of the three-argument form.
	 */
	public static String getAudiblesUrl(String type, int id) {
		return getAudiblesUrl(type, id, 1);
	}

	public static String getAudiblesUrl(String type, int id, int page) {
		// Only "listenagain" and "boxset_episode" are matched; any other type string, including an
		// unknown one, builds a podcast-episode URL.
		if (type.equals("listenagain")) {
			return getListenAgainAudiblesUrl(id, page);
		} else if (type.equals("boxset_episode")) {
			return getBoxSetAudiblesUrl(id, page);
		} else {
			return getPodcastAudiblesUrl(id, page);
		}
	}

	/**
	 * All audible lists share this pattern; "_p" carries the page number and ForceAppCode the base
	 * id without the platform suffix.
	 */
	public static String getListenAgainAudiblesUrl(int showId, int page) {
		return apiSslUrl + "audibles?RegionCode=" + regionCode + "&type=listenagain&listenagain.ShowId=" + showId + "&ForceAppCode=" + baseAppId + "&_p=" + page;
	}

	public static String getBoxSetAudiblesUrl(int boxSetId, int page) {
		return apiSslUrl + "audibles?RegionCode=" + regionCode + "&type=boxset_episode&boxset_episode.BoxSetId=" + boxSetId + "&ForceAppCode=" + baseAppId + "&_p=" + page;
	}

	public static String getPodcastAudiblesUrl(int podcastChannelId, int page) {
		return apiSslUrl + "audibles?RegionCode=" + regionCode + "&type=podcast_episode&podcast_episode.PodcastChannelId=" + podcastChannelId + "&ForceAppCode=" + baseAppId + "&_p=" + page;
	}

	// Now playing
	public static String getNowPlayingUrl(StationItem station) {
		// A null station gives a null URL rather than a request.
		if (station != null) {
			return apiSslUrl + "nowplaying/" + station.getId();
		} else {
			return null;
		}
	}

	public static String getAbrNowPlayingUrl(String groupType, String stationCode) {
		return apiSslUrl + "eventdata/" + groupType + "/" + stationCode;
	}

	// Listen stream
	public static String getListenUrl(String stationCode, boolean hqStream, boolean offPeakStream, String streamToken) {
		ListenMainApplication app = ListenMainApplication.getInstance();
		// The ad id segment keeps its leading slash, so "/0" fills the slot when no advertising id
		// is known.
		String advertisingID = "/0";
		if (app.androidAdvertisingID != null) {
			advertisingID = "/" + app.androidAdvertisingID;
		}

		// Without a stream token the token slot holds "0", so for station "XYZ" with high quality
		// on wifi and no ad id the path ends "XYZ/hq/wifi/0/0".
		if (streamToken == null) {
			return apiSslUrl
					+ "listen/"
					+ deviceId
					+ "/"
					+ appId
					+ "/"
					+ stationCode
					+ "/"
					+ (hqStream ? "hq" : "sq")
					+ "/"
					+ (offPeakStream ? "wifi" : "cellular")
					+ "/0"
					+ advertisingID;
		} else {
			return apiSslUrl
					+ "listen/"
					+ deviceId
					+ "/"
					+ appId
					+ "/"
					+ stationCode
					+ "/"
					+ (hqStream ? "hq" : "sq")
					+ "/"
					+ (offPeakStream ? "wifi" : "cellular")
					+ "/"
					+ streamToken
					+ advertisingID;
		}
	}

	// Bonus Song
	public static String getBonusSongUrl(String groupType, String bonusSongType, String stationCode) {
		// Only the "com.android.abr" group puts the bonus song type in its own segment; in both
		// forms "bonus" is joined straight onto the station code, so "XYZ" gives "bonusXYZ".
		if (groupType.equals("com.android.abr")) {
			return apiSslUrl + "eventdata/" + bonusSongType + "/bonus" + stationCode;
		} else {
			return apiSslUrl + "eventdata/bonus" + stationCode;
		}
	}

	// Podcast Preview
	// Replace #APP_ID# with baseAppId
	public static String getAudioPreviewUrl(String previewUrl) {
		if (previewUrl != null) {
			// String.replace swaps every occurrence of the placeholder, not just the first.
			return previewUrl.replace("#APP_ID#", baseAppId);
		} else {
			return null;
		}
	}

	// Hardware
	public static String getMakeTokenUrl(String code) {
		return apiSslUrl + "makeToken/" + code + "/" + deviceId;
	}

	/**
	 * Adds the same device and app ids used in URL paths; location is sent only when a fix is
	 * given, with no fallback to the stored one.
	 */
	public static void setDefaultPostValues(Location location, FormBody.Builder multipartBuilder) {
		multipartBuilder.add("udid", deviceId);
		multipartBuilder.add("appid", appId);

		if (location != null) {
			String loc = location.getLatitude() + "," + location.getLongitude();
			multipartBuilder.add("location", loc);
		}
	}

	// Tracklist
	public static String getTracklistUrl(String scheduleId) {
		return apiSslUrl + "playlist?ScheduleId=" + scheduleId;
	}

	// Nearby stations
	public static String getNearStationUrl(double latitude, double longitude, String category) {
		// Coordinates are appended with double-to-string conversion, so 51.5 and -0.1 appear as
		// "51.5" and "-0.1".
		return apiSslUrl + "nearbyStations/" + category + "?coordinates[lat]=" + latitude + "&coordinates[lon]=" + longitude;
	}

	public static String getNearStationIPUrl(String ipAddress, String category) {
		return apiSslUrl + "nearbyStations/" + category + "?userIp=" + ipAddress;
	}

	// Universal Link fingerprint
	private static String fingerPrint() {
		String flatFormat  = "%s,%s,%s";
		// A locale of en_GB becomes "en-gb", giving a fingerprint of "{release},Android,en-gb"
		// before hashing.
		String userLocale  = Locale.getDefault().toString().replace("_", "-").toLowerCase();
		String fingerPrint = String.format(flatFormat, Build.VERSION.RELEASE, "Android", userLocale);

		Log.d("LNK fingerprint: [" + fingerPrint + "]");
		return md5(fingerPrint);
	}

	private static String md5(String string) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the default charset, which is UTF-8 on Android.
			digest.update(string.getBytes());

			final byte[] hexString = digest.digest();
			final StringBuilder hexStringBuilder = new StringBuilder();
			String tmp;
			for (int i = 0; i < hexString.length; i++) {
				// Masking with 0xFF turns the signed byte into 0 to 255 before conversion, so -1
				// gives "ff" rather than a negative value.
				tmp = Integer.toHexString(0xFF & hexString[i]);
				// Single-digit values are zero-padded, so 0x0A becomes "0a" and the 16-byte digest
				// always yields 32 characters.
				if (tmp.length() == 1) {
					hexStringBuilder.append('0');
				}

				hexStringBuilder.append(tmp);
			}

			Log.d("LNK hexString: [" + hexStringBuilder.toString() + "] " + hexStringBuilder.length() + "chars");
			return hexStringBuilder.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return "";
	}
}
