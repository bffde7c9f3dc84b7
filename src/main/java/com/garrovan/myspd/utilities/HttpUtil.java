/*
 * Performs HTTP GETs through OkHttp wrapped in an Apache-style client and reads successful
 * responses into a String. Every request sends this class's user agent and shares one connect and
 * read timeout.
 */
package com.garrovan.myspd.utilities;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.apache.OkApacheClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

import roboguice.util.Ln;

public class HttpUtil {

    public static final String USER_AGENT = "L6n.org - MySpeed";
    /**
     * Milliseconds, used for both connecting and reading.
     */
    private static final int TIMEOUT = 10000;

    private HttpUtil() {}

    public static HttpResponse get(String pUrl) throws IOException {
        return get(pUrl, TIMEOUT);
    }

    public static HttpResponse get(String pUrl, int pTimeout) throws IOException {
        // A new client is built for every request, so the timeouts here apply to this call only.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(pTimeout, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(pTimeout, TimeUnit.MILLISECONDS);
        OkApacheClient okApacheClient = new OkApacheClient(okHttpClient);
        HttpGet httpGet = new HttpGet(pUrl);
        // Sets Host from the URL's own host part.
        httpGet.setHeader("Host", httpGet.getURI().getHost());
        httpGet.setHeader("User-Agent", USER_AGENT);
        return okApacheClient.execute(httpGet);
    }

    /**
     * Returns the whole body text, or throws IOException for any status other than 200.
     */
    public static String getResultStringFromUrl(String pUrl) throws IOException {
        BufferedReader in = null;
        try {
            // Run the HTTP GET and fetch a response string
            HttpResponse response = get(pUrl);

            // Process response
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                // Closes the unread body before throwing so the connection is not left open.
                response.getEntity().getContent().close();
                throw new IOException("Error reading URL: " + status.toString());
            }

            in = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent()));

            StringWriter sw = new StringWriter();
            BufferedWriter bw = new BufferedWriter(sw);

            String line;
            // readLine strips each line's terminator and newLine adds the platform separator, so
            // every line, including the last, ends with that separator; an empty body gives an
            // empty string.
            while ((line = in.readLine()) != null) {
                bw.append(line);
                bw.newLine();
            }
            bw.close();
            return sw.toString();
        } finally {
            // Failures while closing are only logged, so they never hide the result or the
            // original exception.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Ln.w(e, "Error closing reader");
                }
            }
        }
    }

}
