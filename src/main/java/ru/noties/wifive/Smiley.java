/*
 * Holds a fixed pair, set at construction: a smiley's text code and the resource id of its
 * drawable.
 */
package ru.noties.wifive;

/**
 * A smiley's text code and the drawable that shows it.
 */
public class Smiley {

    private final String name;
    private final int resId;

    public Smiley(String name, int resId) {
        this.name = name;
        this.resId = resId;
    }

    public String getName() {
        return name;
    }

    public int getResId() {
        return resId;
    }

}
