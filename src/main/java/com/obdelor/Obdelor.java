/*
 * Hosts the game's mobile site in a WebView and handles signing in before it is shown. onCreate
 * either reloads the page kept across a configuration change or, on a worker thread, checks the
 * saved credentials with ObdelorClient.login. On success it opens the game page; otherwise it
 * swaps in a login form whose button saves the entered credentials and starts a fresh instance.
 * The static logged_in flag is shared by all instances in the process, so that fresh instance
 * skips a second network check. ObdelorWebClient keeps navigation inside the view and resets
 * everything on logout, and the options menu loads fixed pages into the same view.
 */
package com.obdelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

public class Obdelor extends Activity {
    /**
     * This activity reads ObdelorClient.PREFS_NAME instead of this constant; both hold
     * "Preferences", so they name the same preference store.
     */
    public static final String PREFS_NAME = "Preferences";
    
    /** Base address of the game server */
    private static final String OBDELOR_URL = "http://m.rpg-host.example/";
    
    /** webview */
    WebView webview;
    
    /** Self reference */
    private Activity activity = this;
    
    /** Register button listener */
    private View.OnClickListener mRegisterListener = new View.OnClickListener() {
    		public void onClick(View v) {
    			// An implicit intent built from an action string, so the target is found through
    			// the manifest's intent filters rather than a class reference.
    			startActivity(new Intent("com.obdelor.RegisterActivity"));
    		}
    };
    
    /** Login button listener */
    private View.OnClickListener mLoginListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The credentials are committed before the network call because the worker thread
			// reads them back from preferences, and the next Obdelor instance reads them again to
			// build the game page address.
			final SharedPreferences settings = getSharedPreferences(ObdelorClient.PREFS_NAME, MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putString("username", ((EditText)findViewById(R.id.username)).getText().toString());
		    editor.putString("password", ((EditText)findViewById(R.id.password)).getText().toString());
		    editor.commit();
		    // The progress dialog is indeterminate and is dismissed on both the success and
		    // failure branches below.
		    final ProgressDialog dialog = ProgressDialog.show(Obdelor.this, "", "Logging In...", true);
	    	
	    	// The login waits on the network, so it runs off the UI thread
	    	new Thread() {
	    		public void run() {
	    			final boolean ok = ObdelorClient.login(settings.getString("username", ""), settings.getString("password", ""));
	    			// Dialogs and activity starts must happen on the UI thread, so only the
	    			// boolean result crosses back from the worker.
	    			runOnUiThread(new Runnable() {
	    				public void run() {
					    	if(ok) {
					    		dialog.dismiss();
					    		// Setting the static flag before relaunching lets the new
					    		// instance's onCreate skip the server check and load the game page
					    		// at once; finish drops the login screen from the back stack.
					    		logged_in = true;
					    		startActivity(new Intent("com.obdelor.Obdelor"));
							    finish();
					    	} else {
					    		dialog.dismiss();
								AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
								alertDialog.setTitle("Login Failed");
								alertDialog.setMessage("Double check your login information to make sure everything is correct.");
								// The button only closes the alert, leaving the form filled in for
								// another attempt.
								alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										return;
									}
								}); 
								alertDialog.show();
							}
	    				}
	    			});
	    		}
	    	}.start();
		}
    };
    
    /** Logged in flag so we don't have to constantly login */
    private static boolean logged_in = false;
    
    /**
     * Keeps every followed link inside this WebView and treats the logout address as a full
     * sign-out.
     */
    private class ObdelorWebClient extends WebViewClient {
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// Loading the address here and returning true means links never leave the app for
    		// another browser.
    		view.loadUrl(url);
    		Log.v("test", "loading: " + url);
    		// On logout all saved preferences, username and password included, are cleared and the
    		// flag is reset, then the activity restarts with its own intent so the new instance
    		// runs the login check with empty credentials.
    		if(url.contains("login.php?act=logout")) {
    			SharedPreferences settings = getSharedPreferences(ObdelorClient.PREFS_NAME, MODE_PRIVATE);
    		    SharedPreferences.Editor editor = settings.edit();
    		    editor.clear();
    		    editor.commit();
    			logged_in = false;
    			Intent intent = activity.getIntent();
    			startActivity(intent);
    			finish();
    		}
    		return true;
    	}
    	
    }
    
    /**
     * Copies each page title into the activity's title bar.
     */
    private class ObdelorChromeClient extends WebChromeClient {
    	@Override
    	public void onReceivedTitle(WebView view, String title) {
    		activity.setTitle(title);
    	}
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        webview = (WebView)findViewById(R.id.webview);
        
        webview.setWebViewClient(new ObdelorWebClient());
        webview.setWebChromeClient(new ObdelorChromeClient());
        
        final SharedPreferences settings = getSharedPreferences(ObdelorClient.PREFS_NAME, MODE_PRIVATE);
        // Non-null only when onRetainNonConfigurationInstance returned an address during a
        // configuration change such as rotation, so the current page reloads without another
        // login.
        String url = (String)getLastNonConfigurationInstance();
        if(url != null) { // We have a url to load
        	webview.loadUrl(url);
        } else { // Attempt to authenticate user
        	// The login waits on the network, so it runs off the UI thread
        	new Thread() {
        		public void run() {
        			// The || short-circuits: when the static flag is already true, no network
        			// request is made.
        			final boolean ok = logged_in || ObdelorClient.login(settings.getString("username", ""), settings.getString("password", ""));
        			runOnUiThread(new Runnable() {
        				public void run() {
				        	if(ok) {
				                // The credentials and key go in the query string, each encoded by
				                // Uri.encode; for example a password "a b" is sent as "a%20b".
				                String loadstring = OBDELOR_URL + "iphone.php" +
				                	"?username=" + Uri.encode(settings.getString("username", "")) +
				                	"&password=" + Uri.encode(settings.getString("password", "")) +
				                	"&secret=" + "YOUR_SECRET";
				                webview.loadUrl(loadstring);
				            } else {
				            	// On failure the whole content view is replaced by the login form,
				            	// and its two buttons are wired to the listeners above.
				            	setContentView(R.layout.obdelor);

				            	Button lb = (Button)findViewById(R.id.login);
				            	lb.setOnClickListener(mLoginListener);
				            	Button rb = (Button)findViewById(R.id.register);
				            	rb.setOnClickListener(mRegisterListener);
				            }
        				}
        			});
        		}
        	}.start();
        }
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Returns null if no page has loaded yet, in which case the next onCreate takes the login
    	// path again.
    	return webview.getUrl();
    }
    
    /** Menu */
	private static final int MENU_SHOP			= 0;
	/**
	 * Ids are distinct values from 0 to 16 and are matched in onOptionsItemSelected; MENU_MORE
	 * only identifies the submenu.
	 */
	private static final int MENU_ITEMS 		= 1;
	private static final int MENU_BOUNTIES		= 2;
	private static final int MENU_CLANS			= 3;
	private static final int MENU_TREASURE		= 4;
	private static final int MENU_EXIT			= 5;
	private static final int MENU_ATTACK		= 6;
	private static final int MENU_QUESTS		= 7;
	private static final int MENU_BANK			= 8;
	private static final int MENU_TOWN			= 9;
	private static final int MENU_PLAYERS		= 10; 
	private static final int MENU_INVITE		= 11;
	private static final int MENU_MESSAGES		= 12;
	private static final int MENU_NEWS			= 13;
	private static final int MENU_PREMIUM		= 14;
	private static final int MENU_ROYAL			= 15;
	private static final int MENU_MORE			= 16;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Five items go on the main menu; the remaining pages and Exit sit under the More submenu.
		menu.add(0, MENU_ATTACK, 0, "Attack")
			.setIcon(R.drawable.attack);
		menu.add(0, MENU_QUESTS, 0, "Quests")
			.setIcon(R.drawable.quest);
		menu.add(0, MENU_SHOP, 0, "Shop")
			.setIcon(R.drawable.shop);
		menu.add(0, MENU_ITEMS, 0, "Items")
			.setIcon(R.drawable.items);
		menu.add(0, MENU_BOUNTIES, 0, "Bounties")
			.setIcon(R.drawable.bounties);
		
		SubMenu more = menu.addSubMenu(0, MENU_MORE, 0, "More")
			.setIcon(R.drawable.more);
		more.add(0, MENU_CLANS, 0, "Clans")
			.setIcon(R.drawable.clans);
		more.add(0, MENU_TREASURE, 0, "Search for Treasure")
			.setIcon(R.drawable.treasure);
		// These submenu entries are added without icons.
		more.add(0, MENU_BANK, 0, "Bank");
		more.add(0, MENU_TOWN, 0, "Town");
		more.add(0, MENU_PLAYERS, 0, "Players");
		more.add(0, MENU_INVITE, 0, "Invite");
		more.add(0, MENU_MESSAGES, 0, "Messages");
		more.add(0, MENU_NEWS, 0, "News");
		more.add(0, MENU_PREMIUM, 0, "Premium Access");
		more.add(0, MENU_ROYAL, 0, "Royal Credits");
		
		more.add(0, MENU_EXIT, 0, "Exit")
			.setIcon(R.drawable.exit);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		// Exit is handled before the switch; its id matches no case, so after finish the method
		// returns false.
		if(item.getItemId() == MENU_EXIT) {
			finish();
		}
		
		// Each case loads a page path relative to OBDELOR_URL into the existing WebView.
		switch(item.getItemId()) {
			case MENU_SHOP:
				webview.loadUrl(OBDELOR_URL + "shops.php");
				break;
			case MENU_ITEMS:
				webview.loadUrl(OBDELOR_URL + "items.php");
				break;
			case MENU_CLANS:
				webview.loadUrl(OBDELOR_URL + "clans/");
				break;
			case MENU_BOUNTIES:
				webview.loadUrl(OBDELOR_URL + "bounty.php");
				break;
			case MENU_TREASURE:
				webview.loadUrl(OBDELOR_URL + "treasure.php?sub=1");
				break;
			case MENU_ATTACK:
				webview.loadUrl(OBDELOR_URL + "attack.php");
				break;
			case MENU_QUESTS:
				webview.loadUrl(OBDELOR_URL + "quests");
				break;
			case MENU_BANK:
				webview.loadUrl(OBDELOR_URL + "bank.php");
				break;
			case MENU_TOWN:
				webview.loadUrl(OBDELOR_URL + "town.php");
				break;
			case MENU_PLAYERS:
				webview.loadUrl(OBDELOR_URL + "memberlist.php");
				break;
			case MENU_INVITE:
				webview.loadUrl(OBDELOR_URL + "invite.php");
				break;
			case MENU_MESSAGES:
				webview.loadUrl(OBDELOR_URL + "messages.php");
				break;
			case MENU_NEWS:
				webview.loadUrl(OBDELOR_URL + "events.php");
				break;
			case MENU_PREMIUM:
				webview.loadUrl(OBDELOR_URL + "premium.php");
				break;
			case MENU_ROYAL:
				webview.loadUrl(OBDELOR_URL + "credits.php");
				break;
			// MENU_MORE also lands here; returning false leaves the framework to do its normal
			// handling, which for a submenu item is opening the submenu.
			default:
				result = false;
		}
		
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history first; only when there is none does the default
		// handling finish the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
