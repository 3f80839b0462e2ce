/*
 * Serializable error body: an overall status, code and message, plus an errors array of per-field
 * code and message entries.
 */
package com.jallerio.neuriohome.neuriowrapper.model;

import java.io.Serializable;

public class ApiError implements Serializable {
    public Error errors[];
    public int status;
    public String code;
    public String message;

    public static class Error implements Serializable {
        public String field;
        public String code;
        public String message;
    }
}
