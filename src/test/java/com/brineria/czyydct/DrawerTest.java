package com.brineria.czyydct;

import static com.brineria.czyydct.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.brineria.czyydct.aliapi.Alipayresult;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.qcode.Qcodepay;
import com.brineria.czyydct.wxapi.WXEntryActivity;
import com.brineria.czyydct.wxapi.WXPayEntryActivity;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Before
    public void newInstall() {
        restartApp();
    }

    /** First run up to MainActivity, agreeing to the privacy terms (no book chosen yet). */
    private static MainActivity openMain() {
        SplashActivity splash = startSplash();
        click(dialogView(latestDialog()), "同意");
        return followToMain(splash);
    }

    /** First run, then chooses the book of this row from the start's "请选择年级和课本" prompt. */
    private static MainActivity openBook(int row) {
        MainActivity main = openMain();
        click(dialogView(latestDialog()), "确认");
        ListView books = main.findViewById(R.id.lvBooks);
        waitUntil("the book list", () -> books.getAdapter().getCount() == 2);
        clickItem(books, row);
        waitUntil("the book's columns", () -> ((GridView) main.findViewById(R.id.gvFunctions)).getAdapter().getCount() > 0);
        return main;
    }

    /** Opens the drawer and taps the entry of its menu with this title (it must be shown). */
    private static void drawer(MainActivity main, String title) {
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = main.navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            Menu sub = menu.getItem(i).getSubMenu();
            for (int j = 0; j < sub.size(); j++) {
                if (sub.getItem(j).getTitle().toString().equals(title)) {
                    assertTrue(title, sub.getItem(j).isVisible());
                    menu.performIdentifierAction(sub.getItem(j).getItemId(), 0);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    private static String shown(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The intent WeChat sends back to the app's entry activity with its response. */
    private static Intent fromWeChat(Class<?> entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), entry).putExtras(bundle);
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra("_mmessage_sdkVersion", 638058496);
        intent.putExtra("_mmessage_appPackage", "com.tencent.mm");
        intent.putExtra("_mmessage_content", "weixin://sendresp");
        intent.putExtra("_mmessage_checksum",
                com.tencent.mm.opensdk.channel.a.a.a("weixin://sendresp", 638058496, "com.tencent.mm"));
        return intent;
    }

    @Test
    public void soundSettingsAreKeptOnTheNextStart() {
        MainActivity main = openMain();
        drawer(main, "系统设置");
        assertEquals("SoundSetting", main.uiState.cachePath);
        Switch sound = main.findViewById(R.id.swSound);
        assertTrue(sound.isChecked());
        sound.performClick();
        ((SeekBar) main.findViewById(R.id.sbInterval)).setProgress(3);
        ((SeekBar) main.findViewById(R.id.sbRepeat)).setProgress(1);
        assertEquals("读音间隔：3秒", shown(main, R.id.tvInterval));
        assertEquals("重复次数：2次", shown(main, R.id.tvRepeat));
        assertFalse(MainApp.lessonState.visible);

        restartApp();
        assertFalse(MainApp.lessonState.visible);
        MainActivity again = followToMain(startSplash());
        drawer(again, "系统设置");
        assertFalse(((Switch) again.findViewById(R.id.swSound)).isChecked());
        assertEquals(3, ((SeekBar) again.findViewById(R.id.sbInterval)).getProgress());
        assertEquals("重复次数：2次", shown(again, R.id.tvRepeat));
    }

    @Test
    public void productInfoShowsTheBookAndOpensPolicyLicenceBookListAndShare() {
        MainActivity main = openBook(0);
        waitUntil("the cover", () -> new File(MainApp.filesDir + "/app/cover101.png").length() > 0);
        drawer(main, "产品信息");
        assertEquals("当前课本：小学英语三年级上册 三年级 上学期", shown(main, R.id.tvBook));
        assertEquals("用户ID：D" + MainApp.lessonState.userId + "-B101", shown(main, R.id.tvUser));
        assertNotNull(((ImageView) main.findViewById(R.id.ivBook)).getDrawable());

        click(content(main), "隐私政策");
        waitUntil("the policy", () -> text(dialogView(latestDialog())).contains("隐私政策"));
        latestDialog().dismiss();
        click(content(main), "用户协议");
        waitUntil("the licence", () -> text(dialogView(latestDialog())).contains("用户许可协议"));
        latestDialog().dismiss();

        click(content(main), "推荐给朋友");
        assertTrue(MainApp.lessonState.lessonId.startsWith("Share"));
        click(content(main), "选择课本");
        assertEquals("SelectBook", main.uiState.cachePath);
    }

    @Test
    public void contactUsShowsTheUserIdAndBackGoesHome() {
        MainActivity main = openMain();
        drawer(main, "联系我们");
        assertEquals("ContactUs", main.uiState.cachePath);
        assertTrue(text(content(main)).contains("用户ID：D" + MainApp.lessonState.userId + "-B0"));
        // settings and product info open only from home, purchase and book list
        drawer(main, "系统设置");
        assertEquals("ContactUs", main.uiState.cachePath);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HOME", main.uiState.cachePath);
    }

    @Test
    public void purchasePageShowsPriceChaptersOrdersAndThePayWays() {
        MainActivity main = openBook(0);
        drawer(main, "激活使用");
        assertEquals("GoBuy", main.uiState.cachePath);
        waitUntil("the price", () -> shown(main, R.id.tvNewprice).equals("￥19.90"));
        assertEquals("原价：30.00", shown(main, R.id.tvOldprice));
        assertTrue(text(main.findViewById(R.id.tbContentlist)).contains("Unit 2 Colours 颜色"));

        click(content(main), "微信支付");
        waitUntil("the WeChat check", () -> "未检测到微信，请先下载安装微信。".equals(ShadowToast.getTextOfLatestToast()));

        click(content(main), "支付宝支付");
        Intent[] alipay = new Intent[1];
        waitUntil("the Alipay result", () -> (alipay[0] = shadowOf(main).getNextStartedActivity()) != null);
        Alipayresult aliResult = Robolectric.buildActivity(Alipayresult.class, alipay[0]).setup().get();
        assertEquals("支付失败，正在返回。如未能返回请点击。", aliResult.backButton.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("the return to the app", () -> aliResult.isFinishing());

        ((TabLayout) main.findViewById(R.id.tbLayout)).getTabAt(1).select();
        waitUntil("the orders", () -> "您没有任何历史订单。".equals(ShadowToast.getTextOfLatestToast()));
        ((TabLayout) main.findViewById(R.id.tbLayout)).getTabAt(0).select();

        click(content(main), "扫码支付");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Qcodepay.class.getName(), next.getComponent().getClassName());
        assertEquals("1990", next.getStringExtra("saleprice"));
        Qcodepay qr = Robolectric.buildActivity(Qcodepay.class, next).setup().get();
        Button check = qr.findViewById(R.id.ButtonBack);
        waitUntil("the pay code", () -> check.isEnabled());
        assertNotNull(((ImageView) qr.findViewById(R.id.ivQRCode)).getDrawable());
        check.performClick();
        waitUntil("the unpaid answer", () -> check.getText().toString().startsWith("尚未收到您的支付"));
        assertFalse(qr.isFinishing());
        assertFalse(MainApp.lessonState.hasValidSelection());

        server().recordPurchase(MainApp.lessonState.userId, 101);
        check.performClick();
        waitUntil("the paid answer", () -> qr.isFinishing());
        assertTrue(MainApp.lessonState.hasValidSelection());
    }

    @Test
    public void unpaidOrderLeavesTheBookUnboughtAndARecordedPurchaseOpensIt() {
        MainActivity main = openBook(0);
        int user = MainApp.lessonState.userId;
        drawer(main, "激活使用");
        waitUntil("the price", () -> shown(main, R.id.tvNewprice).equals("￥19.90"));
        click(content(main), "微信支付");
        waitUntil("the order", () -> MainApp.lessonState.lessonName != null);
        String tradeNo = MainApp.lessonState.lessonName;

        PayResp paid = new PayResp();
        paid.errCode = 0;
        WXPayEntryActivity result = Robolectric.buildActivity(WXPayEntryActivity.class,
                fromWeChat(WXPayEntryActivity.class, paid)).setup().get();
        assertEquals("正在支付，请稍候......", result.backButton.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("the unpaid answer", () -> result.backButton.getText().toString().equals("支付出现问题，请稍后再试，点击返回。"));
        assertFalse(MainApp.lessonState.hasValidSelection());
        assertEquals("购买", main.menuBack.getTitle().toString());

        server().recordPurchase(user, 101);
        WXPayEntryActivity again = Robolectric.buildActivity(WXPayEntryActivity.class,
                fromWeChat(WXPayEntryActivity.class, paid)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("the paid answer", () -> again.backButton.getText().toString().startsWith("支付成功"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("the return to the app", () -> again.isFinishing());
        assertTrue(MainApp.lessonState.hasValidSelection());
        assertEquals("首页", main.menuBack.getTitle().toString());

        ((TabLayout) main.findViewById(R.id.tbLayout)).getTabAt(1).select();
        ListView orders = main.findViewById(R.id.lvOrderlist);
        waitUntil("the orders", () -> orders.getAdapter() != null && orders.getAdapter().getCount() == 1);
        String row = text(rowView(orders, 0));
        assertTrue(row, row.contains("单号：" + tradeNo) && row.contains("支付方式：微信支付"));

        restartApp();
        View prompt = dialogView(latestDialog());
        MainActivity reopened = followToMain(startSplash());
        waitUntil("the book's columns", () -> ((GridView) reopened.findViewById(R.id.gvFunctions)).getAdapter().getCount() == 9);
        assertEquals(prompt, dialogView(latestDialog()));
        assertTrue(MainApp.lessonState.hasValidSelection());
    }

    @Test
    public void drawerHeaderShowsTheIdAndQrAndTheMarketOpensFromTheThirdStart() {
        MainActivity main = openMain();
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ID：D" + MainApp.lessonState.userId + "-B0", main.userIdText.getText().toString());
        TextView qr = main.navigationView.findViewById(R.id.tvQcode);
        assertTrue(qr.getText().toString().startsWith("扫码下载本App"));
        assertNotNull(qr.getCompoundDrawables()[3]);
        assertTrue(main.navigationView.getMenu().findItem(R.id.menu_activateuse).isVisible());
        assertFalse(main.navigationView.getMenu().findItem(R.id.menu_market).isVisible());

        restartApp();
        followToMain(startSplash());
        restartApp();
        MainActivity third = followToMain(startSplash());
        assertTrue(third.navigationView.getMenu().findItem(R.id.menu_market).isVisible());
        drawer(third, "应用市场");
        ListView apps = third.findViewById(R.id.lvApps);
        waitUntil("the market", () -> apps.getAdapter().getCount() == 2);
        String first = text(rowView(apps, 0));
        assertTrue(first, first.contains("小学英语单词通") && first.contains("扫码下载（点击放大）"));
        waitUntil("the screenshots saved", () -> new File(MainApp.filesDir + "/app/market_words_2.png").length() > 0
                && new File(MainApp.filesDir + "/app/market_maths_1.png").length() > 0);
    }

    @Test
    public void weChatReturnsToTheEntryAfterShareAndRejectsAForeignLoginState() {
        MainActivity main = openMain();
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        main.navigationView.findViewById(R.id.tvQcode).performClick();
        assertTrue(MainApp.lessonState.lessonId.startsWith("Share"));

        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = BaseResp.ErrCode.ERR_OK;
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(WXEntryActivity.class, shared)).setup().get();
        assertEquals(View.GONE, entry.findViewById(R.id.container).getVisibility());
        assertEquals("微信分享成功。", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());

        SendAuth.Resp login = new SendAuth.Resp();
        login.errCode = BaseResp.ErrCode.ERR_OK;
        login.state = "ReLogin12345678";
        login.code = "code1";
        WXEntryActivity foreign = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(WXEntryActivity.class, login)).setup().get();
        assertEquals("微信验证失败。", ShadowToast.getTextOfLatestToast());
        assertFalse(foreign.isFinishing());
    }
}
