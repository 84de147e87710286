/*
 * Holds one named setting whose name is fixed once constructed while its value can be replaced;
 * toString renders it as name=value.
 */
package com.maven.noticias.model;

/** A name/value setting of the news service (e.g. TipoAcesso). */
public class Labels {
    private String name, value;

    public Labels() {
    }

    public Labels(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    @Override
    public String toString() {
        // With the empty constructor both fields stay null, so this gives "null=null".
        return name + "=" + value;
    }
}
