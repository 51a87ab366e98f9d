/*
 * Stand-in for the market server's Kakao API (app/am/1.0.0/api/kakao/...): the login (register) of a Kakao
 * user, which gives the game's user number and the login session, the withdrawal and the lookup of a Kakao
 * user's number. Kakao's access token is taken as Kakao has handed it out (the server does not ask Kakao).
 * The withdrawal comes after Kakao's unregister has taken the token back: the user number names the user.
 * The accounts are kept in memory; a Kakao user whom the operator has stopped (suspend) gets the error R7.
 */
package stubs.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class KakaoService implements GameServer.Service {

    private static final String API = "/app/am/1.0.0/api/kakao/";

    /** Kakao users stopped by the operator */
    private static final Set<String> suspended = new HashSet<String>();

    /** Kakao user (externalUserNo) -> user number */
    private final Map<String, String> users = new HashMap<String, String>();
    private int lastUserNo = 300000;

    /** The operator stops a Kakao user: the login answers R7. */
    public static synchronized void suspend(String externalUserNo) {
        suspended.add(externalUserNo);
    }

    @Override
    public void register(GameServer server) {
        synchronized (KakaoService.class) {
            suspended.clear();
        }
        server.route(API + "register/", this::login);
        server.route(API + "withdrawal/", this::withdrawal);
        server.route(API, this::userNo);
    }

    /** POST register/{appId} with externalUserNo, accessToken, imei, imsi */
    private synchronized void login(GameServer.Request r) throws IOException {
        String user = r.param("externalUserNo");
        String token = r.param("accessToken");
        if (user == null || user.isEmpty() || token == null || token.isEmpty()) {
            r.json("{\"stat\":\"ng\",\"code\":\"R1\"}");
            return;
        }
        synchronized (KakaoService.class) {
            if (suspended.contains(user)) {
                r.json("{\"stat\":\"ng\",\"code\":\"R7\"}");
                return;
            }
        }
        String userNo = users.get(user);
        if (userNo == null) {
            userNo = String.valueOf(++lastUserNo);
            users.put(user, userNo);
        }
        String appId = r.rest(API + "register/")[0];
        String session = UUID.randomUUID().toString().replace("-", "");
        r.json("{\"stat\":\"ok\",\"appUserNo\":\"" + userNo + "\",\"url\":\"http://" + r.headers.get("Host")
                + "/app/am/1.0.0/user/top/" + appId + "\",\"cookie\":{\"domain\":\"" + r.headers.get("Host")
                + "\",\"path\":\"/\"},\"sessionId\":\"" + session + "\",\"hashedSessionId\":\""
                + Integer.toHexString(session.hashCode()) + "\"}");
    }

    /** POST withdrawal/{appId} with appUserNo (absent before a login) and the access token if still held */
    private synchronized void withdrawal(GameServer.Request r) throws IOException {
        String userNo = r.param("appUserNo");
        if (userNo == null || !users.values().remove(userNo)) {
            r.json("{\"stat\":\"ng\",\"code\":\"R2\"}");
            return;
        }
        r.json("{\"stat\":\"ok\"}");
    }

    /** POST {appId} with externalUserNo: the user number as text */
    private synchronized void userNo(GameServer.Request r) throws IOException {
        String userNo = users.get(String.valueOf(r.param("externalUserNo")));
        if (userNo == null) {
            r.reply(404, "text/plain", "no user");
            return;
        }
        r.reply(200, "text/plain", userNo);
    }
}
