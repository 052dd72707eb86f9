// Api: the "api" handlers of the stand-in for the app's API server (tests and local runs).
// Reads the tab-separated data files once and keeps users, sessions, gold, sign-ins, cards,
// collections, addresses, orders and task play time in memory while the server runs.

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Api {
    static final int PAGE = 12;
    static final String IMG = "http://img.game-portal.example/";
    static final String SHOP = "http://api.shop.example/index.php/Index/goodsinfo/gid/";

    /** A refused request, answered with state 0 and this message. */
    static final class Fail extends RuntimeException {
        Fail(String msg) {
            super(msg, null, false, false);
        }
    }

    static final class User {
        final int uid;
        final String name;
        String pass, mob = "", email = "", sfzname = "", sfzid = "", code;
        int gold;
        final Set<LocalDate> signed = new TreeSet<>();
        final List<Map<String, Object>> cards = new ArrayList<>(), addresses = new ArrayList<>();
        Map<String, Object> lastSaved;
        final List<String> orders = new ArrayList<>();
        final Set<Integer> games = new LinkedHashSet<>(), goods = new LinkedHashSet<>();
        final Map<Integer, Play> plays = new LinkedHashMap<>();

        User(int uid, String name, String pass) {
            this.uid = uid;
            this.name = name;
            this.pass = pass;
        }
    }

    /** A user's play time on one task, in seconds, and the reward steps (ptime) already got. */
    static final class Play {
        long seconds, started;
        final Set<Integer> got = new HashSet<>();
    }

    private final Map<String, String> settings = new HashMap<>();
    private final List<Map<String, String>> genres, games, cards, servers, trailers, tasks, goods, banners;
    private final Map<Integer, Integer> left = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> orders = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int addressSeq, orderSeq;

    Api(File dir) throws IOException {
        for (Map<String, String> r : table(dir, "settings.tsv")) {
            settings.put(r.get("key"), r.get("value"));
        }
        genres = table(dir, "genres.tsv");
        games = table(dir, "games.tsv");
        cards = table(dir, "cards.tsv");
        servers = table(dir, "servers.tsv");
        trailers = table(dir, "trailers.tsv");
        tasks = table(dir, "tasks.tsv");
        goods = table(dir, "goods.tsv");
        banners = table(dir, "banners.tsv");
        for (Map<String, String> c : cards) {
            left.put(num(c, "cardid"), num(c, "left"));
        }
        for (Map<String, String> r : table(dir, "users.tsv")) {
            User u = new User(users.size() + 1, r.get("username"), r.get("password"));
            u.gold = num(r, "gold");
            u.mob = r.get("mob");
            u.email = r.get("email");
            u.sfzname = r.get("sfzname");
            u.sfzid = r.get("sfzid");
            users.put(u.name, u);
        }
    }

    /** Reads a tab-separated file: '#' lines are comments, the first other line names the columns. */
    static List<Map<String, String>> table(File dir, String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] head = null;
        for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            if (head == null) {
                head = f;
                continue;
            }
            Map<String, String> r = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) {
                r.put(head[i].trim(), i < f.length ? f[i].trim() : "");
            }
            rows.add(r);
        }
        return rows;
    }

    static int num(Map<String, String> row, String key) {
        return Integer.parseInt(row.get(key));
    }

    // ---- request entry ----

    /** Answers one POST body "data=HEX": decode, check the sign, dispatch on "api". */
    synchronized Map<String, Object> request(String body) {
        TreeMap<String, String> p;
        try {
            p = Codec.decodeRequest(body);
        } catch (RuntimeException e) {
            return reply(0, "bad request: " + e.getMessage(), null);
        }
        String sign = p.remove("sign");
        if (sign == null || !sign.equalsIgnoreCase(Codec.md5(Codec.mapToString(p) + Codec.KEY))) {
            return reply(0, "bad sign", null);
        }
        try {
            return reply(1, "succ", dispatch(p.getOrDefault("api", ""), p));
        } catch (Fail f) {
            return reply(0, f.getMessage(), null);
        } catch (NumberFormatException e) {
            return reply(0, "bad number: " + e.getMessage(), null);
        }
    }

    static Map<String, Object> reply(int state, String msg, Object data) {
        return Codec.obj("state", state, "msg", msg, "data", data);
    }

    private Object dispatch(String api, Map<String, String> p) {
        return switch (api) {
            case "getversion" -> Codec.obj("version", Double.parseDouble(
                    System.getProperty("stub.version", settings.get("version"))), "url", settings.get("updateurl"));
            case "indexdata" -> Codec.obj("indexRecommend", banners.stream().map(b -> Codec.obj(
                    "pic", b.get("pic"), "title", b.get("title"), "url", b.get("url"))).collect(Collectors.toList()),
                    "indexgamelist", list(games, g -> "1".equals(g.get("recommend"))));
            case "gamelist" -> gamelist(p);
            case "gameinfo" -> gameJson(game(req(p, "gameid")));
            case "gamegenrelist" -> genres.stream().map(g -> Codec.obj("name", g.get("name"), "id", num(g, "id"),
                    "count", games.stream().filter(x -> x.get("genre").equals(g.get("id"))).count(),
                    "icon", IMG + "genre/" + g.get("id") + ".png")).collect(Collectors.toList());
            case "gameserverlist" -> page(p, serverList());
            case "trailer" -> page(p, trailers.stream().map(t -> Codec.obj("gamename", t.get("gamename"),
                    "id", num(t, "id"), "brief", t.get("brief"), "publishtime", t.get("publishtime"),
                    "gameicon", IMG + "trailer/" + t.get("id") + ".png")).collect(Collectors.toList()));
            case "gamecard" -> cardsOf(game(req(p, "gameid")).get("id")).map(this::cardJson).collect(Collectors.toList());
            case "getcard" -> getcard(p);
            case "mycard" -> page(p, session(p).cards);
            case "collect" -> collect(p);
            case "mycollect" -> mycollect(p);
            case "login" -> login(p);
            case "register" -> register(p);
            case "getcode" -> getcode(p);
            case "setpass" -> setpass(p);
            case "resetpass" -> resetpass(p);
            case "userinfo" -> {
                User u = session(p);
                yield Codec.obj("uid", u.uid, "username", u.name, "mob", u.mob, "email", u.email,
                        "sfzname", u.sfzname, "sfzid", u.sfzid);
            }
            case "usersave" -> usersave(p);
            case "getmygold" -> Codec.obj("gold", String.valueOf(session(p).gold));
            case "getkefu" -> Codec.obj("qq", settings.get("qq"), "kf_tel", settings.get("kf_tel"));
            case "getcurrentmonthsign" -> {
                LocalDate today = LocalDate.now();
                yield session(p).signed.stream().filter(d -> d.getYear() == today.getYear()
                        && d.getMonthValue() == today.getMonthValue()).map(d -> Codec.obj("monthsigned",
                        d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth())).collect(Collectors.toList());
            }
            case "signed" -> {
                User u = session(p);
                if (!u.signed.add(LocalDate.now())) {
                    throw new Fail("already signed today");
                }
                yield addGold(u, Integer.parseInt(settings.get("signgold")));
            }
            case "shareForGold" -> addGold(session(p), Integer.parseInt(settings.get("sharegold")));
            case "tasklist" -> tasklist(p);
            case "taskInfo" -> taskInfo(p);
            case "tasktrigger" -> tasktrigger(p);
            case "gettaskgold" -> gettaskgold(p);
            case "shopindexdata" -> Codec.obj("shopRecommend", goods.stream().filter(g -> "1".equals(g.get("rec")))
                    .map(g -> Codec.obj("pic", "http://img.shop.example/rec/" + g.get("gid") + ".jpg",
                            "url", SHOP + g.get("gid"))).collect(Collectors.toList()),
                    "hotgoods", goods.stream().filter(g -> "1".equals(g.get("hot"))).map(this::goodsJson)
                            .collect(Collectors.toList()));
            case "goodslist" -> page(p, goods.stream().map(this::goodsJson).collect(Collectors.toList()));
            case "goodsinfo" -> goodsJson(goods(req(p, "id")));
            case "trade" -> trade(p);
            case "useraddress" -> {
                User u = session(p);
                if ("1".equals(p.get("single"))) {
                    yield u.addresses.stream().filter(a -> "1".equals(a.get("isdefault"))).findFirst()
                            .<Object>map(a -> a).orElse("");
                }
                yield u.addresses;
            }
            case "editaddress" -> editaddress(p);
            case "deladdress" -> {
                User u = session(p);
                Map<String, Object> a = address(u, req(p, "aid"));
                u.addresses.remove(a);
                keepOneDefault(u);
                yield null;
            }
            default -> throw new Fail("unknown api: " + api);
        };
    }

    // ---- helpers ----

    private static String req(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail(key + " is required");
        }
        return v.trim();
    }

    private static String dec(Map<String, String> p, String key) {
        String v = Codec.urlDecode(req(p, key)).trim();
        if (v.isEmpty()) {
            throw new Fail(key + " is required");
        }
        return v;
    }

    /** The user of a request carrying username and sessionid that match a live session. */
    private User session(Map<String, String> p) {
        String name = p.get("username"), sid = p.get("sessionid");
        if (name == null || name.isEmpty() || sid == null || sid.isEmpty()) {
            throw new Fail("please log in");
        }
        if (!name.equals(sessions.get(sid))) {
            throw new Fail("session expired, please log in again");
        }
        return users.get(name);
    }

    private static <T> List<T> page(Map<String, String> p, List<T> all) {
        String n = p.get("page");
        int page = n == null || n.isEmpty() ? 1 : Math.max(1, Integer.parseInt(n));
        int from = Math.min(all.size(), (page - 1) * PAGE);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String key, String id, String what) {
        return rows.stream().filter(r -> r.get(key).equals(id)).findFirst().orElseThrow(() -> new Fail("no such " + what));
    }

    private Map<String, String> game(String id) {
        return find(games, "id", id, "game");
    }

    private Map<String, String> goods(String id) {
        return find(goods, "gid", id, "goods");
    }

    private Map<String, String> task(String id) {
        return find(tasks, "tid", id, "task");
    }

    private Stream<Map<String, String>> cardsOf(String gameId) {
        return cards.stream().filter(c -> c.get("gameid").equals(gameId));
    }

    private static String icon(String gameId) {
        return IMG + "icon/" + gameId + ".png";
    }

    private Map<String, Object> gameJson(Map<String, String> g) {
        return Codec.obj("gameid", num(g, "id"), "gamename", g.get("name"), "gameicon", icon(g.get("id")),
                "andsversion", g.get("version"), "stars", g.get("stars"), "packagename", g.get("package"),
                "andsdownloadcount", num(g, "downloads"), "genrename", find(genres, "id", g.get("genre"), "genre").get("name"),
                "apksize", num(g, "apksize"), "gamedes", g.get("description"));
    }

    private List<Map<String, Object>> list(List<Map<String, String>> rows, Predicate<Map<String, String>> keep) {
        return rows.stream().filter(keep).map(this::gameJson).collect(Collectors.toList());
    }

    private Map<String, Object> cardJson(Map<String, String> c) {
        return Codec.obj("cardname", c.get("name"), "gameid", num(c, "gameid"),
                "leftcount", String.valueOf(left.get(num(c, "cardid"))), "cardid", num(c, "cardid"));
    }

    private Map<String, Object> goodsJson(Map<String, String> g) {
        return Codec.obj("goodsname", g.get("name"), "price", g.get("price"), "gid", g.get("gid"),
                "listimage", "http://img.shop.example/goods/" + g.get("gid") + ".jpg", "exchange", g.get("exchange"));
    }

    private static Map<String, Object> addGold(User u, int gold) {
        u.gold += gold;
        return Codec.obj("gold", gold);
    }

    private String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Codec.hex(b);
    }

    // ---- games ----

    private Object gamelist(Map<String, String> p) {
        Comparator<Map<String, String>> byDownloads = Comparator.comparing(g -> -num(g, "downloads"));
        if (p.containsKey("gamename")) {
            String key = Codec.urlDecode(p.get("gamename")).trim().toLowerCase();
            List<Map<String, Object>> found = key.isEmpty() ? List.of()
                    : list(games, g -> g.get("name").toLowerCase().contains(key));
            return found.isEmpty() ? "" : found;
        }
        if ("1".equals(p.get("is_hot"))) {
            return page(p, games.stream().filter(g -> "1".equals(g.get("hot"))).sorted(byDownloads)
                    .map(this::gameJson).collect(Collectors.toList()));
        }
        if (p.containsKey("genre")) {
            String sort = p.getOrDefault("sort", "");
            Comparator<Map<String, String>> order = switch (sort) {
                case "recommend" -> Comparator.<Map<String, String>, String>comparing(g -> g.get("recommend"))
                        .reversed().thenComparing(byDownloads);
                case "hot" -> byDownloads;
                default -> Comparator.<Map<String, String>, String>comparing(g -> g.get("added")).reversed();
            };
            return page(p, games.stream().filter(g -> g.get("genre").equals(p.get("genre"))).sorted(order)
                    .map(this::gameJson).collect(Collectors.toList()));
        }
        List<Map<String, Object>> gifts = new ArrayList<>();
        for (Map<String, String> g : games) {
            long n = cardsOf(g.get("id")).count();
            if (n > 0) {
                Map<String, Object> j = gameJson(g);
                j.put("giftcount", n);
                gifts.add(j);
            }
        }
        return page(p, gifts);
    }

    private List<Map<String, Object>> serverList() {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        List<Map<String, Object>> out = new ArrayList<>();
        servers.stream().sorted(Comparator.comparing((Map<String, String> s) -> num(s, "day"))
                .thenComparing(s -> s.get("time"))).forEach(s -> {
                    Map<String, String> g = game(s.get("gameid"));
                    Map<String, Object> j = gameJson(g);
                    j.keySet().retainAll(Set.of("gameid", "gamename", "gameicon", "andsversion", "packagename", "genrename"));
                    String[] hm = s.get("time").split(":");
                    j.put("begintime", LocalDate.now().plusDays(num(s, "day"))
                            .atTime(Integer.parseInt(hm[0]), Integer.parseInt(hm[1])).format(f));
                    j.put("serverid", num(s, "serverid"));
                    out.add(j);
                });
        return out;
    }

    private Object getcard(Map<String, String> p) {
        User u = session(p);
        Map<String, String> c = find(cards, "cardid", req(p, "cardid"), "gift card");
        if (p.get("gameid") != null && !p.get("gameid").isEmpty() && !p.get("gameid").equals(c.get("gameid"))) {
            throw new Fail("this card is not for that game");
        }
        int id = num(c, "cardid");
        if (left.get(id) <= 0) {
            throw new Fail("no codes left for this card");
        }
        left.put(id, left.get(id) - 1);
        String code = ("G" + id + newId(5)).toUpperCase();
        int days = num(c, "days");
        Map<String, String> g = game(c.get("gameid"));
        u.cards.add(0, Codec.obj("gamename", g.get("name"), "cardname", c.get("name"),
                "gameicon", icon(g.get("id")), "card", code,
                "expiry", days == 0 ? 0L : System.currentTimeMillis() + days * 86_400_000L));
        return Codec.obj("card", code);
    }

    private Object collect(Map<String, String> p) {
        User u = session(p);
        String type = p.getOrDefault("type", ""), rid = req(p, "rid");
        Set<Integer> set;
        int id;
        switch (type) {
            case "1" -> {
                set = u.games;
                id = num(game(rid), "id");
            }
            case "2" -> {
                set = u.goods;
                id = num(goods(rid), "gid");
            }
            default -> throw new Fail("bad type");
        }
        if (!set.add(id)) {
            throw new Fail("already collected");
        }
        return null;
    }

    private Object mycollect(Map<String, String> p) {
        User u = session(p);
        return switch (p.getOrDefault("type", "")) {
            case "1" -> page(p, u.games.stream().map(id -> gameJson(game(String.valueOf(id)))).collect(Collectors.toList()));
            case "2" -> page(p, u.goods.stream().map(id -> goodsJson(goods(String.valueOf(id)))).collect(Collectors.toList()));
            default -> throw new Fail("bad type");
        };
    }

    // ---- accounts ----

    private Object login(Map<String, String> p) {
        User u = users.get(req(p, "username"));
        if (u == null || !u.pass.equalsIgnoreCase(req(p, "password"))) {
            throw new Fail("wrong username or password");
        }
        return startSession(u);
    }

    private Map<String, Object> startSession(User u) {
        String sid = newId(16);
        sessions.put(sid, u.name);
        return Codec.obj("sessionid", sid);
    }

    private Object register(Map<String, String> p) {
        String name = dec(p, "username"), pass = req(p, "password").toLowerCase();
        if (name.contains("&") || name.contains("=") || name.length() > 40) {
            throw new Fail("bad username");
        }
        if (users.containsKey(name)) {
            throw new Fail("username already taken");
        }
        User u = new User(users.size() + 1, name, pass);
        users.put(name, u);
        return startSession(u);
    }

    private User named(Map<String, String> p) {
        User u = users.get(req(p, "username"));
        if (u == null) {
            throw new Fail("no such user");
        }
        return u;
    }

    private void useCode(User u, String code) {
        if (u.code == null || !u.code.equals(code)) {
            throw new Fail("wrong code");
        }
        u.code = null;
    }

    private Object getcode(Map<String, String> p) {
        User u = named(p);
        u.code = String.format("%06d", random.nextInt(1_000_000));
        return Codec.obj("code", u.code);
    }

    private Object setpass(Map<String, String> p) {
        User u = named(p);
        String code = req(p, "code"), pass = req(p, "newpass");
        useCode(u, code);
        u.pass = Codec.md5(pass);
        return null;
    }

    private Object resetpass(Map<String, String> p) {
        User u = session(p);
        String old = req(p, "oldpass"), pass = req(p, "newpass");
        if (!u.pass.equalsIgnoreCase(old)) {
            throw new Fail("old password is wrong");
        }
        u.pass = Codec.md5(pass);
        return null;
    }

    private Object usersave(Map<String, String> p) {
        User u = session(p);
        String mob = req(p, "mob"), email = dec(p, "email"), name = dec(p, "sfzname"), id = req(p, "sfzid");
        if (p.containsKey("code")) {
            useCode(u, req(p, "code"));
        }
        u.mob = mob;
        u.email = email;
        u.sfzname = name;
        u.sfzid = id;
        return null;
    }

    // ---- tasks ----

    private Map<String, Object> taskJson(Map<String, String> t) {
        return Codec.obj("tid", num(t, "tid"), "taskname", t.get("name"), "explain", t.get("explain"),
                "gameicon", icon(t.get("gameid")), "totalget", rewards(t).values().stream()
                        .mapToInt(Integer::intValue).sum(), "isclose", num(t, "isclose"));
    }

    /** ptime (minutes) -> ggold, from "0:5,10:20". */
    private static Map<Integer, Integer> rewards(Map<String, String> t) {
        Map<Integer, Integer> r = new TreeMap<>();
        for (String step : t.get("rewards").split(",")) {
            String[] s = step.split(":");
            r.put(Integer.parseInt(s[0].trim()), Integer.parseInt(s[1].trim()));
        }
        return r;
    }

    private Object tasklist(Map<String, String> p) {
        Predicate<Map<String, String>> keep;
        if (p.containsKey("username") || p.containsKey("sessionid")) {
            User u = session(p);
            keep = t -> u.plays.containsKey(num(t, "tid"));
        } else if ("1".equals(p.get("iscommend"))) {
            keep = t -> "1".equals(t.get("recommend")) && "0".equals(t.get("isclose"));
        } else {
            keep = t -> true;
        }
        return page(p, tasks.stream().filter(keep).map(this::taskJson).collect(Collectors.toList()));
    }

    private Object taskInfo(Map<String, String> p) {
        User u = session(p);
        Map<String, String> t = task(req(p, "tid"));
        Map<String, String> g = game(t.get("gameid"));
        Play play = u.plays.getOrDefault(num(t, "tid"), new Play());
        List<Map<String, Object>> steps = new ArrayList<>();
        rewards(t).forEach((ptime, gold) -> steps.add(Codec.obj("ptime", ptime, "ggold", gold,
                "isgot", play.got.contains(ptime) ? 1 : 0)));
        Map<String, Object> j = taskJson(t);
        j.putAll(Codec.obj("packagename", g.get("package"), "apksize", num(g, "apksize"), "gameid", num(g, "id"),
                "duration", play.seconds, "rewards", steps));
        return j;
    }

    private Object tasktrigger(Map<String, String> p) {
        User u = session(p);
        Map<String, String> t = task(req(p, "tid"));
        if ("1".equals(t.get("isclose"))) {
            throw new Fail("task closed");
        }
        long now = System.currentTimeMillis();
        Play play = u.plays.computeIfAbsent(num(t, "tid"), k -> new Play());
        switch (p.getOrDefault("type", "")) {
            case "1" -> play.started = now;
            case "2" -> {
                if (play.started == 0) {
                    throw new Fail("task not started");
                }
                play.seconds += (now - play.started) / 1000;
                play.started = 0;
            }
            default -> throw new Fail("bad type");
        }
        return Codec.obj("duration", play.seconds);
    }

    private Object gettaskgold(Map<String, String> p) {
        User u = session(p);
        Map<String, String> t = task(req(p, "tid"));
        int ptime = Integer.parseInt(req(p, "ptime"));
        Integer gold = rewards(t).get(ptime);
        Play play = u.plays.get(num(t, "tid"));
        if (gold == null) {
            throw new Fail("no such reward");
        }
        if (play == null) {
            throw new Fail("task not started");
        }
        if (play.got.contains(ptime)) {
            throw new Fail("reward already got");
        }
        if (play.seconds / 60 < ptime) {
            throw new Fail("play time not reached");
        }
        play.got.add(ptime);
        return addGold(u, gold);
    }

    // ---- shop ----

    private Object trade(Map<String, String> p) {
        User u = session(p);
        Map<String, String> g = goods(req(p, "gid"));
        int amount = Integer.parseInt(req(p, "amount"));
        if (amount < 1) {
            throw new Fail("bad amount");
        }
        // no aid (the order screen reached from the address form has none): the address saved last, else the default
        String aid = p.getOrDefault("aid", "").trim();
        Map<String, Object> a = !"1".equals(g.get("exchange")) ? null : !aid.isEmpty() ? address(u, aid)
                : u.addresses.stream().filter(x -> x == u.lastSaved).findFirst()
                        .or(() -> u.addresses.stream().filter(x -> "1".equals(x.get("isdefault"))).findFirst())
                        .orElseThrow(() -> new Fail("aid is required"));
        int cost = num(g, "price") * amount;
        if (u.gold < cost) {
            throw new Fail("not enough gold");
        }
        u.gold -= cost;
        String id = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + String.format("%04d", ++orderSeq);
        orders.put(id, amount + " x " + g.get("name") + " for " + cost + " gold, user " + u.name
                + (a == null ? "" : ", to " + a.get("consignee") + ", " + a.get("province") + a.get("city")
                        + a.get("region") + a.get("street")));
        u.orders.add(0, id);
        return Codec.obj("orderid", id);
    }

    private static Map<String, Object> address(User u, String aid) {
        return u.addresses.stream().filter(a -> a.get("id").equals(aid)).findFirst()
                .orElseThrow(() -> new Fail("no such address"));
    }

    private Object editaddress(Map<String, String> p) {
        User u = session(p);
        Map<String, Object> fields = Codec.obj("consignee", dec(p, "consignee"), "mobile", req(p, "mobile"),
                "province", dec(p, "province"), "city", dec(p, "city"), "region", dec(p, "region"),
                "street", dec(p, "street"));
        String aid = p.get("aid");
        Map<String, Object> a;
        if (aid != null && !aid.isEmpty()) {
            a = address(u, aid);
        } else {
            a = Codec.obj("id", String.valueOf(++addressSeq), "isdefault", "0");
            u.addresses.add(a);
        }
        a.putAll(fields);
        u.lastSaved = a;
        if ("1".equals(p.get("isdefault"))) {
            u.addresses.forEach(x -> x.put("isdefault", x == a ? "1" : "0"));
        } else {
            a.put("isdefault", "0");
        }
        keepOneDefault(u);
        return Codec.obj("id", a.get("id"));
    }

    /** Exactly one default address while the user has any. */
    private static void keepOneDefault(User u) {
        if (!u.addresses.isEmpty() && u.addresses.stream().noneMatch(a -> "1".equals(a.get("isdefault")))) {
            u.addresses.get(0).put("isdefault", "1");
        }
    }

    // ---- downloads and web pages ----

    synchronized String setting(String key) {
        return settings.get(key);
    }

    /** The APK size of a game in bytes (apksize is in MB), or -1 when there is no such game. */
    synchronized int apkSize(String id) {
        try {
            return num(game(id), "apksize") << 20;
        } catch (Fail f) {
            return -1;
        }
    }

    /** The gold-record page of the user that u (Des of "username|sessionid") names: a title, then the orders, newest first. */
    synchronized List<String> goldRecord(String u) {
        try {
            String[] who = Codec.desDecode(u).split("\\|", 2);
            User user = session(Map.of("username", who[0], "sessionid", who.length < 2 ? "" : who[1]));
            List<String> lines = new ArrayList<>(List.of("Gold record of " + user.name + ": " + user.gold + " gold"));
            user.orders.forEach(id -> lines.add("Order " + id + ": " + orders.get(id)));
            return lines;
        } catch (Fail | IllegalArgumentException e) {
            return List.of("Refused: " + e.getMessage());
        }
    }

    /** A title for a web page of the site: /Index/{page}/{key}/{id} or ?ordersn= / ?type=. */
    synchronized String describe(String page, String id) {
        try {
            return switch (page) {
                case "gameinfo" -> "Game details: " + game(id).get("name");
                case "gameserver" -> "Servers of " + game(id).get("name");
                case "cardinfo" -> "Gift card: " + find(cards, "cardid", id, "card").get("name");
                case "goodsinfo" -> "Goods: " + goods(id).get("name");
                case "order" -> "Order " + id + ": " + orders.getOrDefault(id, "unknown");
                case "actlist" -> "Activities";
                case "duihuan" -> "Exchange help " + id;
                default -> "Page " + page;
            };
        } catch (Fail f) {
            return "Not found: " + page + " " + id;
        }
    }
}
