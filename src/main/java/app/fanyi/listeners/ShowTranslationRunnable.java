/*
 * Runnable built by the TTS listener for one chat message. It plays that message's audio,
 * refreshes the chat list and swaps the logo view to a random animation.
 */
package app.fanyi.listeners;

import app.media.AudioConstants;

import com.brineria.czyydct.columns.fanyi;

import java.util.Random;

/**
 * Plays the given chat message, refreshes the chat list and shows a randomly chosen animation.
 */
public final class ShowTranslationRunnable implements Runnable {
    public final fanyi.TtsListener owner;
    public final fanyi.ChatMessage item;

    @Override
    public final void run() {
        fanyi.TtsListener ttsListener = this.owner;
        fanyi.ChatMessage item = this.item;
        int intValue = fanyi.DEFAULT_INDEX;
        ttsListener.outer.playMessageAudio(item);
        ttsListener.outer.chatAdapter.notifyDataSetChanged();
        // nextInt(length) yields 0 to length-1; with four ids it picks 0, 1, 2 or 3. An empty
        // iconIdsA array would make nextInt throw IllegalArgumentException.
        int randomInt = new Random().nextInt(AudioConstants.iconIdsA.length);
        ttsListener.outer.logoView.setMovieResource(AudioConstants.iconIdsA[randomInt]);
    }

    public ShowTranslationRunnable(fanyi.TtsListener owner, fanyi.ChatMessage item) {
        this.owner = owner;
        this.item = item;
    }
};
