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
    public final com.brineria.czyydct.columns.AsrListener owner;

    @Override
    public final void onSuccess(Object obj) {
        com.brineria.czyydct.columns.AsrListener logging = this.owner;
        String str = (String) obj;
        Objects.requireNonNull(logging);
        if (str.trim().length() <= 0) {
            str = "没理解你说的意思。";
        }
        com.brineria.czyydct.columns.ChatMessage text = new com.brineria.czyydct.columns.ChatMessage(null);
        text.kind = 1;
        com.brineria.czyydct.columns.ChatMessage chat = text;
        chat.mode = 0;
        chat.text = str;
        logging.outer.messages.add(text);
        logging.outer.chatAdapter.notifyDataSetChanged();
        int randomInt = new Random().nextInt(AudioConstants.iconIdsA.length);
        logging.outer.logoView.setMovieResource(AudioConstants.iconIdsA[randomInt]);
    }

    public TranslateResultListener(com.brineria.czyydct.columns.AsrListener owner) {
        this.owner = owner;
    }
};
