/*
 * Keeps a single sign-on token in a private app file and shares it with other apps by broadcast.
 * saveToken writes a received token, getToken reads it back, and deleteToken empties the file and
 * broadcasts an empty token. insertToken only broadcasts, without writing. All file access goes
 * through the context from getActContext(), which must be available before any of these are
 * called.
 */
package com.wellato.sso;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solvavo.android.KonyMain;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SSOHelper {

    /**
     * Opened with MODE_PRIVATE in the app's internal files directory.
     */
    public static final String FILENAME = "token.txt";

    // broadcasts the first argument; the second one is not used
    public static boolean insertToken(String token, String deviceId) {
        return sendBroadcast(KonyMain.getActContext(), token);
    }

    public static boolean deleteToken(String deviceId){

        OutputStreamWriter outputStreamWriter = null;

        try {
            // Opening with MODE_PRIVATE truncates the file, so after this getToken returns ""
            // rather than null.
            outputStreamWriter = new OutputStreamWriter(KonyMain.getActContext().openFileOutput(FILENAME, Context.MODE_PRIVATE));
            outputStreamWriter.write("");
            Log.d("sso","deleted sso token successfully");
            // The empty token is broadcast before the writer is closed. A receiver that saves it
            // writes "" into its own file.
            sendBroadcast(KonyMain.getActContext(),"");
            // True is returned once the write succeeds; an error on close in the finally block is
            // only logged.
            return true;

        }
        catch (IOException e) {
            Log.d("sso","failed to delete sso token" + e.getMessage());
            return false;

        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    Log.d("sso","failed to delete sso token" + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns null when the file is missing or unreadable and "" when it is empty. Line breaks are
     * dropped, so a file holding "ab" and "cd" on two lines gives "abcd".
     */
    public static String getToken(String deviceId)
    {
        String token = null;
        InputStreamReader inputStreamReader = null;
        try {
            FileInputStream inputStream = KonyMain.getActContext().openFileInput(FILENAME);
            if ( inputStream != null ) {
                inputStreamReader = new InputStreamReader( inputStream );
                BufferedReader bufferedReader = new BufferedReader( inputStreamReader );
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                token = stringBuilder.toString();
            }
        }

        catch (FileNotFoundException e) {
            Log.d("sso","File used to save token not found " + e.getMessage());

        } catch (IOException e) {
            Log.d("sso","Unable to read the token from file " + e.getMessage());
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    Log.d("sso","Failed to read token from file " + e.getMessage());
                }
            }

        }
        Log.d("sso","SSO token read from file");
        return  token;
    }

    /**
     * Returns true whenever sendBroadcast does not throw.
     */
    public static  boolean sendBroadcast(Context context, String token)
    {
        Log.d("sso","sending token");
        Intent intent = new Intent();
        // SSOTokenReceiver listens for this same action and reads the "token" extra.
        intent.setAction("com.wellato.ssobroadcast");
        intent.putExtra("token", token);
        // Only apps that hold this signature permission, so only apps signed with the same key,
        // receive the token.
        context.sendBroadcast(intent, "com.wellato.permission.SSO_TOKEN");
        Log.d("sso","Token broadcasted successfully");
        return true;
    }

    /**
     * Overwrites the file with the new token and returns whether it was written.
     */
    public  static  boolean saveToken( String token)
    {

        boolean saved;
        OutputStreamWriter outputStreamWriter = null;
        // A broadcast without a token leaves the saved one as it is.
        if (token == null) {
            return false;
        }
        try {
            outputStreamWriter = new OutputStreamWriter(KonyMain.getActContext().openFileOutput(FILENAME, Context.MODE_PRIVATE));
            outputStreamWriter.write(token);
            Log.d("sso","SSO token received");
            saved = true;
        }
        catch (IOException e) {
            Log.d("sso","Problem fetching the broadcasted token " + e.getMessage());
            saved = false;
        }
        finally {

            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    Log.d("sso","failed to save token to file " + e.getMessage());
                    // Close flushes the writer, so a failure here can mean the token never reached
                    // the file.
                    saved = false;
                }
            }
        }
        return saved;
    }
}
