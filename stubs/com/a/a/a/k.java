/*
 * Stand-in for Volley's Volley.newRequestQueue under the obfuscated name the app calls. The queue
 * is real Volley 1.2.1 over OkHttp, since the JVM's HttpURLConnection refuses PATCH; with the
 * system property firebase.emulator.host, database URLs go to the database stand-in.
 */
package com.a.a.a;

import android.content.Context;

import com.a.a.m;
import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.NoCache;
import com.firebase.client.Firebase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class k {

    /** Volley's Request.Method values in order: GET 0 to PATCH 7. */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    /** Makes and starts a request queue. */
    public static m a(Context context) {
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new OkHttpStack()));
        queue.start();
        return new m(queue);
    }

    private static class OkHttpStack extends BaseHttpStack {

        private final OkHttpClient client = new OkHttpClient();

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            OkHttpClient timed = client.newBuilder()
                    .connectTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS)
                    .readTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS)
                    .build();
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(Firebase.emulatorUrl(request.getUrl()));
            Map<String, String> headers = new HashMap<>(request.getHeaders());
            headers.putAll(additionalHeaders);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            byte[] body = request.getBody();
            String method = request.getMethod() == Request.Method.DEPRECATED_GET_OR_POST
                    ? (body == null ? "GET" : "POST") : METHODS[request.getMethod()];
            RequestBody requestBody = body == null ? null : RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
            Response response = timed.newCall(builder.method(method, requestBody).build()).execute();
            List<Header> responseHeaders = new ArrayList<>();
            for (String name : response.headers().names()) {
                for (String value : response.headers(name)) {
                    responseHeaders.add(new Header(name, value));
                }
            }
            ResponseBody responseBody = response.body();
            return new HttpResponse(response.code(), responseHeaders, (int) responseBody.contentLength(), responseBody.byteStream());
        }
    }
}
