/* Stand-in for the image picker's media type (see TedRxImagePicker.java): where the media store keeps it. */
package gun0912.tedimagepicker.builder.type;

import android.net.Uri;
import android.provider.MediaStore;

public enum MediaType {
    VIDEO(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

    public final Uri contentUri;

    MediaType(Uri contentUri) {
        this.contentUri = contentUri;
    }
}
