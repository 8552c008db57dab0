/*
 * Holds one product row in memory. Title, best-before date, creation time and quantity are fixed
 * at construction. Production date, measure, group, the viewed and removed flags, removal time and
 * photo can be set afterwards. The id stays -1 until setId stores the row's id. ImportTask sets
 * the group id on each product just before it inserts it.
 */
package com.rv150.bestbefore.Models;

import java.util.Calendar;

/**
 * A product with its best-before date, stored in the "product" table. A group id of -1 means no
 * group.
 */
public class Product {
    private long id = -1;
    private final String title;
    /**
     * Calendar is mutable, and getDate returns this same object, so a caller that changes it
     * changes this product.
     */
    private final Calendar date;
    private final Calendar createdAt;
    private Calendar produced;
    private final int quantity;
    private int measure;
    private long groupId;
    /**
     * An int rather than a boolean, like removed below; the matching product columns are INTEGER
     * NOT NULL DEFAULT 0.
     */
    private int viewed;
    private int removed;
    private long removedAt;
    private long photo;

    public Product(String title, Calendar date, Calendar createdAt, int quantity, long groupId) {
        this.title = title;
        this.date = date;
        this.createdAt = createdAt;
        // Production date starts as the very same Calendar object as createdAt. Changing one in
        // place changes the other until setProduced replaces it.
        this.produced = createdAt;
        this.quantity = quantity;
        this.groupId = groupId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public Calendar getDate() {
        return date;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public Calendar getProduced() {
        return produced;
    }

    public void setProduced(Calendar produced) {
        this.produced = produced;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getMeasure() {
        return measure;
    }

    public void setMeasure(int measure) {
        this.measure = measure;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getViewed() {
        return viewed;
    }

    public void setViewed(int viewed) {
        this.viewed = viewed;
    }

    public int getRemoved() {
        return removed;
    }

    public void setRemoved(int removed) {
        this.removed = removed;
    }

    public long getRemovedAt() {
        return removedAt;
    }

    public void setRemovedAt(long removedAt) {
        this.removedAt = removedAt;
    }

    public long getPhoto() {
        return photo;
    }

    public void setPhoto(long photo) {
        this.photo = photo;
    }
}
