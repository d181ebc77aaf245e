/*
 * Records a click on the advert by setting the parent's clicked flag and nothing else, so the
 * parent has to check the flag.
 */
package app.splash;

import android.view.View;

import com.brineria.czyydct.Advert;

public final class AdvertClickListener implements View.OnClickListener {
    public final Advert parent;

    public AdvertClickListener(Advert parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(View v) {
        parent.clicked = true;
    }
}
