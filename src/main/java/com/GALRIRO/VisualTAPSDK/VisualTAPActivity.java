/*
 * Runs a static ad SDK hosted on an Activity subclass, with all state kept in static fields and in
 * SharedPreferences named after the host app's package. VisualTAPInit starts a background task
 * that hashes the advertising ID into a user ID, asks the server to confirm its base URL, then
 * records the install and a boot-up through form POSTs before setting init_done. prepareAd then
 * requests a campaign, splits the reply into landscape and portrait HTML, fills in placeholders
 * and loads the variant matching the screen into a WebView, which displayFullScreenAd attaches
 * over the host activity's content. A self-rescheduling 100 ms poll rebuilds the ad when the
 * orientation flips. Every path reads myMainActivity, so an init call with a host activity must
 * come first.
 */
package com.GALRIRO.VisualTAPSDK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class VisualTAPActivity extends Activity {
	/**
	 * Campaigns whose ids are reported back with each campaign request; prepareAds2 drops expired
	 * entries from this list while building that report.
	 */
	static ArrayList<abandoned_campaign_meta> abandoned_campaign_metas;
	static boolean is_debug = false;
	private static boolean isLogging = false;
	/**
	 * Mirrors the "logged" preference, where 1 means a boot-up was accepted by the server.
	 */
	private static int isLogged = 0;
	/**
	 * Mirrors the "isInstalled" preference, where 1 means the install was already reported and
	 * trackInstall skips the request.
	 */
	private static int isInstalled = 0;
	private static boolean urlFound = false;
	private static String versionNo = "1.5";
	
	private static String myProductID = "123456";
	/**
	 * Base URL that every endpoint name is appended to; init replaces it with a persisted value,
	 * and readURL can switch it to whatever the server returns.
	 */
	static String myServerURL = "https://dashboard.adnetwork.example/sdk_backend/";
	/**
	 * Previous base URL, saved by readURL when the server names a different one; VisualTAPInit2
	 * falls back to it when the confirmation request does not answer 200.
	 */
	private static String myFallbackURL;
	/**
	 * Replaced during init by the lowercase hex SHA-512 of the advertising ID and sent as the user
	 * id in every request.
	 */
	private static String myUserID = "NULL";
	private static String google_ad_id = "NULL";
	
    public static boolean ad_loaded = false;
    public static boolean ad_shown = false;
    /**
     * Whether a successful init should go on to prepare an ad without a further call.
     */
    static boolean prepareAd = false;
    public static VisualTAPActivity activity;
    
    private static boolean rejected = false;
    /**
     * Delay in milliseconds before a failed init attempt is retried.
     */
    private static int init_wait_duration = 100;
    
	/**
	 * One-request guard for the init, install and boot-up calls: each sets it before its request
	 * and clears it afterwards or in its catch, and a caller that finds it set skips its request.
	 */
	private static boolean conn_used = false;
	
	public static Activity myMainActivity;
    private static prepareAds2 ads;
    private static String myResponse;
	public static WebView webView;
	/**
	 * Landscape and portrait HTML taken from the last campaign reply; the literal string "null"
	 * means none yet, and prepareAd2 ignores that value.
	 */
	private static String native_ad_response_landscape = "null";
	private static String native_ad_response_portrait = "null";
	/**
	 * HTML last loaded into webView, compared by prepareAd2 so an ad already loaded and shown is
	 * redisplayed rather than rebuilt.
	 */
	private static String ad_loaded_url = "null";
	private static MyWebViewClient myWebViewClient;
	static int screenWidth = 0;
	static int screenHeight = 0;
	static boolean isLandscape = false;
	/**
	 * Width divided by height, cut to two decimals: for 1920x1080, integer division gives
	 * 192000/1080 = 177, so the ratio is 1.77.
	 */
	static float aspectRatio = 1.0f;
	/**
	 * True while a campaign request is in flight; it blocks new requests, WebView rebuilds and
	 * attaching the ad.
	 */
	private static boolean ads_loading = false;
	
    /**
     * Campaign values parsed from the landscape part of the reply; the portrait pass strips the
     * same markers but stores nothing.
     */
    static String my_campaign_id = "";
    static String my_campaign_type = "";
    static String my_campaign_rule = "";
    static int my_campaign_duration = 0;

	private static boolean init_done = false;	
    static public void VisualTAPInit(Activity mainActivity, String prod_id) {
    	VisualTAPInit_h(mainActivity, prod_id, false, false);
    }
    
    static public void VisualTAPInit_ads(Activity mainActivity, String prod_id, boolean prepare_ads) {
    	VisualTAPInit_h(mainActivity, prod_id, prepare_ads, false);
    }

    /**
     * Both public entry points pass debug as false. A repeat call made after init only rebinds the
     * host activity and may reattach the ad, while a call made during a running init attempt does
     * nothing.
     */
    static private void VisualTAPInit_h(Activity mainActivity, String prod_id, boolean ads, boolean debug) {
    	is_debug = debug;
    	if(!isLogging()) {
    		if(init_done) {
    			myMainActivity=mainActivity;
    			// A shown ad is put back on the new host, but not while a fresh campaign is still
    			// loading.
    			if(ad_shown && !ads_loading) {
    				displayFullScreenAd();
    			}
    		} else {
    			if(is_debug) Log.d("AdSdk","start AdSdk init...");
				myMainActivity=mainActivity;
				// The Handlers created below need a Looper, so the work is moved onto the host's
				// UI thread.
				myMainActivity.runOnUiThread(new Runnable(){
					public void run() {
						// prepareAd itself keeps reposting until init_done is true, so it is safe
						// to schedule before init finishes.
						if(ads) new Handler().postDelayed(new Runnable() {public void run() {prepareAd();}},100);
						if(screenWidth==0) {
							screenWidth = myMainActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
							screenHeight = myMainActivity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
							isLandscape = screenWidth > screenHeight;
							// Screen metrics are measured only on the first call; later changes
							// are picked up by checkOrientation and prepareAds2.
							aspectRatio = Math.round((screenWidth*100)/screenHeight) * 0.01f;
						}
						// The instance exists only so the non-static inner AsyncTask classes have
						// an outer object; it is never shown as an activity, so it is created
						// once.
						if (activity==null) {
	            			activity = new VisualTAPActivity();
	            			SharedPreferences preferences = myMainActivity.getSharedPreferences(myMainActivity.getPackageName(), Context.MODE_PRIVATE);
	            			// A server URL confirmed by an earlier run overrides the built-in
	            			// default.
	            			if(preferences.contains("GALRIRO_serverURL")) {
	            				myServerURL = preferences.getString("GALRIRO_serverURL", myServerURL);
	            			}
	            			SharedPreferences.Editor editor = preferences.edit();
	            			// Status flags are reset for this run before the init task writes them
	            			// again.
	            			editor.putInt("GALRIRO_logging", 0);
	            			editor.putInt("GALRIRO_logged", 0);
	            			editor.putInt("GALRIRO_urlfound", 0);
	            			editor.commit();
	            			prepareAd = ads;
	            			if(activity!=null)  activity.new VisualTAPInit2().execute(prod_id);    					
	            			// Starts the 100 ms orientation poll, which reposts itself and
	            			// therefore is started only on this first-init branch.
	            			checkOrientation();
						} else {
		    				// Reached when the instance exists but init has not finished, for
		    				// example while an attempt is retrying; only ad preparation is
		    				// scheduled.
		    				new Handler().postDelayed(new Runnable() {
	        				    public void run() {
	                                if(ads) new Handler().postDelayed(new Runnable() {public void run() {prepareAd();}},100);
	        				    }
		    				}, 100);
						}
					}
				});
    		}
    	}
    }
    
    /**
     * myWebViewClient is assigned together with webView in prepareAd2, so a non-null webView
     * implies a client to ask.
     */
    static public boolean adsPrepared() {
    	if (webView == null) return false;
    	return myWebViewClient.loadingFinished;
    }
    
    /**
     * Polls itself every 100 ms. Once init is done, a change in which side of the screen is longer
     * re-measures it, detaches the ad view and rebuilds it from the stored HTML for the new
     * orientation. The same poll also answers a stored request for the device ID.
     */
    static void checkOrientation(){
    	try{
        	if(init_done){
        		if(myMainActivity != null) {
        			// Orientation is judged by comparing width with height, the same test that set
        			// isLandscape, so a rotation between two equal-ratio sizes still flips it.
        			if(isLandscape != (myMainActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth() > myMainActivity.getWindow().getWindowManager().getDefaultDisplay().getHeight())) {
						screenWidth = myMainActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
						screenHeight = myMainActivity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
						isLandscape = screenWidth > screenHeight;
						aspectRatio = Math.round((screenWidth*100)/screenHeight) * 0.01f;
	        			new Handler().postDelayed(new Runnable() {
	        				public void run() {
	        					if(webView != null) {
	        						while(webView.getParent()!=null)  ((ViewGroup)webView.getParent()).removeView(webView);
	        					}
	        					if(isLandscape) {
	        						prepareAd2(native_ad_response_landscape);
	        					} else {
	        						prepareAd2(native_ad_response_portrait);
	        					}
	        				}
	        			},1);        				
        			}
        		}
        		if(myMainActivity != null) {
					SharedPreferences preferences = myMainActivity.getSharedPreferences(myMainActivity.getPackageName(), Context.MODE_PRIVATE);
					if(preferences.contains("GALRIRO_android_id")) {
						// Writing the value "request" under this key asks the SDK to replace it
						// with the secure Android ID on the next poll; init stores "none" there.
						if(preferences.getString("GALRIRO_android_id", "none").equalsIgnoreCase("request")) {
							if(is_debug) Log.d("AdSdk","android_id was requested - will write now");
							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("GALRIRO_android_id", Settings.Secure.getString(myMainActivity.getContentResolver(), Settings.Secure.ANDROID_ID));
							editor.commit();
						}
					}	        			
        		}
        	}
        	//checking every 100 ms
        	new Handler().postDelayed(new Runnable() {
				public void run() {
	    		   checkOrientation();
				}
        	},100);
    	}
    	catch(Exception ex)
    	{
    	}
    }
    
    /**
     * Does nothing until some init call has set the host activity.
     */
    static public void displayFullScreenAd() {
		if(is_debug) Log.d("AdSdk", "displayfullscreenad called... ");
		if(myMainActivity != null) {
			showFullscreenAd();
		}
    }
    
    static public boolean isInstalled() {
    	return (isInstalled == 1);
    }
    
    static public boolean isLogged() {
    	return (isLogged==1);
    }
    
    static public boolean isLogging() {
    	return isLogging;
    }
    
    /**
     * Posts a logBootUp command with the product id, SDK version, platform and hashed user id. It
     * returns true only when the whole reply equals "SUCCESS_IS_YES", which also stores logged =
     * 1. A rejection reply sets rejected, which stops all later ad display and requests. Any other
     * reply or exception only clears the logging flag.
     */
    private boolean logOntoNetwork() {
    	boolean result = false;
    	SharedPreferences preferences = myMainActivity.getSharedPreferences(myMainActivity.getPackageName(), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putInt("GALRIRO_logging", 1);
    	editor.commit();
    	
    	// While another request holds the guard, no request is made and the result is false.
    	if(!conn_used) {
    		conn_used = true;
    		try {
        		URL url = new URL(myServerURL+"adTracking.php");
        		String postData = ("myCommand=" + URLEncoder.encode("logBootUp", "UTF-8"));
        		postData += "&"+("productID=" + URLEncoder.encode(myProductID, "UTF-8"));
        		postData += "&"+("versionNo=" + URLEncoder.encode(versionNo, "UTF-8"));
        		postData += "&"+("sdk_platform=" + URLEncoder.encode("android", "UTF-8"));
        		postData += "&"+("user_ID=" + URLEncoder.encode(myUserID, "UTF-8"));
        		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
       		
        		con.setConnectTimeout(4000);
        		con.setReadTimeout( 5000 );
        		con.setDoOutput(true);
        		con.setRequestMethod("POST");
        		// The body is URL-encoded ASCII, so its byte count equals its character count.
        		con.setFixedLengthStreamingMode( postData.getBytes().length );
        		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        		PrintWriter out = new PrintWriter(con.getOutputStream());
        		out.print(postData);
        		out.close();
        		String data="";
        		while(con.getInputStream().available()<=0){};
        		Scanner inStream = new Scanner(con.getInputStream());
        		// Lines are concatenated without separators, so the reply is compared as one
        		// string.
        		while (inStream.hasNextLine())
        			data+=(inStream.nextLine());
        		con.disconnect();
        		conn_used = false;
        		
        		//finishing up here
	    		if(data.compareTo("SUCCESS_IS_YES")==0) {
	    			editor.putInt("GALRIRO_logging", 0);
	    			editor.putInt("GALRIRO_logged", 1);
	    			editor.commit();
	    			isLogged=preferences.getInt("GALRIRO_logged", 0);
	    			if(is_debug) Log.d("AdSdk","logging successful");
	    			result = true;
	    		} else if(data.compareTo("SUCCESS_IS_PRODUCT_REJECTED")==0) {
	    			if(is_debug) Log.d("AdSdk", "product was rejected - will stop logging");
	    			rejected = true;
	    		} else {
	    			editor.putInt("GALRIRO_logging", 0);
	    			editor.commit();
	    		}
        	}
        	catch(MalformedURLException mue) {
        		conn_used = false;
    			editor.putInt("GALRIRO_logging", 0);
    			editor.commit();
        	}
        	catch(IOException ioe){
        		conn_used = false;
    			editor.putInt("GALRIRO_logging", 0);
    			editor.commit();
        	}
    		catch(Exception e) {
        		conn_used = false;
    			editor.putInt("GALRIRO_logging", 0);
    			editor.commit();
    		}
    	}
    	return result;
	}
    
    /**
     * Until init_done is set, it reposts itself every 100 ms; after that it starts a campaign
     * request unless one is already running.
     */
    static void prepareAd() {
    	if(!init_done) {
    		new Handler().postDelayed(new Runnable() {
			    public void run() {
                    prepareAd();
			    }
    		}, 100);
    	} else if(!ads_loading) {
	        if (activity==null) activity = new VisualTAPActivity();
	        ads = activity.new prepareAds2();
	        ads.execute();
    	}
	}
    
    /**
     * Takes one layout's HTML. The "null" marker and a running request are ignored. If the same
     * HTML is already loaded and shown, it only redisplays. Otherwise it builds a full-size
     * WebView, loads the HTML and hooks the touch handling.
     */
    private static void prepareAd2(String response)
	{
		if (!response.equalsIgnoreCase("null")  && !ads_loading) {
			if(ad_loaded_url.equalsIgnoreCase(response) && ad_shown && !ads_loading && ad_loaded) {
				new Handler().postDelayed(new Runnable() {
				    public void run() {
                        displayFullScreenAd();
				    }
				}, 1);
			} else {
				// The new view replaces the static reference; checkOrientation detaches the old
				// one before calling here.
				webView = new WebView(myMainActivity);
				ViewGroup.LayoutParams myParam = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				webView.setLayoutParams(myParam);
    			WebSettings settings=webView.getSettings();
    			settings.setLoadsImagesAutomatically(true);
    			settings.setAppCacheEnabled(true);
    			// Cached resources are used when present, and the network is used otherwise.
    			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    			String appCachePath=webView.getContext().getCacheDir().getAbsolutePath();
    			settings.setAppCachePath(appCachePath);
    			myWebViewClient = new MyWebViewClient();
				webView.setWebViewClient(myWebViewClient);
				webView.setHorizontalScrollBarEnabled(false);
				webView.setVerticalScrollBarEnabled(false);
				// Recorded before loading, so a repeat call with the same HTML takes the redisplay
				// path.
				ad_loaded_url = response;
				webView.loadDataWithBaseURL(null, response, "text/html", "utf-8", null);
				// The hit-test extra holds the URL of the touched link or image, and its marker
				// names tell the close button, the background and the ad itself apart.
				webView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
	                  WebView.HitTestResult result = ((WebView) v).getHitTestResult(); 

					  if (null != result && result.getExtra() != null) { 
						  // Closing detaches and drops the view and clears ad_shown, so the next
						  // display request prepares a fresh ad.
						  if(result.getExtra().indexOf("visualtap_close_button",0) >= 0) {
							  if(is_debug) Log.d("AdSdk", "close clicked");						  
							  try{
								  if(v!= null && v.getParent()!=null) ((ViewGroup)v.getParent()).removeView(v);
								  webView = null;
							  }
							  catch(Error e)
							  {
							  }
							  ad_shown = false;
							  new Handler().postDelayed(new Runnable() {
								    public void run() {
									  }
								},1);
					          // Each branch consumes only move events, which keeps the page from
					          // scrolling, while taps reach the WebView so links still work.
					          return (event.getAction() == MotionEvent.ACTION_MOVE);
						  } else if(result.getExtra().indexOf("visualtap_background",0) >= 0) {
							  if(is_debug) Log.d("AdSdk", "background touched!");
					          return (event.getAction() == MotionEvent.ACTION_MOVE);
						  }
						  if(is_debug) Log.d("AdSdk", "hit ad");
				          return (event.getAction() == MotionEvent.ACTION_MOVE);
					  }				
					  return (event.getAction() == MotionEvent.ACTION_MOVE);
					}

				});
			}
		}
	}
    
	/**
	 * Only the first line of the reply is read, and an empty reply returns false. On a mismatch
	 * the current URL becomes the fallback, and init retries against the returned one, which is
	 * confirmed when it names itself.
	 */
	private boolean readURL(InputStream input) { //returns true if the server confirms the current myServerURL; otherwise switches myServerURL to the returned one
    	BufferedReader in = null;
    	SharedPreferences preferences = myMainActivity.getSharedPreferences(myMainActivity.getPackageName(), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	try {
    		in = new BufferedReader( new InputStreamReader(input));
            String buf=in.readLine();
            if(buf!=null) {
        		if(myServerURL.compareTo(buf)==0) {
        			// The assignment keeps the same value, since the strings were just found
        			// equal.
        			myServerURL = buf;
        			urlFound = true;
        			editor.putString("GALRIRO_serverURL", myServerURL);
        			editor.putInt("GALRIRO_urlfound", 1);
        			editor.commit();
            		return true;
        		} else {
        			editor.putInt("GALRIRO_logging", 0);
        			editor.commit();
        			myFallbackURL = myServerURL;
        			myServerURL = buf;
            		return false;
        		}
            }
    	} catch (IOException iO) {
    		editor.putInt("GALRIRO_logging", 0);
			editor.commit();
    		return false;
    	} finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
        			editor.putInt("GALRIRO_logging", 0);
        			editor.commit();
        			return false;
                }
            }
        }
		return false;				
	}    
    
	/**
	 * Forwards configuration changes to the host activity.
	 */
	static public void setOnConfigurationChanged(Configuration newConfig) {
		if(myMainActivity != null) myMainActivity.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Nothing is shown once the product was rejected. Without a view it records that an ad is
	 * wanted and starts preparing one, and prepareAd2 calls display itself only when the same HTML
	 * was already loaded.
	 */
	static private void showFullscreenAd() { 
		if(!rejected) {
			if(webView==null) {
				ad_shown=true;
				prepareAd();
			} else {
	            myMainActivity.runOnUiThread(new Runnable() {
	                    public void run() {
	                    	try {
	    						while(webView.getParent()!=null) ((ViewGroup)webView.getParent()).removeView(webView);	                    		
	                    	} catch(Exception ex) {
	                    		
	                    	}
	    					ad_shown=true;
	    					// The view is attached only when no newer campaign is being fetched.
	    					if(!ads_loading) myMainActivity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	                    }
	            });
			}
		}
	}

    /**
     * Reports the install once per app install. If the stored flag is already 1, it returns true
     * without a request. Otherwise it posts trackInstall and stores the flag only when the reply
     * equals "SUCCESS_IS_YES". No timeouts are set here, and exceptions other than the two caught
     * propagate to VisualTAPInit2's handler.
     */
    private boolean trackInstall() {
    	boolean result = false;
    	SharedPreferences preferences = myMainActivity.getSharedPreferences(myMainActivity.getPackageName(), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putInt("GALRIRO_logging", 1);
    	editor.commit();
    	
    	isInstalled=preferences.getInt("GALRIRO_isInstalled", 0);
    	if (isInstalled==0) {
    		if(!conn_used) {
        		conn_used = true;
        		try {
            		// URLEncoder leaves letters, digits, dots and underscores unchanged, so
            		// encoding the endpoint name does not alter the URL.
            		URL url = new URL(myServerURL+URLEncoder.encode("adTracking.php", "UTF-8"));
            		String postData = ("myCommand=" + URLEncoder.encode("trackInstall", "UTF-8"));
            		postData += "&"+("userID=" + URLEncoder.encode(myUserID, "UTF-8"));
            		postData += "&"+("versionNo=" + URLEncoder.encode(versionNo, "UTF-8"));
            		postData += "&"+("appID=" + URLEncoder.encode(myProductID, "UTF-8"));
            		postData += "&"+("sdk_platform=" + URLEncoder.encode("android", "UTF-8"));
            		//built up the request
            		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
           		
            		con.setDoOutput(true);
            		con.setRequestMethod("POST");
            		con.setFixedLengthStreamingMode( postData.getBytes().length );
            		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            		//sending and waiting for feedback
            		PrintWriter out = new PrintWriter(con.getOutputStream());
            		out.print(postData);
            		out.close();	            		        		
            		String data="";
            		Scanner inStream = new Scanner(con.getInputStream());
            		while (inStream.hasNextLine())
            			data+=(inStream.nextLine());
            		conn_used = false;
            		con.disconnect();
            		//finishing up here
            		if(data.compareTo("SUCCESS_IS_YES")==0)
            		{	    						
            			editor.putInt("GALRIRO_isInstalled", 1);
            			editor.putInt("GALRIRO_logging", 0);
            			editor.commit();
            			isInstalled=preferences.getInt("GALRIRO_isInstalled", 0);
            			result = true;
            		}
            		else
            		{
            			editor.putInt("GALRIRO_logging", 0);
            			editor.commit();
            		}
            	}
            	catch(MalformedURLException mue) {
            		conn_used = false;
        			editor.putInt("GALRIRO_logging", 0);
        			editor.commit();
            	}
            	catch(IOException ioe){
            		conn_used = false;
        			editor.putInt("GALRIRO_logging", 0);
        			editor.commit();
            	}
        	}
    	} else {
			editor.putInt("GALRIRO_logging", 0);
			editor.commit();
			result = true;
    	}
    	
    	return result;
    }

	/**
	 * Background init task that returns "stop", "success" or "vt_init2"; the last means retry
	 * after init_wait_duration.
	 */
	class VisualTAPInit2 extends AsyncTask<String, Integer, String>
    {
	    @Override
	    protected String doInBackground(String... args) {
	    	init_wait_duration = 100;
	    	// The isLogging guard lets only one task do the work; a second task returns "stop"
	    	// while the first one continues.
	    	if(isLogging) return "stop";
	    	isLogging = true;
	    	String result = "vt_init2";	    	
	    	myProductID = args[0];

            try {
	            // This blocking call must run off the main thread, and any failure here takes the
	            // outer catch.
	            google_ad_id = AdvertisingIdClient.getAdvertisingIdInfo(myMainActivity).getId();
	            
	            try {
		        	if(init_done) {
		        		result = "success";
		        	} else if(conn_used) {
		        		result = "vt_init2";
		        	} else {		        		
			    		conn_used = true;
			        	myUserID = google_ad_id;
			        	MessageDigest md = MessageDigest.getInstance("SHA-512");
			        	 
			        	md.reset();
			        	md.update(myUserID.getBytes("utf8"));
			        	// The digest is read as a positive number, so leading zero bytes vanish
			        	// and the hex can be shorter than 128 characters.
			        	myUserID = new BigInteger(1, md.digest()).toString(16);
			    		SharedPreferences preferences = myMainActivity.getSharedPreferences(myMainActivity.getPackageName(), Context.MODE_PRIVATE);
			    		SharedPreferences.Editor editor = preferences.edit();
			    		editor.putString("GALRIRO_userID", myUserID);
			    		editor.putString("GALRIRO_android_id", "none");
			    		editor.putString("GALRIRO_gifa", google_ad_id);
			    		editor.putInt("GALRIRO_logging", 1);
			    		editor.putInt("GALRIRO_logged", 0);
			    		editor.putInt("GALRIRO_urlfound", 0);
			    		editor.commit();
			    		
		                // A plain GET that asks the server to name its base URL; getResponseCode
		                // below sends it.
		                URL url = new URL(myServerURL+"getServerURL.php");
		                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		                // The guard is released right after opening the connection so that
		                // trackInstall and logOntoNetwork, which check it, can run.
		                conn_used=false;
		                con.setConnectTimeout(4000);
		                con.setReadTimeout( 5000 );
		                if(con.getResponseCode()==200) {
		                	if(readURL(con.getInputStream())) {
		                		// Each step must return true for "success"; any false leaves the
		                		// result "vt_init2", and the whole sequence is retried.
		                		if(trackInstall()) {
			                        if(logOntoNetwork()) {
			                        	result = "success";
			                        	con.disconnect();
			                        } else {
			                        	con.disconnect();
			                        }	                			
		                		} else {
		                        	con.disconnect();
		                		}
		                	} else {
	                        	con.disconnect();
		                	}
		                } else {
                        	con.disconnect();
                        	// When the new URL does not answer 200, the previously used one is
                        	// restored, persisted as confirmed, and the install and boot-up steps
                        	// are run against it.
                        	if(myFallbackURL != null) {
		                    	myServerURL=myFallbackURL;
								urlFound = true;
								editor.putString("GALRIRO_serverURL", myServerURL);
								editor.putInt("GALRIRO_urlfound", 1);
								editor.commit();
								// "success" only when both the install report and the boot-up
								// return true.
								result = trackInstall() ? logOntoNetwork() ? "success" : "vt_init2" : "vt_init2";
                        	}
		                }
		        	}
	            } catch (Exception e) {
            		conn_used = false;
            		SharedPreferences.Editor editor = myMainActivity.getSharedPreferences(myMainActivity.getPackageName(), Context.MODE_PRIVATE).edit();
        			editor.putInt("GALRIRO_logging", 0);
        			editor.commit();
        			result = "vt_init2";
	            }
            } catch(Exception e) {
            	//advertising id could not be read: init ends here instead of retrying
            	isLogging = false;
            	result = "stop";
            }
	        return result;
	    }

	    @Override
	    protected void onProgressUpdate(Integer... values) {	    	
	    }
		
	    @Override
	    protected void onPostExecute(String result) {
	    	// isLogging stays true during the wait, so init calls made meanwhile are ignored, and
	    	// it is cleared just before the new task checks it.
	    	if(result.equalsIgnoreCase("vt_init2")) {
				new Handler().postDelayed(new Runnable() {
				    public void run() {
					    isLogging = false;
                        new VisualTAPInit2().execute(myProductID);
				    }
				}, init_wait_duration);
	    	} else if(result.equalsIgnoreCase("success")) {
	    		init_done = true;
	    		isLogging = false;
	    		// Ad preparation requested at init starts only after init succeeds.
	    		if(prepareAd) {
					new Handler().postDelayed(new Runnable() {
						public void run() { 
							VisualTAPActivity.prepareAd();
						} 
					},1);
	    		}
	    	} else if(result.equalsIgnoreCase("stop")) {

	    	}
	    }
    }

	/**
	 * Fetches a campaign. The background step returns "end" if a fetch is running, an empty string
	 * when the product is rejected or on any exception, and otherwise the server's reply.
	 */
	class prepareAds2 extends AsyncTask<Void, Integer, String>
	{
		@Override
	    protected String doInBackground(Void... unused)
	    {
			if(ads_loading) return "end";
			ads_loading = true;
			ad_loaded = false;
			// Returns while leaving ads_loading set, so prepareAd starts no further task
			// afterwards.
			if(rejected) return "";
            // Allows network calls under this thread's StrictMode policy.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            try {
        		URL url = new URL(myServerURL+URLEncoder.encode("returnHandler_android.php", "UTF-8"));
        		String postData = ("myCommand=" + URLEncoder.encode("getCampaign", "UTF-8"));
        		postData += "&"+("productID=" + URLEncoder.encode(myProductID, "UTF-8"));
        		postData += "&"+("productOS=" + URLEncoder.encode("android", "UTF-8"));
        		// Keeps digits and only the first dot: "8.1.0" becomes "8.10", and "13" stays
        		// "13".
        		String OSVersion=Build.VERSION.RELEASE.replaceAll("[^0-9.]", "");
            	StringBuilder sb = new StringBuilder();
            	boolean dotsuntilnow = false;
            	for(int i=0;i<OSVersion.length();i++)
            	{
            		if(OSVersion.charAt(i)=='.')
            		{
            			if(!dotsuntilnow) 
            			{
            				dotsuntilnow = true;
            				sb.append(OSVersion.charAt(i));
            			}
            		}
            		else
            			sb.append(OSVersion.charAt(i));
            	}
            	OSVersion = sb.toString();
        		postData += "&"+("OSVersion=" + URLEncoder.encode(OSVersion, "UTF-8"));
        		postData += "&"+("deviceType=" + URLEncoder.encode("android", "UTF-8"));
        		// Metrics are re-read on every request so the server gets the current orientation
        		// and size.
        		screenWidth = myMainActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        		screenHeight = myMainActivity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
        		isLandscape = screenWidth > screenHeight;
        		aspectRatio = Math.round((screenWidth*100)/screenHeight) * 0.01f;
        		
        		String abandoned_camp_ids = "";
        		if(abandoned_campaign_metas != null) {
	        		for(int i = 0; i < abandoned_campaign_metas.size();i++) {
	        			abandoned_campaign_meta tmp_camp = abandoned_campaign_metas.get(i);
	        			
	        			if(is_debug) Log.d("AdSdk","camp " +tmp_camp.get_camp_id()+" expired: "+tmp_camp.isExpired());
	        			if(tmp_camp.isExpired()) {
	        				abandoned_campaign_metas.remove(i);
	        				// Stepping the index back after a removal keeps the next element from
	        				// being skipped.
	        				i--;
	        			} else {
		     				// Ids are joined with underscores, for example 12 and 34 give "12_34";
		     				// the field is omitted when nothing remains.
		     				if(abandoned_camp_ids.length() <= 0) {
		    					abandoned_camp_ids += tmp_camp.get_camp_id();
		    				} else {
		    					abandoned_camp_ids += "_"+tmp_camp.get_camp_id();
		    				}
	        			}
	        		}
        		}
        		postData += "&"+("screenresX=" + URLEncoder.encode(Integer.toString(screenWidth), "UTF-8"));
        		postData += "&"+("screenresY=" + URLEncoder.encode(Integer.toString(screenHeight), "UTF-8"));
        		postData += "&"+("aspectRatio=" +	URLEncoder.encode(Float.toString(aspectRatio), "UTF-8"));
        		postData += "&"+("userID=" + URLEncoder.encode(myUserID, "UTF-8"));
        		if(abandoned_camp_ids.length() > 0) {
        			postData += "&"+("abandoned_campaigns=" + URLEncoder.encode(abandoned_camp_ids, "UTF-8"));
        		}
        		
        		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        		
        		con.setConnectTimeout(4000);
        		con.setReadTimeout( 5000 );
        		con.setDoOutput(true);
        		con.setRequestMethod("POST");
        		con.setFixedLengthStreamingMode( postData.getBytes().length );
        		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        		PrintWriter out = new PrintWriter(con.getOutputStream());
        		out.print(postData);
        		out.close();
        		
        		String data="";
        		while(con.getInputStream().available()<=0){};
        		Scanner inStream = new Scanner(con.getInputStream());
        		while (inStream.hasNextLine())
        			data+=(inStream.nextLine());
        		
        		// ads_loading stays set on success; onPostExecute clears it just before building
        		// the view.
        		con.disconnect();
            	return data;            		
        	}
        	catch(Exception e) {
        		ads_loading = false;
        		return "";
        	}
	    }

	    /**
	     * An empty result retries through prepareAd after 100 ms, while "end" and "opt_out" change
	     * nothing. A reply containing "SUCCESS_IS_YES" is split and filled in, and any other reply
	     * is logged and ends the fetch.
	     */
	    protected void onPostExecute(String result) {
	    	if(result.length()>0) {
		    	if(result.equalsIgnoreCase("end") || result.equalsIgnoreCase("opt_out")) {
		    		
		    	} else if(result.indexOf("SUCCESS_IS_YES") >= 0) {
		    		myResponse = result;
		    		// Landscape is the text after "LANDSCAPE_" (10 characters) up to "PORTRAIT_",
		    		// and portrait is everything after "PORTRAIT_" (9 characters). If a marker is
		    		// missing, indexOf gives -1 and substring throws.
		    		native_ad_response_landscape = myResponse.substring(myResponse.indexOf("LANDSCAPE_")+10,myResponse.indexOf("PORTRAIT_"));
		    		native_ad_response_portrait = myResponse.substring(myResponse.indexOf("PORTRAIT_")+9,myResponse.length());
		    		
		    		// The HTML is split into "_AND_"-separated segments and rebuilt segment by
		    		// segment; a segment matching several rules below is appended once per match.
		    		String[] tmp = native_ad_response_landscape.split("_AND_");
		    		native_ad_response_landscape = "";
		    		my_campaign_duration = 0;
		    		my_campaign_id = "-1";
		    		
		    		for(int i = 0; i<tmp.length;i++) {
		    			boolean handled = false;
		    			if(tmp[i].indexOf("{vt_android_id}") != -1) {
		    				// The 15-character placeholder is replaced by the secure Android ID,
		    				// and the segment is re-prefixed with "_AND_".
		    				native_ad_response_landscape+="_AND_"+tmp[i].substring(0,tmp[i].indexOf("{vt_android_id}"))+Settings.Secure.getString(myMainActivity.getContentResolver(), Settings.Secure.ANDROID_ID)+tmp[i].substring(tmp[i].indexOf("{vt_android_id}")+15,tmp[i].length());
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_campaign_id}") != -1 && tmp[i].indexOf("{vt_end_campaign_id}") != -1 && tmp[i].indexOf("_IS_")!=-1) {
		    				// For "{vt_campaign_id}_IS_42{vt_end_campaign_id}<div>", the id
		    				// becomes "42" and only "<div>" is appended, with no "_AND_"
		    				// separator.
		    				native_ad_response_landscape+=tmp[i].substring(tmp[i].indexOf("{vt_end_campaign_id}")+20,tmp[i].length());
		    				my_campaign_id = tmp[i].substring(tmp[i].indexOf("_IS_")+4,tmp[i].indexOf("{vt_end_campaign_id}"));
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_campaign_duration}") != -1 && tmp[i].indexOf("{vt_end_campaign_duration}") != -1 && tmp[i].indexOf("_IS_")!=-1) {
		    				native_ad_response_landscape+=tmp[i].substring(tmp[i].indexOf("{vt_end_campaign_duration}")+26,tmp[i].length());
		    				// A non-numeric duration makes parseInt throw NumberFormatException.
		    				my_campaign_duration = Integer.parseInt(tmp[i].substring(tmp[i].indexOf("_IS_")+4,tmp[i].indexOf("{vt_end_campaign_duration}")));
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_campaign_type}") != -1 && tmp[i].indexOf("{vt_end_campaign_type}") != -1 && tmp[i].indexOf("_IS_")!=-1) {
		    				native_ad_response_landscape+=tmp[i].substring(tmp[i].indexOf("{vt_end_campaign_type}")+22,tmp[i].length());
		    				my_campaign_type =tmp[i].substring(tmp[i].indexOf("_IS_")+4,tmp[i].indexOf("{vt_end_campaign_type}"));
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_campaign_rule}") != -1 && tmp[i].indexOf("{vt_end_campaign_rule}") != -1 && tmp[i].indexOf("_IS_")!=-1) {
		    				native_ad_response_landscape+=tmp[i].substring(tmp[i].indexOf("{vt_end_campaign_rule}")+22,tmp[i].length());
		    				my_campaign_rule =tmp[i].substring(tmp[i].indexOf("_IS_")+4,tmp[i].indexOf("{vt_end_campaign_rule}"));
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_user_id}") != -1) {
		    				// Inserts the hashed user id, not the raw advertising ID.
		    				native_ad_response_landscape+="_AND_"+tmp[i].substring(0,tmp[i].indexOf("{vt_user_id}"))+myUserID+tmp[i].substring(tmp[i].indexOf("{vt_user_id}")+12,tmp[i].length());
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_product_id_self}") != -1) {
		    				native_ad_response_landscape+="_AND_"+tmp[i].substring(0,tmp[i].indexOf("{vt_product_id_self}"))+myProductID+tmp[i].substring(tmp[i].indexOf("{vt_product_id_self}")+20,tmp[i].length());
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_os_type}") != -1) {
		    				native_ad_response_landscape+="_AND_"+tmp[i].substring(0,tmp[i].indexOf("{vt_os_type}"))+"android"+tmp[i].substring(tmp[i].indexOf("{vt_os_type}")+12,tmp[i].length());
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_ifa}") != -1) {
		    				// The placeholder and everything before it in the segment are dropped,
		    				// and no value is inserted.
		    				native_ad_response_landscape+=tmp[i].substring(tmp[i].indexOf("{vt_ifa}")+8,tmp[i].length());
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_mac}") != -1) {
		    				native_ad_response_landscape+=tmp[i].substring(tmp[i].indexOf("{vt_mac}")+8,tmp[i].length());
		    				handled = true;		    				
		    			}
		    			if(!handled) {
		    				// Unmatched segments are rejoined with "_AND_", except the first, so
		    				// markup without placeholders comes back unchanged.
		    				if(native_ad_response_landscape.length()>0) {
			    				native_ad_response_landscape+="_AND_"+tmp[i];
		    				} else {
		    					native_ad_response_landscape+=tmp[i];
		    				}
		    			}
		    		}
		    		// The same substitutions are applied to the portrait HTML, but the campaign
		    		// values are not stored again.
		    		tmp = native_ad_response_portrait.split("_AND_");
		    		native_ad_response_portrait = "";
		    		
		    		for(int i = 0; i<tmp.length;i++) {
		    			boolean handled = false;
		    			if(tmp[i].indexOf("{vt_android_id}") != -1) {
		    				native_ad_response_portrait+="_AND_"+tmp[i].substring(0,tmp[i].indexOf("{vt_android_id}"))+Settings.Secure.getString(myMainActivity.getContentResolver(), Settings.Secure.ANDROID_ID)+tmp[i].substring(tmp[i].indexOf("{vt_android_id}")+15,tmp[i].length());
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_campaign_id}") != -1 && tmp[i].indexOf("{vt_end_campaign_id}") != -1&& tmp[i].indexOf("_IS_")!=-1) {
		    				native_ad_response_portrait+=tmp[i].substring(tmp[i].indexOf("{vt_end_campaign_id}")+20,tmp[i].length());
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_campaign_duration}") != -1 && tmp[i].indexOf("{vt_end_campaign_duration}") != -1&& tmp[i].indexOf("_IS_")!=-1) {
		    				native_ad_response_portrait+=tmp[i].substring(tmp[i].indexOf("{vt_end_campaign_duration}")+26,tmp[i].length());
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_campaign_type}") != -1 && tmp[i].indexOf("{vt_end_campaign_type}") != -1&& tmp[i].indexOf("_IS_")!=-1) {
		    				native_ad_response_portrait+=tmp[i].substring(tmp[i].indexOf("{vt_end_campaign_type}")+22,tmp[i].length());
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_campaign_rule}") != -1 && tmp[i].indexOf("{vt_end_campaign_rule}") != -1&& tmp[i].indexOf("_IS_")!=-1) {
		    				native_ad_response_portrait+=tmp[i].substring(tmp[i].indexOf("{vt_end_campaign_rule}")+22,tmp[i].length());
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_user_id}") != -1) {
		    				native_ad_response_portrait+="_AND_"+tmp[i].substring(0,tmp[i].indexOf("{vt_user_id}"))+myUserID+tmp[i].substring(tmp[i].indexOf("{vt_user_id}")+12,tmp[i].length());
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_product_id_self}") != -1) {
		    				native_ad_response_portrait+="_AND_"+tmp[i].substring(0,tmp[i].indexOf("{vt_product_id_self}"))+myProductID+tmp[i].substring(tmp[i].indexOf("{vt_product_id_self}")+20,tmp[i].length());
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_os_type}") != -1) {
		    				native_ad_response_portrait+="_AND_"+tmp[i].substring(0,tmp[i].indexOf("{vt_os_type}"))+"android"+tmp[i].substring(tmp[i].indexOf("{vt_os_type}")+12,tmp[i].length());
		    				handled = true;		    				
		    			}
		    			if(tmp[i].indexOf("{vt_ifa}") != -1) {
		    				native_ad_response_portrait+=tmp[i].substring(tmp[i].indexOf("{vt_ifa}")+8,tmp[i].length());		    				
		    				handled = true;
		    			}
		    			if(tmp[i].indexOf("{vt_mac}") != -1) {
		    				native_ad_response_portrait+=tmp[i].substring(tmp[i].indexOf("{vt_mac}")+8,tmp[i].length());		    				
		    				handled = true;		    				
		    			}
		    			if(!handled) {
		    				if(native_ad_response_portrait.length()>0) {
		    					native_ad_response_portrait+="_AND_"+tmp[i];
		    				} else {
		    					native_ad_response_portrait += tmp[i];
		    				}
		    			}
		    		}
		    		// Posted so the view is built after this callback; ads_loading is cleared
		    		// first because prepareAd2 ignores calls while it is set.
		    		new Handler().postDelayed(new Runnable() {
					    public void run() {
					    	ads_loading = false;
					    	if(isLandscape) {
					    		prepareAd2(native_ad_response_landscape);
					    	} else {
					    		prepareAd2(native_ad_response_portrait);
					    	}
		    			}	
					}, 1);
		    	} else {
		    		ads_loading = false;
		    		if(is_debug) Log.d("AdSdk","AdSdk: Ads could not be prepared due to this response from server: "+result);
		    	}
   			} else {
   				// An empty result, whether from a failure or a rejection, is retried through
   				// prepareAd after 100 ms.
   				new Handler().postDelayed(new Runnable() {public void run() {VisualTAPActivity.prepareAd();} },100);
	    	}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
 public void onConfigurationChanged(Configuration newConfig)
 {
        super.onConfigurationChanged(newConfig);
 }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The ad view's page state goes into the same bundle, so a recreated activity can restore
        // it below.
        if(webView != null) webView.saveState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if(webView != null) webView.restoreState(savedInstanceState);
	}
}
