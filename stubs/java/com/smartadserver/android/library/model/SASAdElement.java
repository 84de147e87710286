// Local stand-in for the SmartAdServer SDK (SASAdElement): an empty ad that only records the placement it
// was requested for.
package com.smartadserver.android.library.model;

public class SASAdElement {
    private final int siteId, formatId;
    private final String pageId, target;

    public SASAdElement(int siteId, String pageId, int formatId, String target) {
        this.siteId = siteId;
        this.pageId = pageId;
        this.formatId = formatId;
        this.target = target;
    }

    public int getSiteId() { return siteId; }
    public String getPageId() { return pageId; }
    public int getFormatId() { return formatId; }
    public String getTarget() { return target; }
}
