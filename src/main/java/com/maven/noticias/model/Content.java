/*
 * Carries one page of news as mapped by Gson: the JSON "content" array fills the news list, and
 * the paging fields keep their JSON names.
 */
package com.maven.noticias.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** One page of news items from the news service. */
public class Content {
    @SerializedName("content")
    private ArrayList<News> news = new ArrayList<News>();
    private long totalElements, totalPages;
    private boolean first, last;
    private int number;

    public ArrayList<News> getNews() { return news; }
    public long getTotalElements() { return totalElements; }
    public long getTotalPages() { return totalPages; }
    public boolean getFirst() { return first; }
    public boolean getLast() { return last; }
    public int getNumber() { return number; }
}
