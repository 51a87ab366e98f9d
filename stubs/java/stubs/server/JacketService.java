/*
 * Stand-in for the jacket (social) server's files and pages that the social screens load: the footer
 * resources client/{android,amazon}/footer[_m|_h].zip (footer.json of the data file, its URLs on this
 * server, with the images of data/footer), sent with an ETag and an Expires of the moment they are sent
 * (so each start asks again) and answered 304 when If-None-Match names the current ETag; and the jacket pages
 * (redirectToSocial.html and the other views, the circle top, the mail settings) as plain HTML.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JacketService implements GameServer.Service {

    private static final Pattern ELEMENT =
        Pattern.compile("\"position\":\\s*\"(footer|menu)\",\\s*\"index\":\\s*(\\d+),\\s*\"url\":\\s*\"([^\"]*)\"");

    /** While set, the footer files fail with 500, as a server that is down. */
    private static boolean footerDown;

    public static synchronized void setFooterDown(boolean down) {
        footerDown = down;
    }

    private static synchronized boolean isFooterDown() {
        return footerDown;
    }

    @Override
    public void register(GameServer server) {
        setFooterDown(false);
        server.route("/client/", this::footer);
        server.route("/jacket/1.0.0/view/", this::page);
        server.route("/jacket/circle/", this::page);
        server.route("/jacket/mailSetting", this::page);
    }

    private void footer(GameServer.Request r) throws IOException {
        String[] rest = r.rest("/client/");
        if (rest.length != 2 || !(rest[0].equals("android") || rest[0].equals("amazon"))
                || !rest[1].matches("footer(_m|_h)?\\.zip")) {
            r.reply(404, "text/plain", "not found: " + r.path);
            return;
        }
        if (isFooterDown()) {
            r.reply(500, "text/plain", "footer unavailable");
            return;
        }
        String json = GameServer.data("footer.json").replace("%jacket%", "http://" + r.headers.get("Host") + "/");
        String etag = "\"" + Integer.toHexString(json.hashCode()) + "\"";
        r.setHeader("ETag", etag);
        r.setHeader("Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        if (etag.equals(r.headers.get("If-None-Match"))) {
            r.reply(304, null, (byte[]) null);
        } else {
            r.reply(200, "application/zip", zip(json));
        }
    }

    /** footer.zip: footer.json and the images it names. */
    private static byte[] zip(String json) throws IOException {
        List<String> images = new ArrayList<String>();
        Matcher m = ELEMENT.matcher(json);
        while (m.find()) {
            if (m.group(1).equals("footer")) {
                for (String s : new String[] {"released", "pressed", "highlight"}) {
                    images.add("images/footer/footer_" + m.group(2) + "_" + s + ".png");
                }
            } else if (!m.group(3).isEmpty()) {
                images.add("images/menu/menu_" + m.group(2) + "_released.png");
                images.add("images/menu/menu_" + m.group(2) + "_pressed.png");
            }
        }
        for (String s : new String[] {"released", "pressed", "opened_released", "opened_pressed"}) {
            images.add("images/footer/footer_5_" + s + ".png");
        }
        images.add("images/footer/footer_bg.png");
        images.add("images/menu/menu_default.png");
        images.add("images/menu/menu_title.png");
        images.add("images/menu/menu_title_bg.png");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("footer.json"));
            zip.write(json.getBytes("UTF-8"));
            for (String image : images) {
                zip.putNextEntry(new ZipEntry(image));
                zip.write(GameServer.bytes("footer/" + image));
            }
        }
        return out.toByteArray();
    }

    private void page(GameServer.Request r) throws IOException {
        String code = r.param("targetPageCode");
        r.html("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>jacket</title></head><body><h1>"
            + r.path + "</h1>" + (code == null ? "" : "<p>" + code + "</p>") + "</body></html>");
    }
}
