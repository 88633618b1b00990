/*
 * Base activity that connects each screen to the shared application object and keeps a common play
 * bar up to date. onCreate registers a stack-clear broadcast receiver, reads the cast flag from
 * the global config feed, colours the status bar and subscribes to audio events; onResume and
 * onPause add and remove feed observers, the ad event listener and a repeating network check, and
 * onDestroy undoes the onCreate registrations. Feed updates, audio events and station changes all
 * lead to updateNowPlaying and updatePlayStopButton, which post to lytControls to redraw the bar
 * for either a live station or the on-demand playlist. Region, sleep and in-stream screens are
 * opened after blurToggle, and onActivityResult calls blurToggle again for those request codes to
 * remove the blur.
 */
package com.bratebex.listen.controller.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.model.NowPlayingItem;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.model.StationListItem;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.bratebex.listen.utils.GlideApp;
import com.bratebex.listen.utils.ImageUtils;
import com.bratebex.listen.utils.MetaData;
import com.bratebex.listen.utils.ThemeableMediaRouteDialogFactory;
import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoSDK;
import com.google.android.material.snackbar.Snackbar;
import com.renvolia.framework.chromecast.AimChromecast;
import com.renvolia.framework.controller.activity.AimChromecastActivity;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

/**
 * Just a few functions for use by all activities extending this 
 */

public class ListenActivity extends AimChromecastActivity implements AudioEventListener {
	
	/**
	 * Play bar container, looked up in onResume. While it is null (before the first resume, or on
	 * layouts without it) updateNowPlaying and updatePlayStopButton do nothing, because both post
	 * their work through this view.
	 */
	protected RelativeLayout lytControls;
	
	/**
	 * Snapshot of the root view taken by blurToggle; blurToggle recycles it and sets it back to
	 * null when the blur is removed.
	 */
	private Bitmap backgroundBitmap; // bitmap of current screen ready to be blurred
    private Bitmap blurredBitmap; // bitmap of blurred screen
    /**
     * Radius passed to ImageUtils.blurBitmap when the blurred background is built.
     */
    protected static final int BLUR_RADIUS = 25; 
    /**
     * Set in onResume and cleared in onPause, so it refers to the resumed screen of this class
     * family, or is null while none is resumed.
     */
    public static ListenActivity instance;
    /**
     * Set in onCreate and not cleared in this class, so it keeps pointing at the most recently
     * created screen even after that screen pauses.
     */
    public static ListenActivity analyticsScreenInstance;
    /**
     * Only changed inside the runnable that blurToggle posts, not when blurToggle is called, so
     * two calls made before the post runs both see the old value.
     */
    private boolean blurred = false;
        
	/**
	 * Key put with the value true on every intent started through startTransitionActivity.
	 */
	public static final String EXTRA_BAD_TRANSITION = "bad_transition";	
	/**
	 * Request codes for startActivityForResult; onActivityResult toggles the blur back only for
	 * the region, in-stream and sleep codes.
	 */
	public static final int LOGIN_ACTIVITY_ID = 1234;	
	public static final int SLEEP_ACTIVITY_ID = 1235;	
	public static final int INSTREAM_ACTIVITY_ID = 1236;
	public static final int REGION_ACTIVITY_ID = 1237;
	public static final int NOW_PLAYING_ACTIVITY_ID = 1238;
	public static final int AGE_GATE_ACTIVITY_ID = 1239;
	
	public static final long SLIDE_TRANSITION_DURATION = 375L;
	
	protected androidx.core.util.Pair<View, String>[] baseTransitionPairsArr;
	
	/**
	 * True from onResume until onPause.
	 */
	protected boolean	activityVisible;
	
	public ActionBar actionBar;
	
	public ListenMainApplication listenApp;
	
	/* For monitoring the network state */
	protected static final int NETWORK_MONITOR_UPDATE_TIME_MS = 5000;
	/**
	 * Connectivity seen at the previous poll. The monitor shows the error only when this is true
	 * and the new poll is false, so staying offline shows the snackbar once instead of at every
	 * poll.
	 */
	private boolean networkConnected = true;
	/**
	 * Indefinite snackbar created by displayErrorMessage; it is dismissed and cleared when
	 * connectivity returns, in cancelNetworkMonitorTimer, or through its OK action.
	 */
	private Snackbar networkSnackBar;	
	
	// Finish every activity except the main one when the stack is cleared
	BroadcastReceiver clearActivityStackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Compares the runtime class with the application's main activity class, so the
			// broadcast finishes every screen except the main one.
			if (thisActivity.getClass() != listenApp.getMainActivityClass())
				finish();
		}
	};
	
	/**
	 * Returns the resumed screen or null, so callers must check for null.
	 */
	public static ListenActivity getInstance() {
		return instance;
	}
	
	public static ListenActivity getAnalyticsScreenInstance() {
		return analyticsScreenInstance;
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the framework is not initialised the method returns here, before the receiver is
        // registered and before listenApp is set; later lifecycle methods rely on their try blocks
        // and null checks for that case.
        super.onCreate(savedInstanceState);

        if ((app == null) || (!app.frameworkInitialised)) 
        	return;
        
    	listenApp = ListenMainApplication.getInstance();

        // The view with id btnNowPlaying gets an accessibility label built from two
        // language-string keys; layouts without it are skipped.
        View txtNamePlayer = findViewById(R.id.btnNowPlaying);
        if(txtNamePlayer != null) {
            txtNamePlayer.setContentDescription(listenApp.getLanguageString("access_playbar_button", "access_suffix_button"));
        }
    	
	    // Registered here and unregistered in onDestroy; the stack-clear action reaches every
	    // screen that got past the initialisation check above.
	    IntentFilter iFilter = new IntentFilter();
	    iFilter.addAction("com.bratebex.listen.ACTION_CLEAR_ACTIVITY_STACK");
		registerReceiver(clearActivityStackReceiver, iFilter);    	
    	
		// Drawables that updatePlayStopButton applies for the play, pause and stop states.
		pauseButtonResourceId = R.drawable.pause_small_button;
		stopButtonResourceId = R.drawable.stop_small_button;
		playButtonResourceId = R.drawable.play_small_button;
		
		// Init Chromecast (if enabled)
		chromecastEnabled = 
				listenApp.globalConfigFeed.hasValue(APIManager.getBaseAppId(), "chromecastEnabled") &&
				listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "chromecastEnabled").equalsIgnoreCase("true");
		// The flag is true only when the config has the key and its value equals "true" ignoring
		// case; hasValue is tested first so getValue is not read for a missing key. For example
		// "TRUE" enables casting and "yes" does not.
		Log.d("CC chromecastEnabled: " + chromecastEnabled);
		// The cast framework observer is added only when casting is enabled and the framework
		// reports it is initialised.
		if (chromecastEnabled && AimChromecast.getInstance().isInitialised())
			AimChromecast.getInstance().addObserver(this);

        //  Colourize the status bar
        Window w = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(listenApp.getAppColor());
        
        analyticsScreenInstance = this;
        
        // Listens to both the local player and the cast player; both listeners are removed in
        // onDestroy.
        listenApp.addAudioEventListener(this);
        AimChromecast.getInstance().addAudioEventListener(this);
    }	

    @Override
    public void onResume() {
    	super.onResume();
    	activityVisible = true;
    	
    	instance = this;
    	
    	// The whole UI setup runs inside a try with an empty catch, so a failure part way through,
    	// such as listenApp being null after an early onCreate return, silently skips the
    	// remaining steps while the network monitor below still starts.
    	try {
	    	tint();    	
	    	
	    	// Assigned before updateNowPlaying is called, because that method does nothing while
	    	// lytControls is null.
	    	lytControls = findViewById(R.id.lytControls);
	    	
	    	// Observed only while resumed; update() redraws the bar when this feed changes.
	    	listenApp.currentStationFeed.addObserver(this);
	    	updateNowPlaying();
	    	
	    	RelativeLayout lytPodcastControls = findViewById(R.id.lytPodcastControls);
	    	RelativeLayout lytRadioControls = findViewById(R.id.lytRadioControls);
	    	// The controls are switched only when both layouts exist: podcast controls while
	    	// on-demand audio plays, radio controls otherwise.
	    	if((lytPodcastControls != null) && (lytRadioControls != null))
	    		if(app.isOnDemandPlaying()) {
	    			lytPodcastControls.setVisibility(View.VISIBLE);
	    			lytRadioControls.setVisibility(View.GONE);	    			
	    		}
	    		else {
	    			lytPodcastControls.setVisibility(View.GONE);
	    			lytRadioControls.setVisibility(View.VISIBLE);	    			
	    		}
	    	
	    	// Update UI for metadata changes
	    	if(!listenApp.isPlaying()) {
	    		// If didn't refresh certain screens this will not come through, so observe App Stations feed
		    	if(listenApp.isCurrentStationAppStation())
		    		listenApp.appStationsFeed.addObserver(this);
		    	else
			    	listenApp.nowPlayingStoppedFeed.addObserver(this);		    		
	    	}
	    	
	    	// Only the resumed screen receives ad events, because onPause sets the listener back
	    	// to null.
	    	OblenoSDK.setAdEventListener(adEventListener);
    	} catch(Exception e) {}
    	
    	// Net
		networkConnected = Utils.isNetworkConnected(this);
		// The first poll runs NETWORK_MONITOR_UPDATE_TIME_MS (5000 ms) after resume, and each poll
		// schedules the next one.
		setNetworkMonitorTimer();
    }
        
    @Override
    public void onPause() {
    	// Cleared before super.onPause so the flag is already false while the superclass pauses.
    	activityVisible = false;
    	
    	super.onPause();
    	
    	try {
	    	// Removes every feed observer that onResume or audioEventReceived may have added;
	    	// java.util.Observable.deleteObserver does nothing for an observer that is not
	    	// registered, so removing all of them is harmless.
	    	listenApp.currentStationFeed.deleteObserver(this);
	    	
	    	// Cleared so getInstance returns null until the next screen's onResume sets it again.
	    	instance = null;
	    	
	    	listenApp.nowPlayingFeed.deleteObserver(this);
	    	listenApp.appStationsFeed.deleteObserver(this);	    	
	    	listenApp.nowPlayingStoppedFeed.deleteObserver(this);
	    	
	    	// Net
			cancelNetworkMonitorTimer();
			
			// Without this, ad events would still reach a paused screen.
			OblenoSDK.setAdEventListener(null);
    	} catch(Exception e) {}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	try {
	    	// Undoes the two audio listener registrations made in onCreate.
	    	listenApp.removeAudioEventListener(this);
	    	AimChromecast.getInstance().removeAudioEventListener(this);
	    	
	    	listenApp.appStationsFeed.deleteObserver(this);
	    	listenApp.nowPlayingStoppedFeed.deleteObserver(this);
	    	
			// Inside the try, so an unregisterReceiver exception, as happens for a receiver that
			// was never registered because onCreate returned early, is swallowed.
			unregisterReceiver(clearActivityStackReceiver);
    	} catch(Exception e) {}
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// These three screens were started right after blurToggle blurred this screen, so toggling
		// again here removes the blur whatever the result code was; the login result leaves the
		// blur state unchanged.
		if (requestCode == REGION_ACTIVITY_ID || 
			requestCode == INSTREAM_ACTIVITY_ID || 
			requestCode == SLEEP_ACTIVITY_ID) {
			//  Dismiss modal dialog by showing the back end screen under blur
			blurToggle(); 
		}
	}
	
	// Chromecast support: add the AIM Chromecast media route button to the action bar
	public void initCastButton(Menu menu) {
		// Same enable rule as in onCreate, evaluated again when the menu is built.
		chromecastEnabled = 
				listenApp.globalConfigFeed.hasValue(APIManager.getBaseAppId(), "chromecastEnabled") &&
				listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "chromecastEnabled").equalsIgnoreCase("true");
		Log.d("CC chromecastEnabled: " + chromecastEnabled);
		// The cast button is added only when casting is enabled and the inflated menu contains the
		// media route item.
		if (chromecastEnabled && (menu.findItem(R.id.media_route_menu_item) != null)) {
			Log.d("CC chromecastEnabled && menu.findItem(com.renvolia.framework.R.id.media_route_menu_item) != null");
			// The themed dialog factory is set on the action view after the framework has
			// installed the button on that item.
			AimChromecast.getInstance().addMediaRouterButton(menu, R.id.media_route_menu_item);
			// Use a themeable dialog for the media route button
			((MediaRouteButton) menu.findItem(R.id.media_route_menu_item).getActionView()).setDialogFactory(new ThemeableMediaRouteDialogFactory());
		}		
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
    	// Clears anything the superclass added before inflating the empty menu; returning true
    	// lets the menu be shown.
    	menu.clear();
		getMenuInflater().inflate(R.menu.empty_menu, menu);	
        
		return true;
    }    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The up button finishes the screen; every other item also returns true, so it counts as
    	// handled and the superclass is never asked.
    	switch(item.getItemId()) {
	    	case android.R.id.home:
	    		finish();
	    		return true;
	    }
    	
    	return true;
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back pops the fragment back stack only when it has more than one entry, so the last
		// fragment is never popped; with zero or one entry the activity finishes. The key is
		// always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getSupportFragmentManager().getBackStackEntryCount() > 1) {				
				getSupportFragmentManager().popBackStackImmediate();
			}
			else {				
				finish();
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	} 
	
	public void onPodcastPlayStopButtonListener(View v) {
		Log.d("NOW onPodcastPlayStopButtonListener()");

		Log.d("NOW isOnDemandPlaying(): " + app.isOnDemandPlaying());
		Log.d("NOW isOnDemandPaused(): " + app.isOnDemandPaused());
		Log.d("NOW playlistIdx: " + listenApp.playlistIdx);

		// When on-demand audio is neither playing nor paused, playback is stopped and restarted
		// from playlist index 0; otherwise the current item is paused or resumed.
		if(!app.isOnDemandPlaying() && !app.isOnDemandPaused())
		{
			app.stopOnDemand();
			app.startOnDemand(0);
		}
		else
			app.pauseResumeOnDemand();
	}
	
	// 20% darker
	protected int darkenColor(int color) {
		// The HSV value channel is scaled by 0.8 while hue and saturation stay the same; white
		// (value 1.0) becomes value 0.8, about 204 per RGB channel.
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f;
		
		// The single-argument HSVToColor returns an opaque colour, so any alpha in the input is
		// dropped.
		int darkColor = Color.HSVToColor(hsv); 
		
	    return darkColor;
	}	
	
	// Starts an activity for result with a scene transition
    public void startTransitionActivity(Intent intent, int activityId) {
    	// The pair list is created empty, so the scene-transition options carry no shared
    	// elements.
    	ArrayList<androidx.core.util.Pair<View, String>> transitionPairs = new ArrayList<androidx.core.util.Pair<View, String>>();
    	
    	androidx.core.util.Pair<View, String>[] transitionPairsArr = transitionPairs.toArray(new androidx.core.util.Pair[transitionPairs.size()]);
    	
    	ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, transitionPairsArr);
    	
    	// Marks the started intent with EXTRA_BAD_TRANSITION set to true.
    	intent.putExtra(EXTRA_BAD_TRANSITION, true);
    	
    	// The result comes back to onActivityResult with activityId as the request code.
    	ActivityCompat.startActivityForResult(this, intent, activityId, options.toBundle());    		
	}
    
    /**
     * Uses reflection to reach TransitionManager's private static sRunningTransitions, a
     * thread-local weak reference to a map from ViewGroup to running transitions, and removes the
     * entry for the given activity's decor view. Any failure, such as the field being missing or
     * having another type, is caught and printed.
     */
    protected static void removeActivityFromTransitionManager(Activity activity) 
    { 
		try {
		     Class transitionManagerClass = TransitionManager.class;
		     Field runningTransitionsField = transitionManagerClass.getDeclaredField("sRunningTransitions");
		     runningTransitionsField.setAccessible(true);
		     // The field is static, so the object passed to Field.get is ignored.
		     ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> runningTransitions = (ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>)
		     runningTransitionsField.get(transitionManagerClass);
		
		     // If we have a runningTransitions WeakReference
		     final WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> runningTransitionsWeakReference = runningTransitions.get();
		     // Nothing to remove when this thread has no map or the map has already been
		     // collected.
		     if (runningTransitionsWeakReference == null || runningTransitionsWeakReference.get() == null)
		         return;
		     final ArrayMap<ViewGroup, ArrayList<Transition>> remainingTransitionsMap 
		     = runningTransitionsWeakReference.get();
		     final View decorView = activity.getWindow().getDecorView();
		     if (remainingTransitionsMap.containsKey(decorView))
		         remainingTransitionsMap.remove(decorView);
		} catch (Exception e) {
		     e.printStackTrace();
		}
	}
    
	/**
	 * finishAfterTransition runs the exit transition before the activity finishes.
	 */
	public void close() {
		finishAfterTransition();			
	}

	public void updateNowPlaying() {
		Log.d("updateNowPlaying()");
		
		// All work is posted through lytControls, so this can be called from any thread; nothing
		// happens while lytControls is null.
		if(lytControls != null)
			// Post to UI thread
			lytControls.post(new Runnable() {
	    		public void run() {
	    			
	    	    	// Checked inside the runnable because it runs later, after listenApp or app
	    	    	// may have changed.
	    	    	if((listenApp == null) || (app == null))
	    	    		return;
	    	    	
	    	    	ImageView imgStationBarLogo = lytControls.findViewById(R.id.imgStation);
	    	    	ImageView imgNowPlaying = lytControls.findViewById(R.id.imgNowPlaying);
	    	    	TextView txtNowPlayingLine1 = lytControls.findViewById(R.id.txtNowPlayingLine1);	// Name
	    	    	TextView txtNowPlayingTrack = lytControls.findViewById(R.id.txtNowPlayingLine2);	// Track/station info
	    	        
	    	    	// The mode follows the playlist size: an empty playlist means live radio (or
	    	    	// no station), a non-empty one means on-demand.
	    	    	if(listenApp.playlist.size() == 0) {
		    	    	// Live mode with a station: radio controls and the station logo are shown
		    	    	// and the no-station panel is hidden.
		    	    	if(listenApp.currentStation != null) {

		    	    		lytControls.findViewById(R.id.lytNoStation).setVisibility(View.GONE);
		    	    		lytControls.findViewById(R.id.lytRadioControls).setVisibility(View.VISIBLE);
		    	    		lytControls.findViewById(R.id.lytPodcastControls).setVisibility(View.GONE);
		    	    		imgStationBarLogo.setVisibility(View.VISIBLE);
		    	    		
		    	    		// The live now-playing item is the default; the station list entry
		    	    		// comes from currentStationFeed, or from appStationsFeed for app
		    	    		// stations.
		    	    		NowPlayingItem currentItem = listenApp.nowPlayingFeed.getItem();
		    	    		StationListItem stationListItem = listenApp.currentStationFeed.getStationListItem(listenApp.currentStation.getId());
		    	    		
		    	    		if (listenApp.isCurrentStationAppStation())
		    	    			stationListItem = listenApp.appStationsFeed.getStationListItem(listenApp.currentStation.getId());
		    	    		
		    	    		// Update UI with metadata for stopped streams
		    				if(!app.isPlaying()) {
		    					// For a stopped stream the item is replaced by the
		    					// stopped-metadata source: the app stations feed for app stations,
		    					// otherwise nowPlayingStoppedFeed.
		    					if (listenApp.isCurrentStationAppStation())
			    					currentItem = listenApp.appStationsFeed.getNowPlayingItem(listenApp.currentStation.getId());
		    					else 
			    					currentItem = listenApp.nowPlayingStoppedFeed.getItem();
		    				}			    	    		
		    	    		
			    	        // Artwork and text fall back in three steps: the now-playing item,
			    	        // then the station list entry, then the station's own hero image and
			    	        // description.
			    	        if (imgStationBarLogo != null) {			    	        	
			
			    	        	Log.d("stationListenBarLogo: " + listenApp.currentStation.getLogoUrl());

			    	        	GlideApp.with(ListenActivity.this)
						          	 .load(listenApp.currentStation.getLogoUrl())
						          	 .transition(withCrossFade())
						          	 .into(imgStationBarLogo);

			    	        	// With a now-playing item, its small event image is preferred over
			    	        	// the station hero image.
			    	        	if (currentItem != null) {
			    	        		// Update station bar with now playing metadata when available
			    	        		
					    	        if (currentItem.eventImageUrlSmall != null)		    	            						    
					    	        	GlideApp.with(ListenActivity.this)
								          	.load(currentItem.eventImageUrlSmall)
								          	.transition(withCrossFade())
								          	.into(imgNowPlaying);
					    	        else 
					    	        	GlideApp.with(ListenActivity.this)
								          	.load(listenApp.currentStation.getHeroUrl())
								          	.transition(withCrossFade())
								          	.into(imgNowPlaying);
					    	        
					    	        // When the item has no track info, the station description is
					    	        // shown instead.
					    	        String trackInfo = currentItem.getTrackInfo();
					    	        if(trackInfo != null)
					    	            txtNowPlayingTrack.setText(trackInfo);
					    	        else
					    	            txtNowPlayingTrack.setText(listenApp.currentStation.getDescription());		    	        		
					    	        
			    	        	} else if (stationListItem != null) {
			    	        		
				    	        	// With only a station list entry, its show image is preferred
				    	        	// over the station hero image, and its show info becomes the
				    	        	// second line.
				    	        	if (stationListItem.getShowImageUrl() != null)		    	            						    
				    	        		GlideApp.with(ListenActivity.this)
							          		.load(stationListItem.getShowImageUrl())
							          		.transition(withCrossFade())
							          		.into(imgNowPlaying);
				    	        	else
				    	        		GlideApp.with(ListenActivity.this)
							          		.load(listenApp.currentStation.getHeroUrl())
							          		.transition(withCrossFade())
							          		.into(imgNowPlaying);
				    	        	
				    	            txtNowPlayingTrack.setText(stationListItem.getShowInfo());
				    	            
			    	        	} else {
			    	        		
				    	        	// Neither source available: hero image and description of the
				    	        	// current station.
				    	        	GlideApp.with(ListenActivity.this)
							          	 .load(listenApp.currentStation.getHeroUrl())
							          	 .transition(withCrossFade())
							          	 .into(imgNowPlaying);
				    	        	
				    	            txtNowPlayingTrack.setText(listenApp.currentStation.getDescription());			    	        		
			    	        	}
			    	        	
			    	            // Setting the text views selected is what lets them scroll as a
			    	            // marquee.
			    	            txtNowPlayingLine1.setText(listenApp.getCurrentStationName());
			    	            
			    	            txtNowPlayingLine1.setSelected(true);
			    	            txtNowPlayingTrack.setSelected(true);	// For its scrolling
			    	        }
			    	        
			    	        // The streaming notification is refreshed after every live-mode
			    	        // redraw.
			    	        listenApp.updateStreamingNotification();
		    	        }
		    	        else {
		    	        	// No station chosen: the no-station panel is shown with the app
		    	        	// background colour and a localised message; the radio and podcast
		    	        	// layouts are left as they were.
		    	        	lytControls.findViewById(R.id.lytNoStation).setBackgroundColor(listenApp.getAppBackgroundColor());
		    	        	lytControls.findViewById(R.id.lytNoStation).setVisibility(View.VISIBLE);
		    	        	((TextView) lytControls.findViewById(R.id.txtNoStationInfo)).setText(listenApp.getLanguageString("main_playbar_no_station"));
		    	        }
	    	        }
	    	        else {
	    	        	// On-demand mode: only the podcast controls stay visible and the station
	    	        	// logo is hidden.
	    	        	lytControls.findViewById(R.id.lytNoStation).setVisibility(View.GONE);
	    	    		lytControls.findViewById(R.id.lytRadioControls).setVisibility(View.GONE);
	    	    		lytControls.findViewById(R.id.lytPodcastControls).setVisibility(View.VISIBLE);
	    	    		imgStationBarLogo.setVisibility(View.GONE);	
	    	    		
	    	    		// playlistIdx must be below the playlist size, because List.get throws
	    	    		// otherwise and nothing here catches it.
	    	    		OnDemandItem currentItem = listenApp.playlist.get(listenApp.playlistIdx);
	    	    		if(currentItem != null) {
		    	    		String podcastImageURL = currentItem.imageUrl;
		    	    		
		    				if(currentItem.imageUrl != null) {
		    					GlideApp.with(ListenActivity.this)
								          	 .load(podcastImageURL)
								          	 .transition(withCrossFade())
								          	 .into(imgNowPlaying);
		    					
		    				}
		    				else {
		    		        	// Without a podcast image, the artwork is the hero image of the
		    		        	// station whose id the config stores under deepLinkDefaultStation.
		    		        	GlideApp.with(ListenActivity.this)
								          	 .load(listenApp.initFeed.getStation(listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(), "deepLinkDefaultStation")).getHeroUrl())
								          	 .transition(withCrossFade())
								          	 .into(imgNowPlaying);
		    				}
		    				
		    				txtNowPlayingLine1.setText(currentItem.title);
		    				txtNowPlayingTrack.setText(currentItem.description);
		    				txtNowPlayingTrack.setSelected(true);	// For its scrolling
	    	    		}
	    	        }	    							
	    			
					// Every redraw finishes by refreshing the play button and the tint in the same
					// UI-thread pass.
					updatePlayStopButton();					
	    			tint();
	    		}
	    	});
	}	
	
	protected void updatePlayStopButton() {
		if(lytControls != null)
			// Post to UI thread
			lytControls.post(new Runnable() {
				public void run() {
					
					// Picks the podcast or the live button using the same playlist-size test as
					// updateNowPlaying.
					if(listenApp.playlist.size() > 0) {
						ImageButton btnPodcastPlayerPlayStop= lytControls.findViewById(R.id.btnPodcastPlayerPlayStop);
						ProgressBar prgPodcastBuffering = lytControls.findViewById(R.id.prgPodcastBuffering);

		    	        Log.d("AUD currentOnDemandState: " + listenApp.getCurrentOnDemandState().name());
		    	        
						// IDLE, STOPPED and PAUSED show the play image; BUFFERING shows the
						// spinner over a blank image; PLAYING and PROGRESS show the pause image.
						// Each case also sets the matching accessibility description.
						switch(listenApp.getCurrentOnDemandState()) {
							case IDLE:
							case STOPPED:
							case PAUSED:
								prgPodcastBuffering.setVisibility(View.GONE);
								btnPodcastPlayerPlayStop.setImageResource(playButtonResourceId);							
								btnPodcastPlayerPlayStop.setContentDescription(getString(R.string.talkback_play_button));
								break;
							case BUFFERING:
								prgPodcastBuffering.setVisibility(View.VISIBLE);
								btnPodcastPlayerPlayStop.setImageResource(blankButtonResourceId);							
								btnPodcastPlayerPlayStop.setContentDescription(getString(R.string.talkback_buffering_button));
								break;							
							case PLAYING:
							case PROGRESS:
								prgPodcastBuffering.setVisibility(View.GONE);
								btnPodcastPlayerPlayStop.setImageResource(pauseButtonResourceId);
								btnPodcastPlayerPlayStop.setContentDescription(getString(R.string.talkback_pause_button));
								break;
						}	
						
					}
					else {
						ImageButton btnPlayerPlayStop= lytControls.findViewById(R.id.btnPlayerPlayStop);
						ProgressBar prgBuffering = lytControls.findViewById(R.id.prgBuffering);
						
						// Streaming state is matched by its ordinal
						switch(listenApp.getCurrentStreamingState().ordinal()) {
							// Ordinals 0 and 1 show the play image, 3 shows the spinner over a
							// blank image and 5 shows the stop image; any other ordinal leaves
							// both the button and the spinner as they were. This branch does not
							// change content descriptions.
							case 0:
							case 1:
								prgBuffering.setVisibility(View.GONE);
								btnPlayerPlayStop.setImageResource(playButtonResourceId);
								break;
							case 3:
								prgBuffering.setVisibility(View.VISIBLE);
								btnPlayerPlayStop.setImageResource(blankButtonResourceId);
								break;
							case 5:
								prgBuffering.setVisibility(View.GONE);
								btnPlayerPlayStop.setImageResource(stopButtonResourceId);
								break;
						}
					}
				}
			});
	}
	
	/**
	 * Override the activity layout to use the color from the current station.
	 * 
	 */
	protected void tint() {
		
		Log.d("TIN tint()");
		
    	// Returns early when onCreate stopped before setting listenApp.
    	if(listenApp == null)
    		return;

    	// Looked up again instead of using the field, so tint also works before onResume has
    	// assigned lytControls.
    	RelativeLayout lytControls = findViewById(R.id.lytControls);
    	if (lytControls != null) {
    		// Station info is set on the application before the background colour is read from it.
    		listenApp.setCurrentStationInfo();
    		// Set the background color
    		lytControls.setBackgroundColor(listenApp.getCurrentStationBackgroundColor());	    		
    	}
    	
    	// Tint the progress spinners
		ProgressBar prgBuffering = findViewById(R.id.prgBuffering);
		// SRC_IN keeps the spinner drawable's shape and replaces its colour with white; layouts
		// without a spinner, or spinners without an indeterminate drawable, are skipped.
		if(prgBuffering != null)
			if(prgBuffering.getIndeterminateDrawable() != null)
				prgBuffering.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

		ProgressBar prgPodcastBuffering = findViewById(R.id.prgPodcastBuffering);
		if(prgPodcastBuffering != null)
			if(prgPodcastBuffering.getIndeterminateDrawable() != null)
				prgPodcastBuffering.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);		
	}

	/**
	 * Delegates with a null brand code, so no brand switch follows.
	 */
	public void changeStation(StationItem newStation, boolean fromSettings) {
		changeStation(newStation, fromSettings, null);
	}
	
	public void changeStation(StationItem newStation, boolean fromSettings, final String stationBrandCode) {
		Log.d("LOG changeStation()");
		
		Log.d("LOG newStation: " + newStation.toString());
		Log.d("LOG fromSettings: " + fromSettings);
	
		// Nothing happens when listenApp is null.
		if(listenApp != null) {
			// The branches below are tested in order. Choosing the station that is already
			// playing, when the call is not from settings, takes the first branch and leaves the
			// stream running; coming from settings, or with no location set, opens the region
			// screen even for the current station.
			Log.d("LOG listenApp.isPlaying(): " + listenApp.isPlaying());
			
			// If station is same as current station and already playing, leave it playing
			if((listenApp.currentStation != null) && 
					!fromSettings && // If from settings we want to show location settings and maybe change station
					newStation.getId().equals(listenApp.currentStation.getId()) &&
					listenApp.isPlaying()
					) {	
				if(!listenApp.isPlaying()) {
					listenApp.startStreaming();
				}
			}
			
			// Must select a region
			else if (!newStation.isLocationSet() || fromSettings) {
				Log.d("STA1 RegionActivity");
				startRegionActivity(newStation, fromSettings);
			} 
			
			// Start login screen if not logged in
			else if (!listenApp.isUserLoggedIn() && newStation.isLoginRequired()) {
				// Login is required and the user is not logged in: the station is kept in
				// postLoginStation and the login screen opens with LOGIN_ACTIVITY_ID, which is not
				// one of the codes that toggle the blur.
				Log.d("LOG Start LoginActivity...");
				listenApp.postLoginStation = newStation;
				Intent intent = new Intent(ListenActivity.this, LoginActivity.class);
				intent.putExtra("fromStation", true); 
				intent.putExtra("incentiveText", newStation.getLoginMessage());
				startActivityForResult(intent, LOGIN_ACTIVITY_ID); 
			}else {				
				// The current station becomes initFeed's entry for the id, not the passed object.
				listenApp.currentStation = listenApp.initFeed.getStation(newStation.getId());
				
				// Cleared so the bar does not show the previous station's metadata.
				listenApp.nowPlayingFeed.clearItem();
	
	         	AnalyticsManager.getInstance().sendEvent("station list", "play", listenApp.currentStation.getId(), 0L);
	
				listenApp.updateCurrentStationBrandStations();
				
				/*
				 * Settings - Last Station ID
				 */
				listenApp.settings.set("lastPlayedStationId", listenApp.currentStation.getId());
				listenApp.settings.delete("lastPlayedOd");
				listenApp.settings.save();
				
				/*
				 * Start playing the new station 
				 */
				
				listenApp.stopOnDemand();
				// On-demand playback is stopped and the playlist emptied before the live stream
				// starts, so the next updateNowPlaying takes the live branch.
				listenApp.hideOnDemandNotification();
				listenApp.playlist.clear();
				listenApp.playlistIdx = 0;
				
				listenApp.hideStreamingNotification();
				
				// The running stream is stopped before initStream sets up the new one.
				stopStreaming();
				
				listenApp.setUserAgent(APIManager.getAppId());
				
				boolean hq = listenApp.isHq();
				
				Log.d("HQ/LQ: HQ: " + hq);
				
				// initStream receives the station's name attribute, its description, both stream
				// URLs and the quality flag read above.
				listenApp.initStream(listenApp.currentStation.getRootAttribute("name"),
							 listenApp.currentStation.getDescription(),
							 listenApp.currentStation.getHqUrl(),
							 listenApp.currentStation.getLqUrl(),
							 hq,
							 true);
				
				startStreaming();
				
				// UI refresh runs on the UI thread after streaming starts; the brand switch is
				// posted 1000 ms later on lytControls and only happens when a brand code was given
				// and the main activity instance exists.
				runOnUiThread(new Runnable() { 
		    		public void run() {
				    	tint();
				    	
				    	updateNowPlaying();
				    	
				    	if (stationBrandCode != null)
				    		lytControls.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									MainActivity mainActivity = MainActivity.getMainActivityInstance();
									if (mainActivity != null)
										mainActivity.switchToBrand(stationBrandCode);
								}
							}, 1000); 
					}
				});
			}
		}
	}
	
	/**
	 * Shows a long snackbar on the root view; safe to call from any thread because it is posted
	 * with runOnUiThread.
	 */
	public void displayMessage(final String message) {
		runOnUiThread(new Runnable() {
    		public void run() {
		    	Snackbar.make(findViewById(R.id.root), message, Snackbar.LENGTH_LONG).show();	    	
			}
		});		
	}	
	
	public void onActionBarInit() {
		
	}	
	
	public void displayStreamError() {
		
	}
	
	/**
	 * Toggles a blurred snapshot behind modal screens. Removing the blur restores the root
	 * background and shows lytBase right away, while the bitmap work for both directions runs in a
	 * post to lytBase. Blurring captures the root view into an ARGB_8888 bitmap, blurs it, uses it
	 * as the root background and hides lytBase.
	 */
	public void blurToggle() {
		final View lytBase = (View) findViewById(R.id.lytBase);
		if(blurred) {
			(findViewById(R.id.root)).setBackgroundColor(listenApp.getAppBackgroundColor());
			lytBase.setVisibility(View.VISIBLE);
		}
		// When lytBase is missing nothing is posted, so blurred keeps its value.
		if (lytBase != null)
		    lytBase.post(new Runnable() {
		        public void run() {
		            // Get rid of the blurred version
		            if (blurred) {
		                // Each bitmap is recycled in its own try, so a failure on one still lets
		                // the other be recycled before both references are cleared.
		                try {
		                    if (blurredBitmap != null)
		                        if (!blurredBitmap.isRecycled())
		                            blurredBitmap.recycle();
		                } catch(Exception e){
		                    Log.e("Exception: " + e.getMessage());
		            		e.printStackTrace();	            
		                }
		                try {
		                    if (backgroundBitmap != null)
		                        if (!backgroundBitmap.isRecycled())
		                        	backgroundBitmap.recycle();
		                } catch(Exception e){
		                    Log.e("Exception: " + e.getMessage());
		            		e.printStackTrace();	                
		                }
		                blurredBitmap = null;
		                backgroundBitmap = null;
		                blurred = false;
		            } else {
		            	final View v = (View) findViewById(R.id.root);
		            	// Needs the root view to have a non-zero size, because Bitmap.createBitmap
		            	// rejects zero width or height. At 4 bytes per pixel a 1080 by 1920 root
		            	// takes about 8.3 MB, and the blurred copy needs its own bitmap.
		            	backgroundBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		                final Canvas canvas = new Canvas(backgroundBitmap);
		                v.draw(canvas);
		                blurredBitmap = ImageUtils.blurBitmap(backgroundBitmap, BLUR_RADIUS, thisActivity);
		                v.setBackground(new BitmapDrawable(getResources(), blurredBitmap));
		                // INVISIBLE hides lytBase but keeps its layout space.
		                lytBase.setVisibility(View.INVISIBLE);
		                blurred = true;
		            }
		        }
		    });
	}	
	
	/**
	 * Reacts only to AD_BREAK_STARTED events that carry ad data. The event must also arrive while
	 * the app is in the foreground with a non-empty ad context; String.valueOf never returns null,
	 * so the duration check always passes.
	 */
	OblenoAdEvent.AdEventListener adEventListener = new OblenoAdEvent.AdEventListener() {
	    @Override
	    public void onAdEvent(OblenoAdEvent oblenoAdEvent) {
	        if (oblenoAdEvent != null && oblenoAdEvent.getType() == OblenoAdEvent.AdEventType.AD_BREAK_STARTED) {
	            AdData adData = oblenoAdEvent.getAdData();
	        	
	            if (adData != null) {
	            	
					final String durationMilliseconds = String.valueOf(adData.getDurationMilliseconds());
	            	final String oblenoContext = adData.getOblenoContext();

	        		if (!app.isBackground() && durationMilliseconds != null && oblenoContext != null && !oblenoContext.isEmpty())
	        			runOnUiThread(new Runnable() {
				    		public void run() {

				    			blurToggle();

								// The in-stream screen is opened after the blur and gets the
								// duration as an int plus a URL built with the preroll type and HQ
								// quality; its result removes the blur in onActivityResult.
								Intent intent = new Intent(thisActivity, InStreamActivity.class);
								intent.putExtra("durationMilliseconds", Integer.parseInt(durationMilliseconds));
								intent.putExtra("url", APIManager.getInstreamUrl(
										listenApp.currentStation.getId(),
										durationMilliseconds,
										"preroll",
										oblenoContext,
										listenApp.getUserId_2(),
										"HQ",
										app.currentLocation));
								
								startActivityForResult(intent, INSTREAM_ACTIVITY_ID); 								
				    		}
				    	});
	            }
	            else android.util.Log.e("ADSW", " adData == null");
	        } else { android.util.Log.e("ADSW", " oblenoAdEvent == null");  }
	    }
	};
	
	@Override
	public void audioEventReceived(AudioEvent event) {
		// Every audio event refreshes the play button first; on-demand events need nothing
		// further.
		Log.d("audioEventReceived(" + event.state.name() + ", " + event.type.name() + ") ListenActivity");
		
		updatePlayStopButton();
		
		if (event.type == AudioEvent.AudioType.ON_DEMAND) {
			switch (event.state) {
			default:
				break;
			}
		} else if (event.type == AudioEvent.AudioType.LIVE || (event.type == AudioEvent.AudioType.LIVE_SEEKABLE)) {
			switch (event.state) {
			// Once live playback starts, stopped metadata comes from nowPlayingStoppedFeed, so
			// appStationsFeed is no longer observed.
			case PLAYING:
		    	listenApp.appStationsFeed.deleteObserver(this);
		    	listenApp.nowPlayingStoppedFeed.addObserver(this);		    	
				break;	
			// On stop, the screen observes the feed that holds stopped metadata for this kind of
			// station (app stations feed or stopped now-playing feed), then redraws.
			case STOPPED:
				// Update UI with metadata for stopped streams
		    	if(listenApp.isCurrentStationAppStation()) {
		    		listenApp.appStationsFeed.addObserver(this);
			    	listenApp.nowPlayingStoppedFeed.deleteObserver(this);
		    	}
		    	else {
		    		listenApp.appStationsFeed.deleteObserver(this);
			    	listenApp.nowPlayingStoppedFeed.addObserver(this);
		    	}
		    	
		    	updateNowPlaying();				
				break;				
			// Stream metadata is parsed into a map and passed to handleMetadata, which may start
			// an in-stream ad.
			case METADATA:
				Log.d("metadata: " + event.data.getString("metadata"));
				// Parse any obleno metadata to trigger an ad
	            HashMap metaDataMap = MetaData.parseMetaData(event.data.getString("metadata"));
	            
	            // An ad starts only when the parsed map has the duration, insertion type and
	            // context keys.
	            handleMetadata(metaDataMap);
				break;
			default:
				break;
			}
		}		
	}
	
	/**
	 * Unlike the ad listener, empty values pass here; durationMilliseconds must be a decimal int
	 * string for Integer.parseInt inside the UI runnable. The insertion type from the metadata
	 * goes into the in-stream URL.
	 */
	private void handleMetadata(final HashMap<String, String> metaDataMap) {
    	final String durationMilliseconds = metaDataMap.get("durationMilliseconds");
    	final String insertionType = metaDataMap.get("insertionType");
    	final String oblenoContext = metaDataMap.get("oblenoContext");

		if (!app.isBackground() && durationMilliseconds != null && insertionType != null && oblenoContext != null)
			runOnUiThread(new Runnable() {
	    		public void run() {

	    			blurToggle();

					Intent intent = new Intent(thisActivity, InStreamActivity.class);
					intent.putExtra("durationMilliseconds", Integer.parseInt(durationMilliseconds));
					intent.putExtra("url", APIManager.getInstreamUrl(
							listenApp.currentStation.getId(),
							durationMilliseconds,
							insertionType,
							oblenoContext,
							listenApp.getUserId_2(),
							"HQ",
							app.currentLocation));
					
					startActivityForResult(intent, INSTREAM_ACTIVITY_ID); 								
	    		}
	    	});

	}

	/**
	 * Both overloads blur before starting RegionActivity, and onActivityResult removes the blur
	 * for REGION_ACTIVITY_ID.
	 */
	public void startRegionActivity(StationItem station, boolean fromSettings) {

		blurToggle();
		
		Intent intent = new Intent(thisActivity, RegionActivity.class);
		intent.putExtra("stationId", station.getId());
		intent.putExtra("fromSettings", fromSettings);
		
		startActivityForResult(intent, REGION_ACTIVITY_ID); 
	}

	/**
	 * Same as the overload above, and also passes the brand code to the region screen.
	 */
	public void startRegionActivity(StationItem station, boolean fromSettings, String stationBrandCode) {

		blurToggle();
		
		Intent intent = new Intent(thisActivity, RegionActivity.class);
		intent.putExtra("stationId", station.getId());
		intent.putExtra("fromSettings", fromSettings);
		intent.putExtra("stationBrandCode", stationBrandCode);
		
		startActivityForResult(intent, REGION_ACTIVITY_ID); 
	}

	/**
	 * Blurs first; the SLEEP_ACTIVITY_ID result removes the blur again.
	 */
	public void startSleepTimerActivity() {

		blurToggle();

		Intent intent = new Intent(thisActivity, SleepActivity.class);

		startActivityForResult(intent, SLEEP_ACTIVITY_ID);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// The superclass handles its own observables first; each of the three feeds then triggers
		// a full redraw, and any other observable is ignored here.
		super.update(observable, data);
				
		if(observable == listenApp.nowPlayingStoppedFeed) {
			Log.d("observable == listenApp.nowPlayingStoppedFeed");
			updateNowPlaying();
		}
		else if(observable == listenApp.appStationsFeed) {
			Log.d("observable == listenApp.appStationsFeed");
			updateNowPlaying();
		}
		else if(observable == listenApp.currentStationFeed) {
			Log.d("observable == listenApp.currentStationFeed");
			updateNowPlaying();
		}
	}
	
	private void setNetworkMonitorTimer() {
		Log.d("NET setNetworkMonitorTimer()");
		
		// Removing before posting keeps at most one poll pending even if this is called
		// repeatedly; nothing is scheduled while handler is null.
		if (handler != null) {
			handler.removeCallbacks(networkMonitorTask);
			handler.postDelayed(networkMonitorTask, NETWORK_MONITOR_UPDATE_TIME_MS);
		}

	}	
	
	/**
	 * One connectivity poll. Connected then disconnected shows the error; disconnected then
	 * disconnected does nothing; reconnecting dismisses an open snackbar. The task reschedules
	 * itself every 5000 ms until cancelNetworkMonitorTimer removes it, and it stops without
	 * rescheduling when listenApp is null.
	 */
	private Runnable networkMonitorTask = new Runnable() {
		@Override
		public void run() {
			Log.d("NET networkMonitorTask()");
			if (listenApp == null)
				return;
				
			boolean currentNetworkConnected = Utils.isNetworkConnected(ListenActivity.this);
			if (!currentNetworkConnected && networkConnected == true) {
				// Connection lost: show the network error
				displayErrorMessage(listenApp.getLanguageString("network_error"));
			} else if (currentNetworkConnected && networkSnackBar != null) {
				networkSnackBar.dismiss();
				networkSnackBar = null;
			}
			
			// Stored after the comparison so the next poll sees this result as the previous state.
			networkConnected = currentNetworkConnected;

			setNetworkMonitorTimer(); // WARNING: Recurring task
		}	
	};	
	
	private void cancelNetworkMonitorTimer() {
		Log.d("NET cancelNetworkMonitorTimer()");
		
		// Removes the pending poll so checks stop while the screen is paused.
		handler.removeCallbacks(networkMonitorTask);
		
		if (networkSnackBar != null) {
			networkSnackBar.dismiss();
			networkSnackBar = null;
		}
	}
	
	public void displayErrorMessage(String message){
		Log.d("NET displayErrorMessage()");
				
		// Replaces any earlier reference in networkSnackBar; the monitor later dismisses only the
		// snackbar stored here.
		networkSnackBar = Snackbar.make(findViewById(R.id.root), message, Snackbar.LENGTH_INDEFINITE)
			    .setActionTextColor(Color.WHITE);
		// The OK action dismisses the snackbar and clears the field, so the monitor will not
		// dismiss it again.
		networkSnackBar.setAction(listenApp.getLanguageString("ok"), new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	networkSnackBar.dismiss();
		    	networkSnackBar = null;
		    }
		});
		networkSnackBar.show();		
	}	
	
	/**
	 * Makes onHiddenWebViewLoaded fire only on the first finished page during this activity's
	 * lifetime.
	 */
	private boolean hiddenWebViewLoaded = false;
	
	/**
	 * Loads the config's hiddenWebViewLoginUrl into the hidden WebView with APP_VIEW and
	 * Authorization headers. Nothing happens when there is no token or the layout has no webHidden
	 * view.
	 */
	protected void loadHiddenWebView() {
		Log.d("AUTH loadHiddenWebView()");
					
		runOnUiThread(new Runnable() {
    		public void run() {

    			String authorizationToken = listenApp.getAuthorizationToken();
    			
    			if(authorizationToken != null) {
    		    	WebView web_view = (WebView) findViewById(R.id.webHidden);
    		    	
    		    	if(web_view != null) {
    					// JavaScript and DOM storage are turned on before loading.
    					WebSettings ws = web_view.getSettings();
    					ws.setJavaScriptEnabled(true);
    					ws.setDomStorageEnabled(true);

    					HiddenWebViewClient htmlViewClient = new HiddenWebViewClient();
    			        web_view.setWebViewClient(htmlViewClient);
    			    			        
    			        Map<String, String> extraHeaders = new HashMap<String, String>();
    			        extraHeaders.put("APP_VIEW", "true"); 
    			        
    			        Log.d("AUTH Adding Authorization header");
    			        extraHeaders.put("Authorization", authorizationToken);
    			        
    			        String iframeLoginURL = listenApp.globalConfigFeed.getValue("all", "hiddenWebViewLoginUrl");
    			        
    			        Log.d("AUTH hiddenWebViewLoginUrl: " + iframeLoginURL);
    			        
    			        web_view.loadUrl(iframeLoginURL, extraHeaders);
    		    	}
    			}
    		}
    	});				
	}
	
	public void onHiddenWebViewLoaded() {
		
	}	
		
	/**
	 * Handle links in a WebView
	 */
	
	protected class HiddenWebViewClient extends WebViewClient {
		/**
		 * Every navigation is handled here: URLs containing "http" are reloaded in the same view
		 * with the APP_VIEW header, and true is returned for every URL, so the WebView never loads
		 * one on its own.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("AUTH shouldOverrideUrlLoading(view, " + url + ")");
			
			if(url.contains("http")) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("APP_VIEW", "true");
                
		        String authorizationToken = listenApp.getAuthorizationToken();
		        
		        // The token is attached only when the target matches the login URL's host and
		        // scheme; the same host in other letter case gets it, while the same host over
		        // http when the login URL uses https does not.
		        if(authorizationToken != null && isLoginOrigin(url)) {
		        	Log.d("AUTH Adding Authorization header");
		        	extraHeaders.put("Authorization", authorizationToken);
		        }					
                
				view.loadUrl(url, extraHeaders);
			}
            
			return true;
		}
		
		/**
		 * Returns false when either URL is null or the target has no host or scheme; host and
		 * scheme are compared ignoring case, and port and path are not compared.
		 */
		private boolean isLoginOrigin(String url) {
			String loginUrl = listenApp.globalConfigFeed.getValue("all", "hiddenWebViewLoginUrl");
			if (url == null || loginUrl == null)
				return false;
			Uri target = Uri.parse(url);
			Uri login = Uri.parse(loginUrl);
			return target.getHost() != null && target.getScheme() != null
					&& target.getHost().equalsIgnoreCase(login.getHost())
					&& target.getScheme().equalsIgnoreCase(login.getScheme());
		}
		
		/**
		 * Load errors are only logged.
		 */
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			Log.e("AUTH Error: " + error.toString());
		}
		
		@Override
	    public void onPageFinished(WebView view, String url) {
			Log.d("AUTH onPageFinished(view, " + url + ")");
	
			// Only the first finished page calls onHiddenWebViewLoaded; later redirects and pages
			// are ignored.
			if(!hiddenWebViewLoaded) {
				hiddenWebViewLoaded = true;
				onHiddenWebViewLoaded();
			}
		}
	}	
}
