/*
 * Holds free text read from the XML node's text content, plus an optional image picked on the
 * device. Only the image is submitted: when an image Uri is set, getMapParams resolves it to a
 * File through FileUtils and the application context and sends it as image/jpeg. The text never
 * enters the submitted map.
 */
package com.teldelor.demo.models.register.forms;

import android.net.Uri;

import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.simpleframework.xml.Text;

public class FormFieldEditor extends FormFieldWrap {

    /**
     * Text message for current field
     */
    @Text(required = false, data = true)
    String text;
    private Uri imageUri;

    FormFieldEditor() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public Map<String, RequestBody> getMapParams() {
        Map<String, RequestBody> map = new HashMap<>();
        if (imageUri != null) {
            File file = FileUtils.getFile(AppDelegate.instance.getContext(), imageUri);
            RequestBody requestBody =  RequestBody.create(MediaType.parse("image/jpeg"), file);
            // The key embeds a closing quote and a filename, so the part header reads name="logo";
            // filename="<local file name>", which makes the part a file upload named after the
            // local file.
            map.put("logo\"; filename=\"" + file.getName() + "\"", requestBody);
        }
        return map;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }
}
