/*
 * Each request starts from prepareRequest, which returns a Builder that already holds the
 * registered device id. Parameters are added, then an execute overload chooses how the answer is
 * delivered. Every overload ends in the JsonResult form, which passes the body as text.
 * ApiListener parses that text with Gson into its type argument, ErrorListener reports only
 * success or failure, and the plain execute ignores the answer. The Retrofit service behind them
 * is built once, on first use.
 */
package com.ralviren.brucha.registration;

import com.gamainmodule.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Calls the app's server: every method is a form-encoded POST to /METHOD, answered with JSON.
 * The server address is the string resource api_url. Answers arrive on the main thread.
 */
public class API {

    /**
     * Built lazily by getService and then shared by every request.
     */
    private static Service service;

    interface Service {
        @FormUrlEncoded
        @POST("/{method}")
        void call(@Path("method") String method, @FieldMap Map<String, String> params, Callback<Response> callback);
    }

    public interface JsonResult {
        void loadComplete(String json);
        void loadError(String error);
    }

    public interface ApiListener<T> {
        void loadComplete(T result);
        void loadError(String errorMessage);
    }

    public interface ErrorListener {
        void loadComplete();
        void loadError(String errorText);
    }

    public static Builder prepareRequest(String method) {
        return new Builder(method);
    }

    /**
     * Synchronized so that concurrent first requests build only one service. The application
     * context must already exist, since the endpoint is read from its resources.
     */
    private static synchronized Service getService() {
        if (service == null) {
            service = new RestAdapter.Builder()
                    .setEndpoint(CurrentApplication.getMainApplicationContext().getString(R.string.api_url))
                    .build().create(Service.class);
        }
        return service;
    }

    public static class Builder {
        private final String method;
        private final Map<String, String> params = new HashMap<>();

        /**
         * The registered device's id goes with every request, since many calls name no user.
         */
        Builder(String method) {
            this.method = method;
            DeviceInfo info = DeviceInfoSingleton.getInstance().getDeviceInfo();
            if (info != null && info.device_id != null) {
                // A later putParam with the key device_id replaces this value.
                params.put("device_id", info.device_id);
            }
        }

        public Builder putParam(String key, String value) {
            params.put(key, value);
            return this;
        }

        /**
         * Sends the list as key[1], key[2]...
         */
        public Builder putAll(String key, List<String> values) {
            for (int i = 0; i < values.size(); i++) {
                // Numbering starts at 1: putAll("ids", ["a", "b"]) adds ids[1]=a and ids[2]=b, and
                // an empty list adds nothing.
                params.put(key + "[" + (i + 1) + "]", values.get(i));
            }
            return this;
        }

        public void execute() {
            execute((JsonResult) null);
        }

        public void execute(final JsonResult listener) {
            getService().call(method, params, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    // Retrofit passes the response twice here, as the typed result and as the raw
                    // response; the first is read and turned into text.
                    if (listener != null) listener.loadComplete(StreamToString.getString(response));
                }

                @Override
                public void failure(RetrofitError error) {
                    // Retrofit reports network faults and unsuccessful HTTP answers here alike,
                    // and listeners get only the message text.
                    if (listener != null) listener.loadError(error.getMessage());
                }
            });
        }

        /**
         * The answer is parsed by Gson into the listener's type argument.
         */
        public <T> void execute(final ApiListener<T> listener) {
            // T is read from the listener's class, so the listener must be a class, such as an
            // anonymous one, whose first interface is ApiListener with a concrete type;
            // ApiListener<Result>, for example, gives Result.
            final Type type = ((ParameterizedType) listener.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
            execute(new JsonResult() {
                @Override
                public void loadComplete(String json) {
                    T result;
                    try {
                        // A body that Gson cannot parse goes to loadError, so loadComplete gets
                        // only the result of a parse that did not throw.
                        result = new Gson().fromJson(json, type);
                    } catch (JsonParseException e) {
                        listener.loadError(e.getMessage());
                        return;
                    }
                    listener.loadComplete(result);
                }

                @Override
                public void loadError(String error) {
                    listener.loadError(error);
                }
            });
        }

        public void execute(final ErrorListener listener) {
            execute(new JsonResult() {
                @Override
                public void loadComplete(String json) {
                    // The body is ignored, and any successful answer counts whatever it says.
                    if (listener != null) listener.loadComplete();
                }

                @Override
                public void loadError(String error) {
                    if (listener != null) listener.loadError(error);
                }
            });
        }
    }
}
