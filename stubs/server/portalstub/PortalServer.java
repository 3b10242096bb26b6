// Stand-in for the company's portal server, for running and testing the app here (the real server
// can't be had). It answers the app's calls on the JDK's own HTTP server: the access gate's server
// list, the identification handler (password and device-bound login, device binding, tickets,
// tokens, single sign-on, sign login), plus, in PortalServices, the mobile web service, the file
// service, the update server and the portal pages. Its users come from a small users file; the
// text message or mail with a device-binding code is only written to its log.
package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Start with {@code java portalstub.PortalServer <port> [users file] [user line ...]}; in a test,
 * {@link #start(int)} or {@link #start(int, Path)} and {@link #stop()}.
 * <p>
 * Users file (and command-line users): one user a line, {@code login|password|display name|id|flags},
 * id a decimal number, flags a comma list of {@code bind} (must log in with a bound device) and
 * {@code portal} (has the mobile portal home page); {@code #} starts a comment. The data files
 * PortalServices reads sit beside it. The sign login refuses every client signature: the app's
 * signing key is hidden in this source, so a signature can't be verified here.
 */
public class PortalServer {

    static final String PASSWORD_PROVIDER = "GTP_Identify_Provider_Password";
    static final String CSP_PROVIDER = "GTP_Identify_Provider_CSP";
    static final String CAS_NS = "urn:portalstub:cas";
    static final long MINUTE = 60 * 1000L;
    static final long TOKEN_LIFE = 60 * MINUTE;
    static final SecureRandom RANDOM = new SecureRandom();

    /** An account of the stand-in sign-in service. */
    static final class User {
        final String login;
        volatile String password;
        final String name;
        final long id;
        final boolean bind;
        final boolean portal;

        User(String line) {
            String[] f = line.split("\\|", -1);
            if (f.length < 4) {
                throw new IllegalArgumentException("user line needs login|password|name|id[|flags]: " + line);
            }
            login = f[0].trim();
            password = f[1];
            name = f[2].trim();
            id = Integer.parseInt(f[3].trim());
            String flags = f.length > 4 ? "," + f[4].replace(" ", "").toLowerCase(Locale.ROOT) + "," : "";
            bind = flags.contains(",bind,");
            portal = flags.contains(",portal,");
        }
    }

    /** A login session (command 2) or sign session (command 4, step 1). */
    static final class Session {
        final String id;
        final long expires = System.currentTimeMillis() + 30 * MINUTE;
        volatile String login;
        volatile String loginCode;
        volatile String bindCode;
        volatile long bindCodeExpires;
        volatile String clientRandom;
        volatile String serverRandom;

        Session(String id) {
            this.id = id;
        }
    }

    /** What a ticket, token or sign-on code stands for. */
    static final class Grant {
        final String login;
        volatile long expires;

        Grant(String login, long life) {
            this.login = login;
            this.expires = System.currentTimeMillis() + life;
        }

        boolean valid() {
            return expires > System.currentTimeMillis();
        }
    }

    /** A refused request: the message (and code) go back to the app. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Refused(String message) {
            this(message, null);
        }

        Refused(String message, String code) {
            super(message);
            this.code = code;
        }
    }

    /** One parsed request: query and form fields (names without case), and the raw body. */
    static final class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded"))) {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void form(String text) {
            if (text == null) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException badEscape) {
                    q.put(k, v);
                }
            }
        }

        String get(String name) {
            String v = q.get(name);
            return v == null ? "" : v.trim();
        }
    }

    final Path dataDir;
    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Grant> tickets = new ConcurrentHashMap<>();
    final Map<String, Grant> tokens = new ConcurrentHashMap<>();
    final Map<String, Grant> signOnCodes = new ConcurrentHashMap<>();
    final Map<String, String> portalSessions = new ConcurrentHashMap<>();
    /** login -> {binding key, base64³ device id} */
    final Map<String, String[]> bindings = new ConcurrentHashMap<>();
    private volatile String lastCode;
    private volatile String lastChallenge;
    private volatile String lastRefusal;
    private volatile int logouts;
    private volatile int tokenFailure;
    final PortalServices services;
    private HttpServer http;
    private ExecutorService executor;

    public PortalServer(Path usersFile) throws IOException {
        dataDir = usersFile.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            addUser(line);
        }
        services = new PortalServices(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java portalstub.PortalServer <port> [users file] [login|password|name|id|flags ...]");
            System.exit(2);
        }
        Path file = defaultUsersFile();
        for (int i = 1; i < args.length; i++) {
            if (!args[i].contains("|")) {
                file = Path.of(args[i]);
            }
        }
        PortalServer server = new PortalServer(file);
        for (int i = 1; i < args.length; i++) {
            if (args[i].contains("|")) {
                server.addUser(args[i]);
            }
        }
        server.listen(Integer.parseInt(args[0]));
    }

    /** Starts a server with the users file stubs/server/users.txt (or -Dportalstub.users). */
    public static PortalServer start(int port) throws IOException {
        return start(port, defaultUsersFile());
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one (see {@link #getPort()}). */
    public static PortalServer start(int port, Path usersFile) throws IOException {
        return new PortalServer(usersFile).listen(port);
    }

    static Path defaultUsersFile() {
        return Path.of(System.getProperty("portalstub.users", "stubs/server/users.txt"));
    }

    public PortalServer listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portalstub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
        log("listening on http://127.0.0.1:" + getPort() + " with " + users.size() + " users from " + dataDir);
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The device-binding code last "sent" (command 23) by text message or mail, or null. */
    public String getLastCode() {
        return lastCode;
    }

    /** What the last sign session (command 4, step 1) has the key sign: server random + client random. */
    public String getLastChallenge() {
        return lastChallenge;
    }

    /** The message of the last refused identification request, or null. */
    public String getLastRefusal() {
        return lastRefusal;
    }

    /** How many logout calls (Services/Identification/logout.ashx) have come in. */
    public int getLogouts() {
        return logouts;
    }

    /** Token requests (identification cmd=1) get this HTTP status, or with -1 no answer at all; 0 answers them. */
    public void failTokens(int status) {
        tokenFailure = status;
    }

    /** Adds (or replaces) a user given as a users-file line; blank and # lines are skipped. */
    public void addUser(String line) {
        String l = line.trim();
        if (!l.isEmpty() && !l.startsWith("#")) {
            User u = new User(l);
            users.put(u.login.toLowerCase(Locale.ROOT), u);
        }
    }

    User user(String login) {
        return login == null ? null : users.get(login.trim().toLowerCase(Locale.ROOT));
    }

    User userById(long id) {
        for (User u : users.values()) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    static void log(String message) {
        System.out.println("[portalstub] " + message);
    }

    private void dispatch(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            log(ex.getRequestMethod() + " " + ex.getRequestURI());
            switch (r.path) {
                case "/services/accessgate/":
                case "/services/accessgate":
                    serverList(r);
                    break;
                case "/services/identification/server/httprequest.ashx":
                    if (tokenFailure != 0 && r.get("cmd").equals("1")) {
                        if (tokenFailure > 0)
                            send(ex, tokenFailure, "text/plain; charset=utf-8", new byte[0]);
                        break;
                    }
                    xml(ex, identification(r));
                    break;
                case "/services/identification/logout.ashx":
                    logout(r);
                    break;
                case "/mobile/system/loginverify.aspx":
                    loginVerify(r);
                    break;
                default:
                    services.handle(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    // ---- access gate --------------------------------------------------------------------------

    /** The addresses of identification, file service and portal: this server, as the client named it. */
    private void serverList(Req r) throws IOException {
        String query = r.ex.getRequestURI().getRawQuery();
        if (query == null || !query.toLowerCase(Locale.ROOT).contains("tag/im")) {
            xml(r.ex, "<services/>");
            return;
        }
        String base = baseUrl(r.ex);
        xml(r.ex, "<services>"
                + el("service", "servicecode", "GTP.Services.Identification", "address", base)
                + el("service", "servicecode", "GTP.Services.FileService", "address", base)
                + el("service", "servicecode", "GTP.Portal", "address", base)
                + "</services>");
    }

    /** http://host:port of this server as the request's Host header gives it. */
    static String baseUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) {
            InetSocketAddress local = ex.getLocalAddress();
            host = local.getAddress().getHostAddress() + ":" + local.getPort();
        }
        return "http://" + host.trim();
    }

    // ---- identification handler ---------------------------------------------------------------

    private String identification(Req r) {
        try {
            switch (r.get("cmd").isEmpty() ? "0" : r.get("cmd")) {
                case "0":
                    return clientRequest(r);
                case "1":
                    return validateTicket(r.get("ticket"));
                case "3":
                    return signOnParameters(r);
                case "4":
                    return refreshToken(r);
                default:
                    throw new Refused("Unknown cmd " + r.get("cmd"));
            }
        } catch (Refused e) {
            log("refused: " + e.getMessage());
            lastRefusal = e.getMessage();
            return el("response", "success", "False", "errorMessage", e.getMessage(), "errorCode", e.code);
        }
    }

    private String clientRequest(Req r) throws Refused {
        Element req;
        try {
            req = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(r.q.getOrDefault("clientRequest", "").getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
        } catch (Exception e) {
            throw new Refused("clientRequest is missing or not XML");
        }
        NodeList list = req.getElementsByTagName("inputData");
        Element data = list.getLength() > 0 ? (Element) list.item(0) : null;
        String sid = data == null ? "" : data.getAttribute("sessionID");
        Map<String, String> in = new TreeMap<>();
        NodeList inputs = req.getElementsByTagName("input");
        for (int i = 0; i < inputs.getLength(); i++) {
            Element input = (Element) inputs.item(i);
            in.put(input.getAttribute("id"), input.getAttribute("value"));
        }
        switch (req.getAttribute("command")) {
            case "1":
                return "<response success=\"True\"><providers>"
                        + el("provider", "id", PASSWORD_PROVIDER) + el("provider", "id", CSP_PROVIDER)
                        + "</providers></response>";
            case "2":
                return loginParameters(req.getAttribute("provider"));
            case "21":
                return passwordLogin(session(sid), in);
            case "22":
                return deviceLogin(session(sid), in);
            case "23":
                return sendBindingCode(session(sid), in);
            case "24":
                return bindDevice(session(sid), in);
            case "4":
                return signLogin(req.getAttribute("provider"), data, in);
            default:
                throw new Refused("Unknown command " + req.getAttribute("command"));
        }
    }

    /** Command 2: the login form, which the app echoes back with its values, and a new session. */
    private String loginParameters(String provider) throws Refused {
        if (!PASSWORD_PROVIDER.equals(provider)) {
            throw new Refused("Unknown identification provider " + provider);
        }
        Session s = new Session(UUID.randomUUID().toString());
        sessions.put(s.id, s);
        return "<response success=\"True\"><inputData provider=\"" + PASSWORD_PROVIDER + "\" sessionID=\"" + s.id
                + "\"><inputs>" + el("input", "id", "username") + el("input", "id", "password")
                + "</inputs><addCodeInputs/></inputData></response>";
    }

    private Session session(String sid) throws Refused {
        Session s = sessions.get(sid);
        if (s == null || s.expires < System.currentTimeMillis()) {
            sessions.remove(sid);
            throw new Refused("The login session has expired, please sign in again");
        }
        return s;
    }

    /** The session's user, if the password decrypts (keyed from the session id) to the user's own. */
    private User checkPassword(Session s, Map<String, String> in) throws Refused {
        User u = user(in.get("username"));
        String password = decrypt(toBase64(s.id, 5), in.get("password"));
        if (u == null || password == null || !password.equals(u.password)) {
            throw new Refused("Wrong user name or password");
        }
        if (s.login != null && !s.login.equals(u.login)) {
            throw new Refused("The login session belongs to another user, please sign in again");
        }
        s.login = u.login;
        return u;
    }

    /** Command 21: a ticket, or for a user who must bind, a login code for the device-bound step. */
    private String passwordLogin(Session s, Map<String, String> in) throws Refused {
        User u = checkPassword(s, in);
        if (u.bind) {
            s.loginCode = randomHex(8);
            return el("response", "success", "True", "finished", "False", "isCALogin", "True", "code", s.loginCode);
        }
        return ticket(s, u);
    }

    /** Command 22: encrypt = E(binding key, base64³(device id) + "|" + login code). */
    private String deviceLogin(Session s, Map<String, String> in) throws Refused {
        User u = checkPassword(s, in);
        if (!u.bind || s.loginCode == null) {
            throw new Refused("No login code was issued for this login, please sign in again");
        }
        String[] binding = bindings.get(u.login);
        if (binding == null) {
            throw new Refused("This device is not bound to the account yet", "1");
        }
        String plain = decrypt(binding[0], in.get("encrypt"));
        int bar = plain == null ? -1 : plain.lastIndexOf('|');
        if (bar < 0 || !plain.substring(0, bar).equals(binding[1])) {
            throw new Refused("The account is bound to another device or key, please bind this device again", "1");
        }
        if (!plain.substring(bar + 1).equals(s.loginCode)) {
            throw new Refused("The login code does not match, please sign in again");
        }
        return ticket(s, u);
    }

    /** Command 23: "sends" a binding code by text message or mail, that is, writes it to the log. */
    private String sendBindingCode(Session s, Map<String, String> in) throws Refused {
        User u = checkPassword(s, in);
        String type = in.getOrDefault("type", "");
        if (!u.bind) {
            throw new Refused("This account does not use device binding");
        }
        if (!type.equals("sms") && !type.equals("email")) {
            throw new Refused("Unknown way to send the code: " + type);
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        s.bindCode = code;
        s.bindCodeExpires = System.currentTimeMillis() + 10 * MINUTE;
        lastCode = code;
        log((type.equals("sms") ? "text message" : "mail") + " to " + u.login + " (" + u.name
                + "): your device binding code is " + code + " [" + in.getOrDefault("deviceinfo", "") + "]");
        return el("response", "success", "True", "finished", "False");
    }

    /** Command 24: checks the code; answers a new binding key for the device, encrypted for it. */
    private String bindDevice(Session s, Map<String, String> in) throws Refused {
        User u = checkPassword(s, in);
        String typed = in.getOrDefault("code", "");
        String code = s.bindCode;
        if (code == null || s.bindCodeExpires < System.currentTimeMillis() || !code.equals(typed.trim())) {
            throw new Refused("Wrong or expired verification code");
        }
        String device = decrypt(toBase64(typed, 10), in.get("encrypt"));
        if (device == null || device.isEmpty()) {
            throw new Refused("The device id could not be read");
        }
        s.bindCode = null;
        String key = randomAlphanumeric(32);
        bindings.put(u.login, new String[] {key, device});
        log("bound " + u.login + " to device " + device + " [" + in.getOrDefault("deviceinfo", "") + "]");
        return el("response", "success", "True", "finished", "False", "key", encrypt(toBase64(device, 10), key));
    }

    private String ticket(Session s, User u) {
        sessions.remove(s.id);
        String t = "ST-" + randomHex(16);
        tickets.put(t, new Grant(u.login, 5 * MINUTE));
        log("ticket " + t + " for " + u.login);
        return el("response", "success", "True", "finished", "True", "ticket", t);
    }

    /** cmd=1: a ticket (used once) for the user's id, name and a new token. */
    private String validateTicket(String ticket) {
        Grant g = tickets.remove(ticket);
        User u = g != null && g.valid() ? user(g.login) : null;
        if (u == null) {
            return "<cas:serviceResponse" + attrs("xmlns:cas", CAS_NS, "success", "False",
                    "errorMessage", "The ticket is not valid") + "/>";
        }
        String token = randomHex(32);
        tokens.put(token, new Grant(u.login, TOKEN_LIFE));
        return "<cas:serviceResponse" + attrs("xmlns:cas", CAS_NS, "success", "True") + ">"
                + el("cas:authenticationSuccess", "cas:GtpTokenString", token, "cas:GtpUserName", u.name,
                        "cas:GtpUserID", String.valueOf(u.id), "cas:MobilePortal", u.portal ? "True" : "False")
                + "</cas:serviceResponse>";
    }

    /** The token DESedeUtil.encryptToken hid ("rd" digit, then 4 hex digits of ch^rd a char), if valid. */
    private Grant token(Req r) throws Refused {
        String enc = r.get("token");
        String plain = null;
        try {
            int rd = Character.digit(enc.charAt(0), 16);
            if (rd > 0 && (enc.length() - 1) % 4 == 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < enc.length(); i += 4) {
                    sb.append((char) (Integer.parseInt(enc.substring(i, i + 4), 16) ^ rd));
                }
                plain = sb.toString();
            }
            int sep = plain == null ? -1 : plain.indexOf("#|,|#");
            long age = sep > 0 ? System.currentTimeMillis() - Long.parseLong(plain.substring(0, sep)) : Long.MAX_VALUE;
            plain = Math.abs(age) < 24 * 60 * MINUTE ? plain.substring(sep + 5) : null;
        } catch (RuntimeException e) {
            plain = null;
        }
        Grant g = plain == null ? null : tokens.get(plain);
        if (g == null || !g.valid()) {
            throw new Refused("The token is not valid or has expired");
        }
        return g;
    }

    /** cmd=3: the parameters for LoginVerify.aspx, a sign-on code (used once) for the token's user. */
    private String signOnParameters(Req r) throws Refused {
        if (!r.get("encAlgo").equals("2") || !r.get("ssoProvider").equalsIgnoreCase("TokenSSO")) {
            throw new Refused("Unsupported encAlgo or ssoProvider");
        }
        Grant g = token(r);
        String code = randomHex(16);
        signOnCodes.put(code, new Grant(g.login, 5 * MINUTE));
        return el("response", "success", "True", "parameters", "ssoToken=" + code);
    }

    /** cmd=4: renews the token for another TOKEN_LIFE (the timeout argument is not used). */
    private String refreshToken(Req r) throws Refused {
        Grant g = token(r);
        g.expires = System.currentTimeMillis() + TOKEN_LIFE;
        return el("response", "success", "True");
    }

    /** LoginVerify.aspx: opens the portal session (cookie) for a sign-on code from cmd=3. */
    private void loginVerify(Req r) throws IOException {
        Grant g = signOnCodes.remove(r.get("ssoToken"));
        User u = g != null && g.valid() ? user(g.login) : null;
        if (u == null) {
            html(r.ex, 200, page("Sign-in refused", "<p>The sign-on code is unknown or has expired.</p>"));
            return;
        }
        String sid = randomHex(16);
        portalSessions.put(sid, u.login);
        r.ex.getResponseHeaders().add("Set-Cookie", "PortalSession=" + sid + "; Path=/; HttpOnly");
        html(r.ex, 200, page("Login success", "<p>Login success: " + esc(u.name) + "</p>"));
    }

    /** The user of the request's portal session cookie, or null. */
    User portalUser(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        for (String c : cookies == null ? new String[0] : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PortalSession") && portalSessions.containsKey(kv[1])) {
                return user(portalSessions.get(kv[1]));
            }
        }
        return null;
    }

    private void logout(Req r) throws IOException {
        User u = portalUser(r.ex);
        if (u != null) {
            portalSessions.values().removeIf(u.login::equals);
        }
        logouts++;
        log("logout" + (u == null ? " (no portal session)" : " of " + u.login));
        xml(r.ex, el("response", "success", "True"));
    }

    // ---- sign login (command 4) ---------------------------------------------------------------

    private String signLogin(String provider, Element data, Map<String, String> in) throws Refused {
        if (!CSP_PROVIDER.equals(provider) || data == null) {
            throw new Refused("Unknown identification provider " + provider);
        }
        if (data.getAttribute("step").equals("1")) {
            String clientRandom = in.getOrDefault("clientrandom", "");
            if (clientRandom.isEmpty()) {
                throw new Refused("clientrandom is missing");
            }
            Session s = new Session(UUID.randomUUID().toString());
            s.clientRandom = clientRandom;
            s.serverRandom = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
            sessions.put(s.id, s);
            lastChallenge = s.serverRandom + s.clientRandom;
            // the app pull-parses this: root first, its first child right after it
            return "<response" + attrs("success", "True", "credential", s.serverRandom) + ">"
                    + el("inputData", "step", "1", "provider", CSP_PROVIDER, "sessionID", s.id) + "</response>";
        }
        Session s = session(data.getAttribute("sessionID"));
        sessions.remove(s.id);
        if (s.serverRandom == null || !s.serverRandom.equals(in.get("serverrandom"))) {
            throw new Refused("The server random does not match this sign session");
        }
        String sign = in.getOrDefault("clientsign", "");
        if (sign.isEmpty() || sign.equals("fail")) {
            throw new Refused("The client signature is missing: the app could not sign");
        }
        // the app's signing key is hidden in this source, so no other signature can be verified here
        throw new Refused("The client signature cannot be verified here: the app's signing key is not known");
    }

    // ---- crypto as DESedeUtil does it ---------------------------------------------------------

    /** Base64 of the text, times times (DESedeUtil.toBase64). */
    static String toBase64(String text, int times) {
        String result = text;
        for (int i = 0; i < times; i++) {
            result = Base64.getEncoder().encodeToString(result.getBytes(StandardCharsets.UTF_8));
        }
        return result;
    }

    /** DESede/CBC/PKCS5Padding, key the last 24 chars of cid, IV its first 8; Base64 out. */
    static String encrypt(String cid, String text) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, cid).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reverse of {@link #encrypt}, or null when the text does not decrypt with this cid. */
    static String decrypt(String cid, String base64) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, cid).doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String cid) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(cid.substring(cid.length() - 24).getBytes(StandardCharsets.UTF_8), "DESede"),
                new IvParameterSpec(cid.substring(0, 8).getBytes(StandardCharsets.UTF_8)));
        return c;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String randomAlphanumeric(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ---- replies ------------------------------------------------------------------------------

    /** An empty element with these attributes (name, value pairs; a null value is left out). */
    static String el(String name, String... kv) {
        return "<" + name + attrs(kv) + "/>";
    }

    static String attrs(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                sb.append(' ').append(kv[i]).append("=\"").append(esc(kv[i + 1])).append('"');
            }
        }
        return sb.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    static void xml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    static void html(HttpExchange ex, int status, String html) throws IOException {
        send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 || head ? -1 : body.length);
        if (body.length > 0 && !head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
