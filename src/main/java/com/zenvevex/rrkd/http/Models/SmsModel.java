/*
 * Gson target for a reply that carries only a status and a message.
 */
package com.zenvevex.rrkd.http.Models;

public class SmsModel {
    private String status;
    private String msg;

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
