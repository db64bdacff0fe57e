// Stand-in for the captive portal that the app talks to (https://secure.portal.example:8443), for
// tests on this machine: the JDK's own HTTPS server on 127.0.0.1:8443 with the accounts of
// stubs/accounts.txt kept in memory. Every failure answer contains "ERROR".
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub {
    private static final char[] PASSWORD = "portal".toCharArray();
    private static final Map<String, Account> accounts = new HashMap<>();
    /** The open sessions by their ATTRIBUTE_UUID. */
    private static final Map<String, OpenSession> open = new HashMap<>();
    private static HttpsServer server;

    private static class Account {
        final String[] fields;
        long seconds;
        final LinkedList<String[]> sessions = new LinkedList<>();

        Account(String line) {
            fields = line.split("\\|");
            seconds = Long.parseLong(fields[2]);
            for (String session : fields[7].split(";")) {
                sessions.add(session.split(","));
            }
        }
    }

    private static class OpenSession {
        final Account account;
        final long start = System.currentTimeMillis();

        OpenSession(Account account) {
            this.account = account;
        }

        long used() {
            return Math.min((System.currentTimeMillis() - start) / 1000, account.seconds);
        }
    }

    public static synchronized void start() throws Exception {
        accounts.clear();
        open.clear();
        for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
            if (!line.startsWith("#")) {
                Account account = new Account(line);
                accounts.put(account.fields[0], account);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/portal.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", PortalStub::handle);
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
            }
        }
        byte[] answer;
        synchronized (PortalStub.class) {
            answer = answer(exchange.getRequestURI().getPath(), form).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String answer(String path, Map<String, String> form) throws IOException {
        Account account = accounts.get(form.get("username"));
        boolean rightPassword = account != null && account.fields[1].equals(form.get("password"));
        OpenSession session = open.get(form.get("ATTRIBUTE_UUID"));
        if (session != null && session.account != account) {
            session = null;
        }
        switch (path) {
            case "/LoginServlet":
                if (!rightPassword) {
                    return "ERROR: usuario o contraseña incorrectos";
                }
                if (account.seconds == 0) {
                    return "ERROR: la cuenta no tiene saldo";
                }
                String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                open.put(uuid, new OpenSession(account));
                return "username=" + URLEncoder.encode(account.fields[0], "UTF-8") + "&ATTRIBUTE_UUID=" + uuid;
            case "/QueryServlet":
                return session == null ? "errorop" : time(account.seconds - session.used());
            case "/LogoutServlet":
                if (session == null) {
                    return "ERROR: no hay una sesión abierta";
                }
                open.values().remove(session);
                long used = session.used();
                account.seconds -= used;
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                account.sessions.addFirst(new String[]{format.format(new Date(session.start)),
                        format.format(new Date()), time(used)});
                return "SUCCESS";
            case "/EtecsaQueryServlet":
                return rightPassword ? page(account) : "ERROR: usuario o contraseña incorrectos";
            default:
                return "ERROR: no existe " + path;
        }
    }

    /** The account page: the account's table, then its sessions' table. */
    private static String page(Account account) {
        List<String> data = new ArrayList<>(Arrays.asList(account.fields).subList(3, 7));
        StringBuilder html = new StringBuilder("<html><body><table>")
                .append(row("th", Arrays.asList("Estado de la cuenta", "Saldo disponible",
                        "Fecha de expiración", "Áreas de acceso")))
                .append(row("td", data))
                .append("</table><table>")
                .append(row("th", Arrays.asList("Inicio", "Fin", "Tiempo")));
        for (String[] session : account.sessions) {
            html.append(row("td", Arrays.asList(session)));
        }
        return html.append("</table></body></html>").toString();
    }

    private static String row(String cell, List<String> texts) {
        StringBuilder row = new StringBuilder("<tr>");
        for (String text : texts) {
            row.append('<').append(cell).append('>').append(text).append("</").append(cell).append('>');
        }
        return row.append("</tr>").toString();
    }

    private static String time(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
