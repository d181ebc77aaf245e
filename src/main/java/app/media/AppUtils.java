/*
 * Static helpers for signing requests, decoding responses, rendering QR codes, compositing
 * bitmaps, file housekeeping, PCM-to-WAV conversion, text fitting and score mapping.
 * buildSignedQuery builds a sorted query, adds an MD5 hash of the app's first signing certificate,
 * and passes the result through hmacSha1Base64 keyed with MainApp.signature. createQrCode renders
 * the ZXing bit matrix and can hand off to overlayBitmap to draw a centered image.
 * readResponseBody uses readAllBytes, which closes the stream it reads, so callers give up
 * ownership of that stream.
 */
package app.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.brineria.czyydct.application.MainApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.text.StringUtils;

/**
 * Has no state; every member is static and reads shared data only through MainApp.
 */
public class AppUtils {

    /**
     * Copying into a TreeMap sorts the pairs by key, so the signed text does not depend on the
     * caller's map order. Empty values and the "signal" key are dropped, and each kept pair ends
     * with "&". For example, {b=2, a=1, signal=x, c=""} gives "a=1&b=2&". The signed text is that
     * query plus "appsignature=" and the certificate hash. Mode 1 returns "?" plus the query plus
     * the URL-encoded signal. Any other mode returns only the Base64 MAC.
     */
    public static String buildSignedQuery(Map<String, String> params, int mode) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        TreeMap<String, String> sortedParams = new TreeMap<>(params);
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = sortedParams.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            // "signal" holds the signature itself, so it is kept out of the text being signed.
            if (!key.equals("signal") && !value.equals("")) {
                builder.append(key);
                builder.append("=");
                builder.append(value);
                builder.append("&");
            }
        }

        String query = builder.toString();
        String signatureHash = "";
        Context context = MainApp.instance.getApplicationContext();

        Signature[] signatures = null;
        try {
            // A NameNotFoundException is swallowed and leaves signatures null.
            PackageInfo info = context.getPackageManager().getPackageInfo("com.brineria.czyydct", PackageManager.GET_SIGNATURES);
            if (info != null)
                signatures = info.signatures;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // If signatures is null or empty, the exception is caught and signatureHash stays empty,
        // so signing still goes ahead.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(signatures[0].toByteArray());

            byte[] signatureBytes = md.digest();

            signatureHash = toHex(signatureBytes);
        } catch (Exception e) {
        }
        // The appsignature pair goes only into the signed text; the query returned in mode 1 does
        // not include it.
        StringBuilder sb = new StringBuilder();
        sb.append(query);
        sb.append("appsignature=");
        sb.append(signatureHash);
        String signedData = sb.toString();

        // Passing mode on to hmacSha1Base64 URL-encodes the MAC in this branch, so it can go
        // straight into a URL.
        if (mode == 1) {
            sb = new StringBuilder();
            sb.append("?");
            sb.append(query);
            sb.append("&signal=");
            sb.append(hmacSha1Base64(signedData, MainApp.signature, mode));
            return sb.toString();
        }

        return hmacSha1Base64(signedData, MainApp.signature, mode);
    }

    /**
     * The gzip wrapper is used only when the encoding mentions "gzip". If building it throws, the
     * raw stream is read instead. The bytes are always decoded as UTF-8. If reading fails, the
     * stack trace is printed and "" is returned.
     */
    public static String readResponseBody(InputStream in, String encoding) {
        GZIPInputStream gin = null;
        if (encoding != null && !encoding.equals("") && encoding.contains("gzip")) {
            try {
                gin = new GZIPInputStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            byte[] bytes;
            if (gin == null) {
                bytes = readAllBytes(in);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            bytes = readAllBytes(gin);
            gin.close();
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Returns true only when the WeChat app is installed and reports a supported API level of at
     * least 0x22000001. Otherwise it shows a long toast on the application context explaining why,
     * and returns false.
     */
    public static boolean checkWeChatSupport(IWXAPI api) {
        String text = "";
        if (!api.isWXAppInstalled()) {
            text = "未检测到微信，请先下载安装微信。";
        }
        else if (api.getWXAppSupportAPI() < 0x22000001) {
            text = "您的微信版本过低，不支持微信扫码登录，请安装或升级微信版本。";
        } else {
            return true;
        }

        Toast.makeText(MainApp.instance, text, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * A null or non-numeric value such as "12a" makes Integer.parseInt throw
     * NumberFormatException, so $default is returned instead.
     */
    public static int parseIntOrDefault(String value, int $default) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return $default;
        }
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits. For example, -1
     * becomes "ff" and 10 becomes "0a". A null array gives null.
     */
    public static String toHex(byte[] buf) {
        if (buf == null)
            return null;

        StringBuilder sb = new StringBuilder(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            // Without the mask, a negative byte would be formatted as a signed value such as "-1".
            String hex = Integer.toString((buf[i]) & 0xff, 16);
            if (hex.length() == 1)
                hex = StringUtils.concatTwo("0", hex);
            sb.append(hex);
        }
        return sb.toString();
    }
    /**
     * Right and bottom edges are rebuilt from left plus width and top plus height. Rectangles that
     * only touch give a zero-width overlap, so the area is 0. Example: (0,0,10,10) and (5,5,20,20)
     * overlap by 5 by 5, giving 25.
     */
    public static double intersectionArea(Rect r1, Rect r2) {
        double min;
        double r1Right = r1.left + r1.width();
        double r1Bottom = r1.top + r1.height();
        double r2Right = r2.left + r2.width();
        double r2Bottom = r2.top + r2.height();
        if (r1.left > r2Right || r1Right < r2.left || r1.top > r2Bottom || r1Bottom < r2.top)
            return 0;
        double overlapWidth = Math.min(r1Right, r2Right) - Math.max(r1.left, r2.left);

        min = Math.min(r1Bottom, r2Bottom) - Math.max(r1.top, r2.top);
        return overlapWidth * min;
    }

    /**
     * The key's UTF-8 bytes are the HMAC-SHA1 key. The Base64 MAC is URL-encoded only when
     * urlEncode is 1, which escapes '+', '/' and '='.
     */
    public static String hmacSha1Base64(String data, String key, int urlEncode) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        byte[] hmacData = key.getBytes(StandardCharsets.UTF_8);
        SecretKeySpec secretKey = new SecretKeySpec(hmacData, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(secretKey);
        byte[] text = data.getBytes(StandardCharsets.UTF_8);

        // Base64.DEFAULT inserts line breaks, so CR and LF are stripped to keep the MAC on one
        // line.
        String macTmp = Base64.encodeToString(mac.doFinal(text), Base64.DEFAULT).replaceAll("[\r\n]", "");

        if (urlEncode == 1)
            return URLEncoder.encode(macTmp, "UTF-8");

        return macTmp;
    }
    /**
     * Nothing is shown when showCancel is false. Otherwise it shows a dialog with a single confirm
     * button that has no listener, so the button just dismisses the dialog.
     */
    public static void showAlertDialog(
            Context context,
            String title,
            String message,
            boolean showCancel,
            DialogInterface.OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (showCancel) {
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("确认", null);
            builder.create().show();
        }
    }

    /**
     * A null bottom bitmap gives null, and a null top bitmap returns the bottom bitmap object
     * itself. A scale outside 0..1 becomes 0.2. The top is stretched separately on each axis to
     * scale times the bottom's size, so its aspect ratio is not kept. Example: a 400x400 bottom, a
     * 100x100 top and scale 0.2 give sx = sy = 0.8. The top is drawn at (150,150) and scaled about
     * (200,200), so an 80x80 image ends up centered.
     */
    public static Bitmap overlayBitmap(Bitmap bitmapBottom, Bitmap bitmapTop, float scale) {
        if (bitmapBottom == null)
            return null;

        if (bitmapTop == null)
            return bitmapBottom;


        if (scale < 0.0 || scale > 1.0)
            scale = 0.2f;


        int wb = bitmapBottom.getWidth();
        int hb = bitmapBottom.getHeight();
        int wt = bitmapTop.getWidth();
        int ht = bitmapTop.getHeight();

        float sx = wb * scale / wt;
        float sy = hb * scale / ht;

        Bitmap overlayBitmap = Bitmap.createBitmap(wb, hb, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlayBitmap);

        canvas.drawBitmap(bitmapBottom, 0, 0, null);
        // Scaling is set after the bottom is drawn, so only the top is resized. Because the pivot
        // is the canvas center, the centered top stays centered.
        canvas.scale(sx, sy, wb / 2f, hb / 2f);
        canvas.drawBitmap(bitmapTop, (wb / 2) - (wt / 2), (hb / 2) - (ht / 2), null);


        return overlayBitmap;
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect on the output. The bitmap is
     * recycled only after compress has finished with it, and callers must not use it after passing
     * true.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean sourceRecycle) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        if (sourceRecycle)
            bitmap.recycle();


        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return bytes;
    }

    /**
     * The ext text goes in front of the current time in milliseconds. Two calls with the same ext
     * in the same millisecond give the same name.
     */
    public static String createUniqueName(String ext) {
        return StringUtils.startBuilder(ext)
                .append(System.currentTimeMillis())
                .toString();
    }



        /**
         * Returns null for empty content, a negative size, or a WriterException; other exceptions
         * are not caught. Charset, error correction and margin are passed to ZXing only when
         * non-empty. The matrix is rendered pixel by pixel using onColor and offColor.
         */
        public static Bitmap createQrCode(String content, int width, int height, String charset, String ecc, String margin,
                                          int onColor, int offColor, Bitmap overlay, float scale) {
            if (TextUtils.isEmpty(content))
                return null;

            if (width < 0 || height < 0)
                return null;

            try {
                Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();

                if (!TextUtils.isEmpty(charset))
                    hints.put(EncodeHintType.CHARACTER_SET, charset);

                if (!TextUtils.isEmpty(ecc))
                    hints.put(EncodeHintType.ERROR_CORRECTION, ecc);

                if (!TextUtils.isEmpty(margin))
                    hints.put(EncodeHintType.MARGIN, margin);

                /// 图像数据转换，使用了矩阵转换
                BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
                // Pixels are stored row by row at index y * width + x. For example, with width 200
                // the module at x 3, y 2 goes to index 403.
                int[] pixels = new int[width * height];

                // 下面这里按照二维码的算法，逐个生成二维码的图片， 两个for循环是图片横列扫描的结果
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (bitMatrix.get(x, y)) {
                            pixels[y * width + x] = onColor;
                        } else {
                            pixels[y * width + x] = offColor;
                        }
                    }
                }

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

                // The overlay is composited into a new bitmap through overlayBitmap, where a scale
                // outside 0..1 becomes 0.2.
                if (overlay != null)
                    return overlayBitmap(bitmap, overlay, scale);

                return bitmap;

            } catch (WriterException e) {
                e.printStackTrace();
            }

            return null;
        }

    /**
     * 删除路径下的所有文件和子文件夹，保留该路径本身
     *
     * @param path
     */
    public static void deleteFilesIn(String path) {
        //路径
        File file = new File(path);
        // The root directory is kept. Return values of delete are ignored, so entries that cannot
        // be removed remain without any error.
        if (!file.exists() || !file.isDirectory()) {
            return;
        }
        //获取路径下所有文件
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile()) {//判断是文件还是文件夹
                f.delete(); // 删除所有文件
            } else if (f.isDirectory()) {
                deleteRecursively(f);
            }
        }
    }
    /**
     * 删除指定目录及其中的所有内容；不是目录时不做处理
     *
     * @param fileOrDirectory
     */
    public static void deleteRecursively(File fileOrDirectory) {
        // A plain file passed here is left alone, not deleted. Children are removed depth-first so
        // each directory is empty before its own delete.
        if (!fileOrDirectory.exists() || !fileOrDirectory.isDirectory()) {
            return;
        }
        File[] files = fileOrDirectory.listFiles();
        if (files == null) {
            return;
        }
        for (File child : files) {
            if (child.isFile())
                child.delete();
            else if (child.isDirectory())
                deleteRecursively(child);
        }
        // Deleting a directory works only once it is empty, which is why this comes after the
        // loop.
        fileOrDirectory.delete();
    }

    // 单元名分为名称与序号，如“Unit - 1”为 [Unit, 1]；没有序号时只有名称
    public static ArrayList<String> splitName(String unitName) {
        ArrayList<String> parts = new ArrayList<>();
        // The pattern takes optional spaces, an optional hyphen and the trailing digits. For
        // example, "Lesson12" gives ["Lesson", "12"], and "Unit 007" keeps "007". An unmatched
        // name is returned as it is, without trimming.
        Matcher m = Pattern.compile("\\s*-?\\s*(\\d+)$").matcher(unitName);
        if (m.find()) {
            parts.add(unitName.substring(0, m.start()).trim());
            parts.add(m.group(1));
        } else {
            parts.add(unitName);
        }
        return parts;
    }

    // 列表项换底图，并显示或隐藏其中的一个子视图（如播放图标）
    public static void setBackgroundAndChildVisibility(View view, int backgroundId, int childId, int visibility) {
        view.setBackgroundResource(backgroundId);
        // The child with childId must exist inside view, because the result of findViewById is
        // used directly.
        view.findViewById(childId).setVisibility(visibility);
    }

    // 设置一行的方向与对齐，返回该行的布局参数
    public static LinearLayout.LayoutParams initRowLayout(LinearLayout row, int orientation, int gravity, int width, int height) {
        row.setOrientation(orientation);
        row.setGravity(gravity);
        // The returned params are only created here; they are not set on row.
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Adding 0.5 before truncation rounds positive results to the nearest pixel. Example: 10dp at
     * density 2.75 gives 27.5 + 0.5, which becomes 28.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
    /**
     * The text size is reduced in 2px steps until the text fits inside the button width minus its
     * padding and horizontalSpacing. The do-while applies the current size before measuring. Text
     * that never fits, starting at 40px, ends at 4px. Before layout the width is 0, so the text
     * always shrinks to that floor.
     */
    public static void fitButtonText(Button button, int horizontalSpacing) {

        int viewWidth = button.getWidth();
        int viewPadding = button.getPaddingLeft() + button.getPaddingRight();
        int textHorizontalPadding = horizontalSpacing;
        float viewTextWidth = viewWidth - viewPadding - textHorizontalPadding;

        float textSize = button.getTextSize();
        do {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textSize -= 2.0f;
        } while (textSize > 2.0f && button.getPaint().measureText(button.getText().toString()) > viewTextWidth);
    }
    /**
     * The parent must be a LinearLayout, or the cast throws. The available width comes from the
     * parent's width minus both sets of padding and the spacing. A positive maxFontSize is the
     * starting size, so this can also make the text larger than it currently is.
     */
    public static void fitTextViewText(TextView tv, int horizontalSpacing, int maxFontSize) {
        LinearLayout parent = (LinearLayout) tv.getParent();


        int frameWidth = parent.getWidth();
        int frameHPadding = parent.getPaddingLeft() + parent.getPaddingRight();

        int textPadding = tv.getPaddingLeft() + tv.getPaddingRight();

        int textHorizontalPadding = horizontalSpacing;
        float viewTextWidth = frameWidth - frameHPadding - textPadding - textHorizontalPadding;

        float textSize = (maxFontSize > 0 ? maxFontSize : tv.getTextSize());
        do {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textSize -= 2.0f;
        } while (textSize > 2.0f && tv.getPaint().measureText(tv.getText().toString()) > viewTextWidth);
    }
    /**
     * Each threshold sits 0.001 below a round number, so 89.9995 still gives level 5. Examples: 85
     * gives 4, 30 gives 1, and 29.99 gives 0.
     */
    public static int scoreToLevel(double score) {
        if (score > 89.999)
            return 5;
        if (score > 79.999)
            return 4;
        if (score > 59.999)
            return 3;
        if (score > 49.999)
            return 2;
        if (score > 29.999)
            return 1;

        return 0;
    }

    /**
     * Width and height must be positive for createBitmap. When rounded is set, a white rounded
     * rectangle with radii of 30% of each side is drawn first, and the drawable is painted over
     * it. Example: 100x100 gives radii of 30. If the drawable is missing, a blank transparent
     * bitmap is returned.
     */
    public static Bitmap createDrawableBitmap(Context context, int drawableId, int width, int height, boolean rounded) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (width < 0)
            width = canvas.getWidth();
        if (height < 0)
            height = canvas.getHeight();

        if (drawable != null) {
            if (rounded) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);//抗锯齿
                paint.setDither(true);// 防抖动
                paint.setColor(0xFFFFFFFF);
                float rx = 0.3f * width;
                float ry = 0.3f * height;
                canvas.drawRoundRect(0, 0, width, height, rx, ry, paint);
            }

            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * A missing directory is created and an empty list is returned. An existing directory gives
     * the names of its direct files and folders, in the order listFiles reports them. If the path
     * is a plain file, listFiles returns null and the list stays empty.
     */
    public static ArrayList<String> listFileNames(String path) {
        ArrayList<String> names = new ArrayList<>();


        File workDir = new File(path);

        if (!workDir.exists()) {
            if (!workDir.mkdirs())
                return names;
        } else {
            File[] files = workDir.listFiles();
            if (files != null)
                for (File f : files)
                    names.add(f.getName());
        }

        return names;
    }

    /**
     * Builds a "#"-separated string of the default language, the Android release, the device model
     * and the brand. A further tag is appended when isHarmonyOs returns true.
     */
    public static String getDeviceInfo() {
        String language = Locale.getDefault().getLanguage();
        String deviceInfo = language +
                "#" + android.os.Build.VERSION.RELEASE +
                "#" + android.os.Build.MODEL +
                "#" + android.os.Build.BRAND;

        if (isHarmonyOs())
            deviceInfo = StringUtils.concatTwo(deviceInfo, "#HarmonyOS");

        return deviceInfo;
    }

    /**
     * Each character is a lowercase letter from 97 + 0..25 or a digit 0..9, each with even odds. A
     * length of zero or less gives "".
     */
    public static String randomString(int length) {

        StringBuilder valSb = new StringBuilder();

        Random rnd = new Random();
        for (int i = 0; i < length; i++) {

            boolean charOrNum = rnd.nextInt(2) % 2 == 0;

            if (charOrNum) {
                int choice = 97;
                int num = rnd.nextInt(26);
                choice += num;
                valSb.append((char) choice);
            } else {
                valSb.append(rnd.nextInt(10));
            }
        }

        return valSb.toString();
    }

    /**
     * Bands are five points wide from 60 to 90 and narrower above that. Example: 87 gives
     * "Excellent!" and 99.2 gives "Perfect!". Every comparison is false only for NaN, which falls
     * through to "".
     */
    public static String scoreComment(double score) {

        if (score < 60.0)
            return "加油哦～";
        else if (score < 65.0)
            return "Not bad!";
        else if (score < 70.0)
            return "Nice!";
        else if (score < 75.0)
            return "Good!";
        else if (score < 80.0)
            return "Great!";
        else if (score < 85.0)
            return "Wonderful!";
        else if (score < 90.0)
            return "Excellent!";
        else if (score < 94.0)
            return "Magnificent!";
        else if (score < 97.0)
            return "Awesome!";
        else if (score < 99.0)
            return "Amazing!";
        else if (score < 99.5)
            return "Perfect!";
        else if (score >= 99.5)
            return "Incredible!";

        return "";
    }

    /**
     * Looks up the OS brand by reflection. On devices without that class, the exception is
     * swallowed and the result is false. The brand string is compared without regard to case.
     */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            if(osBrand != null)
                return "harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
        }
        return false;
    }
    public static boolean isNumericLike(String w) {
        if (w.equals("I")
                || w.equals("II")
                || w.equals("III")
                || w.equals("IV")
                || w.equalsIgnoreCase("one")
                || w.equalsIgnoreCase("two")
                || w.equalsIgnoreCase("three")
                || w.equalsIgnoreCase("four")
                || w.equalsIgnoreCase("five")
                || w.equalsIgnoreCase("six")
                || w.equalsIgnoreCase("seven")
                || w.equalsIgnoreCase("eight")
                || w.equalsIgnoreCase("nine")
                || w.equalsIgnoreCase("ten"))
            return true;

        if (w.length() == 1 && Character.isLetter(w.charAt(0))) {
            return true;
        }

        w = w.replace("-", "");
        w = w.replace(",", "");
        w = w.replace("(", "");
        w = w.replace(")", "");
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            if (!Character.isDigit(c))
                return false;
        }
        return true;
    }

    /**
     * The bottom bitmap is drawn with the given alpha (0..255), and the top is drawn fully opaque.
     * A scale outside 0..1 becomes 1.0, which stretches the top to cover the whole bottom. The top
     * is placed at the center offset and then scaled about the center to scale times the bottom's
     * size on each axis.
     */
    public static Bitmap overlayBitmapWithAlpha(Bitmap bitmapBottom, Bitmap bitmapTop, int alpha, float scale) {
        if (bitmapBottom == null)
            return null;


        int wb = bitmapBottom.getWidth();
        int hb = bitmapBottom.getHeight();
        int wt = bitmapTop.getWidth();
        int ht = bitmapTop.getHeight();


        if (scale < 0.0 || scale > 1.0)
            scale = 1.0f;

        float sx = (float) wb * scale / (float) wt;
        float sy = (float) hb * scale / (float) ht;


        Bitmap overlayBitmap = Bitmap.createBitmap(wb, hb, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlayBitmap);

        Paint paintAlpha = new Paint();
        paintAlpha.setAlpha(alpha);
        canvas.drawBitmap(bitmapBottom, 0, 0, paintAlpha);

        // Alpha is reset so only the bottom layer is faded.
        paintAlpha.setAlpha(0xff);


        canvas.scale(sx, sy, wb / 2f, hb / 2f);
        canvas.drawBitmap(bitmapTop, ((wb - wt) / 2f), ((hb - ht) / 2f), paintAlpha);

        canvas.save();
        canvas.restore();

        return overlayBitmap;
    }
    /**
     * pcm文件转wav文件
     *
     * @param inFilename 源文件路径
     * @param outFilename 目标文件路径
     * @return true:success false:fail
     */
    public static boolean pcmToWav(String inFilename, String outFilename, boolean deleteSource) {
        // Input is assumed to be 16 kHz, mono, 16-bit PCM. This gives a byteRate of 16 * 16000 * 1
        // / 8 = 32000 and a blockAlign of 2.
        InputStream in;
        OutputStream out;

        int totalAudioLen;
        int totalDataLen;
        int sampleRate = 16000;
        int channels = 1;
        int byteRate = 16 * sampleRate * channels / 8;

        File rawFile = new File(inFilename);
        if (!rawFile.exists())
            return false;

        byte[] data = new byte[4096];
        // 原始流数据大小
        totalAudioLen = (int) rawFile.length();
        // 加入文件头之后的大小
        totalDataLen = totalAudioLen + 36;

        WavHeader wavHeader = new WavHeader();

        wavHeader.chunkSize = totalDataLen;
        wavHeader.fmtChunkSize = 16;
        wavHeader.bitsPerSample = 16;
        wavHeader.numChannels = 1;
        wavHeader.audioFormat = 1;
        wavHeader.sampleRate = sampleRate;
        wavHeader.blockAlign = (short) (channels * 16 / 8);
        wavHeader.byteRate = byteRate;
        wavHeader.dataSize = totalAudioLen;

        byte[] header;
        try {
            header = wavHeader.toBytes();
        } catch (IOException ex) {
            String message = ex.getMessage();
            if (message != null)
                Log.e("PcmToWav", message);
            else
                Log.e("PcmToWav", "NULL MESSAGE");
            return false;
        }

        // A header of any length other than 44 bytes is rejected before any file is touched.
        if (header.length != 44)
            return false;

        // An existing output file is deleted first; if that fails, the method returns false.
        File outFile = new File(outFilename);
        if (outFile.exists())
            if (!outFile.delete())
                return false;

        try {
            out = new BufferedOutputStream(new FileOutputStream(outFilename));
            out.write(header, 0, header.length);

            in = new BufferedInputStream(new FileInputStream(rawFile));

            int rCount;
            // Raw samples are copied unchanged after the header, in 4 KB blocks.
            while ((rCount = in.read(data)) != -1) {
                out.write(data, 0, rCount);
            }
            in.close();
            out.close();
        } catch (IOException ex) {
            String message = ex.getMessage();
            if (message != null)
                Log.e("PcmToWav", message);
            else
                Log.e("PcmToWav", "NULL MESSAGE");
            return false;
        }

        // If deleting the source fails, the method returns false even though the WAV has already
        // been written.
        if (deleteSource)
            if (!rawFile.delete())
                return false;

        String s = "makePCMFileToWAVFile  success!" + new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault())
                .format(new Date());
        Log.i("PcmToWav", s);
        return true;
    }
    /**
     * Reads to end of stream in 1 KB blocks and then closes the caller's stream. If a read throws,
     * the stream is left open.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, bytesRead);
        }
        byte[] bytes = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        inputStream.close();
        return bytes;
    }
}
