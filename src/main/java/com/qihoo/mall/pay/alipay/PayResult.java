/*
 * Pulls the status out of a payment result string. parse() must run before getResultStatus(),
 * which stays null until then, and also stays null when no part matches.
 */
package com.qihoo.mall.pay.alipay;

/**
 * The result string of an Alipay payment, "resultStatus={..};memo={..};result={..}", whose
 * status parse() reads.
 */
public final class PayResult {
    private final String rawResult;
    private String resultStatus;

    public PayResult(String rawResult) {
        this.rawResult = rawResult;
    }

    public void parse() {
        if (rawResult == null) {
            return;
        }
        for (String part : rawResult.split(";")) {
            int start = part.indexOf("={");
            if (start < 0 || !part.endsWith("}")) {
                continue;
            }
            if (part.substring(0, start).equals("resultStatus")) {
                // For "resultStatus={42}", start is 12, so the value runs from index 14 up to the
                // closing brace: "42".
                resultStatus = part.substring(start + 2, part.length() - 1);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
