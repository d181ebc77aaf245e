/*
 * Shows the purchase page for the selected book. It requests the book's details, formats prices
 * held as integer hundredths, and fills a table with either the chapter list or, when the book is
 * already bought, the payment record. Three buttons start a purchase. Two of them send order
 * requests whose replies come back through onDataReceived, keyed by request code, where the
 * payment SDK call is made; the third opens a QR payment screen or, once the book is bought, a
 * market rating page. A second tab requests the order history behind a waiting popup and lists it
 * through OrderAdapter. MainApp.lessonState.hasValidSelection() acts as the purchased flag,
 * switching labels, visibility and button behaviour in onResume, onViewCreated and the reply
 * handler.
 */
package com.brineria.czyydct.columns;

import app.splash.PurchaseDialog;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alipay.sdk.app.PayTask;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.aliapi.Alipayresult;
import com.brineria.czyydct.qcode.Qcodepay;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are set in onViewCreated and onDataReceived. onResume reads oldPriceText and the three
 * buttons, so it relies on onViewCreated having already run.
 */
public class goBuy extends ContentFragment {

    /**
     * Payment buttons. codeButton's label also serves as state, because its click listener
     * compares the label text to choose between QR payment and rating.
     */
    public Button wxButton;
    public Button aliButton;
    public Button codeButton;
    /**
     * Receives one row per chapter line or payment line from the code 5 reply. Rows are only
     * appended and never cleared here.
     */
    public TableLayout contentTable;
    public TextView detailText;
    /**
     * Order history list, hidden until the second tab is chosen. The tab listener toggles it
     * against scrollView so only one of them is visible.
     */
    public ListView orderList;

    public ScrollView scrollView;
    /**
     * Formatted original-price label built from the code 5 reply. It is empty until then, and
     * onResume puts it back on oldPriceText when the book is unpaid.
     */
    public String priceText;
    /**
     * Sale price in hundredths, taken from index 2 of the code 5 reply (9999 if absent). It is
     * sent as saleprice by all three payment paths.
     */
    public int price;

    public TextView oldPriceText;
    /**
     * Created afresh on each Alipay reply before the payment thread starts, so the thread's
     * runnable has a handler to post its result to.
     */
    public Handler payHandler;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the base class's cachePath and layoutResId before returning the inflated view.
        this.cachePath = "GoBuy";
        this.layoutResId = R.layout.fragment_gobuy;
        return inflater.inflate(R.layout.fragment_gobuy, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The waiting popup is shown over the window's decor view rather than inside this
        // fragment's view, so it is dismissed here to keep it from outliving the page.
        if ( popupWindow != null ) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        // When a valid selection exists on leaving, a book info request with code 55 is issued
        // with the selected id and the same market id used by the payment requests.
        if (MainApp.lessonState.hasValidSelection()){
            HashMap<String, String> params = new HashMap<>();
            params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            params.put("marketid", "D");
            JsonRequestTask task = new JsonRequestTask("https://app.example/v3/bookdata/bookinfo2", 55, params, activity);
            task.executeOnExecutor(ContentFragment.cachedThreadPool);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unpaid: restore the struck-through original price from priceText and offer all three
        // payment options. Paid: hide the two app-pay buttons and turn the code button into the
        // rating action.
        if (!MainApp.lessonState.hasValidSelection()) {
            oldPriceText.getPaint().setFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            oldPriceText.setText(priceText);
            this.wxButton.setVisibility(View.VISIBLE);
            this.aliButton.setVisibility(View.VISIBLE);
            this.codeButton.setVisibility(View.VISIBLE);
            this.codeButton.setText("扫码支付");
        }
        else{
            // Clears only the strike-through bit and keeps the other paint flags.
            oldPriceText.setPaintFlags( oldPriceText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG );
            oldPriceText.setText("本书您已购买");
            this.wxButton.setVisibility(View.INVISIBLE);
            this.aliButton.setVisibility(View.INVISIBLE);
            this.codeButton.setVisibility(View.VISIBLE);

            this.codeButton.setText("打分支持");
            // 将游戏专用的Index 重置
            MainActivity act = this.activity;
            act.gameCrossIndex = -1;
            act.gameLinkIndex = -1;
            act.cardIndex = -1;
            act.cardPosition = -1;
            act.cardPosition2 = -1;
            act.wordIndex = -1;
            act.wordPosition = -1;
            act.wordPosition2 = -1;
        }

        // The text fitting is posted so it runs on a later message-queue pass, after the label and
        // visibility changes above are applied.
        this.wxButton.post(new Runnable() {
            public void run() {
                AppUtils.fitButtonText(wxButton, 0);
            }
        });
        this.aliButton.post(new Runnable() {
            public void run() {
                AppUtils.fitButtonText(aliButton, 0);
            }
        });
        this.codeButton.post(new Runnable() {
            public void run() {
                AppUtils.fitButtonText(codeButton, 0);
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        HashMap<String, String> params;
        JsonRequestTask task;

        // The detail request (code 5) goes out before the views are looked up. Its reply fills
        // detailText, the price views and contentTable.
        params = new HashMap<>();
        params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
        task = new JsonRequestTask("https://app.example/v3/bookdata/bookdetail", 5, params, this.activity);
        task.executeOnExecutor(ContentFragment.cachedThreadPool);

        super.onViewCreated(view, savedInstanceState);

        this.contentTable = rootView.findViewById(R.id.tbContentlist);
        this.detailText = rootView.findViewById(R.id.tvBookDetail);
        this.scrollView = (ScrollView)this.rootView.findViewById(R.id.svBuy);
        this.orderList = (ListView)this.rootView.findViewById(R.id.lvOrderlist);
        this.orderList.setVisibility(View.GONE);

        TabLayout tbLayout = (TabLayout) rootView.findViewById(R.id.tbLayout);
        TabLayout.Tab tbUnpaid = tbLayout.getTabAt(0);
        TabLayout.Tab tbPaid = tbLayout.getTabAt(1);
        if (tbUnpaid!=null) tbUnpaid.setText("付费购买");
        if (tbPaid!=null) tbPaid.setText("历史订单");

        // Tabs are told apart by their label text. Any label other than the purchase one,
        // including a missing label read as "", falls through to the history branch.
        tbLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String strTabText = tab.getText() != null ? tab.getText().toString() : "";
                if (strTabText.equals("付费购买")) {
                    scrollView.setVisibility(View.VISIBLE);
                    orderList.setVisibility(View.GONE);
                }
                else {
                    // A focusable waiting popup is shown centred over the whole window while the
                    // order history (code 7) loads. The code 7 handler dismisses it.
                    popupWindow = new PopupWindow();
                    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setFocusable(true);
                    View mPop = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
                    popupWindow.setContentView(mPop);
                    popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                    HashMap<String, String> params = new HashMap<>();
                    JsonRequestTask task = new JsonRequestTask("https://app.example/v3/userdata/getpays", 7, params, activity);
                    task.executeOnExecutor(ContentFragment.cachedThreadPool);

                    scrollView.setVisibility(View.GONE);
                    orderList.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

        });

        // Selecting the first tab after the listener is attached starts the page on the purchase
        // panel.
        TabLayout.Tab tbUnpaid2 = tbLayout.getTabAt(0);
        if (tbUnpaid2!=null) tbUnpaid2.select();


        // The cover is decoded from app storage only when a photo name is set. An empty name
        // leaves the layout's own image.
        if ( MainApp.lessonState.bookPhotoName.length() > 0 ) {
            Bitmap bitmap = BitmapFactory.decodeFile(MainApp.filesDir + "/app/" + MainApp.lessonState.bookPhotoName);
            ((ImageView) rootView.findViewById(R.id.ivBookface)).setImageBitmap(bitmap);
        }
        ((TextView)rootView.findViewById(R.id.tvBuybook)).setText(MainApp.lessonState.selectPrompt);
        ((TextView)rootView.findViewById(R.id.tvBuybooksub)).setText(MainApp.lessonState.noSelectionText);

        // priceText stays empty until the code 5 reply arrives.
        priceText = "";
        oldPriceText = (TextView)rootView.findViewById(R.id.tvOldprice);
        // Strike-through is on by default, matching the unpaid state. onResume and the code 5
        // reply adjust it later.
        oldPriceText.getPaint().setFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        this.wxButton = (Button)rootView.findViewById(R.id.btWXBuy);
        this.aliButton = (Button)rootView.findViewById(R.id.btAliBuy);
        this.codeButton = (Button)rootView.findViewById(R.id.btCodePay);

        this.wxButton.setText("微信支付");
        this.wxButton.setOnClickListener(new WxPayClickListener());
        this.aliButton.setText("支付宝支付");
        this.aliButton.setOnClickListener(new AliPayClickListener());
        this.codeButton.setText("扫码支付");
        this.codeButton.setOnClickListener(new CodePayClickListener());
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onDataReceived(int requestCode, String errorMsg, JSONArray result, String blobType, byte[] data) {
        // The reply is a positional array. Index 1 is the original price, 2 the sale price, 3 HTML
        // detail, 4 chapters, 5 the amount paid, 6 the pay time and 7 the valid-until text.
        // Missing prices default to 9999 and a missing paid amount to -1.
        if (requestCode == 5) { // 根据bookid查询单本数字教材的详细信息
            int oldprice, id;
            String detail, chapter, start, end;

            // A zero or missing first value shows PurchaseDialog and calls navigateHome. Parsing
            // of the reply continues after that.
            if (result.optInt(0, 0) == 0) {
                new PurchaseDialog(this.activity).show();
                navigateHome();
            }

            oldprice = result.optInt(1,9999);
            price = result.optInt(2,9999);
            detail = result.optString(3,"");
            chapter = result.optString(4,"");
            id = result.optInt(5,-1);
            start = result.optString(6,"");
            end = result.optString(7,"");
            this.detailText.setText(Html.fromHtml(detail));

            // Prices are integer hundredths. For example, 1250 splits into "12" and "50", giving
            // 原价：12.50. Below 100, adding 100 guarantees three digits, so 5 becomes 105 and its
            // last two digits give 原价：0.05.
            if (oldprice >= 100) {
                priceText = String.valueOf(oldprice);
                priceText = "原价：" + priceText.substring(0, priceText.length() - 2) + "." + priceText.substring(priceText.length() - 2);
            }
            else {
                priceText = String.valueOf(oldprice + 100);
                priceText = "原价：0." + priceText.substring(priceText.length() - 2);
            }

            TextView newprice = (TextView)rootView.findViewById(R.id.tvNewprice);
            String[] chapters;

            if (MainApp.lessonState.hasValidSelection()) {
                oldPriceText.setPaintFlags( oldPriceText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG );
                oldPriceText.setText("本书您已购买");
                newprice.setVisibility(View.INVISIBLE);

                String saletext; // 已付金额，格式化为元
                // Uses the same hundredths formatting for the paid amount. A negative value,
                // including the -1 default, shows ￥0.00.
                if( id >= 100 ) {
                    saletext = String.valueOf(id);
                    saletext = "￥" + saletext.substring(0, saletext.length() - 2) + "." + saletext.substring(saletext.length() -2);
                }
                else if (id >= 0) {
                    saletext = String.valueOf(id + 100);
                    saletext = "￥0." + saletext.substring(saletext.length() - 2);
                }
                else {
                    saletext = "￥0.00";
                }
                // For a bought book the table lists the amount, time and validity of the payment
                // instead of chapters.
                String[] text = {
                        "支付金额：" + saletext,
                        "支付时间：" + start,
                        "有效日期：" + end
                };
                chapters = text;
            }
            else {
                // The original price is shown struck through only when it exceeds the sale price
                // by more than 50 hundredths. For example, 2000 against 1950 hides it (2000 is not
                // above 2000), while 2000 against 1900 shows it.
                if (oldprice > (price + 50)) {
                    oldPriceText.getPaint().setFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    oldPriceText.setText(priceText);
                    oldPriceText.setVisibility(View.VISIBLE);
                } else {
                    oldPriceText.setVisibility(View.GONE);
                }

                newprice.setVisibility(View.VISIBLE);
                // Same two-branch formatting: 990 gives ￥9.90, and 50 becomes 150, giving ￥0.50.
                if (price >= 100) {
                    String strPrice = String.valueOf(price);
                    strPrice = "￥" + strPrice.substring(0, strPrice.length() - 2) + "." + strPrice.substring(strPrice.length() - 2);
                    newprice.setText(strPrice);
                }
                else {
                    String strPrice = String.valueOf(price + 100);
                    strPrice = "￥0." + strPrice.substring(strPrice.length() - 2);
                    newprice.setText(strPrice);
                }

                // Chapters are separated by CRLF. Empty pieces, such as one after a trailing
                // separator, are skipped by the loop below.
                chapters = chapter.split("\r\n");
            }

            for (String s : chapters) {
                if (s.length() <= 0) { continue; }
                // Each line becomes a one-cell TableRow, with the indicator icon drawn at its
                // start as a 28dp square.
                TableRow tbRow = new TableRow(this.activity);
                TextView txView = new TextView(this.activity);
                txView.setLineSpacing(0.0f, 1.2f);
                txView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                txView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                txView.setText(s);
                txView.setTextColor(getResources().getColor(R.color.colorAndroidText));

                // setBounds is needed because setCompoundDrawables, unlike its WithIntrinsicBounds
                // variant, draws the drawable with the bounds it already has.
                Drawable dw = getResources().getDrawable(R.drawable.ic_icon_indicator);
                dw.setBounds(0, 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp28),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp28));
                txView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                txView.setCompoundDrawables(dw, null, null, null);

                tbRow.addView(txView);
                this.contentTable.addView(tbRow);
            }
        }
        else if ( (requestCode == 6) || (requestCode == 8) ) { // 微信支付预生成订单号返回
            String outTradeNo = "", errMsg = "";
            boolean connectionOK = false;
            int status;
            status = result.optInt(0, -1);
            errMsg = result.optString(1, "");
            if ( (status == 0) && errMsg.equals("success") ) {
                outTradeNo = result.optString(2, "");
                connectionOK = true;
            }

            if (connectionOK) {
                // The trade number is stored in lessonState.lessonName before the payload is
                // checked, so it is kept even when payment cannot start.
                MainApp.lessonState.lessonName = outTradeNo;
                JSONObject payResult = result.optJSONObject(3);
                // A reply without a payload object is dropped with no message.
                if (payResult == null) {
                    return;
                }

                String return_code, result_code;
                // A missing return_code or result_code counts as SUCCESS. Only an explicit other
                // value leads to a toast with the server's message or a fallback text.
                return_code = payResult.optString("return_code", "SUCCESS");
                if (return_code.equals("SUCCESS")) {
                    result_code = payResult.optString("result_code", "SUCCESS");
                    if (result_code.equals("SUCCESS")) {
                        String appid, noncestr, mchPackage, partnerid, prepayid, timestamp, sign;
                        appid = payResult.optString("appid");
                        noncestr = payResult.optString("noncestr");
                        mchPackage = payResult.optString("package");
                        partnerid = payResult.optString("partnerid");
                        prepayid = payResult.optString("prepayid");
                        timestamp = payResult.optString("timestamp");
                        sign = payResult.optString("sign");

                        // The API is created and registered with the appid from the payload, not a
                        // fixed id. If AppUtils.checkWeChatSupport reports false, the request is
                        // abandoned without a message.
                        IWXAPI msgApi = WXAPIFactory.createWXAPI(this.activity, appid);
                        msgApi.registerApp(appid);
                        if (!AppUtils.checkWeChatSupport(msgApi)) {
                            return;
                        }

                        // Each PayReq field is copied from the payload as is. An absent key yields
                        // an empty string from optString.
                        PayReq request = new PayReq();
                        request.appId = appid;
                        request.nonceStr = noncestr;
                        request.packageValue = mchPackage;
                        request.partnerId = partnerid;
                        request.prepayId = prepayid;
                        request.timeStamp = timestamp;
                        request.sign = sign;
                        msgApi.sendReq(request);
                    } else {
                        errMsg = payResult.optString("err_code_des", "微信支付失败。");
                        Toast.makeText(this.activity, errMsg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    errMsg = payResult.optString("return_msg", "微信支付调用返回错误。");
                    Toast.makeText(this.activity, errMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ( requestCode == 7 ) { // 获取历史订单列表
            // Each entry is itself an array: title, subtitle, face file name, trade number, pay
            // time and valid time at 0 to 5, pay type at 8, book id at 9 and face URL at 10. A
            // non-array entry makes getJSONArray throw, and the catch then discards the whole
            // list.
            try {
                ArrayList<OrderItem> historyData = new ArrayList<>();

                if (result != null) {
                    for (int i = 0; i < result.length(); ++i) {
                        JSONArray item = result.getJSONArray(i);

                        String title = item.optString(0, "");
                        String subtitle = item.optString(1, "");
                        String face = item.optString(2, "");
                        String tradeno = item.optString(3, "");
                        String paytime = item.optString(4, "");
                        String validtime = item.optString(5, "");
                        int paiday = item.optInt(6, -1);
                        int goldday = item.optInt(7, 0);
                        int paytype = item.optInt(8, 0);
                        int bookid = item.optInt(9, 0);
                        String face2 = item.optString(10, "");

                        // The book's face folder is created up front so the adapter's cover path
                        // sits in an existing folder. An entry whose folder neither exists nor can
                        // be made is left out of the list.
                        String json_path = MainApp.filesDir + "/book" + bookid + "/face/";
                        File dir = new File(json_path);
                        if (dir.exists() || dir.mkdirs()) {
                            OrderItem ord = new OrderItem();
                            ord.title = title + " " + subtitle;
                            ord.faceFile = face;
                            ord.tradeNo = tradeno;
                            ord.payTime = paytime;
                            ord.validTime = validtime;
                            // Pay type codes map to labels: 0 and 1 for the two app payments, 2
                            // and 3 for their scan variants, 99 for entries created manually by
                            // support, and 101 for verification code. Any other value gets the
                            // unknown label.
                            ord.payType = paytype == 0 ? "微信支付":
                                    paytype == 1 ? "支付宝支付":
                                            paytype == 2 ? "微信扫码":
                                                    paytype == 3 ? "支付宝扫码":
                                                            paytype == 99 ? "客服手动生成":
                                                                    paytype == 101 ? "验证码":"未知";
                            ord.bookId = bookid;
                            ord.faceUrl = face2;
                            historyData.add(ord);
                        }
                    }
                }
                // An empty history keeps whatever adapter the list already had and only shows a
                // toast.
                if ( historyData.size() > 0 ) {
                    OrderAdapter adapter = new OrderAdapter(this.getActivity(), historyData);
                    orderList.setAdapter(adapter);
                }
                else {
                    Toast.makeText(this.activity, "您没有任何历史订单。", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The dismissal sits outside the try, so the waiting popup closes even when parsing
            // fails.
            if (this.popupWindow != null) {
                this.popupWindow.dismiss();
                this.popupWindow = null;
            }
        }
        else if ( (requestCode == 10) || (requestCode == 11) ) { // 支付宝支付
            // Codes 10 and 11 share one path. Index 0 is the order info, saved in
            // lessonState.lessonName, and index 1 is the parameter string; "FAIL" or a missing
            // value stops before any payment starts.
            payHandler = new PayResultHandler();
            String orderInfo = result.optString(0, "");
            String payParams = result.optString(1, "FAIL");
            if ( payParams.equals("FAIL") ) return;
            MainApp.lessonState.lessonName = orderInfo;

            // payV2 blocks until the payment UI finishes, so it runs on a new thread and hands its
            // result map to payHandler as message 1.
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(activity);
                    Map<String, String> result = alipay.payV2(payParams, true);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    payHandler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }

    /**
     * Holds one history row as parsed from a code 7 reply. faceFile is a file name under the
     * book's face folder, and faceUrl is where a missing cover is fetched from.
     */
    public static class OrderItem {
        public String title;
        public String faceFile;
        public String tradeNo;
        public String payTime;
        public String validTime;
        public String payType;
        public int bookId;
        public String faceUrl;
    }

    /**
     * Adapts the order list to item_orderlist rows, reusing inflated rows through a ViewHolder
     * kept in each row's tag.
     */
    public static class OrderAdapter extends BaseAdapter {
        public ArrayList<OrderItem> orders;
        public LayoutInflater inflater;

        public OrderAdapter(Context aContext, ArrayList<OrderItem> o) {
            this.orders = o;
            this.inflater = LayoutInflater.from(aContext);
        }

        @Override
        public int getCount() {
            return this.orders.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply list positions.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_orderlist, parent, false);

                holder = new ViewHolder();
                holder.cover = (ImageView)convertView.findViewById(R.id.imgBook);
                holder.bookName = (TextView)convertView.findViewById(R.id.tvBookname);
                holder.payDate = (TextView)convertView.findViewById(R.id.tvPaydate);
                holder.validDate = (TextView)convertView.findViewById(R.id.tvValiddate);
                holder.tradeNo = (TextView)convertView.findViewById(R.id.tvTradeno);
                holder.userType = (TextView)convertView.findViewById(R.id.tvUsertype);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            OrderItem item = this.orders.get(position);
            // The cover's tag records which item the row currently shows. The load callback
            // compares against it so that a recycled row does not receive an older item's image.
            holder.cover.setTag(item);

            String json_path = MainApp.filesDir + "/book" + item.bookId + "/face/" + item.faceFile;
            File file = new File(json_path);
            // A cover file that is missing, not a regular file or empty starts ImageLoadTask with
            // the URL and the local path. Otherwise the stored file is decoded directly on this
            // call.
            if ( !file.exists() || !file.isFile() || (file.length() <= 0) ) {
                new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        if (holder.cover.getTag() != item) { return; }
                        holder.cover.setImageBitmap(bitmap);
                    }
                }, true).executeOnExecutor(ContentFragment.cachedThreadPool, item.faceUrl, json_path);
            }
            else {
                holder.cover.setImageBitmap(BitmapFactory.decodeFile(json_path));
            }

            holder.bookName.setText(item.title);
            holder.payDate.setText("付款时间：" + item.payTime);
            holder.validDate.setText("有效期：" + item.validTime);
            holder.tradeNo.setText("单号：" + item.tradeNo);
            holder.userType.setText("支付方式：" + item.payType);

            return convertView;
        }

        /**
         * Caches a row's child views so getView looks them up only once per inflated row.
         */
        public static class ViewHolder {
            public ImageView cover;
            public TextView bookName;
            public TextView payDate;
            public TextView validDate;
            public TextView tradeNo;
            public TextView userType;
        }
    }


    /**
     * Receives the result map posted by the Alipay payment thread and opens Alipayresult with it.
     */
    @SuppressLint("HandlerLeak")
    public class PayResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Only message 1 is handled; any other what value is ignored.
            if (msg.what == 1) {
                // 支付宝支付结束消息
                Map<String, String> resultMap = (Map<String, String>) msg.obj;
                String payResult = null;

                // Only resultStatus is forwarded. A null map or a missing key sends a null RESULT
                // extra.
                if (resultMap != null) {
                    for (String key : resultMap.keySet()) {
                        if (TextUtils.equals(key, "resultStatus")) {
                            payResult = resultMap.get(key);
                        } else if (TextUtils.equals(key, "result") || TextUtils.equals(key, "memo")) {
                            String result = resultMap.get(key);
                        }
                    }
                }
                Intent intent = new Intent(activity, Alipayresult.class);
                intent.putExtra("RESULT", payResult);
                startActivity(intent);
            }
        }
    }


    /**
     * Starts the app-pay order. A book already bought only gets a toast; otherwise market id, book
     * id, sale price and device id go out as request 6, whose reply onDataReceived turns into a
     * PayReq.
     */
    public class WxPayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            if (MainApp.lessonState.hasValidSelection()) {
                Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
                return;
            }

            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("marketid", "D");
            dataMap.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            dataMap.put("saleprice", String.valueOf(price));
            dataMap.put("deviceid", MainApp.deviceId);

            JsonRequestTask task = new JsonRequestTask("https://app.example/v3/WXpay/wxreqpay", 6, dataMap, activity);
            task.executeOnExecutor(ContentFragment.cachedThreadPool);
        }
    }

    /**
     * Works like WxPayClickListener but sends request 10, whose reply runs payV2 on a background
     * thread.
     */
    public class AliPayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (MainApp.lessonState.hasValidSelection()) {
                Toast.makeText(activity, "本用户已经购买此书，请勿重复购买。", Toast.LENGTH_SHORT).show();
                return;
            }

            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("marketid", "D");
            dataMap.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            dataMap.put("saleprice", String.valueOf(price));
            dataMap.put("deviceid", MainApp.deviceId);

            JsonRequestTask task = new JsonRequestTask("https://app.example/v3/ALIpay/alireqpay", 10, dataMap, activity);
            task.executeOnExecutor(ContentFragment.cachedThreadPool);
        }
    }

    public class CodePayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The label set in onResume decides the action. The scan-to-pay label opens Qcodepay
            // with the sale price; any other label opens the store listing for rating.
            if ("扫码支付".equals(codeButton.getText().toString())){
                Intent intent = new Intent(activity, Qcodepay.class);
                intent.putExtra("saleprice", String.valueOf(price));
                startActivity(intent);
            } else {
                // 跳转到应用市场评价页面。
                try {
                    Uri uri = Uri.parse("market://details?id=com.brineria.czyydct");
                    Intent scoreIntent = new Intent(Intent.ACTION_VIEW, uri);
                    scoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(scoreIntent);
                } catch (Exception e) {
                    Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }
}
