// Stand-in for the app's server: the stand-in's whole state, kept as one JSON file
// (<data dir>/state.json) plus stored uploads under <data dir>/files/. Every change is written
// back at once, so what one call writes the next one reads (also across restarts).
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public final class Store {
    /** Lock for every read and write of the state. */
    public static final Object LOCK = new Object();

    static Map<String, Object> state;
    static File dataDir, stateFile, filesDir;

    static void load(File dir) throws IOException {
        synchronized (LOCK) {
            dataDir = dir;
            filesDir = new File(dir, "files");
            filesDir.mkdirs();
            stateFile = new File(dir, "state.json");
            if (stateFile.exists()) {
                state = Json.parseObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
            } else {
                state = new LinkedHashMap<>();
                seed();
                save();
            }
            // one city meet of the admin account (also in older data), so that the meet list has a row to ask to join
            if (list(state, "meets").isEmpty()) {
                list(state, "meets").add(Json.obj("id", next("meet"), "dateline", System.currentTimeMillis(), "state", "0", "subject", "周末海边散步",
                        "meettime", "周末", "fee", "AA制", "plans", "看电影", "username", "admin", "region", "", "members", new ArrayList<>(), "unlocked", new ArrayList<>()));
            }
            // (also in older data) a banned word for bottles, and coins instead of a bottle on every 10th fishing of a user
            if (list(state, "bannedwords").isEmpty()) list(state, "bannedwords").add("代开发票");
            if (num(map(state, "bottlereward").get("every")) == 0) map(state, "bottlereward").put("every", 10L);
            // the update package that "app" lists (upload/app.apk), made once: a small zip; getApp sends its md5
            File apk = new File(filesDir, "app.apk");
            if (!apk.exists()) {
                try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(apk))) {
                    zip.putNextEntry(new java.util.zip.ZipEntry("update.txt"));
                    zip.write(("漂流瓶 update, made " + new java.util.Date() + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    static void save() {
        try {
            File tmp = new File(dataDir, "state.json.tmp");
            Files.write(tmp.toPath(), Json.write(state).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> parent, String key) {
        Object v = parent.get(key);
        if (!(v instanceof Map)) { v = new LinkedHashMap<String, Object>(); parent.put(key, v); }
        return (Map<String, Object>) v;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> parent, String key) {
        Object v = parent.get(key);
        if (!(v instanceof List)) { v = new ArrayList<Object>(); parent.put(key, v); }
        return (List<Object>) v;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> records(Map<String, Object> parent, String key) {
        return (List<Map<String, Object>>) (List<?>) list(parent, key);
    }

    static long next(String name) {
        Map<String, Object> seq = map(state, "seq");
        long v = num(seq.get(name)) + 1;
        seq.put(name, v);
        return v;
    }

    static Map<String, Object> users() { return map(state, "users"); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> user(String username) {
        if (username == null || username.isEmpty()) return null;
        return (Map<String, Object>) users().get(username);
    }

    static long num(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        if (v == null) return 0;
        try { return (long) Double.parseDouble(v.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String str(Object v) { return v == null ? "" : Template.str(v); }

    static File file(String key) {
        if (key == null || key.isEmpty() || !key.matches("[A-Za-z0-9._-]+") || key.startsWith(".")) return null;
        return new File(filesDir, key);
    }

    /** First-start contents: settings the app reads, the catalog, and a few generated pictures. */
    private static void seed() throws IOException {
        map(state, "seq").put("user", 100000L);
        state.put("config", Json.obj("sliceroommsgs", "", "topcount", "15", "msgs", "", "sendsty", "0",
                "meetfee", "200", "yeebank", "ICBC,CCB,ABC,BOC,CMB"));
        state.put("app", Json.obj("version", 1L, "url", "upload/app.apk", "md5", "", "des", "", "flag", "0"));
        state.put("ads", new ArrayList<>(List.of(
                Json.obj("id", 1L, "channel", "", "location", "splashactivity", "imgkey", "ad1.png", "title", "", "url", "", "enabled", "1"))));
        state.put("share", Json.obj("title", "漂流瓶", "content", "扔一个瓶子，遇见一个人", "linkurl", "web/share.html", "imageurl", "image?key=share.png"));
        state.put("words", "你好;今天心情不错;有人陪我聊聊天吗;晚安");
        state.put("bannedwords", new ArrayList<>());
        state.put("bottlereward", Json.obj("every", 0L, "coins", 5L));
        state.put("newuser", Json.obj("balance", 0L));
        List<Object> quests = list(state, "quests");
        quests.add(Json.obj("id", 1L, "fun", "SignIn", "title", "每日签到", "description", "", "amount", 10L, "count", 1L, "factor", 5L, "max", 7L));
        quests.add(Json.obj("id", 2L, "fun", "SendBottle", "title", "扔3个瓶子", "description", "%E6%AF%8F%E5%A4%A9%E6%89%943%E4%B8%AA%E7%93%B6%E5%AD%90",
                "amount", 20L, "count", 3L, "factor", 0L, "max", 1L));
        List<Object> goods = list(state, "goods");
        // cid 17: gifts, 18: chat themes, 19: meet coupon, 20: entitlements (VIP / card)
        goods.add(Json.obj("id", 1L, "contentid", "g-rose", "cid", "17", "subject", "玫瑰", "description", "一朵玫瑰", "shopprice", 10L, "filepath", "g1.png?v=1"));
        goods.add(Json.obj("id", 2L, "contentid", "g-cake", "cid", "17", "subject", "蛋糕", "description", "一块蛋糕", "shopprice", 30L, "filepath", "g2.png?v=1"));
        goods.add(Json.obj("id", 3L, "contentid", "g-ring", "cid", "17", "subject", "戒指", "description", "一枚戒指", "shopprice", 100L, "filepath", "g3.png?v=1"));
        goods.add(Json.obj("id", 4L, "contentid", "t-sea", "cid", "18", "subject", "海洋主题", "description", "聊天背景", "shopprice", 50L, "filepath", "t1.png?v=1"));
        goods.add(Json.obj("id", 5L, "contentid", "t-sky", "cid", "18", "subject", "星空主题", "description", "聊天背景", "shopprice", 50L, "filepath", "t2.png?v=1"));
        goods.add(Json.obj("id", 6L, "contentid", "meet-coupon", "cid", "19", "subject", "约会券", "description", "发起或参加一次约会", "shopprice", 200L, "filepath", "m1.png?v=1"));
        goods.add(Json.obj("id", 7L, "contentid", "a4411af6-1a23-4f3d-9dd9-7b0ed7584dcc", "cid", "20", "subject", "VIP", "description", "VIP会员", "shopprice", 3000L, "filepath", "v1.png?v=1"));
        goods.add(Json.obj("id", 8L, "contentid", "42dbe655-0e10-4574-87fa-f49ee52d9ba1", "cid", "20", "subject", "聊天卡", "description", "畅聊卡", "shopprice", 1500L, "filepath", "v2.png?v=1"));
        List<Object> sets = list(state, "goodsets");
        sets.add(Json.obj("id", 1L, "type", "1", "price", 6L, "subject", "60金币", "description", "60金币", "pic", "image?key=c1.png", "coins", 60L, "items", new ArrayList<>()));
        sets.add(Json.obj("id", 2L, "type", "1", "price", 30L, "subject", "330金币", "description", "300金币送30", "pic", "image?key=c2.png", "coins", 330L, "items", new ArrayList<>()));
        sets.add(Json.obj("id", 3L, "type", "1", "price", 98L, "subject", "1100金币", "description", "1000金币送100", "pic", "image?key=c3.png", "coins", 1100L, "items", new ArrayList<>()));
        sets.add(Json.obj("id", 4L, "type", "3", "price", 30L, "subject", "VIP月卡", "description", "一个月VIP", "pic", "image?key=p1.png", "coins", 0L,
                "items", new ArrayList<>(List.of(Json.obj("id", 7L, "name", "VIP", "qty", 30L, "description", "VIP 30天", "pic", "image?key=v1.png")))));
        sets.add(Json.obj("id", 5L, "type", "3", "price", 18L, "subject", "聊天卡月卡", "description", "一个月畅聊", "pic", "image?key=p2.png", "coins", 0L,
                "items", new ArrayList<>(List.of(Json.obj("id", 8L, "name", "聊天卡", "qty", 30L, "description", "畅聊 30天", "pic", "image?key=v2.png")))));
        List<Object> arts = list(state, "articles");
        arts.add(Json.obj("id", 1L, "subject", "使用帮助", "subtitle", "", "shorttitle", "帮助", "dateline", System.currentTimeMillis(), "source", "",
                "totalreply", 0L, "titleimage", "", "description", "如何扔瓶子和捞瓶子",
                "attarray", new ArrayList<>(), "parts", new ArrayList<>(List.of(Json.obj("type", "0", "data", "摇一摇手机就能捞瓶子。")))));
        // the admin account: system messages come from it, and its avatar is served as "Uadmin..."
        Map<String, Object> admin = Json.obj("userid", 1L, "username", "admin", "name", "系统消息", "sex", "384", "state", "0");
        users().put("admin", admin);
        String[][] pics = {{"g1.png", "#e05080"}, {"g2.png", "#f0b040"}, {"g3.png", "#c0c0d0"}, {"t1.png", "#3070c0"}, {"t2.png", "#203060"},
                {"m1.png", "#60a060"}, {"v1.png", "#d0a020"}, {"v2.png", "#a040c0"}, {"c1.png", "#f0d020"}, {"c2.png", "#f0c020"},
                {"c3.png", "#f0b020"}, {"p1.png", "#d08020"}, {"p2.png", "#a060e0"}, {"ad1.png", "#4090d0"}, {"share.png", "#40a0e0"},
                {"Uadmin", "#808080"}};
        for (String[] p : pics) picture(new File(filesDir, p[0]), Color.decode(p[1]));
    }

    private static void picture(File f, Color c) throws IOException {
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 120, 120);
        g.setColor(Color.WHITE);
        g.fillOval(30, 30, 60, 60);
        g.dispose();
        ImageIO.write(img, "png", f);
    }
}
