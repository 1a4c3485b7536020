/*
 * Posts a status bar notification that opens activityClass with the UpdateLog serialized under
 * "bean" and with "flag" set to "fromNotification". Notification id 0 and request code 0 with
 * FLAG_CANCEL_CURRENT mean each call replaces the previous notification and its pending intent.
 */
package cn.net.belmerix.expo.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.net.belmerix.expo.db.UpdateLog;

public class NotificationTool {
    public static void showUpdateLogNotification(UpdateLog bean, Context context, int iconDrawableId, Class<?> activityClass) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.icon = iconDrawableId;
        notification.defaults = Notification.DEFAULT_ALL;
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("flag", "fromNotification");
        Bundle b = new Bundle();
        b.putSerializable("bean",bean);
        intent.putExtras(b);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.contentIntent = contentIntent;
        // Sets a fixed Chinese title and text saying the app data has been updated and to tap for
        // details.
        notification.setLatestEventInfo(context, "您的app数据已经更新", "点击查看详情", contentIntent);
        // Assigning flags outright leaves only auto-cancel set, so tapping removes the
        // notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        nm.notify(0, notification);
    }
}
