/*
 * Decides where to go after a link-game round ends, based on the result passed back from
 * GameFinishDialog. A false result plays the click sound and returns to the unit list. A true
 * result tries to advance by bumping a position on the activity and reopening id_gamelink. It
 * shows a PurchaseDialog instead when the next level is not open.
 */
package app.dialog.game;

import app.splash.PurchaseDialog;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.games.gameLink;
import com.brineria.czyydct.columns.games.gameLinkUnit;

public class GameLinkFinishListener implements GameFinishDialog.GameFinishListener {

    public final gameLink link;

    public GameLinkFinishListener(gameLink g)
    {
        link = g;
    }

    @Override
    public void onResult(boolean ok) {
        if (ok) {
            link.activity.playClickSound();
            // In the -100 case gameLinkList is not read. If lessonState has no valid selection and
            // is not disabled, only the purchase dialog appears and no navigation happens.
            // Otherwise scrollPosition2 is advanced.
            if (link.activity.scrollPosition == -100) {
                if (!MainApp.lessonState.hasValidSelection() && !MainApp.lessonState.disabled) {
                    PurchaseDialog purchaseDialog = new PurchaseDialog(link.activity);
                    purchaseDialog.show();
                    return;
                } else {
                    link.activity.scrollPosition2++;
                }
            } else {
                com.brineria.czyydct.columns.games.UnitItem unitItem =
                        link.activity.gameLinkList.get(link.activity.scrollPosition + 1);
                if (unitItem != null) {
                    if (unitItem.unlockState > 0) {
                        link.activity.scrollPosition++;
                    } else {
                        link.activity.navController.navigate(
                                R.id.id_gamelinkunit);

                        PurchaseDialog purchaseDialog = new PurchaseDialog(link.activity);
                        purchaseDialog.show();

                        return;
                    }
                } else {
                    link.activity.navController.navigate(
                            R.id.id_gamelinkunit);
                    return;
                }
            }
            link.activity.navController.navigate(
                    R.id.id_gamelink);
        } else {
            link.activity.playClickSound();
            link.activity.navController.navigate(
                    R.id.id_gamelinkunit);
        }
    }

}
