/*
 * Holds one edition as IssuesXmlParser reads it from the catalogue XML, plus three fields that
 * parser does not fill: dbId, publishDbId and buy. Every string field starts as an empty string,
 * so a missing attribute reads as "" and callers can test isEmpty without a null check.
 */
package com.maven.mavenflip.model;

/** An edition of a publication. buy: 0 = not owned, 1 = bought through Play, 2 = granted by the permission check. */
public class Issue {
	private long dbId, publishDbId;
	/**
	 * price and date keep the raw attribute text; nothing here parses them as a number or a date.
	 */
	private String cd = "", ed = "", title = "", date = "", cover = "", price = "", sku = "", adMagSmart = "";
	/**
	 * free is true only when the gratis attribute reads true in any letter case.
	 */
	private boolean free;
	private int buy;

	public long getDbId() { return dbId; }
	public void setDbId(long dbId) { this.dbId = dbId; }
	public long getPublishDbId() { return publishDbId; }
	public void setPublishDbId(long publishDbId) { this.publishDbId = publishDbId; }
	public String getCd() { return cd; }
	public void setCd(String cd) { this.cd = cd; }
	public String getEd() { return ed; }
	public void setEd(String ed) { this.ed = ed; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getCover() { return cover; }
	public void setCover(String cover) { this.cover = cover; }
	public String getPrice() { return price; }
	public void setPrice(String price) { this.price = price; }
	public String getSku() { return sku; }
	public void setSku(String sku) { this.sku = sku; }
	public boolean isFree() { return free; }
	public void setFree(boolean free) { this.free = free; }
	public String getAdMagSmart() { return adMagSmart; }
	public void setAdMagSmart(String adMagSmart) { this.adMagSmart = adMagSmart; }
	public int getBuy() { return buy; }
	public void setBuy(int buy) { this.buy = buy; }
}
