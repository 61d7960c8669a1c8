/*
 * Holds one menu entry as four strings fixed at construction, so an entry never changes once
 * built; callers read its code and Chinese name through the getters.
 */
package com.fenletor.wear.model;

/**
 * One menu entry: an add-on or a soup base.
 */
public class Item {
    private final String code;
    private final String nameChi;
    private final String nameEng;
    private final String type;

    public Item(String code, String nameChi, String nameEng, String type) {
        this.code = code;
        this.nameChi = nameChi;
        this.nameEng = nameEng;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public String getNameChi() {
        return nameChi;
    }
}
