/*
 * Reads the seed lines into in-memory maps when built, then answers each request by the last
 * segment of its path. The handler and addCulture are synchronized, so a culture added by a test
 * never interleaves with a request. An unknown script gives 404, and a bad number or an unknown id
 * gives 400; either way the body is empty.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's server, the PHP scripts under Globals.HOSTURL, which can't be had here.
 * It serves the six scripts that the app posts to, on loopback, from the data of stubs/seed.txt
 * and what is posted to it (kept in memory). The identification parameter is not checked.
 * Run alone: java appserver.AppServer PORT [SEED FILE]
 */
public class AppServer {
    private static final String[] PRODUCTION_KEYS = {"p_op", "p_period", "p_variety", "p_origine",
            "p_totalAmount", "p_certifiedAmount", "p_date"};
    private static final String[] SALE_KEYS = {"s_op", "s_period", "s_variety", "s_localAmount",
            "s_nationalAmount", "s_internationalAmount", "s_unitPriceLocal", "s_unitPriceNational",
            "s_unitPriceInternational", "s_clientName", "s_clientJob", "s_clientLocation", "s_clientType",
            "s_clientContact", "s_clientOrganisation", "s_date"};

    /** id -> {id, code, password, name, location, contact} */
    private final Map<String, String[]> ops = new LinkedHashMap<>();
    /** id -> {id, speculation, name} */
    private final Map<String, String[]> varieties = new LinkedHashMap<>();
    /** "opId;varietyId;period" */
    private final Set<String> cultures = new LinkedHashSet<>();
    private final List<Map<String, String>> productions = new ArrayList<>();
    private final List<Map<String, String>> sales = new ArrayList<>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        AppServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/seed.txt");
        System.out.println("App server stand-in at " + server.url());
    }

    /** Starts on the given loopback port (0 takes a free one) with the seed file's data. */
    public static AppServer start(int port, String seedFile) throws IOException {
        return new AppServer(port, Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8));
    }

    private AppServer(int port, List<String> seed) throws IOException {
        for (String line : seed) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split(";", -1);
            String[] values = Arrays.copyOfRange(fields, 1, fields.length);
            switch (fields[0]) {
                case "op": ops.put(values[0], values); break;
                case "variety": varieties.put(values[0], values); break;
                case "culture": addCulture(values[0], values[1], values[2]); break;
                case "production": productions.add(record(PRODUCTION_KEYS, values)); break;
                case "sale": sales.add(record(SALE_KEYS, values)); break;
                default: throw new IOException("Unknown seed record: " + line);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give Globals.HOSTURL: the scripts are served below it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/scripts/apps/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Records that an OP grows a variety in a declaration period, such as "2025/2026". */
    public synchronized void addCulture(String opId, String varietyId, String period) {
        cultures.add(opId + ";" + varietyId + ";" + period);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String reply;
        int status = 200;
        try {
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "userLoginScript.php": reply = login(form.get("u_code"), form.get("u_password")); break;
                case "culturesFetchingScript.php": reply = cultures(form.get("opId"), form.get("decPeriod")); break;
                case "allVarietiesFetchingScript.php": reply = allVarieties(); break;
                case "addProductionScript.php": reply = store(productions, PRODUCTION_KEYS, form); break;
                case "addSellingScript.php": reply = store(sales, SALE_KEYS, form); break;
                case "stockFindingScript.php":
                    reply = stock(form.get("varietyBox"), Double.parseDouble(form.get("neededAmountBox")));
                    break;
                default: status = 404; reply = "";
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = "";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** "opId#code#opName#password" for a right code and password, "" otherwise. */
    private String login(String code, String password) {
        for (String[] op : ops.values()) {
            if (op[1].equals(code) && op[2].equals(password)) {
                return op[0] + "#" + op[1] + "#" + op[3] + "#" + op[2];
            }
        }
        return "";
    }

    /** The OP's varieties of the period, "varietyId#opId#speculation#variety#period" joined by '§'. */
    private String cultures(String opId, String period) {
        List<String> found = new ArrayList<>();
        for (String culture : cultures) {
            String[] c = culture.split(";");
            if (c[0].equals(opId) && c[2].equals(period)) {
                String[] variety = varieties.get(c[1]);
                found.add(variety[0] + "#" + opId + "#" + variety[1] + "#" + variety[2] + "#" + period);
            }
        }
        return String.join("§", found);
    }

    private String allVarieties() {
        List<String> all = new ArrayList<>();
        for (String[] v : varieties.values()) {
            all.add(json("varietyId", v[0], "opId", "", "speculationName", v[1], "varietyName", v[2], "declarationPeriod", ""));
        }
        return "{\"allvarieties\":[" + String.join(",", all) + "]}";
    }

    /** Stores a posted production or sale; its OP and variety must be known and its amounts numeric. */
    private String store(List<Map<String, String>> records, String[] keys, Map<String, String> form) {
        Map<String, String> record = new HashMap<>();
        for (String key : keys) {
            String value = form.getOrDefault(key, "");
            if (key.endsWith("Amount") || key.contains("Price")) {
                Double.parseDouble(value);
            }
            record.put(key, value);
        }
        if (!ops.containsKey(record.get(keys[0])) || !varieties.containsKey(record.get(keys[2]))) {
            throw new IllegalArgumentException("unknown OP or variety");
        }
        records.add(record);
        return "";
    }

    /** Each OP whose stock of the variety (produced, less sold) covers the needed amount. */
    private String stock(String varietyId, double needed) {
        List<String> found = new ArrayList<>();
        for (String[] op : ops.values()) {
            double available = 0;
            for (Map<String, String> p : productions) {
                if (p.get("p_op").equals(op[0]) && p.get("p_variety").equals(varietyId)) {
                    available += Double.parseDouble(p.get("p_totalAmount"));
                }
            }
            for (Map<String, String> s : sales) {
                if (s.get("s_op").equals(op[0]) && s.get("s_variety").equals(varietyId)) {
                    available -= Double.parseDouble(s.get("s_localAmount")) + Double.parseDouble(s.get("s_nationalAmount"))
                            + Double.parseDouble(s.get("s_internationalAmount"));
                }
            }
            if (available > 0 && available >= needed) {
                found.add(json("opName", op[3], "location", op[4], "varietyName", varieties.get(varietyId)[2],
                        "availableAmount", String.valueOf(available), "contact", op[5]));
            }
        }
        return "{\"OpList\":[" + String.join(",", found) + "]}";
    }

    private static Map<String, String> record(String[] keys, String[] values) {
        Map<String, String> record = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            record.put(keys[i], values[i]);
        }
        return record;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A JSON object of the given names and string values. */
    private static String json(String... namesAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            json.append(i == 0 ? "" : ",").append('"').append(namesAndValues[i]).append("\":\"")
                    .append(namesAndValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }
}
