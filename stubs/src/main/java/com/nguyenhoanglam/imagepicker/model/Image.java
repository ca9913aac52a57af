package com.nguyenhoanglam.imagepicker.model;

import java.io.Serializable;

/**
 * Stand-in for ImagePicker's Image, which no registry serves: one picked image and its file path.
 */
public class Image implements Serializable {

    private long id;
    private String name;
    private String path;
    private boolean selected;

    public Image(long id, String name, String path, boolean selected) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    /**
     * Only the path has accessors here; ImagePicker's Image exposes every field.
     */
    public void setPath(String path) {
        this.path = path;
    }
}
