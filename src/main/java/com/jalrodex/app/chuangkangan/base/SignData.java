/*
 * Gson fills result from the server's JSON by field name, and there are no setters. code stays a
 * string, which is why SignInActivity compares it with "200".
 */
package com.jalrodex.app.chuangkangan.base;

/**
 * A reply of the app's server: {"id":...,"result":{"code":...,"msg":...}}.
 */
public class SignData {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String code;
        private String msg;

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }
}
