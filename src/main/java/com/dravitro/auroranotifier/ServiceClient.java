/*
 * Sends a "request" string, plus the jsonRequest field when it is set, to the service.php endpoint
 * of serviceHost over HTTPS, and returns the response text. send blocks the calling thread and
 * records the outcome in failed. requestAsyncInternal repeats the same request on a new thread and
 * delivers the result through a Handler bound to the caller's thread. Both are form-encoded POST
 * by default, or GET with the message in the query string.
 */
package com.dravitro.auroranotifier;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ServiceClient {

	public interface ResponseCallback {
		void onResult(boolean success, String data);
	}
	private AuroraApplication application;
	/**
	 * Set by send only: true after any exception, false after a full response; the async path
	 * leaves it unchanged.
	 */
	public boolean failed;
	final String domain="vendor.example";
	final int port=12345;

	String serviceHost="api.vendor.example";
	String jsonRequest=null;

	public ServiceClient(AuroraApplication app) {
		application=app;
		failed=false;
	}

	public ServiceClient(AuroraApplication app, String host) {
		application=app;
		failed=false;
		serviceHost=host;
	}

	public String request(String req) {
		return send(req,false);
	}

	public void requestAsync(String req, final ResponseCallback callback) {
		requestAsyncInternal(req, callback, false);
	}

	/**
	 * Any exception, including a non-2xx status raised by getInputStream, makes this return null
	 * instead of throwing. Redirects are not followed. The connect timeout is 15 s and the read
	 * timeout 30 s.
	 */
	public String send(String req, boolean forceGet) {
		if (jsonRequest!=null && forceGet==true) forceGet=false; // requests carrying jsonRequest always use POST
		try {

 			// Both parameters are URL-encoded in UTF-8, so the same string works as a POST body or
 			// a query string.
 			String message="request="+URLEncoder.encode(req, "UTF-8");
 			if (jsonRequest!=null) {
 				message+="&json_req="+URLEncoder.encode(jsonRequest, "UTF-8");
 			}

 			URL url;
 			if (forceGet)
 				url=new URL("https://"+serviceHost+"/service.php?"+message);
 			else
 				url = new URL("https://"+serviceHost+"/service.php");

 			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
 			connection.setConnectTimeout(15000);
 			connection.setReadTimeout(30*1000);
 			if (!forceGet) connection.setDoOutput(true);
 			connection.setInstanceFollowRedirects(false);
 			if (forceGet) connection.setRequestMethod("GET");
 			else connection.setRequestMethod("POST");
 			connection.setRequestProperty("User-Agent", "AuroraNotifier(https)");
 			if (!forceGet) connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
 			connection.setRequestProperty("charset", "utf-8");
 			connection.setRequestProperty("Connection", "close");
 			byte[] messageBytes=message.getBytes("UTF-8");
 			// Content-Length is the UTF-8 byte count, which differs from the character count for
 			// non-ASCII text.
 			if (!forceGet) connection.setRequestProperty( "Content-Length", Integer.toString( messageBytes.length ));

 			connection.setUseCaches(false);

 			OutputStream os = null;
 			if (!forceGet) {
 				os = connection.getOutputStream();
 				os.write(messageBytes);
 			}
 			InputStream in=connection.getInputStream();

 	         StringBuilder response = new StringBuilder();
 	         Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
 	         int c;
 	         // The response is read one character at a time until end of stream and returned
 	         // whole.
 	         while(true) {
 	        	 c=reader.read();
 	        	 if (c<0) break;
 	        	 response.append((char)c);
 	         }

 	         if (os!=null) os.close();
 	         in.close();
 	         connection.disconnect();

			failed=false;
			return response.toString();
		} catch (Exception e) {
			failed=true;
		}
 		return null;
	}



	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one, usually the main thread; the callback then runs there. Success posts
	 * onResult(true, body); any exception posts onResult(false, ""). A null callback is allowed
	 * and simply not called.
	 */
	public void requestAsyncInternal(final String req, final ResponseCallback callback, boolean forceGet) {

		if (jsonRequest!=null && forceGet==true) forceGet=false; // requests carrying jsonRequest always use POST

		final boolean get=forceGet;
		final Handler handler=new Handler();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {

		 			String message="request="+URLEncoder.encode(req, "UTF-8");
		 			if (jsonRequest!=null) {
		 				message+="&json_req="+URLEncoder.encode(jsonRequest, "UTF-8");
		 			}
		 			URL url;
		 			if (get)
		 				url=new URL("https://"+serviceHost+"/service.php?"+message);
		 			else
		 				url = new URL("https://"+serviceHost+"/service.php");
		 			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		 			connection.setConnectTimeout(15000);
		 			connection.setReadTimeout(30*1000);
		 			if (!get) connection.setDoOutput(true);
		 			connection.setInstanceFollowRedirects(false);
		 			if (get) connection.setRequestMethod("GET");
		 			else connection.setRequestMethod("POST");
		 			connection.setRequestProperty("User-Agent", "AuroraNotifier(https)");
		 			if (!get) connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		 			connection.setRequestProperty("charset", "utf-8");
		 			connection.setRequestProperty("Connection", "close");
		 			byte[] messageBytes=message.getBytes("UTF-8");
		 			if (!get) connection.setRequestProperty( "Content-Length", Integer.toString( messageBytes.length ));

		 			connection.setUseCaches(false);
		 			OutputStream os = null;
		 			if (!get) {
		 				os = connection.getOutputStream();
		 				os.write(messageBytes);
		 			}

		 			InputStream in=connection.getInputStream();

		 	         final StringBuilder response = new StringBuilder();
		 	         Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		 	         int c;
		 	         while(true) {
		 	        	 c=reader.read();
		 	        	 if (c<0) break;
		 	        	 response.append((char)c);
		 	         }
		 	         if (os!=null) os.close();
		 	         in.close();
		 	         connection.disconnect();

					handler.post(new Runnable() {
					        public void run() {
					            if (callback!=null) callback.onResult(true, response.toString());
					        }
					    }
					);
					// Returning here stops the failure post below from also running after a
					// success.
					return;
				} catch (Exception e) {
				}
				handler.post(new Runnable() {
				        public void run() {
				            if (callback!=null) callback.onResult(false, "");
				        }
				    });
			}

		});
		thread.start();
	}

}
