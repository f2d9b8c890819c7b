package app.forum.api;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.Map;

import app.common.util.AppLog;

/**
 * The forum server's XML-RPC interface. Every method takes the session token first ("" when
 * signed out) and answers a struct with "result" and, on failure, "result_text".
 */
public class ForumApi {
    public static class Result<T> {
        public boolean success;
        // The server's message; null when the server could not be reached.
        public String message;
        public T data;
    }

    public final String url;
    public final XmlRpcClient client = new XmlRpcClient();
    // The session from sign in; null while signed out.
    public String token;

    public ForumApi(String url) throws Exception {
        this.url = url;
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
        config.setConnectionTimeout(10000);
        config.setReplyTimeout(30000);
        client.setConfig(config);
    }

    @SuppressWarnings("unchecked")
    public Result<Map<String, Object>> call(String method, Object... params) {
        Result<Map<String, Object>> result = new Result<>();
        Object[] args = new Object[params.length + 1];
        args[0] = token == null ? "" : token;
        System.arraycopy(params, 0, args, 1, params.length);
        try {
            Map<String, Object> reply = (Map<String, Object>) client.execute(method, args);
            result.success = Boolean.TRUE.equals(reply.get("result"));
            result.message = (String) reply.get("result_text");
            result.data = reply;
        } catch (Exception ex) {
            AppLog.logError(ex);
        }
        return result;
    }

    /** A text field of a reply: user names arrive as base64 bytes. */
    public static String text(Object value) {
        if (value instanceof byte[]) return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
        return value == null ? "" : String.valueOf(value);
    }
}
