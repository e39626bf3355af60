/*
 * Shows an HTML text block with a tinted icon and loads the text's inline images from the network.
 * setText parses the HTML with this layout as the image getter, so each image first appears as a
 * placeholder. A background task then swaps in the downloaded bitmap and sets the text again so
 * the TextView lays it out at its new size. Color updates re-tint the icon through setStyle.
 */
package com.teldelor.demo.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.tools.ColorManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class EPAtAGlanceLayout extends ColorizedLinearLayout implements Html.ImageGetter {
    TextView text;
    private ImageView icon;

    public EPAtAGlanceLayout(final Context context) {
        super(context);
        init(context);
    }

    public EPAtAGlanceLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EPAtAGlanceLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        // In the layout editor nothing is inflated, so text and icon stay null and setStyle is not
        // called.
        if (isInEditMode()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ep_at_a_glance_layout, this, true);
        text = findViewById(R.id.text);
        icon = findViewById(R.id.icon);
        setStyle();
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected void setStyle() {
        icon.setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.MULTIPLY);
    }

    public void setText(String text) {
        // A null text is shown as an empty string.
        this.text.setText(Html.fromHtml(text != null ? text : "", this, null));
    }

    @Override
    public Drawable getDrawable(String source) {
        // Level 0 holds the placeholder at its own size. The returned drawable is the object the
        // TextView keeps, so the download later updates this same object.
        LevelListDrawable mDrawable = new LevelListDrawable();
        Drawable empty = getResources().getDrawable(R.drawable.no_photo_100);
        mDrawable.addLevel(0, 0, empty);
        mDrawable.setBounds(0, 0, empty.getIntrinsicWidth(), empty.getIntrinsicHeight());

        new LoadImage().execute(source, mDrawable);

        return mDrawable;
    }

    class LoadImage extends AsyncTask<Object, Void, Bitmap> {

        private LevelListDrawable mDrawable;

        @Override
        protected Bitmap doInBackground(Object... args) {
            // Arguments come in the order getDrawable passes them: the image URL, then the
            // drawable to update.
            String source = (String) args[0];
            mDrawable = (LevelListDrawable) args[1];
            InputStream is = null;
            try {
                is = new URL(source).openStream();
                return BitmapFactory.decodeStream(is);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Any failure to open the stream ends here with null, which leaves the placeholder
            // showing.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                BitmapDrawable d = new BitmapDrawable(bitmap);
                mDrawable.addLevel(1, 1, d);
                // The new bounds match the bitmap. Setting the text to itself makes the TextView
                // lay out the image span again at that size.
                mDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                mDrawable.setLevel(1);
                CharSequence t = text.getText();
                text.setText(t);
            }
        }
    }
}
