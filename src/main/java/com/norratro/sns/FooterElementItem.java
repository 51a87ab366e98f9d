/*
 * Wraps one FooterElement as a footer button, delegating index and URL lookups to it.
 */
package com.norratro.sns;

public class FooterElementItem extends FooterButtonBase {

    private final FooterElement element;

    public FooterElementItem(FooterElement element) {
        this.element = element;
    }

    public int getIndex() {
        return this.element.getIndex();
    }

    public String getUrl() {
        return this.element.getUrl();
    }
}
