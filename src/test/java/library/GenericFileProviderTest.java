package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;

/** A file of the game's files folder is handed out by content URI, and the URI opens. */
@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest extends LibraryRun {

    @Test
    public void fileOfTheGameIsServedByContentUri() throws Exception {
        gameWrites("share7.txt", "my score: 412");
        String authority = activity.getPackageName() + ".provider";
        assertEquals(GenericFileProvider.class.getName(),
                activity.getPackageManager().resolveContentProvider(authority, 0).name);

        Uri uri = FileProvider.getUriForFile(activity, authority, new File(activity.getFilesDir(), "share7.txt"));
        assertEquals("content://com.fenrera.wordpal.provider/files/share7.txt", uri.toString());
        // Not closed: closing a ParcelFileDescriptor under Robolectric on JDK 17 needs java.io opened to it.
        InputStream in = activity.getContentResolver().openInputStream(uri);
        assertEquals("my score: 412", new String(in.readAllBytes(), "UTF-8"));

        // Only the files folder is shared.
        assertThrows(IllegalArgumentException.class,
                () -> FileProvider.getUriForFile(activity, authority, new File(activity.getCacheDir(), "share7.txt")));
    }
}
