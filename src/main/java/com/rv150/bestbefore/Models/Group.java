/*
 * Holds a group's fixed name and its database id, which stays -1 until setId gives it the stored
 * row's id.
 */
package com.rv150.bestbefore.Models;

/**
 * A named group of products, stored in the "groups" table.
 */
public class Group {
    private long id = -1;
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
}
