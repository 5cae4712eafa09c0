/*
 * Describes one extra navigation-menu entry: a title, a value and an AdditionalContentType telling
 * how the value is read; nothing in this class assigns the fields.
 */
package com.zendavio.inversbookingapp.tools.configuration;

import java.io.Serializable;

public class AdditionalContent implements Serializable {

    private String value;
    private String title;
    private AdditionalContentType type;

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public AdditionalContentType getType() {
        return type;
    }
}
