/*
 * Routes item clicks from many list screens to a per-screen action, chosen by an integer kind
 * fixed at construction, with host cast to the screen type that kind expects. Most unit-list cases
 * follow one path: read the tapped entry, show LockDialog when its access value marks it locked,
 * otherwise call beforeNavigate on the host's activity, store the selection in MainApp.bookState
 * or static StudyState fields, and navigate by destination id. Other cases play audio through the
 * host's MediaPlayer, preferring a cached local file over a proxied remote URL, mark an exercise
 * answer, pick an account in a login dialog, or hand the position to the host's own selectItem.
 * Selections pass between screens through these static fields, which is why every navigation in
 * this listener writes them before calling navigate.
 */
package com.brineria.czyydct.columns.video;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.ErrorHandler;
import com.brineria.czyydct.columns.zalrenia.WordBook;
import com.brineria.czyydct.columns.games.gameUnit;
import com.brineria.czyydct.columns.letter.LetterInduction;
import com.brineria.czyydct.columns.letter.LetterUnit;
import com.brineria.czyydct.columns.letter.LetterWords;
import com.brineria.czyydct.columns.listening.listeningUnit;
import com.brineria.czyydct.columns.phonetic.PhoneticExercise;
import com.brineria.czyydct.columns.phonetic.PhoneticRead;
import com.brineria.czyydct.columns.phonetic.PhoneticSayfast;
import com.brineria.czyydct.columns.pindu.PDHome;
import com.brineria.czyydct.columns.pindu.PDMain;
import com.brineria.czyydct.columns.rhyme.rhymeHome;
import com.brineria.czyydct.columns.rhyme.rhymeList;
import com.brineria.czyydct.columns.rhyme.rhymeMain;
import com.brineria.czyydct.columns.spoken.spokenList;
import com.brineria.czyydct.columns.spoken.spokenUnit;
import com.brineria.czyydct.columns.textbook.PlayIconListener;
import com.brineria.czyydct.columns.word.WordList;
import com.brineria.czyydct.columns.word.WordUnit;
import com.brineria.czyydct.columns.quanovia.FilmPlayPortrait;
import com.brineria.czyydct.columns.quanovia.QuanoviaList;
import com.brineria.czyydct.columns.quanovia.QuanoviaUnit;
import com.brineria.czyydct.userdata.BookInfo;

import access.LockDialog;
import account.AccountDialog;
import account.AccountRecord;
import callbacks.CompletionHandler;
import listeners.PreparedListener;
import listeners.ReadCompletionListener;
import listeners.ReadErrorListener;
import model.BookState;
import model.ExerciseOption;
import model.GameUnitItem;
import model.MediaItem;
import model.PinduItem;
import model.ReadItem;
import model.SayfastItem;
import model.UnitEntry;
import prefs.PrefsHelper;
import state.StudyState;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/** Handles list item clicks; {@code kind} selects which screen {@code host} is. */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Fixed per instance and picks the switch branch; any value outside 0 to 21, negatives
     * included, falls to the game-unit default branch.
     */
    public final int kind;
    /**
     * Untyped on purpose so one listener class serves every screen; each branch casts it, so
     * pairing a kind with the wrong host type throws ClassCastException on the first click.
     */
    public final Object host;

    public ItemClickListener(int i, Object host) { this.kind = i; this.host = host; }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0:
                videoMain.selectItem((videoMain) host, position);
                break;
            case 1: {
                BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
                if (unitInfo != null) {
                    videoUnit v = (videoUnit) host;
                    // An entry counts as unlocked only when userType is positive, so zero and
                    // negative values both open the lock dialog and nothing is stored.
                    if (unitInfo.userType <= 0) {new LockDialog(v.activity).show();
                    } else {
                        // The unit is stored before the video count is checked, so when videocount
                        // is zero or less the state changes and beforeNavigate runs, but no
                        // navigation happens.
                        v.activity.beforeNavigate();MainApp.bookState.unit = unitInfo;
                        // More than one video opens the video list; exactly one skips the list,
                        // with StudyingIndex set to 0 so the player starts on that single video.
                        if (unitInfo.videocount > 1) {
                            v.activity.navController.navigate(R.id.id_videolist);
                        } else if (unitInfo.videocount == 1) {
                            unitInfo.StudyingIndex = 0;v.activity.navController.navigate(R.id.id_videomain);
                        }
                    }
                }
                break;
            }
            case 2: {
                WordList w = (WordList) host;
                // A non-null currentTask means the screen is still busy, so the click is ignored
                // until it clears; case 17 uses the same guard.
                if (w.currentTask == null) WordList.selectItem(w, position);
                break;
            }
            case 3: {
                BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
                if (unitInfo != null) {
                    WordUnit w = (WordUnit) host;
                    if (unitInfo.userType <= 0) {new LockDialog(w.activity).show();
                    } else {w.activity.beforeNavigate();BookState book = MainApp.bookState;book.unit = unitInfo;book.unitIndex = position;w.activity.navController.navigate(R.id.id_wordlist);
                    }
                }
                break;
            }
            case 4: {
                // No lock check here; the position is written into the current unit's
                // StudyingIndex, which assumes bookState.unit was set by an earlier unit screen.
                QuanoviaList w = (QuanoviaList) host;w.activity.beforeNavigate();MainApp.bookState.unit.StudyingIndex = position;
                // Cached media files are named selectedId, underscore, fileName inside filesDir,
                // so the same file name under another lesson is a different cache entry.
                MediaItem music = (MediaItem) w.items.get(position);String url = MainApp.filesDir+MainApp.lessonState.selectedId+"_"+music.fileName;
                // A missing or zero-length cache file falls back to a proxy URL built from the
                // remote url plus a filename parameter; if either is empty the local path is kept
                // as is.
                File file = new File(url);if (!file.exists() || file.length() <= 0){String sUrl = music.url, sName = music.fileName;
                    if (!TextUtils.isEmpty(sUrl) && !TextUtils.isEmpty(sName)) url = MainApp.getProxy().getProxyUrl(sUrl+"&filename=" + sName);
                }Intent intent = new Intent(w.activity, FilmPlayPortrait.class);
                intent.putExtra("title", music.title);intent.putExtra("url", url);w.startActivity(intent);
                // Records a message naming the studied title under a key suffixed with columnId,
                // so each column keeps only its latest studied item.
                SharedPreferences.Editor editor = PrefsHelper.edit(w.activity,"WSCZYYDCTFiles", 0);
                editor.putString("ItemStudied"+w.activity.columnId,"您学习了单词“"+music.title+"”");editor.apply();
                break;
            }
            case 5: {
                BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
                if (unitInfo != null) {
                    QuanoviaUnit w = (QuanoviaUnit) host;
                    if (unitInfo.userType <= 0) {new LockDialog(w.activity).show();
                    } else {w.activity.beforeNavigate();BookState book = MainApp.bookState;book.unit = unitInfo;book.unitIndex = position;w.activity.navController.navigate(R.id.id_wordvideolist);
                    }
                }
                break;
            }
            case 6: {
                MediaItem specLesson = (MediaItem) parent.getItemAtPosition(position);
                if (specLesson != null) {
                    int wordAccess = specLesson.accessLevel;
                    spokenList s = (spokenList) host;
                    // Access 0 and any value of 100 or more open the lesson; for example 50 or -1
                    // is locked, while 0 or 120 is not.
                    if (wordAccess < 100 && wordAccess != 0) {new LockDialog(s.activity).show();
                    } else {
                        s.activity.beforeNavigate();StudyState.spokenIndex = position;
                        // The host's whole item list is shared with the index, so the next screen
                        // can move through neighbouring lessons.
                        StudyState.spokenItems = s.items;s.activity.navController.navigate(R.id.id_spokenmain);
                    }
                }
                break;
            }
            case 7: {
                UnitEntry p = (UnitEntry) parent.getItemAtPosition(position);
                if (p != null) {
                    spokenUnit s = (spokenUnit) host;
                    if (p.userType <= 0) {new LockDialog(s.activity).show();
                    } else {
                        s.activity.beforeNavigate();
                        StudyState.spokenUnitId = p.id;s.activity.navController.navigate(R.id.id_spokenlist);
                    }
                }
                break;
            }
            case 8: {
                UnitEntry lesson = (UnitEntry) parent.getItemAtPosition(position);
                if (lesson != null) {
                    rhymeHome rhymeH = (rhymeHome) host;
                    if (lesson.userType <= 0) {new LockDialog(rhymeH.activity).show();
                    } else {
                        rhymeH.activity.beforeNavigate();
                        StudyState.rhymeUnitId = lesson.id;StudyState.rhymeUnitName = lesson.name;rhymeH.activity.navController.navigate(R.id.id_rhymelist);
                    }
                }
                break;
            }
            case 9: {
                HashMap lessonMap = (HashMap) parent.getItemAtPosition(position);
                if (lessonMap != null) {
                    // String.valueOf turns a missing key into the text null, which fails parsing,
                    // so userType stays 0 and the lesson shows as locked.
                    String s = String.valueOf(lessonMap.get("UserType"));
                    int userType = 0;
                    try {userType = Integer.parseInt(s);
                    } catch (NumberFormatException ignored) {}
                    rhymeList rhymeL = (rhymeList) host;
                    if (userType <= 0) {new LockDialog(rhymeL.activity).show();
                    } else {
                        rhymeL.activity.beforeNavigate();
                        // VideoName is cast straight to String, so a non-string value in the map
                        // would throw here.
                        StudyState.rhymeIndex = position;StudyState.rhymeVideoName = (String) lessonMap.get("VideoName");
                        StudyState.rhymeItems = rhymeL.items;rhymeL.activity.navController.navigate(R.id.id_rhymemain);
                    }
                }
                break;
            }
            case 10:
                rhymeMain.selectItem((rhymeMain) host, position);
                break;
            case 11:
                // the list has a header row, so item positions start at 1
                int pos = position - 1;
                AccountDialog dialog = (AccountDialog) host;
                // Positions outside the account list, such as the header row that gives pos -1,
                // are ignored.
                if (pos < dialog.accounts.size() && pos >= 0) {
                    dialog.listAdapter.selectedIndex = pos;
                    AccountRecord account = (AccountRecord) dialog.accounts.get(pos);
                    int i2 = account.deviceCount;
                    MainActivity activity = dialog.activity;
                    // An account already used on two or more devices is refused unless its stored
                    // deviceId matches this device; for a matching device the count does not
                    // matter.
                    if (i2 >= 2 && !MainApp.getDeviceId().equals(account.deviceId)) {
                        Toast.makeText(activity, "本应用按设备授权，您已经在太多设备上重新登录此账号，请使用您购买本应用的设备登录。", Toast.LENGTH_LONG).show();
                    } else {
                        String expi = account.expiryDate;
                        // The pattern holds only the calendar date, so expiry is compared by day
                        // and not by time of day.
                        SimpleDateFormat dateFormat =
                                new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        boolean isDated = false;try {
                            // Today is formatted and parsed back to drop the time of day; an
                            // expiry equal to today is then not before it and still counts as
                            // valid.
                            Date date = dateFormat.parse(expi), date2 = dateFormat.parse(dateFormat.format(new Date()));
                            if (date.before(date2)) isDated = true;
                        } catch (ParseException e) {e.printStackTrace();
                        }if (isDated) {Toast.makeText(activity, "记录已超过有效期，您登录后可能需要重新购买。", Toast.LENGTH_LONG).show();
                        }for (int i=0; i< dialog.accounts.size(); i++) ((AccountRecord) dialog.accounts.get(i)).selected = false;
                        account.selected = true;dialog.selectedAccount = account;
                        dialog.listAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 12: {
                UnitEntry l = (UnitEntry) parent.getItemAtPosition(position);
                if (l != null) {
                    PDHome pdHome = ((PDHome) host);
                    if (l.userType <= 0) {new LockDialog(pdHome.activity).show();
                    } else {
                        pdHome.activity.beforeNavigate();
                        StudyState.pinduUnitId = l.id;StudyState.pinduUnitName = l.name;
                        pdHome.activity.navController.navigate(R.id.id_pindumain);
                    }
                }
                break;
            }
            case 13:
                // The item is fetched only for the null check; PDMain receives the raw position.
                PinduItem m = (PinduItem) parent.getItemAtPosition(position);
                if (m != null) {
                    ((PDMain) host).selectItem(position);
                }
                break;
            case 14:
                ((LetterInduction) host).selectItem(position);
                break;
            case 15: {
                UnitEntry l = (UnitEntry) parent.getItemAtPosition(position);
                if (l != null) {
                    LetterUnit letter = ((LetterUnit) host);
                    if (l.userType <= 0) {new LockDialog(letter.activity).show();
                    } else {
                        letter.activity.beforeNavigate();
                        StudyState.letterUnitName = l.name;
                        // The unit id is stored as a string, unlike the spoken and rhyme cases,
                        // which store p.id directly.
                        StudyState.letterUnitId = String.valueOf(l.id);letter.activity.navController.navigate(R.id.id_letterwords);
                    }
                }
                break;
            }
            case 16: {
                LetterWords words = (LetterWords) host;
                // Same busy guard as the word list: while currentTask is set, the tap is dropped.
                if (words.currentTask == null) {
                    words.activity.beforeNavigate();
                    StudyState.letterWords = words.words;
                    StudyState.letterWordIndex = position;
                    words.activity.navController.navigate(R.id.id_lettermain);
                }
                break;
            }
            case 17: {
                WordBook book = (WordBook) host;
                if (book.currentTask == null) WordBook.selectItem(book, position);
                break;
            }
            case 18: {
                        UnitEntry p = (UnitEntry) parent.getItemAtPosition(position);
                        if (p != null) {
                            listeningUnit l = (listeningUnit) host;
                            if (p.userType <= 0) {new LockDialog(l.activity).show();
                            } else {
                                l.activity.beforeNavigate();StudyState.listeningUnitId = p.id;
                                StudyState.listeningUnitName = p.name;l.activity.navController.navigate(R.id.id_listeningstart);
                            }
                        }
                        break;
            }
            case 19:
                ExerciseOption t = (ExerciseOption) parent.getItemAtPosition(position);
                // There is no null check, so a position without an option throws; the answered
                // flag is set before the sound plays and the list redraws.
                t.chosen = true;((PhoneticExercise) host).status.answered = true;
                if (t.correct) {
                    ((PhoneticExercise) host).activity.playCorrectSound();
                } else {
                    ((PhoneticExercise) host).activity.playWrongSound();
                }
                ((PhoneticExercise) host).adapter.notifyDataSetChanged();
                break;
            case 20: {
                ReadItem w = (ReadItem) parent.getItemAtPosition(position);
                // Both fileName and url must be longer than three characters; shorter values are
                // treated as having no audio and the tap does nothing.
                if (w != null && w.fileName.length() > 3 && w.url.length() > 3) {
                    ImageView imageView = view.findViewById(R.id.play_iv);
                    // Only one row may show as playing, so the previous current item is cleared
                    // before the tapped one is flagged and the list redraws.
                    PhoneticRead pr = (PhoneticRead) host;ReadItem w1 = pr.currentItem;
                    if (w1 != null) w1.playing = false;
                    w.playing = true;pr.currentItem = w;pr.adapter.notifyDataSetChanged();
                    String url = MainApp.filesDir+MainApp.lessonState.selectedId+"_"+w.fileName;
                    File file = new File(url);
                    if (!file.exists() || file.length() <= 0) url = MainApp.getProxy().getProxyUrl(w.url+"&filename="+w.fileName);
                    // The player is created once per host and reset on later taps, which stops any
                    // current playback and returns it to a state where a new data source is
                    // accepted.
                    if (pr.player == null) {pr.player = new MediaPlayer();
                    } else pr.player.reset();try {
                        // Preparation is asynchronous, so the play icon changes only once the
                        // prepared listener fires; completion and error listeners get the item to
                        // clear its playing state.
                        pr.player.setDataSource(url);pr.player.prepareAsync();
                        pr.player.setOnPreparedListener(new PlayIconListener(imageView, 2));
                        pr.player.setOnCompletionListener(new ReadCompletionListener(pr, imageView, w));
                        pr.player.setOnErrorListener(new ReadErrorListener(pr, w, 1));
                    } catch (IOException e) {e.printStackTrace();
                    }
                }
                break;
            }
            case 21: {
                        SayfastItem w = (SayfastItem) parent.getItemAtPosition(position);
                        // Same cache-or-proxy rule as the other audio cases, but without a null
                        // check or length check on the item's fields.
                        String url = MainApp.filesDir + MainApp.lessonState.selectedId + "_" + w.fileName;
                        File file = new File(url);
                        if (!file.exists() || file.length() <= 0) url = MainApp.getProxy().getProxyUrl(w.url+"&filename=" + w.fileName);
                        ImageView imageView = view.findViewById(R.id.play_iv);
                        PhoneticSayfast pr = ((PhoneticSayfast) host);
                        // The icon left from the previous clip is reset first; the icon with id
                        // hf_iv gets ic_playdd and any other icon ic_play_accent.
                        if (pr.playingIcon != null) {
                            if (pr.playingIcon.getId() == R.id.hf_iv) {
                                pr.playingIcon.setImageResource(R.drawable.ic_playdd);
                            } else pr.playingIcon.setImageResource(R.drawable.ic_play_accent);
                            pr.playingIcon = null;
                        }if (pr.player == null) {
                            pr.player = new MediaPlayer();
                        } else pr.player.reset();try {
                            pr.player.setDataSource(url);
                            pr.player.prepareAsync();
                            pr.player.setOnPreparedListener(new PreparedListener(pr, imageView, 2));
                            pr.player.setOnCompletionListener(new CompletionHandler(pr, imageView, 10));
                            pr.player.setOnErrorListener(new ErrorHandler(13, pr));
                        } catch (IOException e) {e.printStackTrace();
                        }break;
            } default: {
                // Units come from the host's list rather than the adapter, so the position must
                // index g.units directly.
                gameUnit g = (gameUnit) host;GameUnitItem w = (GameUnitItem) g.units.get(position);
                if (w != null) {
                    if (w.userType <= 0) {new LockDialog(g.activity).show();
                    } else {
                        g.activity.beforeNavigate();
                        StudyState.gameUnits = g.units;
                        StudyState.gameUnitId = String.valueOf(w.id);
                        StudyState.gameUnitName = w.title;
                        // gameIndex is reset to -1 so the chosen game screen starts with no game
                        // selected.
                        StudyState.gameIndex = -1;
                        // gameMode 0 opens the link game, and any other value opens the cross
                        // game.
                        if (MainApp.bookState.gameMode == 0) {
                            g.activity.navController.navigate(R.id.id_gamelink);
                        } else g.activity.navController.navigate(R.id.id_gamecross);
                    }
                } break;
            }
        }
    }
}
