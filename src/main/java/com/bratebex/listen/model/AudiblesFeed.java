/*
 * Loads a show's audio items page by page from a JSON feed, keeps every page fetched so far, and
 * groups the items by season for display. handleHeaders records pagination state from each
 * response's headers, and hasNextPage and getNextPage report that state to the caller. parseData
 * appends the new page to allAudibles, re-sorts the whole list, rebuilds the season map and then
 * notifies observers. getAllAudibles, getAudibles and getAudiblesBySeason all fill and return the
 * one shared displayAudibles list, so a list a caller keeps is replaced by the next such call.
 * Parsing only adds items, so clear must be called to start over.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

public class AudiblesFeed extends Feed {

    /**
     * Season given to items that carry no podcast episode data.
     */
    public static final int DEFAULT_SEASON = 1;

    /**
     * Parser for publishedAt, used by the sort comparator in parseData.
     */
    public static final SimpleDateFormat PUBLISHED_AT_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Gson gson = new Gson();
    public ArrayList<AudibleItem> allAudibles = new ArrayList<>();
    /**
     * Maps a season number to that season's items, newest first, and is rebuilt from allAudibles
     * on every parse.
     */
    public HashMap<Integer, ArrayList<AudibleItem>> audibles = new HashMap<>();
    public ArrayList<AudibleItem> displayAudibles = new ArrayList<>();
    /**
     * Highest season number seen across all parses, starting at -1; it is never lowered, not even
     * by clear.
     */
    public int defaultSeason = -1;
    /**
     * When set, its title is copied into each item's show field during parsing, and its type picks
     * the sort order in getAudiblesBySeason.
     */
    public ShowItem show = null;

    public boolean loaded = false;
    @Override
    public void startFeed() {
        // Resets loaded before the request starts; parseData sets it to true again.
        loaded = false;
        super.startFeed();
    }
    public void setLoaded(boolean val) {
        loaded = val;
    }
    public boolean isLoaded() {
        return loaded;
    }

    // Pagination values read from the response headers
    private int paginationCount = 0;
    private int paginationCurrent = 0;
    private int paginationNext = 1;
    private int paginationPerPage = 0;
    private int paginationTotal = 0;

    @Override
    public void handleHeaders(Headers headers) {
        Log.d("AUD handleHeaders()");
        String countStr = headers.get("Pagination-Count");
        try {
            // A missing or non-numeric header leaves the previous value, and the same holds for
            // each header read below.
            paginationCount = Integer.parseInt(countStr);
        } catch(Exception e) {
        }

        // Starting from current 0 and next 1, a first response with Pagination-Next 2 makes
        // current 1 and next 2, so hasNextPage is true. A last response without the header makes
        // current 2 and next 0, so hasNextPage is false. A header value that fails to parse leaves
        // next equal to the new current, which also reads as no next page.
        if (headers.get("Pagination-Next") != null) {
            paginationCurrent = paginationNext;
            String nextStr = headers.get("Pagination-Next");
            try {
                paginationNext = Integer.parseInt(nextStr);
            } catch(Exception e) {
            }
        } else {
            paginationCurrent = paginationNext;
            paginationNext = 0;
        }

        String perPageStr = headers.get("Pagination-PerPage");
        try {
            paginationPerPage = Integer.parseInt(perPageStr);
        } catch(Exception e) {
        }

        String totalStr = headers.get("Pagination-Total");
        try {
            paginationTotal = Integer.parseInt(totalStr);
        } catch(Exception e) {
        }

        Log.d("AUD Headers");
        Log.d("AUD paginationCurrent: " + paginationCurrent);
        Log.d("AUD paginationNext: " + paginationNext);
    }

    @Override
    public void parseData(InputStream data) {
        Log.d("AUD parseData()");
        Log.d("AUD url: " + getUrl());

        // Set even when parsing fails, so loaded means a response arrived, not that it held items.
        loaded = true;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data));

            // The season map is rebuilt below from every item fetched so far, not only from this
            // page.
            audibles.clear();

            // An empty body makes fromJson return null, and addAll then throws; the catch turns
            // that into an error notification.
            ArrayList<AudibleItem> fetchedAudibles = gson.fromJson(reader, new TypeToken<ArrayList<AudibleItem>>(){}.getType());
            allAudibles.addAll(fetchedAudibles);

            // Sorts newest publishedAt first. A pair with a missing or unparseable date compares
            // as equal and keeps its order, because Collections.sort is stable.
            Collections.sort(allAudibles, new Comparator<AudibleItem>() {
                @Override
                public int compare(AudibleItem p1, AudibleItem p2) {
                    try {
                        return PUBLISHED_AT_SDF.parse(p2.publishedAt).compareTo(PUBLISHED_AT_SDF.parse(p1.publishedAt));
                    } catch (Exception e) {
                        return 0;
                    }
                }
            });

            int currentSeason;

            for (AudibleItem a : allAudibles) {
                if (show != null)
                    a.show = show.title;
                if (a.podcastEpisode != null) {
                    currentSeason = a.podcastEpisode.podcastSeasonNumber;
                } else {
                    currentSeason = DEFAULT_SEASON;
                }
                if (currentSeason > defaultSeason) {
                    defaultSeason = currentSeason;
                }
                ArrayList<AudibleItem> audiblesBySeason = audibles.get(currentSeason);
                if (audiblesBySeason == null) {
                    audiblesBySeason = new ArrayList<>();
                    Log.d("AUD Adding season: " + currentSeason);
                    audibles.put(currentSeason, audiblesBySeason);
                }
                audiblesBySeason.add(a);
            }

            Log.d("AUD allAudibles.size(): " + allAudibles.size());
        } catch (Exception e) {
            Log.e("AUD Exception: " + e.getMessage());
            e.printStackTrace();
            setChanged();
            notifyObservers(e);
            return;
        }
        // Observers receive the season map on success, or the exception on failure.
        setChanged();
        notifyObservers(audibles);
    }

    public void clear() {
        // Only allAudibles is emptied; the season map, default season and pagination fields keep
        // their values until the next parse or header update.
        allAudibles.clear();
    }

    public void updateAllAudibles() {
        Log.d("AUD updateAllAudibles()");
        displayAudibles.clear();
        if (allAudibles != null) {
            displayAudibles.addAll(allAudibles);
        }
    }

    public ArrayList<AudibleItem> getAllAudibles() {
        Log.d("AUD getAudibles()");
        displayAudibles.clear();
        if (allAudibles != null) {
            displayAudibles.addAll(allAudibles);
        }
        return displayAudibles;
    }

    public boolean hasAudibles() {
        return allAudibles != null && allAudibles.size() > 0;
    }

    public ArrayList<AudibleItem> getAudibles(AudibleOnDemandItem excludedAudible, int maxAudibles, String stationCode) {
        Log.d("AUD getAudibles()");
        Log.d("AUD maxAudibles: " + maxAudibles);
        Log.d("AUD stationCode: " + stationCode);
        displayAudibles.clear();
        if (allAudibles != null) {
            for (AudibleItem audible : allAudibles) {
                // A non-null station code skips items from other stations, and a null code keeps
                // items from every station.
                if (stationCode != null && !stationCode.equals(audible.getStationCode()))
                    continue;
                // The excluded item matches when its string id equals the decimal form of the
                // candidate's id.
                if (excludedAudible != null && excludedAudible.id.equals(String.valueOf(audible.getId())))
                    continue;
                displayAudibles.add(audible);
                // The size check runs after each add, so a maxAudibles of 3 stops at three items,
                // while zero or a negative value never matches and every item that passes the
                // filters is returned.
                if (displayAudibles.size() == maxAudibles)
                    break;
            }
        }
        return displayAudibles;
    }

    public AudibleItem getAudibleByEpisodeId(int id) {
        Log.d("AUD getAudibleByEpisodeId(" + id + ")");
        if (allAudibles != null) {
            for (AudibleItem audible : allAudibles) {
                if (audible.getId() == id) {
                    return audible;
                }
            }
        }
        return null;
    }

    public AudibleItem getAudibleById(String id) {
        Log.d("AUD getAudibleById(" + id + ")");
        for (AudibleItem audible : allAudibles) {
            if (Utils.safeStringCompare(audible.id, id)) {
                return audible;
            }
        }
        return null;
    }

    public ArrayList<AudibleItem> getAudiblesBySeason(int season) {
        Log.d("AUD getAudiblesBySeason(" + season + ")");

        displayAudibles.clear();

        // A season with no items yields an empty list.
        if (audibles.containsKey(season))
            displayAudibles.addAll(audibles.get(season));

        if (show != null) {
            Log.d("AUD show.type: " + show.type);
            // show.type must be non-null here, and for podcasts so must show.podcastChannel.
            // Serial podcasts sort oldest first by getPubDate and the other known types sort
            // newest first; an unknown type keeps the season map's order.
            if (show.type.equals("boxset"))
                Collections.sort(displayAudibles, boxsetComparator);
            else if (show.type.equals("listenagain"))
                Collections.sort(displayAudibles, listenAgainComparator);
            else if (show.type.equals("podcast")) {
                if (show.podcastChannel.podcastChannelEpisodeType.equals("serial"))
                    Collections.sort(displayAudibles, podcastSerialComparator);
                else
                    Collections.sort(displayAudibles, podcastEpisodicComparator);
            }
        }

        return displayAudibles;
    }

    public boolean hasMultipleSeasons() {
        // True once the items span two or more seasons.
        return audibles.size() > 1;
    }

    public int getDefaultSeason() {
        return defaultSeason;
    }

    public ArrayList<Integer> getSeasonNumbers() {
        Log.d("AUD getSeasonNumbers()");
        ArrayList<Integer> seasonNumbers = new ArrayList<>();
        for (Map.Entry<Integer, ArrayList<AudibleItem>> entry : audibles.entrySet()) {
            seasonNumbers.add(entry.getKey());
        }
        // Sorts the seasons in descending order and then appends -1 as the last entry, so seasons
        // {1, 3, 2} give [3, 2, 1, -1].
        Collections.sort(seasonNumbers, Collections.<Integer>reverseOrder());
        seasonNumbers.add(-1);
        return seasonNumbers;
    }

    private Comparator<AudibleItem> boxsetComparator = new Comparator<AudibleItem>() {
        @Override
        public int compare(AudibleItem a1, AudibleItem a2) {
            return a2.getPubDate().compareTo(a1.getPubDate());
        }
    };

    private Comparator<AudibleItem> listenAgainComparator = new Comparator<AudibleItem>() {
        @Override
        public int compare(AudibleItem a1, AudibleItem a2) {
            return a2.getPubDate().compareTo(a1.getPubDate());
        }
    };

    private Comparator<AudibleItem> podcastEpisodicComparator = new Comparator<AudibleItem>() {
        @Override
        public int compare(AudibleItem a1, AudibleItem a2) {
            return a2.getPubDate().compareTo(a1.getPubDate());
        }
    };

    private Comparator<AudibleItem> podcastSerialComparator = new Comparator<AudibleItem>() {
        @Override
        public int compare(AudibleItem a1, AudibleItem a2) {
            return a1.getPubDate().compareTo(a2.getPubDate());
        }
    };

    public void setShow(ShowItem show) {
        this.show = show;
    }

    public int getNextPage() {
        return paginationNext;
    }

    public boolean hasNextPage() {
        // False once next is 0 or has not moved past current; see handleHeaders.
        return paginationNext > paginationCurrent;
    }

}
