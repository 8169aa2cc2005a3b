/*
 * Fetches an FCM registration token for a sender ID and hands it on, either straight to
 * PushManager or inside the tap intent of a local notification. The notification is built entirely
 * from string resources named notify_new_regid_*, with fallbacks to the app icon and default
 * channel texts. On Android O and later it also creates or reuses a per-package channel. A null
 * token ends the task silently. Any exception, including a missing resource, is logged and turned
 * into a registration failure.
 */
package com.solvavo.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solvavo.android.AppPreferences;
import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.ColorConverter;
import com.solvavo.notification.NotificationConfig;

import ny0k.ColorChecks;
import ny0k.PushManager;

/**
 * Fetches the FCM registration token used for
 * push notification
 */
final class FetchTokenTask implements Runnable {
    
    private FcmManager fcmManager;
    
    /**
     * Sender ID passed to getToken as the authorized entity, together with the "FCM" scope.
     */
    private String senderId;
    
    FetchTokenTask(FcmManager manager, String sId) {
        this.fcmManager = manager;
        this.senderId = sId;
    }
    
    @Override
    public final void run() {
    	String fcmToken;
        try {
           // getToken is a blocking network call, which is why FcmManager runs this task off the
           // calling thread.
           fcmToken = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
           // A null token calls neither notifyRegistrationSuccess nor notifyRegistrationFailure,
           // so listeners hear nothing.
           if (fcmToken != null){ 
	           // Only when getAppState() is 0 and notify_new_regid is "true" is the token posted as a
	           // local notification. That path never calls notifyRegistrationSuccess, so the token
	           // travels only in the intent extras.
	           if ( (PushManager.getAppState() == 0) ) {
	            	Context context = KonyMain.getAppContext();
					String PackageName = context.getPackageName();
					// If notify_new_regid is not defined, getIdentifier returns 0 and getString
					// throws Resources.NotFoundException, which the outer catch reports as a
					// registration failure.
					String notify_reg = context.getString(context.getResources().getIdentifier("notify_new_regid", "string", PackageName));
	            	if(notify_reg != null && notify_reg.equalsIgnoreCase("true")){	
	            	int regIcon_res_id = context.getResources().getIdentifier("notify_new_regid_icon", "string", PackageName);
					String regicon_str = null;
					if (regIcon_res_id != 0)
					   regicon_str = context.getString(regIcon_res_id);
					// An absent resource or the literal placeholder "icon" switches to
					// app_notify_new_regid_icon.
					if (regicon_str == null || regicon_str.equals("icon")) {
						int app_regIcon_res_id = context.getResources().getIdentifier("app_notify_new_regid_icon", "string", PackageName);
						regicon_str = context.getString(app_regIcon_res_id);
					}
			    	// The icon name is resolved as a drawable. When no drawable has that name, the
			    	// app icon named by KonyMain.getAppIconName() is used instead.
			    	int regIcon = context.getResources().getIdentifier(regicon_str, "drawable", PackageName);
					if (regIcon == 0) {
						regIcon = context.getResources().getIdentifier(KonyMain.getAppIconName(), "drawable", PackageName);
					}
			    	// Unlike priority, visibility and background color, the title, description,
			    	// sound, vibrate, lights and clear resources are read without a zero check, so
			    	// each must exist or the notification is abandoned.
			    	int regtitle_res_id = context.getResources().getIdentifier("notify_new_regid_title", "string", PackageName);
					String regtitle = context.getString(regtitle_res_id);
					if (regtitle == null)
						regtitle = "";
			    	int regdesc_res_id = context.getResources().getIdentifier("notify_new_regid_desc", "string", PackageName);
					String regdesc_str = context.getString(regdesc_res_id);
					if (regdesc_str == null)
						regdesc_str = "";
					int regSound_res_id = context.getResources().getIdentifier("notify_new_regid_sound", "string", PackageName);
					String regSound_str = context.getString(regSound_res_id);
					int regVibrate_res_id = context.getResources().getIdentifier("notify_new_regid_vibrate", "string", PackageName);
					String regVibrate_str = context.getString(regVibrate_res_id);
					int regLights_res_id = context.getResources().getIdentifier("notify_new_regid_lights", "string", PackageName);
					String regLights_str = context.getString(regLights_res_id);
					String clear_notification = context.getString(context.getResources().getIdentifier("notify_new_regid_clear", "string", PackageName));
					int reg_priority_res_id = context.getResources().getIdentifier("notify_new_regid_priority", "string", PackageName);
					String reg_priority = "";
					// A missing resource leaves priority, visibility or color as the empty string,
					// which the checks below treat as unset.
					if (reg_priority_res_id != 0)
						reg_priority = context.getString(reg_priority_res_id);
					int reg_visibility_res_id = context.getResources().getIdentifier("notify_new_regid_visibility", "string", PackageName);
					String reg_visibility = "";
					if (reg_visibility_res_id != 0)
						reg_visibility = context.getString(reg_visibility_res_id);

					int reg_background_color_res_id = context.getResources().getIdentifier("notify_new_regid_background_color", "string", PackageName);
					String reg_background_color = "";
					if (reg_background_color_res_id != 0)
						reg_background_color = context.getString(reg_background_color_res_id);
					
					// The token is nested twice: the bundle key push-msg-regid inside the intent
					// extra push-notification-regid. Whatever reads it must unwrap both levels.
					Bundle bundle = new Bundle();
					bundle.putString("push-msg-regid", fcmToken);
					Intent notifyIntent = new Intent();
					notifyIntent.putExtra("push-notification-regid", bundle);
					// The implicit action is the package name plus ".GCM_REGID_VIEW" with the
					// default category, so it opens whichever activity declares a matching intent
					// filter.
					notifyIntent.setAction(PackageName+".GCM_REGID_VIEW");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// With request code 0 and FLAG_UPDATE_CURRENT, a newer token overwrites the
					// extras of any pending intent still held from an earlier run.
					final PendingIntent intent = PendingIntent.getActivity(context, 0, notifyIntent,
			                PendingIntent.FLAG_UPDATE_CURRENT);
					
			        final NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context)
			                .setSmallIcon(regIcon)
			                .setContentTitle(regtitle)
			                .setWhen(System.currentTimeMillis())
			                .setContentText(regdesc_str)
			                .setAutoCancel(true)
			                .setContentIntent(intent);

					
					// code for notification priority and visibility
					int priority = NotificationCompat.PRIORITY_DEFAULT;
					// An unparseable priority is logged and leaves PRIORITY_DEFAULT, which still
					// feeds toChannelImportance below. For example, "1" sets builder priority 1
					// and channel importance toChannelImportance(1).
					if(reg_priority != null && !reg_priority.equalsIgnoreCase("")){	
						try{
							priority = Integer.parseInt(reg_priority);
							notiBuilder.setPriority(priority);
						}catch(NumberFormatException exp){
							KonyApplication.getLogger().log(0,"KonyPushManager", "NumberFormatException in priority");
						}
					}
			        if(reg_visibility != null  && !reg_visibility.equalsIgnoreCase("")){
						try{
							// Visibility is handled like priority: a non-numeric value is logged
							// and no visibility is set.
							notiBuilder.setVisibility(Integer.parseInt(reg_visibility));
						}catch (NumberFormatException exp){
							KonyApplication.getLogger().log(0,"KonyPushManager", "NumberFormatException in visibility");
						}
					}
					boolean vibrateEnable = false;
					// Flags accumulate by OR; for example, clear and sound both true give FLAG_NO_CLEAR
					// | DEFAULT_SOUND. With none set, setDefaults is skipped.
					int defaults = 0;
					if (clear_notification != null && clear_notification.equalsIgnoreCase("true")){
						defaults = Notification.FLAG_NO_CLEAR;
					}
					if(regSound_str != null && regSound_str.equalsIgnoreCase("true")){
						defaults = defaults | Notification.DEFAULT_SOUND;
					}
					if(regVibrate_str != null && regVibrate_str.equalsIgnoreCase("true")){
						defaults = defaults | Notification.DEFAULT_VIBRATE;	
						vibrateEnable = true;
					}
					if(regLights_str != null && regLights_str.equalsIgnoreCase("true")){
						defaults = defaults | Notification.DEFAULT_LIGHTS;
					}
					
					// Each flag is a positive bit, so any enabled setting makes defaults greater
					// than zero.
					if(defaults > 0)
						notiBuilder.setDefaults(defaults);

					// Only on O and later is a channel required. Its id comes from the package,
					// for example "push_com.example.app".
					if(KonyMain.mSDKVersion >= android.os.Build.VERSION_CODES.O) {
						NotificationManager notificationManager = (NotificationManager) context.getSystemService
								(Context.NOTIFICATION_SERVICE);
						String channelId = "push_" + context.getPackageName();

						int title_res_id = context.getResources().getIdentifier("notify_push_msg_channel_title","string",
								PackageName);
						String title_str = "Remote Notifications";
						if (title_res_id != 0) {
							title_str = context.getString(title_res_id);
						}
						int channel_desc_id = context.getResources().getIdentifier("notify_push_msg_channel_desc",
								"string", PackageName);
						String channel_desc = "All remote notifications will be displayed under this category";
						if (channel_desc_id != 0) {
							channel_desc = context.getString(channel_desc_id);
						}

						// Once a channel with this id exists, Android keeps its original
						// importance, so a later change to the priority resource does not affect
						// it.
						NotificationChannel channel = new NotificationChannel(channelId, title_str, PushManager.toChannelImportance(priority));
						channel.setDescription(channel_desc);

						// Configure the notification channel.
						channel.enableLights(true);
						channel.enableVibration(vibrateEnable);
						// The badge setting comes from the stored app preference, falling back to
						// NotificationConfig.showBadgeDefault.
						boolean showBadge = AppPreferences.instance.getBoolean
								("key_push_notification_show_badge", NotificationConfig.showBadgeDefault);
						channel.setShowBadge(showBadge);

						notificationManager.createNotificationChannel(channel);
						notiBuilder.setChannelId(channelId);
					}

					// A color that fails ColorChecks or ColorConverter is ignored and the
					// notification keeps its default color.
					if(reg_background_color!= null && ColorChecks.isValidColor(reg_background_color)) {
						try {
							int bgColor = ColorConverter.parseColor(reg_background_color);
							notiBuilder.setColor(bgColor);												
						} catch(Exception nfe) {
						}
					}
					
		            final Notification notification = notiBuilder.build();
		            
		            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		            // The fixed id 0 means a new token notification replaces the previous one
		            // instead of stacking beside it.
		            notificationManager.notify(NOTIFICATION_ID, notification);
	            } else {
	               // The notify_new_regid resource is not "true", so the token goes straight to
	               // listeners.
	               PushManager.notifyRegistrationSuccess(fcmToken);
	            }
	           }else {
	               PushManager.notifyRegistrationSuccess(fcmToken);
	           }
           }      
	    } catch (Exception e) {
	    	// This catch covers resource and notification errors as well as token fetch errors, so
	    	// a misconfigured resource is also reported as a registration failure.
	    	KonyApplication.getLogger().log(0,"KonyFCMManager", "" + e.toString());
	        PushManager.notifyRegistrationFailure(e.getLocalizedMessage());
	    }
       
    }

    // Message ID
    private static final int NOTIFICATION_ID = 0;
}
