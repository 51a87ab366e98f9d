package com.norratro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuthSignerTest {

    /** The example of the OAuth Core 1.0 specification, Appendix A.5 (HMAC-SHA1). */
    @Test
    public void signsThePublishedExample() throws Exception {
        List<String> params = Arrays.asList("size=original", "file=vacation.jpg",
                "oauth_consumer_key=dpf43f3p2l4k3l03", "oauth_token=nnch734d00sl2jdk",
                "oauth_signature_method=HMAC-SHA1", "oauth_timestamp=1191242096",
                "oauth_nonce=kllo9940pd9333jh", "oauth_version=1.0");

        assertEquals("tR3+Ty81lMeYAr/Fid0kMTYa/WM=", OAuthSigner.sign("GET",
                "http://photos.example.net/photos", params, "kd94hf93k423kf44&pfkkdhi9sl3r4s00"));
    }

    /**
     * The header carries the consumer key and the user (xoauth_requestor_id), and its signature is the
     * one a server computes from the header's values and the URL's parameters with the consumer secret.
     */
    @Test
    public void headerVerifiesOnTheServerSide() throws Exception {
        List<String> query = Arrays.asList("fields=id,nickname,thumbnailUrl", "startIndex=1", "count=15");
        OAuthSigner signer = new OAuthSigner();
        assertEquals(0, signer.signRequest("GET", "http://127.0.0.1:8080/os/v1/rest/invite/@me/@self/@app",
                query, "10042", "CONSUMER_KEY", "SECRET~1"));

        String header = signer.getAuthHeader();
        assertTrue(header.startsWith("OAuth "));
        Map<String, String> fields = new TreeMap<String, String>();
        Matcher m = Pattern.compile("([\\w]+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) {
            fields.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        assertEquals("CONSUMER_KEY", fields.get("oauth_consumer_key"));
        assertEquals("10042", fields.get("xoauth_requestor_id"));
        assertEquals("HMAC-SHA1", fields.get("oauth_signature_method"));

        String signature = fields.remove("oauth_signature");
        List<String> all = new ArrayList<String>(query);
        for (Map.Entry<String, String> e : fields.entrySet()) {
            all.add(e.getKey() + "=" + e.getValue());
        }
        assertEquals(signature, OAuthSigner.sign("GET", "http://127.0.0.1:8080/os/v1/rest/invite/@me/@self/@app",
                all, "SECRET~1&"));
    }
}
