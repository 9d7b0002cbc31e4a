// Stands in for the app's backend server (the web site behind www.classifieds.example and the other
// host names the app calls), which can't be had: a small working replacement for the tests and the
// start command. It listens on 127.0.0.1:80 and keeps its data in memory, loaded from
// stubs/server/seed.json (or the file named by -Dstubserver.seed).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class StubServer {
    /** An ad, with the JSON fields of the app's Kala; the transient fields stay on the server. */
    public static class Ad {
        public int ID, State, City, Mahdodeh, Category, Price, ClickedByUserCount, OfferedByOperatorCount, OfferedBySMSCount;
        public String Title = "", Name = "", Telephone = "", Mobile = "", Address = "", Description = "";
        public String InsertDateTime = "", UpdateDateTime = "", Email = "", FarsiInsertDateTime = "";
        public String MahdodehTitle = "", StateTitle = "", CityTitle = "", PriceTitle = "", MetaKeywords = "";
        public boolean Special, ForceSpecial, HasImage, RequestSpecialByUser;
        public String[] ImageList = {"", "", ""};
        public int Status = 1;
        public transient String DeviceID = "null", DevicePassword = "";
        transient int Photos;
    }
    public static class User {
        public boolean Found, HasEmail, EmailValidated;
        public transient String Name = "", Email = "";
    }
    static class Category { int ID, Parent; String Title = ""; }
    static class Device { String Password = "", Name = "", Mobile = "", Telephone = ""; }
    static class City { int ID, StateID; String Name = ""; }
    static class Mahdodeh { int ID; String Address = ""; }
    static class Note { String Message = "", URL = ""; transient String DeviceID = ""; }
    static class Seed {
        JsonObject Info4App; List<String> States; List<Category> Categories; List<City> Cities; List<Mahdodeh> Mahdodehs;
        Map<String, Device> Devices; Map<String, User> Users; List<Ad> Kalas; List<Note> DeviceNotifications; Note InformNotification;
    }

    static final Gson OUT = new GsonBuilder().disableHtmlEscaping().create();
    static final Gson IN = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create(); // reads transient fields too
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final Comparator<Ad> NEWEST = Comparator.comparing((Ad a) -> a.InsertDateTime).thenComparingInt(a -> a.ID).reversed();
    static final SecureRandom RANDOM = new SecureRandom();
    static final Object LOCK = new Object();
    static final Map<String, byte[]> SEED_PHOTOS = new HashMap<>(); // made once, kept across resets
    static final int PAGE = 10;
    static { if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true"); }

    static Seed seed;
    static Map<Integer, Ad> ads;
    static Map<String, byte[]> photos;
    static Map<String, String[]> sessions;
    static Map<String, Deque<Note>> notes;
    static Set<String> informed;
    static List<Map<String, String>> complaints, transactions;
    static int nextId, uploads;
    static HttpServer server;
    static ExecutorService pool;

    public static void main(String[] args) {
        start();
        System.out.println("stub server on http://127.0.0.1:80/");
    }

    /**
     * Listens on 127.0.0.1:80; does nothing when this copy of the class already runs it. If the port is
     * held by a copy loaded by another class loader of this JVM, that copy is asked to stop and this one
     * takes over, so the data a test reads through this class is the data the app sees. A server of
     * another process is left alone: start() then fails after about 3 s.
     */
    public static synchronized void start() {
        if (server != null) return;
        if (seed == null) reset();
        HttpServer s = null;
        for (int i = 0; s == null; i++) {
            try {
                s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            } catch (BindException e) {
                if (i == 0) get("http://127.0.0.1/__stubserver/stop?jvm=" + jvm());
                if (i > 60) throw new IllegalStateException("port 80 is held by another process", e);
                try { Thread.sleep(50); } catch (InterruptedException x) { throw new IllegalStateException(x); }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        s.setExecutor(pool);
        s.createContext("/", StubServer::handle);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    public static synchronized boolean isRunning() { return server != null; }

    /** Drops every change and loads the seed again. */
    public static void reset() {
        try {
            byte[] json = Files.readAllBytes(Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json")));
            Seed sd = IN.fromJson(new String(json, StandardCharsets.UTF_8), Seed.class);
            synchronized (LOCK) {
                seed = sd;
                ads = new HashMap<>();
                photos = new HashMap<>();
                sessions = new HashMap<>();
                notes = new HashMap<>();
                informed = new HashSet<>();
                complaints = new ArrayList<>();
                transactions = new ArrayList<>();
                nextId = uploads = 0;
                for (Ad a : sd.Kalas) {
                    Device d = sd.Devices.getOrDefault(a.DeviceID, new Device());
                    User u = sd.Users.getOrDefault(d.Mobile, new User());
                    a.DevicePassword = d.Password;
                    if (a.Name.isEmpty()) a.Name = d.Name;
                    if (a.Mobile.isEmpty()) a.Mobile = d.Mobile;
                    if (a.Telephone.isEmpty()) a.Telephone = d.Telephone;
                    if (a.Email.isEmpty()) a.Email = u.Email;
                    for (int i = 0; i < a.Photos; i++) {
                        a.ImageList[i] = "seed-" + a.ID + "-" + (i + 1);
                        float hue = (a.ID * 37 + i * 11) % 100 / 100f;
                        photos.put(a.ImageList[i], SEED_PHOTOS.computeIfAbsent(a.ImageList[i], k -> jpeg(Color.getHSBColor(hue, 0.5f, 0.85f))));
                    }
                    complete(a);
                    ads.put(a.ID, a);
                    nextId = Math.max(nextId, a.ID);
                }
                for (Note n : sd.DeviceNotifications) notes.computeIfAbsent(n.DeviceID, k -> new ArrayDeque<>()).add(n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- read access for tests (live objects: a test may change them, e.g. confirm an ad with Status = 3)
    public static Ad kala(int id) { synchronized (LOCK) { return ads.get(id); } }
    public static List<Ad> kalas() { synchronized (LOCK) { return list(a -> true); } }
    public static User user(String mobile) { synchronized (LOCK) { return seed.Users.get(mobile); } }
    public static List<Map<String, String>> complaints() { synchronized (LOCK) { return new ArrayList<>(complaints); } }
    public static List<Map<String, String>> transactions() { synchronized (LOCK) { return new ArrayList<>(transactions); } }
    public static int uploadedPhotoCount() { synchronized (LOCK) { return uploads; } }

    // ---- HTTP
    static void handle(HttpExchange ex) {
        try {
            byte[] body = read(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            if (!type.startsWith("multipart/")) p.putAll(params(new String(body, StandardCharsets.ISO_8859_1)));
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            synchronized (LOCK) {
                if (path.endsWith("/command.aspx")) command(ex, p.getOrDefault("qsCommand", ""), p);
                else if (path.endsWith("/addeditkala.aspx")) addEdit(ex, p);
                else if (path.endsWith("/fileupload.ashx")) upload(ex, body, type);
                else if (path.endsWith("/readattachment.aspx")) attachment(ex, p);
                else if (path.equals("/__stubserver/stop") && jvm().equals(p.get("jvm"))) { text(ex, "OK"); new Thread(StubServer::stop).start(); }
                else send(ex, 404, "text/plain; charset=utf-8", "NotFound");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try { send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static void command(HttpExchange ex, String cmd, Map<String, String> p) throws IOException {
        String device = device(p);
        Ad ad = ads.get(num(p, "qsKalaID", 0));
        switch (cmd.toLowerCase(Locale.ROOT)) {
            case "getkalalist": {
                int page = Math.max(1, num(p, "qsPageNo", 1));
                if ("1".equals(p.get("qsGetMyFavorites")) || "1".equals(p.get("qsGetMyKalas"))) {
                    Set<Integer> ids = new HashSet<>();
                    for (String s : p.getOrDefault("qsKalaIDList", "").split("[^0-9-]+")) if (!s.isEmpty()) ids.add(num(s, 0));
                    boolean fav = "1".equals(p.get("qsGetMyFavorites"));
                    json(ex, page > 1 ? new ArrayList<>() : list(a -> fav ? ids.contains(a.ID) : a.DeviceID.equals(device)));
                    return;
                }
                int state = num(p, "qsStateID", 0), cat = num(p, "qsKalaCategoryID", 0);
                String kw = norm(p.getOrDefault("qsKeyword", ""));
                List<Ad> l = list(a -> a.Status == 3 && (state <= 0 || a.State == state) && inCategory(a, cat)
                        && norm(a.Title + "\n" + a.Description + "\n" + a.MetaKeywords).contains(kw));
                json(ex, l.subList(Math.min(l.size(), (page - 1) * PAGE), Math.min(l.size(), page * PAGE)));
                return;
            }
            case "getspecial": {
                int cat = num(p, "qsKalaCategoryID", -2), n = num(p, "qsReturnCount", 0);
                List<Ad> l = list(a -> a.Status == 3 && a.Special && inCategory(a, cat));
                json(ex, n > 0 && n < l.size() ? l.subList(0, n) : l);
                return;
            }
            case "getuserkalalist":
                json(ex, ad == null ? new ArrayList<>() : list(a -> a == ad || a.Status == 3
                        && (a.DeviceID.equals(ad.DeviceID) || !a.Mobile.isEmpty() && a.Mobile.equals(ad.Mobile))));
                return;
            case "kalavisit":
                if (ad != null) ad.ClickedByUserCount++;
                text(ex, ad == null ? "BadKala" : "OK");
                return;
            case "kalasold": case "kalausercanceled": case "kalareactivate":
                if (ad != null && owns(ad, p)) ad.Status = cmd.equalsIgnoreCase("KalaSold") ? 6 : cmd.equalsIgnoreCase("KalaUserCanceled") ? 5 : 1;
                text(ex, ad == null ? "BadKala" : owns(ad, p) ? "OK" : "BadPassword");
                return;
            case "savecomplain":
                if (ad != null) complaints.add(map("KalaID", "" + ad.ID, "DeviceID", device,
                        "ReasonID", "" + num(p, "qsComplainReasonID", 0), "Text", p.getOrDefault("qsComplainText", "").trim()));
                text(ex, ad == null ? "BadKala" : "OK");
                return;
            case "resetsessionid": {
                String sid = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36) + Long.toString(System.nanoTime(), 36);
                sessions.put(sid, new String[3]);
                ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + sid + "; path=/");
                text(ex, "OK");
                return;
            }
            case "getuserinfo":
                json(ex, seed.Users.getOrDefault(p.getOrDefault("qsMobile", "").trim(), new User()));
                return;
            case "finishbazaartransaction": {
                Map<String, String> t = new TreeMap<>();
                p.forEach((k, v) -> { if (k.toLowerCase(Locale.ROOT).startsWith("hdn")) t.put(k, v); });
                Ad paid = ads.get(num(p, "hdnDeveloperPayload", 0));
                t.put("Status", paid == null ? "Error" : "OK");
                transactions.add(t);
                if (paid != null) paid.Special = true;
                json(ex, map("Status", t.get("Status"), "Message", paid == null
                        ? "آگهی مربوط به این خرید یافت نشد. لطفا با پشتیبانی تماس بگیرید."
                        : "خرید با موفقیت انجام شد. آگهی «" + paid.Title + "» ویژه شد."));
                return;
            }
            case "getdevicenotificationlist": {
                Deque<Note> q = notes.get(device);
                Note n = q == null ? null : q.poll();
                if (n == null) text(ex, ""); else json(ex, n);
                return;
            }
            case "getinformnotification":
                if (seed.InformNotification != null && informed.add(device)) json(ex, seed.InformNotification); else text(ex, "");
                return;
            case "ping": text(ex, "OK"); return;
            case "getinfo4app": json(ex, seed.Info4App); return;
            case "getkalacategorylist": json(ex, seed.Categories); return;
            case "getcitylist": json(ex, seed.Cities); return;
            case "getmahdodehlist": json(ex, seed.Mahdodehs); return;
            default: send(ex, 404, "text/plain; charset=utf-8", "UnknownCommand");
        }
    }

    static void addEdit(HttpExchange ex, Map<String, String> p) throws IOException {
        String title = str(p, "txtTitle"), name = str(p, "txtName"), mobile = str(p, "txtMobile"), tel = str(p, "txtTelephone");
        String email = str(p, "txtEmail");
        int cat = num(p, "txtKalaSubCategory", 0), price = num(p, "txtPrice", 0), state = num(p, "txtState", -1);
        int city = num(p, "txtCity", -1), mah = num(p, "txtMahdodeh", 1);
        boolean edit = !str(p, "qsKalaID").isEmpty();
        Ad ad = edit ? ads.get(num(p, "qsKalaID", 0)) : new Ad();
        String error = edit && ad == null ? "BadKala" : edit && !owns(ad, p) ? "BadPassword"
                : title.isEmpty() ? "عنوان آگهی را وارد کنید."
                : cat <= 0 || category(cat) == null ? "موضوع آگهی معتبر نیست."
                : price <= 0 && price != -1 ? "قیمت معتبر نیست."
                : edit ? null
                : name.isEmpty() ? "نام را وارد کنید."
                : !mobile.matches("09[0-9]{9}") ? "شماره موبایل معتبر نیست."
                : !tel.isEmpty() && (tel.length() < 8 || tel.length() > 13) ? "شماره تلفن معتبر نیست."
                : !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "ایمیل معتبر نیست."
                : state < 1 || state > 31 ? "استان را انتخاب کنید."
                : city == 91 && (mah < 2 || mahdodeh(mah) == null) ? "محدوده را انتخاب کنید." : null;
        if (error != null) {
            json(ex, map("Status", "Error", "ErrorResult", error, "Kala", new Ad()));
            return;
        }
        ad.Title = title;
        ad.Category = cat;
        ad.Price = price;
        ad.PriceTitle = "";
        ad.Description = str(p, "txtDescription");
        ad.MetaKeywords = str(p, "txtMetaKeywords");
        ad.RequestSpecialByUser = "1".equals(str(p, "chkRequestSpecialByUser"));
        if (edit) {
            ad.Status = 2;
            ad.UpdateDateTime = farsi(LocalDateTime.now());
        } else {
            ad.ID = ++nextId;
            ad.Name = name; ad.Mobile = mobile; ad.Telephone = tel; ad.Email = email; ad.Address = str(p, "txtAddress");
            ad.State = state; ad.City = city; ad.Mahdodeh = mah;
            ad.DeviceID = device(p);
            ad.DevicePassword = str(p, "qsDevicePassword");
            ad.InsertDateTime = LocalDateTime.now().format(ISO);
            String[] slots = sessions.getOrDefault(cookie(ex), new String[3]);
            int n = 0;
            for (int i = 0; i < 3; i++) if (slots[i] != null) ad.ImageList[n++] = slots[i];
            Arrays.fill(slots, null);
            ads.put(ad.ID, ad);
            User u = seed.Users.computeIfAbsent(mobile, k -> new User());
            u.Found = true;
            u.Name = name;
            if (!email.isEmpty() && !email.equalsIgnoreCase(u.Email)) { u.Email = email; u.HasEmail = true; u.EmailValidated = false; }
        }
        complete(ad);
        json(ex, map("Status", "OK", "ErrorResult", "", "Kala", ad));
    }

    static void upload(HttpExchange ex, byte[] body, String type) throws IOException {
        String[] slots = sessions.computeIfAbsent(cookie(ex), k -> new String[3]);
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (b.find()) {
            String all = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + b.group(1);
            for (int s = all.indexOf(delim), e; s >= 0 && (e = all.indexOf(delim, s + delim.length())) > 0; s = e) {
                String part = all.substring(s + delim.length(), e);
                int h = part.indexOf("\r\n\r\n");
                Matcher n = Pattern.compile("[; ]name=\"fuImage([123])\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (!n.find() || part.length() - 2 <= h + 4) continue;
                String key = "up" + (++uploads) + "-" + Integer.toHexString(RANDOM.nextInt());
                photos.put(key, part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                slots[Integer.parseInt(n.group(1)) - 1] = key;
            }
        }
        text(ex, "OK");
    }

    static void attachment(HttpExchange ex, Map<String, String> p) throws IOException {
        byte[] img = photos.get(p.getOrDefault("qsUniqueString", ""));
        if (img == null) { send(ex, 404, "text/plain; charset=utf-8", "NotFound"); return; }
        int w = num(p, "qsMaxWidth", 0), h = num(p, "qsMaxHeight", 0);
        BufferedImage src = w > 0 || h > 0 ? ImageIO.read(new ByteArrayInputStream(img)) : null;
        if (src != null) {
            double r = Math.min(w > 0 ? (double) w / src.getWidth() : 1, h > 0 ? (double) h / src.getHeight() : 1);
            if (r < 1) {
                BufferedImage dst = new BufferedImage(Math.max(1, (int) (src.getWidth() * r)), Math.max(1, (int) (src.getHeight() * r)), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = dst.createGraphics();
                g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
                g.dispose();
                img = jpeg(dst);
            }
        }
        send(ex, 200, "image/jpeg", img);
    }

    // ---- data helpers
    static List<Ad> list(Predicate<Ad> filter) {
        return ads.values().stream().filter(filter).sorted(NEWEST).collect(Collectors.toList());
    }

    static Category category(int id) {
        for (Category c : seed.Categories) if (c.ID == id) return c;
        return null;
    }

    static Mahdodeh mahdodeh(int id) {
        for (Mahdodeh m : seed.Mahdodehs) if (m.ID == id && !m.Address.isEmpty()) return m;
        return null;
    }

    static boolean inCategory(Ad a, int cat) {
        Category c = category(a.Category);
        return cat <= 0 || a.Category == cat || c != null && c.Parent == cat;
    }

    static boolean owns(Ad a, Map<String, String> p) {
        String pw = str(p, "qsDevicePassword");
        return a.DeviceID.equals(device(p)) && !pw.isEmpty() && pw.equals(a.DevicePassword);
    }

    /** Fills the fields derived from the others: titles, price text, photo flag and display dates. */
    static void complete(Ad a) {
        if (a.PriceTitle.isEmpty()) a.PriceTitle = a.Price == -1 ? "توافقی" : NumberFormat.getNumberInstance(Locale.US).format(a.Price);
        a.StateTitle = a.State >= 1 && a.State <= seed.States.size() ? seed.States.get(a.State - 1) : "ایران";
        a.CityTitle = "";
        for (City c : seed.Cities) if (c.ID == a.City) a.CityTitle = c.Name;
        Mahdodeh m = a.City == 91 ? mahdodeh(a.Mahdodeh) : null;
        a.MahdodehTitle = m == null ? "" : m.Address;
        a.HasImage = !a.ImageList[0].isEmpty();
        a.FarsiInsertDateTime = farsi(LocalDateTime.parse(a.InsertDateTime, ISO));
        if (a.UpdateDateTime.isEmpty()) a.UpdateDateTime = a.FarsiInsertDateTime;
    }

    /** The Solar Hijri (Jalali) date and time in Persian digits, e.g. ۱۳۹۴/۰۳/۱۱ ۰۹:۰۰. */
    static String farsi(LocalDateTime t) {
        int gy = t.getYear(), gy2 = t.getMonthValue() > 2 ? gy + 1 : gy;
        int[] monthStart = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + t.getDayOfMonth() + monthStart[t.getMonthValue() - 1];
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) { jy += (days - 1) / 365; days = (days - 1) % 365; }
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30, jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        String s = String.format(Locale.ROOT, "%04d/%02d/%02d %02d:%02d", jy, jm, jd, t.getHour(), t.getMinute());
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c >= '0' && c <= '9' ? (char) ('۰' + c - '0') : c);
        return b.toString();
    }

    static String norm(String s) {
        return s.replace('ي', 'ی').replace('ى', 'ی').replace('ك', 'ک').toLowerCase(Locale.ROOT).trim();
    }

    static byte[] jpeg(Color color) {
        BufferedImage img = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 480, 360);
        g.dispose();
        return jpeg(img);
    }

    static byte[] jpeg(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- request and response helpers
    /** Lenient form/query parsing: + and %20 are spaces, bytes are UTF-8, a piece without '=' belongs to the value before it. */
    static Map<String, String> params(String raw) {
        Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String last = null;
        for (String piece : raw == null ? new String[0] : raw.split("&")) {
            int eq = piece.indexOf('=');
            if (piece.isEmpty()) continue;
            if (eq < 0 && last != null) p.put(last, p.get(last) + "&" + decode(piece));
            else p.put(last = decode(eq < 0 ? piece : piece.substring(0, eq)), eq < 0 ? "" : decode(piece.substring(eq + 1)));
        }
        return p;
    }

    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') out.write(' ');
            else if (c < 256) out.write(c); // a raw byte the server read as ISO-8859-1
            else out.write(String.valueOf(c).getBytes(StandardCharsets.UTF_8), 0, String.valueOf(c).getBytes(StandardCharsets.UTF_8).length);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static String str(Map<String, String> p, String key) { return p.getOrDefault(key, "").trim(); }
    static int num(Map<String, String> p, String key, int def) { return num(str(p, key), def); }
    static int num(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }
    static String device(Map<String, String> p) { return str(p, "qsDeviceID").isEmpty() ? "null" : str(p, "qsDeviceID"); }

    static String cookie(HttpExchange ex) {
        Matcher m = Pattern.compile("ASP\\.NET_SessionId=([^;\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().get("Cookie")));
        return m.find() ? m.group(1) : "";
    }

    @SuppressWarnings("unchecked")
    static <V> Map<String, V> map(Object... kv) {
        Map<String, V> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], (V) kv[i + 1]);
        return m;
    }

    static void json(HttpExchange ex, Object o) throws IOException { send(ex, 200, "application/json; charset=utf-8", OUT.toJson(o)); }
    static void text(HttpExchange ex, String s) throws IOException { send(ex, 200, "text/plain; charset=utf-8", s); }
    static void send(HttpExchange ex, int code, String type, String s) throws IOException { send(ex, code, type, s.getBytes(StandardCharsets.UTF_8)); }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A token naming this JVM, shared by every class loader through a String system property. */
    static String jvm() {
        synchronized (System.getProperties()) {
            if (System.getProperty("stubserver.jvm") == null) System.setProperty("stubserver.jvm", Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36));
            return System.getProperty("stubserver.jvm");
        }
    }

    static void get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(1000);
            read(c.getInputStream());
        } catch (IOException ignored) { }
    }
}
