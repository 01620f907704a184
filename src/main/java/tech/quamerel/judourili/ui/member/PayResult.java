/*
 * Wraps the map a payment call returns and keeps only its resultStatus entry for callers to
 * compare.
 */
package tech.quamerel.judourili.ui.member;

import java.util.Map;

/**
 * Result of an Alipay PayTask.payV2 call. "9000" in resultStatus means the payment went through.
 */
public class PayResult {
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        // A null map leaves resultStatus null, and so does a map without that key.
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
