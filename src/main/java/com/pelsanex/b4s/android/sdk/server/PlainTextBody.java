/*
 * Wraps a string so Retrofit can send and receive it as a raw text body. The nested factory hands
 * out converters only when the declared type is exactly PlainTextBody and returns null otherwise,
 * which lets Retrofit ask the next registered factory. Responses are read whole into the text
 * field, and requests are built from that field under one fixed media type.
 */
package com.pelsanex.b4s.android.sdk.server;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

class PlainTextBody {

    public PlainTextBody(String t) {
        this.text = t;
    }

    public String text;
    private static final MediaType mediaType = MediaType.parse("application/plain; charset=UTF-8");

    static class PlainTextConverterFactory extends Converter.Factory {

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                                Retrofit retrofit) {
            // Exact class equality is used, so subclasses and generic types get no converter from
            // this factory.
            return PlainTextBody.class.equals(type) ? new Converter<ResponseBody, PlainTextBody>() {
                @Override
                public PlainTextBody convert(ResponseBody value) throws IOException {
                    return toPlainTextBody(value);
                }

                PlainTextBody toPlainTextBody(ResponseBody value) throws IOException {
                    // The whole response body is read into memory as one string.
                    return new PlainTextBody(value.string());
                }
            } : null;
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                              Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
            return PlainTextBody.class.equals(type) ? new Converter<PlainTextBody, RequestBody>() {
                @Override
                public RequestBody convert(PlainTextBody value) throws IOException {
                    return toRequestBody(value);
                }

                RequestBody toRequestBody(PlainTextBody value) throws IOException {
                    // Every outgoing body uses the shared media type, so the text is encoded as
                    // UTF-8.
                    return RequestBody.create(mediaType, value.text);
                }
            } : null;
        }

    }
}
