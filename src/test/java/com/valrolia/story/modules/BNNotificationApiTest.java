/*
 * Tests NBNotificationApi's pushMessage: on the chapterUpdate channel, a message posts one
 * notification with the given title and text whose tap intent opens MainActivity, and the call
 * resolves the notification id. Without an id the call rejects and posts nothing.
 */
package com.valrolia.story.modules;

import static com.valrolia.story.Host.call;
import static com.valrolia.story.Host.context;
import static com.valrolia.story.Host.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.valrolia.story.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BNNotificationApiTest {
  @Test
  public void pushMessagePostsNotificationThatOpensMainActivity() throws Throwable {
    NotificationManager manager = context().getSystemService(NotificationManager.class);
    // The channel must already exist before any push is made.
    assertNotNull(manager.getNotificationChannel("chapterUpdate"));

    assertEquals(7, call("NBNotificationApi", "pushMessage",
        map("channelId", "chapterUpdate", "title", "Chapter 3", "content", "is out", "notificationId", 7)));

    List<Notification> posted = shadowOf(manager).getAllNotifications();
    assertEquals(1, posted.size());
    Notification notification = posted.get(0);
    assertEquals("chapterUpdate", notification.getChannelId());
    assertEquals("Chapter 3", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("is out", notification.extras.getString(Notification.EXTRA_TEXT));
    // Robolectric keeps the intent a PendingIntent was built from, so its target component can be
    // read back.
    assertEquals(MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void pushMessageWithoutIdRejectsAndPostsNothing() {
    NotificationManager manager = context().getSystemService(NotificationManager.class);
    assertThrows(Exception.class, () -> call("NBNotificationApi", "pushMessage",
        map("channelId", "chapterUpdate", "title", "Chapter 3", "content", "is out")));
    // size counts posted notifications, so zero shows the rejection came before posting.
    assertEquals(0, shadowOf(manager).size());
  }
}
