/*
 * Runs a repeating check for new videos through AlarmManager. schedule sets an inexact RTC alarm
 * that broadcasts back to this receiver. onReceive passes each broadcast on as
 * INIT_SEARCH_NEW_VIDEOS while ViewImage.channelId is non-empty, and otherwise cancels the alarm.
 */
package com.renmenia.followchannel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Alarm extends BroadcastReceiver
{
	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;
	
    public void schedule(Context context) 
    {
    	alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, Alarm.class);
        // cancel rebuilds this same request code 1 and component intent. Setting an alarm again
        // with an equal PendingIntent replaces the earlier alarm rather than adding a second one.
        pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.RTC,System.currentTimeMillis() + (AlarmManager.INTERVAL_FIFTEEN_MINUTES), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }
    public void cancel(Context context) 
    {
    	// The receiver instance that handles the alarm is not the one that scheduled it
    	if (alarmManager == null && context != null) alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	// FLAG_NO_CREATE yields null when no matching alarm intent exists, so nothing is cancelled
    	// then.
    	if (pendingIntent == null && context != null) pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, Alarm.class), PendingIntent.FLAG_NO_CREATE);
    	if (alarmManager!= null && pendingIntent!=null) alarmManager.cancel(pendingIntent);
    }
 
    

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (ViewImage.channelId!=null && !ViewImage.channelId.equals("")) context.sendBroadcast(new Intent("INIT_SEARCH_NEW_VIDEOS"));
		else cancel(context);
	}
}
