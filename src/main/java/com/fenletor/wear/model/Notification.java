package com.fenletor.wear.model;

/**
 * One request shown on the main screen: its table (name), content and time. Own means this
 * device has claimed it.
 */
public class Notification {
    private final String id;
    private final String content;
    private final String name;
    private final String time;
    private boolean own;

    public Notification(String id, String content, String name, String time) {
        this.id = id;
        this.content = content;
        this.name = name;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public boolean isOwn() {
        return own;
    }

    public void setOwn(boolean own) {
        this.own = own;
    }
}
