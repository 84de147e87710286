package com.maven.noticias.model;

/** A search suggestion. */
public class Prediction {
    private String title;

    public String getTitle() { return title; }
}
