// Local stand-in for the maker's news and kiosk server: the news JSON service (/api/), the kiosk catalogue,
// categories, permission (login) check and registration calls (/flip/), the theme and banner zips (/files/),
// images (/img/) and plain web pages (/pages/, /assine). Everything is computed from a small data file.
// JDK only. Run from the project root: java stubs/backend/Backend.java [port] [dataFile]
// (default port 8089, bound to 127.0.0.1 only; default data file data.txt next to this file).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.text.Normalizer;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.*;
import java.util.zip.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    static final String KEY = "mavenflip-local-key", JSON = "application/json; charset=UTF-8",
            XML = "text/xml; charset=UTF-8", HTML = "text/html; charset=UTF-8", TEXT = "text/plain; charset=UTF-8",
            XH = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    static final int PAGE = 10;
    static final String URLS = "installUrl=flip/install postItUrl=pages/postit pushUrl=flip/push registerUrl=flip/register "
            + "cadastroUrl=pages/cadastro permissionUrl=flip/permission forgetUrl=pages/esqueci-senha "
            + "urlForgetUsername=pages/esqueci-usuario contactUrl=pages/contato";
    static final String COLS = "labels2 menu7 news14 users6 theme2 banners4 publications6 issues8 categories2 permissions3 pages3";
    static final Map<String, List<String[]>> data = new HashMap<>();
    static final Map<String, String[]> tokens = new ConcurrentHashMap<>(), social = new ConcurrentHashMap<>();
    static final Map<String, String> ids = new ConcurrentHashMap<>();
    static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    static final AtomicInteger seq = new AtomicInteger(1000), idSeq = new AtomicInteger(5000);
    static final long START = System.currentTimeMillis();
    static String base;
    static byte[] themeZip, bannerZip;

    record R(int code, String type, byte[] body) {}
    record J(String s) {} // raw JSON value

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8089;
        base = "http://127.0.0.1:" + port + "/";
        load(a.length > 1 ? Paths.get(a[1]) : defaultData());
        themeZip = zip("background.png", png("theme-background", 320, 480), "background_land.png", png("theme-background-land", 480, 320));
        bannerZip = zip("index.html", page("Banner", "<img src=\"banner.png\" style=\"width:100%\"/>").getBytes(UTF_8),
                "banner.png", png("banner1", 640, 100));
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", Backend::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.out.println("Backend stand-in on " + base + " (" + rows("news").size() + " news)");
    }

    static Path defaultData() {
        String src = ProcessHandle.current().info().arguments().map(Arrays::stream).orElseGet(Stream::empty)
                .filter(x -> x.endsWith("Backend.java")).findFirst().orElse("stubs/backend/Backend.java");
        return Paths.get(src).toAbsolutePath().resolveSibling("data.txt");
    }

    // Data file: [section] headers, TAB-separated rows, '#' comments; {base} = own address, "-" = empty.
    static void load(Path f) throws IOException {
        Map<String, Integer> cols = new HashMap<>();
        for (String c : COLS.split(" ")) cols.put(c.replaceAll("\\d", ""), Integer.parseInt(c.replaceAll("\\D", "")));
        String sec = null;
        int n = 0;
        for (String line : Files.readAllLines(f, UTF_8)) {
            n++;
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("[")) { sec = line.replaceAll("[\\[\\]\\s]", ""); continue; }
            String[] r = line.replace("{base}", base).split("\t", -1);
            for (int i = 0; i < r.length; i++) if (r[i].equals("-")) r[i] = "";
            if (sec == null || r.length != cols.getOrDefault(sec, r.length))
                throw new IOException(f + ":" + n + ": expected " + cols.get(sec) + " columns in [" + sec + "]");
            data.computeIfAbsent(sec, k -> new ArrayList<>()).add(r);
        }
        // newest first (timestamps derive from "minutes ago" at start)
        rows("news").sort(Comparator.comparingLong(Backend::ts).reversed());
    }

    static List<String[]> rows(String s) { return data.getOrDefault(s, new ArrayList<>()); }

    static String[] find(String s, int col, String v) {
        return rows(s).stream().filter(r -> r[col].equalsIgnoreCase(v)).findFirst().orElse(null);
    }

    static void handle(HttpExchange x) throws IOException {
        R r;
        try {
            Map<String, String> p = new HashMap<>();
            params(x.getRequestURI().getRawQuery(), p);
            if ("POST".equals(x.getRequestMethod())) params(new String(x.getRequestBody().readAllBytes(), UTF_8), p);
            r = route(x.getRequestURI().getPath(), p);
        } catch (Exception e) {
            r = r(500, TEXT, "error: " + e);
        }
        x.getResponseHeaders().set("Content-Type", r.type);
        boolean head = "HEAD".equals(x.getRequestMethod());
        x.sendResponseHeaders(r.code, head || r.body.length == 0 ? -1 : r.body.length);
        if (!head) try (OutputStream o = x.getResponseBody()) { o.write(r.body); }
        x.close();
        System.out.println(x.getRequestMethod() + " " + String.valueOf(x.getRequestURI()).replaceAll("(?i)(pass(word)?=)[^&]*", "$1***") + " -> " + r.code);
    }

    static void params(String q, Map<String, String> p) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8);
            p.putIfAbsent(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    static R route(String path, Map<String, String> p) throws IOException {
        if (path.startsWith("/api/")) {
            if (!KEY.equals(p.get("key"))) return r(401, JSON, "{\"error\":\"missing or invalid key\"}");
            return api(path.substring(5), p);
        }
        if (path.startsWith("/flip/")) return flip(path.substring(6), p);
        if (path.equals("/files/theme.zip")) return new R(200, "application/zip", themeZip);
        if (path.equals("/files/banner1.zip")) return new R(200, "application/zip", bannerZip);
        if (path.matches("/img/[\\w.-]+\\.png")) {
            String name = path.substring(5, path.length() - 4);
            int[] wh = name.startsWith("banner") ? new int[]{640, 100} : name.matches("(capa|ed).*") ? new int[]{300, 400}
                    : name.startsWith("avatar") ? new int[]{96, 96} : new int[]{320, 180};
            return new R(200, "image/png", images.computeIfAbsent(name, k -> png(k, wh[0], wh[1])));
        }
        if (path.equals("/assine")) return pageFor("assine");
        if (path.startsWith("/pages/")) {
            String[] seg = path.substring(7).split("/");
            String[] n = seg.length > 1 && seg[0].equals("noticia") ? find("news", 0, seg[1]) : null;
            if (n != null) return r(200, HTML, page(n[10], "<p><i>" + h(cat(n)[1]) + " - " + h(dateLabel(ts(n)))
                    + "</i></p><h3>" + h(n[11]) + "</h3><p>" + h(n[12]) + "</p>" + (n[4].equals("1") ? "<p>Conteúdo exclusivo para assinantes.</p>" : "")));
            return pageFor(seg[0]);
        }
        return r(404, TEXT, "not found: " + path);
    }

    // ---- news service (JSON) ----
    static R api(String op, Map<String, String> p) {
        List<String[]> news = rows("news");
        String tag = String.valueOf(num(p.get("tag"), 0));
        int page = (int) Math.max(1, num(p.get("page"), 1));
        List<String[]> tagged = news.stream().filter(n -> n[1].equals(tag) || tag.equals("0")).collect(Collectors.toList());
        switch (op) {
            case "labels": return json(arr(rows("labels").stream().map(r -> obj("name", r[0], "value", r[1]))));
            case "menu": return json(arr(rows("menu").stream().map(r -> obj("id", Integer.parseInt(r[0]), "name", r[1], "type", r[2],
                    "environment", r[3], "bgcolor", r[4], "color", r[5], "pageUrl", r[6]))));
            case "articles": return json(content(news, page, PAGE));
            case "articles/tag": return json(content(tagged, page, PAGE));
            case "articles/new": {
                long t = num(p.get("timestamp"), 0);
                List<String[]> l = (tag.equals("1") ? news : tagged).stream().filter(n -> ts(n) > t).collect(Collectors.toList());
                return json(content(l, 1, Math.max(1, l.size())));
            }
            case "article": {
                String[] n = find("news", 0, g(p, "id"));
                return n == null ? r(404, JSON, "{\"error\":\"news not found\"}") : json(news(n));
            }
            case "search": {
                String q = fold(g(p, "q").trim());
                List<String[]> l = q.isEmpty() ? List.of() : news.stream()
                        .filter(n -> fold(n[10] + "\n" + n[11] + "\n" + n[12]).contains(q)).collect(Collectors.toList());
                return json(content(l, page, PAGE));
            }
            case "suggestions": {
                String q = fold(g(p, "q").trim());
                return json(arr(news.stream().filter(n -> !q.isEmpty() && fold(n[10]).contains(q)).limit(10).map(n -> obj("title", n[10]))));
            }
            case "auth": {
                String u = g(p, "user"), pw = g(p, "pass");
                String[] r = rows("users").stream().filter(x -> (x[0].equalsIgnoreCase(u) || x[4].equalsIgnoreCase(u)) && x[1].equals(pw))
                        .findFirst().orElse(null);
                return json(r == null ? "{\"id\":0}" : user(r, issue("tok-" + r[2], r), "success"));
            }
            case "authToken": {
                String t = g(p, "token");
                String[] r = tokens.get(t);
                return json(r != null ? user(r, t, "success") : obj("id", 0, "token", t, "status", "expired"));
            }
            case "authSocialLogin": {
                String email = g(p, "email").trim();
                if (email.isEmpty()) return r(400, JSON, obj("status", "error", "message", "email is required"));
                String[] r = social.computeIfAbsent(email.toLowerCase(Locale.ROOT), e -> new String[]{e, "",
                        String.valueOf(seq.incrementAndGet()), g(p, "name").isEmpty() ? e : g(p, "name"), email, "LEITOR", g(p, "photoUrl")});
                return json(obj("status", "success", "email", r[4], "name", r[3], "type", r[5],
                        "token", issue("social-" + r[2], r), "avatar", r[6]));
            }
            default: return r(404, JSON, "{\"error\":\"unknown operation\"}");
        }
    }

    static String issue(String prefix, String[] user) {
        String t = prefix + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        tokens.put(t, user);
        return t;
    }

    static String user(String[] r, String token, String status) {
        String avatar = r.length > 6 ? r[6] : base + "img/avatar-" + r[0] + ".png";
        return obj("id", Integer.parseInt(r[2]), "name", r[3], "email", r[4], "token", token,
                "lastLogin", LocalDateTime.now().withNano(0).toString().replace('T', ' '), "type", r[5], "avatar", avatar, "status", status);
    }

    static String content(List<String[]> l, int page, int size) {
        int total = l.size(), pages = (total + size - 1) / size;
        List<String[]> sl = l.subList(Math.min(total, (page - 1) * size), Math.min(total, page * size));
        return obj("content", new J(arr(sl.stream().map(Backend::news))), "totalElements", total, "totalPages", pages,
                "first", page == 1, "last", page >= pages, "number", page);
    }

    static String news(String[] n) {
        String[] c = cat(n);
        Object thumb = n[7].isEmpty() ? null : new J(obj("pathMedia", n[7], "pathThumb", n[7].replace(".png", "_t.png"), "copyright", n[8]));
        return obj("id", Long.parseLong(n[0]), "title", n[10], "hook", n[11], "summary", n[12], "url", base + "pages/noticia/" + n[0],
                "category", c[1], "categoryId", Integer.parseInt(n[1]), "color", c[4], "importance", Double.parseDouble(n[2]),
                "timestamp", ts(n), "publicationDateLabel", dateLabel(ts(n)), "permiteCompartilhar", n[5],
                "commentsCount", Integer.parseInt(n[6]), "bloqueioPaywall", n[4].equals("1"), "videoCapa", n[9], "caption", n[13], "thumb", thumb);
    }

    static String[] cat(String[] n) {
        String[] c = find("menu", 0, n[1]);
        return c != null ? c : new String[]{"", "", "", "", ""};
    }

    static long ts(String[] n) { return START - Long.parseLong(n[3]) * 60000L; }

    static String dateLabel(long t) {
        return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").format(Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()));
    }

    // ---- kiosk (XML, plain text ids) ----
    static R flip(String op, Map<String, String> p) {
        switch (op) {
            case "publish": {
                String cd = g(p, "cd"), ep = g(p, "ep"), ano = g(p, "ano");
                boolean banca = "banca".equals(p.get("service"));
                StringBuilder s = new StringBuilder(XH + "<banca>\n");
                for (String[] t : rows("theme")) s.append("  <tema").append(at("url", t[0], "corLinha", t[1])).append("/>\n");
                s.append("  <banners>\n");
                for (String[] r : rows("banners")) s.append("    <banner").append(at("id", r[0], "tipo", r[1], "src", r[2], "link", r[3])).append("/>\n");
                s.append("  </banners>\n");
                for (String[] pub : rows("publications")) {
                    boolean inGroup = !ep.isEmpty() && (pub[1].equalsIgnoreCase(ep) || pub[0].toUpperCase().startsWith(ep.toUpperCase()));
                    if (!ep.isEmpty() ? !inGroup : !cd.isEmpty() && !banca && !pub[0].equalsIgnoreCase(cd)) continue;
                    String c = pub[0], lc = c.toLowerCase(Locale.ROOT);
                    s.append("  <publicacao").append(at("cd", c, "nome", pub[2]));
                    for (String u : URLS.split(" ")) s.append(at(u.split("=")[0], base + u.split("=")[1]));
                    s.append(at("allowRegister", pub[4], "allowForget", pub[5], "lojaProdutoUrl", pub[3], "capa", base + "img/capa-" + lc + ".png")).append(">\n");
                    // issues: with ?cd= only that publication's; with ?ep= alone all of the group's; none for the plain list
                    boolean withIssues = !banca && (cd.isEmpty() ? !ep.isEmpty() : c.equalsIgnoreCase(cd));
                    if (withIssues) rows("issues").stream().filter(r -> r[0].equals(c) && r[3].startsWith(ano))
                            .sorted(Comparator.comparing((String[] r) -> r[3]).reversed())
                            .forEach(r -> s.append("    <edicao").append(at("ed", r[1], "titulo", r[2], "data", r[3],
                                    "capa", base + "img/ed-" + lc + "-" + r[1] + ".png", "preco", r[4], "sku", r[5], "gratis", r[6], "adMagSmart", r[7])).append("/>\n"));
                    s.append("  </publicacao>\n");
                }
                return xml(s.append("</banca>\n").toString());
            }
            case "categories":
                return xml(XH + "<categorias>\n" + rows("categories").stream()
                        .map(r -> "  <categoria" + at("id", r[0], "nome", r[1]) + "/>\n").collect(Collectors.joining()) + "</categorias>\n");
            case "permission": {
                String u = g(p, "username"), cd = g(p, "cd");
                String[] r = find("users", 0, u);
                if (r == null || u.isEmpty() || !r[1].equals(g(p, "password")))
                    return xml(XH + "<permissao" + at("status", "ERRO", "mensagem", "Usuário ou senha inválidos.") + "/>\n");
                return xml(XH + "<permissao" + at("status", "OK", "email", r[4], "userLogin", r[0]) + ">\n"
                        + rows("permissions").stream().filter(g -> g[0].equals(r[0]) && (cd.isEmpty() || g[1].equalsIgnoreCase(cd)))
                        .map(g -> "  <edicao" + at("cd", g[1], "ed", g[2]) + "/>\n").collect(Collectors.joining()) + "</permissao>\n");
            }
            case "install": return regId(op, p, "cd", "device");
            case "register": return regId(op, p, "mavenId", "regId");
            case "push": return regId(op, p, "regId", "device");
            default: return r(404, TEXT, "not found: /flip/" + op);
        }
    }

    // same inputs give the same id; new inputs get the next number
    static R regId(String op, Map<String, String> p, String... req) {
        StringBuilder k = new StringBuilder(op);
        for (String r : req) {
            if (g(p, r).isEmpty()) return r(400, TEXT, "missing parameter: " + r);
            k.append('|').append(g(p, r));
        }
        return r(200, TEXT, ids.computeIfAbsent(k.toString(), x -> String.valueOf(idSeq.incrementAndGet())));
    }

    // ---- pages, images, zips ----
    static R pageFor(String slug) {
        String[] r = find("pages", 0, slug);
        String title = r != null ? r[1] : slug.isEmpty() ? "Página" : Character.toUpperCase(slug.charAt(0)) + slug.substring(1).replace('-', ' ');
        return r(200, HTML, page(title, "<p>" + h(r != null ? r[2] : "Página de exemplo do servidor local de testes.") + "</p>"));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + h(title) + "</title></head><body><h1>" + h(title) + "</h1>" + body + "</body></html>";
    }

    // solid-colour RGB PNG, colour derived from the name
    static byte[] png(String name, int w, int h) {
        int c = name.hashCode() & 0xBFBFBF | 0x202020;
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, o = 0; y < h; y++, o++)
            for (int x = 0; x < w; x++) { raw[++o] = (byte) (c >> 16); raw[++o] = (byte) (c >> 8); raw[++o] = (byte) c; }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw); }
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(d, "IDAT", z.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    static void chunk(DataOutputStream d, String type, byte[] b) throws IOException {
        byte[] t = type.getBytes(UTF_8);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(b);
        d.writeInt(b.length); d.write(t); d.write(b); d.writeInt((int) crc.getValue());
    }

    static byte[] zip(Object... nameAndBytes) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(o)) {
            for (int i = 0; i < nameAndBytes.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) nameAndBytes[i]));
                z.write((byte[]) nameAndBytes[i + 1]);
                z.closeEntry();
            }
        }
        return o.toByteArray();
    }

    // ---- small helpers ----
    static String obj(Object... kv) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            j.add(q((String) kv[i]) + ":" + (v == null ? "null" : v instanceof String ? q((String) v) : v instanceof J ? ((J) v).s : v.toString()));
        }
        return j.toString();
    }

    static String arr(Stream<String> s) { return s.collect(Collectors.joining(",", "[", "]")); }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            int i = "\"\\\n\r\t".indexOf(c);
            if (i >= 0) b.append('\\').append("\"\\nrt".charAt(i));
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String at(String... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) b.append(' ').append(kv[i]).append("=\"").append(h(kv[i + 1])).append('"');
        return b.toString();
    }

    static String h(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static String g(Map<String, String> p, String k) { return p.getOrDefault(k, ""); }

    static long num(String s, long d) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return d; } }

    static byte[] b(String s) { return s.getBytes(UTF_8); }

    static R r(int code, String type, String s) { return new R(code, type, b(s)); }

    static R json(String s) { return r(200, JSON, s); }

    static R xml(String s) { return r(200, XML, s); }
}
