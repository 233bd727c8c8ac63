/*
 * Keeps the radio service in the foreground with an ongoing notification that reopens the main
 * screen when tapped. A single shared instance is used; each getInstance call points it at the
 * given service, so createNotification and deleteNotification act on the service passed most
 * recently.
 */
package ru.cynonia.radio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class NotificationUtils {

	private Service service;
	private static NotificationUtils instance;
	/**
	 * Every call uses the same id, so a new createNotification replaces the shown notification
	 * instead of adding another.
	 */
	private final int NOTIFY_ID = 1;

	private NotificationUtils(Service service) {
		this.service = service;
	}

	public static NotificationUtils getInstance(Service service) {
		if (instance == null) {
			instance = new NotificationUtils(service);
		} else {
			instance.service = service;
		}
		return instance;
	}

	public void createNotification(String message)
    {
        Intent notificationIntent = new Intent(service, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, notificationIntent, 0);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(service)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setAutoCancel(false)
		        .setTicker(message)
		        .setContentIntent(contentIntent)
		        .setContentTitle(service.getString(R.string.app_name))
		        .setContentText(message);
		
		Notification notification = nb.getNotification();
		
		service.startForeground(NOTIFY_ID, notification);
    }

	public void deleteNotification() {
		if (service != null) {
			service.stopForeground(true);
		}
	}
}
