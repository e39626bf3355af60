/*
 * Binds a text form field to an EditText and writes each edit back into that field, so the field
 * model holds the current input. The base ViewHolder stores the bound object and sets its label.
 * The bind here adds the value, hint, length limit and tag, and picks an input type from the field
 * name. The watcher is attached once in the constructor and writes to whatever object is bound
 * when the text changes, so bind must run before the user can type. The setText call in bind fires
 * the watcher too, which writes the same value back and turns an empty string into null.
 */
package com.teldelor.demo.fragments.register;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.teldelor.demo.R;
import com.teldelor.demo.models.register.forms.FormFieldText;

import org.joda.time.DateTime;

class TextViewHolder extends ViewHolder<FormFieldText> {
    private static final String TAG = "TextViewHolder";
    private final EditText editText;

    TextViewHolder(View itemView) {
        super(itemView);
        editText = itemView.findViewById(R.id.text);
        // runtime id so holders inflated from the same layout don't share one
        editText.setId(View.generateViewId());
        // The watcher field is already set here because field initializers run right after super()
        // and before the rest of the constructor body.
        editText.addTextChangedListener(watcher);
        Log.d(TAG, "init editText: " + editText);
    }

    @Override
    public void bind(FormFieldText object) {
        super.bind(object);
        editText.setText(this.object.getValue());
        editText.setHint(TextUtils.isEmpty(this.object.getPlaceholder()) ? "" : this.object.getPlaceholder());
        // A null max length becomes Integer.MAX_VALUE, so there is no practical limit. setFilters
        // replaces the whole filter array, so a limit from an earlier bind does not carry over.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(this.object.getMaxLength() == null ? Integer.MAX_VALUE : this.object.getMaxLength()) });
        editText.setTag(object);
        // Names are compared ignoring case. A field whose name matches none of these keeps the
        // input type the EditText already has.
        if (object.getName().equalsIgnoreCase("email")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (object.getName().equalsIgnoreCase("firstName")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        } else if (object.getName().equalsIgnoreCase("tel")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_PHONE);
        } else if (object.getName().equalsIgnoreCase("address")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        } else if (object.getName().equalsIgnoreCase("website")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
        }
    }

    final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d(TAG, "afterTextChanged: editText: " + editText + ", string: " + s);
            // An empty box is stored as null, not as an empty string, so a cleared field and a
            // never-filled field look the same to the model.
            if (TextUtils.isEmpty(s)) {
                object.setValue(null);
            } else {
                object.setValue(String.valueOf(s));
            }
        }
    };
}
