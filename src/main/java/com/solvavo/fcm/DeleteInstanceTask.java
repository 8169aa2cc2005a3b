/*
 * Deletes the Firebase instance ID and reports deregistration success or failure to PushManager.
 * FcmManager runs it on its own thread.
 */
package com.solvavo.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solvavo.android.KonyApplication;

import ny0k.PushManager;

final class DeleteInstanceTask implements Runnable 
{    
    private FcmManager fcmManager;
    
    DeleteInstanceTask(FcmManager manager) {
        this.fcmManager = manager;
    }
    
    @Override
    public final void run() {
    	try {
    		FirebaseInstanceId.getInstance().deleteInstanceId();
    		// Success is reported only when deleteInstanceId returns without throwing.
    		PushManager.notifyDeregistrationSuccess();
	    } catch (Exception e) {
	    	KonyApplication.getLogger().log(0,"KonyFCMManager", "" + e.toString());
	    	PushManager.notifyDeregistrationFailure(e.getLocalizedMessage());
	    }
       
    }
}
