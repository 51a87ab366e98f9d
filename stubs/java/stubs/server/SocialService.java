/*
 * Stand-in for the platform's social API (the OpenSocial and social game API hosts, and the jacket host's
 * score and invite API) that the SDK's public social classes call:
 * - os/v1/rest/people/{@me|userNo}/@self and @me/@friends (Authorization: AccessToken token="..."), the
 *   friends paged by count and startIndex (from 0);
 * - os/v1/images/{userNo}/{folder}/{app}: the user's picture, a 64x64 PNG of the user's own colour;
 * - os/v1/rest/leaderboards/{id}/scores/@me/{@all|@self|@friends}/{all_time|daily|weekly}: POST {"score":n}
 *   stores a score, GET lists the best score of each user of the scope within the period, paged by count
 *   and startIndex (from 1);
 * - os/v1/rest/invite/@me/@self/@app: GET lists the friends who don't play the app (404 when the page is
 *   empty), POST {"message","recipients"} invites some of them;
 * - jacket/1.0.0/api/me/score.storeScore and score.getRanking (form POST with access_token, leaderboard_id,
 *   score, signed with the consumer secret; XML replies; getRanking answers 404 while the user has no score);
 * - jacket/1.0.0/rest/extinvite/{appId}/{type}: the logged-in user's (session cookie) invite code, URL and
 *   the invitation text of that type (1-3).
 * The social game API requests are OAuth 1.0 (HMAC-SHA1) signed with the app's consumer key and secret,
 * xoauth_requestor_id naming the user; a request that isn't signed right is refused with 401. The user of
 * an access token or of the session cookie is the member of that ticket login session (TicketService);
 * an unknown one is refused. Users (by member number), friends, the apps each plays, leaderboards and
 * their first scores come from the data file social.json; stored scores and invite codes are kept in memory.
 */
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialService implements GameServer.Service {

    private static final Pattern ACCESS_TOKEN = Pattern.compile("AccessToken token=\"([^\"]*)\"");
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final long HOUR = 3600000L;

    /** A stored score. */
    private static class Score {
        final String user;
        final long score;
        final long time;

        Score(String user, long score, long time) {
            this.user = user;
            this.score = score;
            this.time = time;
        }
    }

    private interface Endpoint {
        void handle(GameServer.Request r) throws IOException, JSONException;
    }

    /** An answer that ends the request with this HTTP status. */
    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final TicketService ticket;
    private final JSONObject data;
    private final JSONObject app;
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<String, List<Score>> leaderboards = new HashMap<String, List<Score>>();
    /** session -> invite code */
    private final Map<String, String> inviteCodes = new HashMap<String, String>();

    public SocialService(TicketService ticket) {
        this.ticket = ticket;
        try {
            data = new JSONObject(GameServer.data("social.json"));
            app = data.getJSONObject("app");
            JSONArray list = data.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                users.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
            }
            JSONObject boards = data.getJSONObject("leaderboards");
            long now = System.currentTimeMillis();
            for (Iterator<String> ids = boards.keys(); ids.hasNext();) {
                String id = ids.next();
                List<Score> scores = new ArrayList<Score>();
                JSONArray s = boards.getJSONArray(id);
                for (int i = 0; i < s.length(); i++) {
                    JSONObject o = s.getJSONObject(i);
                    scores.add(new Score(o.getString("user"), o.getLong("score"), now - o.getLong("hoursAgo") * HOUR));
                }
                leaderboards.put(id, scores);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void register(GameServer server) {
        endpoint(server, "/os/v1/rest/people/", this::people);
        endpoint(server, "/os/v1/images/", this::image);
        endpoint(server, "/os/v1/rest/leaderboards/", this::leaderboard);
        endpoint(server, "/os/v1/rest/invite/", this::invite);
        endpoint(server, "/jacket/1.0.0/api/me/score.", this::jacketScore);
        endpoint(server, "/jacket/1.0.0/rest/extinvite/", this::extInvite);
    }

    private void endpoint(GameServer server, String path, Endpoint endpoint) {
        server.route(path, r -> {
            try {
                synchronized (this) {
                    endpoint.handle(r);
                }
            } catch (Refusal e) {
                r.reply(e.status, "text/plain", e.getMessage());
            } catch (JSONException | NumberFormatException e) {
                r.reply(400, "text/plain", "bad request: " + e.getMessage());
            }
        });
    }

    /** people/{@me|userNo}/@self, people/@me/@friends */
    private void people(GameServer.Request r) throws IOException, JSONException {
        Matcher token = ACCESS_TOKEN.matcher(String.valueOf(r.headers.get("Authorization")));
        String me = token.matches() ? ticket.user(token.group(1)) : null;
        if (me == null) {
            throw new Refusal(401, "no access token");
        }
        String[] p = r.rest("/os/v1/rest/people/");
        String who = p[0].equals("@me") ? me : p[0];
        if (p.length == 2 && p[1].equals("@self")) {
            r.json(new JSONObject().put("entry", person(user(who))).toString());
        } else if (p.length == 2 && p[1].equals("@friends") && who.equals(me)) {
            List<JSONObject> friends = new ArrayList<JSONObject>();
            JSONArray ids = user(me).getJSONArray("friends");
            for (int i = 0; i < ids.length(); i++) {
                friends.add(person(user(ids.getString(i))));
            }
            r.json(page(friends, intParam(r, "startIndex", 0), 0, intParam(r, "count", 20)).toString());
        } else {
            throw new Refusal(404, "not found: " + r.path);
        }
    }

    private JSONObject person(JSONObject user) throws JSONException {
        JSONObject p = new JSONObject();
        for (String field : new String[] {"id", "nickname", "birthday", "gender", "aboutMe", "bloodType"}) {
            p.put(field, user.getString(field));
        }
        return p;
    }

    /** images/{userNo}/{folder}/{app} */
    private void image(GameServer.Request r) throws IOException, JSONException {
        String[] p = r.rest("/os/v1/images/");
        JSONObject user = user(p[0]);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, new Color(user.getString("id").hashCode() & 0xffffff).getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        r.reply(200, "image/png", png.toByteArray());
    }

    /** leaderboards/{id}/scores/@me/{scope}/{period} */
    private void leaderboard(GameServer.Request r) throws IOException, JSONException {
        String me = oauthUser(r);
        String[] p = r.rest("/os/v1/rest/leaderboards/");
        List<Score> scores = leaderboards.get(p[0]);
        if (scores == null || p.length != 5 || !p[1].equals("scores") || !p[2].equals("@me")) {
            throw new Refusal(404, "not found: " + r.path);
        }
        if (r.method.equals("POST")) {
            long score = new JSONObject(r.bodyText()).getLong("score");
            scores.add(new Score(me, score, System.currentTimeMillis()));
            r.reply(201, "application/json", new JSONObject().put("entry", new JSONObject().put("score", score)).toString());
            return;
        }
        long since = p[4].equals("daily") ? 24 * HOUR : p[4].equals("weekly") ? 7 * 24 * HOUR : Long.MAX_VALUE;
        List<String> scope = new ArrayList<String>(users.keySet());
        if (p[3].equals("@friends")) {
            scope = strings(user(me).getJSONArray("friends"));
            scope.add(me);
        }
        List<Score> ranking = ranking(scores, scope, System.currentTimeMillis() - since);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < ranking.size(); i++) {
            Score s = ranking.get(i);
            if (!p[3].equals("@self") || s.user.equals(me)) {
                items.add(new JSONObject().put("id", s.user).put("nickname", user(s.user).getString("nickname"))
                        .put("thumbnailUrl", thumbnailUrl(r, s.user)).put("rank", rank(ranking, s))
                        .put("score", s.score).put("formattedScore", String.format("%,d", s.score)));
            }
        }
        JSONObject page = page(items, intParam(r, "startIndex", 1), 1, intParam(r, "count", 20));
        page.put("entry", new JSONObject().put("items", page.get("entry")));
        r.json(page.toString());
    }

    /** The best score of each user of the scope since the time, best first. */
    private static List<Score> ranking(List<Score> scores, List<String> scope, long since) {
        Map<String, Score> best = new HashMap<String, Score>();
        for (Score s : scores) {
            Score b = best.get(s.user);
            if (s.time >= since && scope.contains(s.user) && (b == null || s.score > b.score)) {
                best.put(s.user, s);
            }
        }
        List<Score> ranking = new ArrayList<Score>(best.values());
        ranking.sort((a, b) -> Long.compare(b.score, a.score));
        return ranking;
    }

    private static int rank(List<Score> ranking, Score score) {
        int higher = 0;
        for (Score s : ranking) {
            higher += s.score > score.score ? 1 : 0;
        }
        return higher + 1;
    }

    /** invite/@me/@self/@app */
    private void invite(GameServer.Request r) throws IOException, JSONException {
        String me = oauthUser(r);
        List<String> notPlaying = new ArrayList<String>();
        for (String id : strings(user(me).getJSONArray("friends"))) {
            if (!strings(user(id).getJSONArray("apps")).contains(app.getString("appId"))) {
                notPlaying.add(id);
            }
        }
        if (r.method.equals("POST")) {
            JSONObject body = new JSONObject(r.bodyText());
            String message = body.getString("message");
            List<String> recipients = strings(body.getJSONArray("recipients"));
            if (message.isEmpty() || message.length() > 140 || recipients.isEmpty() || !notPlaying.containsAll(recipients)) {
                throw new Refusal(400, "bad invitation");
            }
            r.reply(201, "application/json", new JSONObject().put("entry", body).toString());
            return;
        }
        List<JSONObject> friends = new ArrayList<JSONObject>();
        for (String id : notPlaying) {
            friends.add(new JSONObject().put("id", id).put("nickname", user(id).getString("nickname"))
                    .put("thumbnailUrl", thumbnailUrl(r, id)));
        }
        JSONObject page = page(friends, intParam(r, "startIndex", 1), 1, intParam(r, "count", 15));
        if (page.getJSONArray("entry").length() == 0) {
            throw new Refusal(404, "no friends to invite");
        }
        r.json(page.toString());
    }

    /** jacket/1.0.0/api/me/score.storeScore, score.getRanking */
    private void jacketScore(GameServer.Request r) throws IOException, JSONException {
        Map<String, String> params = new TreeMap<String, String>(r.params);
        verify(r, params, params.remove("oauth_signature"));
        String me = ticket.user(params.get("access_token"));
        List<Score> scores = leaderboards.get(params.get("leaderboard_id"));
        if (me == null) {
            throw new Refusal(401, "unknown access token");
        } else if (scores == null) {
            throw new Refusal(404, "unknown leaderboard");
        }
        if (r.path.endsWith("score.storeScore")) {
            scores.add(new Score(me, Long.parseLong(params.get("score")), System.currentTimeMillis()));
            r.xml("<response><stat>ok</stat></response>");
            return;
        }
        List<Score> ranking = ranking(scores, new ArrayList<String>(users.keySet()), 0);
        for (Score s : ranking) {
            if (s.user.equals(me)) {
                r.xml("<response><stat>ok</stat><all>" + ranking.size() + "</all><rank>" + rank(ranking, s)
                        + "</rank><displayScore>" + s.score + "</displayScore><userNo>" + me + "</userNo></response>");
                return;
            }
        }
        r.reply(404, "text/xml", "<response><stat>ng</stat></response>");
    }

    /** jacket/1.0.0/rest/extinvite/{appId}/{type} */
    private void extInvite(GameServer.Request r) throws IOException, JSONException {
        String session = r.cookie("ryoma_app_store_session_key");
        String[] p = r.rest("/jacket/1.0.0/rest/extinvite/");
        String message = data.getJSONObject("inviteMessages").optString(p.length == 2 ? p[1] : "", null);
        if (ticket.user(session) == null) {
            throw new Refusal(403, "not logged in");
        } else if (!p[0].equals(app.getString("appId")) || message == null) {
            throw new Refusal(404, "not found: " + r.path);
        }
        if (!inviteCodes.containsKey(session)) {
            inviteCodes.put(session, UUID.randomUUID().toString().substring(0, 8));
        }
        String code = inviteCodes.get(session);
        String url = "http://" + r.headers.get("Host") + "/jacket/1.0.0/view/invite/" + p[0] + "?iv=" + code;
        r.json(new JSONObject().put("stat", "ok").put("inviteCode", code).put("url", url)
                .put("message", message.replace("%url%", url)).toString());
    }

    /** The user of the OAuth header (xoauth_requestor_id), once the signature proves the app's consumer. */
    private String oauthUser(GameServer.Request r) throws JSONException {
        Map<String, String> params = new TreeMap<String, String>(r.params);
        Matcher m = AUTH_PARAM.matcher(String.valueOf(r.headers.get("Authorization")));
        while (m.find()) {
            params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        if (!app.getString("consumerKey").equals(params.get("oauth_consumer_key"))) {
            throw new Refusal(401, "unknown consumer");
        }
        verify(r, params, params.remove("oauth_signature"));
        String user = params.get("xoauth_requestor_id");
        if (!users.containsKey(user)) {
            throw new Refusal(401, "unknown requestor");
        }
        return user;
    }

    /** Checks the HMAC-SHA1 signature (RFC 5849 3.4) of the request and its parameters with the consumer secret. */
    private void verify(GameServer.Request r, Map<String, String> params, String signature) throws JSONException {
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=')
                    .append(encode(e.getValue()));
        }
        String base = r.method + "&" + encode("http://" + r.headers.get("Host") + r.path) + "&" + encode(normalized.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(app.getString("consumerSecret")) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            if (!Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(signature)) {
                throw new Refusal(401, "bad signature");
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** A page of entries: {"startIndex","itemsPerPage","totalResults","entry":[...]} */
    private static JSONObject page(List<JSONObject> all, int startIndex, int first, int count) throws JSONException {
        JSONArray entry = new JSONArray();
        for (int i = startIndex - first; i >= 0 && i < all.size() && entry.length() < count; i++) {
            entry.put(all.get(i));
        }
        return new JSONObject().put("startIndex", startIndex).put("itemsPerPage", entry.length())
                .put("totalResults", all.size()).put("entry", entry);
    }

    private JSONObject user(String id) {
        JSONObject user = users.get(id);
        if (user == null) {
            throw new Refusal(404, "no user " + id);
        }
        return user;
    }

    private String thumbnailUrl(GameServer.Request r, String user) {
        return "http://" + r.headers.get("Host") + "/os/v1/images/" + user + "/thumbnail/app";
    }

    private static int intParam(GameServer.Request r, String name, int otherwise) {
        String value = r.param(name);
        return value == null ? otherwise : Integer.parseInt(value);
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
