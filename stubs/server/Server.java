/*
 * Stand-in for the app's backend, which can't be had here: the https://*.example/api/v1/... hosts, the file host
 * http://files.example/<key> and Qiniu's upload hosts (FixedZone.zone2; the form upload, for files under the
 * app's 1.5 MB chunking threshold).
 * One small in-memory HTTP server on 127.0.0.1 (port 80 by default) that answers by path whatever the Host.
 * Seed data: seed.json (users, topics, push config, file keys) and s20pew3.json (the notice config, served at
 * /s20pew3) in the folder named by -Dmomo.seed.dir (default stubs/server).
 */
package server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String SECRET = "momo-upload-secret"; // signs the Qiniu upload tokens it hands out
    private static final String[] OWN_ONLY = {"password", "province", "real_city", "channel", "version", "pkg",
            "phone_status", "wechat_status", "real", "total", "today", "count", "giftDay", "used"};
    private static final String[] EDITABLE = {"name", "age", "city", "work", "salary", "height", "interest",
            "portrait", "background", "wechat"};

    private static HttpServer http;
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final List<Topic> topics = new ArrayList<>();
    private static final List<Order> orders = new ArrayList<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static JsonObject push;
    private static final String FILES = "http://files.example/";
    private static final Set<String> imageKeys = new HashSet<>(), callKeys = new HashSet<>();
    private static int nextUser = 2121001, nextTopic = 1;

    /** A user as UserEntity reads it, plus what only the server keeps. */
    public static class User {
        public String id, name, age, city, work, salary, interest, portrait, background, phone, wechat, token, rc_token;
        public int gender, height, auth_status = -1, created, lollipop, vip_expire_time, vip_level, topic_num;
        public String password, province, real_city, channel, version, pkg, phone_status = "0", wechat_status = "0";
        public Map<String, String> real;
        public float total, today;
        public int count, giftDay = -1, used;
    }

    public static class Topic {
        public String id, uid, url, content;
        public int type = 1, status, readNum;
        public long created;
        public Set<String> praisers = new LinkedHashSet<>();
    }

    public static class Order {
        public String order_no, out_order_no, uid, id, pay_type, channel;
        public long created;
        public boolean paid, noali;
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("server on 127.0.0.1:" + http.getAddress().getPort());
    }

    public static synchronized void start(int port) {
        if (http != null) return;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            if (users.isEmpty()) load();
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "server"); t.setDaemon(true); return t; }));
            s.createContext("/", Server::serve);
            s.start();
            http = s;
        } catch (BindException e) {
            if (!answers(port)) throw new IllegalStateException("port " + port + " is taken", e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** The user whose id, phone or name this is. */
    public static synchronized User findUser(String key) {
        User a = account(key);
        return a != null ? a : users.values().stream().filter(u -> key.equals(u.name)).findFirst().orElse(null);
    }

    /** The user who logs in with this id or phone. */
    private static User account(String key) {
        return users.values().stream().filter(u -> u.id.equals(key) || key != null && key.equals(u.phone)).findFirst().orElse(null);
    }

    public static synchronized List<Order> orders() { return new ArrayList<>(orders); }

    public static synchronized String lastCode(String phone) { return codes.get(phone); }

    /** Sets the push config's time window (status 1: quiet from start to stop hour; 0: never), as the backend's operator would. */
    public static synchronized void setPush(int status, int start, int stop) {
        push.addProperty("status", status);
        push.addProperty("start", start);
        push.addProperty("stop", stop);
    }

    private static boolean answers(int port) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/v1/other/push/config").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            return c.getResponseCode() == 200 && read(c.getInputStream()).length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    private static void load() throws IOException {
        File dir = new File(System.getProperty("momo.seed.dir", "stubs/server"));
        byte[] config = Files.readAllBytes(new File(dir, "s20pew3.json").toPath());
        JsonObject seed = JsonParser.parseString(str(Files.readAllBytes(new File(dir, "seed.json").toPath()))).getAsJsonObject();
        files.put("s20pew3", config);
        keys("", seed);
        keys("", JsonParser.parseString(str(config)));
        push = seed.getAsJsonObject("push");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = GSON.fromJson(e, User.class);
            users.put(u.id, u);
            nextUser = Math.max(nextUser, Integer.parseInt(u.id) + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("topics")) {
            Topic t = GSON.fromJson(e, Topic.class);
            t.id = "" + nextTopic++;
            topics.add(t);
            users.get(t.uid).topic_num++;
        }
    }

    private static void serve(HttpExchange x) throws IOException {
        try {
            byte[] body = read(x.getRequestBody());
            String path = x.getRequestURI().getPath();
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            synchronized (Server.class) {
                if (path.startsWith("/api/v1/")) {
                    Map<String, String> p = form(x.getRequestURI().getRawQuery());
                    if (!type.startsWith("multipart/")) p.putAll(form(str(body)));
                    String token = x.getRequestHeaders().getFirst("Authorization");
                    User me = users.values().stream().filter(u -> u.token != null && u.token.equals(token)).findFirst().orElse(null);
                    json(x, 200, api(path.substring(8), p, me));
                } else if ("POST".equals(x.getRequestMethod())) {
                    upload(x, path, type, body);
                } else {
                    String key = path.substring(1);
                    byte[] data = files.containsKey(key) ? files.get(key) : seedFile(key);
                    if (data == null) reply(x, 404, "text/plain", "no such file".getBytes(UTF_8));
                    else reply(x, 200, mime(data), data);
                }
            }
        } catch (RuntimeException e) {
            json(x, 500, err(500, e.toString()));
        }
    }

    private static Object api(String path, Map<String, String> p, User me) {
        String arg = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("user/register")) {
            if (empty(p.get("name")) || empty(p.get("password"))) return err(400, "请填写昵称和密码");
            User u = new User();
            u.id = "" + nextUser++;
            u.created = (int) now();
            u.token = hex(32);
            u.rc_token = u.id; // the IM stand-in takes its token as the user id
            p.put("pkg", p.get("package"));
            edit(u, p, "password", "gender", "pkg", "channel", "version", "province", "real_city");
            edit(u, p, EDITABLE);
            users.put(u.id, u);
            return ok("info", view(u, u));
        }
        if (path.equals("user/login")) {
            User u = account(p.get("name"));
            if (u == null || u.password == null || !u.password.equals(p.get("password"))) return err(400, "账号或密码错误");
            if (u.token == null) { u.token = hex(32); u.rc_token = u.id; }
            edit(u, p, "channel", "version", "province", "real_city");
            return ok("info", view(u, u));
        }
        if (path.equals("user/send/msg")) {
            if (empty(p.get("phone"))) return err(400, "请输入手机号");
            codes.put(p.get("phone"), String.format("%04d", new Random().nextInt(10000)));
            return ok();
        }
        if (path.equals("user/reset/pwd")) {
            String phone = String.valueOf(p.get("phone"));
            if (!codes.containsKey(phone) || !codes.get(phone).equals(p.get("code"))) return err(400, "验证码错误");
            User u = account(phone);
            if (u == null) return err(404, "该手机号未注册");
            if (empty(p.get("password"))) return err(400, "请填写新密码");
            u.password = p.get("password");
            codes.remove(phone);
            return ok();
        }
        if (path.equals("other/push/config")) return ok("info", push);
        if (path.equals("qiniu/token")) {
            long deadline = now() + 3600;
            String policy = b64(("{\"scope\":\"momo\",\"deadline\":" + deadline + "}").getBytes(UTF_8));
            return ok("token", "momo:" + sign(policy) + ":" + policy, "deadline", deadline);
        }
        if (path.equals("commodity/noali")) { // config.Config.NO_ALI_CALLBACK: the buyer has no Alipay
            for (Order o : orders)
                if (o.order_no.equals(p.get("order_no")) || o.out_order_no.equals(p.get("order_no"))) {
                    o.noali = true;
                    return ok();
                }
            return err(404, "订单不存在");
        }
        if (me == null) return err(401, "请先登录");
        if (path.equals("user/info/modify")) {
            if (p.containsKey("phone")) { // binding a phone takes the code issued for it
                String code = codes.get(p.get("phone"));
                if (code == null || !code.equals(p.get("code"))) return err(400, "验证码错误");
                User other = findUser(p.get("phone"));
                if (other != null && other != me) return err(400, "该手机号已被绑定");
                me.phone = p.get("phone");
                codes.remove(me.phone);
            }
            edit(me, p, EDITABLE);
            return ok();
        }
        if (path.startsWith("user/info/")) {
            User u = users.get(arg);
            return u == null ? err(404, "用户不存在") : ok("info", view(u, me));
        }
        if (path.equals("user/show/status")) {
            if (p.containsKey("phone_status")) me.phone_status = p.get("phone_status");
            if (p.containsKey("wechat_status")) me.wechat_status = p.get("wechat_status");
            return ok("info", map("phone_status", me.phone_status, "wechat_status", me.wechat_status,
                    "bind_phone_status", empty(me.phone) ? "0" : "1"));
        }
        if (path.equals("user/real/info")) {
            boolean write = false;
            for (String k : new String[]{"real_name", "age", "pic", "photo0", "photo1", "photo2", "gender"})
                if (p.containsKey(k)) {
                    if (me.real == null) me.real = new HashMap<>();
                    me.real.put(k, p.get(k));
                    write = true;
                }
            if (!write) return me.real == null ? ok() : ok("info", me.real);
            me.real.put("id", me.id);
            me.real.put("uid", me.id);
            me.real.put("status", "0"); // under review: nothing here ever passes it
            if (me.auth_status == -1) me.auth_status = 0;
            return ok();
        }
        if (path.equals("user/red-packet")) {
            int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            if (me.giftDay != day) {
                me.giftDay = day;
                me.today = 0;
                me.count = me.vip_level == 999 || me.vip_expire_time > now() ? 6 : 3;
            }
            if (p.containsKey("money")) {
                float money = p.get("money").matches("\\d{1,3}(\\.\\d+)?") ? Float.parseFloat(p.get("money")) : -1;
                if (me.count <= 0) return err(400, "今日抽奖次数已用光");
                if (money < 0 || money > 100) return err(400, "金额有误");
                me.count--;
                me.total += money;
                me.today += money;
            }
            return ok("count", me.count, "total", me.total, "today", me.today);
        }
        if (path.equals("user/use/lollipop")) {
            int n = num(p.get("num"));
            if (n <= 0) return err(400, "数量有误");
            me.used += n;
            me.lollipop = Math.max(0, me.lollipop - n);
            return ok("lollipop", me.lollipop);
        }
        if (path.equals("user/recommend") || path.equals("home/index")) {
            List<Object> list = new ArrayList<>(); // the other gender first; the guide gets five of them
            for (User u : users.values()) if (u.gender != me.gender) list.add(view(u, me));
            if (path.equals("user/recommend")) return ok("list", new ArrayList<>(list.subList(0, Math.min(5, list.size()))));
            for (User u : users.values()) if (u != me && u.gender == me.gender) list.add(view(u, me));
            return ok("list", list);
        }
        if (path.equals("topic/new")) {
            if (empty(p.get("url"))) return err(400, "请先上传照片");
            Topic t = new Topic();
            t.id = "" + nextTopic++;
            t.uid = me.id;
            t.url = p.get("url");
            t.type = p.containsKey("type") ? num(p.get("type")) : 1;
            t.content = p.get("content");
            t.created = now();
            topics.add(t);
            me.topic_num++;
            return ok();
        }
        if (path.equals("topic/recommend")) {
            List<Object> list = new ArrayList<>();
            for (int i = topics.size() - 1; i >= 0; i--) {
                Topic t = topics.get(i);
                User u = users.get(t.uid);
                list.add(map("id", t.id, "uid", t.uid, "url", t.url, "type", t.type, "content", t.content,
                        "created", t.created, "status", t.status, "name", u.name, "portrait", u.portrait, "age", num(u.age),
                        "height", u.height, "readNum", ++t.readNum, "praiseNum", t.praisers.size(),
                        "isPraise", t.praisers.contains(me.id) ? 1 : 0));
            }
            return ok("count", list.size(), "page", 1, "total", list.size(), "list", list);
        }
        if (path.startsWith("topic/user/list/")) {
            if (!users.containsKey(arg)) return err(404, "用户不存在");
            List<Object> list = new ArrayList<>();
            for (int i = topics.size() - 1; i >= 0; i--)
                if (topics.get(i).uid.equals(arg)) list.add(map("url", topics.get(i).url));
            return ok("list", list);
        }
        if (path.startsWith("topic/praise/")) {
            for (Topic t : topics)
                if (t.id.equals(arg)) {
                    if (!t.praisers.remove(me.id)) t.praisers.add(me.id);
                    return ok("isPraise", t.praisers.contains(me.id) ? 1 : 0, "praiseNum", t.praisers.size());
                }
            return err(404, "动态不存在");
        }
        if (path.equals("commodity/pay")) {
            if (empty(p.get("id"))) return err(400, "请选择商品");
            Order o = new Order();
            o.order_no = "M" + now() + String.format("%04d", orders.size() + 1);
            o.out_order_no = "T" + hex(16);
            o.uid = me.id;
            o.id = p.get("id");
            o.pay_type = p.get("pay_type");
            o.channel = p.get("child_para_id");
            o.created = now();
            orders.add(o); // stays unpaid: nothing here takes a payment
            return ok("info", map("status", 0, "type", "1".equals(o.pay_type) ? 4 : 2, "order_no", o.order_no,
                    "out_order_no", o.out_order_no, "pay_url", "https://api.example/api/v1/commodity/order/" + o.order_no, "code", 0));
        }
        if (path.startsWith("commodity/order/")) {
            for (Order o : orders) if (o.order_no.equals(arg) && o.uid.equals(me.id)) return ok("info", o);
            return err(404, "订单不存在");
        }
        return err(404, "未知接口 " + path);
    }

    /** Sets the given fields that the params carry. */
    private static void edit(User u, Map<String, String> p, String... keys) {
        for (String k : keys)
            if (p.containsKey(k)) {
                try {
                    Field f = User.class.getField(k);
                    f.set(u, f.getType() == int.class ? (Object) num(p.get(k)) : p.get(k));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
    }

    /** The user as `viewer` may see it: own data with tokens; others without them, phone/wechat only when shown. */
    private static JsonObject view(User u, User viewer) {
        JsonObject j = GSON.toJsonTree(u).getAsJsonObject();
        for (String k : OWN_ONLY) j.remove(k);
        if (u != viewer) {
            j.remove("token");
            j.remove("rc_token");
            if (!"1".equals(u.phone_status)) j.remove("phone");
            if (!"1".equals(u.wechat_status)) j.remove("wechat");
        }
        return j;
    }

    /** Qiniu's form upload: multipart token, key, file; stores the file under its key. */
    private static void upload(HttpExchange x, String path, String type, byte[] body) throws IOException {
        // Only the form upload at the root path is parsed here. Qiniu also takes chunked
        // (resumable) uploads posted to other paths, but in this stub any such POST has no token
        // part, so it fails the check below with 401.
        Map<String, byte[]> parts = path.equals("/") ? multipart(type, body) : new HashMap<>();
        String[] t = str(parts.get("token")).split(":");
        // Only the signature and the deadline are checked. The access key before the first colon
        // and the policy's scope are never read, whereas Qiniu rejects a token whose access key or
        // bucket it does not know.
        if (t.length != 3 || !sign(t[2]).equals(t[1]) || JsonParser.parseString(str(Base64.getUrlDecoder().decode(t[2])))
                .getAsJsonObject().get("deadline").getAsLong() < now()) {
            json(x, 401, map("error", "bad token"));
        } else {
            byte[] data = parts.get("file");
            CRC32 crc = new CRC32();
            crc.update(data);
            // The hash is the hex CRC32 of the data, and it also becomes the key when no key part
            // is sent. Qiniu instead returns its own SHA-1-based etag as the hash and uses that
            // etag as the default key.
            String hash = Long.toHexString(crc.getValue()), key = parts.containsKey("key") ? str(parts.get("key")) : hash;
            // Any file already stored under the key is replaced. Under a bucket-only scope like
            // the one the token endpoint hands out, Qiniu refuses to overwrite different content
            // under an existing key.
            files.put(key, data);
            json(x, 200, map("key", key, "hash", hash));
        }
    }

    private static Map<String, byte[]> multipart(String type, byte[] body) {
        byte[] sep = ("--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2, next = indexOf(body, sep, start);
            if (next < 0) break;
            int head = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
            String headers = new String(body, start, head - start, UTF_8);
            String name = headers.replaceFirst("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            byte[] data = new byte[next - 2 - (head + 4)];
            System.arraycopy(body, head + 4, data, 0, data.length);
            parts.put(name, data);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A file the seed names but nobody uploaded: a small solid PNG (a short WAV for the notice config's calls). */
    private static byte[] seedFile(String key) {
        if (callKeys.contains(key)) return wav();
        boolean scripted = key.matches(".+(ppg|pag)") && users.containsKey(key.substring(0, key.length() - 3));
        return scripted || imageKeys.contains(key) ? png(key.hashCode()) : null;
    }

    /** Collects the file keys the seed names: files.example URLs, the config's avatars, call urls and "files". */
    private static void keys(String field, JsonElement e) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) keys(f.getKey(), f.getValue());
        else if (e.isJsonArray()) for (JsonElement i : e.getAsJsonArray()) keys(field, i);
        else if (e.isJsonPrimitive() && (e.getAsString().startsWith(FILES) || field.matches("avatar|url|files")))
            (field.equals("url") && !e.getAsString().startsWith(FILES) ? callKeys : imageKeys).add(e.getAsString().replace(FILES, ""));
    }

    private static byte[] png(int color) {
        int size = 64;
        byte[] raw = new byte[size * (size * 3 + 1)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (size * 3 + 1);
            raw[i] = x == 0 ? 0 : (byte) (color >> (8 * (2 - (x - 1) % 3)) | 0x40);
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] z = new byte[raw.length + 64];
        z = Arrays.copyOf(z, d.deflate(z));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", z);
            chunk(out, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static byte[] wav() {
        int n = 8000; // one second of 8 kHz 8-bit mono silence
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[][] head = {"RIFF".getBytes(), le(36 + n), "WAVEfmt ".getBytes(), le(16), {1, 0, 1, 0}, le(8000), le(8000),
                {1, 0, 8, 0}, "data".getBytes(), le(n)};
        for (byte[] h : head) out.write(h, 0, h.length);
        for (int i = 0; i < n; i++) out.write(128);
        return out.toByteArray();
    }

    private static byte[] le(int v) { return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)}; }

    private static String mime(byte[] d) {
        String head = new String(d, 0, Math.min(d.length, 4), ISO_8859_1);
        return head.equals("\u0089PNG") ? "image/png" : head.startsWith("\u00ff\u00d8") ? "image/jpeg"
                : head.equals("RIFF") ? "audio/wav" : head.startsWith("{") ? "application/json; charset=utf-8" : "application/octet-stream";
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("code", 200);
        m.putAll(map(kv));
        return m;
    }

    private static Map<String, Object> err(int code, String message) { return map("code", code, "err", message); }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            try {
                if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            } catch (IOException ignored) {
            }
        }
        return m;
    }

    private static void json(HttpExchange x, int status, Object o) throws IOException {
        reply(x, status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(UTF_8));
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("X-Reqid", hex(16));
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET.getBytes(UTF_8), "HmacSHA1"));
            return b64(mac.doFinal(policy.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) { return Base64.getUrlEncoder().encodeToString(b); }

    private static String str(byte[] b) { return b == null ? "" : new String(b, UTF_8); }

    private static String hex(int n) { return UUID.randomUUID().toString().replace("-", "").substring(0, n); }

    private static boolean empty(String s) { return s == null || s.isEmpty(); }

    private static int num(String s) {
        String d = s == null ? "" : s.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d.substring(0, Math.min(d.length(), 9)));
    }

    private static long now() { return System.currentTimeMillis() / 1000; }
}
