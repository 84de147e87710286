/*
 * Holds one publication of the catalogue: its code, name and cover, plus the service URLs and two
 * flags that PublishsXmlParser copies from the publicacao element. Every string starts empty, so a
 * URL the XML omits reads as "" and never as null. The parser does not set dbId, which stays 0
 * until a setter is called.
 */
package com.maven.mavenflip.model;

/** A publication of the kiosk (a publicacao element of the catalogue). */
public class Publish {
	private long dbId;
	/**
	 * Each URL holds the attribute text exactly as given; nothing here checks it or completes it.
	 */
	private String cd = "", name = "", cover = "", installUrl = "", postItUrl = "", pushUrl = "", registerUrl = "",
			cadastroUrl = "", permissionUrl = "", forgetUrl = "", urlForgetUsername = "", contactUrl = "", lojaProdutoUrl = "";
	/**
	 * Both flags default to false and are set true only when the attribute is the text true in any
	 * letter case, so a missing, "1" or "yes" value reads as false.
	 */
	private boolean allowRegister, allowForget;

	public long getDbId() { return dbId; }
	public void setDbId(long dbId) { this.dbId = dbId; }
	public String getCd() { return cd; }
	public void setCd(String cd) { this.cd = cd; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getCover() { return cover; }
	public void setCover(String cover) { this.cover = cover; }
	public String getInstallUrl() { return installUrl; }
	public void setInstallUrl(String installUrl) { this.installUrl = installUrl; }
	public String getPostItUrl() { return postItUrl; }
	public void setPostItUrl(String postItUrl) { this.postItUrl = postItUrl; }
	public String getPushUrl() { return pushUrl; }
	public void setPushUrl(String pushUrl) { this.pushUrl = pushUrl; }
	public String getRegisterUrl() { return registerUrl; }
	public void setRegisterUrl(String registerUrl) { this.registerUrl = registerUrl; }
	public String getCadastroUrl() { return cadastroUrl; }
	public void setCadastroUrl(String cadastroUrl) { this.cadastroUrl = cadastroUrl; }
	public String getPermissionUrl() { return permissionUrl; }
	public void setPermissionUrl(String permissionUrl) { this.permissionUrl = permissionUrl; }
	public String getForgetUrl() { return forgetUrl; }
	public void setForgetUrl(String forgetUrl) { this.forgetUrl = forgetUrl; }
	public String getUrlForgetUsername() { return urlForgetUsername; }
	public void setUrlForgetUsername(String urlForgetUsername) { this.urlForgetUsername = urlForgetUsername; }
	/**
	 * The boolean getters use the get prefix, not is, so a caller must use getAllowRegister and
	 * getAllowForget.
	 */
	public boolean getAllowRegister() { return allowRegister; }
	public void setAllowRegister(boolean allowRegister) { this.allowRegister = allowRegister; }
	public boolean getAllowForget() { return allowForget; }
	public void setAllowForget(boolean allowForget) { this.allowForget = allowForget; }
	public String getContactUrl() { return contactUrl; }
	public void setContactUrl(String contactUrl) { this.contactUrl = contactUrl; }
	public String getLojaProdutoUrl() { return lojaProdutoUrl; }
	public void setLojaProdutoUrl(String lojaProdutoUrl) { this.lojaProdutoUrl = lojaProdutoUrl; }
}
