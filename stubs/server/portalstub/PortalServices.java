// Part of the stand-in for the company's portal server (see PortalServer), for running and testing
// the app here: the mobile web service (SOAP), the file service, the update server with its APKs,
// the portal pages and the password-change form. Menus, counts, versions and sample files come
// from the data files beside the users file: menu.json (menu -1) and menu-<id>.json, counts.txt,
// version.properties and files/.
package portalstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import portalstub.PortalServer.Req;
import portalstub.PortalServer.User;

import static portalstub.PortalServer.el;
import static portalstub.PortalServer.esc;
import static portalstub.PortalServer.html;
import static portalstub.PortalServer.page;
import static portalstub.PortalServer.randomHex;
import static portalstub.PortalServer.send;
import static portalstub.PortalServer.xml;

/**
 * Routes each request by path to a handler: SOAP calls are parsed from the XML body, checked
 * against the SOAPAction header and answered with a menu, its counts or an upload record, while
 * menus, counts and versions are reread from the data directory on every call. Uploads and
 * downloads share the in-memory files map, whose ids count up from 1, and each needs a one-time
 * key fetched first (act=12 to upload, act=13 to download), removed on use and lapsing after a
 * fixed time; a download without a key is served only when the query has ct. The portal pages list
 * those same files and link to them by name through portalFile.
 */
final class PortalServices {

    static final String NS = "http://tempuri.org/";
    private static final Pattern ITEM = Pattern.compile("\\{[^{}]*\\}");

    /** A file kept by the file service. */
    static final class StoredFile {
        final int id;
        final String name;
        final byte[] data;
        final String viewGuid = UUID.randomUUID().toString();
        final String editGuid = UUID.randomUUID().toString();
        volatile String record;

        StoredFile(int id, String name, byte[] data) {
            this.id = id;
            this.name = name;
            this.data = data;
        }
    }

    private final PortalServer server;
    final Map<Integer, StoredFile> files = new ConcurrentHashMap<>();
    private final AtomicInteger lastFileId = new AtomicInteger();
    private final Map<String, Long> uploadKeys = new ConcurrentHashMap<>();
    /** download key -> {file id, expiry} */
    private final Map<String, long[]> downloadKeys = new ConcurrentHashMap<>();

    PortalServices(PortalServer server) throws IOException {
        this.server = server;
        Path dir = server.dataDir.resolve("files");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                for (Path p : (Iterable<Path>) list.sorted()::iterator) {
                    store(p.getFileName().toString(), Files.readAllBytes(p));
                }
            }
        }
    }

    StoredFile store(String name, byte[] data) {
        StoredFile f = new StoredFile(lastFileId.incrementAndGet(), name, data);
        files.put(f.id, f);
        return f;
    }

    void handle(Req r) throws Exception {
        switch (r.path) {
            case "/portal/webservices/mobileservice.asmx":
                soap(r);
                return;
            case "/services/fileservice/browserupload.ashx":
                upload(r);
                return;
            case "/services/fileservice/urldownload.ashx":
                download(r);
                return;
            case "/webservice/im/versionupdate/mobileversionupdateservice.aspx":
                version(r);
                return;
            case "/portal/m/home.aspx":
            case "/portal/m/app.aspx":
                portalPage(r);
                return;
            case "/org/password/userpasswordform.aspx":
            case "/org/password/userpasswordsuccess.aspx":
            case "/org/password/userpasswordfailure.aspx":
                passwordPage(r);
                return;
            default:
                if (r.path.startsWith("/clientfiles/") && r.path.endsWith(".apk")) {
                    apk(r);
                } else if (r.path.startsWith("/portal/m/files/")) {
                    portalFile(r);
                } else {
                    html(r.ex, 404, page("Not found", "<p>" + esc(r.ex.getRequestURI().getPath()) + "</p>"));
                }
        }
    }

    // ---- data files ---------------------------------------------------------------------------

    /** The items (a JSON array, as the app parses it) of menu -1 (menu.json) or n (menu-n.json). */
    String menu(long menuId) throws IOException {
        Path p = server.dataDir.resolve(menuId == -1 ? "menu.json" : "menu-" + menuId + ".json");
        return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim() : null;
    }

    /** The menu items of every menu file, each as a map of its plain fields. */
    List<Map<String, String>> allItems() throws IOException {
        List<Map<String, String>> all = new ArrayList<>();
        try (Stream<Path> list = Files.list(server.dataDir)) {
            for (Path p : (Iterable<Path>) list.sorted()::iterator) {
                String n = p.getFileName().toString();
                if (n.startsWith("menu") && n.endsWith(".json")) {
                    all.addAll(items(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)));
                }
            }
        }
        return all;
    }

    static List<Map<String, String>> items(String json) {
        List<Map<String, String>> items = new ArrayList<>();
        Matcher m = ITEM.matcher(json);
        while (m.find()) {
            Map<String, String> item = new LinkedHashMap<>();
            Matcher f = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(m.group());
            while (f.find()) {
                item.put(f.group(1), f.group(3) != null ? unescape(f.group(3)) : f.group(2));
            }
            items.add(item);
        }
        return items;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 'u' && i + 4 < s.length()) {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** counts.txt, lines "userId|* AppId CountNum": the counts of this user for the menu's items. */
    String counts(User u, String menu) throws IOException {
        List<String> appIds = new ArrayList<>();
        for (Map<String, String> item : items(menu)) {
            appIds.add(item.get("AppId"));
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        Path p = server.dataDir.resolve("counts.txt");
        for (String line : Files.exists(p) ? Files.readAllLines(p) : List.<String>of()) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && !f[0].startsWith("#") && (f[0].equals("*") || f[0].equals(String.valueOf(u.id)))
                    && appIds.contains(f[1])) {
                counts.merge(f[1], Integer.parseInt(f[2]), Integer::sum);
            }
        }
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            sb.append(sb.length() > 1 ? "," : "").append("{\"AppId\":").append(e.getKey())
                    .append(",\"CountNum\":").append(e.getValue()).append('}');
        }
        return sb.append(']').toString();
    }

    private Properties versions() throws IOException {
        Properties p = new Properties();
        Path file = server.dataDir.resolve("version.properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    // ---- mobile web service (SOAP 1.1) ----------------------------------------------------------

    private void soap(Req r) throws IOException {
        String method = null;
        Map<String, String> p = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element body = child(f.newDocumentBuilder().parse(new ByteArrayInputStream(r.body)).getDocumentElement(), "Body");
            Element call = child(body, null);
            method = call.getLocalName();
            for (Element e = child(call, null); e != null; e = next(e)) {
                boolean nil = "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))
                        || "true".equals(e.getAttributeNS("http://www.w3.org/1999/XMLSchema-instance", "null"));
                p.put(e.getLocalName(), nil ? null : e.getTextContent().trim());
            }
        } catch (Exception e) {
            fault(r, "The request is not a SOAP call");
            return;
        }
        String action = String.valueOf(r.ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "").trim();
        if (!action.equals(NS + method)) {
            fault(r, "SOAPAction " + action + " does not match " + method);
            return;
        }
        String result;
        try {
            switch (method) {
                case "GetAllNaviDataByUpdateFlagAndUser": {
                    userOf(p.get("userId"));
                    String menu = menuOf(p.get("menuId"));
                    String flag = "U" + PortalServer.hex(MessageDigest.getInstance("SHA-1").digest(menu.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
                    result = "{\"UpdateFlag\":\"" + flag + "\",\"Items\":" + menu + "}";
                    break;
                }
                case "GetAppNotifyCountEx":
                    result = counts(userOf(p.get("userId")), menuOf(p.get("menuId")));
                    break;
                case "AddUploadFileRecord":
                    result = addUploadFileRecord(p);
                    break;
                default:
                    fault(r, "Unknown method " + method);
                    return;
            }
        } catch (IllegalArgumentException e) {
            fault(r, e.getMessage());
            return;
        } catch (Exception e) {
            fault(r, String.valueOf(e));
            return;
        }
        xml(r.ex, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>" + esc(result)
                + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>");
    }

    private User userOf(String userId) {
        User u;
        try {
            u = server.userById(Long.parseLong(userId));
        } catch (RuntimeException e) {
            u = null;
        }
        if (u == null) {
            throw new IllegalArgumentException("Unknown userId " + userId);
        }
        return u;
    }

    private String menuOf(String menuId) throws IOException {
        String menu;
        try {
            menu = menu(Long.parseLong(menuId));
        } catch (NumberFormatException e) {
            menu = null;
        }
        if (menu == null) {
            throw new IllegalArgumentException("Unknown menuId " + menuId);
        }
        return menu;
    }

    /** Util.sendFileForSOAP: records an uploaded file as the user's document; "1" or "0". */
    private String addUploadFileRecord(Map<String, String> p) {
        User u = userOf(p.get("creatorId"));
        StoredFile f;
        try {
            f = files.get(Integer.parseInt(p.get("fileId")));
        } catch (RuntimeException e) {
            f = null;
        }
        if (f == null || !f.viewGuid.equals(p.get("viewGuid")) || !f.editGuid.equals(p.get("editGuid"))) {
            PortalServer.log("upload record refused for file " + p.get("fileId"));
            return "0";
        }
        f.record = p.get("docName") + " (" + u.name + ", " + p.get("createDate") + ")";
        PortalServer.log("upload record: file " + f.id + " " + f.record);
        return "1";
    }

    private static Element child(Node parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element next(Element e) {
        for (Node n = e.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private void fault(Req r, String message) throws IOException {
        PortalServer.log("SOAP fault: " + message);
        send(r.ex, 500, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(message)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- file service -------------------------------------------------------------------------

    private void upload(Req r) throws IOException {
        if (r.get("act").equals("12")) {
            if (!r.get("algo").equals("0600")) {
                text(r, 400, "unsupported algo");
                return;
            }
            String key = randomHex(16);
            uploadKeys.put(key, System.currentTimeMillis() + 10 * PortalServer.MINUTE);
            text(r, 200, key);
            return;
        }
        if (!r.get("act").equals("11")) {
            text(r, 400, "unknown act");
            return;
        }
        String key = r.get("key");
        Long expires = key.startsWith("0600") ? uploadKeys.remove(key.substring(4)) : null;
        if (expires == null || expires < System.currentTimeMillis()) {
            text(r, 403, "the upload key is not valid");
            return;
        }
        Object[] part = filePart(r.ex.getRequestHeaders().getFirst("Content-Type"), r.body);
        if (part == null) {
            text(r, 400, "no file in the request");
            return;
        }
        StoredFile f = store((String) part[0], (byte[]) part[1]);
        PortalServer.log("stored upload " + f.id + " " + f.name + " (" + f.data.length + " bytes, "
                + r.get("AppNamespace") + ", " + r.get("FileDesc") + ")");
        // the app URL-decodes the reply, then turns every & into &amp; before it parses it
        String name = f.name.replace('"', '_').replace('<', '_');
        String reply = "<result FileID=\"" + f.id + "\" EditGuid=\"" + f.editGuid + "\" ViewGuid=\"" + f.viewGuid
                + "\" FileSize=\"" + f.data.length + "\" OrigName=\"" + name + "\"/>";
        text(r, 200, URLEncoder.encode(reply, StandardCharsets.UTF_8));
    }

    /** The first part with a file name of a multipart/form-data body: {name, bytes}, or null. */
    static Object[] filePart(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!b.find()) {
            return null;
        }
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int head = at + delimiter.length + 2;
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            int end = headEnd < 0 ? -1 : indexOf(data, delimiter, headEnd + 4);
            if (end < 0) {
                return null;
            }
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(data, head, headEnd - head, StandardCharsets.UTF_8));
            if (name.find()) {
                String fileName;
                try {
                    fileName = URLDecoder.decode(name.group(1), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException notEncoded) {
                    fileName = name.group(1);
                }
                return new Object[] {fileName, Arrays.copyOfRange(data, headEnd + 4, end)};
            }
            at = end;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** act=13 answers a key for a file; otherwise the file, for its ViewGuid and a key (or a page's ct). */
    private void download(Req r) throws IOException {
        StoredFile f;
        try {
            f = files.get(Integer.parseInt(r.get("FileID")));
        } catch (NumberFormatException e) {
            f = null;
        }
        if (r.get("act").equals("13")) {
            if (f == null || !r.get("algo").equals("0600")) {
                text(r, 404, "no such file");
                return;
            }
            String key = randomHex(16);
            downloadKeys.put(key, new long[] {f.id, System.currentTimeMillis() + 10 * PortalServer.MINUTE});
            text(r, 200, key);
            return;
        }
        if (f == null || !f.viewGuid.equalsIgnoreCase(r.get("ViewGuid"))) {
            text(r, 404, "no such file");
            return;
        }
        String key = r.get("Key");
        if (!key.isEmpty()) {
            long[] k = key.startsWith("0600") ? downloadKeys.remove(key.substring(4)) : null;
            if (k == null || k[0] != f.id || k[1] < System.currentTimeMillis()) {
                text(r, 403, "the download key is not valid");
                return;
            }
        } else if (!r.q.containsKey("ct")) {
            text(r, 403, "a download key is needed");
            return;
        }
        String encoded = URLEncoder.encode(f.name, StandardCharsets.UTF_8);
        r.ex.getResponseHeaders().set("RawFileName", encoded);
        r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + encoded.replace("+", "%20"));
        String type = URLConnection.guessContentTypeFromName(f.name);
        send(r.ex, 200, type == null ? "application/octet-stream" : type, f.data);
    }

    private static void text(Req r, int status, String text) throws IOException {
        send(r.ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- update server ------------------------------------------------------------------------

    /** version.properties, keys <Type>.VersionSn, .VersionAgreeSn, .VersionInfo (AppId is not used). */
    private void version(Req r) throws IOException {
        Properties p = versions();
        String type = r.get("Type");
        String sn = p.getProperty(type + ".VersionSn");
        if (type.isEmpty() || sn == null) {
            xml(r.ex, el("VersionUpdate", "errorMessage", "No client version for type " + type));
            return;
        }
        xml(r.ex, el("VersionUpdate", "Type", type, "DownPath", PortalServer.baseUrl(r.ex) + "/ClientFiles/gmpp/GMPP.apk",
                "VersionSn", sn, "VersionAgreeSn", p.getProperty(type + ".VersionAgreeSn", sn),
                "VersionInfo", p.getProperty(type + ".VersionInfo", "")));
    }

    /** GMPP.apk (the app at the version on offer) or a menu item's DownloadUrl: a small stand-in package. */
    private void apk(Req r) throws IOException {
        String label = null;
        if (r.path.equals("/clientfiles/gmpp/gmpp.apk")) {
            label = "GMPP " + versions().getProperty("Android.VersionSn", "");
        } else {
            for (Map<String, String> item : allItems()) {
                String url = item.getOrDefault("DownloadUrl", "").toLowerCase(Locale.ROOT);
                if (!url.isEmpty() && (url.equals(r.path) || url.endsWith(r.path))) {
                    label = item.get("Name") + " " + item.get("ClientAppId");
                }
            }
        }
        if (label == null) {
            text(r, 404, "no such package");
            return;
        }
        // The package is a zip holding one text entry and no AndroidManifest.xml, so unlike the
        // real app package, Android cannot install it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("assets/portalstub.txt"));
            zip.write(("Stand-in package from the portal stand-in: " + label + "\n").getBytes(StandardCharsets.UTF_8));
        }
        send(r.ex, 200, "application/vnd.android.package-archive", bytes.toByteArray());
    }

    // ---- portal pages -------------------------------------------------------------------------

    /** home.aspx: the user's documents and other portals; app.aspx?AppId=n: a menu item's page. */
    private void portalPage(Req r) throws IOException {
        User u = server.portalUser(r.ex);
        if (u == null) {
            html(r.ex, 200, page("Portal", "<p>Not signed in to the portal.</p>"
                    + "<p><a href=\"jsbridge://reloginnotification\">Sign in again</a></p>"));
            return;
        }
        StringBuilder b = new StringBuilder("<p>" + esc(u.name) + "</p>");
        if (r.path.endsWith("app.aspx")) {
            for (Map<String, String> item : allItems()) {
                if (r.get("AppId").equals(item.get("AppId"))) {
                    b.append("<p>").append(esc(item.getOrDefault("Name", ""))).append("</p>");
                }
            }
            // attachments by name, a photo for the page (camera or gallery), signing a picture
            String app = "app.aspx?AppId=" + URLEncoder.encode(r.get("AppId"), StandardCharsets.UTF_8);
            StringBuilder sign = new StringBuilder();
            b.append("<p>Attachments:");
            for (StoredFile f : files.values()) {
                String href = "files/" + URLEncoder.encode(f.name, StandardCharsets.UTF_8).replace("+", "%20");
                b.append(" <a href=\"").append(esc(href)).append("\">").append(esc(f.name)).append("</a>");
                if (f.name.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpg|jpeg)")) {
                    sign.append("<p><button onclick=\"").append(esc("local_obj.editImg('" + PortalServer.baseUrl(r.ex)
                            + "/Portal/m/" + href + "','0.75','signBack')")).append("\">Sign ").append(esc(f.name)).append("</button></p>");
                }
            }
            b.append("</p><p><a href=\"").append(esc(app + "&callcamera=1&callback=photoBack")).append("\">Take a photo</a> <a href=\"")
                    .append(esc(app + "&callcamera=2&callback=photoBack")).append("\">Choose a picture</a></p><p><img id=\"photo\" alt=\"\"></p>")
                    .append(sign).append("<p><img id=\"signed\" alt=\"\"></p>")
                    .append("<p><a href=\"jsbridge://closewebnotification\">Close</a></p>")
                    .append("<script>function photoBack(uri){document.getElementById('photo').src=uri;}")
                    .append("function signBack(data){document.getElementById('signed').src='data:image/png;base64,'+data;}</script>");
            html(r.ex, 200, page("App " + r.get("AppId"), b.toString()));
            return;
        }
        String fileService = PortalServer.baseUrl(r.ex) + "/Services/FileService/urlDownload.ashx";
        b.append(r.get("isedit").equals("1") ? "<p>Pick a document to edit:</p><ul>" : "<p>Documents:</p><ul>");
        for (StoredFile f : files.values()) {
            b.append("<li><a href=\"").append(esc(fileService + "?FileID=" + f.id + "&ViewGuid=" + f.viewGuid + "&ct=1"))
                    .append("\">").append(esc(f.name)).append("</a> (").append(f.data.length).append(" bytes")
                    .append(f.record == null ? "" : ", " + esc(f.record)).append(")</li>");
        }
        b.append("</ul><p><a href=\"home.aspx?_mbpt=1&amp;isedit=1\">Edit a document</a></p><p>");
        try (Stream<Path> list = Files.list(server.dataDir)) {
            for (Path p : (Iterable<Path>) list.sorted()::iterator) {
                Matcher m = Pattern.compile("menu-(-?\\d+)\\.json").matcher(p.getFileName().toString());
                if (m.matches()) {
                    b.append("<a href=\"home.aspx?_mbpt=1&amp;portal=").append(m.group(1)).append("\">Portal ")
                            .append(m.group(1)).append("</a> ");
                }
            }
        }
        b.append("<a href=\"home.aspx?_mbpt=1&amp;portal=-1\">Main portal</a></p><p id=\"uploaded\"></p>")
                .append("<p><a href=\"jsbridge://backappnotification\">Back</a></p>")
                .append("<script>var MblODM={Common:{mblODMDocBack:function(id,view,edit,name,size,names){")
                .append("document.getElementById('uploaded').textContent='Saved '+name+' ('+size+' bytes) as file '+id;}}};</script>");
        html(r.ex, 200, page("Home", b.toString()));
    }

    /** /Portal/m/files/name: a kept file by its name, as the file service sends it (no session needed). */
    private void portalFile(Req r) throws IOException {
        String name = URLDecoder.decode(r.ex.getRequestURI().getRawPath().substring("/Portal/m/files/".length()),
                StandardCharsets.UTF_8);
        StoredFile found = null;
        for (StoredFile f : files.values()) {
            if (f.name.equals(name)) {
                found = f;
            }
        }
        if (found == null) {
            html(r.ex, 404, page("Not found", "<p>" + esc(name) + "</p>"));
            return;
        }
        r.ex.getResponseHeaders().set("RawFileName", URLEncoder.encode(found.name, StandardCharsets.UTF_8));
        String type = URLConnection.guessContentTypeFromName(found.name);
        send(r.ex, 200, type == null ? "application/octet-stream" : type, found.data);
    }

    /** The password form of ?usercode=; a post changes the password and redirects to success or failure. */
    private void passwordPage(Req r) throws IOException {
        String code = r.get("usercode");
        String query = "?usercode=" + URLEncoder.encode(code, StandardCharsets.UTF_8);
        if (r.path.endsWith("success.aspx")) {
            html(r.ex, 200, page("Password changed", "<p>The password of " + esc(code) + " has been changed.</p>"));
            return;
        }
        if (r.ex.getRequestMethod().equals("POST") && r.path.endsWith("form.aspx")) {
            User u = server.user(code);
            String reason = null;
            if (u == null || !u.password.equals(r.q.getOrDefault("oldPassword", ""))) {
                reason = "The user code or the old password is wrong.";
            } else if (r.q.getOrDefault("newPassword", "").isEmpty()
                    || !r.q.get("newPassword").equals(r.q.getOrDefault("confirmPassword", ""))) {
                reason = "The new password is empty or does not match its confirmation.";
            } else {
                u.password = r.q.get("newPassword");
                PortalServer.log("password of " + u.login + " changed");
            }
            r.ex.getResponseHeaders().set("Location", "/Org/password/UserPassword" + (reason == null ? "Success.aspx" + query
                    : "Failure.aspx" + query + "&reason=" + URLEncoder.encode(reason, StandardCharsets.UTF_8)));
            send(r.ex, 302, "text/plain", new byte[0]);
            return;
        }
        String reason = r.path.endsWith("failure.aspx") ? "<p>" + esc(r.get("reason")) + "</p>" : "";
        html(r.ex, 200, page("Change password", reason + "<form method=\"post\" action=\"/Org/password/UserPasswordForm.aspx"
                + esc(query) + "\"><p>User: " + esc(code) + "</p>"
                + "<p>Old password <input type=\"password\" name=\"oldPassword\"></p>"
                + "<p>New password <input type=\"password\" name=\"newPassword\"></p>"
                + "<p>Confirm <input type=\"password\" name=\"confirmPassword\"></p>"
                + "<p><input type=\"submit\" value=\"OK\"></p></form>"));
    }
}
