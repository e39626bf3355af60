/*
 * Fetches registration sections through RegisterSection and builds a titled group of radio buttons
 * or check boxes for each one. It records the user's picks in each section's selectedSet. The
 * errorPhrase field drives the flow: updateEmptyText reports it to the host activity and then
 * either shows it as a tappable message or hides the message and starts a new request. Results
 * come back through one of the two finishRequest callbacks. fillVisitorInfo later copies the
 * loaded sections into a RegisterVisitor.
 */
package com.teldelor.demo.fragments.register;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.models.register.RegisterSection;
import com.teldelor.demo.models.register.RegisterSectionField;
import com.teldelor.demo.models.register.RegisterSectionType;
import com.teldelor.demo.models.register.RegisterVisitor;
import com.teldelor.demo.tools.ColorManager;

import java.util.List;

public class VisitorInfoRegisterFragment extends Fragment implements View.OnClickListener,  RegisterSection.ResponseListener {
    private final static String TAG = "VisitorInfoRegister";

    /**
     * Shows either the current error, which can be tapped to retry, or the empty-result message.
     */
    private TextView emptyText;
    /**
     * Null until a non-empty result arrives. fillVisitorInfo reads it.
     */
    private List<RegisterSection> sectionList;
    private ProgressBar progressBar;
    /**
     * A null or empty value means no error, and updateEmptyText then sends a request.
     */
    private String errorPhrase;
    /**
     * Set only when the host activity implements OnResultInfoListener, and cleared on detach.
     */
    private OnResultInfoListener listener;

    public interface OnResultInfoListener {
        void registerInfoHasError(String errorPhrase);
    }

    public VisitorInfoRegisterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_reg_visitor_info, container, false);
        progressBar = view.findViewById(com.teldelor.successk.app1.R.id.progress);
        progressBar.getIndeterminateDrawable().setColorFilter(ColorManager.getPrimaryTintColor(), PorterDuff.Mode.SRC_ATOP);
        emptyText = view.findViewById(com.teldelor.successk.app1.R.id.empty_text);
        // When errorPhrase is empty, as on first creation, this call also starts the section
        // request.
        updateEmptyText();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is allowed. It just gets no error
        // callbacks.
        if (OnResultInfoListener.class.isInstance(context)) {
            listener = (OnResultInfoListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    void updateEmptyText() {
        // The host is told on every update, including with null when there is no error.
        if (listener != null) {
            listener.registerInfoHasError(errorPhrase);
        }
        if (!TextUtils.isEmpty(errorPhrase)) {
            emptyText.setText(errorPhrase);
            emptyText.setOnClickListener(this);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setText(R.string.reg_visitor_info_empty);
            emptyText.setOnClickListener(null);
            emptyText.setVisibility(View.GONE);
            // Each call that arrives with an empty phrase sends a fresh request.
            requestInfoSections();
        }
    }

    private void requestInfoSections() {
        // The fragment passes itself as the ResponseListener, so the result comes back through one
        // of the finishRequest methods.
        RegisterSection.requestSections(this);
    }

    @Override
    public void finishRequest(List<RegisterSection> sections, String errorPhrase) {
        finishRegisterSectionRequest(sections, errorPhrase);
    }

    @Override
    public void finishRequest(List<RegisterSection> sections, int errorPhrase) {
        // Resource id 0 means no error. A fragment that has left its screen has no resources.
        if (isAdded()) {
            finishRegisterSectionRequest(sections, errorPhrase == 0 ? null : getResources().getString(errorPhrase));
        }
    }

    private void finishRegisterSectionRequest(List<RegisterSection> sections, String errorPhrase) {
        // A non-empty list is used even when an error phrase is also given. With no sections, for
        // example an empty list and "Timeout", setErrorPhrase shows "Timeout" as a tappable retry
        // message. An empty list with no phrase only shows the empty-result text.
        if (sections != null && !sections.isEmpty()) {
            // The section objects are kept so that fillVisitorInfo returns them with the
            // selections made on them.
            sectionList = sections;
            configureSections(sectionList);
        } else {
            if (TextUtils.isEmpty(errorPhrase)) {
                showEmptyInfo();
            } else {
                setErrorPhrase(errorPhrase);
            }
        }
    }

    public void fillVisitorInfo(RegisterVisitor visitor) {
        // Replaces the visitor's sections; if nothing has loaded, the list ends up empty. The same
        // section objects are shared, so later taps also change what the visitor holds.
        visitor.sections.clear();
        if (sectionList != null) {
            visitor.sections.addAll(sectionList);
        }
    }

    private void showEmptyInfo() {
        // Without a view, nothing is shown.
        if (getView() != null) {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    private void configureSections(List<RegisterSection> sections) {
        final View view = getView();
        // If the view is gone, no buttons are built, but sectionList has already been stored.
        LinearLayout sectionsLayout = view != null ? (LinearLayout) view.findViewById(R.id.container) : null;
        if (sectionsLayout != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (final RegisterSection section : sections) {
                View box = null;
                int layout = 0;
                // The layout is chosen by section type; only Radio and CheckBox have one.
                switch (section.type) {
                    case Radio:
                        layout = R.layout.register_section_radio;
                        break;
                    case CheckBox:
                        layout = R.layout.register_section_check;
                        break;
                }
                box = inflater.inflate(layout, sectionsLayout, false);
                if (box != null) {
                    ViewGroup sectionGroup = box.findViewById(R.id.section_fields_group);
                    // One listener per section is shared by all of that section's buttons, so taps
                    // update the same selectedSet.
                    View.OnClickListener onClickListener = new OnBoxClickListener(section);
                    switch (section.type) {
                        case Radio: {
                            for (final RegisterSectionField field : section.fields) {
                                sectionGroup.addView(radioFromField(field, onClickListener));
                            }
                            break;
                        }
                        case CheckBox: {
                            for (final RegisterSectionField field : section.fields) {
                                sectionGroup.addView(checkBoxFromField(field, onClickListener));
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    ((TextView) box.findViewById(R.id.section_name)).setText(section.title);
                    // Sections are appended in list order, below any added earlier.
                    sectionsLayout.addView(box);
                }
            }
        }
    }

    private RadioButton radioFromField(RegisterSectionField field, View.OnClickListener listener) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RadioButton b = new RadioButton(getActivity());
        b.setText(field.name);
        b.setLayoutParams(layoutParams);
        // The tag holds the field id, and the box listener reads it back as a Long.
        b.setTag(field.getId());
        b.setOnClickListener(listener);
        return b;
    }

    private CheckBox checkBoxFromField(RegisterSectionField field, View.OnClickListener listener) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        CheckBox c = new CheckBox(getActivity());
        c.setText(field.name);
        c.setLayoutParams(layoutParams);
        // The tag holds the field id for OnBoxClickListener, just as with radio buttons.
        c.setTag(field.getId());
        c.setOnClickListener(listener);
        return c;
    }

    @Override
    public void onClick(View v) {
        // Only emptyText has this fragment as its click listener, and only while an error is
        // showing.
        if (v == emptyText) {
            emptyText.setVisibility(View.GONE);
            // Clearing the error starts the new request.
            setErrorPhrase(null);
        }
    }

    /**
     * Every call reaches updateEmptyText, so passing null or "" also sends a new section request.
     */
    public void setErrorPhrase(String errorPhrase) {
        this.errorPhrase = errorPhrase;
        updateEmptyText();
    }

    /**
     * Turns taps into selectedSet changes: a radio section keeps only the last tapped id, while a
     * check-box section toggles ids.
     */
    class OnBoxClickListener implements View.OnClickListener {
        final RegisterSection section;

        OnBoxClickListener(RegisterSection section) {
            this.section = section;
        }

        @Override
        public void onClick(View v) {
            // For a radio section with {3}, a tap on 5 clears the set and then adds 5, giving {5}.
            // A second tap on 3 also gives {3}.
            if (section.type == RegisterSectionType.Radio) {
                section.selectedSet.clear();
            }
            // For a check-box section with {3}, a tap on 3 removes it, leaving {}, and a tap on 5
            // then gives {5}.
            if (section.type == RegisterSectionType.CheckBox && section.selectedSet.contains(v.getTag())) {
                section.selectedSet.remove(v.getTag());
            } else {
                section.selectedSet.add((Long) v.getTag());
            }
        }
    }
}
