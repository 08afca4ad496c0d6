/*
 * Holds notification kinds first-in first-out, with each kind queued at most once, and shows them
 * through whichever DialogHelper is passed in. Each showNextNotification or onScreenResumed call
 * removes and displays only the head.
 */
package com.jalreza.de.units;

import android.util.Log;

import java.util.LinkedList;

public class NotificationQueue {
    private LinkedList<AppNotification> queue;

    public NotificationQueue() {
        queue = new LinkedList<AppNotification>();
    }
    public void pushNotificationWithText(AppNotification notification, String text) {
        Log.d("NotificationManager", "pushNotification: " + notification);

        // Duplicates return before the payload is set, so a repeated push leaves the queued
        // entry's text unchanged.
        if (queue.contains(notification)) {
            return;
        }

        if (text != null) {
            notification.setPayload(text);
        }

        queue.add(notification);
    }

    public void pushNotification(AppNotification notification) {
        pushNotificationWithText(notification, null);
    }

    public void showNextNotification(DialogHelper dialogHelper) {
        // On an empty queue poll returns null, and nothing is shown.
        AppNotification notification = queue.poll();

        Log.d("NotificationManager", "showNotification: " + notification);

        if (notification != null) {
            notification.display(dialogHelper);
        }
    }

    /**
     * Called by each screen on resume with its own DialogHelper, so a queued notification shows
     * on the screen in front.
     */
    public void onScreenResumed(DialogHelper dialogHelper) {
        showNextNotification(dialogHelper);
    }
}
