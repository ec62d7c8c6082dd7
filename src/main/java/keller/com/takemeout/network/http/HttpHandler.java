/*
 * Performs one blocking request per call over HttpURLConnection and returns the body text with the
 * status code. On Android this must run off the main thread, where network access throws.
 */
package keller.com.takemeout.network.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Makes the service calls: method GET (1) or POST (2), the parameters sent as a JSON body.
 */
public class HttpHandler {

    public static final int GET = 1;
    public static final int POST = 2;

    public HttpHandler(Context context) {
    }

    public Response makeServiceCall(Context context, String url, int method) {
        // Sends no parameters: a GET, or a POST with an empty body.
        return makeServiceCall(context, url, method, null);
    }

    /**
     * An I/O failure gives an empty body and code -1.
     */
    public Response makeServiceCall(Context context, String url, int method, JSONObject params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any method value other than POST (2) is sent as GET; for example, 1 or 0 both give
            // GET.
            connection.setRequestMethod(method == POST ? "POST" : "GET");
            if (method == POST) {
                // setDoOutput must be set before getOutputStream; the params are written only for
                // POST and ignored for GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                if (params != null) {
                    out.write(params.toString().getBytes("UTF-8"));
                }
                // Closing the stream with null params sends an empty body.
                out.close();
            }
            int code = connection.getResponseCode();
            // Codes from 400 up read the error stream, so a 404 returns the server's error text
            // with code 404. getErrorStream can be null, and read then returns "".
            InputStream in = (code < 400) ? connection.getInputStream() : connection.getErrorStream();
            return new Response(read(in), code);
        } catch (IOException e) {
            e.printStackTrace();
            // -1 can never be an HTTP status, so callers can tell a transport failure apart from
            // any server answer.
            return new Response("", -1);
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, releasing the connection after the body has
                // been read.
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            // Copies 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        // Decoding once after all bytes are collected keeps a UTF-8 character split across two
        // chunks intact.
        return body.toString("UTF-8");
    }

    public static class Response {
        private final String mResponse;
        private final int mCode;

        public Response(String response, int code) {
            mResponse = response;
            mCode = code;
        }

        public String getResponse() {
            return mResponse;
        }

        public int getCode() {
            return mCode;
        }
    }
}
