#!/usr/bin/env python3
"""Writes the README's list of source files left out of the build, from the compiler excludes in pom.xml."""
import re

SPECIAL = [
    (r"app/net/http/task/ApiTask\.java", "the other version's per-endpoint request class, no users (JsonRequestTask does this version's requests)"),
    (r"com/brineria/czyydct/userdata/", "the other version's book model (BookInfo), used only by other-version screens"),
    (r"com/brineria/czyydct/utilitis/(UiTask|ModeHolder)\.java", "no users; the other version's helpers"),
    (r"com/brineria/czyydct/columns/Column(Adapter|LabelHolder)\.java", "no users; the other version's list types"),
    (r"app/splash/(Advert\w+|AttrIds)\.java", "no users in this version (the advert screen is the other version's)"),
    (r"app/settings/listeners?/", "its owner, the other version's settings screen, is missing; the update job is in SplashActivity"),
    (r"app/exercise/popup/DismissPopupTask\.java", "its owner (exerUnit, other version) is missing"),
    (r"app/list/listener/ScrollToPositionTask\.java|common/base/util/model/", "no users"),
    (r"app/games/home/GameEntryClickListener\.java", "another version's game entry (targets id_gameunit), constructed nowhere; "
     "gameHome uses GameLinkClickListener/GameCrossClickListener"),
    (r"com/huawei/hms/mlsdk/", "Huawei ML Kit internals that nothing in the app reaches (TtsSpeaker reaches only the six "
     "tts files that are built); building them would need about 80 more stand-ins"),
    (r"app/fanyi/listeners/MarketLoadCallback\.java", "belongs to AppMarket, which is not built yet"),
    (r"app/video/listener/VideoCompletionListener\.java", "another version's listener of FilmPlayOnActivity (missing); "
     "videoMain sets its own completion listener"),
    (r"columns/video/ItemClickListener\.java", "another version's (int, Object) dispatcher, constructed nowhere"),
    (r"columns/video/VideoSettingsDialog\.java", "a second copy of app.video.listener.VideoSettingsDialog, which is built"),
    (r"session/", "no users; another version's session classes"),
    (r"support/fragment/app/|IlllIIu4e281_2\.java", "decompiled library internals with obfuscated names; they would clash with the real libraries"),
    (r"columns/(word|letter|phonetic|pindu|abdc|quanovia)/|columns/diandu/Diandu(Main|Section|Unit)\.java|columns/tingxie/Dt",
     "not yet joined: another version's screen (BaseColumnFragment)"),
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
