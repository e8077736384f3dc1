/*
 * Stand-in for the web-album server at https://picasaweb.google.com, which can't be had here. It
 * serves the GData feed and entry API that PicasaWrapper reads and writes, over HTTPS on
 * 127.0.0.1:443 (the name reaches it through the hosts file given as -Djdk.net.hosts.file), with
 * the certificate of the keystore named by -Djavax.net.ssl.trustStore. Every answer is built from
 * the data file named by -Dpicasa.data (default stubs/webalbums.xml) and the request; posted
 * comments are added to that data in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The web-album server: feeds of albums, photos and videos, and comments, single entries, and
 * comment posts.
 */
public final class PicasaWebServer {

    private static final String NAMESPACES = " xmlns='http://www.w3.org/2005/Atom'"
            + " xmlns:gphoto='http://schemas.google.com/photos/2007'"
            + " xmlns:media='http://search.yahoo.com/mrss/'";

    /** Keeps only the entry whose gphoto:id is given, as in fields=entry[gphoto:id='5'](...). */
    private static final Pattern ENTRY_FILTER = Pattern.compile("entry\\[gphoto:id='([^']*)'\\]");

    /** Held so that the server's standard input stays open while this JVM runs. */
    private static Process sProcess;

    private static Document sData;

    private static int sLastCommentId;

    private PicasaWebServer() {
    }

    /**
     * Starts the server in a process of its own, once per JVM, and waits until it serves. Inside
     * Robolectric the JDK's TLS can't serve: the Conscrypt provider that Robolectric puts first
     * breaks its setup. The server ends when this JVM does.
     */
    public static synchronized void start() throws IOException {
        if (System.getProperty("picasa.server.pid") != null) {
            return;
        }
        sProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword="
                        + System.getProperty("javax.net.ssl.trustStorePassword"),
                "-Dpicasa.data=" + System.getProperty("picasa.data", "stubs/webalbums.xml"),
                PicasaWebServer.class.getName())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(sProcess.getInputStream())).readLine();
        if (!"ready".equals(line)) {
            throw new IOException("The web-album server did not start: " + line);
        }
        System.setProperty("picasa.server.pid", Long.toString(sProcess.pid()));
    }

    /**
     * Serves the data file on 127.0.0.1:443 until standard input closes.
     */
    public static void main(String[] args) throws Exception {
        File dataFile = new File(System.getProperty("picasa.data"));
        sData = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(dataFile);
        for (Element comment : children(sData.getDocumentElement(), "comment", true)) {
            sLastCommentId = Math.max(sLastCommentId, Integer.parseInt(comment.getAttribute("id")));
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/data/", PicasaWebServer::handle);
        server.start();
        System.out.println("ready");
        System.out.flush();
        while (System.in.read() != -1) {
            // Serves until the process that started it ends.
        }
        System.exit(0);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        String body = null;
        try {
            // /data/{feed|entry}/api/user/U[/albumid/A[/photoid/P[/commentid/C]]]
            String[] path = exchange.getRequestURI().getPath().split("/");
            // Only paths under api/user are resolved, and any other path gets 404 in this stub,
            // unlike the GData photo API, which also serves feeds outside a user, such as
            // community search under api/all.
            Element target = path.length > 5 && "api".equals(path[3]) && "user".equals(path[4])
                    ? user(path[5]) : null;
            Element user = target;
            String[] keys = {"albumid", "photoid", "commentid"};
            for (int i = 6; target != null && i < path.length; i += 2) {
                target = i + 1 < path.length && keys[i / 2 - 3].equals(path[i])
                        ? child(target, path[i + 1]) : null;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (target == null) {
                status = 404;
            } else if (!("GoogleLogin auth=" + user.getAttribute("token"))
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if ("POST".equals(exchange.getRequestMethod())) {
                body = postComment(exchange, user, target);
                status = body != null ? 201 : 400;
            } else if ("feed".equals(path[2])) {
                body = feed(target, query);
                status = 200;
            } else {
                body = entry(target, query, true);
                status = body != null ? 200 : 404;
            }
        } catch (Exception e) {
            status = 400;
            body = null;
        }
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        if (body != null) {
            String eTag = eTag(bytes);
            exchange.getResponseHeaders().set("ETag", eTag);
            exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
            if (status == 200 && eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                status = 304;
                bytes = new byte[0];
            }
        }
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A user is named by its account name or by the part of it before '@'. */
    private static Element user(String name) {
        for (Element user : children(sData.getDocumentElement(), "user", false)) {
            String account = user.getAttribute("account");
            if (account.equals(name) || account.startsWith(name + "@")) {
                return user;
            }
        }
        return null;
    }

    /** The child with the given id; comment id 0 is the newest comment. */
    private static Element child(Element parent, String id) {
        Element found = null;
        for (Element child : children(parent, null, false)) {
            boolean newer = found == null || child.getAttribute("published")
                    .compareTo(found.getAttribute("published")) >= 0;
            if (id.equals(child.getAttribute("id"))
                    || "0".equals(id) && "comment".equals(child.getTagName()) && newer) {
                found = child;
            }
        }
        return found;
    }

    private static String feed(Element parent, Map<String, String> query) {
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed")
                .append(NAMESPACES).append('>');
        if ("user".equals(parent.getTagName())) {
            text(xml, "gphoto:nickname", parent.getAttribute("nickname"));
            text(xml, "gphoto:thumbnail", parent.getAttribute("thumbnail"));
        }
        // Of the fields parameter, only the entry[gphoto:id='...'] filter is used and the rest of
        // the selection is ignored, so whole entries come back, unlike GData partial response,
        // which trims each entry to the fields named.
        Matcher filter = ENTRY_FILTER.matcher(query.getOrDefault("fields", ""));
        String onlyId = filter.find() ? filter.group(1) : null;
        // Only max-results is read for paging; start-index is never looked at, so every feed
        // starts at its first entry, unlike the GData API, which pages through a feed with
        // start-index and max-results together.
        int maxResults = Integer.parseInt(query.getOrDefault("max-results", "1000"));
        for (Element child : children(parent, null, false)) {
            String entry = maxResults > 0
                    && (onlyId == null || onlyId.equals(child.getAttribute("id")))
                    ? entry(child, query, false) : null;
            if (entry != null) {
                xml.append(entry);
                maxResults--;
            }
        }
        return xml.append("</feed>").toString();
    }

    /** An album, photo, video or comment as an Atom entry; null for anything else. */
    private static String entry(Element item, Map<String, String> query, boolean root) {
        String tag = item.getTagName();
        StringBuilder xml = new StringBuilder(root ? "<?xml version='1.0' encoding='UTF-8'?>" : "")
                .append("<entry").append(root ? NAMESPACES : "").append('>');
        text(xml, "gphoto:id", item.getAttribute("id"));
        if ("album".equals(tag)) {
            text(xml, "title", item.getAttribute("title"));
            text(xml, "gphoto:numphotos", Integer.toString(children(item, null, false).length));
            text(xml, "published", item.getAttribute("published"));
            text(xml, "updated", item.getAttribute("updated"));
        } else if ("photo".equals(tag) || "video".equals(tag)) {
            text(xml, "title", item.getAttribute("title"));
            text(xml, "summary", item.getAttribute("summary"));
            text(xml, "published", item.getAttribute("published"));
            text(xml, "updated", item.getAttribute("updated"));
            xml.append("<media:group>");
            if (item.hasAttribute("url")) {
                int[] size = scale(item, query.get("imgmax"));
                mediaContent(xml, item, "image", size[0], size[1]);
            }
            for (Element source : children(item, "source", false)) {
                mediaContent(xml, source, "video", Integer.parseInt(source.getAttribute("width")),
                        Integer.parseInt(source.getAttribute("height")));
            }
            xml.append("<media:thumbnail url='").append(escape(item.getAttribute("thumbnail")))
                    .append("'/></media:group>");
        } else if ("comment".equals(tag)) {
            text(xml, "published", item.getAttribute("published"));
            xml.append("<content type='html'>").append(escape(item.getTextContent()))
                    .append("</content><author>");
            Element author = user(item.getAttribute("author"));
            if (author != null) {
                text(xml, "name", author.getAttribute("nickname"));
                text(xml, "gphoto:thumbnail", author.getAttribute("thumbnail"));
            }
            xml.append("</author>");
        } else {
            return null;
        }
        return xml.append("</entry>").toString();
    }

    private static void mediaContent(StringBuilder xml, Element media, String medium, int width,
            int height) {
        xml.append("<media:content url='").append(escape(media.getAttribute("url")))
                .append("' medium='").append(medium)
                .append("' type='").append(escape(media.getAttribute("type")))
                .append("' width='").append(width).append("' height='").append(height).append("'/>");
    }

    /** The image size, scaled down to fit imgmax (such as 470u) with the aspect kept. */
    private static int[] scale(Element item, String imgMax) {
        int width = Integer.parseInt(item.getAttribute("width"));
        int height = Integer.parseInt(item.getAttribute("height"));
        int max = imgMax != null ? Integer.parseInt(imgMax.replaceAll("\\D", "")) : Integer.MAX_VALUE;
        int longest = Math.max(width, height);
        if (longest > max) {
            width = Math.round((float) width * max / longest);
            height = Math.round((float) height * max / longest);
        }
        return new int[] {width, height};
    }

    /**
     * Stores the posted entry's content as the user's newest comment on a photo or video; an entry
     * without content, or whose content has no text, is refused.
     */
    private static String postComment(HttpExchange exchange, Element user, Element item)
            throws Exception {
        if (!"photo".equals(item.getTagName()) && !"video".equals(item.getTagName())) {
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        Node content = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                .getElementsByTagNameNS("http://www.w3.org/2005/Atom", "content").item(0);
        if (content == null || content.getTextContent().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Element comment = sData.createElement("comment");
        comment.setAttribute("id", Integer.toString(++sLastCommentId));
        comment.setAttribute("author", user.getAttribute("account"));
        comment.setAttribute("published", format.format(new Date()));
        comment.setTextContent(content.getTextContent());
        item.appendChild(comment);
        return entry(comment, new HashMap<>(), true);
    }

    private static Element[] children(Element parent, String tag, boolean deep) {
        NodeList nodes = deep ? parent.getElementsByTagName(tag) : parent.getChildNodes();
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && (tag == null || tag.equals(node.getNodeName()))) {
                elements.add((Element) node);
            }
        }
        return elements.toArray(new Element[0]);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** An element with text, left out when the data has no value for it. */
    private static void text(StringBuilder xml, String name, String value) {
        if (!value.isEmpty()) {
            xml.append('<').append(name).append('>').append(escape(value))
                    .append("</").append(name).append('>');
        }
    }

    /** XML-escapes the text, writing characters past ASCII as character references. */
    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder();
        text.codePoints().forEach(c -> escaped.append(c == '&' ? "&amp;" : c == '<' ? "&lt;"
                : c == '>' ? "&gt;" : c == '\'' ? "&apos;" : c == '"' ? "&quot;"
                : c > 126 ? "&#" + c + ";" : String.valueOf((char) c)));
        return escaped.toString();
    }

    private static String eTag(byte[] body) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body);
            return "W/\"" + Base64.getEncoder().encodeToString(digest).substring(0, 22) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
