package app.storage.purge;

import android.content.Context;

import app.analytics.model.ContainerAnalyticsCount;
import app.device.DateUtils;

import com.google.gson.Gson;
import com.norrilor.serendipity.api.demographic.DemographicData;
import com.norrilor.serendipity.api.demographic.Gender;
import com.norrilor.serendipity.api.demographic.LSI;
import com.norrilor.serendipity.api.demographic.SEI;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestConfig;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Settings written by one part of the SDK and read back by another, under the names each uses.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    private static final String CONFIG = "{\"basic_config\":{\"version\":3,\"revision\":7},"
            + "\"native_config\":{\"bootstrap_schedule_duration\":21},"
            + "\"journey_config\":{\"max_number_journeys\":10,\"timezone_string\":\"\"},"
            + "\"anon_sampling_config\":{\"decimation_factor\":4,\"base_zoom_level\":16},"
            + "\"geo_fence_config\":{\"freq_loc_outer_radius\":250}}";

    private Context context;
    private PreferenceStore store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = new PreferenceStore(context);
    }

    @Test
    public void theServersConfigIsKeptAndReadBackInParts() throws Exception {
        assertNull(store.getResponseConfig());
        assertEquals(1, store.getConfigVersion());
        assertEquals(28, store.getWeeklyScheduleDays());
        assertEquals("{\"client_id\":\"c\",\"framework_id\":\"f\",\"config_version\":1}",
                new Gson().toJson(new RequestConfig("c", "f", store.getConfigVersion())));

        store.setConfig(new Gson().fromJson(CONFIG, ResponseConfig.class));

        assertEquals(3, store.getConfigVersion());
        assertEquals(7, store.getConfigRevision());
        assertEquals(21, store.getWeeklyScheduleDays());
        ResponseConfig config = store.getResponseConfig();
        assertEquals(250, config.getGeoFenceConfig().getFreq_loc_outer_radius());
        assertEquals(16, config.getAnonSamplingConfig().getBaseZoomLevel());
        assertEquals(4, config.getAnonSamplingConfig().getDecimationFactor());
        JSONObject journey = new JSONObject(store.getConfigJson()).getJSONObject("journey_config");
        assertEquals(DateUtils.timezoneFormat.format(new Date()), journey.getString("timezone_string"));
        assertEquals(10, journey.getInt("max_number_journeys"));

        store.setConfig(null);
        assertNull(store.getResponseConfig());
    }

    @Test
    public void valuesSetUnderEachOfTheFieldsNamesAreReadByTheStore() {
        assertFalse(store.isUserConsentGranted());
        DemographicData fallback = store.getDemographicData(true);
        assertEquals(Gender.UNKNOWN, fallback.getGender());
        assertEquals(99, fallback.getAgeRangeMax());
        assertNull(store.getDemographicData(false));

        // as Serendipity, FrameworkManager and the client write them
        store.sharedPreferences.edit().putBoolean("IS_USER_CONSENT_GRANTED", true).apply();
        store.preferences.edit().putBoolean("IS_FRAMEWORK_REGISTERED", true).apply();
        store.preferences.edit().putString("HASHED_ACTIVITY_RUNNING", "a1b2").apply();
        store.sharedPreferences.edit().putString("DEMO_PROFILE",
                new Gson().toJson(new DemographicData(25, 34, Gender.FEMALE, SEI.B, LSI.COMMUTER))).apply();
        store.sharedPreferences.edit().putString("CONTENT_PREFERENCES", "[\"news\",\"sport\"]").apply();

        assertTrue(store.isUserConsentGranted());
        assertTrue(store.isFrameworkRegistered());
        assertEquals("a1b2", store.userPreferences.getString("HASHED_ACTIVITY_RUNNING", "unknown"));
        DemographicData profile = new PreferenceStore(context).getDemographicData(false);
        assertEquals(25, profile.getAgeRangeMin());
        assertEquals(Gender.FEMALE, profile.getGender());
        assertEquals(SEI.B, profile.getSEI());
        assertEquals(LSI.COMMUTER, profile.getLSI());
        assertEquals(2, store.getContentPreferences().length());

        // deleting the user's data clears the file these settings live in
        store.clearPreferences(context);
        assertFalse(store.isUserConsentGranted());
        assertFalse(store.isFrameworkRegistered());
        assertNull(store.getDemographicData(false));
    }

    @Test
    public void expiriesHoldUntilTheirTime() {
        assertFalse(store.isTokenValid());
        assertFalse(store.isInLockDown());
        store.setTokenExpiry(30);
        assertFalse("a token with under 45 s left counts as expired", store.isTokenValid());
        store.setTokenExpiry(3600);
        assertTrue(store.isTokenValid());
        store.setLockDownExpiry(6 * 3600L);
        assertTrue(store.isInLockDown());
        store.setLockDownExpiry(-1);
        assertFalse(store.isInLockDown());
    }

    @Test
    public void countersAndApiErrorsAreKeptPerDayOfYear() {
        int today = DateUtils.getDayOfYear(System.currentTimeMillis());
        int yesterday = today == 1 ? 365 : today - 1;
        store.updateEvent(context, today, "count_auth");
        store.updateEvent(context, today, "count_auth");
        store.addEvent(context, today, 12, "count_location");
        store.addEvent(context, today, 3, "count_location");
        store.updateEvent(context, yesterday, "count_config");
        store.addTimedEvent(context, today, new Gson().toJson(new APIError("config", 500, "2024-03-04", 1)));

        ContainerAnalyticsCount counts = store.getRecord(context, today);
        assertEquals(2, counts.getAuthFailCount());
        assertEquals(15, counts.locationCount);
        assertEquals(0, counts.getConfigCount());
        assertEquals(1, store.getRecord(context, yesterday).getConfigCount());
        assertEquals(500, store.getApiErrors(context, today).get(0).getError());
        assertTrue(store.getApiErrors(context, yesterday).isEmpty());
    }
}
