/*
 * Asks for a birth date before opening adult content for a station. The screen is coloured by the
 * station given in the intent and shows a logo and the intent's message. Three pickers start at
 * today's date, and Enter checks whether the date plus 18 years is already past. On success it
 * persists "AgeOver18" and returns RESULT_OK with the intent's showId; on failure it swaps to the
 * under-18 layout. Back, the home arrow and Go Back each return RESULT_CANCELED.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bratebex.listen.R;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.GlideApp;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AgeGateActivity extends ListenActivity
{
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.age_gate);
		if (app == null || !app.frameworkInitialised) return;

		findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
		setTitle(listenApp.getLanguageString("access_age_gate_page"));

    	String stationId = getIntent().getStringExtra("stationId");

    	// The colour string goes through Color.parseColor, which throws IllegalArgumentException
    	// if it can't be parsed.
    	StationItem stationItem = listenApp.initFeed.getStation(stationId);
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
		root.getChildAt(0).setBackgroundDrawable(new ColorDrawable(Color.parseColor(stationItem.getColor())));
		
		ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
        // If loading the logo throws, the image is cleared.
        try
        {
            GlideApp.with(thisActivity)
                    .load(listenApp.getSplashLogoUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imgLogo);
        }
        catch (Exception e) { imgLogo.setImageBitmap(null); }
        
        TextView txtAgeGateInfo = (TextView) findViewById(R.id.txtAgeGateInfo);
        txtAgeGateInfo.setText(getIntent().getStringExtra("adultsOnlyMessage"));

        GregorianCalendar gCal = (GregorianCalendar) GregorianCalendar.getInstance();
        
        NumberPicker numAgeDay = (NumberPicker) findViewById(R.id.numAgeDay);
        numAgeDay.setMinValue(1);
        // Every month allows 31 days. Calendar is lenient by default, so 31 February rolls into
        // early March.
        numAgeDay.setMaxValue(31);
        // Defaulting to today means pressing Enter untouched gives a date 18 years ahead, which
        // fails the check.
        numAgeDay.setValue(gCal.get(Calendar.DAY_OF_MONTH));
        
        NumberPicker numAgeMonth = (NumberPicker) findViewById(R.id.numAgeMonth);
        numAgeMonth.setMinValue(1);
        numAgeMonth.setMaxValue(12);
        numAgeMonth.setValue(gCal.get(Calendar.MONTH) + 1);
        
        NumberPicker numAgeYear = (NumberPicker) findViewById(R.id.numAgeYear);
        // Years range from 1900 to the current year.
        numAgeYear.setMinValue(1900);
        numAgeYear.setMaxValue(gCal.get(Calendar.YEAR));
        numAgeYear.setValue(gCal.get(Calendar.YEAR));
        
        TextView txtAgeGateInstructions = (TextView) findViewById(R.id.txtAgeGateInstructions);
        txtAgeGateInstructions.setText(listenApp.getLanguageString("age_gate_instructions"));
    	
        Button btnEnter = (Button) findViewById(R.id.btnEnter);
        btnEnter.setText(listenApp.getLanguageString("age_gate_enter"));
        
        TextView txtAgeGateUnder18Info = (TextView) findViewById(R.id.txtAgeGateUnder18Info);
        txtAgeGateUnder18Info.setText(listenApp.getLanguageString("age_gate_under_18"));
    	
        Button btnGoBack = (Button) findViewById(R.id.btnGoBack);
        btnGoBack.setText(listenApp.getLanguageString("age_gate_go_back"));
        
	}
	    
	@Override
	public void onPause()
	{
		super.onPause();		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onActionBarInit()
	{
		// Makes the action bar transparent with no title and shows the up arrow, which
		// onOptionsItemSelected treats as cancel.
		if (actionBar != null)
		{
			actionBar.setTitle("");
		    actionBar.setDisplayUseLogoEnabled(false);
		    actionBar.setDisplayHomeAsUpEnabled(true);
		    actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Clearing the menu leaves the action bar with no items.
		menu.clear();
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {     
        // Hardware back cancels just like the home arrow.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	setResult(RESULT_CANCELED);
			finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    public void onEnterButtonListener(View view)
    {
        NumberPicker numAgeDay = (NumberPicker) findViewById(R.id.numAgeDay);
        NumberPicker numAgeMonth = (NumberPicker) findViewById(R.id.numAgeMonth);
        NumberPicker numAgeYear = (NumberPicker) findViewById(R.id.numAgeYear);
        Calendar dob = Calendar.getInstance();
        // The month picker is 1-based, Calendar months are 0-based
        dob.set(numAgeYear.getValue() + 18, numAgeMonth.getValue() - 1, numAgeDay.getValue());
        // For example, born 15 March 2000: dob becomes 15 March 2018 (month index 2), and any
        // later today passes. dob keeps the current time of day from getInstance, so on the 18th
        // birthday itself the slightly later today also passes.
        Date today = new Date();
        if (today.after(dob.getTime()))
        {
        	// Persisted so the flag outlives this screen.
        	listenApp.settings.set("AgeOver18", true);
        	listenApp.settings.save();
        	
			Intent result = new Intent();
			// The caller's showId is passed back, or -1 if the intent had none.
			result.putExtra("showId", getIntent().getIntExtra("showId", -1));
			setResult(RESULT_OK, result);
        	finish();
        }
        else
        {
        	// A failed check sets no result and keeps the activity open. Only Go Back or back ends
        	// it, both as RESULT_CANCELED.
        	findViewById(R.id.lytAgeGate).setVisibility(View.GONE);
            findViewById(R.id.lytAgeGateUnder18).setVisibility(View.VISIBLE);
        }
    }
    
    public void onGoBackButtonListener(View view)
    {
    	setResult(RESULT_CANCELED);
		finish();
    }
}
