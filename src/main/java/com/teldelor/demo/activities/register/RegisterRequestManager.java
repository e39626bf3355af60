/*
 * Loads the registration forms and their field templates, then registers a visitor, reporting
 * progress and results to whichever RequestHandlerListener is linked. link starts the form list
 * request on first use. Each returned form then gets its own field request, and requestBitInfo
 * tracks which of these are outstanding. prepareRegisterRequest first checks any email field with
 * the server and only then posts every field's parameters. Results go through setStateInfo into
 * stateInfo, and handleStateInfo shows them only while a listener is linked, so a result that
 * arrives between unLink and link is reported after relinking.
 */
package com.teldelor.demo.activities.register;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.teldelor.demo.R;
import com.teldelor.demo.fragments.register.EditorViewHolder;
import com.teldelor.demo.models.register.ResponseCheckEmail;
import com.teldelor.demo.models.register.forms.ApiRegister;
import com.teldelor.demo.models.register.forms.Form;
import com.teldelor.demo.models.register.forms.FormField;
import com.teldelor.demo.models.register.forms.FormFieldWrap;
import com.teldelor.demo.models.register.forms.FormTemplate;
import com.teldelor.demo.models.register.forms.Grid;
import com.teldelor.demo.models.register.forms.GridRow;
import com.teldelor.demo.tools.request.ApiCommunicatorReceiver;
import com.teldelor.demo.tools.request.ApiError;
import com.teldelor.demo.tools.request.ApiRequest;
import com.teldelor.demo.tools.request.ResponseListener;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RegisterRequestManager {

    private static final String TAG = "RegisterRequestManager";
    private List<Form> formList;

    /**
     * Holds the current step. One-shot result states are reset to None once they have been shown.
     */
    private StateInfo stateInfo = StateInfo.None;

    // bit i is set while the fields of form i are being requested
    private long requestBitInfo = 0;

    private enum StateInfo {None, SectionsRequestInProgress, SectionListReceived, FormFieldsRequestInProgress, RegisterRequestInProgress, RegisterSuccess, RegisterError, NoInternet, FillAllFields, RegisterInfoHasError, EmailExisted};

    private RequestHandlerListener handlerListener;
    private String errorText;

    /**
     * The editor waiting for a cropped image. It is kept here rather than in the activity, so it
     * survives activity recreation.
     */
    public EditorViewHolder viewHolder;


    public interface RequestHandlerListener {
        void inProgress(boolean state);
        void successRegistration();
        void showError(final String message);
        void showError(final int messageId);
        void prepareFormView(Form form);
        void updateFormList(List<Form> list);
    }

    /**
     * Keeps the server message for handleStateInfo, which shows it once and then clears it.
     */
    private void setRegisterError(String errorText) {
        this.errorText = errorText;
        stateInfo = StateInfo.RegisterInfoHasError;
        handleStateInfo();
    }

    /**
     * Registering is allowed only when the form list is loaded and no form-field request is
     * outstanding.
     */
    boolean enableRegister() {
        return formList != null && requestBitInfo == 0;
    }

    /**
     * On the first link (state None) the form list is requested; otherwise the known list is
     * pushed to the new listener. In both cases handleStateInfo then replays the current state.
     */
    void link(@NonNull RequestHandlerListener handlerListener){
        this.handlerListener = handlerListener;

        if (stateInfo == StateInfo.None){
            // Set before the request so that the following handleStateInfo shows progress.
            stateInfo = StateInfo.SectionsRequestInProgress;
            requestFormList();
        } else {
            if (formList != null) {
                handlerListener.updateFormList(formList);
            }
        }

        handleStateInfo();
    }

    void unLink(){
        this.handlerListener = null;
    }

    private void requestFormList() {
        Form.Request(new ResponseListener<List<Form>>() {
            @Override
            public void onResponse(List<Form> response, ApiError error) {
                // On success the list is stored and passed on; on failure only the error is shown.
                // Either way the state moves to SectionListReceived, which hides the progress
                // view.
                if (response != null){
                    formList = response;
                    if (handlerListener != null){
                        handlerListener.updateFormList(response);
                    }
                    // Starts one field request per form, all at the same time.
                    for (int i = 0; i < formList.size(); i++) {
                        requestFields(i);
                    }
                }else{
                    if (error != null && handlerListener != null){
                        handlerListener.showError(error.getMessage());
                    }
                }

                setStateInfo(StateInfo.SectionListReceived);
            }
        });
    }

    private void requestFields(final int index){
        // For example, index 2 sets bit value 4 and its response toggles it back off.
        // enableRegister therefore allows registering only once every response has arrived.
        requestBitInfo |= 1 << index;

        final Form form = formList.get(index);

        FormTemplate.Companion.Request(form.getId(), new ResponseListener<FormTemplate>() {
            @Override
            public void onResponse(FormTemplate response, ApiError error) {
                requestBitInfo ^= 1 << index;

                if (response != null){
                    form.setFields(response.getFields());
                }else {
                    // Errors without a positive status code are not shown.
                    if (error != null && error.getStatusCode() > 0 && handlerListener != null)
                        handlerListener.showError(error.getMessage());
                }
                // Called on failure too, so the page is refreshed and the activity re-evaluates
                // the register menu item.
                if (handlerListener != null)
                    handlerListener.prepareFormView(form);
            }
        });
    }

    /**
     * Posts params to "registration" through ApiRequest and maps its success, error and
     * no-connection callbacks onto states. An IOException while sending counts as a registration
     * error.
     */
    void runSaveInfoRequest(List<Pair<String, String>> params) {

        setStateInfo(StateInfo.RegisterRequestInProgress);


        ApiRequest request = new ApiRequest();
        try {
            request.receivePost("registration", null, null, params, "register", new ApiCommunicatorReceiver() {
                @Override
                public void receiveResponse(String couldBeNull, String responseBody) {
                    setStateInfo(StateInfo.RegisterSuccess);
                }

                @Override
                public void receiveError(int errorCode, String errorMessage, String responseBody) {
                    setStateInfo(StateInfo.RegisterError);
                }

                @Override
                public void noInternetConnection(String responseBody) {
                    setStateInfo(StateInfo.NoInternet);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            setStateInfo(StateInfo.RegisterError);
        }

    }


    public void setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        handleStateInfo();
    }

    private void handleStateInfo() {
        if (handlerListener != null){
            // The progress view shows only while the form list request or the registration request
            // is in progress.
            handlerListener.inProgress(stateInfo == StateInfo.RegisterRequestInProgress || stateInfo == StateInfo.SectionsRequestInProgress);

            switch (stateInfo) {
                case None:

                    break;
                case SectionListReceived:
                    // Forms whose fields have already arrived (bit clear) are prepared now; the
                    // rest are prepared by their own field response. For example, with bits 0b101
                    // outstanding for three forms, only form 1 is prepared.
                    for (int i = 0; formList != null && i < formList.size() ; i++) {

                        if ((requestBitInfo & 1 << i) == 0){
                            handlerListener.prepareFormView(formList.get(i));
                        }
                    }
                    break;
                case RegisterRequestInProgress:
                    break;
                case RegisterSuccess:
                    handlerListener.successRegistration();
                    // Result states go back to None after being shown, so a later relink does not
                    // show them again.
                    stateInfo = StateInfo.None;
                    break;
                case RegisterError:
                    handlerListener.showError(R.string.error_registration);
                    stateInfo = StateInfo.None;
                    break;
                case EmailExisted:
                    handlerListener.showError(R.string.email_in_use);
                    stateInfo = StateInfo.None;
                    break;
                case NoInternet:
                    handlerListener.showError(R.string.no_internet_connection);
                    stateInfo = StateInfo.None;
                    break;
                case RegisterInfoHasError:
                    if (!TextUtils.isEmpty(errorText)){
                        handlerListener.showError(errorText);
                    }
                    stateInfo = StateInfo.None;
                    break;
            }

            // Cleared only while a listener is linked; otherwise the text waits for the next link.
            errorText = null;
        }
    }

    /**
     * Looks for a field named "email" in all forms, and when several exist the last one found
     * wins. With an email, the server is asked whether it is taken. A free email leads to
     * startRegisterRequest, a taken one to EmailExisted, an error response to its parsed message,
     * and a network failure to RegisterError. Without an email, registration starts directly.
     */
    void prepareRegisterRequest() {
        setStateInfo(StateInfo.RegisterRequestInProgress);

        String email = null;

        for (Form form : formList) {
            List<FormField> fields = form.getFields();
            for (FormField f : fields) {
                String find = getEmailFromFields(f);
                if (find != null) {
                    email = find;
                }
            }
        }

        if (email != null) {
            //prepare email check request
            ApiRequest.Companion.getRetrofit().create(ApiRegister.class).checkEmail(email).enqueue(new Callback<ResponseCheckEmail>() {
                @Override
                public void onResponse(Call<ResponseCheckEmail> call, Response<ResponseCheckEmail> response) {

                    if (response.isSuccessful()) {
                        ResponseCheckEmail body = response.body();
                        if (body != null) {
                            if (!body.emailExists) {
                                startRegisterRequest();
                            } else {
                                setStateInfo(StateInfo.EmailExisted);
                            }
                        }
                    } else{
                        ApiError error = ApiError.Companion.parseError(response);
                        setRegisterError(error.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<ResponseCheckEmail> call, Throwable t) {
                    setStateInfo(StateInfo.RegisterError);
                }
            });
        } else {
            startRegisterRequest();
        }
    }

    private void startRegisterRequest() {

        // Keeps insertion order across forms and fields. A key repeated by a later field replaces
        // the earlier value.
        Map<String, RequestBody> params = new LinkedHashMap<>();

        for (Form form : formList) {
            List<FormField> fields = form.getFields();
            for (FormField f : fields) {
                params.putAll(f.getMapParams());
            }
        }

        ApiRequest.Companion.getRetrofit().create(ApiRegister.class).postRegister(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(TAG, "response: " + response);
                if (response.isSuccessful()) {
                    setStateInfo(StateInfo.RegisterSuccess);
                } else {
                    ApiError error = ApiError.Companion.parseError(response);
                    setRegisterError(error.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "post register", t);
                setStateInfo(StateInfo.RegisterError);
            }
        });
    }

    /**
     * Returns the value of the first field named "email", searching grids depth first, or null
     * when none matches. Non-grid fields are cast to FormFieldWrap.
     */
    private String getEmailFromFields(FormField f) {
        String email = null;
        switch (f.getType()) {
            case GridBlock:
                Grid fg = (Grid) f;
                for (GridRow row : fg.getRows()) {
                    for (FormField field : row.getFields()) {
                        email = getEmailFromFields(field);
                        if (email != null){
                            break;
                        }
                    }
                    if (email != null){
                        break;
                    }
                }
                break;

            default:
                FormFieldWrap ff = (FormFieldWrap) f;
                if (ff.getName().equals("email")){
                    email = ff.getValue();
                }
                break;
        }

        return email;
    }

}
