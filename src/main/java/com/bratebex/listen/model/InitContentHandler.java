/*
 * Parses the init XML response as a SAX handler, writing stations, settings, ad unit ids and brand
 * details into objects the caller passes in. It also keeps the toast and popup messages, the user
 * id and an error flag for the caller to read afterwards. startElement clears the text buffer and
 * handles elements whose data is in attributes. characters collects element text, and endElement
 * copies that text into the matching field. The buffer, the current station and the brand flag are
 * shared between these callbacks, so they rely on SAX calling them in document order.
 */
package com.bratebex.listen.model;

import com.renvolia.framework.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InitContentHandler extends DefaultHandler {

	private static final String INIT_ITEM_TAG        = "init";
	private static final String ERROR_ITEM_TAG        = "error";
	private static final String STATIONS_ITEM_TAG    = "stations";
	private static final String STATION_ITEM_TAG    = "station";
	private static final String SPLIT_ITEM_TAG        = "split";      // Split attributes go to the current station
	private static final String PODCASTS_TAG        = "podcasts";
	private static final String POPUP_MESSAGE_ITEM_TAG = "popupMessage";
	private static final String USER_ID_ITEM_TAG    = "userID";
	private static final String SETTINGS_ITEM_TAG    = "settings";
	private static final String HQ_OPTIONS_TAG = "hqOptions";
	private static final String SHOULD_NAG_TAG = "shouldNag";
	private static final String SKIP_LOGIN_TAG = "skipLogin";
	private static final String APP_LOGIN_TYPE_TAG = "appLoginType";
	private static final String STREAM_PARAMS_TAG = "streamParams";
	private static final String EXPIRE_TAG = "expireTime";
    private static final String NEWSLETTER_TAG = "newsletter";
	private static final String SPAM_TAG = "spam";
	private static final String APP_INCENTIVE_TAG = "appIncentiveText";
	private static final String APP_RATE_ME_LATER_TAG = "appRateMeLater";
	private static final String APP_RATE_ME_MESSAGE_TAG = "appRateMeMessage";
	private static final String APP_RATE_ME_NO_TAG = "appRateMeNo";
	private static final String APP_RATE_ME_YES_TAG = "appRateMeYes";
	private static final String APP_RATE_ME_TITLE_TAG = "appRateMeTitle";
	private static final String APP_LANGUAGE_TAG = "appLanguage";
	private static final String APP_TYPE = "appType";
	private static final String AUTOPLAY_TAG = "autoPlay";
	private static final String DEEPLINK_TAG = "deeplink";
    /**
     * These three element names carry ad unit ids, and endElement copies them into adCallItem
     * rather than settingsItem.
     */
    private static final String INTERSTITIAL_ID_TAG = "DFPAndroidId";
	private static final String BANNER_ID_TAG = "AndroidBannerAdId";
	private static final String TRANSITIONAL_ID_TAG = "AndroidTransitionalAdId";
	private static final String AD_CALL_ITEM_TAG = "adcall";

	private static final String APP_OBLENO_INSTALL_ID_TAG = "adswizzinstallid";
	private static final String APP_OBLENO_PLAYER_ID_TAG = "playerid";
	private static final String APP_OBLENO_GDPR_TAG = "gdpr";

	private static final String APP_AUDIO_PREVIEW_LENGTH_TAG = "audioPreviewLength";
	private static final String APP_AUDIO_PREVIEW_EXPIRY_TEXT_TAG = "audioPreviewExpiryText";

	/**
	 * Brand child names such as "code" and "name" are generic, so endElement applies them only
	 * while parsingBrandItem is set.
	 */
	private static final String BRAND_ITEM_TAG = "brand";
	private static final String BRAND_CODE_TAG = "code";
	private static final String BRAND_NAME_TAG = "name";
	private static final String BRAND_STRAPLINE_TAG = "strapline";
	private static final String BRAND_COLOR_TAG = "color";
	private static final String BRAND_WHITE_LOGO_IMAGE_URL_TAG = "whiteLogoImageUrl";
	private static final String BRAND_SPLASH_LOGO_IMAGE_URL_TAG = "splashLogoImageUrl";
	private static final String BRAND_MOBILE_HERO_IMAGE_URL_TAG = "mobileHeroImageUrl";
	private static final String BRAND_WEBSITE_URL_TAG = "websiteUrl";
	private static final String BRAND_FACEBOOK_URL_TAG = "facebookUrl";
	private static final String BRAND_TWITTER_URL_TAG = "twitterUrl";
	private static final String BRAND_PRIVACY_URL_TAG = "privacyUrl";
	private static final String BRAND_TERMS_URL_TAG = "termsUrl";
	private static final String BRAND_PODCAST_CONTENT_PRIORITY_TAG = "podcastContentPriority";

	/**
	 * Results that are not written into the shared objects; InitFeed reads them through the
	 * getters once parsing ends.
	 */
	public String popupMessage;
	public String toastMessage;
	public String popupMessageId;
	public String userId = null;
	public boolean error = false;

	/**
	 * Set between the start and end of a brand element, so a "name" or "code" element outside it
	 * does not overwrite brand fields.
	 */
	private boolean parsingBrandItem = false;

	/**
	 * Format used for expireTime text: a date, a literal 'T', the time and a numeric zone offset
	 * such as "+0000".
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * These objects belong to the caller and are filled in place, so the caller sees the results
	 * without any return value.
	 */
	private ArrayList<StationItem> stationItems; // reference to items list
	private SettingsItem settingsItem; // reference to settings
	private AdCallItem adCallItem; // reference to ad call
	private BrandItem brandItem; // reference to brand

	/**
	 * The station most recently opened; later split elements add their attributes to this same
	 * object.
	 */
	private StationItem station = null;

	/**
	 * Text received since the last start tag; endElement turns it into the leaf element's value.
	 */
	private StringBuffer buffer = new StringBuffer();

	/**
	 * stationItems and settingsItem are used without null checks, while brandItem may be null
	 * because each brand setter checks it.
	 */
	public InitContentHandler(ArrayList<StationItem> stationItems, SettingsItem settingsItem, AdCallItem adCallItem, BrandItem brandItem) {
		super();
		this.stationItems = stationItems;
		this.settingsItem = settingsItem;
		this.adCallItem = adCallItem;
		this.brandItem = brandItem;
	}

	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Clearing here means that at endElement of a leaf, the buffer holds only that element's
		// text.
		buffer.setLength(0);

		if (localName.equals(INIT_ITEM_TAG)) {
			// The root element's "message" attribute becomes the toast message; an error root sets
			// it the same way and also raises the error flag.
			toastMessage = attributes.getValue("message");
		} else if (localName.equals(ERROR_ITEM_TAG)) {
			toastMessage = attributes.getValue("message");
			error = true;
		} else if (localName.equals(STATIONS_ITEM_TAG)) {
			// Clears the list so that stations from an earlier parse into the same list do not
			// remain.
			stationItems.clear();
		} else if (localName.equals(BRAND_ITEM_TAG)) {
			parsingBrandItem = true;
		} else if (localName.equals(STATION_ITEM_TAG)) {
			// Create new station
			station = new StationItem();
			// The station is added to the list as soon as it is created, so the splits added to it
			// later appear through the list too.
			station.add(attributes);
			stationItems.add(station);
		} else if (localName.equals(SPLIT_ITEM_TAG)) {
			// Add split to station
			station.add(attributes);
		} else if (localName.equals(PODCASTS_TAG)) {
			try {
				// Integer.parseInt also throws NumberFormatException when the attribute is missing
				// (null), so in both cases newPodcasts keeps its previous value.
				settingsItem.newPodcasts = Integer.parseInt(attributes.getValue("new"));
			} catch (NumberFormatException e) {
			}
		} else if (localName.equals(POPUP_MESSAGE_ITEM_TAG)) {
			// The id comes from the attribute here; the popup text is only complete at endElement.
			popupMessageId = attributes.getValue("id");
		}

	}

	public void endElement(String uri, String localName, String name) throws SAXException {
		if (localName.equals(USER_ID_ITEM_TAG)) {
			try {
				userId = buffer.toString();
				Log.d("REG userId: " + userId);
			} catch (NumberFormatException e) {
			}
		} else if (localName.equals(POPUP_MESSAGE_ITEM_TAG)) {
			popupMessage = buffer.toString();
		} else if (localName.equals(HQ_OPTIONS_TAG)) {
			// Case-insensitive "yes" gives true, so "YES" gives true, while "1" or empty text
			// gives false; shouldNag, skipLogin and autoPlay follow the same rule.
			settingsItem.hqOptions = buffer.toString().equalsIgnoreCase("yes");
		} else if (localName.equals(SHOULD_NAG_TAG)) {
			settingsItem.shouldNag = buffer.toString().equalsIgnoreCase("yes");
		} else if (localName.equals(SKIP_LOGIN_TAG)) {
			settingsItem.skipLogin = buffer.toString().equalsIgnoreCase("yes");
		} else if (localName.equals(APP_LOGIN_TYPE_TAG)) {
			String appLoginType = buffer.toString();

			// Values other than the three known words leave appLoginType as it was.
			if(appLoginType != null) {
				if (appLoginType.equals("enabled")) {
					settingsItem.appLoginType = SettingsItem.AppLoginType.ENABLED;
				} else if (appLoginType.equals("optional")) {
					settingsItem.appLoginType = SettingsItem.AppLoginType.OPTIONAL;
				} else if (appLoginType.equals("disabled")) {
					settingsItem.appLoginType = SettingsItem.AppLoginType.DISABLED;
				}
			}
		} else if (localName.equals(STREAM_PARAMS_TAG)) {
			settingsItem.streamParams = buffer.toString();
		} else if (localName.equals(EXPIRE_TAG)) {
			try {
				// A parse failure sets expireTime to the current time rather than keeping the old
				// value.
				settingsItem.expireTime = dateTimeFormat.parse(buffer.toString());
			} catch (Exception e) {
			    settingsItem.expireTime = new Date();
			}
		} else if (localName.equals(NEWSLETTER_TAG)) {
			// Only the text "1" gives true here; "yes" gives false.
			settingsItem.newsletter = buffer.toString().equalsIgnoreCase("1");
		} else if (localName.equals(SPAM_TAG)) {
			settingsItem.spam = buffer.toString().equalsIgnoreCase("1");
		} else if (localName.equals(APP_INCENTIVE_TAG)) {
			settingsItem.appIncentiveText = buffer.toString();
		} else if (localName.equals(APP_RATE_ME_TITLE_TAG)) {
			settingsItem.appRateMeTitle = buffer.toString();
		} else if (localName.equals(APP_RATE_ME_MESSAGE_TAG)) {
			settingsItem.appRateMeMessage = buffer.toString();
		} else if (localName.equals(APP_RATE_ME_YES_TAG)) {
			settingsItem.appRateMeYes = buffer.toString();
		} else if (localName.equals(APP_RATE_ME_NO_TAG)) {
			settingsItem.appRateMeNo = buffer.toString();
		} else if (localName.equals(APP_RATE_ME_LATER_TAG)) {
			settingsItem.appRateMeLater = buffer.toString();
		} else if (localName.equals(APP_LANGUAGE_TAG)) {
			settingsItem.appLanguage = buffer.toString();
		} else if (localName.equals(APP_AUDIO_PREVIEW_LENGTH_TAG)) {
			try {
				// Non-numeric or empty text throws, and audioPreviewLength keeps its previous
				// value.
				settingsItem.audioPreviewLength = Integer.parseInt(buffer.toString());
			} catch (Exception e) { }
		} else if (localName.equals(APP_AUDIO_PREVIEW_EXPIRY_TEXT_TAG)) {
			settingsItem.audioPreviewExpiryText = buffer.toString();
		} else if (localName.equals(AUTOPLAY_TAG)) {
			settingsItem.autoplay = buffer.toString().equalsIgnoreCase("yes");
		} else if (localName.equals(DEEPLINK_TAG)) {
			settingsItem.deeplink = buffer.toString();
        } else if (localName.equals(INTERSTITIAL_ID_TAG)) {
        	adCallItem.appAndroidInterstitialAdId = buffer.toString();
		} else if (localName.equals(BANNER_ID_TAG)) {
			adCallItem.appAndroidBannerAdId = buffer.toString();
		} else if (localName.equals(TRANSITIONAL_ID_TAG)) {
			adCallItem.appAndroidTransitionalAdId = buffer.toString();
		} else if (localName.equals(APP_OBLENO_INSTALL_ID_TAG)) {
			settingsItem.oblenoInstallId = buffer.toString();
		} else if (localName.equals(APP_OBLENO_PLAYER_ID_TAG)) {
			settingsItem.oblenoPlayerId = buffer.toString();
		} else if (localName.equals(APP_OBLENO_GDPR_TAG)) {
			String gdpr = buffer.toString();
			// This match is case-sensitive and can only set true; "YES" or "no" leaves oblenoGdpr
			// unchanged.
			if (gdpr != null && gdpr.equals("yes")) {
				settingsItem.oblenoGdpr = true;
			}
		} else if (localName.equals(APP_TYPE)) {
			settingsItem.appType = buffer.toString();
		} else if (localName.equals(BRAND_ITEM_TAG)) {
			// Ending the brand element turns off brand-field matching for the rest of the
			// document.
			parsingBrandItem = false;
		} else if (parsingBrandItem && localName.equals(BRAND_CODE_TAG)) {
			// Brand values are written only when a BrandItem was supplied to the constructor.
			if (brandItem != null) brandItem.setCode(buffer.toString());
		} else if (parsingBrandItem && localName.equals(BRAND_NAME_TAG)) {
			if (brandItem != null) brandItem.setName(buffer.toString());
		} else if (parsingBrandItem && localName.equals(BRAND_COLOR_TAG)) {
			if (brandItem != null) brandItem.setColor(buffer.toString());
		} else if (parsingBrandItem && localName.equals(BRAND_WHITE_LOGO_IMAGE_URL_TAG)) {
			if (brandItem != null) brandItem.setWhiteLogoImageUrl(buffer.toString());
		} else if (parsingBrandItem && localName.equals(BRAND_SPLASH_LOGO_IMAGE_URL_TAG)) {
			if (brandItem != null) brandItem.setSplashLogoImageUrl(buffer.toString());
		} else if (parsingBrandItem && localName.equals(BRAND_PRIVACY_URL_TAG)) {
			if (brandItem != null) brandItem.setPrivacyUrl(buffer.toString());
		} else if (parsingBrandItem && localName.equals(BRAND_TERMS_URL_TAG)) {
			if (brandItem != null) brandItem.setTermsUrl(buffer.toString());
		} else if (parsingBrandItem && localName.equals(BRAND_PODCAST_CONTENT_PRIORITY_TAG)) {
			if (brandItem != null) brandItem.setPodcastContentPriority(buffer.toString());
		}

	}

	/**
	 * A parser may deliver one element's text in several chunks, so each chunk is appended rather
	 * than assigned.
	 */
	public void characters(char ch[], int start, int length) {
		buffer.append(ch, start, length);
	}

	/**
	 * These getters return the values gathered above and are meaningful only after the parse has
	 * finished.
	 */
	public String getPopupMessage() {
		return popupMessage;
	}

	public String getToastMessage() {
		return toastMessage;
	}

	public String getPopupMessageId() {
		return popupMessageId;
	}

	public String getUserId() {
		return userId;
	}

	public boolean getError() {
		return error;
	}
}
