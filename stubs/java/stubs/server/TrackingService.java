/*
 * Stand-in for the PrivaVio tracking server ("Acme Tracking", sp.log.tracking.example and
 * sp.log2.tracking.example), which is not in the tree: the endpoints jp.privavio's Rest posts to
 * (app status as XML, track, events, courses, orders, the install referrer) and the page its browser
 * URL opens. Every call must name the app's access code.
 */
package stubs.server;

import java.io.IOException;

public class TrackingService implements GameServer.Service {

    /** The app status every app gets: browser linking on, sending on, the "cookie" ad method. */
    static final String STATUS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><app>"
            + "<browserStatus>active</browserStatus><notOpenBrowserVersion></notOpenBrowserVersion>"
            + "<packetStatus>active</packetStatus><ad_method>cookie</ad_method></app>";

    @Override
    public void register(GameServer server) {
        server.route("/app/status", r -> {
            if (checked(r)) {
                r.xml(STATUS);
            }
        });
        for (String function : new String[] { "track", "event", "course", "order", "referrer" }) {
            server.route("/app/" + function, r -> {
                if (checked(r)) {
                    r.reply(200, "text/plain", "ok");
                }
            });
        }
        server.route("/app/virgin", r -> {
            if (checked(r)) {
                r.html("<html><body></body></html>");
            }
        });
    }

    /** Refuses a call without an access code (400). */
    private static boolean checked(GameServer.Request r) throws IOException {
        String code = r.param("accessCode");
        if (code == null || code.isEmpty()) {
            r.reply(400, "text/plain", "no access code");
            return false;
        }
        return true;
    }
}
