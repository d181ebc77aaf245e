/*
 * Click listener for a game entry: it sets isstsg on the shared current book to 0, then navigates
 * to the id_gameunit destination.
 */
package app.games.home;

import android.view.View;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.games.gameHome;

/**
 * 游戏入口点击：将 isstsg 置 0 并跳转到 id_gameunit。
 */
public class GameEntryClickListener implements View.OnClickListener {
    public final gameHome home;

    public GameEntryClickListener(gameHome home) { this.home = home; }

    @Override
    public void onClick(View v) {
        MainApp.currentBook.isstsg = 0;
        // Navigation happens after the reset and passes no arguments or options.
        home.activity.navigator.navigate(R.id.id_gameunit, null, null);
    }
}
