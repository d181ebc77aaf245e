/*
 * Handles a translation result delivered to the speech-recognition listener. It always adds
 * exactly one plain-text chat message, using the result or a fixed fallback sentence, refreshes
 * the adapter and then picks a random logo animation.
 */
package app.fanyi.listeners;

import app.media.AudioConstants;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.brineria.czyydct.columns.fanyi;

import java.util.Objects;
import java.util.Random;

/**
 * Adds a received translation to the chat list, or a fallback message when it is empty,
 * and shows a randomly chosen animation.
 */
public final class TranslateResultListener implements OnSuccessListener {
    public final fanyi.AsrListener owner;

    @Override
    public final void onSuccess(Object obj) {
        fanyi.AsrListener logging = this.owner;
        String str = (String) obj;
        Objects.requireNonNull(logging);
        // A null-safe check is not needed here because the cast result is trimmed directly;
        // whitespace-only results such as " " count as empty and are replaced by the fallback
        // sentence.
        if (str.trim().length() <= 0) {
            str = "没理解你说的意思。";
        }
        fanyi.ChatMessage text = new fanyi.ChatMessage();
        text.kind = 1;
        fanyi.ChatMessage chat = text;
        chat.mode = 0;
        chat.text = str;
        logging.outer.messages.add(text);
        logging.outer.chatAdapter.notifyDataSetChanged();
        // Same random choice as ShowTranslationRunnable: an index from 0 to length-1 into
        // iconIdsA.
        int randomInt = new Random().nextInt(AudioConstants.iconIdsA.length);
        logging.outer.logoView.setMovieResource(AudioConstants.iconIdsA[randomInt]);
    }

    public TranslateResultListener(fanyi.AsrListener owner) {
        this.owner = owner;
    }
};
