package app.media;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

// 微软翻译文本：direction 1 为英译中，0 为中译英；创建后即开始请求
public class BookTranslationTask extends HttpRequestTask {

    public BookTranslationTask(String translatorKey, String translatorRegion, int direction, String text,
                               HttpRequestListener listener) {
        super(direction == 1
                        ? "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0&from=en&to=zh-Hans"
                        : "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0&from=zh-Hans&to=en",
                4, headers(translatorKey, translatorRegion), body(text), listener);
        executeOnExecutor(ContentFragment.cachedThreadPool);
    }

    private static HashMap<String, String> headers(String translatorKey, String translatorRegion) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Ocp-Apim-Subscription-Key", translatorKey);
        headers.put("Ocp-Apim-Subscription-Region", translatorRegion);
        return headers;
    }

    private static String body(String text) {
        JSONArray json = new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            obj.put("Text", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        json.put(obj);
        return json.toString();
    }
}
