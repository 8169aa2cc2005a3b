/*
 * Starts FCM registration and deregistration, each on a fresh background thread, so the caller
 * returns at once. Results arrive later through PushManager's notify callbacks, which the tasks
 * call.
 */
package com.solvavo.fcm;

import com.solvavo.android.KonyApplication;

import ny0k.PushManager;

/**
 * Push manager that registers and deregisters
 * remote notifications through FCM.
 */
public final class FcmManager extends PushManager {

	/* (non-Javadoc)
     * @see ny0k.PushManager#registerForRemoteNotifications(java.lang.String)
     */
    @Override
    public final void registerForRemoteNotifications(String senderId)
    {
    	KonyApplication.getLogger().log(0, "KonyFCMManager", "KonyFCMManager.registerForRemoteNotifications() called");
        FetchTokenTask fetchTokenTask = new FetchTokenTask(this, senderId);
        // Each call starts a new thread, so repeated calls run at the same time with no ordering
        // between them.
        new Thread(fetchTokenTask).start();
    }
    
    @Override
    public final void deregisterRemoteNotifications()
    {
    	KonyApplication.getLogger().log(0, "KonyFCMManager", "KonyFCMManager.deregisterRemoteNotifications() called");
        DeleteInstanceTask deleteInstanceTask = new DeleteInstanceTask(this);
        new Thread(deleteInstanceTask).start();
    }
}
