/*
 * Builds a scrollable registration form from a list of FormField objects, with one view and holder
 * per field, and reacts to what the user does in them. Fields arrive through updateFields or are
 * kept by the retained instance, and onCreateView or updateFields turns them into views with
 * prepareViewFrom, which picks a layout and holder by field type and binds the field. Select and
 * hidden fields whose options come from the server ask this fragment for items. Picking a country
 * loads the options of the linked city holder, and picking a category may open a password dialog.
 * Every started HiddenFieldsRequestManager is kept so that onDestroy can cancel it.
 */
package com.teldelor.demo.fragments.register;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.models.VisitorCategory;
import com.teldelor.demo.models.register.forms.FormField;
import com.teldelor.demo.models.register.forms.FormFieldDate;
import com.teldelor.demo.models.register.forms.FormFieldHidden;
import com.teldelor.demo.models.register.forms.FormFieldSelect;
import com.teldelor.demo.models.register.forms.FormTemplate;
import com.teldelor.demo.models.register.forms.HiddenFieldType;
import com.teldelor.demo.models.register.forms.HiddenFieldsRequestManager;
import com.teldelor.demo.models.register.forms.Option;
import com.teldelor.demo.tools.request.ApiError;
import com.teldelor.demo.tools.request.ResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Implements the callbacks of the requestable select, autocomplete and editor holders, so each
 * holder it creates can pass itself back here.
 */
public class RegisterPlaceholderFragment extends Fragment implements SelectRequestableViewHolder.OnItemSelectedListener, SelectRequestableViewHolder.OnItemRequestListener, EditorViewHolder.OnClickListener, AutocompleteRequestableViewHolder.OnItemRequestListener, AutocompleteRequestableViewHolder.OnItemSelectedListener {

    /**
     * Key under which newInstance stores the section id in the arguments bundle.
     */
    private static final String ARG_SECTION_ID = "section_id";
    private static final String TAG = "RegisterPlaceFragment";

    private ScrollView mScrollView;
    private LinearLayout mContentView;
    private View mEmptyText;
    private View mProgress;

    /**
     * Fields of this section; null until updateFields is called, and kept across configuration
     * changes because the instance is retained.
     */
    private List<FormField> mFields;
    private LayoutInflater mInflater;

    /**
     * Every request manager this fragment starts, held so that onDestroy can cancel them.
     */
    private List<HiddenFieldsRequestManager> requestManagers = new ArrayList<>();
    /**
     * Latest country and city holders made by prepareViewFrom; once both exist, the country one is
     * linked to the city one, whichever field comes first.
     */
    private LinkedViewHolder countryHolder;
    private LinkedViewHolder cityHolder;

    private int mSectionId = -1;
    private boolean mRequestInProgress = false;

    private OnResultInfoListener listener;
    private OnCropImageListener cropListener;

    /**
     * The framework recreates fragments through this no-argument constructor, so arguments go
     * through newInstance instead.
     */
    public RegisterPlaceholderFragment() {
    }

    /**
     * Stores the section id in the arguments bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static RegisterPlaceholderFragment newInstance(int sectionNumber) {
        RegisterPlaceholderFragment fragment = new RegisterPlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_ID, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes the section's fields. If the views don't exist yet (mProgress is still null), the
     * fields are only stored and onCreateView builds them later; otherwise the views are built now
     * and the progress view is hidden. An empty list shows the empty text and makes the scroll
     * view invisible rather than gone, so it keeps its space.
     */
    public void updateFields(List<FormField> fields) {
        mFields = fields;
        if(mProgress != null) {
            prepareViews();
            mProgress.setVisibility(View.GONE);
            boolean shouldEmpty = mFields.size() == 0;
            mEmptyText.setVisibility(shouldEmpty ? View.VISIBLE : View.GONE);
            mScrollView.setVisibility(shouldEmpty ? View.INVISIBLE : View.VISIBLE);
        }

    }

    /**
     * Marks the views of fields that failed validation. A view is found by comparing each child's
     * tag with the field, and fields with no matching view are skipped. Only text, textarea and
     * date fields get the error mark; other types are left as they are.
     */
    public void updateWrongFields(List<FormField> wrongFields) {
        for (FormField field : wrongFields) {
            View v = mContentView.findViewWithTag(field);

            if (v != null) {
                switch (field.getType()) {

                    case Text:
                    case Texarea:
                    case Date:
                        setErrorToFieldView(v);
                        break;
                    default:
                        break;
                }

            }


        }
    }

    /**
     * Only TextView instances, EditText included, can show an error; clearing it first makes the
     * message be set again even when the view already shows one.
     */
    private void setErrorToFieldView(View view) {
        if (TextView.class.isInstance(view)) {
            TextView errorTxt = (TextView) view;
            errorTxt.setError(null);
            errorTxt.setError(getContext().getString(R.string.filled));
        }
    }

    /**
     * Writes nothing to the bundle; the retained instance keeps mFields across configuration
     * changes instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each listener is kept only when the host implements its interface, so a host may provide
        // either, both or neither.
        if(OnResultInfoListener.class.isInstance(context)) {
            listener = (OnResultInfoListener) context;
        }
        if(OnCropImageListener.class.isInstance(context))
            cropListener= (OnCropImageListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its fields, holders and request managers, across configuration
        // changes; only the views are rebuilt through onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_register_forms, container, false);

        mScrollView = rootView.findViewById(R.id.scrollView);
        mContentView = rootView.findViewById(R.id.content_wrap);
        mEmptyText = rootView.findViewById(R.id.no_data);
        mProgress = rootView.findViewById(com.teldelor.successk.app1.R.id.progress);
        // Fields already known, from an earlier updateFields or a retained instance, are built at
        // once; otherwise the progress view stays up until updateFields delivers them.
        if(mFields != null) {
            prepareViews();
            mProgress.setVisibility(View.GONE);
            boolean shouldEmpty = mFields.size() == 0;
            mEmptyText.setVisibility(shouldEmpty ? View.VISIBLE : View.GONE);
            mScrollView.setVisibility(shouldEmpty ? View.INVISIBLE : View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that no callback reaches a host activity that is gone.
        listener = null;
        cropListener = null;
    }

    @Override
    public void onDestroy() {
        // Cancels each option request this fragment started before the fragment itself is
        // destroyed.
        for (HiddenFieldsRequestManager manager: requestManagers) {
            manager.cancelRequest();
        }
        super.onDestroy();
    }

    private void requestSectionFields() {

        mRequestInProgress = true;

        if(mProgress !=null)
            mProgress.setVisibility(View.VISIBLE);

        FormTemplate.Companion.Request(mSectionId, new ResponseListener<FormTemplate>() {
            @Override
            public void onResponse(@Nullable FormTemplate value, @Nullable ApiError error) {
                mRequestInProgress = false;

                boolean shouldEmpty;
                if (value != null) {
                    mFields = value.getFields();
                    prepareViews();
                    shouldEmpty = mFields.size() == 0;
                }else {
                    mSectionId = -1;
                    shouldEmpty = true;
                    if (error!=null && error.getStatusCode()>0)
                       showError(error.getMessage());
                }
                mProgress.setVisibility(View.GONE);
                mEmptyText.setVisibility(shouldEmpty ? View.VISIBLE: View.GONE);
                mScrollView.setVisibility(shouldEmpty ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    private void showError(String message) {
        // Show message
        if(isAdded()){
            // Reached only while the fragment is attached, so getActivity returns the host whose
            // content view anchors this long, red snackbar.
            Snackbar bar = Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
            bar.getView().setBackgroundColor(Color.RED);
            bar.show();
        }
    }

    /**
     * Appends one view per field to mContentView in list order. Fields whose type has no case in
     * prepareViewFrom give null and are skipped. The order feeds the country and city linking in
     * prepareViewFrom.
     */
    private void prepareViews() {
        for (FormField field : mFields) {
            View v = prepareViewFrom(field, mContentView, true);
            if(v!=null)
                mContentView.addView(v);
        }
    }


    /**
     * Inflates the layout for the field's type into root without attaching it, creates the
     * matching holder, binds the field and stores the holder as the view's tag; the caller adds
     * the view. high picks the full or the low grid layout and is passed on to the nested fields
     * of a grid block.
     */
    private View prepareViewFrom(FormField field, ViewGroup root, boolean high) {
        View v = null;
        ViewHolder holder = null;
        switch (field.getType()) {
            case Text:
                v = mInflater.inflate(R.layout.register_field_text, root, false);
                holder = new TextViewHolder(v);
                break;

            case Texarea:
                v = mInflater.inflate(R.layout.register_field_textarea, root, false);
                holder = new TextViewHolder(v);
                break;

            case Date:
                v = mInflater.inflate(R.layout.register_field_date, root, false);
                // Date holders get their picker from this fragment, which has the Context the
                // dialog needs.
                holder = new DateViewHolder(v) {
                    @Override
                    protected DatePickerDialog getDatePicker(final FormFieldDate field, final EditText label){
                        return datePicker(field, label);
                    }
                };

                break;
            // Editor fields get no click listener here, so only the Custom fields below reach
            // onEditorHolderCLick.
            case Editor:
                v = mInflater.inflate(R.layout.register_field_editor, root, false);
                EditorViewHolder editorViewHolder = new EditorViewHolder(v);
                holder = editorViewHolder;
                break;
            case Checkbox:
                v = mInflater.inflate(R.layout.register_field_checkbox, root, false);
                holder = new CheckboxViewHolder(v);
                break;

            case CheckboxGroup:
                v = mInflater.inflate(R.layout.register_field_checkgroup, root, false);
                holder = new CheckboxGroupViewHolder(v);
                break;

            case RadioGroup:
                v = mInflater.inflate(R.layout.register_field_radiogroup, root, false);
                holder = new RadioGroupViewHolder(v);
                break;

            case Select:
                FormFieldSelect fieldSelect = (FormFieldSelect) field;
                // System selects with a hidden type get an autocomplete holder that loads its
                // options through itemsRequest. All other selects get a plain spinner, using the
                // multiple layout when the field allows several choices.
                if (fieldSelect.getSystem() && fieldSelect.getHiddenType() != HiddenFieldType.None) {
                    v = mInflater.inflate(AutocompleteRequestableViewHolder.ViewLayoutId, root, false);
                    AutocompleteRequestableViewHolder autocompleteRequestableViewHolder = new AutocompleteRequestableViewHolder(v,this, this);
                    holder = autocompleteRequestableViewHolder;
                    switch (fieldSelect.getHiddenType()) {

                        case Country:
                            countryHolder = autocompleteRequestableViewHolder;
                            // Linking works in either field order: a city seen first is linked
                            // here when the country arrives, and a country seen first is linked in
                            // the City case. For example, fields [City, Country] leave cityHolder
                            // set, and then this branch sets countryHolder.linkedHolder to it.
                            if (cityHolder!=null) {
                                countryHolder.linkedHolder = cityHolder;
                            }

                            break;
                        case City:
                            cityHolder = autocompleteRequestableViewHolder;
                            if (countryHolder!=null) {
                                countryHolder.linkedHolder = cityHolder;
                            }
                            break;
                    }
                }else
                {
                    if(((FormFieldSelect) field).getMultiple()) {
                        v = mInflater.inflate(R.layout.register_field_select_multiple, root, false);
                    }else {
                        v = mInflater.inflate(R.layout.register_field_select, root, false);
                    }
                    holder = new SelectViewHolder(v);
                }
                break;

                // A hidden field is cast both to FormFieldSelect and to FormFieldHidden, so its
                // object must be both; its options are shown in a spinner filled through
                // itemsRequest.
                case Hidden:
                    if(((FormFieldSelect) field).getMultiple()) {
                        v = mInflater.inflate(R.layout.register_field_select_multiple, root, false);
                    }else {
                        v = mInflater.inflate(R.layout.register_field_select, root, false);
                    }
                    SelectRequestableViewHolder requestableHolder = new SelectRequestableViewHolder(v, this, this);
                    holder = requestableHolder;
                    FormFieldHidden fieldHidden = ((FormFieldHidden)field);
                    switch (fieldHidden.getHiddenType()) {

                        case Country:
                            countryHolder = requestableHolder;
                            if (cityHolder!= null && countryHolder!= null) {
                                countryHolder.linkedHolder = cityHolder;
                            }

                            break;
                        case City:
                            cityHolder = requestableHolder;
                            if (cityHolder!= null && countryHolder!= null) {
                                countryHolder.linkedHolder = cityHolder;
                            }
                            break;
                    }




                break;

            // A grid block builds its own child fields by calling back into this method, so nested
            // fields get the same type handling; the holder's flag is forwarded as high.
            case GridBlock:
                v = mInflater.inflate(high ? R.layout.register_field_grid : R.layout.register_field_grid_low, root, false);
                holder = new HeaderViewHolder(v) {
                    @Override
                    protected View prepareViewFrom(FormField field, ViewGroup root, boolean low) {
                        return RegisterPlaceholderFragment.this.prepareViewFrom(field, root, low);
                    }
                };
                break;
            // Uses the same editor layout as Editor, but this holder reports clicks to
            // onEditorHolderCLick.
            case Custom:
                v = mInflater.inflate(R.layout.register_field_editor, root, false);
                EditorViewHolder h = new EditorViewHolder(v);
                h.setListener(this);
                holder = h;
                break;
        }

        // Set value
        if (v!= null && holder!= null) {
                Log.d(TAG, "field: " + field + ", type: " + field.getType() + ", holder: " + holder);
                // For requestable holders, bind already asks this fragment for options before the
                // view is added. The tag holds the holder, not the field.
                holder.bind(field);
                v.setTag(holder);
        }


            return v;
    }

    /**
     * Builds a picker opened at the field's date, or at today when it has none. DatePickerDialog
     * counts months from 0 and Joda from 1, hence the -1 here and the +1 in onDateSet: a field
     * dated 5 March opens at month 2, and picking month 2 stores March.
     */
    private DatePickerDialog datePicker(final FormFieldDate field, final EditText label) {
        DateTime current = null;
        if (field.getDate() == null) {
            // Use the current date as the default date in the picker
            current = DateTime.now();
        }
        else {
            current = field.getDate();
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Stores the chosen day at 00:01 and shows the field's own formatted value rather
                // than the raw numbers.
                DateTime dateTime=  new DateTime(year , (month + 1), dayOfMonth, 0, 1);
                field.setDate(dateTime);
                label.setText(field.getValue());

            }
        }, current.getYear(), current.getMonthOfYear()-1, current.getDayOfMonth());
        return datePickerDialog;
    }

    /**
     * Picking a country in an autocomplete holder requests the options for that country's value
     * and pushes them into the linked city holder. Without a link nothing is requested, and other
     * hidden types are ignored. The error argument is not read, so a failed request pushes
     * whatever list the manager reports.
     */
    @Override
    public void onItemSelected(AutocompleteRequestableViewHolder viewHolder, Option item) {
        switch (viewHolder.object.getHiddenType()) {
            case Country:
                // if country was selected then load next holder items
                if (viewHolder.linkedHolder != null) {
                    // Added to requestManagers before start so that onDestroy can cancel it.
                    HiddenFieldsRequestManager requestManager = new HiddenFieldsRequestManager(viewHolder.object, item.getValue(), new HiddenFieldsRequestManager.OnResultRequestListener() {
                        @Override
                        public void didRequest(@NonNull List<Option> options, ApiError error) {
                            viewHolder.linkedHolder.pushItems(options);
                        }
                    });
                    requestManagers.add(requestManager);
                    requestManager.start();
                }

                break;
        }
    }

    /**
     * Does the same country-to-city loading as the autocomplete variant; a changed category also
     * goes through checkCategoryPassword.
     */
    @Override
    public void onItemSelected(final SelectRequestableViewHolder viewHolder, final Option item) {
        switch (viewHolder.object.getHiddenType()) {
            case Country:
                // if country was selected then load next holder items
                if (viewHolder.linkedHolder != null) {
                    HiddenFieldsRequestManager requestManager = new HiddenFieldsRequestManager(viewHolder.object, item.getValue(), new HiddenFieldsRequestManager.OnResultRequestListener() {
                        @Override
                        public void didRequest(@NonNull List<Option> options, ApiError error) {
                            viewHolder.linkedHolder.pushItems(options);
                        }
                    });
                    requestManagers.add(requestManager);
                    requestManager.start();
                }

                break;

            case Category:
                // category was changed
                checkCategoryPassword(viewHolder, item);
                break;
        }
    }

    /**
     * Asks for the category's code before letting the user keep a protected category. It acts only
     * when the option is past index 0, the single select's placeholder, and carries a
     * VisitorCategory with a non-empty code; any other pick is kept without a dialog. Resetting
     * the spinner to 0 can bring the placeholder back here through the holder's listener, and the
     * index check stops that from opening another dialog.
     */
    private void checkCategoryPassword(final SelectRequestableViewHolder viewHolder, Option item) {
        final FormFieldSelect field  = (FormFieldSelect) viewHolder.object;
        // indexOf uses Option.equals and gives -1 for an item not in the list, which the check
        // below also skips.
        final int itemIndex = field.getOptions().indexOf(item);
        if (item.hasInfo() && itemIndex >0) {
            if (VisitorCategory.class.isInstance(item.getInfo())) {
                VisitorCategory category = ((VisitorCategory)item.getInfo());
                if (!TextUtils.isEmpty(category.code)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.register_confirm_category_password_title);
                    // Inflated against the fragment's root only for layout parameters and not
                    // attached to it; the dialog shows it.
                    final View layout = mInflater.inflate(R.layout.password_confirm_text, (ViewGroup) getView(), false);
                    final EditText input = layout.findViewById(R.id.input);
                    final VisitorCategory finalCategory = category;
                    builder.setView(layout);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing here because we override this button later to change the close behaviour.
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            viewHolder.setSelectedIndex(0);
                            dialog.cancel();
                        }
                    });

                    // Covers cancelling by the back key or by touching outside, which skips the
                    // negative button; both paths return the spinner to the placeholder.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            viewHolder.setSelectedIndex(0);
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener()
                    {
                        @Override
                        public void onShow(final DialogInterface dialog)
                        {
                            // The positive button exists only after show, so its listener is
                            // replaced here; a click on it then no longer closes the dialog by
                            // itself.
                            Button b = ((AlertDialog )dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    final String password = input.getText().toString();
                                    if (finalCategory != null) {
                                        // Check if the password is right
                                        if (password.equals(finalCategory.code)) {
                                            // Close dialog with successful
                                            dialog.dismiss();
                                            viewHolder.setSelectedIndex(itemIndex);
                                        }
                                        else {
                                            // A wrong code keeps the dialog open with an error on
                                            // the input and moves the spinner back to the
                                            // placeholder; a later right code selects itemIndex
                                            // again.
                                            input.setError(getResources().getString(R.string.password_wrong));
                                            viewHolder.setSelectedIndex(0);
                                        }
                                    }

                                }
                            });

                        }
                    });

                    dialog.show();
                }


            }

        }
    }

    /**
     * A field whose views are rebuilt (another tab was shown) gets back the options it already
     * holds, with their choices, and asks for none anew; City's come only from its country.
     */
    private boolean pushLoadedItems(LinkedViewHolder viewHolder) {
        // For example, a single select holding [placeholder, A, B] pushes [A, B] and returns true,
        // while one holding only its placeholder pushes nothing and returns false, so the caller
        // requests the options. A single select must hold at least the placeholder, or subList(1,
        // 0) throws. The copy keeps the pushed list apart from the field's own list, since a
        // subList is only a view of it.
        List<Option> options = viewHolder.object.getOptions();
        // a single select's list starts with its placeholder, which the field adds itself
        options = new ArrayList<>(options.subList(viewHolder.object.getMultiple() ? 0 : 1, options.size()));
        if (!options.isEmpty())
            viewHolder.pushItems(options);
        return !options.isEmpty();
    }

    /**
     * Called from the holder's bind. It reuses options the field already has; otherwise it
     * requests the top-level list with no parent value and pushes the result when it arrives. The
     * error argument is not read.
     */
    @Override
    public void itemsRequest(AutocompleteRequestableViewHolder viewHolder) {
        if (pushLoadedItems(viewHolder))
            return;
        HiddenFieldsRequestManager requestManager = new HiddenFieldsRequestManager(viewHolder.object, null,  new HiddenFieldsRequestManager.OnResultRequestListener() {
            @Override
            public void didRequest(@NonNull List<Option> options, ApiError error) {
                viewHolder.pushItems(options);
            }
        });
        // start returns the manager, which is kept for cancelling in onDestroy.
        HiddenFieldsRequestManager manager = requestManager.start();
        requestManagers.add(manager);
    }

    /**
     * Same as the autocomplete variant, for spinner-backed hidden fields.
     */
    @Override
    public void itemsRequest(SelectRequestableViewHolder viewHolder) {
        if (pushLoadedItems(viewHolder))
            return;
        HiddenFieldsRequestManager requestManager = new HiddenFieldsRequestManager(viewHolder.object, null,  new HiddenFieldsRequestManager.OnResultRequestListener() {
            @Override
            public void didRequest(@NonNull List<Option> options, ApiError error) {
                viewHolder.pushItems(options);
            }
        });
        HiddenFieldsRequestManager manager = requestManager.start();
        requestManagers.add(manager);
    }


    /**
     * Only an editor field named photo is handed on, and only when the host implements
     * OnCropImageListener; other editor clicks do nothing.
     */
    @Override
    public void onEditorHolderCLick(EditorViewHolder holder) {
        if (holder.object.getName().equals("photo")) {
           if(cropListener!=null)
               cropListener.cropImage(holder);
        }
    }

    public interface OnResultInfoListener {
        void registerInfoHasError(String errorMsg);

    }

    /**
     * Implemented by the host activity to receive the editor holder of the clicked photo field.
     */
    public interface OnCropImageListener {
        void cropImage(EditorViewHolder holder);
    }
}
