// Stand-in for the app's server: every operation the app sends to BASE_URL + "api"
// (field `operation`), answered from the state in Store. Replies are (status, body) as the app's
// callers read them; `format` templates are filled by Template.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Api {
    static final String T8 = "{'username':'{username}','name':'{name}','userid':'{userid}','balance':'{balance}','sex':'{sex}','hascard':'{card}','isvip':'{isvip}','prostate':'{prostate}'}";
    static final String T9 = "{'username':'{username}','userid':'{userid}','name':'{name}','appid':'{appid}','birthday':'{birthday t=yyyy-MM-dd}','height':'{height}','isvip':'{isvip}','prostate':'{prostate}','profile':'{profile}'}";
    static final String T12 = "{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}";
    static final String T10 = "{'id':'{id}','dateline':'{dateline t=MM.dd}','state':'{state}','subject':'{subject}','time':'{meettime}','fee':'{fee}','plans':'{plans}','user':'{<user>\"username\":\"{username}\",\"name\":\"{name}\"</user>}','users':'<users>{\"username\":\"{username}\",\"name\":\"{name}\"},</users>'}";
    static final String T5 = "{'id':'{id}','goodid':'{contentid}','title':'{subject}','des':'{description}','price':'{shopprice t=0}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>' }";
    static final String T7 = "{'goodid':'{goodid}','good':\"<good>{'id':'{id}','title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>','des':'{description}'}</good>\",'qty':'{deposit}','date':'{expiredate}'}";
    static final String T13 = "{'id':'{id}','price':'{price}','title':'{subject}','des':'{description}','pic':'{pic}'}";
    static final String T6 = "{'subject':'{subject}','subtitle':'{subtitle}','id':'{id}','totalreply':'{totalreply}','titleimage':'{titleimage}','description':'{description}'}";
    static final String T4 = "{'subject':'{subject}','subtitle':'{subtitle}','shorttitle':'{shorttitle}','id':'{id}','dateline':'{dateline}','source':'{source}','atts':'<attarray>{\"tit\":\"{description}\",\"path\":\"{FilePath}\"},</attarray>','totalreply':'{totalreply}','parts':'<parts>{\"type\":\"{type}\",\"data\":\"{data}\"},</parts>'}";
    static final String[] PROFILE_FIELDS = {"name", "birthday", "height", "region", "native", "mar", "trade", "edu", "incom", "hous", "car",
            "blood", "part", "live", "trait", "hobby", "profile", "mob"};
    static final String[] COND_FIELDS = {"age1", "age2", "hei1", "hei2", "region", "native", "mar", "trade", "edu", "incom", "profile"};
    static final long DAY = 24L * 3600 * 1000;
    static final Random RANDOM = new Random();

    public static final class Reply {
        public final int status;
        public final String body;
        Reply(int status, String body) { this.status = status; this.body = body == null ? "" : body; }
    }

    static Reply r(int status, Object body) { return new Reply(status, body == null ? "" : String.valueOf(body)); }

    /** p: every request field; body: the raw POST body of upload/track; base: "http://host:port/". */
    public static Reply handle(Map<String, String> p, byte[] body, String base) {
        synchronized (Store.LOCK) {
            Reply reply;
            try {
                reply = dispatch(p.getOrDefault("operation", ""), new Req(p, body, base));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = r(0, "");
            }
            Store.save();
            return reply;
        }
    }

    static final class Req {
        final Map<String, String> p;
        final byte[] body;
        final String base;
        Req(Map<String, String> p, byte[] body, String base) { this.p = p; this.body = body; this.base = base; }
        String get(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        long num(String k) { return Store.num(get(k)); }
        String sep() { return p.containsKey("sep") ? p.get("sep") : ","; }
        String format(String def) { String f = get("format"); return f.isEmpty() ? def : f; }
        /** The signed-in user: module = username, action = its token (first 5 chars of it). */
        Map<String, Object> me() {
            Map<String, Object> u = Store.user(get("module"));
            if (u == null || !active(u)) return null;
            String name = Store.str(u.get("username"));
            String token = get("action");
            return token.equals(name.substring(0, Math.min(5, name.length()))) || token.equals(name) ? u : null;
        }
    }

    private static Reply dispatch(String op, Req q) {
        switch (op) {
            case "login": return login(q);
            case "regist": return regist(q);
            case "getAcc": return getAcc(q);
            case "SendCode": return sendCode(q);
            case "config": return r(1, Json.write(Store.map(Store.state, "config")));
            case "getApp": return getApp(q);
            case "GetAds": return getAds(q);
            case "track": return track(q);
            case "ReqMsg": return feedback(q, q.me(), op);
            default: break;
        }
        Map<String, Object> me = q.me();
        if (me == null) return r(9, "");
        me.put("lastseen", System.currentTimeMillis());
        switch (op) {
            case "logoff": return logoff(q, me);
            case "setAcc": return setAcc(q, me);
            case "setMsg": return feedback(q, me, op);
            case "click": Store.map(Store.state, "clicks").merge(q.get("key"), 1L, (a, b) -> Store.num(a) + 1); return r(1, "1");
            case "getUserinfo": return getUserinfo(q, me);
            case "setUserinfo": return setUserinfo(q, me);
            case "setCond": return setCond(q, me);
            case "getUserlist": return getUserlist(q, me);
            case "GetRelUsers": return getRelUsers(q, me);
            case "GetVisit": return getVisit(q, me);
            case "GetUserPack": return getUserPack(q, me);
            case "setUser": return setUser(q, me);
            case "setTag": return setTag(q, me);
            case "upload": return upload(q, me);
            case "delFile": return delFile(q, me);
            case "": case "getfee": return r(1, Store.num(me.get("balance")));
            case "sendBottle": return sendBottle(q, me);
            case "getBottle": return getBottle(q, me);
            case "setBottle": return setBottle(q, me);
            case "GetFollows": return getFollows(q, me);
            case "Accept": return accept(q, me);
            case "GetBottleWords": return r(1, Store.str(Store.state.get("words")));
            case "GetPrize": return getPrize(q, me);
            case "GetShare": return getShare(q, me);
            case "Shared": me.put("shares", Store.num(me.get("shares")) + 1); return r(1, "1");
            case "GetQuests": return getQuests(q, me);
            case "SignIn": return signIn(q, me);
            case "QuestGold": return questGold(q, me);
            case "getGoodSet": return getGoodSet(q, me);
            case "getGoods": return getGoods(q, me);
            case "getUserGoods": return getUserGoods(q, me);
            case "setGift": return setGift(q, me);
            case "BuyGoods": case "buy": return buyGoods(q, me);
            case "SetPack": return setPack(q, me);
            case "OpenPack": return openPack(q, me);
            case "pay": return pay(q, me);
            case "HwPayed": return hwPayed(q, me);
            case "GetCoupons": return r(1, Json.write(Store.list(me, "coupons")));
            case "getMeets": return getMeets(q, me);
            case "setMeet": return setMeet(q, me);
            case "addToMeet": return addToMeet(q, me);
            case "buyMeet": return buyMeet(q, me);
            case "GetList": return getList(q);
            case "GetCon": return getCon(q);
            case "send": return send(q, me);
            default: return r(0, "unknown operation");
        }
    }

    // ---------------------------------------------------------------- helpers

    static boolean active(Map<String, Object> u) {
        return !"deleted".equals(Store.str(u.get("state")));
    }

    static String state(Map<String, Object> u) { return Store.str(u.get("state")); }

    static String time(long ms) { return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(ms)); }

    static String day(long ms) { return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms)); }

    static int dayKey(long ms) { return Integer.parseInt(new SimpleDateFormat("yyMMdd").format(new Date(ms))); }

    static Map<String, Object> findBy(String field, String value) {
        if (value == null || value.isEmpty()) return null;
        for (Object o : Store.users().values()) {
            @SuppressWarnings("unchecked") Map<String, Object> u = (Map<String, Object>) o;
            if (active(u) && value.equals(Store.str(u.get(field)))) return u;
        }
        return null;
    }

    static List<Map<String, Object>> activeUsers() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Store.users().values()) {
            @SuppressWarnings("unchecked") Map<String, Object> u = (Map<String, Object>) o;
            if (active(u) && !"admin".equals(u.get("username"))) out.add(u);
        }
        return out;
    }

    static boolean has(Map<String, Object> u, String list, String name) {
        return Store.list(u, list).contains(name);
    }

    static int age(Map<String, Object> u) {
        try {
            Date b = new SimpleDateFormat("yyyy-MM-dd").parse(Store.str(u.get("birthday")));
            Calendar c = Calendar.getInstance();
            int now = c.get(Calendar.YEAR);
            c.setTime(b);
            return now - c.get(Calendar.YEAR);
        } catch (Exception e) {
            return -1;
        }
    }

    static Map<String, Object> good(String goodid) {
        for (Map<String, Object> g : Store.records(Store.state, "goods")) {
            if (goodid.equals(Store.str(g.get("contentid"))) || goodid.equals(Store.str(g.get("id")))) return g;
        }
        return null;
    }

    /** A good as the templates see it: ThumbnailAtt is its picture record. */
    static Map<String, Object> goodView(Map<String, Object> g) {
        Map<String, Object> v = new LinkedHashMap<>(g);
        v.put("ThumbnailAtt", Json.obj("filepath", g.get("filepath")));
        return v;
    }

    /** The record every user template (T3, T8, T9, T12) is filled from. */
    static Map<String, Object> profile(Map<String, Object> u, Map<String, Object> viewer) {
        Map<String, Object> v = new LinkedHashMap<>(u);
        String name = Store.str(u.get("username"));
        v.put("logindate", day(Store.num(u.get("logindate")) > 0 ? Store.num(u.get("logindate")) : System.currentTimeMillis()));
        v.put("card", Store.str(u.getOrDefault("card", "0")));
        v.put("isvip", Store.str(u.getOrDefault("isvip", "0")));
        v.put("prostate", Store.str(u.getOrDefault("prostate", "0")));
        v.put("balance", Store.num(u.get("balance")));
        v.put("cond", new LinkedHashMap<>(Store.map(u, "cond")));
        Map<String, Object> tags = new LinkedHashMap<>();
        for (int i = 0; i < 22; i++) tags.put("tag" + i, Store.num(Store.map(u, "tags").get("tag" + i)));
        v.put("tags", tags);
        List<Object> gifts = new ArrayList<>();
        for (Map<String, Object> g : Store.records(u, "gifts")) {
            Map<String, Object> item = good(Store.str(g.get("goodid")));
            if (item != null) gifts.add(Json.obj("qty", g.get("qty"), "good", goodView(item)));
        }
        v.put("gifts", gifts);
        List<Object> alum = new ArrayList<>();
        for (Object k : Store.list(u, "alum")) alum.add(Json.obj("item", k));
        v.put("alum", alum);
        int msgs = 0;
        if (viewer != null) {
            for (Map<String, Object> m : Store.records(Store.map(Store.state, "offline"), name)) {
                if (Store.str(viewer.get("username")).equals(Store.str(m.get("taname")))) msgs++;
            }
        }
        v.put("Relate", Json.obj("fav", viewer != null && has(viewer, "follows", name) ? "1" : "0",
                "denys", viewer != null && has(viewer, "denys", name) ? "1" : "0", "msgs", String.valueOf(msgs)));
        v.put("counter", Json.obj("count4", Store.list(Store.map(Store.state, "offline"), name).size()));
        return v;
    }

    /** Plain JSON of a user for replies without a template (visitors, bottle answers). */
    static Map<String, Object> brief(Map<String, Object> u) {
        return Json.obj("username", u.get("username"), "userid", Store.str(u.get("userid")), "name", u.get("name"),
                "sex", Store.str(u.get("sex")), "birthday", Store.str(u.get("birthday")), "height", Store.str(u.get("height")),
                "isvip", Store.str(u.getOrDefault("isvip", "0")), "prostate", Store.str(u.getOrDefault("prostate", "0")),
                "profile", Store.str(u.get("profile")), "region", Store.str(u.get("region")));
    }

    static String list(Req q, String template, List<Map<String, Object>> recs) {
        return new Template(template).renderList(recs, q.sep());
    }

    // ---------------------------------------------------------------- accounts

    static Reply account(Req q, Map<String, Object> u, String def) {
        u.put("logindate", System.currentTimeMillis());
        String device = q.get("ie");
        if (!device.isEmpty()) {
            for (Map<String, Object> o : activeUsers()) if (device.equals(o.get("device")) && o != u) o.remove("device");
            u.put("device", device);
        }
        return r(1, new Template(q.format(def)).render(profile(u, u)));
    }

    static Reply login(Req q) {
        Map<String, Object> u = q.me();
        if (u == null && q.get("module").isEmpty()) u = findBy("device", q.get("ie"));
        if (u == null) return r(-3, "");
        if ("limited".equals(state(u))) return r(-9, "");
        if ("suspended".equals(state(u))) return r(-3, "");
        return account(q, u, T8);
    }

    static Reply getAcc(Req q) {
        Map<String, Object> u;
        if (!q.get("acc").isEmpty()) {
            u = findBy("mob", q.get("acc"));
            if (u == null) u = findBy("username", q.get("acc"));
            if (u == null) return r(9, "");
            if (!q.get("password").equals(Store.str(u.get("accpw")))) return r(-3, "");
        } else if (!q.get("hwopenid").isEmpty()) {
            u = findBy("hwopenid", q.get("hwopenid"));
        } else if (!q.get("openid").isEmpty()) {
            u = findBy("openid", q.get("openid"));
        } else {
            u = findBy("hwtoken", q.get("hwtoken"));
        }
        if (u == null) return r(9, "");
        if ("suspended".equals(state(u))) return r(-3, "");
        if ("limited".equals(state(u))) return r(-9, "");
        return account(q, u, T8.replace("}'}", "}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}"));
    }

    static Reply sendCode(Req q) {
        String mob = q.get("mob");
        if (!mob.matches("\\d{11}")) return r(0, "");
        String code = String.format("%04d", RANDOM.nextInt(10000));
        Store.map(Store.state, "codes").put(mob, code);
        return r(1, "CODE:" + code);
    }

    static Reply regist(Req q) {
        String mob = q.get("mob");
        if (!mob.isEmpty()) {
            if (findBy("mob", mob) != null) return r(3, "");
            if (!q.get("code").equals(Store.str(Store.map(Store.state, "codes").get(mob)))) return r(2, "");
            Store.map(Store.state, "codes").remove(mob);
        } else if (!q.get("hwopenid").isEmpty()) {
            if (findBy("hwopenid", q.get("hwopenid")) != null) return r(3, "");
        } else if (!q.get("openid").isEmpty()) {
            if (findBy("openid", q.get("openid")) != null) return r(3, "");
        } else {
            return r(0, "");
        }
        long id = Store.next("user");
        String username = String.valueOf(id);
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("userid", id);
        u.put("username", username);
        u.put("name", q.get("name").isEmpty() ? "用户" + username : q.get("name"));
        u.put("sex", q.get("sex").isEmpty() ? "384" : q.get("sex"));
        long age = q.num("age") > 0 ? q.num("age") : 22;
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, (int) -age);
        u.put("birthday", day(c.getTimeInMillis()));
        u.put("appid", q.get("appid"));
        u.put("groupid", "0");
        for (String k : new String[] {"mob", "accpw", "hwopenid", "hwunionid", "hwtoken", "openid", "wxtoken"}) {
            if (!q.get(k).isEmpty()) u.put(k, q.get(k));
        }
        u.put("balance", Store.num(Store.map(Store.state, "newuser").get("balance")));
        u.put("card", "0");
        u.put("isvip", "0");
        u.put("prostate", "0");
        u.put("state", "0");
        u.put("regtime", System.currentTimeMillis());
        // a new account gets one welcome coupon (CouponListActivity lists it; PayTypeActivity sends its id as cid)
        Store.list(u, "coupons").add(Json.obj("id", Store.next("coupon"), "title", "新人优惠券", "amount", 5L, "limits", "满6元可用",
                "expirydate", day(System.currentTimeMillis() + 30 * DAY), "actived", "1"));
        Store.users().put(username, u);
        return account(q, u, T8);
    }

    static Reply getApp(Req q) {
        Map<String, Object> app = new LinkedHashMap<>(Store.map(Store.state, "app"));
        String url = Store.str(app.get("url"));
        if (!url.startsWith("http") && url.startsWith("upload/")) {
            File f = Store.file(url.substring(7));
            if (f != null && f.exists()) {
                try {
                    byte[] d = java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
                    StringBuilder b = new StringBuilder();
                    for (byte x : d) b.append(String.format("%02x", x));
                    app.put("md5", b.toString());
                } catch (Exception e) {
                    // md5 stays as stored
                }
            }
        }
        return r(1, Json.write(app));
    }

    static Reply getAds(Req q) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : Store.records(Store.state, "ads")) {
            String ch = Store.str(a.get("channel"));
            if (ch.isEmpty() || ch.equals(q.get("cn"))) out.add(a);
        }
        StringBuilder b = new StringBuilder();
        for (Object a : out) { if (b.length() > 0) b.append(q.sep()); b.append(Json.write(a)); }
        return r(1, b.toString());
    }

    static Reply track(Req q) {
        try {
            File dir = new File(Store.dataDir, "track");
            dir.mkdirs();
            String name = q.get("filename").replaceAll("[^A-Za-z0-9._-]", "_");
            Files.write(new File(dir, System.currentTimeMillis() + "-" + (name.isEmpty() ? "log" : name)).toPath(), q.body == null ? new byte[0] : q.body);
            return r(1, "1");
        } catch (IOException e) {
            return r(0, "");
        }
    }

    static Reply logoff(Req q, Map<String, Object> me) {
        if (!q.get("accpw").isEmpty() && me.containsKey("accpw") && !q.get("accpw").equals(Store.str(me.get("accpw")))) return r(0, "");
        me.put("state", "deleted");
        me.remove("device");
        return r(1, "1");
    }

    static Reply setAcc(Req q, Map<String, Object> me) {
        Map<String, Object> other = findBy("mob", q.get("username"));
        if (other == null) other = findBy("username", q.get("username"));
        if (other != null && other != me) return r(1, "2");
        me.put("mob", q.get("username"));
        me.put("accpw", q.get("password"));
        return r(1, "1");
    }

    static Reply feedback(Req q, Map<String, Object> me, String op) {
        Store.list(Store.state, "messages").add(Json.obj("op", op, "from", me == null ? "" : me.get("username"), "type", q.get("type"),
                "username", q.get("username"), "msg", q.get("msg"), "time", time(System.currentTimeMillis())));
        return r(1, "1");
    }

    // ---------------------------------------------------------------- profiles and people

    static Reply getUserinfo(Req q, Map<String, Object> me) {
        String name = q.get("username").isEmpty() ? Store.str(me.get("username")) : q.get("username");
        Map<String, Object> u = Store.user(name);
        if (u == null) return r(4, "");
        if (!active(u) || "suspended".equals(state(u))) return r(2, "");
        if (u != me) {
            u.put("totalview", Store.num(u.get("totalview")) + 1);
            visit(Store.str(me.get("username")), name);
        }
        return r(1, new Template(q.format(T12)).render(profile(u, me)));
    }

    /** Records that visitor looked at username (newest first, one row per visitor). */
    static void visit(String visitor, String username) {
        Map<String, Object> u = Store.user(username);
        if (u == null || visitor.equals(username)) return;
        List<Map<String, Object>> visits = Store.records(u, "visits");
        visits.removeIf(v -> visitor.equals(v.get("username")));
        visits.add(0, Json.obj("username", visitor, "time", System.currentTimeMillis()));
        while (visits.size() > 100) visits.remove(visits.size() - 1);
    }

    static Reply setUserinfo(Req q, Map<String, Object> me) {
        for (String k : PROFILE_FIELDS) if (q.p.containsKey(k)) me.put(k, q.get(k));
        return r(1, new Template(q.format(T12)).render(profile(me, me)));
    }

    static Reply setCond(Req q, Map<String, Object> me) {
        Map<String, Object> cond = Store.map(me, "cond");
        for (String k : COND_FIELDS) if (q.p.containsKey(k)) cond.put(k, q.get(k));
        return r(1, new Template(q.format(T12)).render(profile(me, me)));
    }

    static Reply getUserlist(Req q, Map<String, Object> me) {
        long a1 = q.num("age1"), a2 = q.num("age2");
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> u : activeUsers()) {
            if (u == me || "suspended".equals(state(u)) || has(me, "denys", Store.str(u.get("username")))) continue;
            int age = age(u);
            if (a1 > 0 && age >= 0 && age < a1) continue;
            if (a2 > 0 && age >= 0 && age > a2) continue;
            all.add(u);
        }
        all.sort((x, y) -> Long.compare(Store.num(y.get("logindate")), Store.num(x.get("logindate"))));
        int size = (int) Math.max(1, q.num("pagesize") > 0 ? q.num("pagesize") : 24);
        int page = (int) Math.max(1, q.num("pageindex"));
        List<Map<String, Object>> recs = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) recs.add(profile(all.get(i), me));
        if (recs.isEmpty()) return r(4, "");
        return r(1, list(q, q.format(T9), recs));
    }

    static Reply getRelUsers(Req q, Map<String, Object> me) {
        String myName = Store.str(me.get("username"));
        List<Map<String, Object>> recs = new ArrayList<>();
        if (q.num("sty") == 1) {
            for (Map<String, Object> u : activeUsers()) if (has(u, "follows", myName)) recs.add(profile(u, me));
        } else {
            for (Object n : Store.list(me, "follows")) {
                Map<String, Object> u = Store.user(Store.str(n));
                if (u != null && active(u)) recs.add(profile(u, me));
            }
        }
        int size = (int) (q.num("pagesize") > 0 ? q.num("pagesize") : 24), page = (int) Math.max(1, q.num("pageindex"));
        recs = recs.subList(Math.min(recs.size(), (page - 1) * size), Math.min(recs.size(), page * size));
        if (recs.isEmpty()) return r(4, "");
        return r(1, Json.write(Json.obj("list", list(q, q.format(T9), recs))));
    }

    static Reply getVisit(Req q, Map<String, Object> me) {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> v : Store.records(me, "visits")) {
            Map<String, Object> u = Store.user(Store.str(v.get("username")));
            if (u == null || !active(u)) continue;
            if (b.length() > 0) b.append(q.sep());
            b.append(Json.write(Json.obj("user", brief(u), "username", u.get("username"), "name", u.get("name"),
                    "time", time(Store.num(v.get("time"))))));
        }
        return r(1, Json.write(Json.obj("list", b.toString())));
    }

    static Reply getUserPack(Req q, Map<String, Object> me) {
        Map<String, Object> u = me;
        if (!q.get("username").isEmpty()) u = Store.user(q.get("username"));
        else if (!q.get("userid").isEmpty()) u = Store.user(q.get("userid"));
        if (u == null) return r(4, "");
        String name = Store.str(u.get("username"));
        int fans = 0;
        for (Map<String, Object> o : activeUsers()) if (has(o, "follows", name)) fans++;
        Map<String, Object> out = Json.obj("follow", String.valueOf(Store.list(u, "follows").size()), "fans", String.valueOf(fans),
                "ban", !active(u) || "suspended".equals(state(u)));
        if (u == me) out.put("balance", String.valueOf(Store.num(me.get("balance"))));
        return r(1, Json.write(out));
    }

    static Reply setUser(Req q, Map<String, Object> me) {
        Map<String, Object> u = Store.user(q.get("username"));
        if (u == null || u == me || !active(u) || "suspended".equals(state(u))) return r(2, "");
        String name = Store.str(u.get("username"));
        List<Object> follows = Store.list(me, "follows"), denys = Store.list(me, "denys");
        switch ((int) q.num("type")) {
            case 0: if (!follows.contains(name)) follows.add(name); break;
            case 2: follows.remove(name); break;
            case 1: if (!denys.contains(name)) denys.add(name); break;
            case 3: denys.remove(name); break;
            default: return r(0, "");
        }
        return r(1, "1");
    }

    static Reply setTag(Req q, Map<String, Object> me) {
        Map<String, Object> u = Store.user(q.get("username"));
        if (u == null || !active(u) || "suspended".equals(state(u))) return r(2, "");
        long tag = q.num("tag");
        if (tag < 0 || tag > 21) return r(0, "");
        Map<String, Object> tags = Store.map(u, "tags");
        tags.put("tag" + tag, Store.num(tags.get("tag" + tag)) + 1);
        return r(1, "1");
    }

    static Reply upload(Req q, Map<String, Object> me) {
        if (q.body == null || q.body.length == 0) return r(0, "");
        String name = Store.str(me.get("username"));
        long type = q.num("type");
        String key;
        if (type == 11) key = "U" + name;
        else if (type == 13) key = "A" + name + "-" + Store.next("file");
        else if (type == 22) key = "V" + Store.next("file");
        else if (type == 23) key = "M" + Store.next("file");
        else key = "P" + Store.next("file");
        try {
            Files.write(Store.file(key).toPath(), q.body);
        } catch (IOException e) {
            return r(0, "");
        }
        Store.map(Store.state, "files").put(key, Json.obj("owner", name, "type", type, "ta", q.get("ta"), "time", System.currentTimeMillis()));
        if (type == 13) Store.list(me, "alum").add(key);
        if (type == 11) me.put("prostate", String.valueOf(Store.num(me.get("prostate")) | 8));
        return r(1, key);
    }

    static Reply delFile(Req q, Map<String, Object> me) {
        String key = q.get("key");
        Object meta = Store.map(Store.state, "files").get(key);
        if (!(meta instanceof Map) || !me.get("username").equals(((Map<?, ?>) meta).get("owner"))) return r(0, "");
        File f = Store.file(key);
        if (f != null) f.delete();
        Store.map(Store.state, "files").remove(key);
        Store.list(me, "alum").remove(key);
        return r(1, "1");
    }

    // ---------------------------------------------------------------- bottles

    static Map<String, Object> bottle(long id) {
        for (Map<String, Object> b : Store.records(Store.state, "bottles")) if (Store.num(b.get("id")) == id) return b;
        return null;
    }

    /** A bottle as the app reads it: shaped like a chat push (msgtype 2). */
    static Map<String, Object> bottleMessage(Map<String, Object> b) {
        Map<String, Object> options = Json.obj("id", "B" + b.get("id"), "bottletype", Store.str(b.get("type")),
                "args", Store.str(b.get("args")), "gold", Store.str(b.get("gold")));
        return Json.obj("msgtype", 2L, "taname", b.get("username"), "name", b.get("name"), "msg", b.get("msg"),
                "sendtime", time(Store.num(b.get("createtime"))), "sex", Store.str(b.get("sex")), "tag", Json.obj(), "options", options);
    }

    static Reply sendBottle(Req q, Map<String, Object> me) {
        String msg = q.get("msg");
        if (msg.isEmpty()) return r(1, "B0");
        for (Object w : Store.list(Store.state, "bannedwords")) if (!Store.str(w).isEmpty() && msg.contains(Store.str(w))) return r(1, "B-1");
        long type = q.num("type"), gold = Math.max(0, q.num("gold"));
        if (gold > 0) {
            if (Store.num(me.get("balance")) < gold) return r(3, "");
            me.put("balance", Store.num(me.get("balance")) - gold);
        }
        long id = Store.next("bottle");
        String myName = Store.str(me.get("username"));
        Map<String, Object> b = Json.obj("id", id, "username", myName, "name", me.get("name"), "sex", Store.str(me.get("sex")),
                "msg", msg, "type", type, "args", q.num("args"), "gold", type == 3 ? gold : 0L, "createtime", System.currentTimeMillis(),
                "picked", new ArrayList<>(), "answers", new ArrayList<>());
        Store.list(Store.state, "bottles").add(b);
        questProgress(me, "SendBottle");
        // the bottle also floats to one user who is online now (and counts as picked by them)
        List<String> online = new ArrayList<>(Chat.onlineUsers());
        online.remove(myName);
        online.removeIf(n -> Store.user(n) == null || has(Store.user(n), "denys", myName));
        if (!online.isEmpty()) {
            String to = online.get(RANDOM.nextInt(online.size()));
            Store.list(b, "picked").add(to);
            Chat.push(to, bottleMessage(b));
        }
        return r(1, "B" + id);
    }

    static Reply getBottle(Req q, Map<String, Object> me) {
        String myName = Store.str(me.get("username"));
        Map<String, Object> reward = Store.map(Store.state, "bottlereward");
        long every = Store.num(reward.get("every"));
        long fished = Store.num(me.get("fished")) + 1;
        me.put("fished", fished);
        if (every > 0 && fished % every == 0) {
            long coins = Store.num(reward.get("coins"));
            me.put("balance", Store.num(me.get("balance")) + coins);
            return r(1, Json.write(Json.obj("msgtype", 4L, "taname", "admin", "name", "", "msg", String.valueOf(coins),
                    "sendtime", time(System.currentTimeMillis()))));
        }
        List<Map<String, Object>> pool = new ArrayList<>();
        for (Map<String, Object> b : Store.records(Store.state, "bottles")) {
            String owner = Store.str(b.get("username"));
            Map<String, Object> ou = Store.user(owner);
            if (owner.equals(myName) || ou == null || !active(ou) || Store.list(b, "picked").contains(myName)) continue;
            if (has(me, "denys", owner) || has(ou, "denys", myName)) continue;
            if (System.currentTimeMillis() - Store.num(b.get("createtime")) > 7 * DAY) continue;
            pool.add(b);
        }
        if (pool.isEmpty()) return r(4, "");
        Map<String, Object> b = pool.get(RANDOM.nextInt(pool.size()));
        Store.list(b, "picked").add(myName);
        return r(1, Json.write(bottleMessage(b)));
    }

    static Reply setBottle(Req q, Map<String, Object> me) {
        Map<String, Object> b = bottle(q.num("id"));
        if (b == null) return r(1, "B0");
        String myName = Store.str(me.get("username"));
        if (!Store.list(b, "picked").contains(myName)) Store.list(b, "picked").add(myName);
        String answer = q.get("msg");
        if (Store.num(b.get("type")) == 3 && !answer.isEmpty()) {
            long aid = Store.next("answer");
            Store.list(b, "answers").add(Json.obj("id", aid, "username", myName, "name", me.get("name"), "sex", Store.str(me.get("sex")),
                    "msg", answer, "createtime", System.currentTimeMillis(), "tag", 0L));
            Chat.push(Store.str(b.get("username")), Json.obj("msgtype", 0L, "taname", "admin", "name", "系统消息",
                    "msg", "你的问题瓶子有了新的回答", "sendtime", time(System.currentTimeMillis()), "sex", "0",
                    "options", Json.obj("follow", "1", "bottleid", String.valueOf(b.get("id")))));
            return r(1, "B" + aid);
        }
        return r(1, "B" + b.get("id"));
    }

    static Reply getFollows(Req q, Map<String, Object> me) {
        Map<String, Object> b = bottle(q.num("id"));
        if (b == null || !me.get("username").equals(b.get("username"))) return r(0, "");
        StringBuilder out = new StringBuilder();
        for (Map<String, Object> a : Store.records(b, "answers")) {
            if (out.length() > 0) out.append(q.sep());
            out.append(Json.write(Json.obj("bottleid", String.valueOf(b.get("id")), "gold", String.valueOf(b.get("gold")),
                    "id", String.valueOf(a.get("id")), "msg", a.get("msg"), "name", a.get("name"), "createtime", time(Store.num(a.get("createtime"))),
                    "sex", a.get("sex"), "tag", String.valueOf(a.get("tag")), "msgtype", "0", "username", a.get("username"))));
        }
        return r(1, out.toString());
    }

    static Reply accept(Req q, Map<String, Object> me) {
        Map<String, Object> b = bottle(q.num("bid"));
        if (b == null || !me.get("username").equals(b.get("username"))) return r(0, "");
        for (Map<String, Object> a : Store.records(b, "answers")) {
            if (Store.num(a.get("id")) != q.num("id")) continue;
            if (Store.num(a.get("tag")) == 1) return r(1, "1");
            for (Map<String, Object> other : Store.records(b, "answers")) if (Store.num(other.get("tag")) == 1) return r(0, "");
            a.put("tag", 1L);
            Map<String, Object> winner = Store.user(Store.str(a.get("username")));
            long gold = Store.num(b.get("gold"));
            if (winner != null && gold > 0) {
                winner.put("balance", Store.num(winner.get("balance")) + gold);
                Chat.push(Store.str(winner.get("username")), Json.obj("msgtype", 0L, "taname", "admin", "name", "系统消息",
                        "msg", "你的回答被采纳，获得" + gold + "金币", "sendtime", time(System.currentTimeMillis()), "sex", "0"));
            }
            return r(1, "1");
        }
        return r(0, "");
    }

    // ---------------------------------------------------------------- share and quests

    static String absolute(Req q, String url) {
        return url.isEmpty() || url.startsWith("http") ? url : q.base + url;
    }

    static Reply getShare(Req q, Map<String, Object> me) {
        Map<String, Object> s = new LinkedHashMap<>(Store.map(Store.state, "share"));
        s.put("linkurl", absolute(q, Store.str(s.get("linkurl"))) + "?u=" + me.get("username"));
        s.put("imageurl", absolute(q, Store.str(s.get("imageurl"))));
        return r(1, Json.write(s));
    }

    static Map<String, Object> questState(Map<String, Object> me, Object id) {
        Map<String, Object> st = Store.map(Store.map(me, "quests"), String.valueOf(id));
        for (String k : new String[] {"amount", "count", "days", "lastday"}) if (!st.containsKey(k)) st.put(k, 0L);
        return st;
    }

    static void questProgress(Map<String, Object> me, String fun) {
        int today = dayKey(System.currentTimeMillis());
        for (Map<String, Object> quest : Store.records(Store.state, "quests")) {
            if (!fun.equals(quest.get("fun"))) continue;
            Map<String, Object> st = questState(me, quest.get("id"));
            if (Store.num(st.get("lastday")) != today) { st.put("count", 0L); st.put("amount", 0L); st.put("lastday", (long) today); }
            if (Store.num(st.get("count")) < Store.num(quest.get("count"))) st.put("count", Store.num(st.get("count")) + 1);
        }
    }

    static Reply getQuests(Req q, Map<String, Object> me) {
        StringBuilder out = new StringBuilder();
        for (Map<String, Object> quest : Store.records(Store.state, "quests")) {
            if (out.length() > 0) out.append(q.sep());
            out.append(Json.write(Json.obj("quest", quest, "state", questState(me, quest.get("id")))));
        }
        return r(1, out.toString());
    }

    static Reply signIn(Req q, Map<String, Object> me) {
        for (Map<String, Object> quest : Store.records(Store.state, "quests")) {
            if (!"SignIn".equals(quest.get("fun"))) continue;
            Map<String, Object> st = questState(me, quest.get("id"));
            long now = System.currentTimeMillis();
            int today = dayKey(now), yesterday = dayKey(now - DAY);
            long last = Store.num(st.get("lastday"));
            if (last == today) return r(0, "");
            long days = last == yesterday ? Store.num(st.get("days")) + 1 : 1;
            long coins = Store.num(quest.get("amount")) + Store.num(quest.get("factor")) * Math.min(days - 1, 6);
            st.put("days", days);
            st.put("lastday", (long) today);
            st.put("count", 1L);
            st.put("amount", coins);
            me.put("balance", Store.num(me.get("balance")) + coins);
            return r(1, String.valueOf(coins));
        }
        return r(0, "");
    }

    /** The beach's prize draw: once a day, 5, 10 or 15 coins. */
    static Reply getPrize(Req q, Map<String, Object> me) {
        long today = dayKey(System.currentTimeMillis());
        if (Store.num(me.get("prizeday")) == today) return r(4, "");
        me.put("prizeday", today);
        long coins = 5 + 5 * RANDOM.nextInt(3);
        me.put("balance", Store.num(me.get("balance")) + coins);
        return r(1, Json.write(Json.obj("title", "恭喜抽中" + coins + "金币", "gold", coins)));
    }

    static Reply questGold(Req q, Map<String, Object> me) {
        for (Map<String, Object> quest : Store.records(Store.state, "quests")) {
            if (Store.num(quest.get("id")) != q.num("id") || "SignIn".equals(quest.get("fun"))) continue;
            Map<String, Object> st = questState(me, quest.get("id"));
            if (Store.num(st.get("lastday")) != dayKey(System.currentTimeMillis())
                    || Store.num(st.get("count")) < Store.num(quest.get("count")) || Store.num(st.get("amount")) != 0) return r(0, "");
            long coins = Store.num(quest.get("amount"));
            st.put("amount", coins);
            me.put("balance", Store.num(me.get("balance")) + coins);
            return r(1, String.valueOf(coins));
        }
        return r(0, "");
    }

    // ---------------------------------------------------------------- goods, gifts, red packets, pay

    static Reply getGoodSet(Req q, Map<String, Object> me) {
        List<Map<String, Object>> recs = new ArrayList<>();
        for (Map<String, Object> s : Store.records(Store.state, "goodsets")) {
            if (q.get("type").isEmpty() || q.get("type").equals(Store.str(s.get("type")))) recs.add(s);
        }
        return r(1, list(q, q.format(T13), recs));
    }

    static Reply getGoods(Req q, Map<String, Object> me) {
        String cid = q.get("cid").isEmpty() ? "17" : q.get("cid");
        List<Map<String, Object>> recs = new ArrayList<>();
        for (Map<String, Object> g : Store.records(Store.state, "goods")) if (cid.equals(Store.str(g.get("cid")))) recs.add(goodView(g));
        return r(1, list(q, q.format(T5), recs));
    }

    static Map<String, Object> owned(Map<String, Object> me, String goodid) {
        for (Map<String, Object> o : Store.records(me, "goods")) if (goodid.equals(o.get("goodid"))) return o;
        return null;
    }

    static void addOwned(Map<String, Object> me, String goodid, long qty) {
        Map<String, Object> o = owned(me, goodid);
        if (o == null) { o = Json.obj("goodid", goodid, "deposit", 0L, "time", System.currentTimeMillis()); Store.list(me, "goods").add(o); }
        o.put("deposit", Store.num(o.get("deposit")) + qty);
    }

    static Reply getUserGoods(Req q, Map<String, Object> me) {
        List<Map<String, Object>> recs = new ArrayList<>();
        for (Map<String, Object> o : Store.records(me, "goods")) {
            Map<String, Object> g = good(Store.str(o.get("goodid")));
            if (g == null || Store.num(o.get("deposit")) <= 0) continue;
            long expire = o.containsKey("expiredate") ? Store.num(o.get("expiredate")) : Store.num(o.get("time")) + 365 * DAY;
            recs.add(Json.obj("goodid", o.get("goodid"), "good", goodView(g), "deposit", o.get("deposit"), "expiredate", time(expire)));
        }
        return r(1, list(q, q.format(T7), recs));
    }

    static Reply setGift(Req q, Map<String, Object> me) {
        Map<String, Object> to = Store.user(q.get("username"));
        Map<String, Object> g = good(q.get("goodid"));
        if (to == null || g == null || !active(to)) return r(0, "");
        long qty = Math.max(1, q.num("qty"));
        Map<String, Object> o = owned(me, Store.str(g.get("contentid")));
        if (o != null && Store.num(o.get("deposit")) >= qty) {
            o.put("deposit", Store.num(o.get("deposit")) - qty);
        } else {
            if (q.num("buy") != 1) return r(2, "");
            long price = Store.num(g.get("shopprice")) * qty;
            if (Store.num(me.get("balance")) < price) return r(3, "");
            me.put("balance", Store.num(me.get("balance")) - price);
        }
        List<Map<String, Object>> gifts = Store.records(to, "gifts");
        Map<String, Object> entry = null;
        for (Map<String, Object> e : gifts) if (g.get("contentid").equals(e.get("goodid"))) entry = e;
        if (entry == null) { entry = Json.obj("goodid", g.get("contentid"), "qty", 0L); gifts.add(entry); }
        entry.put("qty", Store.num(entry.get("qty")) + qty);
        return r(1, "1");
    }

    static Reply buyGoods(Req q, Map<String, Object> me) {
        Map<String, Object> g = good(q.get("id").isEmpty() ? q.get("goodid") : q.get("id"));
        if (g == null) return r(0, "");
        long qty = Math.max(1, q.num("qty"));
        long price = Store.num(g.get("shopprice")) * qty;
        if (Store.num(me.get("balance")) < price) return r(3, "");
        me.put("balance", Store.num(me.get("balance")) - price);
        addOwned(me, Store.str(g.get("contentid")), qty);
        return r(1, "1");
    }

    static String clean(Object s) {
        return Store.str(s).replaceAll("[>|;'\"\\\\]", "").replace("::", ":");
    }

    static Map<String, Object> redpack(long id) {
        for (Map<String, Object> p : Store.records(Store.state, "redpacks")) if (Store.num(p.get("id")) == id) return p;
        return null;
    }

    static String redpackJson(Map<String, Object> p) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[] {"id", "redpackid", "amount", "state", "name", "title", "username", "userid", "taname", "taid", "tname", "createtime"}) {
            out.put(k, clean(p.get(k)));
        }
        return Json.write(out);
    }

    static Reply setPack(Req q, Map<String, Object> me) {
        Map<String, Object> to = Store.user(q.get("taname"));
        long amt = q.num("amt");
        if (to == null || amt <= 10) return r(0, "");
        if (Store.num(me.get("balance")) < amt) return r(3, "");
        me.put("balance", Store.num(me.get("balance")) - amt);
        long id = Store.next("redpack");
        Map<String, Object> p = Json.obj("id", id, "redpackid", id, "amount", amt, "state", 0L, "name", me.get("name"),
                "title", q.get("tit"), "username", me.get("username"), "userid", Store.str(me.get("userid")), "taname", to.get("username"),
                "taid", Store.str(to.get("userid")), "tname", to.get("name"), "createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()),
                "created", System.currentTimeMillis());
        Store.list(Store.state, "redpacks").add(p);
        return r(1, redpackJson(p));
    }

    static Reply openPack(Req q, Map<String, Object> me) {
        Map<String, Object> p = redpack(q.num("id"));
        if (p == null) return r(0, "");
        boolean mine = me.get("username").equals(p.get("taname"));
        if (Store.num(p.get("state")) == 0 && System.currentTimeMillis() - Store.num(p.get("created")) > DAY) {
            p.put("state", 2L);
            Map<String, Object> sender = Store.user(Store.str(p.get("username")));
            if (sender != null) sender.put("balance", Store.num(sender.get("balance")) + Store.num(p.get("amount")));
        }
        if (Store.num(p.get("state")) == 0) {
            if (!mine) return r(0, "");
            p.put("state", 1L);
            me.put("balance", Store.num(me.get("balance")) + Store.num(p.get("amount")));
        }
        return r(1, redpackJson(p));
    }

    static Reply pay(Req q, Map<String, Object> me) {
        String type = q.get("type");
        long amt = q.num("amt");
        if (amt <= 0) return r(0, "");
        String orderId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + Store.next("order");
        Map<String, Object> order = Json.obj("orderid", orderId, "username", me.get("username"), "type", type, "amt", amt,
                "bank", q.get("bank"), "gid", q.get("gid"), "cid", q.get("cid"), "card", q.get("card"), "state", "unpaid",
                "time", System.currentTimeMillis());
        Store.list(Store.state, "orders").add(order);
        String title = "充值";
        for (Map<String, Object> s : Store.records(Store.state, "goodsets")) if (Store.str(s.get("id")).equals(q.get("gid"))) title = Store.str(s.get("subject"));
        switch (type) {
            case "2":
                return r(1, Json.write(Json.obj("requestid", orderId, "merchantid", "standin", "productname", title, "amount", amt + ".00")));
            case "7":
                return r(1, Json.write(Json.obj("appid", "standin", "partnerid", "standin", "prepayid", orderId,
                        "noncestr", Long.toHexString(RANDOM.nextLong()), "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                        "package", "Sign=WXPay", "sign", "unsigned")));
            case "9":
                try {
                    return r(1, "out_trade_no=" + orderId + "&subject=" + URLEncoder.encode(title, "UTF-8") + "&total_fee=" + amt
                            + "&notify_url=" + URLEncoder.encode(q.base + "web/notify.html", "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    return r(0, "");
                }
            case "6":
                return r(1, q.base + "web/pay.html?order=" + orderId);
            default:
                return r(1, orderId);
        }
    }

    static Reply hwPayed(Req q, Map<String, Object> me) {
        // payment is never confirmed by the stand-in: the order stays unpaid
        for (Map<String, Object> o : Store.records(Store.state, "orders")) {
            if (o.get("orderid").equals(q.get("orderno"))) o.put("receipt", Json.obj("productid", q.get("productid"), "orderid", q.get("orderid")));
        }
        return r(0, "");
    }

    // ---------------------------------------------------------------- meets

    static Map<String, Object> meet(long id) {
        for (Map<String, Object> m : Store.records(Store.state, "meets")) if (Store.num(m.get("id")) == id) return m;
        return null;
    }

    static Map<String, Object> meetView(Map<String, Object> m) {
        Map<String, Object> v = new LinkedHashMap<>(m);
        Map<String, Object> owner = Store.user(Store.str(m.get("username")));
        v.put("user", Json.obj("username", m.get("username"), "name", owner == null ? "" : owner.get("name")));
        List<Object> users = new ArrayList<>();
        for (Object n : Store.list(m, "members")) {
            Map<String, Object> u = Store.user(Store.str(n));
            users.add(Json.obj("username", n, "name", u == null ? "" : u.get("name")));
        }
        v.put("users", users);
        return v;
    }

    static boolean useCoupon(Map<String, Object> me) {
        Map<String, Object> o = owned(me, "meet-coupon");
        if (o == null || Store.num(o.get("deposit")) <= 0) return false;
        o.put("deposit", Store.num(o.get("deposit")) - 1);
        return true;
    }

    static Reply getMeets(Req q, Map<String, Object> me) {
        String myName = Store.str(me.get("username"));
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> m : Store.records(Store.state, "meets")) {
            boolean mine = myName.equals(m.get("username")) || Store.list(m, "members").contains(myName);
            if (q.num("type") == 0 ? mine : Store.str(me.get("region")).equals(Store.str(m.get("region"))) || Store.str(me.get("region")).isEmpty()) all.add(m);
        }
        Collections.reverse(all);
        int size = (int) (q.num("pagesize") > 0 ? q.num("pagesize") : 10);
        int page = (int) Math.max(1, q.num("pageindex"));
        List<Map<String, Object>> recs = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) recs.add(meetView(all.get(i)));
        return r(1, list(q, q.format(T10), recs));
    }

    static Reply setMeet(Req q, Map<String, Object> me) {
        if (!useCoupon(me)) return r(2, "");
        Map<String, Object> m = Json.obj("id", Store.next("meet"), "dateline", System.currentTimeMillis(), "state", "0",
                "subject", q.get("subject"), "meettime", q.get("time"), "fee", q.get("fee"), "plans", q.get("plan"),
                "username", me.get("username"), "region", Store.str(me.get("region")), "members", new ArrayList<>(), "unlocked", new ArrayList<>());
        Store.list(Store.state, "meets").add(m);
        return r(1, new Template(q.format(T10)).render(meetView(m)));
    }

    static Reply addToMeet(Req q, Map<String, Object> me) {
        Map<String, Object> m = meet(q.num("id"));
        if (m == null) return r(0, "");
        String myName = Store.str(me.get("username"));
        if (!Store.list(m, "members").contains(myName) && !myName.equals(m.get("username"))) {
            if (!useCoupon(me)) return r(2, "");
            Store.list(m, "members").add(myName);
            Chat.push(Store.str(m.get("username")), Json.obj("msgtype", 0L, "taname", "admin", "name", "系统消息",
                    "msg", me.get("name") + "参加了你的约会", "sendtime", time(System.currentTimeMillis()), "sex", "0", "options", Json.obj("meet", "1")));
        }
        return r(1, new Template(q.format(T10)).render(meetView(m)));
    }

    static Reply buyMeet(Req q, Map<String, Object> me) {
        Map<String, Object> m = meet(q.num("id"));
        if (m == null) return r(0, "");
        String myName = Store.str(me.get("username"));
        if (!Store.list(m, "unlocked").contains(myName)) {
            long fee = Store.num(Store.map(Store.state, "config").get("meetfee"));
            if (Store.num(me.get("balance")) < fee) return r(2, "");
            me.put("balance", Store.num(me.get("balance")) - fee);
            Store.list(m, "unlocked").add(myName);
        }
        return r(1, new Template(q.format(T10)).render(meetView(m)));
    }

    // ---------------------------------------------------------------- articles and plain messages

    static Reply getList(Req q) {
        return r(1, list(q, q.format(T6), Store.records(Store.state, "articles")));
    }

    static Reply getCon(Req q) {
        for (Map<String, Object> a : Store.records(Store.state, "articles")) {
            if (Store.num(a.get("id")) == q.num("id")) return r(1, new Template(q.format(T4)).render(a));
        }
        return r(4, "");
    }

    static Reply send(Req q, Map<String, Object> me) {
        String to = q.get("username").isEmpty() ? q.get("user") : q.get("username");
        if (Store.user(to) == null || q.get("msg").isEmpty()) return r(0, "");
        Chat.deliver(Store.str(me.get("username")), to, q.get("msg"));
        return r(1, "1");
    }
}
