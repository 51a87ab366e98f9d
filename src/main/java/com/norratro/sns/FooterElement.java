package com.norratro.sns;

/**
 * footer.json のフッタ要素 (footer_elements の1件)。<br>
 *
 */
public class FooterElement {

    // "footer" または "menu"
    private final String position;
    // 1から始まる番号
    private final int index;
    private final String url;

    public FooterElement(String position, int index, String url) {
        this.position = position;
        this.index = index;
        this.url = url;
    }

    public String getType() {
        return this.position;
    }

    public int getId() {
        return this.index;
    }

    public int getIndex() {
        return this.index;
    }

    public String getUrl() {
        return this.url;
    }

    // ボタン名称はURL (footerHighlight で渡される URL と比較する)
    public String getName() {
        return this.url;
    }
}
