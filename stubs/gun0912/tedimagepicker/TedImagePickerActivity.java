/*
 * Stand-in for the image picker's screen (see builder/TedRxImagePicker.java). It lists the media
 * store's items, newest first, each with its date; a tap chooses a row (or toggles it when several
 * may be chosen); Next emits the chosen content Uris and back emits an error. The toolbar, title,
 * back button, Next button, counter and chosen rows take the builder's colours and typeface.
 */
package gun0912.tedimagepicker;

import android.content.ContentUris;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import io.reactivex.SingleEmitter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TedImagePickerActivity extends AppCompatActivity {
    public static final String CONTENT = "content";
    public static final String TOOLBAR_BACKGROUND = "toolbarBackgroundColor";
    public static final String TOOLBAR_TITLE_COLOR = "toolbarTitleColor";
    public static final String BACK_COLOR = "backButtonColor";
    public static final String BUTTON_TEXT = "buttonText";
    public static final String BUTTON_BACKGROUND = "buttonBackground";
    public static final String COUNTER_COLOR = "mediaCounterTextColor";
    public static final String SELECTED_BACKGROUND = "selectedBackgroundColor";
    public static final String SELECTED_TEXT_COLOR = "selectedTextColor";
    public static final String TYPEFACE = "typeface";
    public static final String DATE_FORMAT = "scrollIndicatorDateFormat";
    public static final String TITLE = "title";
    public static final String MULTIPLE = "multiple";

    /** The request that the builder opened this screen for. */
    public static SingleEmitter<List<Uri>> pending;

    private final List<Uri> uris = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final Set<Integer> chosen = new LinkedHashSet<>();
    private boolean multiple;
    private Typeface typeface;
    private TextView counter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle options = getIntent().getExtras();
        multiple = options.getBoolean(MULTIPLE);
        typeface = options.getInt(TYPEFACE) == 0 ? null : ResourcesCompat.getFont(this, options.getInt(TYPEFACE));
        loadMedia((Uri) options.getParcelable(CONTENT), options.getString(DATE_FORMAT, "yyyy-MM-dd"));

        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(color(options, TOOLBAR_BACKGROUND));
        toolbar.setTitleTextColor(color(options, TOOLBAR_TITLE_COLOR));
        if (options.getInt(TITLE) != 0) {
            toolbar.setTitle(options.getInt(TITLE));
        }
        Drawable back = AppCompatResources.getDrawable(this, androidx.appcompat.R.drawable.abc_ic_ab_back_material).mutate();
        DrawableCompat.setTint(back, color(options, BACK_COLOR));
        toolbar.setNavigationIcon(back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        Button next = new Button(this);
        next.setText(options.getInt(BUTTON_TEXT));
        next.setTextColor(color(options, TOOLBAR_TITLE_COLOR));
        if (options.getInt(BUTTON_BACKGROUND) != 0) {
            next.setBackgroundResource(options.getInt(BUTTON_BACKGROUND));
        }
        next.setTypeface(typeface);
        next.setOnClickListener(v -> done());
        toolbar.addView(next, new Toolbar.LayoutParams(Gravity.END));

        counter = new TextView(this);
        counter.setTextColor(color(options, COUNTER_COLOR));
        counter.setTypeface(typeface);
        counter.setVisibility(multiple ? View.VISIBLE : View.GONE);
        toolbar.addView(counter, new Toolbar.LayoutParams(Gravity.END));

        ListView list = new ListView(this);
        int selectedBackground = color(options, SELECTED_BACKGROUND);
        int selectedText = color(options, SELECTED_TEXT_COLOR);
        // In this stub each row is plain text showing a name and a date, unlike the library, which
        // shows a grid of image thumbnails.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                if (convertView == null) {
                    row.setTag(row.getTextColors());
                }
                boolean isChosen = chosen.contains(position);
                row.setTypeface(typeface);
                row.setBackgroundColor(isChosen ? selectedBackground : 0);
                row.setTextColor(isChosen ? ColorStateList.valueOf(selectedText) : (ColorStateList) row.getTag());
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (!multiple) {
                chosen.clear();
                chosen.add(position);
            } else if (!chosen.remove(position)) {
                chosen.add(position);
            }
            counter.setText(String.valueOf(chosen.size()));
            ((ArrayAdapter<?>) parent.getAdapter()).notifyDataSetChanged();
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(toolbar);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    private int color(Bundle options, String key) {
        return ContextCompat.getColor(this, options.getInt(key));
    }

    private void loadMedia(Uri content, String datePattern) {
        SimpleDateFormat format = new SimpleDateFormat(datePattern, Locale.getDefault());
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED};
        try (Cursor cursor = getContentResolver().query(content, columns, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                uris.add(ContentUris.withAppendedId(content, cursor.getLong(0)));
                labels.add(cursor.getString(1) + "\n" + format.format(new Date(cursor.getLong(2) * 1000)));
            }
        }
    }

    private void done() {
        if (chosen.isEmpty()) {
            return;
        }
        List<Uri> result = new ArrayList<>();
        for (int position : chosen) {
            result.add(uris.get(position));
        }
        SingleEmitter<List<Uri>> emitter = pending;
        pending = null;
        finish();
        if (emitter != null) {
            emitter.onSuccess(result);
        }
    }

    @Override
    public void onBackPressed() {
        SingleEmitter<List<Uri>> emitter = pending;
        pending = null;
        finish();
        if (emitter != null) {
            emitter.tryOnError(new IllegalStateException("Nothing was chosen"));
        }
    }
}
