/*
 * Info row for an event: renders the event description from HTML, collapses it to four lines, and
 * after layout shows a more/less switcher when the text reaches four lines. The textCondenced flag
 * is shared by updateData, which resets it to collapsed on each bind, and by the switcher's click
 * listener, which flips it.
 */
package com.teldelor.demo.adapters.contents;

import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.models.contents.EventContentModel;
import com.teldelor.demo.tools.ColorManager;

class EventViewHolderInfo extends EventViewHolder {
    @Override
    public void updateData (EventContentModel data) {
        // An empty or null description hides the whole text area.
        if (!TextUtils.isEmpty(data.event.getDescription())) {
            textWrap.setVisibility(View.VISIBLE);
            // From Android N the flag form of fromHtml is used; older versions only have the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text.setText(Html.fromHtml(data.event.getDescription(), Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                text.setText(Html.fromHtml(data.event.getDescription()));
            }
            textCondenced = true;
            text.setMaxLines(4);

            // the line count is only known once the text has been laid out
            text.post(new Runnable() {
                @Override
                public void run () {
                    Layout layout = text.getLayout();
                    if (layout != null) {
                        // Text of exactly four lines also gets the switcher, since the test is
                        // four or more; a three-line description goes to the else branch.
                        if (layout.getLineCount() >= 4) {
                            switcher.setVisibility(View.VISIBLE);
                            switcher.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick (View v) {
                                    // When collapsed, a tap expands to unlimited lines and
                                    // relabels the switcher as less; when expanded, it goes back
                                    // to four lines and relabels it as more.
                                    if (textCondenced) {
                                        switcher.setText(context.getResources().getString(R.string.less));
                                        text.setMaxLines(Integer.MAX_VALUE);
                                    }
                                    else {
                                        switcher.setText(context.getResources().getString(R.string.more));
                                        text.setMaxLines(4);
                                    }
                                    textCondenced = !textCondenced;
                                }
                            });
                        }
                        else {
                            // Short text needs no ellipsis, and any listener left by an earlier
                            // binding of this recycled row is removed.
                            text.setEllipsize(null);
                            switcher.setVisibility(View.GONE);
                            switcher.setOnClickListener(null);
                        }
                    }
                    else {
                        // Without a layout there is no line count yet, so the switcher stays
                        // hidden.
                        switcher.setVisibility(View.GONE);
                    }
                }
            });
            // setCurrentText sets the label without running the fade animation, so a rebound row
            // shows more at once.
            switcher.setCurrentText(context.getResources().getString(R.string.more));
        }
        else {
            textWrap.setVisibility(View.GONE);
        }
    }

    private final View textWrap;
    private final TextSwitcher switcher;
    private final TextView text;

    private boolean textCondenced;

    static final EventContentModel.ContentType TYPE = EventContentModel.ContentType.Info;
    static int LayoutId = R.layout.exhibitor_item_info;

    EventViewHolderInfo (View view) {
        super(view);
        itemType = TYPE;
        text = view.findViewById(R.id.text);
        textWrap = view.findViewById(R.id.text_wrap);

        // Both TextSwitcher children are tinted because the switcher alternates between them on
        // each setText.
        switcher = view.findViewById(R.id.switcher);
        ((TextView)switcher.getChildAt(0)).setTextColor(ColorManager.getPrimaryTintColor());
        ((TextView)switcher.getChildAt(1)).setTextColor(ColorManager.getPrimaryTintColor());
        Animation in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        switcher.setInAnimation(in);
        switcher.setOutAnimation(out);
        // The shared layout's website block is hidden once here and never shown for events.
        View webWrap = view.findViewById(R.id.web_wrap);
        webWrap.setVisibility(View.GONE);
    }
}
