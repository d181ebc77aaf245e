package app.core.base.pay;

import android.text.TextUtils;

import java.util.Map;

// 支付宝授权结果：resultStatus、result，及result中的result_code
public class AuthResult {
    public String resultStatus;
    public String result;
    public String resultCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) return;
        for (String key : rawResult.keySet()) {
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = rawResult.get(key);
            } else if (TextUtils.equals(key, "result")) {
                result = rawResult.get(key);
            }
        }
        if (result == null) return;
        for (String value : result.split("&")) {
            if (value.startsWith("result_code=")) {
                resultCode = value.substring("result_code=".length());
                if (removeBrackets) resultCode = resultCode.replace("\"", "");
            }
        }
    }
}
