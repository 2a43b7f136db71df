/*
 * Turns a broadcast into a status-bar notification. The text comes from the "alarm_message" extra,
 * and tapping opens AppMain. Missing extras throw, and the catch block logs the error and shows
 * nothing.
 */
package com.prinotra.android.BestieCam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver
{
    @Override public void onReceive(Context context, Intent intent) {
        try {
            Bundle bData = intent.getExtras();
            String msg = bData.getString("alarm_message");

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, AppMain.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing AppMain to the front rather than
            // stacking a new one.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder notificationBuilder = new Notification.Builder(context).setContentIntent(contentIntent)
                    .setSmallIcon(com.rotating.onsiderate.Strive.R.drawable.pn_status_icon)
                    .setContentTitle("BeautyCamSelfie").setContentText(msg).setAutoCancel(true).setOngoing(true);

            // The notification ID is always 0, so each new message replaces the one shown before.
            notificationManager.notify(0, notificationBuilder.build());
        } catch(Exception ex) { ex.printStackTrace(); }
    }
}
