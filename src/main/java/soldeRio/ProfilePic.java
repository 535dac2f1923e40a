/*
 * Builds the profile badge view that the notification layouts add, showing either a circular crop
 * of a photo or a single upper-cased letter.
 */
package soldeRio;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.fenrera.wordpal.soldeRio.R;

public class ProfilePic {
    private final String PACKAGE_NAME;
    public ProfilePic(Context context){
        // The package name is captured once here, so the context argument of CreateProfilePic is
        // not used to find the layout.
        PACKAGE_NAME = context.getPackageName();
    }

    public RemoteViews CreateProfilePic(Context context, Bitmap picture, String displayLetter){
        RemoteViews remoteView = new RemoteViews(PACKAGE_NAME, R.layout.profile_pic);

        // If the profile picture exists, crop it to a circle
        Bitmap cropped = null;
        if(picture != null){cropped = NotifUtils.getCircularBitmap(picture); }
        // A non-null picture hides the letter and its background and shows the circle crop. A null
        // picture hides the image view and shows displayLetter, which must then be non-null or
        // toUpperCase throws.
        if(picture == null){
            remoteView.setTextViewText(R.id.text, displayLetter.toUpperCase());
            remoteView.setViewVisibility(R.id.picture, View.GONE);

        } else {
            remoteView.setViewVisibility(R.id.text, View.GONE);
            remoteView.setViewVisibility(R.id.bg, View.GONE);

            remoteView.setImageViewBitmap(R.id.picture, cropped);
        }
        return remoteView;
    }
}
