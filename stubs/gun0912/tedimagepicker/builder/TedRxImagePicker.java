/*
 * Stand-in for the TedImagePicker library: its served version lacks builder calls this app makes.
 * A small working picker with only the calls the app makes: it lists the device's media from the
 * media store in TedImagePickerActivity and emits the chosen content Uris through a Single.
 * It has no camera tile, so showCameraTile(false) is its only setting.
 */
package gun0912.tedimagepicker.builder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import gun0912.tedimagepicker.TedImagePickerActivity;
import gun0912.tedimagepicker.builder.type.MediaType;
import io.reactivex.Single;

import java.util.List;

public class TedRxImagePicker {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final Bundle options = new Bundle();

        Builder(Context context) {
            this.context = context;
        }

        private Builder put(String key, int value) {
            options.putInt(key, value);
            return this;
        }

        public Builder mediaType(MediaType type) {
            options.putParcelable(TedImagePickerActivity.CONTENT, type.contentUri);
            return this;
        }

        public Builder toolbarBackgroundColor(int colorRes) {
            return put(TedImagePickerActivity.TOOLBAR_BACKGROUND, colorRes);
        }

        public Builder toolbarTitleColor(int colorRes) {
            return put(TedImagePickerActivity.TOOLBAR_TITLE_COLOR, colorRes);
        }

        public Builder backButtonColor(int colorRes) {
            return put(TedImagePickerActivity.BACK_COLOR, colorRes);
        }

        public Builder buttonText(int stringRes) {
            return put(TedImagePickerActivity.BUTTON_TEXT, stringRes);
        }

        public Builder buttonBackground(int backgroundRes) {
            return put(TedImagePickerActivity.BUTTON_BACKGROUND, backgroundRes);
        }

        public Builder mediaCounterTextColor(int colorRes) {
            return put(TedImagePickerActivity.COUNTER_COLOR, colorRes);
        }

        public Builder selectedBackgroundColor(int colorRes) {
            return put(TedImagePickerActivity.SELECTED_BACKGROUND, colorRes);
        }

        public Builder selectedTextColor(int colorRes) {
            return put(TedImagePickerActivity.SELECTED_TEXT_COLOR, colorRes);
        }

        public Builder typeface(int fontRes) {
            return put(TedImagePickerActivity.TYPEFACE, fontRes);
        }

        public Builder scrollIndicatorDateFormat(String pattern) {
            options.putString(TedImagePickerActivity.DATE_FORMAT, pattern);
            return this;
        }

        public Builder showCameraTile(boolean show) {
            if (show) {
                // The real builder accepts true and shows a camera tile in the grid, which is its
                // default; here true throws at once, before any picker opens.
                throw new UnsupportedOperationException("This picker has no camera tile.");
            }
            return this;
        }

        public Builder title(int stringRes) {
            return put(TedImagePickerActivity.TITLE, stringRes);
        }

        public Single<Uri> start() {
            return open(false).map(uris -> uris.get(0));
        }

        public Single<List<Uri>> startMultiImage() {
            return open(true);
        }

        private Single<List<Uri>> open(boolean multiple) {
            return Single.create(emitter -> {
                TedImagePickerActivity.pending = emitter;
                Intent intent = new Intent(context, TedImagePickerActivity.class)
                        .putExtras(options)
                        .putExtra(TedImagePickerActivity.MULTIPLE, multiple);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            });
        }
    }
}
