/*
 * Sends an audio file for scoring and reports the outcome through one ScoreCallback. The
 * constructor builds the headers, creates a JsonRequestTask of type 21, records its tag as
 * requestId and starts it on a shared thread pool right away. The task then calls back into this
 * object. onResult checks the JSON array reply step by step and turns each failure into its own
 * error code.
 */
package app.media;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class AudioScoreUploader implements JsonRequestTask.HttpCallback {

    public final ScoreCallback listener;
    /**
     * Reused in onResult: a reply whose fourth element differs from this tag is dropped without
     * any callback.
     */
    public final String requestId;

    public interface ScoreCallback {
        /**
         * errorCode 0 means success. The codes -1 to -5 and 101 mean failure and come with an
         * empty score, rank 0 and a message in comment.
         */
        void onScore(int errorCode, String score, int rank, String comment);
    }

    public AudioScoreUploader(String audioPath, String scoreParams, String extraParam, int unitId, String format, ScoreCallback listener) {
        this.listener = listener;

        HashMap<String, String> headers = new HashMap<>();
        headers.put("unitid", String.valueOf(unitId));
        headers.put("format", format);

        JsonRequestTask task = new JsonRequestTask("https://api.example/v3/Ufiles/audioscore", 21, headers, this);
        // Captured before the task runs, so a reply that arrives fast can still be matched.
        this.requestId = task.requestTag;
        task.params = new JsonRequestTask.RequestParams("AudioScore", scoreParams, audioPath, extraParam);
        task.executeOnExecutor(ContentFragment.cachedThreadPool, new String[0]);
    }

    @Override
    public void onError(String err) {
        if (listener != null) {
            // A transport failure gets its own code, 101, apart from the negative codes used for
            // bad replies.
            listener.onScore(101, "", 0, "101：网络连接中断。");
        }
    }

    @Override
    public void onStart(String id) {
    }

    @Override
    public void onProgress(String id, int current, int total) {
    }

    @Override
    public void onResult(JsonRequestTask task, JsonRequestTask.HttpResult result) {
        if (TextUtils.isEmpty(result.body)) {
            if (listener != null) {
                listener.onScore(-1, "", 0, "-1：打分出现错误。");
            }
            return;
        }

        JSONArray json;
        try {
            // If the body is not a JSON array, for example a JSON object, it throws here and maps
            // to -2.
            json = new JSONArray(result.body);
        } catch (JSONException e) {
            if (listener != null) {
                listener.onScore(-2, "", 0, "-2：打分出现错误。");
            }
            return;
        }

        // Response layout: [status, message, type, requestId, [score, comment, rank]]
        int status = json.optInt(0, -1);
        // The optional getters never throw: a missing or mistyped element yields the given
        // default, so a missing status becomes -1 and fails the check.
        String resultText = json.optString(1, "");
        if (status != 0) {
            if (listener != null) {
                listener.onScore(-3, "", 0, "-3：打分出现错误。");
            }
            return;
        }

        int respType = json.optInt(2, 0);
        String typeId = json.optString(3, "");
        // Writes into the shared result object, filling an empty message with the server text.
        if (result.message.equals("")) {
            result.message = resultText;
        }

        // A wrong type or a mismatched id returns without calling the listener.
        if (respType != 21) {
            return;
        }
        if (!typeId.equals(this.requestId)) {
            return;
        }

        JSONArray scoreArray = json.optJSONArray(4);
        if (scoreArray == null) {
            if (listener != null) {
                listener.onScore(-4, "", 0, "-4：打分出现错误。");
            }
            return;
        }

        // For a body [0,"ok",21,tag,["85.5","good",2]], the listener gets (0,"85.5",2,"good").
        String score = scoreArray.optString(0, "-1.0");
        String comments = scoreArray.optString(1, "加油哦～");
        int rank = scoreArray.optInt(2, 0);

        // A plain string compare. A missing element gives the "-1.0" default and yields -5, but
        // "-1" would not match.
        if (score.equals("-1.0")) {
            if (listener != null) {
                listener.onScore(-5, "", 0, "-5：打分失败，请重试。");
            }
            return;
        }

        if (listener != null) {
            listener.onScore(0, score, rank, comments);
        }
    }
}
