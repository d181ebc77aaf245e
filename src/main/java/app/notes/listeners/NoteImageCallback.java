package app.notes.listeners;

import android.graphics.Bitmap;

import app.media.ImageLoadTask;

import com.brineria.czyydct.columns.XBNotes.noteMain;

/**
 * Image callback for the note screen; loaded images are ignored.
 */
public class NoteImageCallback implements ImageLoadTask.ImageCallback {

    public NoteImageCallback(noteMain owner) {
        super();
    }

    @Override
    public void onImageLoaded(Bitmap b) {

    }
}
