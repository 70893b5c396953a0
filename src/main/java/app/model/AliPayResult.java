/*
 * Keeps only the "result" entry of a raw payment result map; a null map leaves result null.
 */
package app.model;

import java.util.Map;

/**
 * 支付宝支付结果
 */
public class AliPayResult {
    private String result;

    public AliPayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            result = rawResult.get("result");
        }
    }

    public String getResult() {
        return result;
    }
}
