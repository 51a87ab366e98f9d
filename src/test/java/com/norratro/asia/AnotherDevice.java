package com.norratro.asia;

import com.norratro.service.ServiceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Another device of the Asia service, talking to the server's stand-in as the app would. */
public final class AnotherDevice {

    private final String imei;
    private String userId;

    public AnotherDevice(String imei) {
        this.imei = imei;
    }

    private static String api(String name) {
        return ServiceManager.getInstance().getServerAddress() + "api/user/" + name + "/"
                + ServiceManager.getInstance().getAppId() + "/" + ServiceManager.getInstance().getServiceId() + "/";
    }

    /** Registers and returns the session cookie. */
    public String login() throws IOException {
        String reply = request(api("register"), null, "imei=" + imei);
        Matcher id = Pattern.compile("\"ggeeId\":\"(\\w+)\"").matcher(reply);
        Matcher session = Pattern.compile("\"sessionId\":\"(\\w+)\"").matcher(reply);
        id.find();
        session.find();
        userId = id.group(1);
        return "ryoma_app_store_session_key=" + session.group(1);
    }

    public String getUserId() {
        return userId;
    }

    /** Publishes a migration code for the user of the session. */
    public static String publishToken(String sessionCookie) throws IOException {
        String page = request(ServiceManager.getInstance().get().getPublishMigrationTokenDialogUrl(), sessionCookie, null);
        Matcher m = Pattern.compile("<h1>(\\w+)</h1>").matcher(page);
        m.find();
        return m.group(1);
    }

    /** Takes over the user of a migration code; returns the reply. */
    public String accept(String token) throws IOException {
        return request(api("continuation/accept"), null, "imei=" + imei + "&token=" + token);
    }

    private static String request(String url, String cookie, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
