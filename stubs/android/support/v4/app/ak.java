package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's notification builder, which the code names by its shortened
 * name "ak" and which no registry serves under that name. Each call hands on to
 * android.app.Notification.Builder; only the members that the app calls are here.
 */
public class ak
{

	private final Notification.Builder builder;

	public ak(Context context)
	{
		builder = new Notification.Builder(context);
	}

	// small icon
	public ak a(int icon)
	{
		builder.setSmallIcon(icon);
		return this;
	}

	// content title
	public ak a(CharSequence title)
	{
		builder.setContentTitle(title);
		return this;
	}

	// content text
	public ak b(CharSequence text)
	{
		builder.setContentText(text);
		return this;
	}

	// ticker text
	public ak c(CharSequence ticker)
	{
		builder.setTicker(ticker);
		return this;
	}

	// priority
	public ak c(int priority)
	{
		builder.setPriority(priority);
		return this;
	}

	// defaults (sound, vibration, lights)
	public ak b(int defaults)
	{
		builder.setDefaults(defaults);
		return this;
	}

	// ongoing
	public ak a(boolean ongoing)
	{
		builder.setOngoing(ongoing);
		return this;
	}

	// auto-cancel
	public ak b(boolean autoCancel)
	{
		builder.setAutoCancel(autoCancel);
		return this;
	}

	// when
	public ak a(long when)
	{
		builder.setWhen(when);
		return this;
	}

	// content intent
	public ak a(PendingIntent intent)
	{
		builder.setContentIntent(intent);
		return this;
	}

	// builds the notification
	public Notification a()
	{
		return builder.build();
	}
}
