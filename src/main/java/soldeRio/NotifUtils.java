package soldeRio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.fenrera.wordpal.soldeRio.R;

import in.mellavo.Experiment;
import renlevia.Constants;

/**
 * Helpers shared by the custom-layout notifications: the builder for the experiment variant, the
 * base Notification.Builder, and the bitmaps drawn from views.
 */
public class NotifUtils {

    /**
     * Variant 1 of the notification experiment gets the per-type layouts; control, unknown
     * variants and unloaded experiments get the NotificationBuilder forwards.
     */
    public static INewNotificationBuilder GetNotificationBuilder() {
        String variant = Experiment.GetChosenVariant(Constants.EXP_NOTIF_CHANNEL_OPTS);
        if (String.valueOf(Constants.EXP_VAR_1).equals(variant)) {
            return new NewNotificationBuilderVar1();
        }
        return new NewNotificationBuilderControl();
    }

    /**
     * Inflates the remote view, lays it out at the screen's width and draws it onto a bitmap.
     */
    public static Bitmap GetBitmapFromRemoteView(RemoteViews remoteView, Context context) {
        FrameLayout parent = new FrameLayout(context);
        View view = remoteView.apply(context, parent);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = Math.max(1, view.getMeasuredWidth());
        int h = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The base builder for the custom notifications; the caller adds the views, ticker, sound,
     * vibration and lights.
     */
    public static Notification.Builder GetBuilder(Context context, String channelId, PendingIntent contentIntent) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_notif)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        return builder;
    }

    /**
     * Crops the centre square of the bitmap to a circle; outside the circle is transparent.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        Rect src = new Rect(left, top, left + size, top + size);
        Rect dst = new Rect(0, 0, size, size);
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }
}
