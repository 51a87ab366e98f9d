/*
 * Stand-in for the market server's user API that the SDK asks for the logged-in user's number
 * (app/1.0.0/api/user.getUserNo, SdkPurchaseManager.fetchUserId). The user is the login session cookie
 * ryoma_app_store_session_key; each new session gets the next user number, kept in memory.
 */
package stubs.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UserService implements GameServer.Service {

    private final Map<String, String> users = new HashMap<String, String>();

    @Override
    public void register(GameServer server) {
        server.route("/app/1.0.0/api/user.getUserNo", this::userNo);
    }

    private synchronized void userNo(GameServer.Request r) throws IOException {
        String session = r.cookie("ryoma_app_store_session_key");
        if (session == null || session.isEmpty()) {
            r.json("{\"stat\":\"ng\",\"code\":\"P63\"}");
            return;
        }
        String userNo = users.get(session);
        if (userNo == null) {
            userNo = String.valueOf(200001 + users.size());
            users.put(session, userNo);
        }
        r.json("{\"stat\":\"ok\",\"userNo\":\"" + userNo + "\"}");
    }
}
