/*
 * This is a stand-in for the app's server (the drawer's part: purchase, orders, accounts, app market), which
 * can't be had. Prices and market apps come from data/drawer (prices.json, marketapp.json), screenshots from
 * data/files/drawer. Pay orders are made on request and kept in memory; WeChat and Alipay are not reached:
 * an order counts as paid only when the book is in the user's recorded purchases (StubServer.recordPurchase,
 * which only tests call), and an account is found only when a test recorded it (recordAccount).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.ApiRequest.ApiError;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class DrawerApi {
    private static final String WX_APPID = "YOUR_WECHAT_APP_ID";
    private static final String WX_PARTNER = "1900000109";
    private static final String ALI_APPID = "2021000000000000";
    private static final String SIGN_KEY = "stubserver-drawer";
    private static final long DAY = 24L * 3600 * 1000;

    /** One pay order: payType 0 WeChat, 1 Alipay, 2 WeChat QR code. */
    static class Order {
        String tradeNo, deviceId;
        int userId, bookId, price, payType;
        long created;
    }

    private final StubServer s;
    private final JsonObject prices;
    private final JsonArray marketApps;
    private final Map<String, Order> orders = new LinkedHashMap<>();   // tradeNo -> order, guarded by s
    private final Map<String, Integer> accounts = new HashMap<>();     // "wx:<code>" | "ali:<userid>" -> userId
    private int orderCount;

    DrawerApi(StubServer s) throws IOException {
        this.s = s;
        prices = JsonParser.parseString(StubServer.readText(s.dataDir.resolve("drawer/prices.json"))).getAsJsonObject();
        marketApps = JsonParser.parseString(StubServer.readText(s.dataDir.resolve("drawer/marketapp.json"))).getAsJsonArray();
        s.api.put("/v3/bookdata/bookdetail", this::bookdetail);
        s.api.put("/v3/wxpay/wxreqpay", req -> newOrder(req, 0));
        s.api.put("/v3/wxpay/codepay", req -> newOrder(req, 2));
        s.api.put("/v3/alipay/alireqpay", req -> newOrder(req, 1));
        s.api.put("/v3/wxpay/querypay", req -> querypay(req, "SUCCESS", "NOTPAY"));
        s.api.put("/v3/alipay/querypay", req -> querypay(req, "TRADE_SUCCESS", "WAIT_BUYER_PAY"));
        s.api.put("/v3/userdata/getpays", this::getpays);
        s.api.put("/v3/wxpay/qrcode", this::qrcode);
        s.api.put("/v3/wxpay/findpay", req -> findpay(req, "wx:" + req.str("code")));
        s.api.put("/v3/alipay/findpay", req -> findpay(req, "ali:" + req.str("aliuserid")));
        s.api.put("/v3/wxpay/findwxuser", req -> finduser(req, "wx:" + req.str("code")));
        s.api.put("/v3/alipay/findaliuser", req -> finduser(req, "ali:" + req.str("aliuserid")));
        s.api.put("/v3/alipay/findaliauth", this::findaliauth);
        s.api.put("/v3/ufiles/marketapp", this::marketapp);
    }

    /** Links a WeChat auth code ("wx:<code>") or Alipay user id ("ali:<id>") to a user (only tests do this). */
    public void recordAccount(String account, int userId) {
        synchronized (s) {
            accounts.put(account, userId);
        }
    }

    private JsonObject price(int bookId) throws ApiError {
        s.book(bookId);
        JsonObject p = prices.getAsJsonObject(String.valueOf(bookId));
        if (p == null) {
            throw new ApiError(1, "本书暂不销售 / not for sale: " + bookId);
        }
        return p;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** The user's latest order of the book, or null (call holding s). */
    private Order lastOrder(int userId, int bookId) {
        Order found = null;
        for (Order o : orders.values()) {
            if (o.userId == userId && o.bookId == bookId) found = o;
        }
        return found;
    }

    /** [onSale, oldPrice, price, detailHtml, chapters "\r\n", paid (-1 none), payTime, validUntil] (cents). */
    private JsonArray bookdetail(ApiRequest req) throws ApiError {
        int bookId = req.integer("bookid");
        JsonObject p = price(bookId);
        StringBuilder chapters = new StringBuilder();
        for (JsonElement u : s.book(bookId).getAsJsonArray("units")) {
            JsonObject unit = u.getAsJsonObject();
            chapters.append(unit.get("name").getAsString()).append(' ').append(unit.get("title").getAsString())
                    .append(' ').append(unit.get("titleCn").getAsString()).append("\r\n");
        }
        int paid = -1;
        String payTime = "", validUntil = "";
        synchronized (s) {
            Order o = lastOrder(req.userId(), bookId);
            if (o != null && s.purchases.getOrDefault(req.userId(), Set.of()).contains(bookId)) {
                paid = o.price;
                payTime = time(o.created);
                validUntil = time(o.created + p.get("days").getAsInt() * DAY);
            }
        }
        return StubServer.array(p.get("onSale").getAsInt(), p.get("oldPrice").getAsInt(), p.get("price").getAsInt(),
                p.get("detail").getAsString(), chapters.toString(), paid, payTime, validUntil);
    }

    /**
     * Makes an order at the book's price. WeChat app pay: [0, "success", tradeNo, {PayReq fields, return_code,
     * result_code}]; Alipay: [tradeNo, orderString]; WeChat QR code: [tradeNo, codeUrl].
     */
    private JsonArray newOrder(ApiRequest req, int payType) throws ApiError {
        int bookId = req.integer("bookid");
        req.str("marketid");
        JsonObject p = price(bookId);
        if (p.get("onSale").getAsInt() == 0) {
            throw new ApiError(1, "本书暂不销售 / not for sale: " + bookId);
        }
        if (req.integer("saleprice") != p.get("price").getAsInt()) {
            throw new ApiError(1, "价格已变动，请重新进入购买页面 / price changed");
        }
        Order o = new Order();
        synchronized (s) {
            o.created = System.currentTimeMillis();
            o.tradeNo = "D" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(o.created)) + (++orderCount);
            o.userId = req.userId();
            o.bookId = bookId;
            o.price = p.get("price").getAsInt();
            o.payType = payType;
            o.deviceId = req.params.getOrDefault("deviceid", "");
            orders.put(o.tradeNo, o);
        }
        if (payType == 2) {
            return StubServer.array(o.tradeNo, "weixin://wxpay/bizpayurl?pr=" + o.tradeNo);
        }
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(o.created / 1000);
        if (payType == 1) {
            String bizContent = "{\"out_trade_no\":\"" + o.tradeNo + "\",\"total_amount\":\"" + o.price / 100 + "."
                    + String.format("%02d", o.price % 100) + "\",\"subject\":\"" + s.book(bookId).get("name").getAsString() + "\"}";
            String query = "app_id=" + ALI_APPID + "&biz_content=" + bizContent + "&charset=utf-8"
                    + "&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=" + time(o.created) + "&version=1.0";
            return StubServer.array(o.tradeNo, query + "&sign=" + digest("SHA-256", query + SIGN_KEY));
        }
        TreeMap<String, String> pay = new TreeMap<>();
        pay.put("appid", WX_APPID);
        pay.put("noncestr", nonce);
        pay.put("package", "Sign=WXPay");
        pay.put("partnerid", WX_PARTNER);
        pay.put("prepayid", "wx" + nonce.substring(0, 16) + o.tradeNo);
        pay.put("timestamp", timestamp);
        StringBuilder toSign = new StringBuilder();
        for (Map.Entry<String, String> e : pay.entrySet()) {
            toSign.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        JsonObject obj = new JsonObject();
        pay.forEach(obj::addProperty);
        obj.addProperty("sign", digest("MD5", toSign + "key=" + SIGN_KEY).toUpperCase());
        obj.addProperty("return_code", "SUCCESS");
        obj.addProperty("result_code", "SUCCESS");
        JsonArray out = StubServer.array(0, "success", o.tradeNo);
        out.add(obj);
        return out;
    }

    /** [paid | notPaid]: paid only when the order's book is in the user's recorded purchases. */
    private JsonArray querypay(ApiRequest req, String paid, String notPaid) throws ApiError {
        String tradeNo = req.str("tradeno");
        int bookId = req.integer("bookid");
        req.str("marketid");
        synchronized (s) {
            Order o = orders.get(tradeNo);
            if (o == null || o.userId != req.userId() || o.bookId != bookId) {
                throw new ApiError(1, "没有这个订单 / no such order: " + tradeNo);
            }
            return StubServer.array(s.purchases.getOrDefault(o.userId, Set.of()).contains(bookId) ? paid : notPaid);
        }
    }

    /**
     * The user's recorded purchases: [[title, subtitle, faceFile, tradeNo, payTime, validTime, paidDays, giftDays,
     * payType, bookId, faceUrl], ...]; a purchase without an order of this user was made by hand (payType 99).
     */
    private JsonArray getpays(ApiRequest req) throws ApiError {
        JsonArray rows = new JsonArray();
        synchronized (s) {
            for (int bookId : s.purchases.getOrDefault(req.userId(), Set.of())) {
                JsonObject b = s.book(bookId);
                int days = price(bookId).get("days").getAsInt();
                Order o = lastOrder(req.userId(), bookId);
                rows.add(StubServer.array(b.get("name").getAsString(), b.get("gradeSem").getAsString(),
                        b.get("cover").getAsString(), o == null ? "" : o.tradeNo, o == null ? "" : time(o.created),
                        o == null ? "" : time(o.created + days * DAY), days, 0, o == null ? 99 : o.payType, bookId,
                        req.fileUrl(b.get("cover").getAsString())));
            }
        }
        return rows;
    }

    /** [noncestr, timestamp, signature] for WeChat's QR code login (DiffDevOAuth). */
    private JsonArray qrcode(ApiRequest req) {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String signature = digest("SHA-1", "appid=" + WX_APPID + "&noncestr=" + nonce + "&sdk_ticket=" + SIGN_KEY
                + "&timestamp=" + timestamp);
        return StubServer.array(nonce, timestamp, signature);
    }

    /** The account's bought books: [[keyId, userId, bookId, bookName, grade, dueDate, deviceId, authLevel], ...]. */
    private JsonArray findpay(ApiRequest req, String account) throws ApiError {
        JsonArray rows = new JsonArray();
        synchronized (s) {
            Integer userId = accounts.get(account);
            if (userId == null) return rows;
            for (int bookId : s.purchases.getOrDefault(userId, Set.of())) {
                JsonObject b = s.book(bookId);
                Order o = lastOrder(userId, bookId);
                long from = o == null ? System.currentTimeMillis() : o.created;
                rows.add(StubServer.array(rows.size() + 1, userId, bookId, b.get("name").getAsString(),
                        b.get("gradeSem").getAsString(), time(from + price(bookId).get("days").getAsInt() * DAY),
                        o == null ? "" : o.deviceId, 1));
            }
        }
        return rows;
    }

    /** [userId (0 none), "bookId;bookId"]: the account's user and bought books. */
    private JsonArray finduser(ApiRequest req, String account) throws ApiError {
        req.str("deviceid");
        req.integer("bookid");
        synchronized (s) {
            Integer userId = accounts.get(account);
            if (userId == null) return StubServer.array(0, "");
            List<String> ids = new ArrayList<>();
            for (int bookId : s.purchases.getOrDefault(userId, Set.of())) ids.add(String.valueOf(bookId));
            return StubServer.array(userId, String.join(";", ids));
        }
    }

    /** [authInfo]: the signed string for Alipay's account authorisation (AuthTask.authV2). */
    private JsonArray findaliauth(ApiRequest req) {
        String info = "apiname=com.alipay.account.auth&app_id=" + ALI_APPID + "&app_name=mc&auth_type=AUTHACCOUNT"
                + "&biz_type=openservice&method=alipay.open.auth.sdk.code.get&pid=" + WX_PARTNER
                + "&product_id=APP_FAST_LOGIN&scope=kuaijie&sign_type=RSA2&target_id=" + UUID.randomUUID();
        return StubServer.array(info + "&sign=" + digest("SHA-256", info + SIGN_KEY));
    }

    /** [[appId, title, "", "", fileName, localLink, "img1##img2", "url1##url2"], ...] */
    private JsonArray marketapp(ApiRequest req) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : marketApps) {
            JsonObject a = e.getAsJsonObject();
            List<String> names = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            for (JsonElement img : a.getAsJsonArray("images")) {
                names.add(img.getAsString());
                urls.add(req.fileUrl("drawer/" + img.getAsString()));
            }
            rows.add(StubServer.array(a.get("appId").getAsString(), a.get("title").getAsString(), "", "",
                    a.get("fileName").getAsString(), a.get("localLink").getAsString(),
                    String.join("##", names), String.join("##", urls)));
        }
        return rows;
    }

    private static String digest(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
