/*
 * Final sign-up step. It shows the terms text with its links rerouted to an in-app browser, and it
 * enables account creation only while the agree box is ticked. The sign-up fields arrive as intent
 * extras and are posted as a form. update() then chains three one-shot feeds: register, then
 * settings save, then the shared listenApp.initFeed. After that a hidden web view loads, and its
 * callback opens the success screen and rebuilds any current stream from the refreshed init data.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.ProgressDialogFragment;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.SettingsFeed;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.utils.Log;

import java.util.Observable;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class AccountSetupTermsActivity extends ListenActivity implements ProgressDialogFragment.ProgressDialogListener
{
	private ProgressDialogFragment loadingDialog;
	/**
	 * Posts the sign-up form. Its user id is read again later, by the settings-save step and by
	 * the init step.
	 */
	private InitFeed registerFeed = new InitFeed();
	private SettingsFeed settingsFeed = new SettingsFeed();
	/**
	 * These five values are copied from the launching intent in onCreate and all go into the
	 * registration form.
	 */
	private String email = null;
	private String name = null;
	private String password = null;
	private String gender = null;
	private String age = null;
	/**
	 * Kept so LinkClick can compare a clicked URL against it to choose the browser title.
	 */
	private String termsUrl = null;
	private String privacyUrl = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_account_setup_terms);		
		// When this returns early, only the layout is set and every field stays null. The create
		// button then does nothing, because of the password check.
		if (app == null || !app.frameworkInitialised) return;

		findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());
		setTitle(listenApp.getLanguageString("access_account_setup_terms_page"));
        AnalyticsManager.getInstance().sendPageView("/login/register/consent/");
		
    	Bundle extras = getIntent().getExtras();
    	email = extras.getString("email");
    	name = extras.getString("name");
    	password = extras.getString("password");
    	gender = extras.getString("gender");
    	age = extras.getString("age");
    	
    	TextView txtAccountSetupTermsInfo = (TextView) findViewById(R.id.txtAccountSetupTermsInfo);
    	String termsInfo = listenApp.getLanguageString("account_setup_terms_info");
    	// Any exception here is swallowed. A placeholder not yet replaced stays in the text, and
    	// the URL field that threw stays null.
    	try
    	{
    		termsUrl = listenApp.getTermsUrl();
	    	termsInfo = termsInfo.replace("#TERMS_URL#", termsUrl);
	    	
			privacyUrl = listenApp.getPrivacyUrl();
			termsInfo = termsInfo.replace("#PRIVACY_URL#", privacyUrl);
    	}
    	catch (Exception e) { }
    	
    	// Html.fromHtml turns anchor tags into URLSpans, and LinkMovementMethod is what routes
    	// taps to clickable spans.
    	txtAccountSetupTermsInfo.setText(Html.fromHtml(termsInfo));
    	txtAccountSetupTermsInfo.setMovementMethod(LinkMovementMethod.getInstance());
    	CharSequence text = txtAccountSetupTermsInfo.getText();
    	if (text instanceof Spannable) 
    	{
			// Replace the plain URL spans with spans that open the in-app browser
			int end = text.length();
			Spannable sp = (Spannable) txtAccountSetupTermsInfo.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			// The copy keeps the characters, but clearSpans drops every span, styling included.
			// Only a LinkClick is re-added over each original URL range; a link spanning
			// characters 10 to 25 gets a LinkClick on 10 to 25.
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans();
			for (URLSpan url : urls)
			{
				LinkClick clicker = new LinkClick(url.getURL());
				style.setSpan(clicker, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			txtAccountSetupTermsInfo.setText(style);
		}
    	
    	TextView txtHeadingTitle = (TextView) findViewById(R.id.txtHeadingTitle);
    	txtHeadingTitle.setText(listenApp.getLanguageString("account_setup_terms_header"));
    	
    	CheckBox chkAgree = (CheckBox) findViewById(R.id.chkAgree);
    	chkAgree.setText(listenApp.getLanguageString("account_setup_terms_agree_button"));

    	Button btnCreateAccount = (Button) findViewById(R.id.btnCreateAccount);
    	btnCreateAccount.setText(listenApp.getLanguageString("account_setup_terms_register_button"));
    	btnCreateAccount.setTextColor(listenApp.getAppColor());

	}
	    
    @Override
	protected void tint()
    {
    	Log.d("tint()");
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
		listenApp.initFeed.deleteObserver(thisActivity);
	}
	
    public void onBackButtonListener(View view)
    {
    	finish();
    }
    
    /**
     * The button's enabled state mirrors the checkbox. onCreateAccountButtonListener tests that
     * state to choose between registering and showing the warning toast.
     */
    public void onCheckboxClicked(View view)
    {
        CheckBox chkAgree = (CheckBox) view;
    	Button btnCreateAccount = (Button) findViewById(R.id.btnCreateAccount);
    	if (chkAgree.isChecked())
    	{
    		btnCreateAccount.setEnabled(true);
    	}
    	else
    	{
    		btnCreateAccount.setEnabled(false);
    	}
    	
    }
    
    public void onCreateAccountButtonListener(View view)
    {
    	if (view.isEnabled())
    	{
	    	// With no password, nothing happens: no dialog and no request.
	    	if (password == null) return;
	    		    			
	        // The progress dialog goes up before the request. The error path and onCancel dismiss
	        // it.
	        loadingDialog = new ProgressDialogFragment();
	        loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
	    	
	    	RequestBody postData = new FormBody.Builder()
	                .add("fullname", name)
	                .add("email", email)
	                .add("gender", gender)
	                .add("age", age)
	                .add("password", password)
	                .add("appid", APIManager.getAppId())
	                .build();
	        
	        startRegisterFeed(APIManager.getRegisterUrl(), postData);
    	}
    	else
    	{
        	Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_terms_warning"), Toast.LENGTH_SHORT).show();
    	}
    }
    
    // Feed
    @Override
    public void update(Observable observable, Object data)
    {
    	// Dispatches on which feed fired. Each stage starts the next: register, then settings,
    	// then init.
    	super.update(observable, data);
        if (observable == registerFeed)
        {
            Log.d("REG observable == registerFeed");
        	// Stopping the feed and removing all its observers keeps a later reload from
        	// re-entering this branch.
        	registerFeed.stopFeed();
        	registerFeed.deleteObservers();
        	
			if (registerFeed.error)
			{
				// Posted to the UI thread, so the toast and the dismiss work whatever thread
				// delivers the update.
				thisActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
			        	Toast.makeText(thisActivity, registerFeed.toastMessage, Toast.LENGTH_LONG).show();
						loadingDialog.dismiss();
					}
				});
			}
			else
			{
            	// The id is saved under "userIdv9" before analytics reads it back from settings.
            	app.settings.set("userIdv9", registerFeed.getUserId());
            	app.settings.save();
            	AnalyticsManager.getInstance().setFirebaseAnalyticsUserId(app.settings.getString("userIdv9"));
	        	
	        	String settingsSaveUrl = APIManager.getSettingsSaveUrl(registerFeed.getUserId(), true, true, true);
	        	Log.d("REG settingsUrl: " + settingsSaveUrl);
	        	settingsFeed.setUrl(settingsSaveUrl);
	        	// Set up the same way as the register and init feeds.
	        	settingsFeed.setUpdateInterval(-1);
	        	settingsFeed.setMaxLoadErrors(0);
	        	settingsFeed.addObserver(this);
	        	settingsFeed.startFeed();
			}  
        }
        else if (observable == settingsFeed)
        {
            // The settings result is not inspected. Any update from this feed moves on to the init
            // feed for the same user id.
            settingsFeed.deleteObserver(this);
            startInitFeed(APIManager.getInitUrl(app.currentLocation, registerFeed.getUserId()));
        }
        else if (observable == listenApp.initFeed)
        {
        	Log.d("REG observable == listenApp.initFeed");
        
        	AnalyticsManager.getInstance().sendEvent("login", "registered", null, 0L);
			// Removed here so later init reloads elsewhere don't repeat this step; onDestroy
			// removes it too, in case the activity dies mid-chain.
			listenApp.initFeed.deleteObserver(this);

            // Completion of this load arrives in onHiddenWebViewLoaded.
            loadHiddenWebView();
        }
    }
    
    private void startRegisterFeed(String deviceRegisterUrl, RequestBody post)
    {
    	registerFeed.stopFeed();
    	registerFeed.addObserver(thisActivity);
    	registerFeed.setUpdateInterval(-1);
    	registerFeed.setMaxLoadErrors(0);
    	registerFeed.setUrl(deviceRegisterUrl);
    	registerFeed.setPostData(post);
    	registerFeed.startFeed();
    }
    
    private void startInitFeed(String initUrl)
    {
    	Log.d("REG startInitFeed()");
    	listenApp.initFeed.stopFeed();
    	listenApp.initFeed.addObserver(thisActivity);
    	listenApp.initFeed.setUpdateInterval(-1);
    	listenApp.initFeed.setMaxLoadErrors(0);
    	listenApp.initFeed.setUrl(initUrl);
    	listenApp.initFeed.startFeed();
    }
    
    @Override
    public void onHiddenWebViewLoaded()
    {
    	Log.d("AUTH onHiddenWebViewLoaded()");
    	
        // The success screen starts before the stream work, and this activity is not finished
        // here.
        Intent successActivity = new Intent(thisActivity, SuccessActivity.class);
        successActivity.putExtra("successInfo", listenApp.getLanguageString("success_account_created_info"));
        startActivity(successActivity);
        
		try
		{
			boolean useHqStream = listenApp.isHq();
			Log.d("HQ/LQ: HQ: " + useHqStream);	
						
			if (listenApp.currentStation != null)
			{
				// The station is looked up again by name in the freshly loaded init feed, so the
				// stream URLs come from the new data.
				listenApp.currentStation = listenApp.initFeed.getRootStationByName(listenApp.currentStation.getRootAttribute("name"));
				if (listenApp.isPlaying())
				{
					// A playing stream is stopped, re-initialised and restarted. An idle one is
					// only re-initialised. Any exception in this block is swallowed.
					stopStreaming();
					listenApp.initStream(listenApp.currentStation.getRootAttribute("name"),
										 listenApp.currentStation.getDescription(), 
										 listenApp.currentStation.getHqUrl(),
										 listenApp.currentStation.getLqUrl(), 
										 useHqStream,
										 true);
					startStreaming();
				}
				else
				{
					listenApp.initStream(listenApp.currentStation.getRootAttribute("name"),
										 listenApp.currentStation.getDescription(), 
										 listenApp.currentStation.getHqUrl(),
										 listenApp.currentStation.getLqUrl(), 
										 useHqStream,
										 true);
				}
			}
		}
		catch (Exception e) { }
    }
    
    @Override
	public void onCancel(DialogFragment dialog)
	{
		// Cancelling the progress dialog stops the shared init feed and dismisses the dialog.
		listenApp.initFeed.stopFeed();
		loadingDialog.dismiss();
	}
    
    /**
     * Replaces a URLSpan: a tap opens BrowserActivity with browser controls hidden and the app
     * tint applied.
     */
    private class LinkClick extends ClickableSpan
    {
        LinkClick(String url)
        {
            mUrl=url;
        }
       
        @Override
        public void onClick(View widget)
        {
			Intent browserActivity = new Intent(thisActivity, BrowserActivity.class);
			browserActivity.putExtra("url", mUrl);
			browserActivity.putExtra("showControls", false);
			// Any URL other than termsUrl gets the privacy title.
			if (mUrl.equals(termsUrl))
			{
				browserActivity.putExtra("title", listenApp.getLanguageString("settings_account_terms"));
			}
			else
			{
				browserActivity.putExtra("title", listenApp.getLanguageString("settings_account_privacy"));
			}
			browserActivity.putExtra("appTint", true);
			startActivity(browserActivity);
        }
       
        private String mUrl;
    }
}
