/*
 * Builds one Retrofit instance when the class loads and creates services from it. Its XML
 * converter is a Simple XML Persister in which Boolean and FormField.FieldType values go through
 * custom transformers and FormFieldWrap is bound to FieldsConverter. The client and base URL come
 * from ApiRequest and AppDelegate, so AppDelegate.instance must be set before this class is first
 * used. A nested factory wraps the next response converter so that a failed conversion yields null
 * instead of an IOException.
 */
package com.teldelor.demo.tools.request;

import android.util.Log;

import com.teldelor.demo.models.register.forms.BoolTransformer;
import com.teldelor.demo.models.register.forms.FieldTypeTransformer;
import com.teldelor.demo.models.register.forms.FieldsConverter;
import com.teldelor.demo.models.register.forms.FormField;
import com.teldelor.demo.models.register.forms.FormFieldWrap;
import com.teldelor.demo.tools.AppDelegate;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class ServiceXMLGenerator {

    static public Retrofit retrofit;

    static {
        Registry registry = new Registry();
        RegistryStrategy strategy = new RegistryStrategy(registry);

        BoolTransformer boolTransformer = new BoolTransformer();
        FieldTypeTransformer fieldTypesTransformer = new FieldTypeTransformer();
        RegistryMatcher m = new RegistryMatcher();
        m.bind(Boolean.class, boolTransformer);
        m.bind(FormField.FieldType.class, fieldTypesTransformer);
        Persister persist = new Persister(strategy, m);

        FieldsConverter fieldsConverter = new FieldsConverter(persist);
        try {
            // If binding fails, the error is only printed and setup continues.
            registry.bind(FormFieldWrap.class, fieldsConverter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        retrofit = new Retrofit.Builder()
                .client(ApiRequest.Companion.getClient())
                .baseUrl(AppDelegate.instance.getCommonSettings().getApiUrl())
                .addConverterFactory(SimpleXmlConverterFactory.create(persist))
                .build();
    }

    public static <S> S createService(Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }

    /**
     * nextResponseBodyConverter skips this factory and returns the next one that can handle the
     * type, so this factory must be added ahead of the XML factory to wrap it.
     */
    public static class NullOnEmptyConverterFactory extends Converter.Factory {

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody body) throws IOException {
                    Log.d("responseBodyConverter","length: " + body.contentLength());
                    try {
                        return delegate.convert(body);
                    } catch (IOException e) {
                        // Only an IOException from the delegate is logged and turned into a null
                        // result; other exceptions still propagate.
                        Log.e("", "error", e);
                        return null;
                    }
                }
            };
        }
    }

}
