/*
 * Plain holder of a title, a description and an Integer picUrl, set and read only through its
 * accessors. It has no Gson keys, and every field stays null until it is set.
 */
package models;

import java.io.Serializable;

public class Intro implements Serializable {

    private String title;

    private String description;

    private Integer picUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(Integer picUrl) {
        this.picUrl = picUrl;
    }
}
