/*
 * Checks a username and password against the game server with a blocking HTTP GET and reports the
 * outcome as a boolean. login builds the query string, sends it, passes the response body to
 * convertStreamToString and then searches it for a marker phrase. Both methods are static and do
 * their I/O on the calling thread, so Obdelor calls login only from worker threads.
 */
package com.obdelor;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ObdelorClient extends Activity {
	public static final String PREFS_NAME = "Preferences";
	
	/** Base address of the game server */
	private static final String OBDELOR_URL = "http://m.rpg-host.example/";
	
    /**
     * Returns true only when the response body contains "Logged In"; any exception, including a
     * network failure or a missing entity, is logged and yields false.
     */
    public static boolean login(String username, String password) {
    	String url = OBDELOR_URL + "iphone.php" + 
    		"?username=" + Uri.encode(username) +
    		"&password=" + Uri.encode(password) +
    		"&secret=" + "YOUR_SECRET";
    	
    	// The full url carries the credentials, so only the endpoint is logged
    	Log.v("TAG", "url: " + OBDELOR_URL + "iphone.php");
    	
    	// A new client is created on every call, so no connection or cookie state is shared
    	// between logins.
    	HttpClient client = new DefaultHttpClient();
    	HttpGet get = new HttpGet(url);
    	
    	boolean logged_in = false;
    	try {
    		HttpResponse response = client.execute(get);
    		
    		String result = convertStreamToString(response.getEntity().getContent());
    		
    		Log.v("TAG", "Response: " + result);
    		
    		if(result.contains("Logged In")) {
    			logged_in = true;
    		}
    		
    	} catch(Exception e) {
    		Log.e("TEST", "Exception: " + e.toString());
    	}
    	
    	return logged_in;
    }
    
    /**
     * Reads the stream as UTF-8 lines and appends a newline after each, so "a\r\nb" yields
     * "a\nb\n"; a null stream gives "". The stream is closed in the finally block even when
     * reading throws, and the IOException still propagates to the caller.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                is.close();
            }
            return sb.toString();
        } else {        
            return "";
        }
    }

}
