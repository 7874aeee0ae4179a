/*
 * Stand-in for the app's member server and its SMS gateway (the real ones can't be had here; see
 * README). Written from the app's own callers (Globals, StartupActivity, NaviActivity) as
 * shared/server-protocol.md describes them. State is kept in memory, starts from the seed file
 * stubs/members.txt, and every answer is computed from that state and the request; SMS codes
 * are printed instead of sent.
 *
 * HTTPS on 127.0.0.1:443 for the API hosts, the update file and its APK.
 * Settings (system properties): memberserver.keystore (PKCS12, password changeit),
 * memberserver.seed, memberserver.apk (the file served as the update's APK),
 * memberserver.versionCode (the versionCode that update.xml names; by default the app's own, 10).
 */
package memberserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MemberServer {

    static final class Member {
        String phone;
        String userid = "";
        String password = "";
        String group = "";
        boolean profile;
        boolean reset;
        Map<String, Integer> shops = new LinkedHashMap<>();
        List<String> notices = new ArrayList<>();
        int time = 1;
        String bonusDay = "";
        int bonusDays;
        /** The application bound to this member last. */
        String appid;
    }

    static final class App {
        Member member;
        String codePhone;
        String code;
        boolean codeReuse;
        String verifiedPhone;
    }

    private static HttpsServer https;
    private static final SecureRandom random = new SecureRandom();

    private static final List<Member> members = new ArrayList<>();
    private static final Map<String, App> apps = new HashMap<>();
    private static final Map<String, Member> sessions = new HashMap<>();
    private static final Map<Integer, String[]> bands = new LinkedHashMap<>();
    private static final Map<String, String> areas = new LinkedHashMap<>();
    private static final Map<String, String> sentCodes = new HashMap<>();

    /** The versionCode that update.xml names. */
    public static volatile int updateVersionCode = Integer.getInteger("memberserver.versionCode", 10);
    /** Points of the day's first access. */
    static final int BONUS_POINTS = 10;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("member-server stand-in: https://127.0.0.1:443");
    }

    /** Starts the listener once per JVM. */
    public static synchronized void start() throws Exception {
        if (https != null) return;
        reset();
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("memberserver.keystore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/api/appuser/index.cgi", api(true));
        https.createContext("/member2/api_maguser.cgi", api(false));
        https.createContext("/download/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                if (ex.getRequestURI().getPath().endsWith("/update.xml")) {
                    String xml = "<update><versionCode>" + updateVersionCode + "</versionCode>"
                            + "<url>https://site10.service.example/download/memberapp.apk</url></update>";
                    send(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
                } else {
                    String apk = System.getProperty("memberserver.apk", "");
                    if (apk.isEmpty() || !Files.exists(Paths.get(apk))) {
                        send(ex, 404, "text/plain; charset=UTF-8", new byte[0]);
                    } else {
                        send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get(apk)));
                    }
                }
            }
        });
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    /** Stops the listener; start() starts it again. */
    public static synchronized void stop() {
        https.stop(0);
        https = null;
    }

    /** Back to the seed file's state. */
    public static synchronized void reset() throws IOException {
        members.clear();
        apps.clear();
        sessions.clear();
        bands.clear();
        areas.clear();
        sentCodes.clear();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("memberserver.seed")), StandardCharsets.UTF_8)) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("band")) {
                bands.put(Integer.valueOf(w[1]), new String[]{w[2], w[3], w[4]});
            } else if (w[0].equals("area")) {
                areas.put(w[1], w[2]);
            } else if (w[0].equals("member")) {
                Member m = new Member();
                for (int i = 1; i < w.length; i++) {
                    String k = w[i].substring(0, w[i].indexOf('='));
                    String v = w[i].substring(w[i].indexOf('=') + 1);
                    if (k.equals("phone")) m.phone = v;
                    else if (k.equals("userid")) m.userid = v.equals("-") ? "" : v;
                    else if (k.equals("password")) m.password = v.equals("-") ? "" : v;
                    else if (k.equals("group")) m.group = v;
                    else if (k.equals("profile")) m.profile = v.equals("1");
                    else if (k.equals("reset")) m.reset = v.equals("1");
                    else if (k.equals("time")) m.time = Integer.parseInt(v);
                    else if (k.equals("notices")) for (String t : v.split(",")) m.notices.add(t);
                    else if (k.equals("shops")) for (String s : v.split(",")) {
                        m.shops.put(s.split(":")[0], Integer.valueOf(s.split(":")[1]));
                    }
                }
                members.add(m);
            }
        }
    }

    /** The last code "sent" by SMS to a number, as printed. */
    public static synchronized String sentCode(String phone) {
        return sentCodes.get(phone);
    }

    /** The member who holds a number now, or null. */
    public static synchronized Member memberByPhone(String phone) {
        for (Member m : members) if (phone != null && phone.equals(m.phone)) return m;
        return null;
    }

    private static HttpHandler api(final boolean appuser) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
                Map<String, String> p = new HashMap<>();
                for (String pair : body.toString("UTF-8").split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                String answer;
                synchronized (MemberServer.class) {
                    if (!ht(p.get("TIME")).equals(p.get("HT"))) {
                        answer = json("result", 9);
                    } else {
                        answer = appuser ? appuser(p) : maguser(p);
                    }
                }
                send(ex, 200, "text/plain; charset=UTF-8", ("[" + answer + "]").getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static String appuser(Map<String, String> p) {
        String cmd = String.valueOf(p.get("CMD"));
        App app = apps.get(p.get("APPID"));
        String phone = p.get("PHONE");
        Member holder = memberByPhone(phone);
        switch (cmd) {
            case "getappid": {
                if (holder != null && holder.appid != null && apps.get(holder.appid).member == holder) {
                    return json("APPID", holder.appid);
                }
                String id = "A" + token(8);
                apps.put(id, new App());
                return json("APPID", id);
            }
            case "getstat": {
                if (p.containsKey("APPID")) {
                    int stat = 0;
                    if (app != null) {
                        if (app.member != null) stat |= 8;
                        if (app.code != null) stat |= app.codeReuse ? 128 : 64;
                        if (app.member != null && app.member.profile) stat |= 0x1800;
                    }
                    return json("stat", stat);
                }
                int stat = 0;
                String hide = null;
                if (holder != null) {
                    if (!holder.userid.isEmpty()) {
                        stat |= 1;
                        hide = holder.userid.substring(0, Math.min(2, holder.userid.length()))
                                + "******".substring(0, Math.max(0, holder.userid.length() - 2));
                    }
                    if (holder.reset) stat |= 0x102;
                    if (holder.profile) stat |= 0x1800;
                }
                return json("stat", stat, "userid_hide", hide);
            }
            case "isusablephone":
                return json("result", holder == null ? 0 : 1);
            case "isusableuserid":
                for (Member c : members) if (c.userid.equals(p.get("USERID"))) return json("result", 1);
                return json("result", 0);
            case "regist": {
                boolean force = "1".equals(p.get("FORCE"));
                if (app == null || phone == null || (holder != null && !force)) return json("result", 1);
                Member m = holder;
                if (m == null) {
                    m = newMember(phone, p.get("GROUP"));
                } else {
                    m.reset = false;
                }
                app.member = m;
                m.appid = p.get("APPID");
                return json("result", 0);
            }
            case "update": {
                Member m = p.containsKey("CPW") ? sessions.get(p.get("CPW")) : holder;
                if (m == null && app != null && phone != null && phone.equals(app.verifiedPhone)) {
                    m = newMember(phone, p.get("GROUP"));
                }
                if (app == null || m == null) return json("result", 1);
                app.member = m;
                m.appid = p.get("APPID");
                return json("result", 0);
            }
            case "sendphonesms":
            case "sendreusephonesms": {
                if (app == null || phone == null) return json("result", 1);
                app.code = String.format("%06d", random.nextInt(1000000));
                app.codePhone = phone;
                app.codeReuse = cmd.equals("sendreusephonesms");
                sentCodes.put(phone, app.code);
                if ("1".equals(p.get("NOSEND"))) return json("debug_nosend", "NOSEND" + app.code);
                System.out.println("[SMS] to " + phone + ": " + app.code);
                return json("result", 0);
            }
            case "verifyphone":
            case "verifyreusephone": {
                if (app == null || app.code == null || !app.code.equals(p.get("CODE")) || !app.codePhone.equals(phone)) {
                    return json("result", 1);
                }
                app.verifiedPhone = phone;
                app.code = null;
                return json("result", 0);
            }
            case "login": {
                Member m = null;
                if (p.containsKey("APPID")) {
                    if (app != null) m = app.member;
                } else {
                    String id = String.valueOf(p.get("USERID"));
                    for (Member c : members) {
                        if ((id.equals(c.userid) || id.equals(c.phone)) && !c.password.isEmpty() && c.password.equals(p.get("PW"))) m = c;
                    }
                }
                if (m == null) return json("CPW", null);
                String cpw = token(16);
                sessions.put(cpw, m);
                return json("CPW", cpw);
            }
            case "getmember": {
                Member m = sessions.get(p.get("CPW"));
                if (m == null) return json("result", 1);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("phone", m.phone);
                data.put("userid", m.userid);
                data.put("group", m.group);
                return json("data", data);
            }
            case "access": {
                Member m = sessions.get(p.get("CPW"));
                if (m == null) return json("result", 1, "add_point", 0);
                String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
                int points = 0;
                if (!today.equals(m.bonusDay)) {
                    m.bonusDay = today;
                    m.bonusDays++;
                    points = BONUS_POINTS;
                }
                return json("result", 0, "add_point", points, "continue", m.bonusDays, "details", "ログインボーナス");
            }
            case "changepw": {
                Member m = sessions.get(p.get("CPW"));
                String newId = String.valueOf(p.get("APPID"));
                if (m == null || p.get("PW") == null) return json("result", 1);
                for (Member c : members) if (c != m && newId.equals(c.userid)) return json("result", 1);
                m.userid = newId;
                m.password = p.get("PW");
                return json("result", 0);
            }
            default:
                return json("result", 1);
        }
    }

    /** A member for a number that no member holds yet. */
    private static Member newMember(String phone, String group) {
        Member m = new Member();
        m.phone = phone;
        m.group = String.valueOf(group);
        members.add(m);
        return m;
    }

    private static String maguser(Map<String, String> p) {
        Member m = sessions.get(p.get("CPW"));
        if (p.containsKey("GETAREALIST")) {
            Map<String, Object> list = new LinkedHashMap<>();
            for (Map.Entry<String, String> a : areas.entrySet()) {
                Map<String, Object> name = new LinkedHashMap<>();
                name.put("name", a.getValue());
                list.put(a.getKey(), name);
            }
            return json("arealist", list);
        }
        if (m == null) return json("result", 1);
        if (p.containsKey("GETPUSHCNT")) {
            String pre = String.valueOf(p.get("PRETIME"));
            int cnt = 0;
            for (String t : m.notices) if (t.compareTo(pre) > 0) cnt++;
            return json("pushcnt", cnt);
        }
        if (p.containsKey("GETFAVSHOPIDLIST")) {
            return json("favshopidlist", new LinkedHashMap<String, Object>(m.shops));
        }
        if (p.containsKey("GETACCEPTTIME")) {
            String[] band = bands.get(m.time);
            int mask = 0;
            for (int h = Integer.parseInt(band[0]); h < Integer.parseInt(band[1]); h++) mask |= 1 << h;
            return json("result", 0, "mask", mask, "desc", band[2], "id", m.time);
        }
        return json("result", 1);
    }

    /** HT as the app computes it: MD5 of TIME and the salt, hex, 0-padded to 32. */
    static String ht(String time) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            String hex = new BigInteger(1, md.digest((time + "HT_SALT_PLACEHOLDER").getBytes(StandardCharsets.UTF_8))).toString(16);
            while (hex.length() < 32) hex = "0" + hex;
            return hex;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    /** One JSON object from key, value pairs; values are strings, numbers, null or maps. */
    @SuppressWarnings("unchecked")
    static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(quote(String.valueOf(kv[i]))).append(':');
            Object v = kv[i + 1];
            if (v instanceof Map) {
                List<Object> inner = new ArrayList<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    inner.add(e.getKey());
                    inner.add(e.getValue());
                }
                sb.append(json(inner.toArray()));
            } else if (v instanceof String) {
                sb.append(quote((String) v));
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
