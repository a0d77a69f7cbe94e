/*
 * A stand-in for the auth-ws security web service, for tests and tries: not the real service.
 * It answers, on localhost, the three calls that IhmSecurityImpl and ServiceHelper make
 * (logindata, selecthospital, hasrole), for the users, hospitals and roles of a properties file
 * (stubs/users.properties); each user's current hospital is kept in memory.
 * Start it by hand with
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=AuthWs [-Dexec.args="<port> <users file>"]
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AuthWs {

    private static final String BASE_PATH = "/ihmsec/security/";
    private static final ObjectMapper mapper = new ObjectMapper();

    // <user>.hospitals=id,id (the first is current at start), <user>.roles=role,role, hospital.<id>=name
    private final Properties users = new Properties();
    private final Map<String, String> currentHospitals = new HashMap<String, String>();
    private final HttpServer server;

    public AuthWs(int port, String usersFile) throws IOException {
        InputStream inStream = new FileInputStream(usersFile);
        try {
            users.load(inStream);
        } finally {
            inStream.close();
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(BASE_PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        new AuthWs(port, args.length > 1 ? args[1] : "stubs/users.properties");
        System.out.println("auth-ws stand-in listening on localhost:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String call = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        String user = query.get("user");
        String hospitalIds = user == null ? null : users.getProperty(user + ".hospitals");
        if (hospitalIds == null) {
            reply(exchange, 404, null);
            return;
        }
        List<String> hospitals = Arrays.asList(hospitalIds.split(","));

        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        if (call.equals("logindata")) {
            Map<String, String> nameMap = new LinkedHashMap<String, String>();
            for (String id : hospitals) {
                nameMap.put(id, users.getProperty("hospital." + id));
            }
            Map<String, Object> loginData = new LinkedHashMap<String, Object>();
            loginData.put("hospital_name_map", nameMap);
            loginData.put("access.current_hospital_id",
                    currentHospitals.containsKey(user) ? currentHospitals.get(user) : hospitals.get(0));
            loginData.put("access.hospital_ids", hospitals);
            answer.put("loginData", loginData);
        } else if (call.equals("selecthospital")) {
            String hospitalId = query.get("hospitalId");
            if (hospitals.contains(hospitalId)) {
                currentHospitals.put(user, hospitalId);
                answer.put("status", "ok");
            } else {
                answer.put("status", "denied");
            }
        } else if (call.equals("hasrole")) {
            String roles = users.getProperty(user + ".roles", "");
            answer.put("hasRole", Arrays.asList(roles.split(",")).contains(query.get("role")));
        } else {
            reply(exchange, 404, null);
            return;
        }
        reply(exchange, 200, answer);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, Map<String, Object> answer) throws IOException {
        if (answer == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] body = mapper.writeValueAsBytes(answer);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }
}
