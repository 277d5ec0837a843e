/*
 * Runs an HTTP request off the UI thread and hands the response body and session cookie to
 * callbacks that subclasses override. post() queues an AsyncPost on a main-looper Handler. The
 * task's doInBackground opens the connection, sends the optional cookie and body, then reads the
 * reply and the first Set-Cookie header. onPostExecute then passes a two-element array to
 * onCompleted. onCompleted and onCancelled do nothing unless overridden.
 */
package com.cyledex.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class AsyncConnection {

	/**
	 * Bound to the main looper, so the task is created and executed on the UI thread even when
	 * post() is called from another thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	// ------------------------------------------------
	// post 
	// ------------------------------------------------ 	
	public void post(final String uri, final String data, final String cookie) {
		handler.post(new Runnable() {
			public void run() {
				// Argument order matters: doInBackground reads uri, data and cookie from positions
				// 0, 1 and 2.
				new AsyncPost().execute(uri, data, cookie);
			}
		});
	}
	// ------------------------------------------------
	// onCompleted
	// ------------------------------------------------ 	
	public void onCompleted(String[] dataResponse) {
	}
	// ------------------------------------------------
	// onCancelled
	// ------------------------------------------------ 	
	public void onCancelled() {
	}
	// ------------------------------------------------
	// setUserData
	// ------------------------------------------------ 	 
	public void setUserData(String tag) {}
  
	// ------------------------------------------------
	// private class AsyncPost
	// ------------------------------------------------ 	                
	private class AsyncPost extends AsyncTask< String, Void, String[] > {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(String... strData) {
                        // Slot 0 is the body and slot 1 the session cookie. Both stay empty
                        // strings on any early return, so callers get {"", ""} rather than null.
                        String [] result = new String[] { "", "" };                         
			int paramsCount = strData.length;

                        // A call with any count other than three is logged and returns the empty
                        // pair without opening a connection.
                        if(paramsCount != 3) {
                            Log.d("AsyncPost", "paramsCount=" + paramsCount);
                            return result;
                        }                                                                                 
                                                
			String uri = strData[0];
			String data = strData[1];
			String cookie = strData[2];
			String output = "" , session = "";
			// Closed in finally, so a failed write or read leaves no stream open.
			OutputStreamWriter wr = null;
			BufferedReader rd = null;
			                                                
			try { 
                                URL url = new URL(uri);
                                URLConnection conn = url.openConnection();
                                                                                           
                                // An empty cookie string skips the Cookie header entirely.
                                if(!"".equals(cookie)) {
                                    conn.setRequestProperty("Cookie", cookie);
                                }
                                // Output is enabled only for a non-empty body. For HTTP, enabling
                                // output turns the default GET into a POST, so an empty body
                                // yields a request with no body.
                                if(!"".equals(data)) {                                    
                                    conn.setDoOutput(true);
                                    wr = new OutputStreamWriter(conn.getOutputStream());                                    
                                    wr.write(data);                                
                                    wr.flush();
                                    wr.close();                           
                                }
                                
				// The reply is decoded as UTF-8 whatever charset the server declares. readLine
				// drops line breaks, so "a\nb" comes back as "ab".
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));  
                                
                                String line;
				while ((line = rd.readLine()) != null) {                                    
					output += line;
				}
				rd.close();  
                                                                                              
                                // Read COOKIE Value from header
				Map<String, List<String>> headerFields = conn.getHeaderFields();
				// Only the first Set-Cookie value is used, and only its part before the first
				// semicolon; "sid=abc; path=/" gives a session of "sid=abc".
				List<String> headerCookie = headerFields.get("Set-Cookie");
			
                                if(headerCookie != null) {
                                    String outputCookie = headerCookie.get(0);
                                    
                                    if(outputCookie != "") {
                                        session = (outputCookie.split(";"))[0];
                                    }
                                }                                                    
                        }catch (Exception e) { 
                                e.printStackTrace();				
                                // Any failure, including an error status that makes getInputStream
                                // throw, returns the empty pair and discards partial output.
                                return result;
			} finally {
                                try { if (wr != null) wr.close(); } catch (Exception e) {}
                                try { if (rd != null) rd.close(); } catch (Exception e) {}
			}

                        result[0] = output;
                        result[1] = session;                                                            
			return result;
		}
		
		@Override
		protected void onPostExecute(String[] dataResponse) {	
			Log.d("AsyncPost", "onPostExecute");	
			// Runs on the UI thread, so onCompleted overrides can touch views directly.
			onCompleted(dataResponse);
			super.onPreExecute();
		}
		
 		@Override
		protected void onCancelled() {
			Log.d("AsyncPost", "onCancelled");
			// The qualified call reaches the outer class's hook; an unqualified onCancelled()
			// would call this method again.
			AsyncConnection.this.onCancelled();
			super.onCancelled();
    	}	
	}				
}
