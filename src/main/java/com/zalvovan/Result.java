/*
 * Immutable outcome passed to SDK listeners: success depends on the code alone, so the domain,
 * detail code and message only describe a failure. The shorter constructors fill in
 * ZALVOVAN_DOMAIN and a detail code of 0.
 */
package com.zalvovan;

/**
 * Outcome of an SDK call: a code of 0 is success, anything else an error with its domain,
 * detail code and message.
 */
public class Result {
    public static final String ZALVOVAN_DOMAIN = "ZALVOVAN_DOMAIN";

    private final String domain;
    private final int code;
    private final int detailCode;
    private final String message;

    public Result(String domain, int code, int detailCode, String message) {
        this.domain = domain;
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
    }

    /**
     * For example, Result(0, "Success") has domain ZALVOVAN_DOMAIN and detail code 0, and it is a
     * success.
     */
    public Result(int code, String message) {
        this(ZALVOVAN_DOMAIN, code, 0, message);
    }

    public Result(String domain, int code, String message) {
        this(domain, code, 0, message);
    }

    /**
     * A Result with code 0 is a success even when it also carries a message or a detail code.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public String getDomain() { return domain; }

    public int getCode() { return code; }

    public int getDetailCode() { return detailCode; }

    public String getMessage() { return message; }

    @Override
    public String toString() {
        return "Result{domain=" + domain + ", code=" + code + ", detailCode=" + detailCode + ", message=" + message + "}";
    }
}
