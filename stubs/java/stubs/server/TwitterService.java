/*
 * Stand-in for Twitter's OAuth 1.0a endpoints and its status update API, which GgeeTwitter reaches
 * through twitter4j (whose configuration URLs - twitter4j.oauth.requestTokenURL, authorizationURL,
 * accessTokenURL and restBaseURL - are pointed here, under /twitter/). It issues a request token for
 * the consumer, answers the authorization page with the redirect to the app's callback carrying a
 * verifier, exchanges token and verifier for an access token, and takes status updates signed with an
 * access token it issued. Tokens are kept in memory; signatures are not verified.
 */
package stubs.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterService implements GameServer.Service {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** request token -> callback URL */
    private final Map<String, String> callbacks = new HashMap<String, String>();
    /** request token -> verifier, once the user authorized */
    private final Map<String, String> verifiers = new HashMap<String, String>();
    private final Set<String> accessTokens = new HashSet<String>();
    private long lastStatusId;

    @Override
    public void register(GameServer server) {
        server.route("/twitter/oauth/request_token", this::requestToken);
        server.route("/twitter/oauth/authorize", this::authorize);
        server.route("/twitter/oauth/access_token", this::accessToken);
        server.route("/twitter/1.1/statuses/update.json", this::update);
    }

    private synchronized void requestToken(GameServer.Request r) throws IOException {
        Map<String, String> oauth = oauth(r);
        if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_callback") == null) {
            r.reply(401, "text/plain", "consumer key and callback required");
            return;
        }
        String token = UUID.randomUUID().toString();
        callbacks.put(token, oauth.get("oauth_callback"));
        r.reply(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                + "&oauth_callback_confirmed=true");
    }

    /** The user signs in and allows the app: back to the app's callback with the verifier. */
    private synchronized void authorize(GameServer.Request r) throws IOException {
        String token = r.param("oauth_token");
        String callback = callbacks.get(token);
        if (callback == null) {
            r.reply(404, "text/html", "<html><body>unknown request token</body></html>");
            return;
        }
        String verifier = UUID.randomUUID().toString();
        verifiers.put(token, verifier);
        r.setHeader("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
        r.reply(302, "text/html", "");
    }

    private synchronized void accessToken(GameServer.Request r) throws IOException {
        Map<String, String> oauth = oauth(r);
        String verifier = verifiers.remove(oauth.get("oauth_token"));
        if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
            r.reply(401, "text/plain", "invalid verifier");
            return;
        }
        callbacks.remove(oauth.get("oauth_token"));
        String token = "1955-" + UUID.randomUUID();
        accessTokens.add(token);
        r.reply(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                + "&user_id=1955&screen_name=player");
    }

    private synchronized void update(GameServer.Request r) throws IOException {
        if (!accessTokens.contains(oauth(r).get("oauth_token"))) {
            r.reply(401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            return;
        }
        String status = r.param("status");
        r.json("{\"id\":" + (++lastStatusId) + ",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"created_at\":\"Thu Dec 10 12:00:00 +0000 2026\"}");
    }

    /** The oauth_* parameters, of the Authorization header or of the request. */
    private static Map<String, String> oauth(GameServer.Request r) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, String> p : r.params.entrySet()) {
            if (p.getKey().startsWith("oauth_")) {
                params.put(p.getKey(), p.getValue());
            }
        }
        String header = r.headers.get("Authorization");
        if (header != null) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        return params;
    }
}
