/*
 * Holds one menu entry (a tag) with its numeric id, its name and its display fields: type,
 * environment, background and text colour, and page URL.
 */
package com.maven.noticias.model;

/** A menu item (tag) of the news service. */
public class DrawerItem {
    private int id;
    /**
     * Only name lacks a default, so it is null after the no-argument constructor until setName
     * runs; the other strings start as empty text.
     */
    private String name, type = "", environment = "", bgcolor = "", color = "", pageUrl = "";

    public DrawerItem() {
    }

    /**
     * Sets only id and name; the type, environment, colour and URL fields keep their empty
     * defaults.
     */
    public DrawerItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getEnvironment() { return environment; }
    public void setEnvironment(String environment) { this.environment = environment; }
    public String getBgcolor() { return bgcolor; }
    public void setBgcolor(String bgcolor) { this.bgcolor = bgcolor; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public String getPageUrl() { return pageUrl; }
    public void setPageUrl(String pageUrl) { this.pageUrl = pageUrl; }
}
