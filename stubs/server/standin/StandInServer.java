/*
 * Every request passes through handle, which merges query and form fields and picks the answer by
 * the path's ending; paths it does not know get 404, and only requests answered 200 are kept.
 * Receiver settings live in one map that UpdateReceiverSettings and changeReceiverSettings both
 * write and GetReceiverSettings reads. A heartbeat answers "true" while a change is pending, until
 * SetUpdateStatus sends updateFlag=false. SignalR send and abort succeed only with a token that
 * negotiate issued and that abort has not yet removed.
 */
package standin;

import com.elverio.versabadgeasset.objects.JSONSettingsObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the servers the app talks to and this machine does not have: the asset server
 * (REST, SOAP and SignalR), the admin server and Loggr. One HTTP server on a free loopback port
 * keeps everything it receives and answers from what it holds. Whoever starts it reads back what
 * it kept with received(), and changes a receiver's settings as an administrator would with
 * changeReceiverSettings().
 */
public class StandInServer {

    /** One request as the stand-in understood it. */
    public static final class Received {
        public final String method;
        public final String path;
        /** Query and form parameters, or a SOAP call's method and values. */
        public final Map<String, Object> fields;
        public final String body;

        Received(String method, String path, Map<String, Object> fields, String body) {
            this.method = method;
            this.path = path;
            this.fields = fields;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + fields + (body.isEmpty() || !fields.isEmpty() ? "" : " " + body);
        }
    }

    /** Query parameters of UpdateReceiverSettings whose JSONSettingsObject field has another name. */
    private static final Map<String, String> SETTINGS_FIELD_ALIASES = Map.of(
            "manualassetservervalue", "ManualAssetDatabaseValue",
            "manualadminservervalue", "ManualAdminDatabaseValue",
            "launchondeviceboot", "LaunchAppOnDeviceBoot");

    private final HttpServer mServer;
    private final List<Received> mReceived = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> mReceiverSettings = new ConcurrentHashMap<>();
    private final Set<String> mPendingSettingsChanges = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> mSignalRConnections = Collections.synchronizedSet(new HashSet<>());
    private volatile String mLastReceiverID = "";

    public StandInServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** host:port, as the app's server settings and the Loggr host setting take it. */
    public String address() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public List<Received> received() {
        return new ArrayList<>(mReceived);
    }

    /** What arrived at paths containing pathPart, in order. */
    public List<Received> received(String pathPart) {
        List<Received> matching = new ArrayList<>();
        for (Received received : mReceived) {
            if (received.path.contains(pathPart)) {
                matching.add(received);
            }
        }
        return matching;
    }

    public int openSignalRConnections() {
        return mSignalRConnections.size();
    }

    /** An administrator's change: GetReceiverSettings answers it and the heartbeat says "true". */
    public void changeReceiverSettings(String receiverID, String parameter, String value) {
        storeSetting(mReceiverSettings.computeIfAbsent(receiverID, id -> new JsonObject()), parameter, value);
        mPendingSettingsChanges.add(receiverID);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        Map<String, Object> fields = new LinkedHashMap<>(parse(exchange.getRequestURI().getRawQuery()));
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            fields.putAll(parse(body));
        }
        String receiverID = (String) fields.get("receiverId");
        int code = 200;
        String answer = "";
        try {
            if (path.endsWith("/webservices/versabadge2.asmx")) {
                fields.putAll(parseSoapCall(body));
                answer = soapAnswer(fields);
            } else if (path.endsWith("/signalr/negotiate")) {
                String token = UUID.randomUUID().toString();
                mSignalRConnections.add(token);
                answer = "{\"ConnectionToken\":\"" + token + "\"}";
            } else if (path.endsWith("/signalr/send") || path.endsWith("/signalr/abort")) {
                boolean known = path.endsWith("/send") ? mSignalRConnections.contains(fields.get("connectionToken"))
                        : mSignalRConnections.remove(fields.get("connectionToken"));
                code = known ? 200 : 400;
            } else if (path.endsWith("/Settings/UpdateReceiverSettings")) {
                JsonObject settings = mReceiverSettings.computeIfAbsent(receiverID, id -> new JsonObject());
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    storeSetting(settings, field.getKey(), (String) field.getValue());
                }
                mLastReceiverID = receiverID;
                answer = "true";
            } else if (path.endsWith("/Settings/GetReceiverSettings")) {
                JsonObject settings = mReceiverSettings.get(receiverID);
                code = settings == null ? 404 : 200;
                answer = settings == null ? "" : settings.toString();
            } else if (path.endsWith("/Heartbeat/GetHeartbeat")) {
                mLastReceiverID = receiverID;
                answer = String.valueOf(mPendingSettingsChanges.contains(receiverID));
            } else if (path.endsWith("/Heartbeat/SetUpdateStatus")) {
                if ("false".equals(fields.get("updateFlag"))) {
                    mPendingSettingsChanges.remove(receiverID);
                }
                answer = "true";
            } else if (path.endsWith("/Settings/ReturnManualReceiverID")) {
                answer = mLastReceiverID;
            } else if (path.endsWith("/Messaging/BeaconMessage") || path.endsWith("/Concierge/ConciergeMessage")) {
                answer = String.valueOf(received(path).size() + 1);
            } else if (!path.endsWith("/api/VB/AssetUpdate") && !(path.startsWith("/1/logs/") && path.endsWith("/events"))) {
                code = 404;
            }
        } catch (Exception e) {
            code = 400;
            answer = String.valueOf(e);
        }
        if (code == 200) {
            mReceived.add(new Received(exchange.getRequestMethod(), path, fields, body));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Stores one setting under its JSONSettingsObject field name, typed as that field. */
    private static void storeSetting(JsonObject settings, String parameter, String value) {
        String key = parameter.toLowerCase();
        String fieldName = SETTINGS_FIELD_ALIASES.get(key);
        for (Field field : JSONSettingsObject.class.getDeclaredFields()) {
            if (fieldName == null && field.getName().toLowerCase().equals(key)) {
                fieldName = field.getName();
            }
            if (field.getName().equals(fieldName)) {
                Class<?> type = field.getType();
                settings.add(fieldName, type == String.class ? new JsonPrimitive(value)
                        : type == boolean.class ? new JsonPrimitive(Boolean.parseBoolean(value))
                        : new JsonPrimitive(type == float.class ? (Number) Float.parseFloat(value) : (Number) Integer.parseInt(value)));
            }
        }
    }

    /** The method's name under "soapMethod" and each parameter, a list for an array of strings. */
    private static Map<String, Object> parseSoapCall(String envelope) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element body = (Element) root.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        Element call = firstElement(body.getFirstChild());
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("soapMethod", call.getLocalName());
        for (Element parameter = firstElement(call.getFirstChild()); parameter != null; parameter = firstElement(parameter.getNextSibling())) {
            Element item = firstElement(parameter.getFirstChild());
            if (item == null) {
                values.put(parameter.getLocalName(), parameter.getTextContent());
            } else {
                List<String> items = new ArrayList<>();
                for (; item != null; item = firstElement(item.getNextSibling())) {
                    items.add(item.getTextContent());
                }
                values.put(parameter.getLocalName(), items);
            }
        }
        return values;
    }

    /** An asset update is answered with the number of beacons it carried, a heartbeat with its flag. */
    private static String soapAnswer(Map<String, Object> call) {
        String method = (String) call.get("soapMethod");
        Object result = call.containsKey("majorValues") ? ((List<?>) call.get("majorValues")).size() : call.get("heartbeat");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + method + "Response xmlns=\"http://ispyconnect.com/\"><" + method + "Result>" + result
                + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                values.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
        return values;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
