/*
 * Info row for an exhibitor: renders the HTML description collapsed to four lines, adds a
 * more/less switcher once layout shows four or more lines, and shows the website when one is set.
 * textCondenced is shared by updateData, which resets it to collapsed on each bind, and by the
 * switcher listener, which flips it.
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
import com.teldelor.demo.models.contents.ExhibitorContentModel;
import com.teldelor.demo.tools.ColorManager;

class ExhibitorViewHolderInfo extends ViewHolder {
    @Override
    public void updateData (ExhibitorContentModel data) {
        // An empty or null description hides the text area, but the website part below is still
        // bound.
        if (!TextUtils.isEmpty(data.exhibitor.getDescription())) {
            textWrap.setVisibility(View.VISIBLE);
            // Android N and later take the mode flag; older versions use the one-argument
            // fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text.setText(Html.fromHtml(data.exhibitor.getDescription(), Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                text.setText(Html.fromHtml(data.exhibitor.getDescription()));
            }
            textCondenced = true;
            text.setMaxLines(4);

            // the line count is only known once the text has been laid out
            text.post(new Runnable() {
                @Override
                public void run () {
                    Layout layout = text.getLayout();
                    if (layout != null) {
                        // Exactly four lines still counts; a two-line description hides the
                        // switcher and drops the ellipsis.
                        if (layout.getLineCount() >= 4) {
                            switcher.setVisibility(View.VISIBLE);
                            switcher.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick (View v) {
                                    // Each tap swaps between unlimited lines with the less label
                                    // and four lines with the more label.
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
                            text.setEllipsize(null);
                            switcher.setVisibility(View.GONE);
                            // Clears any listener a recycled row may still hold from an earlier,
                            // longer description.
                            switcher.setOnClickListener(null);
                        }
                    }
                    else {
                        // No layout means no line count yet, so the switcher is hidden.
                        switcher.setVisibility(View.GONE);
                    }
                }
            });
            // Sets the more label on the current child without the fade, matching the collapsed
            // state.
            switcher.setCurrentText(context.getResources().getString(R.string.more));
        }
        else {
            textWrap.setVisibility(View.GONE);
        }

        // The website row is shown or hidden on every bind, so a recycled row never keeps the
        // previous exhibitor's site.
        if (TextUtils.isEmpty(data.exhibitor.getWeb())) {
            webWrap.setVisibility(View.GONE);
        }
        else {
            webSite.setText(data.exhibitor.getWeb());
            webWrap.setVisibility(View.VISIBLE);
        }
    }

    private final View textWrap;
    private final TextSwitcher switcher;
    private final TextView text;
    private final TextView webSite;
    private final View webWrap;

    private boolean textCondenced;

    static final ExhibitorContentModel.ContentType TYPE = ExhibitorContentModel.ContentType.Info;
    static int LayoutId = R.layout.exhibitor_item_info;

    ExhibitorViewHolderInfo (View view) {
        super(view);
        itemType = TYPE;
        text = view.findViewById(R.id.text);
        textWrap = view.findViewById(R.id.text_wrap);

        // Both switcher children are tinted, since setText alternates between them.
        switcher = view.findViewById(R.id.switcher);
        ((TextView)switcher.getChildAt(0)).setTextColor(ColorManager.getPrimaryTintColor());
        ((TextView)switcher.getChildAt(1)).setTextColor(ColorManager.getPrimaryTintColor());
        // The fade animations play when the label changes through setText.
        Animation in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        switcher.setInAnimation(in);
        switcher.setOutAnimation(out);
        webSite = view.findViewById(R.id.website);
        webWrap = view.findViewById(R.id.web_wrap);
    }
}
