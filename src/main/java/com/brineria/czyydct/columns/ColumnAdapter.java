/*
 * Builds the rows of a list for one of five pages, chosen once by viewType: app market entries,
 * word list, word video list, letter words or word book. getCount and getItem read the shared
 * items list. getView casts the host page to the class that matches viewType, reuses the row
 * holder stored in the view tag, and fills it from the item at that position. Word-style rows show
 * an image from the page's media directory when a usable file is there, and otherwise start an
 * ImageLoadTask on ApiRequest.executor to fetch it into that path. App rows rebuild an image
 * pager, download buttons and a signed QR code on every bind.
 */
package com.brineria.czyydct.columns;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.zalrenia.WordBook;
import com.brineria.czyydct.columns.letter.LetterWords;
import com.brineria.czyydct.columns.word.WordList;
import com.brineria.czyydct.columns.word.WordViewHolder;
import com.brineria.czyydct.columns.quanovia.QuanoViaViewHolder;
import com.brineria.czyydct.columns.quanovia.QuanoviaList;
import com.brineria.czyydct.utilitis.ApiRequest;
import com.brineria.czyydct.utilitis.BasePage;
import com.brineria.czyydct.utilitis.ImageLoadTask;
import com.brineria.czyydct.utilitis.ScoreCalc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The host and viewType must agree, because getView casts host to AppMarket, WordList,
 * QuanoviaList, LetterWords or WordBook; a mismatch throws ClassCastException as soon as the first
 * row is drawn.
 */
public final class ColumnAdapter extends BaseAdapter {

    // 0: app market, 1: word list, 2: word video list, 3: letter words, otherwise: word book
    public final int viewType;
    /**
     * The element type depends on viewType (AppItem, WordItem or QuanoViaItem), and getView casts
     * each element to that type. The list is kept by reference, so it must stay in step with what
     * getCount reports.
     */
    public final ArrayList items;
    /**
     * The page that owns the list supplies the inflater, context, media directories, idPrefix and
     * click listeners used to build rows.
     */
    public final BasePage host;

    /**
     * The arguments are stored as given, with no checks, so a wrong viewType for the host only
     * shows up later in getView.
     */
    public ColumnAdapter(BasePage host, ArrayList items, int viewType) {
        this.viewType = viewType;
        this.host = host;
        this.items = items;
    }

    @Override
    public final int getCount() {
        // Every type reports the list size. For types 1 to 3 and the fallback, a null list counts
        // as zero rows.
        switch (this.viewType) {
            case 0:
                return this.items.size();
            case 1:
                ArrayList list = this.items;
                if (list != null) {
                    return list.size();
                }
                break;
            case 2:
                list = this.items;
                if (list != null) {
                    return list.size();
                }
                break;
            case 3:
                list = this.items;
                if (list != null) {
                    return list.size();
                }

                return 0;
            default:
                ArrayList fallbackList = this.items;
                if (fallbackList != null) {
                    return fallbackList.size();
                }
        }

        return 0;
    }

    @Override
    public final Object getItem(int position) {
        // Only the word-style types 1 to 3 return their element. The app market type and the word
        // book fallback return null even when the list has items.
        switch (this.viewType) {
            case 0:
                return null;
            case 1:
                return this.items.get(position);
            case 2:
                return this.items.get(position);
            case 3:
                return this.items.get(position);
            default:
                return null;
        }
    }

    @Override
    public final long getItemId(int position) {
        // The id is always the row position, whatever the type, so an id follows the slot and not
        // the item when the list is reordered.
        switch (this.viewType) {
            case 0:
                return position;
            case 1:
                return position;
            case 2:
                return position;
            case 3:
                return position;
            default:
                return position;
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The holder's class depends on the branch below, so each branch casts it before use.
        Object holder;
        switch (this.viewType) {
            case 0:
                // This cast fails if viewType 0 was paired with a page that is not an AppMarket.
                AppMarket appMarket = (AppMarket) this.host;
                // With no recycled row, the code inflates one, looks up its child views once and
                // keeps them as the tag. Later binds of a recycled row take them from the tag
                // instead.
                if (convertView == null) {
                    convertView = appMarket.inflater.inflate(R.layout.item_marketapp, parent, false);
                    holder = new AppViewHolder();
                    ((AppViewHolder) holder).title = convertView.findViewById(R.id.tvAppTitle);
                    ((AppViewHolder) holder).pager = convertView.findViewById(R.id.vpAppImg);
                    ((AppViewHolder) holder).indicator = convertView.findViewById(R.id.piAppImg);
                    ((AppViewHolder) holder).browserButton = convertView.findViewById(R.id.btBrowser);
                    ((AppViewHolder) holder).localButton = convertView.findViewById(R.id.btLocal);
                    ((AppViewHolder) holder).marketButton = convertView.findViewById(R.id.btMarket);
                    ((AppViewHolder) holder).qrCodeView = convertView.findViewById(R.id.tvQcode);
                    convertView.setTag(holder);
                } else {
                    holder = (AppViewHolder) convertView.getTag();
                }

                AppItem appItem = (AppItem) this.items.get(position);
                // The pager pages are rebuilt from disk on every bind, with one full-size,
                // stretched ImageView per image name. The path is plain concatenation, so imageDir
                // must end with a path separator.
                ArrayList appImageViews = new ArrayList();
                String[] imageNames = appItem.imageNames;
                int imageCount = imageNames.length;

                for (int index = 0; index < imageCount; ++index) {
                    String imageName = imageNames[index];
                    ImageView imageView = new ImageView(appMarket.context);
                    imageView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // decodeFile returns null for a missing or undecodable file, which leaves that
                    // page blank instead of failing.
                    imageView.setImageBitmap(BitmapFactory.decodeFile(appMarket.imageDir + imageName));
                    appImageViews.add(imageView);
                }

                ((AppViewHolder) holder).pager.setAdapter(new ImagePagerAdapter(appImageViews));
                ((AppViewHolder) holder).pager.毩霻(new ViewListeners.PageChangeListener(1, ((AppViewHolder) holder).indicator));
                ((AppViewHolder) holder).pager.setCurrentItem(0);
                ((AppViewHolder) holder).indicator.pageCount = appItem.imageNames.length;
                ((AppViewHolder) holder).indicator.dotSize = 30;
                ((AppViewHolder) holder).indicator.invalidate();
                ((AppViewHolder) holder).title.setText(appItem.title);
                // One listener instance serves both the local and the browser buttons. Each
                // button's tag, the download URL or the web URL, tells them apart, while the
                // market button carries the package id.
                DownloadClickListener localListener = new DownloadClickListener(this);
                ((AppViewHolder) holder).localButton.setTag(appItem.downloadUrl);
                ((AppViewHolder) holder).localButton.setOnClickListener(localListener);
                ((AppViewHolder) holder).marketButton.setTag(appItem.packageId);
                ((AppViewHolder) holder).marketButton.setOnClickListener(new MarketClickListener(this));
                ((AppViewHolder) holder).browserButton.setTag(appItem.webUrl);
                ((AppViewHolder) holder).browserButton.setOnClickListener(localListener);
                ((AppViewHolder) holder).qrCodeView.setText("扫码下载（点击放大）");
                // A fresh nonce and timestamp are made on each bind, so the signed link and its QR
                // code change every time the row is redrawn.
                String nonce = ScoreCalc.randomString(6);
                // These parameters are signed together: the user id comes from the global lesson
                // state, and the API level 3 and function id 97 are fixed.
                HashMap params = UrlBuilder.Params.create("appid", "com.brineria.czyydct");
                params.put("userid", String.valueOf(MainApp.lessonState.userId));
                params.put("filename", appItem.fileName);
                params.put("nonce", nonce);
                params.put("appversion", MainApp.appVersion);
                params.put("api", "3");
                // The time is in whole seconds since the epoch, for example 5,250 ms becomes 5
                // after the division.
                params.put("time", String.valueOf((int) (System.currentTimeMillis() / 1000L)));
                params.put("funcid", String.valueOf(97));
                // The signature stays empty if signing throws. The link and QR code are still
                // built from the empty value, because the exception is only printed.
                String signature = "";

                try {
                    signature = ScoreCalc.sign(params, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Bitmap logo = BitmapFactory.decodeResource(appMarket.getResources(), R.drawable.ic_app_boy);
                // The download link joins the fixed endpoint with the signature string produced
                // from the parameters above.
                String downloadUrl = UrlBuilder.Params.buildUrl("https://app.files.example/v3/Ufiles/download", signature);
                // This makes a 400 by 400 code in the primary dark colour on a transparent
                // background, with the app logo bitmap passed in. The "1" argument goes to
                // ScoreCalc unchanged.
                Bitmap qrCodeBmp = ScoreCalc.createQrBitmap(downloadUrl, 400, 400, "1", appMarket.getResources().getColor(R.color.colorPrimaryDark), appMarket.getResources().getColor(android.R.color.transparent), logo);
                BitmapDrawable qrDrawable = new BitmapDrawable(appMarket.getResources(), qrCodeBmp);
                // setCompoundDrawables uses the drawable's existing bounds, so they must be set
                // first. Here they form a square of the 72dp dimension, which is then placed as
                // the bottom drawable under the caption.
                qrDrawable.setBounds(0, 0
                        , appMarket.getResources().getDimensionPixelSize(R.dimen.App_size_dp72)
                        , appMarket.getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
                ((AppViewHolder) holder).qrCodeView.setCompoundDrawables(null, null, null, qrDrawable);
                ((AppViewHolder) holder).qrCodeView.setOnClickListener(new QrZoomClickListener(this, qrDrawable));
                // The same drawable goes to the zoom listener, so a tap enlarges exactly the code
                // shown in the row.
                return convertView;
            case 1:
                // This cast fails unless the adapter was built with viewType 1 for a WordList
                // page.
                WordList wordList = (WordList) this.host;
                if (convertView == null) {
                    convertView = wordList.inflater.inflate(R.layout.item_wordlist, parent, false);
                    holder = new WordViewHolder();
                    ((WordViewHolder) holder).playIcon = convertView.findViewById(R.id.ivclickplay);
                    ((WordViewHolder) holder).word = convertView.findViewById(R.id.tvWord);
                    ((WordViewHolder) holder).meaning = convertView.findViewById(R.id.tvWordcn);
                    ((WordViewHolder) holder).star1 = convertView.findViewById(R.id.ivStar1);
                    ((WordViewHolder) holder).star2 = convertView.findViewById(R.id.ivStar2);
                    ((WordViewHolder) holder).star3 = convertView.findViewById(R.id.ivStar3);
                    ((WordViewHolder) holder).image = convertView.findViewById(R.id.ivWord);
                    convertView.setTag(holder);
                } else {
                    holder = (WordViewHolder) convertView.getTag();
                }

                // Every holder field is set on each bind, so a recycled row never keeps the
                // previous word's text, stars or tag.
                WordModels.WordItem wordItem = (WordModels.WordItem) this.items.get(position);
                ((WordViewHolder) holder).word.setText(wordItem.word);
                // Pipes and then <br> tags become spaces, extraText is put in front, and the
                // result is rendered as HTML. For example, meaning "n. cat|pet" with extraText
                // "<b>1</b> " shows a bold 1 followed by "n. cat pet".
                String meaning = wordItem.meaning.replace("|", " ");
                meaning = wordItem.extraText + meaning.replace("<br>", " ");
                ((WordViewHolder) holder).meaning.setText(Html.fromHtml(meaning));
                ((WordViewHolder) holder).image.setImageDrawable(null);
                // The image was cleared just above, so a recycled row shows no stale picture while
                // its own image is decoded or downloaded.
                String filePath;
                // A picture is attempted only when both a local file name and a remote URL are
                // present. Otherwise the row keeps the cleared image.
                if (!TextUtils.isEmpty(wordItem.localFileName) && !TextUtils.isEmpty(wordItem.remoteUrl)) {
                    filePath = wordList.mediaDir + wordItem.localFileName;
                    File imageFile = new File(filePath);
                    // A cached file counts only if it exists, is a regular file and is not empty.
                    // A zero-length file is fetched again, just like a missing one.
                    if (imageFile.exists() && imageFile.isFile() && imageFile.length() > 0L) {
                        ((WordViewHolder) holder).image.setImageBitmap(BitmapFactory.decodeFile(filePath));
                    } else {
                        // The remote URL is downloaded into filePath in the background on the
                        // shared ApiRequest executor. The ImageTarget wraps this row's ImageView.
                        new ImageLoadTask(
                                new ViewListeners.ImageTarget(((WordViewHolder) holder).image, 3))
                                .executeOnExecutor(ApiRequest.executor, new String[]{wordItem.remoteUrl, filePath});
                    }
                }

                // Star 1 and star 2 each turn on when their rating is 3 or more; a rating of 2 or
                // less shows the off icon.
                if (wordItem.rating1 >= 3) {
                    ((WordViewHolder) holder).star1.setImageResource(R.drawable.ic_star_on);
                } else {
                    ((WordViewHolder) holder).star1.setImageResource(R.drawable.ic_star_off);
                }

                if (wordItem.rating2 >= 3) {
                    ((WordViewHolder) holder).star2.setImageResource(R.drawable.ic_star_on);
                } else {
                    ((WordViewHolder) holder).star2.setImageResource(R.drawable.ic_star_off);
                }

                // When both flags are -1, star 3 needs both ratings at 3 or more. Otherwise a
                // flagA, then a flagB, between 0 and 2 turns it off, and any other values turn it
                // on. For example, flagA 5 with flagB -1 gives on, flagA -1 with flagB 2 gives
                // off, and flagA -2 with flagB -1 gives on.
                if (wordItem.flagA == -1 && wordItem.flagB == -1) {
                    if (wordItem.rating1 >= 3 && wordItem.rating2 >= 3) {
                        ((WordViewHolder) holder).star3.setImageResource(R.drawable.ic_star_on);
                    } else {
                        ((WordViewHolder) holder).star3.setImageResource(R.drawable.ic_star_off);
                    }
                } else if (wordItem.flagA >= 0 && wordItem.flagA < 3) {
                    ((WordViewHolder) holder).star3.setImageResource(R.drawable.ic_star_off);
                } else if (wordItem.flagB >= 0 && wordItem.flagB < 3) {
                    ((WordViewHolder) holder).star3.setImageResource(R.drawable.ic_star_off);
                } else {
                    ((WordViewHolder) holder).star3.setImageResource(R.drawable.ic_star_on);
                }

                ((WordViewHolder) holder).playIcon.setOnClickListener(wordList.clickListener);
                ((WordViewHolder) holder).playIcon.setTag(wordList.idPrefix + wordItem.wordId);
                // The play icon shares the page's click listener, and its tag, idPrefix followed
                // by wordId, tells which word was tapped. Press feedback is applied again on every
                // bind, recycled rows included.
                BasePage.applyPressFeedback(((WordViewHolder) holder).playIcon);
                return convertView;
            case 2:
                // Video rows have only a word, a meaning and an image, with no stars or play
                // button.
                QuanoviaList quanoviaList = (QuanoviaList) this.host;
                if (convertView == null) {
                    convertView = quanoviaList.inflater.inflate(R.layout.item_wordvideolist, parent, false);
                    holder = new QuanoViaViewHolder();
                    ((QuanoViaViewHolder) holder).word = convertView.findViewById(R.id.tvWord);
                    ((QuanoViaViewHolder) holder).meaning = convertView.findViewById(R.id.tvWordcn);
                    ((QuanoViaViewHolder) holder).image = convertView.findViewById(R.id.ivWord);
                    convertView.setTag(holder);
                } else {
                    // The tag always holds a QuanoViaViewHolder, because rows of this adapter
                    // inflate a single layout per viewType.
                    holder = (QuanoViaViewHolder) convertView.getTag();
                }

                WordModels.QuanoViaItem videoItem = (WordModels.QuanoViaItem) this.items.get(position);
                ((QuanoViaViewHolder) holder).word.setText(videoItem.word);
                String videoMeaning = videoItem.meaning.replace("|", " ");
                // The text is cleaned as in the word list, but the item's prefix field goes in
                // front of the meaning.
                videoMeaning = videoItem.prefix + videoMeaning.replace("<br>", " ");
                ((QuanoViaViewHolder) holder).meaning.setText(Html.fromHtml(videoMeaning));
                ((QuanoViaViewHolder) holder).image.setImageDrawable(null);
                String videoImagePath;
                if (!TextUtils.isEmpty(videoItem.localFileName) && !TextUtils.isEmpty(videoItem.remoteUrl)) {
                    videoImagePath = quanoviaList.mediaDir + videoItem.localFileName;
                    File videoImageFile = new File(videoImagePath);
                    // This uses the same cache rule as the word list: the file must exist, be a
                    // regular file and be non-empty.
                    if (videoImageFile.exists() && videoImageFile.isFile() && videoImageFile.length() > 0L) {
                        ((QuanoViaViewHolder) holder).image.setImageBitmap(BitmapFactory.decodeFile(videoImagePath));
                    } else {
                        // The picture is fetched into the media directory as in the word list,
                        // with a different type value passed to ImageTarget.
                        new ImageLoadTask(new ViewListeners.ImageTarget(((QuanoViaViewHolder) holder).image, 4))
                                .executeOnExecutor(ApiRequest.executor, new String[]{videoItem.remoteUrl, videoImagePath});
                    }
                }

                return convertView;
            case 3:
                // This cast fails unless viewType 3 was paired with a LetterWords page.
                LetterWords letterWords = (LetterWords) this.host;
                if (convertView == null) {
                    convertView = letterWords.inflater.inflate(R.layout.item_letterwords, parent, false);
                    holder = new LetterHolders.LetterViewHolder();
                    ((LetterHolders.LetterViewHolder) holder).title = convertView.findViewById(R.id.tvTitle);
                    ((LetterHolders.LetterViewHolder) holder).chinese = convertView.findViewById(R.id.tvcn);
                    ((LetterHolders.LetterViewHolder) holder).image = convertView.findViewById(R.id.ivWordface);
                    convertView.setTag(holder);
                } else {
                    holder = (LetterHolders.LetterViewHolder) convertView.getTag();
                }

                WordModels.WordItem letterItem = (WordModels.WordItem) this.items.get(position);
                ((LetterHolders.LetterViewHolder) holder).title.setText(letterItem.word);
                // Here extraText goes after the cleaned meaning rather than before it. For
                // example, meaning "a|b<br>c" with extraText "!" gives "a b c!".
                String chinese = letterItem.meaning.replace("|", " ").replace("<br>", " ");
                chinese = chinese + letterItem.extraText;
                ((LetterHolders.LetterViewHolder) holder).chinese.setText(Html.fromHtml(chinese));
                ((LetterHolders.LetterViewHolder) holder).image.setImageDrawable(null);
                String letterImagePath;
                // Images follow the same rules as the other word rows: both names must be present,
                // and an empty or missing file leads to a download.
                if (!TextUtils.isEmpty(letterItem.localFileName) && !TextUtils.isEmpty(letterItem.remoteUrl)) {
                    letterImagePath = letterWords.mediaDir + letterItem.localFileName;
                    File letterImageFile = new File(letterImagePath);
                    if (letterImageFile.exists() && letterImageFile.isFile() && letterImageFile.length() > 0L) {
                        ((LetterHolders.LetterViewHolder) holder).image.setImageBitmap(BitmapFactory.decodeFile(letterImagePath));
                    } else {
                        new ImageLoadTask(new ViewListeners.ImageTarget(((LetterHolders.LetterViewHolder) holder).image, 5))
                                .executeOnExecutor(ApiRequest.executor, new String[]{letterItem.remoteUrl, letterImagePath});
                    }
                }

                return convertView;
            default:
                // This branch covers any viewType other than 0 to 3 and casts the host to
                // WordBook. It reuses the word-list row layout but treats the stars as one layout.
                WordBook wordBook = (WordBook) this.host;
                if (convertView == null) {
                    convertView = wordBook.inflater.inflate(R.layout.item_wordlist, parent, false);
                    holder = new BookHolders.BookViewHolder();
                    ((BookHolders.BookViewHolder) holder).playIcon = convertView.findViewById(R.id.ivclickplay);
                    ((BookHolders.BookViewHolder) holder).word = convertView.findViewById(R.id.tvWord);
                    ((BookHolders.BookViewHolder) holder).meaning = convertView.findViewById(R.id.tvWordcn);
                    ((BookHolders.BookViewHolder) holder).starLayout = convertView.findViewById(R.id.llStar);
                    ((BookHolders.BookViewHolder) holder).image = convertView.findViewById(R.id.ivWord);
                    convertView.setTag(holder);
                } else {
                    holder = (BookHolders.BookViewHolder) convertView.getTag();
                }

                WordModels.WordItem bookItem = (WordModels.WordItem) this.items.get(position);
                ((BookHolders.BookViewHolder) holder).word.setText(bookItem.word);
                String bookMeaning = bookItem.meaning.replace("|", " ");
                // The meaning is built as in the word list, with pipes and <br> tags turned into
                // spaces and extraText placed in front.
                bookMeaning = bookItem.extraText + bookMeaning.replace("<br>", " ");
                ((BookHolders.BookViewHolder) holder).meaning.setText(Html.fromHtml(bookMeaning));
                ((BookHolders.BookViewHolder) holder).image.setImageDrawable(null);
                if (!TextUtils.isEmpty(bookItem.localFileName) && !TextUtils.isEmpty(bookItem.remoteUrl)) {
                    String bookImagePath = wordBook.mediaDir + bookItem.localFileName;
                    File bookImageFile = new File(bookImagePath);
                    // The decode below rebuilds the same path held in bookImagePath.
                    if (bookImageFile.exists() && bookImageFile.isFile() && bookImageFile.length() > 0L) {
                        ((BookHolders.BookViewHolder) holder).image.setImageBitmap(BitmapFactory.decodeFile(wordBook.mediaDir + bookItem.localFileName));
                    } else {
                        // The fetch works as in the other word rows, with its own type value for
                        // ImageTarget.
                        new ImageLoadTask(new ViewListeners.ImageTarget(((BookHolders.BookViewHolder) holder).image, 6))
                                .executeOnExecutor(ApiRequest.executor, new String[]{bookItem.remoteUrl, bookImagePath});
                    }
                }

                // stars are hidden for the profile with id -100
                if (MainApp.session.profile._id == -100) {
                    ((BookHolders.BookViewHolder) holder).starLayout.setVisibility(8);
                }

                ((BookHolders.BookViewHolder) holder).playIcon.setOnClickListener(wordBook.clickListener);
                ((BookHolders.BookViewHolder) holder).playIcon.setTag(wordBook.idPrefix + bookItem.wordId);
                // Book rows never set single star icons. The play icon is wired as in the word
                // list: the shared listener, a tag of idPrefix followed by wordId, and press
                // feedback on each bind.
                BasePage.applyPressFeedback(((BookHolders.BookViewHolder) holder).playIcon);
                return convertView;
        }
    }
}
