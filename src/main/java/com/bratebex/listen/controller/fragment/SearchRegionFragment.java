/*
 * Lets the user find regional variants of a station by postcode and pick one. On the keyboard
 * search action, the text is checked against a postcode pattern and geocoded on a background
 * thread. The first address's coordinates start a PostcodeSearchFeed for nearby stations. The feed
 * notifies this observer with station codes, which are turned into location maps through the
 * station and shown by a RegionStationsAdapter. Tapping a row saves that code in location
 * settings, switches to the station and finishes the activity.
 */
package com.bratebex.listen.controller.fragment;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.adapter.RegionStationsAdapter;
import com.bratebex.listen.model.PostcodeSearchFeed;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.APIManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchRegionFragment extends ListenFragment implements Observer {
    private Geocoder geocoder;
    private LinearLayout root;
    private ImageView imgClear;
    private EditText edtPostcode;
    private TextView txtInvalidPostcode;
    private RecyclerView recItems;
    private ListenMainApplication listenApp;
    /**
     * Shared with the adapter. update clears and refills this same list, then passes it back
     * through setLocation.
     */
    private ArrayList<Map<String, String>> locations = new ArrayList<>();
    private RegionStationsAdapter regionalStationsAdapter;
    private String stationBrandCode = null;
    private StationItem station;
    private PostcodeSearchFeed postcodeSearchFeed = new PostcodeSearchFeed();

    /**
     * Shows the clear icon only while the field holds text.
     */
    private TextWatcher searchPostcodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() > 0) {

                imgClear.setVisibility(View.VISIBLE);
            } else {

                imgClear.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean isHandled = false;
            // Only the keyboard's search action is handled, and it is reported as handled whether
            // or not the postcode is valid.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                // Postcode shape: an outward part of one or two letters with one or two digits (or
                // a digit followed by a letter), an optional space, then a digit and two letters.
                // For example, "AB1 2CD" passes as A, B, 1, space, 2, CD; "GIR 0AA" is also
                // accepted. find() accepts a match anywhere in the text, and the whole field text,
                // not just the match, is sent on.
                Pattern pCur = Pattern.compile("([Gg][Ii][Rr] 0[Aa]{2})|((([A-Za-z][0-9]{1,2})|(([A-Za-z][A-Ha-hJ-Yj-y][0-9]{1,2})|(([A-Za-z][0-9][A-Za-z])|([A-Za-z][A-Ha-hJ-Yj-y][0-9][A-Za-z]?))))\\s?[0-9][A-Za-z]{2})");
                Matcher mCur = pCur.matcher(edtPostcode.getText().toString());

                if(!mCur.find()) {
                    txtInvalidPostcode.setVisibility(View.VISIBLE);
                    recItems.setVisibility(View.INVISIBLE);
                } else {
                    txtInvalidPostcode.setVisibility(View.INVISIBLE);
                    recItems.setVisibility(View.VISIBLE);

                    final String postcode = edtPostcode.getText().toString();
                    // Geocoding can block on the network, so it runs on a new thread. Up to 10
                    // addresses are requested and only the first is used. No address, or an
                    // IOException, leaves the list as it was and shows no message.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<Address> address = geocoder.getFromLocationName(postcode, 10);

                                if(address != null && !address.isEmpty()) {
                                    final Address location = address.get(0);

                                    // Coordinates go back to the main thread and are dropped if
                                    // the view has been destroyed in the meantime.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getView() != null) {
                                                startPostcodeSearchFeed(location.getLatitude(), location.getLongitude());
                                            }
                                        }
                                    });
                                }

                            } catch(IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                isHandled = true;
            }
            return isHandled;
        }
    };

    public View.OnClickListener onStationButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the chosen station code. Choosing saves it in location settings under
            // the station's root "id" attribute, makes it current, stops streaming and then
            // switches to the station.
            String code = (String) view.getTag();
            if (code != null) {
                listenApp.locationSettings.set(station.getRootAttribute("id"), code);
                listenApp.locationSettings.save();
                station.setCurrentStation(code);
                app.stopStreaming();
                changeStation(station, false, stationBrandCode);
            }

            // The activity finishes even when there is no code. The root is hidden first, and the
            // exit animation is suppressed.
            getActivity().findViewById(R.id.root).setVisibility(View.GONE);

            getActivity().finish();

            getActivity().overridePendingTransition(0, 0);
        }
    };

    public View.OnClickListener onClearSearch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter gets a fresh empty list instead of locations; the next feed update hands
            // locations back to it.
            regionalStationsAdapter.setLocation(new ArrayList<Map<String, String>>());
            edtPostcode.setText("");
            txtInvalidPostcode.setVisibility(View.INVISIBLE);
            recItems.setVisibility(View.VISIBLE);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        geocoder = new Geocoder(getContext(), Locale.getDefault());
        listenApp = ListenMainApplication.getInstance();
        // This registration is paired with the removal in onDestroyView, so results are observed
        // only while the view exists.
        postcodeSearchFeed.addObserver(this);

        Bundle bundle = getArguments();
        if(bundle != null) {
            // The station comes from the "stationId" argument. onViewCreated uses it for the
            // button colour, and the search uses its id.
            String stationId = bundle.getString("stationId");
            station = listenApp.initFeed.getStation(stationId);
        }

        return inflater.inflate(R.layout.fragment_search_region, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        root = view.findViewById(R.id.root);
        recItems = view.findViewById(R.id.recSearchItems);
        regionalStationsAdapter = new RegionStationsAdapter(locations);
        regionalStationsAdapter.setStationButtonListener(onStationButtonListener);
        regionalStationsAdapter.setStationButtonColor(darkenColor(Color.parseColor(station.getColor())));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recItems.setHasFixedSize(true);
        recItems.setLayoutManager(linearLayoutManager);
        recItems.setAdapter(regionalStationsAdapter);

        edtPostcode = view.findViewById(R.id.edtPostcode);
        edtPostcode.setOnEditorActionListener(actionListener);
        edtPostcode.addTextChangedListener(searchPostcodeWatcher);
        edtPostcode.setHint(listenApp.getLanguageString("enter_postcode"));
        imgClear = view.findViewById(R.id.imgClear);
        imgClear.setOnClickListener(onClearSearch);
        txtInvalidPostcode = view.findViewById(R.id.txtInvalidPostcode);
        txtInvalidPostcode.setText(listenApp.getLanguageString("invalid_postcode"));
    }

    @Override
    public void onDestroyView() {
        // Unregisters and stops the feed before the view goes, so later results do not reach a
        // destroyed list. update also returns early once the fragment has no activity.
        postcodeSearchFeed.deleteObserver(this);
        postcodeSearchFeed.stopFeed();
        super.onDestroyView();
    }

    @Override
    public void update(final Observable observable, final Object object) {
        final android.app.Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The work moves to the UI thread because it changes the adapter's list.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(observable instanceof PostcodeSearchFeed) {
                    // The feed's data is taken as a list of station codes. Codes the station has
                    // no location for are skipped, so three codes with one unknown give two rows.
                    List<String> codes = (List<String>) object;
                    locations.clear();
                    for (String code : codes) {
                        Map<String, String> location = station.getLocation(code);
                        if (location != null) {
                            locations.add(location);
                        }
                    }
                    regionalStationsAdapter.setLocation(locations);
                    regionalStationsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void startPostcodeSearchFeed(double latitude, double longitude) {
        // Stopping first means a new search replaces any request still running. The feed is then
        // pointed at the near-station URL for these coordinates and this station's id.
        postcodeSearchFeed.stopFeed();
        postcodeSearchFeed.setUpdateInterval(-1);
        postcodeSearchFeed.setMaxLoadErrors(3);
        postcodeSearchFeed.setUrl(APIManager.getNearStationUrl(latitude, longitude, station.getId()));
        postcodeSearchFeed.startFeed();
    }

}
