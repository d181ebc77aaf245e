/*
 * Runs one dismiss action chosen by an integer code fixed at construction, casting the stored
 * target to the holder type that code expects. Several codes stop and release media players,
 * resources and timers kept by the target, then null those references. Others update selection
 * state in a list and refresh its adapter, navigate to a dictation screen, start a helper or reset
 * app state, or stop an auth session and report its result. The code and the target must agree: a
 * mismatched pair throws ClassCastException when the dialog is dismissed.
 */
package com.brineria.czyydct.columns.abdc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.brineria.czyydct.R;
import com.brineria.czyydct.SplashActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.diandu.DianduSectionTask;
import com.brineria.czyydct.columns.tingxie.DictationUnit;
import com.brineria.czyydct.userdata.BookInfo$UnitInfo;
import com.brineria.czyydct.utilitis.ActionTaskHolder;

import java.util.Locale;

public final
class DismissListener implements DialogInterface.OnDismissListener {

    /**
     * Picks the branch in onDismiss: 0 to 8 each have their own case, and any other value,
     * negative ones included, falls through to the auth teardown in default.
     */
    public final int actionType;
    /**
     * Holder whose runtime type must match actionType, for example an AudioHolder for 0 or a
     * DianduSectionTask for 3. It is cast without a check on dismiss.
     */
    public final Object target;

    public DismissListener(int actionType, Object target) {
        this.actionType = actionType;
        this.target = target;
    }

    /**
     * Called once per dismiss of the dialog this listener is attached to. Each branch works only
     * on its target's fields, apart from the shared MainApp state touched by codes 6 and 8.
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (actionType) {
            case 0 : {
                AudioHolder audioDialogHolder = ((AudioHolder) target);
                // The flag is set before any release, so it is already true even if a later
                // release call throws.
                audioDialogHolder.dismissed = true;
                if (audioDialogHolder.mediaPlayer != null) {
                    // stop() is called only on a player that is still playing, while release()
                    // runs in every case. Nulling the reference afterwards makes a repeated
                    // dismiss skip the released player.
                    if (audioDialogHolder.mediaPlayer.isPlaying()) {
                        audioDialogHolder.mediaPlayer.stop();
                    }
                    audioDialogHolder.mediaPlayer.release();
                    audioDialogHolder.mediaPlayer = null;
                }
                if (audioDialogHolder.resource != null) {
                    audioDialogHolder.resource.release();
                    audioDialogHolder.resource = null;
                }
                if (audioDialogHolder.timer != null) {
                    audioDialogHolder.timer.cancel();
                    audioDialogHolder.timer = null;
                }
                break;
            }
            case 1 : {
                PlayerHolder playerDialogHolder = ((PlayerHolder)target);
                if(playerDialogHolder.mediaPlayer != null) {
                    if(playerDialogHolder.mediaPlayer.isPlaying()) {
                        playerDialogHolder.mediaPlayer.stop();
                    }
                    playerDialogHolder.mediaPlayer.release();
                    playerDialogHolder.mediaPlayer = null;
                }
                // The timer is cancelled, but unlike case 0 the reference is kept and dismissed is
                // not set.
                if(playerDialogHolder.timer != null) {
                    playerDialogHolder.timer.cancel();
                }
                break;
            }
            case 2 : {
                com.brineria.czyydct.columns.diandu.DianduDialogHolder dianduDialogHolder = ((com.brineria.czyydct.columns.diandu.DianduDialogHolder) target);
                // Runs only while the holder still points at a dialog with a window. Clearing
                // dialog first makes a second dismiss for the same holder skip this whole block.
                if(dianduDialogHolder.dialog != null && dianduDialogHolder.dialog.getWindow() != null) {
                    dianduDialogHolder.dialog = null;
                    if (dianduDialogHolder.mediaPlayer != null) {
                        if (dianduDialogHolder.mediaPlayer.isPlaying()) {
                            dianduDialogHolder.mediaPlayer.stop();
                        }
                        dianduDialogHolder.mediaPlayer.release();
                        dianduDialogHolder.mediaPlayer = null;
                    }
                    // The holder keeps two players, and both are stopped and released in the same
                    // way.
                    if (dianduDialogHolder.audioPlayer != null) {
                        if (dianduDialogHolder.audioPlayer.isPlaying()) {
                            dianduDialogHolder.audioPlayer.stop();
                        }
                        dianduDialogHolder.audioPlayer.release();
                        dianduDialogHolder.audioPlayer = null;
                    }
                    if (dianduDialogHolder.resource != null) {
                        dianduDialogHolder.resource.release();
                        dianduDialogHolder.resource = null;
                    }
                    if (dianduDialogHolder.timer != null) {
                        dianduDialogHolder.timer.cancel();
                        dianduDialogHolder.timer = null;
                    }
                    if (dianduDialogHolder.countdown != null) {
                        dianduDialogHolder.countdown.cancel();
                    }
                    double score = dianduDialogHolder.score;
                    final scoring.ScoreItemHolder scoreItemHolder = dianduDialogHolder.scoreHolder;
                    final com.brineria.czyydct.columns.diandu.DictationItem item = (com.brineria.czyydct.columns.diandu.DictationItem) scoreItemHolder.item;
                    // Maps the score to stars: above 80 gives 3, above 60 gives 2, above 30 gives
                    // 1, and 0 to 30 gives 0. For example, 75 gives 2 and exactly 30 gives 0. A
                    // negative score leaves starLevel unchanged.
                    if(score > 80) {
                        item.starLevel = 3;
                    }
                    else if(score > 60) {
                        item.starLevel = 2;
                    }
                    else if(score > 30) {
                        item.starLevel = 1;
                    }
                    else if(score >= 0) {
                        item.starLevel = 0;
                    }
                    // Only a non-negative score resets progress, marks the item with selectState 2
                    // and redraws the list. DelayedTask code 11 is posted to main.handler, so it
                    // runs after this callback returns.
                    if(score >= 0) {
                        item.progress = 0;
                        item.selectState = 2;
                        final com.brineria.czyydct.columns.diandu.DianduMain main = ((com.brineria.czyydct.columns.diandu.DianduAdapterHolder)scoreItemHolder.adapterHolder).main;
                        main.adapter.notifyDataSetChanged();
                        main.handler.post(new tasks.DelayedTask(11, scoreItemHolder));
                    }
                }
                break;
            }
            case 3: {
                DianduSectionTask task = (DianduSectionTask) target;
                com.brineria.czyydct.columns.diandu.DianduPageHolder dianduPageHolder = task.pageHolder;
                String filter = task.filter;
                final com.brineria.czyydct.columns.diandu.DianduMain main = dianduPageHolder.main;
                // Nothing happens when the filter equals the current one, so choosing it again
                // neither resets selections nor repeats the toast. main.selectedFilter must not be
                // null. A null filter never matches and is handled as empty below.
                if (!main.selectedFilter.equals(filter)) {
                    // An empty or null filter stores "" and clears selectState on every item.
                    if (TextUtils.isEmpty(filter)) {
                        main.selectedFilter = "";
                        if(main.sectionData.dialogdatalist != null) {
                            for (int i = 0; i < main.sectionData.dialogdatalist.size(); ++i) {
                                main.sectionData.dialogdatalist.get(i).selectState = 0;
                            }
                            main.adapter.notifyDataSetChanged();
                        }
                    } else if (filter.equals("All") || filter.equals("ALL")) {
                        // Both spellings of "All" select every item and post DelayedTask code 10
                        // after the redraw. The toast is shown even when the list is null.
                        main.selectedFilter = filter;
                        if(main.sectionData.dialogdatalist != null) {
                            for (int i = 0; i < main.sectionData.dialogdatalist.size(); ++i) {
                                main.sectionData.dialogdatalist.get(i).selectState = 1;
                            }
                            main.adapter.notifyDataSetChanged();
                            main.handler.post(new tasks.DelayedTask(10, dianduPageHolder));
                        }
                        Toast.makeText(main.context, "请您点击发言的右上角录音图标进行跟读。", Toast.LENGTH_LONG).show();
                    } else {
                        // Any other filter selects only the items whose label equals it.
                        // targetPostion ends at the last match, or at -1 when nothing matches. For
                        // example, labels [A, B, A] with filter A select items 0 and 2 and leave
                        // targetPostion at 2.
                        main.selectedFilter = filter;
                        if (main.sectionData.dialogdatalist != null) {
                            int targetPostion = -1;
                            for (int i = 0; i < main.sectionData.dialogdatalist.size(); ++i) {
                                com.brineria.czyydct.columns.diandu.DictationItem item = main.sectionData.dialogdatalist.get(i);
                                if (filter.equals(item.label)) {
                                    item.selectState = 1;
                                    targetPostion = i;
                                } else {
                                    item.selectState = 0;
                                }
                            }
                            main.adapter.notifyDataSetChanged();
                            // The task is posted with that index, code 3 and the page holder only
                            // when at least one item matched.
                            if (targetPostion >= 0) {
                                main.handler.post(new androidx.viewpager2.widget.u5481u8b89u98dfu7effu8e70u63c4u694e_2(targetPostion, 3, dianduPageHolder));
                            }
                        }
                        Toast.makeText(main.context, "请您点击“" + main.selectedFilter + "”发言的右上角录音图标跟读。", Toast.LENGTH_LONG).show();
                    }
                    Locale.getDefault();
                    // The prompt is rebuilt on every change of filter, with an empty suffix after
                    // the filter is cleared.
                    main.readPrompt.setText("我来读" + main.selectedFilter);
                }
                break;
            }
            case 4 : {
                com.brineria.czyydct.columns.ganhuo.GanhuoHolder ganhuoDialogHolder = (com.brineria.czyydct.columns.ganhuo.GanhuoHolder) target;
                // Cancels the timer first, then notifies the callback, if one is set, that the
                // dialog was dismissed.
                if (ganhuoDialogHolder.timer != null) {
                    ganhuoDialogHolder.timer.cancel();
                }
                if(ganhuoDialogHolder.callback != null) {
                    ganhuoDialogHolder.callback.onDismissed();
                }
                break;
            }
            case 5: {
                com.brineria.czyydct.columns.textbook.TextbookPlayerHolder textbookDialogHolder = (com.brineria.czyydct.columns.textbook.TextbookPlayerHolder) target;
                // Only the media player is released here. No timer or resource is handled for this
                // holder.
                if(textbookDialogHolder.mediaPlayer != null) {
                    if(textbookDialogHolder.mediaPlayer.isPlaying()) {
                        textbookDialogHolder.mediaPlayer.stop();
                    }
                    textbookDialogHolder.mediaPlayer.release();
                    textbookDialogHolder.mediaPlayer = null;
                }
                break;
            }
            case 6: {
                final com.brineria.czyydct.columns.tingxie.DictationDialogHolder tingxieDialogHolder = (com.brineria.czyydct.columns.tingxie.DictationDialogHolder) target;
                // Uses the same guard as case 2: clearing dialog makes a repeated dismiss do
                // nothing.
                if (tingxieDialogHolder.dialog != null && tingxieDialogHolder.dialog.getWindow() != null) {
                    tingxieDialogHolder.dialog = null;
                    final com.brineria.czyydct.columns.tingxie.DictationUnitHolder dtUnitHolder = tingxieDialogHolder.unitHolder;
                    final int typeWord = tingxieDialogHolder.type, wordType = tingxieDialogHolder.wordType;
                    // 1/2: text dictation on paper/online, 3/4: word dictation on paper/online
                    if (typeWord != 0) {
                        // For any non-zero type, the unit info and section name are written to the
                        // shared MainApp.state before navigating. Type 0 skips all of this.
                        appdata.AppState appState = MainApp.state;
                        final BookInfo$UnitInfo unitInfo = (BookInfo$UnitInfo) dtUnitHolder.info;
                        appState.unitInfo = unitInfo;
                        appState.bookName = dtUnitHolder.section;
                        final tasks.UnitHolder unitHolder = (tasks.UnitHolder) dtUnitHolder.holder;
                        final DictationUnit unit = (DictationUnit) unitHolder.unit;
                        if (typeWord == 1) {
                            unit.host.navController.navigate(R.id.id_dttextpaper);
                        } else if (typeWord == 2) {
                            unit.host.navController.navigate(R.id.id_dttextonline);
                        } else if (typeWord == 3) {
                            // Only the word screens (types 3 and 4) copy wordType into the unit
                            // info. A type above 4 still updates MainApp.state but navigates
                            // nowhere.
                            unitInfo.m_wordtype = wordType;
                            unit.host.navController.navigate(R.id.id_dtwordpaper);
                        } else if (typeWord == 4) {
                            unitInfo.m_wordtype = wordType;
                            unit.host.navController.navigate(R.id.id_dtwordonline);
                        }
                    }
                }
                break;
            }
            case 7 : {
                Object obj = ((tasks.TaskHolder)target).value;
                Dialog savedDialog = (Dialog)dialog;
                break;
            }
            case 8: {
                ActionTaskHolder actionTask = (ActionTaskHolder) target;
                final actions.ActionHandler handler = actionTask.handler;
                // Code 1 starts the handler's helper. Any other code resets app-wide state through
                // MainApp.resetState().
                if(actionTask.code == 1) {
                    int flag = SplashActivity.launchFlag;
                    handler.helper.start();
                } else {
                    MainApp.resetState();
                }
                break;
            }
            default: {
                // Every actionType not matched above lands here, so target must be an AuthHolder
                // whenever the code is outside 0 to 8.
                final auth.AuthHolder authDialogHolder = (auth.AuthHolder)target;
                // Listeners are removed before the auth session is stopped and detached. After
                // that, the stored code and state are passed to the callback, if one is set.
                authDialogHolder.animator.removeAllListeners();
                final IDiffDevOAuth devOAuth = authDialogHolder.animator;
                devOAuth.stopAuth();
                devOAuth.detach();
                final auth.AuthCallbackHolder callbackHolder = authDialogHolder.callback;
                if(callbackHolder != null) {
                    callbackHolder.onResult(authDialogHolder.code, authDialogHolder.state);
                }
                break;
            }
        }
    }

}
