/*
 * Stand-in for the platform server's push registration endpoint (api/gcm.registNotification under
 * the ticket server address: app/am/1.0.1, and app/am/1.0.0 for the Asia splash): it takes the device's
 * C2DM registration id for an app and answers {"stat":"ok"}, or {"stat":"ng"} when the app id or (for
 * status "1") the registration id is missing.
 */
package stubs.server;

import java.io.IOException;

public class PushService implements GameServer.Service {

    @Override
    public void register(GameServer server) {
        server.route("/app/am/1.0.0/api/gcm.registNotification", this::registNotification);
        server.route("/app/am/1.0.1/api/gcm.registNotification", this::registNotification);
    }

    /** POST status ("1" register, "0" release), registrationId, appId */
    private void registNotification(GameServer.Request r) throws IOException {
        String status = r.param("status");
        String appId = r.param("appId");
        String registrationId = r.param("registrationId");
        boolean ok = appId != null && appId.matches("[0-9]+")
                && ("0".equals(status) || ("1".equals(status) && registrationId != null && !registrationId.isEmpty()));
        r.json(ok ? "{\"stat\":\"ok\"}" : "{\"stat\":\"ng\"}");
    }
}
