package com.solvavo.notification;

public final class NotificationConfig {

    /**
     * Default of a notification channel's badge setting.
     */
    public static final boolean showBadgeDefault = true;
}
