/*
 * Stubs: a stand-in for the outside servers this app talks to, written for the app's tests and
 * for starting it on a machine with no network. It is not part of the app.
 *
 * One JDK-only program, run as a single source file:
 *     java stubs/Stubs.java DATA_DIR [KEYSTORE [PASSWORD]]
 * It listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, when the keystore exists; default
 * target/stubs/keystore.jks, password "stubpass") and answers by Host header and path:
 *   - Overpass API (api.openstreetmap.fr /oapi/interpreter, overpass-api.de /api/interpreter,
 *     overpass.osm.rambler.ru /cgi/interpreter): evaluates the Overpass QL subset the app builds
 *     against DATA_DIR/network.osm and answers OSM XML.
 *   - OSM API 0.6 (openstreetmap.org, www.openstreetmap.org): /api/0.6/TYPE/ID[/relations|/full|/ways].
 *   - Tisséo API (api.tisseo.fr): /v1/stops_schedules.json computed from tisseo_timetable.txt,
 *     /v1/messages.xml from tisseo_messages.xml.
 *   - SNCF (ms.api.ter-sncf.com): /?action=nextdeparture computed from sncf_timetable.txt.
 *   - Map tiles of the six map sources: a plain 256x256 PNG of one light colour per source.
 *   - Anything else: 404.
 * The JVMs under test resolve these host names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts
 * (see stubs/start.sh). Times are local to -Dstubs.tz (default Europe/Paris).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class Stubs {

    static final ZoneId ZONE = ZoneId.of(System.getProperty("stubs.tz", "Europe/Paris"));
    static Path dataDir;
    static Osm osm;

    record Reply(int status, String type, byte[] body) {
        static Reply text(int status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
        static Reply notFound() {
            return text(404, "text/plain; charset=UTF-8", "404 Not Found\n");
        }
    }

    /** A request error answered with its status and message. */
    static class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length < 1) {
            System.err.println("usage: java stubs/Stubs.java DATA_DIR [KEYSTORE [PASSWORD]]");
            System.exit(2);
        }
        dataDir = Path.of(args[0]);
        osm = Osm.load(dataDir.resolve("network.osm"));
        Tiles.init();
        String keystore = args.length > 1 ? args[1] : "target/stubs/keystore.jks";
        char[] password = (args.length > 2 ? args[2] : "stubpass").toCharArray();
        String bind = System.getProperty("stubs.bind", "127.0.0.1");
        int httpPort = Integer.getInteger("stubs.http.port", 80);
        int httpsPort = Integer.getInteger("stubs.https.port", 443);

        if (new File(keystore).isFile()) {
            KeyStore ks = KeyStore.getInstance(new File(keystore), password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", Stubs::handle);
            https.setExecutor(Executors.newFixedThreadPool(4));
            https.start();
            log("https on %s:%d", bind, httpsPort);
        } else {
            log("no keystore at %s: https is off", keystore);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(bind, httpPort), 50);
        http.createContext("/", Stubs::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        log("http on %s:%d, data %s (%d nodes, %d ways, %d relations); ready", bind, httpPort,
                dataDir, osm.nodes.size(), osm.ways.size(), osm.rels.size());
    }

    static void log(String format, Object... args) {
        System.out.printf("%s %s%n", LocalDateTime.now().withNano(0), String.format(format, args));
    }

    // ---------------------------------------------------------------------------------- dispatch

    static void handle(HttpExchange ex) throws IOException {
        String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("")
                .toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getRawPath();
        String query = Optional.ofNullable(ex.getRequestURI().getRawQuery()).orElse("");
        Reply reply;
        try {
            if (ex.getRequestMethod().equals("POST")) {
                query = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            }
            reply = route(host, path, query);
        } catch (HttpError e) {
            reply = Reply.text(e.status, "text/plain; charset=UTF-8", e.getMessage() + "\n");
        } catch (Exception e) {
            e.printStackTrace(System.out);
            reply = Reply.text(500, "text/plain; charset=UTF-8", "500 " + e + "\n");
        }
        log("%s %s %s%s -> %d (%d bytes)", ex.getRequestMethod(), host, path,
                query.isEmpty() ? "" : "?" + query, reply.status(), reply.body().length);
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (var out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    static Reply route(String host, String path, String query) throws IOException {
        switch (host) {
            case "api.openstreetmap.fr":
                return path.equals("/oapi/interpreter") ? Overpass.answer(query) : Reply.notFound();
            case "overpass-api.de":
                return path.equals("/api/interpreter") ? Overpass.answer(query) : Reply.notFound();
            case "overpass.osm.rambler.ru":
                return path.equals("/cgi/interpreter") ? Overpass.answer(query) : Reply.notFound();
            case "openstreetmap.org":
            case "www.openstreetmap.org":
                return OsmApi.answer(path);
            case "api.tisseo.fr":
                if (path.equals("/v1/stops_schedules.json")) {
                    return Tisseo.departures(param(query, "operatorCode"));
                }
                return path.equals("/v1/messages.xml") ? Tisseo.messages() : Reply.notFound();
            case "ms.api.ter-sncf.com":
                if (path.equals("/") && "nextdeparture".equals(param(query, "action"))) {
                    String nb = param(query, "nbstop");
                    return Sncf.departures(param(query, "StopAreaExternalCode"),
                            nb == null ? 10 : Math.max(0, parseInt(nb, "nbstop")));
                }
                return Reply.notFound();
            default:
                return Tiles.answer(host, path);
        }
    }

    /** The decoded value of a query parameter, or null. */
    static String param(String rawQuery, String name) {
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (decode(key).equals(name)) {
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "400 bad percent-encoding: " + s);
        }
    }

    static int parseInt(String s, String what) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "400 " + what + " is not a number: " + s);
        }
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /** A JSON string literal, non-ASCII escaped so the reader's charset does not matter. */
    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    // -------------------------------------------------------------------------------- OSM data

    record Member(char type, long ref, String role) {}

    /** A node ('n'), way ('w') or relation ('r'). */
    static final class Elem {
        final char type;
        final long id;
        String lat, lon;
        double la, lo;
        final Map<String, String> tags = new LinkedHashMap<>();
        final List<Long> nds = new ArrayList<>();
        final List<Member> members = new ArrayList<>();

        Elem(char type, long id) { this.type = type; this.id = id; }
        int rank() { return type == 'n' ? 0 : type == 'w' ? 1 : 2; }
        String typeName() { return typeName(type); }
        static String typeName(char type) { return type == 'n' ? "node" : type == 'w' ? "way" : "relation"; }
    }

    static final Comparator<Elem> ORDER = Comparator.comparingInt(Elem::rank).thenComparingLong(e -> e.id);

    static TreeSet<Elem> newSet() { return new TreeSet<>(ORDER); }

    static void addIfPresent(Set<Elem> set, Elem e) {
        if (e != null) set.add(e);
    }

    static final class Osm {
        final TreeMap<Long, Elem> nodes = new TreeMap<>(), ways = new TreeMap<>(), rels = new TreeMap<>();

        TreeMap<Long, Elem> of(char type) { return type == 'n' ? nodes : type == 'w' ? ways : rels; }

        Elem get(char type, long id) { return of(type).get(id); }

        static Osm load(Path file) throws Exception {
            Osm osm = new Osm();
            XMLStreamReader r = XMLInputFactory.newFactory().createXMLStreamReader(Files.newInputStream(file));
            Elem cur = null;
            while (r.hasNext()) {
                if (r.next() != XMLStreamConstants.START_ELEMENT) continue;
                switch (r.getLocalName()) {
                    case "node", "way", "relation" -> {
                        cur = new Elem(r.getLocalName().charAt(0), Long.parseLong(r.getAttributeValue(null, "id")));
                        if (cur.type == 'n') {
                            cur.lat = r.getAttributeValue(null, "lat");
                            cur.lon = r.getAttributeValue(null, "lon");
                            cur.la = Double.parseDouble(cur.lat);
                            cur.lo = Double.parseDouble(cur.lon);
                        }
                        osm.of(cur.type).put(cur.id, cur);
                    }
                    case "tag" -> cur.tags.put(r.getAttributeValue(null, "k"), r.getAttributeValue(null, "v"));
                    case "nd" -> cur.nds.add(Long.parseLong(r.getAttributeValue(null, "ref")));
                    case "member" -> cur.members.add(new Member(r.getAttributeValue(null, "type").charAt(0),
                            Long.parseLong(r.getAttributeValue(null, "ref")),
                            Optional.ofNullable(r.getAttributeValue(null, "role")).orElse("")));
                    default -> { }
                }
            }
            return osm;
        }

        /** Whether e has a member (a way: a node) of the given type that is in the set. */
        boolean hasMemberIn(Elem e, char type, Set<Elem> in) {
            if (e.type == 'w') {
                return type == 'n' && e.nds.stream().map(id -> get('n', id)).anyMatch(x -> x != null && in.contains(x));
            }
            return e.members.stream().filter(m -> m.type() == type).map(m -> get(type, m.ref()))
                    .anyMatch(x -> x != null && in.contains(x));
        }

        /** Relations (or ways, for nodes) having e as a member. */
        TreeSet<Elem> parents(Elem e, char parentType) {
            TreeSet<Elem> out = newSet();
            for (Elem p : of(parentType).values()) {
                if (hasMemberIn(p, e.type, Set.of(e))) out.add(p);
            }
            return out;
        }

        /** Writes the elements, sorted, in the given verbosity: ids, skel, body, tags or meta. */
        static void write(StringBuilder b, Collection<Elem> elems, String mode, int limit) {
            int n = 0;
            for (Elem e : elems) {
                if (n++ >= limit) break;
                b.append("  <").append(e.typeName()).append(" id=\"").append(e.id).append('"');
                boolean geometry = !mode.equals("ids") && !mode.equals("tags");
                if (e.type == 'n' && geometry) {
                    b.append(" lat=\"").append(e.lat).append("\" lon=\"").append(e.lon).append('"');
                }
                if (mode.equals("meta")) {
                    // Every element gets the same version, timestamp, changeset and user here,
                    // whereas OpenStreetMap and the Overpass API report each element's own
                    // metadata.
                    b.append(" version=\"1\" timestamp=\"2024-01-01T00:00:00Z\" changeset=\"1\" uid=\"1\""
                            + " user=\"stub\" visible=\"true\"");
                }
                StringBuilder inner = new StringBuilder();
                if (geometry) {
                    for (long nd : e.nds) inner.append("    <nd ref=\"").append(nd).append("\"/>\n");
                    for (Member m : e.members) {
                        inner.append("    <member type=\"").append(Elem.typeName(m.type()))
                                .append("\" ref=\"").append(m.ref()).append("\" role=\"").append(xml(m.role()))
                                .append("\"/>\n");
                    }
                }
                if (!mode.equals("ids") && !mode.equals("skel")) {
                    e.tags.forEach((k, v) -> inner.append("    <tag k=\"").append(xml(k)).append("\" v=\"")
                            .append(xml(v)).append("\"/>\n"));
                }
                b.append(inner.length() == 0 ? "/>\n" : ">\n" + inner + "  </" + e.typeName() + ">\n");
            }
        }

        static Reply reply(String generator, String body) {
            String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\""
                    + generator + "\">\n" + body + "</osm>\n";
            return Reply.text(200, "text/xml; charset=UTF-8", doc);
        }
    }

    // -------------------------------------------------------------------------------- Overpass

    /** Evaluates the Overpass QL subset: settings, node/way/rel queries, unions, ._ and out. */
    static final class Overpass {
        static final String GENERATOR = "Overpass API stand-in (stubs/Stubs.java)";

        static Reply answer(String rawQuery) {
            String data = param(rawQuery, "data");
            if (data == null || data.isBlank()) {
                return error("no query: the request needs data=QUERY");
            }
            try {
                Parser p = new Parser(data);
                List<Stmt> script = p.script();
                // Every answer carries the same fixed osm_base stamp, whereas the public Overpass
                // API reports the time of the data it currently holds.
                StringBuilder out = new StringBuilder("  <meta osm_base=\"2024-01-01T00:00:00Z\"/>\n");
                Set<Elem> cur = newSet();
                for (Stmt s : script) cur = s.run(cur, out);
                return Osm.reply(GENERATOR, out.toString());
            } catch (QueryError e) {
                return error(e.getMessage());
            }
        }

        static Reply error(String message) {
            String html = "<!DOCTYPE html>\n<html><head><title>Error</title></head><body>\n"
                    + "<p><strong style=\"color:#FF0000\">Error</strong>: " + xml(message) + "</p>\n</body></html>\n";
            return Reply.text(400, "text/html; charset=UTF-8", html);
        }
    }

    static class QueryError extends RuntimeException {
        QueryError(String message) { super(message); }
    }

    /** A statement: reads the default set "_" and returns the new one; out statements print. */
    interface Stmt {
        Set<Elem> run(Set<Elem> in, StringBuilder out);
    }

    /** A filter of a query statement, bound to the statement's input set. */
    interface Filter {
        Predicate<Elem> bind(Set<Elem> in);
    }

    record Union(List<Stmt> subs) implements Stmt {
        public Set<Elem> run(Set<Elem> in, StringBuilder out) {
            TreeSet<Elem> all = newSet();
            Set<Elem> cur = in;
            for (Stmt s : subs) {
                cur = s.run(cur, out);
                if (!(s instanceof Out)) all.addAll(cur);
            }
            return all;
        }
    }

    record Query(char type, List<Filter> filters) implements Stmt {
        public Set<Elem> run(Set<Elem> in, StringBuilder out) {
            List<Predicate<Elem>> tests = filters.stream().map(f -> f.bind(in)).toList();
            TreeSet<Elem> result = newSet();
            for (Elem e : osm.of(type).values()) {
                if (tests.stream().allMatch(t -> t.test(e))) result.add(e);
            }
            return result;
        }
    }

    record Item() implements Stmt {
        public Set<Elem> run(Set<Elem> in, StringBuilder out) { return in; }
    }

    record Out(String mode, int limit) implements Stmt {
        public Set<Elem> run(Set<Elem> in, StringBuilder out) {
            Osm.write(out, in, mode, limit);
            return in;
        }
    }

    static boolean inBbox(Elem e, double s, double w, double n, double east) {
        return switch (e.type) {
            case 'n' -> e.la >= s && e.la <= n && e.lo >= w && e.lo <= east;
            case 'w' -> e.nds.stream().map(id -> osm.get('n', id))
                    .anyMatch(nd -> nd != null && inBbox(nd, s, w, n, east));
            default -> e.members.stream().map(m -> osm.get(m.type(), m.ref()))
                    .anyMatch(m -> m != null && m.type != 'r' && inBbox(m, s, w, n, east));
        };
    }

    /** Recursive-descent parser of the query text. */
    static final class Parser {
        static final String PUNCT = "()[];,=~!:";
        final List<String> toks = new ArrayList<>();
        int pos;

        Parser(String text) {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (text.startsWith("/*", i)) {
                    int end = text.indexOf("*/", i + 2);
                    if (end < 0) throw new QueryError("unterminated comment");
                    i = end + 2;
                } else if (c == '"' || c == '\'') {
                    StringBuilder b = new StringBuilder("\"");
                    int j = i + 1;
                    for (; j < text.length() && text.charAt(j) != c; j++) {
                        char d = text.charAt(j);
                        if (d == '\\' && j + 1 < text.length()) {
                            d = text.charAt(++j);
                            d = d == 'n' ? '\n' : d == 't' ? '\t' : d;
                            if (d != '"' && d != '\'' && d != '\\' && d != '\n' && d != '\t') b.append('\\');
                        }
                        b.append(d);
                    }
                    if (j >= text.length()) throw new QueryError("unterminated string at " + i);
                    toks.add(b.toString());
                    i = j + 1;
                } else if ((c == '!') && i + 1 < text.length() && "=~".indexOf(text.charAt(i + 1)) >= 0) {
                    toks.add(text.substring(i, i + 2));
                    i += 2;
                } else if (PUNCT.indexOf(c) >= 0) {
                    toks.add(String.valueOf(c));
                    i++;
                } else if (Character.isLetterOrDigit(c) || "_.-".indexOf(c) >= 0) {
                    int j = i;
                    while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j))
                            || "_.-".indexOf(text.charAt(j)) >= 0)) j++;
                    toks.add(text.substring(i, j));
                    i = j;
                } else {
                    throw new QueryError("unexpected character '" + c + "' at " + i);
                }
            }
        }

        String peek() { return pos < toks.size() ? toks.get(pos) : ""; }

        String next() {
            if (pos >= toks.size()) throw new QueryError("unexpected end of query");
            return toks.get(pos++);
        }

        void expect(String t) {
            String got = next();
            if (!got.equals(t)) throw new QueryError("expected '" + t + "' but found '" + got + "'");
        }

        boolean accept(String t) {
            if (peek().equals(t)) { pos++; return true; }
            return false;
        }

        /** script := settings? statement* */
        List<Stmt> script() {
            if (peek().equals("[")) {
                while (accept("[")) {
                    String key = next();
                    expect(":");
                    String value = next();
                    expect("]");
                    // Only [out:xml] is accepted, whereas the public Overpass API can also write
                    // JSON and CSV. Other settings, such as timeout, are read and then ignored, so
                    // no limit is ever applied.
                    if (key.equals("out") && !value.equals("xml")) {
                        throw new QueryError("this stand-in only writes [out:xml], not " + value);
                    }
                }
                expect(";");
            }
            List<Stmt> stmts = new ArrayList<>();
            while (pos < toks.size()) stmts.add(statement());
            return stmts;
        }

        /** statement := '(' statement* ')' ';' | '._' ';' | 'out' ... ';' | query ';' */
        Stmt statement() {
            String t = next();
            Stmt s;
            if (t.equals("(")) {
                List<Stmt> subs = new ArrayList<>();
                while (!accept(")")) {
                    if (pos >= toks.size()) throw new QueryError("unclosed union");
                    subs.add(statement());
                }
                s = new Union(subs);
            } else if (t.equals("._")) {
                s = new Item();
            } else if (t.equals("out")) {
                String mode = "body";
                int limit = Integer.MAX_VALUE;
                while (!peek().equals(";") && pos < toks.size()) {
                    String w = next();
                    if (w.matches("\\d+")) limit = Integer.parseInt(w);
                    else if (Set.of("ids", "skel", "body", "tags", "meta").contains(w)) mode = w;
                    else if (!Set.of("asc", "qt").contains(w)) throw new QueryError("unknown out option " + w);
                }
                s = new Out(mode, limit);
            } else if (Set.of("node", "way", "rel", "relation").contains(t)) {
                s = new Query(t.charAt(0), filters());
            } else {
                throw new QueryError("unknown statement '" + t + "'");
            }
            expect(";");
            return s;
        }

        List<Filter> filters() {
            List<Filter> fs = new ArrayList<>();
            while (true) {
                if (accept("(")) fs.add(parenFilter());
                else if (accept("[")) fs.add(tagFilter());
                else return fs;
            }
        }

        /** (ID) (id:ID,...) (S,W,N,E) (w) (r) (bn) (bw) (br) */
        Filter parenFilter() {
            String t = next();
            if (Set.of("w", "r", "bn", "bw", "br").contains(t)) {
                expect(")");
                char memberType = t.charAt(t.length() - 1);
                return switch (t) {
                    case "w" -> in -> e -> e.type == 'n' && in.stream().anyMatch(x -> x.type == 'w' && x.nds.contains(e.id));
                    case "r" -> in -> e -> in.stream().anyMatch(x -> x.type == 'r' && x.members.stream()
                            .anyMatch(m -> m.type() == e.type && m.ref() == e.id));
                    default -> in -> e -> osm.hasMemberIn(e, memberType, in);
                };
            }
            if (t.equals("id")) {
                expect(":");
                t = next();
            }
            List<Double> nums = new ArrayList<>();
            nums.add(number(t));
            while (accept(",")) nums.add(number(next()));
            expect(")");
            if (nums.size() == 4) {
                double s = nums.get(0), w = nums.get(1), n = nums.get(2), e = nums.get(3);
                return in -> x -> inBbox(x, s, w, n, e);
            }
            Set<Long> ids = new HashSet<>();
            for (double d : nums) ids.add((long) d);
            return in -> x -> ids.contains(x.id);
        }

        double number(String t) {
            try {
                return Double.parseDouble(t);
            } catch (NumberFormatException e) {
                throw new QueryError("expected a number but found '" + t + "'");
            }
        }

        /** ["k"] ["k"="v"] ["k"!="v"] ["k"~"re"] ["k"!~"re"], regexes with an optional ",i" */
        Filter tagFilter() {
            String key = word(next());
            String op = next();
            if (op.equals("]")) return in -> e -> e.tags.containsKey(key);
            if (!Set.of("=", "!=", "~", "!~").contains(op)) throw new QueryError("unknown tag operator " + op);
            String value = word(next());
            boolean ignoreCase = false;
            if (accept(",")) {
                expect("i");
                ignoreCase = true;
            }
            expect("]");
            if (op.endsWith("=")) {
                boolean want = op.equals("=");
                return in -> e -> value.equals(e.tags.get(key)) == want;
            }
            Pattern re;
            try {
                re = Pattern.compile(value, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
            } catch (PatternSyntaxException ex) {
                throw new QueryError("invalid regular expression " + value);
            }
            boolean want = op.equals("~");
            return in -> e -> e.tags.containsKey(key) && re.matcher(e.tags.get(key)).find() == want;
        }

        /** A quoted string token without its quote, or a bare word. */
        String word(String t) {
            if (t.startsWith("\"")) return t.substring(1);
            if (PUNCT.contains(t) || t.equals("!=") || t.equals("!~")) throw new QueryError("expected a key or value, found '" + t + "'");
            return t;
        }
    }

    // --------------------------------------------------------------------------- OSM API 0.6

    static final class OsmApi {
        static final Pattern PATH = Pattern.compile("/api/0\\.6/(node|way|relation)/(\\d+)(?:/(relations|ways|full))?");

        static Reply answer(String path) {
            Matcher m = PATH.matcher(path);
            if (!m.matches()) return Reply.notFound();
            char type = m.group(1).charAt(0);
            Elem e = osm.get(type, Long.parseLong(m.group(2)));
            String what = m.group(3);
            TreeSet<Elem> out = newSet();
            if (what == null || what.equals("full")) {
                if (e == null) return Reply.notFound();
                out.add(e);
                if (what != null) {
                    for (long nd : e.nds) addIfPresent(out, osm.get('n', nd));
                    for (Member mb : e.members) {
                        Elem x = osm.get(mb.type(), mb.ref());
                        addIfPresent(out, x);
                        if (x != null && x.type == 'w') x.nds.forEach(nd -> addIfPresent(out, osm.get('n', nd)));
                    }
                }
            } else if (e != null) {
                if (what.equals("ways") && type != 'n') return Reply.notFound();
                out.addAll(osm.parents(e, what.equals("ways") ? 'w' : 'r'));
            }
            StringBuilder b = new StringBuilder();
            Osm.write(b, out, "meta", Integer.MAX_VALUE);
            return Osm.reply("OpenStreetMap API stand-in (stubs/Stubs.java)", b.toString());
        }
    }

    // ------------------------------------------------------------------------ timetables

    /** A departure of a service: its time and its rank in its service day (0 for the first). */
    record Run(LocalDateTime t, int nth) {}

    /** One service pattern of a timetable file: '|'-separated fields, times "HH:MM". */
    record Service(String[] f, int first, int last, int headway) {
        /** The next departures after now, of yesterday's (past midnight), today's and tomorrow's service. */
        List<Run> after(LocalDateTime now, int count) {
            List<Run> out = new ArrayList<>();
            for (int day = -1; day <= 1; day++) {
                LocalDateTime base = now.toLocalDate().plusDays(day).atStartOfDay();
                for (int m = first, nth = 0; m <= last; m += headway, nth++) {
                    LocalDateTime t = base.plusMinutes(m);
                    if (t.isAfter(now)) out.add(new Run(t, nth));
                }
            }
            return out.subList(0, Math.max(0, Math.min(count, out.size())));
        }
    }

    static List<Service> timetable(String file, String ref, int fields, int firstField) throws IOException {
        List<Service> out = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length != fields) throw new IllegalStateException(file + ": bad line: " + line);
            if (!f[0].trim().equals(ref)) continue;
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            out.add(new Service(f, minutes(f[firstField]), minutes(f[firstField + 1]),
                    Math.max(1, Integer.parseInt(f[firstField + 2]))));
        }
        return out;
    }

    static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    static LocalDateTime now() {
        return LocalDateTime.now(ZONE).withNano(0);
    }

    // -------------------------------------------------------------------------------- Tisséo

    static final class Tisseo {
        static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        static final DateTimeFormatter EXPIRATION = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

        /** Fields: ref|line|colour|destination|city|first|last|headway|realtime. */
        static Reply departures(String ref) throws IOException {
            if (ref == null || ref.isBlank()) {
                return Reply.text(400, "application/json; charset=UTF-8", "{\"error\":\"operatorCode is required\"}\n");
            }
            LocalDateTime now = now();
            record Dep(LocalDateTime t, String[] f) {}
            List<Dep> deps = new ArrayList<>();
            for (Service s : timetable("tisseo_timetable.txt", ref, 9, 5)) {
                for (Run r : s.after(now, 4)) deps.add(new Dep(r.t(), s.f()));
            }
            deps.sort(Comparator.comparing(Dep::t));
            String name = osm.nodes.values().stream().filter(n -> ref.equals(n.tags.get("ref")))
                    .map(n -> n.tags.get("name")).findFirst()
                    .orElse(osm.ways.values().stream().filter(w -> ref.equals(w.tags.get("ref")))
                            .map(w -> w.tags.get("name")).findFirst().orElse(""));
            StringBuilder b = new StringBuilder("{\"departures\":{\"stop\":{\"name\":").append(json(name))
                    .append(",\"operatorCode\":").append(json(ref)).append("},\"departure\":[");
            for (int i = 0; i < Math.min(10, deps.size()); i++) {
                Dep d = deps.get(i);
                boolean realTime = d.f()[8].equals("yes") && d.t().isBefore(now.plusMinutes(30));
                b.append(i == 0 ? "" : ",").append("\n{\"dateTime\":").append(json(d.t().format(DATE_TIME)))
                        .append(",\"realTime\":").append(json(realTime ? "yes" : "no"))
                        .append(",\"line\":{\"shortName\":").append(json(d.f()[1]))
                        .append(",\"color\":").append(json(d.f()[2]))
                        .append(",\"network\":").append(json("Tisséo")).append("}")
                        .append(",\"destination\":[{\"name\":").append(json(d.f()[3]))
                        .append(",\"cityName\":").append(json(d.f()[4])).append("}]}");
            }
            b.append("]},\"expirationDate\":").append(json(now.plusMinutes(1).format(DATE_TIME))).append("}\n");
            return Reply.text(200, "application/json; charset=UTF-8", b.toString());
        }

        /** The messages file as it is, its expirationDate moved to a few hours from now. */
        static Reply messages() throws IOException {
            String text = Files.readString(dataDir.resolve("tisseo_messages.xml"), StandardCharsets.UTF_8);
            String expiration = now().plusHours(6).format(EXPIRATION);
            text = text.replaceFirst("expirationDate=\"[^\"]*\"", "expirationDate=\"" + expiration + "\"");
            return Reply.text(200, "text/xml; charset=UTF-8", text);
        }
    }

    // ---------------------------------------------------------------------------------- SNCF

    static final class Sncf {
        /** Fields: station|mode|first train number|destination|city|vehicle|first|last|headway. */
        static Reply departures(String station, int nbStop) throws IOException {
            if (station == null || station.isBlank()) throw new HttpError(400, "400 StopAreaExternalCode is required");
            LocalDateTime now = now();
            record Dep(LocalDateTime t, String[] f, long number) {}
            List<Dep> deps = new ArrayList<>();
            for (Service s : timetable("sncf_timetable.txt", station, 9, 6)) {
                for (Run r : s.after(now, nbStop)) deps.add(new Dep(r.t(), s.f(), Long.parseLong(s.f()[2]) + 2L * r.nth()));
            }
            deps.sort(Comparator.comparing(Dep::t));
            LocalDate today = now.toLocalDate();
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ActionNextDepartureList>\n")
                    .append("<Params><action>nextdeparture</action><stopareaexternalcode>").append(xml(station))
                    .append("</stopareaexternalcode><nbstop>").append(nbStop).append("</nbstop></Params>\n")
                    .append("<NextDepartureList>\n");
            for (Dep d : deps.subList(0, Math.min(nbStop, deps.size()))) {
                String[] f = d.f();
                b.append("<Stop><StopTime><Day>").append(ChronoUnit.DAYS.between(today, d.t().toLocalDate()))
                        .append("</Day><Hour>").append(d.t().getHour()).append("</Hour><Minute>")
                        .append(d.t().getMinute()).append("</Minute></StopTime>")
                        .append("<StopPoint><Mode ModeName=\"").append(xml(f[1])).append("\"/></StopPoint>")
                        .append("<VehicleJourney VehicleJourneyName=\"").append(d.number()).append("\">")
                        .append("<Destination><StopArea StopAreaName=\"").append(xml(f[3])).append("\"><City CityName=\"")
                        .append(xml(f[4])).append("\"/></StopArea></Destination>")
                        .append("<Vehicle VehicleName=\"").append(xml(f[5])).append("\"/></VehicleJourney></Stop>\n");
            }
            b.append("</NextDepartureList>\n</ActionNextDepartureList>\n");
            return Reply.text(200, "text/xml; charset=UTF-8", b.toString());
        }
    }

    // --------------------------------------------------------------------------------- tiles

    /** The tile sources: host pattern, path template with Z, X, Y, and the source's colour. */
    static final class Tiles {
        record Source(Pattern host, Pattern path, byte[] png) {}

        static final List<Source> SOURCES = new ArrayList<>();

        static void add(String host, String pathBefore, String pathAfter, boolean yBeforeX, int rgb) throws IOException {
            BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            var g = img.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, 256, 256);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            String zxy = yBeforeX ? "/(?<z>\\d+)/(?<y>\\d+)/(?<x>\\d+)" : "/(?<z>\\d+)/(?<x>\\d+)/(?<y>\\d+)";
            SOURCES.add(new Source(Pattern.compile(host), Pattern.compile(Pattern.quote(pathBefore) + zxy
                    + Pattern.quote(pathAfter)), png.toByteArray()));
        }

        static void init() throws IOException {
            add("[abc]\\.tile\\.openstreetmap\\.org", "", ".png", false, 0xF2EFE9);
            add("tile\\.xn--pnvkarte-m4a\\.de", "/tilegen", ".png", false, 0xE6EEFA);
            add("[abc]\\.tile\\.opencyclemap\\.org", "/cycle", ".png", false, 0xE8F4E0);
            add("[abc]\\.tile2\\.opencyclemap\\.org", "/transport", ".png", false, 0xF4E8F2);
            add("[abc]\\.tile3\\.opencyclemap\\.org", "/landscape", ".png", false, 0xFBF3D9);
            add("server\\.arcgisonline\\.com", "/ArcGIS/rest/services/World_Imagery/MapServer/tile", "", true, 0xDCE6E0);
        }

        static Reply answer(String host, String path) {
            for (Source s : SOURCES) {
                if (!s.host().matcher(host).matches()) continue;
                Matcher m = s.path().matcher(path);
                if (!m.matches()) return Reply.notFound();
                int z = Integer.parseInt(m.group("z"));
                long x = Long.parseLong(m.group("x")), y = Long.parseLong(m.group("y"));
                if (z > 22 || x >= (1L << z) || y >= (1L << z)) return Reply.notFound();
                // image/png would make java.net.URL.getContent() return an ImageProducer.
                return new Reply(200, "application/octet-stream", s.png());
            }
            return Reply.notFound();
        }
    }
}
