/*
 * Stand-in for the phone's media store reading a picture by its Uri (MediaStore.Images.Media.getBitmap):
 * it decodes the Uri's stream as the platform does, where Robolectric's own shadow returns a blank
 * 100x100 bitmap. Listed in robolectric.properties.
 */
package stub.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class ShadowMediaImages {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
