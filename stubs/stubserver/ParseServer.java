// Stand-in server for the Parse backend: not the real Parse service. It answers only the class
// queries the app makes (POST <server>classes/<Class> with a JSON body holding an equality "where"
// and an optional "limit") from a JSON data file that maps class name -> array of objects; an
// unknown class gives an empty result list. Start it from a test with
// ParseServer.start(1337, new File("stubs/stubserver/parse-data.json")), or from the project root
// with `mvn -q compile exec:java -Dexec.mainClass=stubserver.ParseServer` (optional
// -Dexec.args="<port> <data file>", defaults 1337 and stubs/stubserver/parse-data.json); it then
// serves http://127.0.0.1:<port>/parse/ until killed.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Answers each class query from the data file's array for that class, in file order, keeping the
 * objects whose fields equal every where value; unlike Parse it ignores the application-id
 * headers, reads no skip, order or keys, and returns every match when no limit is given, where
 * Parse stops at 100.
 */
public class ParseServer {

    private static final String CLASSES_PATH = "/parse/classes/";

    private final HttpServer mServer;
    private final JSONObject mData;

    private ParseServer(final HttpServer pServer, final JSONObject pData) {
        mServer = pServer;
        mData = pData;
    }

    public static ParseServer start(final int pPort, final File pDataFile) throws IOException {
        final JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(pDataFile.toPath()), StandardCharsets.UTF_8));
        } catch (final JSONException e) {
            throw new IOException("Bad data file " + pDataFile, e);
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
        final ParseServer parseServer = new ParseServer(server, data);
        server.createContext(CLASSES_PATH, parseServer::handle);
        server.start();
        return parseServer;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(final HttpExchange pExchange) throws IOException {
        final String className = pExchange.getRequestURI().getPath().substring(CLASSES_PATH.length());
        int status = 200;
        String answer;
        try {
            final JSONObject body = new JSONObject(new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // "where" is itself JSON text inside the body; "limit" comes as a string.
            final JSONObject where = body.has("where") ? new JSONObject(body.getString("where")) : new JSONObject();
            final int limit = body.has("limit") ? body.getInt("limit") : Integer.MAX_VALUE;
            final JSONArray objects = mData.optJSONArray(className);
            final JSONArray results = new JSONArray();
            for (int i = 0; objects != null && i < objects.length() && results.length() < limit; i++) {
                final JSONObject object = objects.getJSONObject(i);
                if (matches(object, where)) {
                    results.put(object);
                }
            }
            answer = new JSONObject().put("results", results).toString();
        } catch (final JSONException e) {
            // 107 is Parse's code for invalid JSON.
            status = 400;
            answer = "{\"code\":107,\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        pExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        pExchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = pExchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Every key of pWhere must be present in pObject with an equal value; numbers compare by value,
     * so 8414 matches 8414.0.
     */
    private static boolean matches(final JSONObject pObject, final JSONObject pWhere) {
        final Iterator<String> keys = pWhere.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // A where value that is an operator object such as {"$gt":5} is compared here as a
            // plain value, unlike Parse, which applies the operator.
            final Object wanted = pWhere.opt(key);
            final Object actual = pObject.opt(key);
            if (wanted instanceof Number && actual instanceof Number) {
                if (((Number) wanted).doubleValue() != ((Number) actual).doubleValue()) {
                    return false;
                }
            } else if (actual == null || !actual.equals(wanted)) {
                return false;
            }
        }
        return true;
    }

    public static void main(final String[] pArgs) throws IOException {
        final int port = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 1337;
        final File dataFile = new File(pArgs.length > 1 ? pArgs[1] : "stubs/stubserver/parse-data.json");
        start(port, dataFile);
        System.out.println("Parse stand-in serving " + dataFile + " at http://127.0.0.1:" + port + "/parse/");
    }
}
