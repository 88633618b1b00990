/*
 * Parses a JSON array of shows into one master list and several derived views, then notifies
 * observers with either the list or the parse exception. parseData rebuilds the featured,
 * featured-podcast, listen-again, box-set and podcast lists and the tag-to-podcasts map from each
 * parsed show, and indexes shows by id in showsMap. Lookups scan shows in its current order, so
 * whether it was sorted decides which match is found first. The getters copy into shared display
 * lists that are refilled on each call, so a list a caller holds changes on the next call of any
 * getter that uses the same buffer.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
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

public class ShowsFeed extends Feed {

	/**
	 * Reused for every parse; maps the stream straight to ShowItem objects.
	 */
	private Gson gson = new Gson();

	public ArrayList<ShowItem> shows = new ArrayList<>();

	/**
	 * Subsets of shows filled in parseData; one show can sit in several at once, e.g. a featured
	 * podcast with a box set is in highlightedShows, podcast and boxset.
	 */
	public ArrayList<ShowItem> listenAgain = new ArrayList<>();
	public ArrayList<ShowItem> boxset = new ArrayList<>();
	public ArrayList<ShowItem> podcast = new ArrayList<>();

	public ArrayList<ShowItem> highlightedShows = new ArrayList<>();
	public ArrayList<ShowItem> highlightedPodcasts = new ArrayList<>();

	/**
	 * Buffers handed out by the getters; getShows and getPodcastsByRecent both refill
	 * displayShows, so the list returned by one is overwritten by a call to the other.
	 */
	public ArrayList<ShowItem> displayShows = new ArrayList<>();
	public ArrayList<ShowItem> displayHighlightedShows = new ArrayList<>();
	public ArrayList<ShowItem> displayHighlightedPodcasts = new ArrayList<>();
	public ArrayList<ShowItem> displayBrandShows = new ArrayList<>();
	public ArrayList<ShowItem> displayBrandHighlightedShows = new ArrayList<>();

	/**
	 * Keyed by show id for getShowItem; a later show with the same id replaces the earlier one.
	 */
	public HashMap<Integer, ShowItem> showsMap = new HashMap<>();

	/**
	 * Filled by addPodcastToCategory, one entry per tag text, each list in feed order.
	 */
	public HashMap<String, ArrayList<ShowItem>> podcastCategories = new HashMap<>();

	/**
	 * When true, parseData sorts shows A–Z even in the aggregator app.
	 */
	private boolean sortAZ = false;

	@Override
	public void parseData(InputStream data) {
		try {
			// Derived lists are cleared before parsing; if the JSON is malformed the catch returns
			// with these empty while shows still holds the previous parse.
			highlightedShows.clear();
			highlightedPodcasts.clear();
			podcast.clear();
			boxset.clear();
			listenAgain.clear();
			podcastCategories.clear();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(data));
			// A JSON null or empty body gives null here, which is replaced by an empty list so the
			// loop and later lookups never meet null.
			shows = gson.fromJson(reader, new TypeToken<ArrayList<ShowItem>>() {}.getType());
			if (shows == null) {
				shows = new ArrayList<>();
			}

			for (ShowItem show : shows) {
				showsMap.put(show.getId(), show);
				if (show.isFeatured) {
					highlightedShows.add(show);
				}

				// Only a featured flag equal to 1 counts; any other value leaves the show out of
				// highlightedPodcasts.
				if (show.podcastChannel != null && show.podcastChannel.podcastChannelFeatured == 1) {
					highlightedPodcasts.add(show);
				}

				if (show.listenAgainShow != null) {
					listenAgain.add(show);
				}
				if (show.boxSet != null) {
					boxset.add(show);
				}
				if (show.podcastChannel != null) {
					podcast.add(show);

					addPodcastToCategory(show);
				}
			}

			logPodcastCategories();

			// Sorting runs after the subsets are built, so they keep feed order; shows itself is
			// sorted unless this is the aggregator app and sortAZ is off.
			if(!ListenMainApplication.getInstance().isAggregator() || sortAZ) {
				Collections.sort(shows, new ShowComparator());
			}
		} catch (JsonSyntaxException ex) {
			// Observers get the exception object instead of the list, so they must check the
			// argument type.
			setChanged();
			notifyObservers(ex);
			return;
		}
		setChanged();
		notifyObservers(shows);
	}

	public void setSortAZ(boolean sortAZ) {
		this.sortAZ = sortAZ;
	}

	/**
	 * A non-numeric id such as "abc" makes parseInt throw, which is caught below, so the result is
	 * null; an unknown numeric id also gives null.
	 */
	public ShowItem getShowItem(String id) {
		Log.d("DEEP getShowItem(" + id + ")");
		try {
			int showId = Integer.parseInt(id);
			return showsMap.get(showId);
		}
		catch (Exception e) {
			// not a numeric id
		}
		return null;
	}

	public ShowItem getShowItemByName(String title) {
		Log.d("DEEP getShowItemByName(" + title + ")");
		for(ShowItem show : shows) {
			// The first case-insensitive match in shows order wins. A show without a top-level title is skipped.
			if(show.title != null && show.title.equalsIgnoreCase(title)) {
				return show;
			}
		}
		return null;
	}

	public ShowItem getShowItemByStationId(int stationId) {
		Log.d("DEEP getShowItemByStationId(" + stationId + ")");
		for(ShowItem show : shows) {
			if(show.boxSet != null && show.boxSet.stationId == stationId) {
				return show;
			}
		}
		return null;
	}

	public ShowItem getShowItemByAppUrl(String url) {
		Log.d("DEEP getShowItemByAppUrl(" + url + ")");
		for(ShowItem show : shows) {
			// Substring match: a url of "/show" matches any appUrl containing it, and the first in
			// shows order wins.
			if(show.appUrl != null && show.appUrl.contains(url)) {
				return show;
			}
		}
		return null;
	}

	public boolean hasShows() {
		Log.d("hasShows()");
		return shows.size() != 0;
	}

	public ArrayList<ShowItem> getShows() {
		// Copies into the shared buffer, so sorting or filtering the result leaves shows
		// untouched.
		displayShows.clear();
		displayShows.addAll(shows);
		return displayShows;
	}

	public ArrayList<ShowItem> getHighlightedShows() {
		displayHighlightedShows.clear();
		displayHighlightedShows.addAll(highlightedShows);
		return displayHighlightedShows;
	}

	public ArrayList<ShowItem> getHighlightedPodcasts() {
		displayHighlightedPodcasts.clear();
		displayHighlightedPodcasts.addAll(highlightedPodcasts);
		return displayHighlightedPodcasts;
	}

	public ArrayList<ShowItem> getPodcastsByRecent() {
		displayShows.clear();
		displayShows.addAll(podcast);
		return displayShows;
	}

	private void addPodcastToCategory(ShowItem show) {
		if(show.podcastChannel != null && show.podcastChannel.podcastChannelTags != null && !show.podcastChannel.podcastChannelTags.isEmpty()) {
			// Tags are split on commas without trimming, so "News, Sport" yields keys "News" and "
			// Sport"; the show is added once per tag, and a repeated tag adds it twice to that
			// list.
			String[] tags = show.podcastChannel.podcastChannelTags.split(",");
			if(tags != null && tags.length > 0) {
				for(String tag : tags) {
					if (podcastCategories.containsKey(tag)) {
						podcastCategories.get(tag).add(show);
					}
					else {
						ArrayList<ShowItem> items = new ArrayList<>();
						items.add(show);
						podcastCategories.put(tag, items);
					}
				}
			}
		}
	}

	public HashMap<String, ArrayList<ShowItem>> getPodcastCategories() {
		return podcastCategories;
	}

	private void logPodcastCategories() {
		Log.d("logPodcastCategories()");
		for(String category : podcastCategories.keySet()) {
			Log.d("category: " + category);
			for(ShowItem show : podcastCategories.get(category)) {
				Log.d("  " + show.title);
			}
		}
	}

	/**
	 * Orders by getTitle, not by the raw title field that getShowItemByName checks.
	 */
	public class ShowComparator implements Comparator<ShowItem> {

		@Override
		public int compare(final ShowItem a, final ShowItem b) {
			// Shows sort by the title they show. Case and surrounding spaces are ignored. Lowercasing uses the default locale.
			return a.getTitle().toLowerCase().trim().compareTo(b.getTitle().toLowerCase().trim());
		}
	}

	/**
	 * True as soon as any show's podcast channel or box set has a station id in stationIds; an
	 * empty list gives false.
	 */
	public boolean hasBrandShows(ArrayList<Integer> stationIds) {
		for(ShowItem show : shows) {
			if(show.podcastChannel != null) {
				if(stationIds.contains(show.podcastChannel.stationId)) {
					return true;
				}
			}
			if(show.boxSet != null) {
				if(stationIds.contains(show.boxSet.stationId)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasPodcasts() {
		for(ShowItem show : shows) {
			if(show.podcastChannel != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same matching rule as hasBrandShows; continue stops a show whose channel and box set both
	 * match from being added twice. The result is always sorted A–Z, whatever sortAZ holds.
	 */
	public ArrayList<ShowItem> getShows(ArrayList<Integer> stationIds) {
		displayBrandShows.clear();
		for(ShowItem show : shows) {
			if(show.podcastChannel != null) {
				if(stationIds.contains(show.podcastChannel.stationId)) {
					displayBrandShows.add(show);
					continue;
				}
			}
			if(show.boxSet != null) {
				if(stationIds.contains(show.boxSet.stationId)) {
					displayBrandShows.add(show);
				}
			}
		}
		Collections.sort(displayBrandShows, new ShowComparator());
		return displayBrandShows;
	}

	/**
	 * Filters highlightedShows with the same rule but does not sort, so the feed's featured order
	 * is kept.
	 */
	public ArrayList<ShowItem> getHighlightedShows(ArrayList<Integer> stationIds) {
		displayBrandHighlightedShows.clear();
		for(ShowItem show : highlightedShows) {
			if(show.podcastChannel != null) {
				if(stationIds.contains(show.podcastChannel.stationId)) {
					displayBrandHighlightedShows.add(show);
					continue;
				}
			}
			if(show.boxSet != null) {
				if(stationIds.contains(show.boxSet.stationId)) {
					displayBrandHighlightedShows.add(show);
				}
			}
		}
		return displayBrandHighlightedShows;
	}

}
