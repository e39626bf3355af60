/*
 * Renders registration form fields in a list, choosing a row layout and holder class by each
 * field's type. getView reuses a convert view only when its holder was last bound to a field of
 * the same type; otherwise it inflates that type's layout and tags the view with a new holder.
 * Every path ends in bind, which stores the field in the holder and shows its label parsed as
 * HTML. Text holders write edits back into the bound field through a TextWatcher, so the field
 * models carry the form's current values. Editor and custom fields show their text in a WebView
 * inside a fixed HTML page, and view types are the field-type ordinals.
 */
package com.teldelor.demo.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.adapters.base.CustomArrayAdapter;
import com.teldelor.demo.models.register.forms.FormField;
import com.teldelor.demo.models.register.forms.FormFieldCheckbox;
import com.teldelor.demo.models.register.forms.FormFieldCheckboxGroup;
import com.teldelor.demo.models.register.forms.FormFieldDate;
import com.teldelor.demo.models.register.forms.FormFieldEditor;
import com.teldelor.demo.models.register.forms.FormFieldRadioGroup;
import com.teldelor.demo.models.register.forms.FormFieldSelect;
import com.teldelor.demo.models.register.forms.FormFieldText;
import com.teldelor.demo.models.register.forms.Grid;
import com.teldelor.demo.tools.AppDelegate;

import java.util.List;

public class RegisterFormAdapter extends CustomArrayAdapter<FormField> {

    /**
     * Page prefix that sets the viewport to device width with zoom up to 4x, removes body margin
     * and padding, and scales images down to the row width; LEFT_WEB closes the page.
     */
    private static final String START_WEB = "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width, maximum-scale=4.0'/><style>body{margin:0;padding:0;}img{max-width:100%;height:auto !important;width:auto !important;};</style></head><body>";
    private static final String LEFT_WEB = "</body></html>";

    public RegisterFormAdapter(final Context context, final int resource, final List<FormField> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        ViewHolder viewHolder;
        final FormField item = getItem(position);

        // Reuse is keyed on field type, not layout: Date and Text share a layout but use different
        // holder classes. The tag cast holds because every view this method creates is tagged with
        // a holder.
        if (convertView == null || ((ViewHolder) convertView.getTag()).object.getType() != item.getType()) {

            switch (item.getType()){

                case Checkbox:
                    convertView = mInflater.inflate(R.layout.register_field_checkbox, parent, false);
                    viewHolder = new CheckboxViewHolder(convertView);
                    break;
                case CheckboxGroup:
                    convertView = mInflater.inflate(R.layout.register_field_checkgroup, parent, false);
                    viewHolder = new CheckboxGroupViewHolder(convertView);
                    break;
                case Date:
                    convertView = mInflater.inflate(R.layout.register_field_text, parent, false);
                    viewHolder = new DateViewHolder(convertView);
                    break;
                // Editor and Custom fields share the editor layout and WebView holder.
                case Editor:
                case Custom:
                    convertView = mInflater.inflate(R.layout.register_field_editor, parent, false);
                    viewHolder = new EditorViewHolder(convertView);
                    break;
                // Grid blocks get a header row whose bound object is a Grid.
                case GridBlock:
                    convertView = mInflater.inflate(R.layout.register_field_header, parent, false);
                    viewHolder = new HeaderViewHolder(convertView);
                    break;
                case RadioGroup:
                    convertView = mInflater.inflate(R.layout.register_field_checkgroup, parent, false);
                    viewHolder = new RadioGroupViewHolder(convertView);
                    break;
                case Select:
                    convertView = mInflater.inflate(R.layout.register_field_select, parent, false);
                    viewHolder = new SelectViewHolder(convertView);
                    break;
                // Text areas use their own layout but the same holder as plain text, so they get
                // the same write-back and length limit.
                case Texarea:
                    convertView = mInflater.inflate(R.layout.register_field_textarea, parent, false);
                    viewHolder = new TextViewHolder(convertView);
                    break;
                // Text and any type not listed above fall back to the single-line text row.
                case Text:
                default:
                    convertView = mInflater.inflate(R.layout.register_field_text, parent, false);
                    viewHolder = new TextViewHolder(convertView);
                    break;
            }

            convertView.setTag(viewHolder);
        } else viewHolder = (ViewHolder) convertView.getTag();

        // Runs for both new and reused views, so every row shows the field at this position.
        viewHolder.bind(item);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per FieldType constant; with getItemViewType returning the ordinal, types
        // run from 0 to count minus 1, as ListView requires.
        return FormField.FieldType.values().length;
    }

    @Override
    public int getItemViewType(final int position) {
        return getItem(position).getType().ordinal();
    }

    @Override
    protected boolean checkValue(final String code, final FormField value) { return false; }

    /**
     * Used for Text, Texarea and unlisted types; the bound object is read as a FormFieldText.
     */
    private class TextViewHolder extends ViewHolder<FormFieldText>{

        private final EditText editText;

        /**
         * Attached once per holder, it writes into whichever field is bound at the time of the
         * change; empty text is stored as null rather than an empty string.
         */
        private final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) { }
            @Override
            public void afterTextChanged(final Editable s) {
                if (TextUtils.isEmpty(s)) object.setValue(null);
                else object.setValue(String.valueOf(s));
            }
        };

        TextViewHolder(final View view) {
            super(view);
            editText = view.findViewById(R.id.text);
            editText.addTextChangedListener(watcher);
        }

        @Override
        public void bind(FormField item){
            super.bind(item);
            // super.bind has already switched object to the new field, so the watcher fired by
            // setText writes into the new field, not the previous one. Swapping these two steps
            // would copy the new text into the old field.
            editText.setText(object.getValue());
            editText.setHint(TextUtils.isEmpty(object.getPlaceholder()) ? "" : object.getPlaceholder());
            // The filter list is replaced on each bind so a previous field's limit doesn't carry
            // over; a null max length becomes Integer.MAX_VALUE, so no limit applies.
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(object.getMaxLength() == null ? Integer.MAX_VALUE : object.getMaxLength()) });
        }
    }

    private class EditorViewHolder extends ViewHolder<FormFieldEditor>{
        private final WebView browser;

        EditorViewHolder(final View view) {
            super(view);
            browser = view.findViewById(R.id.browser);
        }

        @Override
        public void bind(FormField item) {
            super.bind(item);

            String text = START_WEB;
            // Turns the four entities back into characters so escaped markup renders as HTML; for
            // example "&lt;b&gt;Hi&lt;/b&gt;" becomes "<b>Hi</b>". Empty or null text yields just
            // the page frame.
            if (!TextUtils.isEmpty(object.getText())){
                text += object.getText()
                        .replace("&nbsp;", " ")
                        .replace("&quot;", "\"")
                        .replace("&lt;", "<")
                        .replace("&gt;", ">");
            }
            text += LEFT_WEB;

            // Relative links and image paths in the text resolve against the current event's API
            // URL.
            browser.loadDataWithBaseURL(AppDelegate.instance.getEvent().getApiUrl(), text, "text/html", "UTF-8", null);
        }
    }

    /**
     * Binding sets only the label shown in the shared text layout.
     */
    private class DateViewHolder extends ViewHolder<FormFieldDate>{
        DateViewHolder(final View view) {
            super(view);
        }

        @Override
        public void bind(FormField item) {
            super.bind(item);

        }
    }

    /**
     * Binding sets only the label.
     */
    private class SelectViewHolder extends ViewHolder<FormFieldSelect>{
        SelectViewHolder(final View view) {
            super(view);
        }

        @Override
        public void bind(FormField item) {
            super.bind(item);

        }
    }

    /**
     * Binding sets only the label in the shared group layout.
     */
    private class RadioGroupViewHolder extends ViewHolder<FormFieldRadioGroup>{
        RadioGroupViewHolder(final View view) {
            super(view);
        }

        @Override
        public void bind(FormField item) {
            super.bind(item);

        }
    }

    /**
     * Binding sets only the label in the shared group layout.
     */
    private class CheckboxGroupViewHolder extends ViewHolder<FormFieldCheckboxGroup>{
        CheckboxGroupViewHolder(final View view) {
            super(view);
        }

        @Override
        public void bind(FormField item) {
            super.bind(item);

        }
    }

    /**
     * Binding sets only the label.
     */
    private class CheckboxViewHolder extends ViewHolder<FormFieldCheckbox>{
        CheckboxViewHolder(final View view) {
            super(view);
        }

        @Override
        public void bind(FormField item) {
            super.bind(item);

        }
    }

    /**
     * Header row for a grid block.
     */
    private class HeaderViewHolder extends ViewHolder<Grid>{
        HeaderViewHolder(final View view) {
            super(view);
        }

        @Override
        public void bind(FormField item) {
            super.bind(item);
            // Runs after super.bind, so getShowl overrides the visibility that setLabel chose.
            label.setVisibility(object.getShowl() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Base holder; the label view may be missing from a layout, in which case setLabel does
     * nothing. bind casts to T unchecked, which holds because getView pairs each field type with
     * the matching holder class.
     */
    class ViewHolder<T extends FormField>{
        T object;
        final TextView label;

        ViewHolder(final View view){
            label = view.findViewById(R.id.label);
        }

        public void bind(final FormField item){
            object = (T) item;
            setLabel(object.getLabel());
        }

        protected void setLabel(final String label){
            if (this.label == null) return;

            // Null or empty labels hide the view instead of showing a blank line.
            if (TextUtils.isEmpty(label)) {
                this.label.setVisibility(View.GONE);
                return;
            }

            this.label.setVisibility(View.VISIBLE);

            Spanned spanned;
            // API 24 and later take a mode flag, and legacy mode matches what the one-argument
            // call does on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                spanned = Html.fromHtml(label, Html.FROM_HTML_MODE_LEGACY);
            else spanned = Html.fromHtml(label);

            this.label.setText(spanned);
        }
    }
}
