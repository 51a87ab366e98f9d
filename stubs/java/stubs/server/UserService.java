/*
 * Stand-in for the market server's user API that the SDK asks for the logged-in user's number
 * (app/1.0.0/api/user.getUserNo, SdkPurchaseManager.fetchUserId). The user is the member of the ticket
 * login's session (TicketService) that the cookie ryoma_app_store_session_key names; no session is
 * refused with P63, an unknown one with P64.
 */
package stubs.server;

import java.io.IOException;

public class UserService implements GameServer.Service {

    private final TicketService ticket;

    public UserService(TicketService ticket) {
        this.ticket = ticket;
    }

    @Override
    public void register(GameServer server) {
        server.route("/app/1.0.0/api/user.getUserNo", this::userNo);
    }

    private void userNo(GameServer.Request r) throws IOException {
        String session = r.cookie("ryoma_app_store_session_key");
        if (session == null || session.isEmpty()) {
            r.json("{\"stat\":\"ng\",\"code\":\"P63\"}");
            return;
        }
        String userNo = ticket.user(session);
        if (userNo == null) {
            r.json("{\"stat\":\"ng\",\"code\":\"P64\"}");
            return;
        }
        r.json("{\"stat\":\"ok\",\"userNo\":\"" + userNo + "\"}");
    }
}
