/*
 * Displays a rich-text form field as HTML in a WebView, or a chosen image in its place, and
 * reports taps on either to a listener. A touch-down queues a tap message to arrive 300 ms later.
 * If a link in the page starts loading in that window, the WebView client posts a link message
 * that removes the queued tap, so following a link is not reported as a tap. Both messages pass
 * through one Handler built on the constructing thread's looper, with handleMessage deciding which
 * one to act on.
 */
package com.teldelor.demo.fragments.register;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.teldelor.demo.R;
import com.teldelor.demo.models.register.forms.FormFieldEditor;
import com.teldelor.demo.tools.AppDelegate;

import org.joda.time.DateTime;

public class EditorViewHolder extends ViewHolder<FormFieldEditor> implements Handler.Callback, View.OnTouchListener {

    /**
     * The page wrapper sets a viewport and scales images down to the view width while keeping
     * their proportions.
     */
    private static final String START_WEB = "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width, maximum-scale=4.0'/><style>body{margin:0;padding:0;}img{max-width:100%;height:auto !important;width:auto !important;};</style></head><body>";
    private static final String LEFT_WEB = "</body></html>";


    private final WebView browser;
    private final ImageView imageView;
    private OnClickListener listener;

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Message codes for the handler: a tap on the view, and a link starting to load.
     */
    private static final int CLICK_ON_WEBVIEW = 1;
    private static final int CLICK_ON_URL = 2;
    private final Handler handler;

    EditorViewHolder(View itemView) {
        super(itemView);
        browser = itemView.findViewById(R.id.browser);
        browser.setId(DateTime.now().getMillisOfDay());
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                handler.sendEmptyMessage(CLICK_ON_URL);
                // Returning false lets the WebView load the link itself; the message only cancels
                // the pending tap.
                return false;
            }
        });
        browser.setOnTouchListener(this);
        imageView = itemView.findViewById(com.teldelor.successk.app1.R.id.image_view);
        imageView.setOnTouchListener(this);
        // The Handler uses this holder as its callback, so every queued message reaches
        // handleMessage.
        handler = new Handler(this);
    }

    @Override
    public void bind(FormFieldEditor item) {
        super.bind(item);

        // Four escaped entities are decoded before rendering, so stored text such as
        // "&lt;b&gt;Hi&lt;/b&gt;" displays as bold "Hi". Null or empty text gives an empty body.
        String html = START_WEB + (!TextUtils.isEmpty(object.getText()) ? object.getText().replace("&nbsp;", " ").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">") : "") + LEFT_WEB;
        // The event's API URL is the base, so relative links and image paths in the HTML resolve
        // against it.
        browser.loadDataWithBaseURL(AppDelegate.instance.getEvent().getApiUrl(), html, "text/html", "UTF-8", null);
        browser.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if ((v == browser || v == imageView) && event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only touch-down starts the 300 ms wait; a link load within that time cancels it.
            handler.sendEmptyMessageDelayed(CLICK_ON_WEBVIEW, 300);
        }
        // Returning false lets the WebView and image still handle the touch, including scrolling
        // and links.
        return false;
    }

    /**
     * A non-null URI swaps the WebView for the image and stores the URI on the bound field. Null
     * only swaps the views back and leaves the field's stored URI as it is.
     */
    public void setImageUri(Uri imageUri) {
        if (imageUri != null) {
            browser.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageURI(imageUri);
            object.setImageUri(imageUri);
        } else {
            browser.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == CLICK_ON_URL) {
            // Drops the queued tap, so a link click does not also notify the listener.
            handler.removeMessages(CLICK_ON_WEBVIEW);
        } else if (msg.what == CLICK_ON_WEBVIEW) {
            if (listener != null) {
                listener.onEditorHolderCLick(this);
            }
        } else {
            // Other message codes are not handled here, so the Handler does its default handling.
            return false;
        }
        return true;
    }

    public interface OnClickListener {
        void onEditorHolderCLick(EditorViewHolder holder);
    }
}
