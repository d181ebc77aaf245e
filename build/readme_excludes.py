#!/usr/bin/env python3
"""Writes the README's list of source files left out of the build, from the compiler excludes in pom.xml."""
import re

SPECIAL = [
    (r"app/net/http/task/ApiTask\.java", "the other version's per-endpoint request class: nothing calls "
     "it (JsonRequestTask does this version's and the other version's requests), and its 36 calls of MapHelper, "
     "SignUtil and ParamEncoder name helpers that exist nowhere"),
    (r"com/brineria/czyydct/utilitis/UiTask\.java", "nothing calls it; another version's 13-case Runnable that needs about "
     "12 absent classes (AutoSwitchImageView, GifFrameDrawable, StepAnimator, RecordHelper, RhymeHelper, DrawerHelper, "
     "RotatingDrawableHelper, the Advert and rhymeMain screens) and obfuscated DrawerLayout/ViewPager/Alipay internals"),
    (r"com/brineria/czyydct/columns/ColumnAdapter\.java", "constructed nowhere; another version's list adapter whose host "
     "BasePage, helpers (ApiRequest, ScoreCalc, UrlBuilder, ViewListeners) and holder types exist nowhere; it would also "
     "drag in columns/word (a copy) and the other version's letter and quanovia screens"),
    (r"app/splash/Advert\w+\.java", "a listener of the Advert activity, which exists nowhere"),
    (r"app/settings/listeners?/", "its owner, the other version's settings screen, is missing; the update job is in SplashActivity"),
    (r"app/exercise/popup/DismissPopupTask\.java", "its owner columns.exercise.exerUnit exists nowhere"),
    (r"app/list/listener/ScrollToPositionTask\.java", "a task of ListScrollListener (and its page's listView), which exist nowhere"),
    (r"app/autoswitch/listener/ImageSwitchAnimationListener\.java", "a listener of AutoSwitchImageView, which exists nowhere"),
    (r"app/rhyme/listener/RhymeVideoClickListener\.java", "its owner rhymeMain (and FilmPlayOnActivity) exists nowhere"),
    (r"app/ui/core/listeners/word/RecordConvertTask\.java", "another version's copy of app.zalrenia.listener.WordPcmConvertCallback "
     "(with WordPlayRecordingRunnable), which is built; its owner is columns/word/WordRead"),
    (r"columns/word/(WordRead|WordWrite|WordExercise1|WordExercise2|WordFinish)\.java",
     "another version's copy of the screen of the same name in columns/zalrenia, which is built"),
    (r"columns/word/WordUnit\.java", "another version's copy of columns.zalrenia.zalreniaFragment (the unit list), which is built"),
    (r"columns/word/WordList\.java", "another version's copy of columns.zalrenia.WordsFragment (a unit's word list), which is built"),
    (r"columns/word/WordMainClickListener\.java", "another version's copy of the add-word click handler of "
     "columns.zalrenia.WordMain, which is built (its own owner columns.word.WordMain exists nowhere)"),
    (r"columns/word/WordExerciseClickListener\.java", "another version's copy of "
     "columns.zalrenia.WordExercise2.NavigationClickListener, which is built"),
    (r"columns/exercise/ExerciseClickListener\.java", "another version's copy of columns.selmeren.exerType11.NavClickListener, "
     "which is built"),
    (r"columns/exercise/ExerciseMenuListener\.java", "constructed nowhere; a menu handler of another version's screens: "
     "its owners ExerUnitHolder, UnitMenuHolder, ExerType*Holder, NotesHolder, WordHolder, SpokenMenuHolder exist nowhere"),
    (r"columns/notes/NotesMenuListener\.java", "its owner notesMain (and MenuItemClickHandler) exists nowhere; "
     "the notes screens of this version are columns/XBNotes"),
    (r"columns/pattern/PatternFollowClickListener\.java", "its owner patternFollow exists nowhere"),
    (r"columns/song/SongMainClickListener\.java", "its owner songMain exists nowhere"),
    (r"common/base/util/media/dialog/DialogDismissListener\.java", "its owner ScoreDialog exists nowhere"),
    (r"common/base/util/media/task/AudioPlayTask\.java", "its owner huiben.hbWordMain exists nowhere"),
    (r"app/games/home/GameEntryClickListener\.java", "another version's game entry (targets id_gameunit), constructed nowhere; "
     "gameHome uses GameLinkClickListener/GameCrossClickListener"),
    (r"com/huawei/hms/mlsdk/", "Huawei ML Kit internals that nothing in the app reaches (TtsSpeaker reaches only the six "
     "tts files that are built); building them would need about 80 more stand-ins"),
    (r"app/video/listener/VideoCompletionListener\.java", "a second copy of "
     "app.quanovia.listener.PortraitVideoCompletionListener (FilmPlayOnActivity is FilmPlayPortrait, which is built)"),
    (r"columns/video/ItemClickListener\.java", "another version's (int, Object) dispatcher, constructed nowhere"),
    (r"columns/video/VideoSettingsDialog\.java", "a second copy of app.video.listener.VideoSettingsDialog, which is built"),
    (r"app/dialog/textsettings/(LanguageToggleListener|OriginToggleListener)\.java", "named forms of TextSettingsDialog's own "
     "listeners, no users"),
    (r"columns/textbook/Textbook(ItemToggleListener|OptionsCheckListener)\.java", "another version's (its TextbookMain and "
     "TextbookOptions do not exist), no users"),
    (r"columns/abdc/DismissListener\.java", "constructed nowhere; a dismiss switch over the other version's dialog holders "
     "(DianduPageHolder, DictationDialogHolder, DictationUnitHolder, GanhuoHolder, TextbookPlayerHolder, ActionTaskHolder, "
     "AuthHolder...), MainApp.state and WeChat's IDiffDevOAuth, none of which exists; the dictation choice it made is "
     "app.core.common.dialog.dictation.DictationDialog"),
    (r"columns/ganhuo/GanhuoPlayClickListener\.java", "its owner classMain exists nowhere; a second copy of FullScreenPlayListener"),
    (r"session/api/impl/SessionManager\.java", "nothing calls it; its types SessionSource, CachedSession, QueuedSession "
     "and SessionEvent exist nowhere"),
    (r"support/fragment/app/TransitionStarter\.java", "decompiled copy of androidx.fragment.app.FragmentTransition's "
     "completion Runnable (FragmentTransition$1 of fragment 1.3.6, which is built)"),
    (r"support/fragment/app/ViewTransitionAnimatorListener\.java", "decompiled copy of the animator end listener of "
     "androidx.fragment.app.FragmentAnim (FragmentAnim$3 of fragment 1.3.6, which is built)"),
    (r"androidx/viewpager2/widget/IlllIIu4e281_2\.java", "decompiled copy, body lost, of a viewpager2 class that implements a "
     "RecyclerView listener (likely ViewPager2$4 of viewpager2 1.0.0, which is built)"),
    (r"material/datepicker/IlllIIu4e281_2\.java", "decompiled copy of MaterialCalendar's month scroll listener "
     "(MaterialCalendar$6 of material 1.4.0, which is built)"),
    (r"material/tabs/IlllIIu4e281_2\.java", "decompiled copy of TabLayout.TabLayoutOnPageChangeListener of material 1.4.0, "
     "which is built"),
]

pom = open("pom.xml", encoding="utf-8").read()
files = re.findall(r"<exclude>([^<]+)</exclude>", pom)
lines = []
for f in files:
    why = next((w for p, w in SPECIAL if re.search(p, f)), "not yet joined")
    lines.append(f"- `{f}`: {why}")
readme = open("README.md", encoding="utf-8").read()
head = readme.split("<!-- excludes -->")[0]
open("README.md", "w", encoding="utf-8").write(head + "<!-- excludes -->\n" + "\n".join(lines) + "\n")
