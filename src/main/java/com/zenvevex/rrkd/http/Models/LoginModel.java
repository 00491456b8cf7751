/*
 * Gson target for a login-style reply holding a status, a message and a nested vid; keys absent
 * from the JSON leave their fields null, data included.
 */
package com.zenvevex.rrkd.http.Models;

public class LoginModel {
    private String status;
    private String msg;
    private Data data;

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String vid;

        public String getVid() {
            return vid;
        }
    }
}
