package com.maven.mavenflip.model;

/** A banner of the kiosk; type is "Zip" or "Imagem", place is where it is shown ("App"). */
public class Banner {
	private long dbId;
	private String id = "", type = "", src = "", link = "", place = "";

	public long getDbId() { return dbId; }
	public void setDbId(long dbId) { this.dbId = dbId; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getSrc() { return src; }
	public void setSrc(String src) { this.src = src; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	public String getPlace() { return place; }
	public void setPlace(String place) { this.place = place; }
}
