/*
 * Holds a JSON footer description and, once parse() succeeds, the footer elements and visible URL
 * patterns read from it; both getters return null until parse() has filled them.
 */
package com.norratro.sns;

import com.norratro.utils.android.RuntimeLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FooterConfig {

    private String json = "";
    private ArrayList<FooterElement> elements;
    private ArrayList<String> visibleUrlPatterns;

    public FooterConfig(String json) {
        this.json = json;
    }

    public ArrayList<FooterElement> getElements() {
        return this.elements;
    }

    public ArrayList<String> getVisibleUrlPatterns() {
        return this.visibleUrlPatterns;
    }

    /**
     * Returns true only when footer_elements has at least one entry and every entry, plus
     * visible_url_patterns, was read without error; an empty footer_elements array returns false
     * and leaves both lists null.
     */
    public boolean parse() {
        boolean ret = false;
        try {
            JSONObject config = new JSONObject(json);
            JSONArray footerEles = config.getJSONArray("footer_elements");
            if (footerEles.length() > 0) {
                elements = new ArrayList<FooterElement>();
                for (int i=0; i<footerEles.length(); i++) {
                    JSONObject eles = footerEles.getJSONObject(i);
                    String position = eles.getString("position");
                    int index = eles.getInt("index");
                    String url = eles.getString("url");

                    FooterElement fele = new FooterElement(position, index, url);
                    elements.add(fele);
                }
                // Read only after elements is assigned, so a missing key makes parse() return
                // false while getElements() already holds the new list; an empty array leaves the
                // pattern list null but still returns true.
                JSONArray visibleUrlPatterns_ = config.getJSONArray("visible_url_patterns");
                if (visibleUrlPatterns_.length() > 0) {
                    visibleUrlPatterns = new ArrayList<String>();
                    for (int i=0; i<visibleUrlPatterns_.length(); i++) {
                        String pattern = visibleUrlPatterns_.getString(i);
                        visibleUrlPatterns.add(pattern);
                    }
                }
                ret = true;
            }
        } catch (JSONException e) {
            RuntimeLog.e("JSONException");
        } catch (Exception e) {
            RuntimeLog.e("Exception");
        }
        return ret;
    }
}
