/*
 * Click handler that navigates the activity held by the given gameHome to the id_gamelinkunit
 * destination, keeping no other state.
 */
package app.dialog.game;

import android.view.View;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.games.gameHome;

public class GameLinkClickListener implements View.OnClickListener{

    public final gameHome home;

    public GameLinkClickListener(gameHome g)
    {
        home = g;
    }

    @Override
    public void onClick(View view) {
        home.activity.navController.navigate(R.id.id_gamelinkunit);
    }
}
