/*
 * Sends HTTPS requests through one static connection and returns the reply as a
 * "status=<code>&<body>" string. A caller first opens the connection with one of the create
 * methods, then adds headers with setRequestHeader, then calls sendRequestData. sendRequestData
 * runs sendData on a background thread and passes the string to the callback. Every method shares
 * the single Request field, so a second create before the task runs replaces the connection that
 * the task will send.
 */
package com.wellato.nativelogin;

import android.os.AsyncTask;
import android.util.Log;

import com.solvavo.vm.Function;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class KonyoAuthLogin {
    /**
     * The one connection used by all static methods; each create replaces it, and sendData and
     * close act on whatever it holds when they run.
     */
    private static HttpsURLConnection Request ;
    private static final String TAG = "KonyoAuthLogin";

 /**
  * The parameters are written by sendData as the request body; the result reaches the callback
  * on the main thread.
  */
 public static void sendRequestData(String urlParameters, Function function) {
       SendDataTask task = new SendDataTask(function);
       Log.d(TAG, "FP URL for delete in sendRequestData#############" );
       // Only the first parameter is used, in SendDataTask.doInBackground.
       task.execute(urlParameters);
   }


    /**
     * Any failure is only printed and leaves Request null, so an earlier request is never sent
     * in its place.
     */
    public static void createRequest(String urlString) {
		Request = null;
		try {

			URL url = new URL(urlString);
            Log.d(TAG, "FP URL for login ############# : " + urlString );
            Request = (HttpsURLConnection) url.openConnection();
			SSLContext sc=SSLContext.getInstance("TLS");
			// Null key and trust managers make the context use the platform defaults for
			// certificates.
			sc.init(null, null, new SecureRandom());
			Request.setSSLSocketFactory(sc.getSocketFactory());
        	Request.setAllowUserInteraction(false);
        	Request.setRequestMethod("POST");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
    }

    /**
     * Builds the connection the same way as createRequest, but with GET and without logging; a GET
     * is normally sent with empty parameters, so sendData takes its connect path.
     */
    public static void createGetRequest(String urlString) {
        Request = null;
        try {
            URL url = new URL(urlString);
            Request = (HttpsURLConnection) url.openConnection();
            SSLContext sc=SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            Request.setSSLSocketFactory(sc.getSocketFactory());
            Request.setAllowUserInteraction(false);
            Request.setRequestMethod("GET");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as createGetRequest but with DELETE.
     */
    public static void createDeleteRequest(String urlString) {
        Request = null;
        try {
            URL url = new URL(urlString);
            Request = (HttpsURLConnection) url.openConnection();
            SSLContext sc=SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            Request.setSSLSocketFactory(sc.getSocketFactory());
            Request.setAllowUserInteraction(false);
            Request.setRequestMethod("DELETE");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must follow a create and come before sendData; if the create failed, Request is null and
     * this throws NullPointerException.
     */
    public static void setRequestHeader(String header, String value) {
        Request.setRequestProperty(header, value);
    }


    /**
     * Builds "status=<code>&<body>", for example "status=200&{\"ok\":true}". If anything throws,
     * it returns the preset "status=500&No Data", and the connection is closed either way.
     */
    public static String sendData(String urlParameters)  {
		BufferedReader reply = null;
        StringBuilder message = new StringBuilder();
        String data= "status=500&No Data";
		try {

            // Non-empty parameters are written as the body; null or empty ones send the request
            // with no body.
            if(urlParameters != null && urlParameters.length() > 0) {
                Request.setDoOutput(true);
                // The length is the byte count, not the character count: "a=é" is 3 characters but
                // 4 bytes in UTF-8.
                Request.setFixedLengthStreamingMode(
                        urlParameters.getBytes().length);

                Request.getOutputStream().write(urlParameters.getBytes());
                Request.getOutputStream().flush();
                // Closing the output stream completes the fixed-length body before the response
                // code is read.
                Request.getOutputStream().close();

            } else {
               Log.d(TAG, "FP getRequestMethod for delete ############# : " + Request.getRequestMethod() );
               Request.connect();
            }

			// For status 400 and above the reply comes on the error stream, which is null when empty.
			InputStream stream = Request.getResponseCode() < HttpsURLConnection.HTTP_BAD_REQUEST ? Request.getInputStream() : Request.getErrorStream();
			reply = new BufferedReader(new InputStreamReader(stream != null ? stream : new ByteArrayInputStream(new byte[0])));
			String line = reply.readLine();
			  while (line != null) 
			  { 
				  // readLine drops line breaks, so a body of "a\nb" is returned as "ab"; an empty
				  // reply gives "status=404&".
				  message.append(line);
				  line = reply.readLine();
			  }
				data = "status=" + Request.getResponseCode() +"&"+ message;
			  System.out.println("Got status " + Request.getResponseCode());
			  return data;
		}
        catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs after the return at 143 as well, so every path disconnects the shared
            // connection.
            close();
		}
		return data;
    }

	public static void close() {
		// A failed create leaves no connection to release.
		if (Request != null) {
			Request.disconnect();
		}
	}


/**
 * doInBackground runs off the main thread, and onPostExecute delivers the result on the main
 * thread.
 */
static class SendDataTask extends AsyncTask<String, Void, String> {
	private Function callback;
	public SendDataTask(Function function) {
		this.callback = function;
	}
	@Override
	protected String doInBackground(String... urlParameters) {
		Log.d(TAG, "doInBackground delete" );
		return sendData(urlParameters[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d(TAG, "FP result for delete #############" );
		try {
			// The callback receives a one-element array holding the status string; its exceptions
			// are only logged.
			callback.executeAsync(new Object[]{result});
		} catch (Exception e) {
			Log.d(TAG, "Exception in post execute" );
			e.printStackTrace();
		}
		super.onPostExecute(result);


	}
}


}
