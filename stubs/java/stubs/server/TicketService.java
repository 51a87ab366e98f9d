/*
 * Stand-in for the ticket servers' endpoints: the ticket loader's login and account pages, the Asia
 * register (login) and user migration API and pages, and on the jacket host the app's versionInfo and
 * the invite notice. Accounts, sessions, migration tokens, published versions and maintenance are
 * kept in memory. The ticket loader numbers its members from 200001. A login session is one user for
 * all the servers: the store, the social API and user.getUserNo know a request's user by user(token).
 */
package stubs.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TicketService implements GameServer.Service {

    private static final String SESSION = "ryoma_app_store_session_key";

    /** appId -> {appVersion, sdkVersion} of the latest release */
    private static final Map<String, int[]> releases = new HashMap<String, int[]>();
    /** the maintenance message, null while the service runs */
    private static String maintenance;

    /** device (imei) -> user id */
    private final Map<String, String> devices = new HashMap<String, String>();
    private int nextUserId = 100000;
    /** session -> device */
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** sessions of devices whose user moved to another device */
    private final Set<String> movedSessions = new HashSet<String>();
    /** migration token -> user id */
    private final Map<String, String> tokens = new HashMap<String, String>();
    /** email -> user id (ticket loader accounts) */
    private final Map<String, String> members = new HashMap<String, String>();

    /** Publishes a release: apps below these versions must update. */
    public static synchronized void release(String appId, int appVersion, int sdkVersion) {
        releases.put(appId, new int[] {appVersion, sdkVersion});
    }

    /** Starts (message) or ends (null) the maintenance. */
    public static synchronized void maintenance(String message) {
        maintenance = message;
    }

    @Override
    public void register(GameServer server) {
        synchronized (TicketService.class) {
            releases.clear();
            maintenance = null;
        }
        server.route("/jacket/1.0.0/rest/versionInfo/", this::versionInfo);
        server.route("/jacket/1.0.0/rest/extinvitenotice/", this::inviteNotice);
        server.route("/app/am/1.0.0/api/user/register/", this::register);
        server.route("/app/am/1.0.0/api/user/continuation/accept/", this::accept);
        server.route("/app/am/1.0.0/user/", this::userPage);
        server.route("/app/am/1.0.1/view/ticket/", this::ticketPage);
        server.route("/app/gs/1.0.0/view/ticket/", this::ticketPage);
    }

    /** .../versionInfo/{serviceId}/{appId}/{versionCode} */
    private void versionInfo(GameServer.Request r) throws IOException {
        String[] p = r.rest("/jacket/1.0.0/rest/versionInfo/");
        int[] release;
        String message;
        synchronized (TicketService.class) {
            release = releases.get(p[1]);
            message = maintenance;
        }
        String appVersion = release != null ? String.valueOf(release[0]) : p[2];
        int sdkVersion = release != null ? release[1] : 0;
        r.json("{\"app\":{\"appVersion\":\"" + appVersion + "\",\"sdkVersion\":" + sdkVersion
                + ",\"serviceMode\":" + (message != null ? 1 : 0)
                + ",\"message\":\"" + (message != null ? message : "") + "\"}}");
    }

    /** .../extinvitenotice/{code}: only from a logged-in user */
    private synchronized void inviteNotice(GameServer.Request r) throws IOException {
        if (!sessions.containsKey(r.cookie(SESSION))) {
            r.reply(403, "application/json", "{\"stat\":\"ng\"}");
            return;
        }
        r.json("{\"stat\":\"ok\"}");
    }

    /** POST api/user/register/{appId}/{serviceId}/ with imei, imsi */
    private synchronized void register(GameServer.Request r) throws IOException {
        String imei = r.param("imei");
        if (imei == null || imei.isEmpty()) {
            r.json("{\"stat\":\"ng\",\"code\":\"P112\"}");
            return;
        }
        if (movedSessions.contains(r.cookie(SESSION))) {
            r.json("{\"stat\":\"ng\",\"code\":\"P75\"}");
            return;
        }
        String userId = devices.get(imei);
        if (userId == null) {
            userId = String.valueOf(nextUserId++);
            devices.put(imei, userId);
        }
        String appId = r.rest("/app/am/1.0.0/api/user/register/")[0];
        String session = openSession(imei);
        r.json("{\"stat\":\"ok\",\"ggeeId\":\"" + userId + "\",\"url\":\"http://" + r.headers.get("Host")
                + "/app/am/1.0.0/user/top/" + appId + "\",\"sessionId\":\"" + session
                + "\",\"hashedSessionId\":\"" + Integer.toHexString(session.hashCode()) + "\"}");
    }

    /** POST api/user/continuation/accept/{appId}/{serviceId}/ with imei, token */
    private synchronized void accept(GameServer.Request r) throws IOException {
        String userId = tokens.remove(String.valueOf(r.param("token")));
        String imei = r.param("imei");
        if (userId == null || imei == null || imei.isEmpty()) {
            r.json("{\"stat\":\"ng\",\"code\":\"P76\"}");
            return;
        }
        for (Map.Entry<String, String> s : sessions.entrySet()) {
            if (userId.equals(devices.get(s.getValue()))) {
                movedSessions.add(s.getKey());
            }
        }
        devices.values().remove(userId);
        devices.put(imei, userId);
        r.json("{\"stat\":\"ok\",\"ggeeId\":\"" + userId + "\"}");
    }

    /** The Asia service's web pages (the first URL user/top, user/push/notificationSetting, user/continuation/register, .../accept) */
    private synchronized void userPage(GameServer.Request r) throws IOException {
        String userId = devices.get(sessions.get(r.cookie(SESSION)));
        if (r.path.contains("/user/continuation/register/")) {
            if (userId == null) {
                r.reply(403, "text/html", "<html><body>Please log in.</body></html>");
                return;
            }
            String token = UUID.randomUUID().toString().substring(0, 8);
            tokens.put(token, userId);
            r.html("<html><body><p>Your migration code:</p><h1>" + token + "</h1></body></html>");
        } else if (r.path.contains("/user/continuation/accept/")) {
            r.html("<html><body><form method=\"get\" action=\"" + r.path + "\">"
                    + "<input name=\"token\"/><input type=\"submit\"/></form></body></html>");
        } else if (r.path.contains("/user/push/notificationSetting/")) {
            r.html("<html><body><form><label><input type=\"checkbox\" name=\"push\" checked/>"
                    + "Notifications</label></form></body></html>");
        } else {
            r.html("<html><body>GGEE ID " + userId + "</body></html>");
        }
    }

    /** The ticket loader's pages: login (gateway / signIn) and accountTop */
    private synchronized void ticketPage(GameServer.Request r) throws IOException {
        String session = r.param("sessionId");
        String email = r.param("email");
        StringBuilder js = new StringBuilder();
        if (session != null && sessions.containsKey(session)) {
            js.append("vividruntime.ticket_showGameMenu();");
        } else if (email != null && !email.isEmpty()) {
            if (!members.containsKey(email)) {
                members.put(email, String.valueOf(200001 + members.size()));
            }
            devices.put("member:" + email, members.get(email));
            session = openSession("member:" + email);
            r.setHeader("Set-Cookie", SESSION + "=" + session + "; Path=/");
            js.append("vividruntime.ticket_updateUserInfo('1','").append(email).append("');")
                    .append("vividruntime.ticket_updateUserInfo('2','").append(session).append("');")
                    .append("vividruntime.ticket_showGameMenu();");
        } else {
            r.html("<html><body><form method=\"post\" action=\"" + r.path + "\">"
                    + "<input name=\"email\"/><input type=\"submit\"/></form></body></html>");
            return;
        }
        r.html("<html><body><script>" + js + "</script></body></html>");
    }

    /** The user of the login session that the token or cookie (key or "ryoma_app_store_session_key=key") names, or null. */
    public synchronized String user(String token) {
        return devices.get(sessions.get(String.valueOf(token).replace(SESSION + "=", "")));
    }

    private String openSession(String device) {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, device);
        return session;
    }
}
