/*
 * Models one registration form section, with a type, a title, its selectable fields and the set of
 * picked ids, and loads the list of sections from the server. requestSections sends a GET for the
 * regform path and parses the response on a new thread. An object with an error key is reported as
 * a failure, and anything else goes through fromJson. Results from the response path are posted
 * through a Handler made in requestSections; the error, no-connection and IOException paths call
 * the listener directly.
 */
package com.teldelor.demo.models.register;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.teldelor.demo.R;
import com.teldelor.demo.models.BaseObject;
import com.teldelor.demo.tools.request.ApiCommunicatorReceiver;
import com.teldelor.demo.tools.request.ApiRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RegisterSection extends BaseObject {

    private static final String TAG = "RegisterSection";
    private static final String TAG_REGFORM = "regform";

    public final RegisterSectionType type;
    public final String title;
    /**
     * Can be null after parsing when the JSON holds a non-array value here, because the array
     * deserializer returns null.
     */
    public final ArraySectionField fields;
    /**
     * Ids picked by the user; RegisterVisitor.serialize sends one of them for Radio and all of
     * them for CheckBox.
     */
    public final Set<Long> selectedSet;

    private static class RegisterSectionTypeDeserializer implements JsonDeserializer<RegisterSectionType> {
        @Override
        public RegisterSectionType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Matches the JSON string without regard to case; a name that matches nothing becomes
            // Unknown.
            return RegisterSectionType.fromName(json.getAsString());
        }
    }

    /**
     * Parses a JSON array of sections, sorts the sections and the fields inside each in their
     * natural order, and never returns null.
     */
    public static List<RegisterSection> fromJson(String json) {
        List<RegisterSection> answer = null;

        GsonBuilder builder = new GsonBuilder();
        // Both adapters are needed: type arrives as a name string, and fields must tolerate
        // non-array values.
        builder.registerTypeAdapter(RegisterSectionType.class, new RegisterSectionTypeDeserializer());
        builder.registerTypeAdapter(ArraySectionField.class, new ArraySectionField.ArraySectionFieldDeserializer());
        Gson gson = builder.create();

        try {
            answer = gson.fromJson(json, new TypeToken<List<RegisterSection>>(){}.getType());
        } catch (JsonParseException e) {
            Log.e(TAG, "", e);
        }
        // Gson gives null for empty input and the catch leaves answer null, so both cases become
        // an empty list here.
        if (answer == null) {
            answer = new ArrayList<>();
        }

        Collections.sort(answer);
        for (RegisterSection section : answer)
            if (section.fields != null)
                Collections.sort(section.fields);

        return answer;
    }

    /**
     * Gson uses this no-argument constructor when parsing, so a key missing from the JSON keeps
     * these defaults.
     */
    public RegisterSection() {
        super(0L);
        this.type = RegisterSectionType.Unknown;
        this.title = "";
        this.fields = new ArraySectionField();
        this.selectedSet = new HashSet<>();
    }

    /**
     * fromName turns an unmatched type string into Unknown; fields is stored as given, null
     * included.
     */
    public RegisterSection(long id, String type, String title, ArraySectionField fields) {
        super(id);
        this.type = RegisterSectionType.fromName(type);
        this.title = title;
        this.fields = fields;
        this.selectedSet = new HashSet<>();
    }

    /**
     * Success uses the String overload with a null error; failures pass either a message or,
     * through the int overload, a string resource id.
     */
    public interface ResponseListener {
        void finishRequest(List<RegisterSection> sections, String error);
        void finishRequest(List<RegisterSection> sections, int error);
    }

    public static void requestSections(@NonNull final ResponseListener listener) {
        // new Handler() binds to the calling thread's Looper, so the caller must run on a thread
        // that has one; parsed results come back on that thread.
        Handler handler = new Handler();

        try {
            new ApiRequest().receiveGet(TAG_REGFORM, null, null, new ApiCommunicatorReceiver() {
                @Override
                public void receiveResponse(final String response, String url) {
                    // Parsing and tokenizing run on a new thread rather than on the thread that
                    // delivered the response.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONTokener tokener = new JSONTokener(response);
                                // The first JSON value picks the path: an object is checked for an
                                // error key, while anything else, such as an array of sections,
                                // goes straight to parsing.
                                Object object = tokener.nextValue();

                                if (object instanceof JSONObject) {
                                    final JSONObject tmpJson = new JSONObject(response);
                                    // -1000 is the fallback when the key is absent: {"error":3}
                                    // gives 3, which is above -1000 and reports error_message,
                                    // while a missing key gives -1000 and falls through to
                                    // parsing.
                                    long error = tmpJson.optLong("error", -1000);
                                    // an object carrying an error code is reported as a failure
                                    if ((int)error > -1000) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d(TAG, "after 1");
                                                listener.finishRequest(null, tmpJson.optString("error_message", "Unknown error"));
                                            }
                                        });
                                    } else {
                                        // An object without an error key still reaches fromJson,
                                        // which cannot read an object as a list and so yields an
                                        // empty list.
                                        successReceive(listener, response, handler);
                                    }
                                } else {
                                    successReceive(listener, response, handler);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A body that cannot be tokenized, such as an empty or malformed
                                // one, is reported with the exception's message.
                                final String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.finishRequest(null, message);
                                    }
                                });
                            }
                        }
                    }).start();
                }

                @Override
                public void receiveError(int error, String message, String url) {
                    // Called without posting to the handler, so it runs on whichever thread
                    // delivers this callback.
                    listener.finishRequest(null, message);
                }

                @Override
                public void noInternetConnection(String url) {
                    // Passes a string resource id rather than text, through the int overload.
                    listener.finishRequest(null, R.string.no_internet_connection);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // receiveGet threw before any callback, so the listener gets the message at once on
            // the caller's thread.
            listener.finishRequest(null, e.getMessage() != null ? e.getMessage() : "Unknown error");
        }
    }

    private static void successReceive(final ResponseListener listener, String response, Handler handler) {
        // Parses on the worker thread, then posts a list that is never null, though possibly
        // empty, with a null error.
        final List<RegisterSection> sections = RegisterSection.fromJson(response);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "after 2");
                listener.finishRequest(sections, null);
            }
        });
    }
}
