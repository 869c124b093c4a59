/*
 * Reports one ad event to a counting server in the background: the constructor keeps the device id
 * as a query fragment, send assembles the GET URL and starts the thread, and run performs the
 * request.
 */
package a.b.c;

import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class HttpSendThread extends Thread {
	private String _SendString;
	private String _Imei;
	private final String _Preffix = "http://sdk.api.counter.example/count/do?type=";
	private final String _Suffix = "&from=publisher&adsid=";
	
	public HttpSendThread(String imei) {
		
		_Imei = "&mac=" + imei;
	}
	
	public void send(String type, int ad_id) {
		
		_SendString = _Preffix + type + _Imei + _Suffix + ad_id;
		// Thread.start works only once, so each instance sends a single event; a second send
		// throws IllegalThreadStateException.
		start();
	}
	
	public void run(){
		try {
			Log.i("httpsend", "has send:" + _SendString);
			HttpClient httpclient = new DefaultHttpClient(); 
			HttpGet httpget = new HttpGet(_SendString); 
			httpclient.execute(httpget); 
			httpclient.getConnectionManager().shutdown();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
