/*
 * Holds one news item as plain fields with getters and setters, including an optional Media
 * thumbnail. The natural order compares only timestamps, so sorting a list with Collections.sort
 * or a sorted collection puts larger timestamps first. toString returns only the title, which is
 * what list-style views print by default.
 */
package com.maven.noticias.model;

import java.io.Serializable;

/** A news item of the news service; read and favorite are local only. Sorted newest first. */
public class News implements Serializable, Comparable<News> {
    private long id;
    private String title, hook, summary, url, category;
    private int categoryId;
    private String color;
    private double importance;
    /**
     * The only sort key used by compareTo; id, importance and the local flags play no part in
     * ordering.
     */
    private long timestamp;
    /**
     * May hold null after a plain setter call or deserialization; the getter substitutes "N", so
     * the raw field is never handed out.
     */
    private String publicationDateLabel, permiteCompartilhar;
    private int commentsCount;
    private boolean bloqueioPaywall;
    private String videoCapa, caption;
    /**
     * Null until setThumb is called, so callers must check it before reading paths.
     */
    private Media thumb;
    /**
     * Both start false and are not serialized differently from other fields; they travel with the
     * object when it is serialized.
     */
    private boolean read, favorite;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getHook() { return hook; }
    public void setHook(String hook) { this.hook = hook; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public int getCategoryId() { return categoryId; }
    public void setCategoryId(int categoryId) { this.categoryId = categoryId; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public double getImportance() { return importance; }
    public void setImportance(double importance) { this.importance = importance; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getPublicationDateLabel() { return publicationDateLabel; }
    public void setPublicationDateLabel(String publicationDateLabel) { this.publicationDateLabel = publicationDateLabel; }
    /** "S" or "N"; never null, since callers compare it directly. */
    public String getPermiteCompartilhar() { return permiteCompartilhar != null ? permiteCompartilhar : "N"; }
    public void setPermiteCompartilhar(String permiteCompartilhar) { this.permiteCompartilhar = permiteCompartilhar; }
    public int getCommentsCount() { return commentsCount; }
    public void setCommentsCount(int commentsCount) { this.commentsCount = commentsCount; }
    public boolean isBloqueioPaywall() { return bloqueioPaywall; }
    public void setBloqueioPaywall(boolean bloqueioPaywall) { this.bloqueioPaywall = bloqueioPaywall; }
    public String getVideoCapa() { return videoCapa; }
    public void setVideoCapa(String videoCapa) { this.videoCapa = videoCapa; }
    public String getCaption() { return caption; }
    public void setCaption(String caption) { this.caption = caption; }
    public Media getThumb() { return thumb; }
    public void setThumb(Media thumb) { this.thumb = thumb; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    @Override
    public int compareTo(News other) {
        // Compares rather than subtracts, so timestamps far apart cannot overflow when narrowed to
        // int. Example: this.timestamp 200, other 100 gives -1 (this first); 100 vs 200 gives 1;
        // equal timestamps give 0 whatever the ids.
        return other.timestamp < timestamp ? -1 : (other.timestamp == timestamp ? 0 : 1);
    }

    @Override
    public String toString() {
        // Null when no title was ever set.
        return title;
    }
}
