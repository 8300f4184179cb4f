/*
 * Registers a list of notification channels when constructed, then posts notifications into them;
 * tapping any of them opens one activity. The constructor passes its channel list to
 * createNotificationChannel, so the channels exist before any pushMessage call. pushMessage builds
 * each notification from a PushConfig plus the stored context, activity class and fallback icon.
 */
package com.valrolia.library;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.function.Consumer;

public class BNNotificationManager {
	public static class PushChannel {
		String channelName;
		String channelDescription;
		String channelId;

		public PushChannel(String channelName, String channelDescription, String channelId) {
			this.channelName = channelName;
			this.channelDescription = channelDescription;
			this.channelId = channelId;
		}
	}

	/**
	 * Per-message settings: a null icon falls back to defaultIcon, and notificationId is the id
	 * given to notify, so posting twice with the same id replaces the shown notification.
	 */
	public static class PushConfig {
		String channelId;
		Integer icon;
		Integer notificationId;
		String title;
		String content;

		public PushConfig(String channelId, int notificationId, Integer icon, String title, String content) {
			this.channelId = channelId;
			this.notificationId = notificationId;
			this.icon = icon;
			this.title = title;
			this.content = content;
		}
	}

	public Context context;
	public int defaultIcon;
	public ArrayList<PushChannel> channels;
	public Class<Activity> intentActivityClass;

	/**
	 * The raw Class argument is stored as Class<Activity> and becomes the target of every
	 * notification's tap intent.
	 */
	public BNNotificationManager(Context context, Class intentActivityClass, int icon, ArrayList<PushChannel> channels) {
		this.context = context;
		this.intentActivityClass = intentActivityClass;
		this.defaultIcon = icon;
		this.channels = channels;
		this.createNotificationChannel(context, channels);
	}

	public void pushMessage(PushConfig config) {
		Intent intent = new Intent(this.context, this.intentActivityClass);
		// With SINGLE_TOP, a tap while that activity is already on top reuses it instead of
		// starting a new instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		// On API 26 and later, channelId must name a registered channel, and that channel's
		// importance takes precedence over PRIORITY_MAX, which only matters on older versions.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, config.channelId)
				.setSmallIcon(config.icon != null ? config.icon : this.defaultIcon)
				.setContentTitle(config.title)
				.setContentText(config.content)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setContentIntent(pi)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setCategory(Notification.CATEGORY_MESSAGE)
				.setAutoCancel(true);

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

		notificationManager.notify(config.notificationId, builder.build());
	}

	public void createNotificationChannel(Context context, ArrayList<PushChannel> channels) {
		// Notification channels exist only on API 26 and later
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		channels.forEach(new Consumer<PushChannel>() {
			@Override
			public void accept(PushChannel c) {
				CharSequence name = c.channelName;
				String description = c.channelDescription;
				// Every channel gets default importance; re-creating an existing id updates its
				// name and description but keeps its importance.
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				NotificationChannel channel = new NotificationChannel(c.channelId, name, importance);
				channel.setDescription(description);
				notificationManager.createNotificationChannel(channel);
			}
		});
	}
}
