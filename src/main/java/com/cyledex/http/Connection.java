/*
 * Performs a blocking HTTP request on the calling thread and returns the response body and first
 * session cookie as a two-element array. post() does the work for any URL, while postCmd() sends
 * to the fixed HOST and prints the request and the result to standard output. The request logic
 * matches AsyncConnection's background task, but without a thread or callback.
 */
package com.cyledex.http;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class Connection {
        /**
         * Package-private and not final, so code in com.cyledex.http can point postCmd at another
         * server.
         */
        static String HOST = "http://localhost:8081/index.php";
                 
	// ------------------------------------------------
	// post 
	// ------------------------------------------------ 	
	public static String[] post(String uri, String data, String cookie) {		
            // Index 0 holds the body and index 1 the session cookie. Both remain empty strings on
            // failure, never null.
            String [] result = new String[] { "", "" };                                            
            String output = "" , session = "";
            // Closed in finally, so a failed write or read leaves no stream open.
            OutputStreamWriter wr = null;
            BufferedReader rd = null;

            try { 
                        URL url = new URL(uri);
                        URLConnection conn = url.openConnection();

                        if(!"".equals(cookie)) {
                            conn.setRequestProperty("Cookie", cookie);
                        }
                        // A non-empty body enables output, which for HTTP turns the default GET
                        // into a POST. With an empty body, no body is sent.
                        if(!"".equals(data)) {                                    
                            conn.setDoOutput(true);
                            wr = new OutputStreamWriter(conn.getOutputStream());                            
                            wr.write(data);                                
                            wr.flush();
                            wr.close();                           
                        }

                        // Lines are joined with no separator, so line breaks in the response are
                        // lost.
                        rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));  

                        String line;
                        while ((line = rd.readLine()) != null) {                                    
                            output += line;
                        }
                        rd.close();  
                                                                              
                        // Read COOKIE Value from header
                        Map<String, List<String>> headerFields = conn.getHeaderFields();
                        List<String> headerCookie = headerFields.get("Set-Cookie");
                        
                        // From a header of "sid=abc; path=/" only "sid=abc" is kept, and any later
                        // Set-Cookie headers are ignored.
                        if(headerCookie != null) {
                            String outputCookie = headerCookie.get(0);
                            
                            if(outputCookie != "") {
                                session = (outputCookie.split(";"))[0];
                            }
                        } 
            }catch (Exception e) { 
                    e.printStackTrace();				
                    // The finally block still runs before this return and closes whichever streams
                    // were opened.
                    return result;
            } finally {
                    try { if (wr != null) wr.close(); } catch (Exception e) {}
                    try { if (rd != null) rd.close(); } catch (Exception e) {}
            }

            result[0] = output;
            result[1] = session;                                                            
            return result;
	}
	
        /**
         * Blocks the caller until the whole reply is read, since it calls post directly. The
         * printed lines include the cookie and session values.
         */
        public static String [] postCmd(String data, String cookie) {
                System.out.println(HOST+"  "+data+"  "+cookie);
		String[] result = Connection.post(HOST, data, cookie);
                System.out.println(result[0] +"  "+result[1]);
                return result;                        
	}
}
