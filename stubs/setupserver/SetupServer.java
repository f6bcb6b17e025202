// Stand-in for the setup server, which can't be had here. It serves the requests of app.codec.ServerClient on
// 127.0.0.1: an invitation request (POST /invitations/{code}) starts a setup whose commands it computes from the
// request, each acknowledgement (PUT /invitations/{code}/commands/{id}) is checked against what the secure
// element must have answered and is followed by the next command, or by 204 once none is left.
package stubs.setupserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SetupServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Invitation> invitations = new ConcurrentHashMap<>();
    private final Set<String> redeemed = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, Setup> setups = new ConcurrentHashMap<>();
    /** "METHOD path -> status" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Acknowledgements with status FAILED, as "code/commandId". */
    public final List<String> failedCommands = Collections.synchronizedList(new ArrayList<>());

    public SetupServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/invitations/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Makes an invitation code valid: its setup installs a key of {@code keyLength} bytes (the applet takes 16)
     * under the OID {@code oid}, with the code as the key's external id.
     */
    public SetupServer invite(String code, String oid, int keyLength) {
        invitations.put(code, new Invitation(oid, keyLength));
        return this;
    }

    /** The key the setup of this code installs for this device, as derived by the server. */
    public static byte[] keyFor(String code, String deviceId, int keyLength) {
        return Arrays.copyOf(AppletApdus.sha256(AppletApdus.bytes(code + "/" + deviceId)), keyLength);
    }

    private static final class Invitation {
        final String oid;
        final int keyLength;

        Invitation(String oid, int keyLength) {
            this.oid = oid;
            this.keyLength = keyLength;
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String body = read(exchange.getRequestBody());
        String method = exchange.getRequestMethod();
        int status;
        String answer = "";
        if (parts.length == 3 && method.equals("POST")) {
            String code = parts[2];
            if (redeemed.contains(code)) {
                status = 410;
            } else if (!invitations.containsKey(code)) {
                status = 404;
            } else {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                JsonElement deviceId = request.get("deviceId");
                Setup setup = new Setup(code, invitations.get(code), deviceId == null ? "" : deviceId.getAsString());
                setups.put(code, setup);
                status = 200;
                answer = setup.commands.get(0).toString();
            }
        } else if (parts.length == 5 && method.equals("PUT") && setups.containsKey(parts[2])) {
            Setup setup = setups.get(parts[2]);
            JsonObject ack = JsonParser.parseString(body).getAsJsonObject();
            if (!parts[4].equals(String.valueOf(setup.next))) {
                status = 409;
            } else if ("FAILED".equals(ack.get("commandStatus").getAsString())) {
                failedCommands.add(parts[2] + "/" + parts[4]);
                setups.remove(parts[2]);
                status = 204;
            } else if (!setup.accepts(ack.getAsJsonArray("responseApdus"))) {
                status = 422;
            } else if (++setup.next > setup.commands.size()) {
                redeemed.add(parts[2]);
                setups.remove(parts[2]);
                status = 204;
            } else {
                status = 200;
                answer = setup.commands.get(setup.next - 1).toString();
            }
        } else {
            status = 404;
        }
        requests.add(method + " " + exchange.getRequestURI().getPath() + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One setup in progress: its commands (ids 1..n) and the next one to acknowledge. */
    private static final class Setup {
        final List<JsonObject> commands = new ArrayList<>();
        final List<List<String>> expected = new ArrayList<>();
        int next = 1;

        Setup(String code, Invitation invitation, String deviceId) {
            byte[] key = keyFor(code, deviceId, invitation.keyLength);
            add(ake(AppletApdus.select(), AppletApdus.putKey(invitation.oid, code, key)), true,
                    Arrays.asList(AppletApdus.OK_ANY, AppletApdus.OK));
            JsonObject poll = command("POLL");
            poll.addProperty("pollIntervalMillis", 10);
            commands.add(poll);
            expected.add(Collections.emptyList());
            add(ake(AppletApdus.openAdminSession(), AppletApdus.readBack(invitation.oid)), false,
                    Arrays.asList(AppletApdus.OK_ANY, "*" + AppletApdus.checkValueSuffix(key)));
        }

        private JsonObject command(String type) {
            JsonObject command = new JsonObject();
            command.addProperty("commandId", String.valueOf(commands.size() + 1));
            command.addProperty("commandType", type);
            return command;
        }

        private JsonArray ake(String... apdus) {
            return new Gson().toJsonTree(apdus).getAsJsonArray();
        }

        private void add(JsonArray apdus, boolean keepSession, List<String> answers) {
            JsonObject command = command("AKE");
            command.add("commands", apdus);
            command.addProperty("keepSession", keepSession);
            commands.add(command);
            expected.add(answers);
        }

        /** The responses match what the applet must answer ("*" + suffix: any data ending with the suffix). */
        boolean accepts(JsonArray responses) {
            List<String> want = expected.get(next - 1);
            if (responses == null || responses.size() != want.size()) {
                return false;
            }
            for (int i = 0; i < want.size(); i++) {
                String got = responses.get(i).getAsString().toUpperCase();
                String w = want.get(i).equals(AppletApdus.OK_ANY) ? "*" + AppletApdus.OK : want.get(i);
                if (w.startsWith("*") ? !got.endsWith(w.substring(1)) : !got.equals(w)) {
                    return false;
                }
            }
            return true;
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
