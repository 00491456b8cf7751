/*
 * Mutable holder of a type label, an integer code and a text, passed around as an event; the code
 * reads 0 and the strings read null until set.
 */
package com.zenvevex.rrkd.http.Models;

public class MyMessageEvent {
    private String type;
    private int code;
    private String string;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }
}
