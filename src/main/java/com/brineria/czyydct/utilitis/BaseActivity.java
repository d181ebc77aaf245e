/*
 * Provides a shared base activity that runs a permission request flow, preloads five short sound
 * effects, maps the back key to navigation targets, and unpacks JSON array replies from
 * JsonRequestTask before passing them to the handleServerData hook. requestAppPermissions stores
 * its callback in the static pendingCallback and the requested count in permissionCount.
 * EasyPermissions later routes system results through onRequestPermissionsResult to
 * onPermissionsGranted or onPermissionsDenied, which report back through that same callback.
 * onCreate registers the activity in MainApp.activityStack and prepares the players, and onDestroy
 * removes it and releases them, after which the play methods return without sound. Back-key
 * navigation beyond simply finishing happens only when the running class is MainActivity, whose
 * cachePath selects the destination.
 */
package com.brineria.czyydct.utilitis;

import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public abstract class BaseActivity extends AppCompatActivity implements JsonRequestTask.HttpCallback, EasyPermissions.PermissionCallbacks {
    /**
     * Static, so it is shared by every instance; each call to requestAppPermissions replaces it,
     * and every result path below reports to whichever callback was stored last.
     */
    public static PermissionResultCallback pendingCallback;
    /**
     * Kept in a field so the pre-request dialog's button listeners can dismiss it.
     */
    public AlertDialog alertDialog;
    /**
     * Explanation text for the first ungranted permission, reused both as the EasyPermissions
     * rationale and inside the settings dialog of onPermissionsDenied.
     */
    public String rationale;
    /**
     * Number of permissions in the latest request, compared against the size of the granted list
     * in onPermissionsGranted.
     */
    public int permissionCount;
    public int backPressState;/*0-正常，1-提示再按一次返回键，2-再按则退出程序*/
    /**
     * Used by onKeyDown for every back navigation but not assigned in this class, so it has to be
     * set before the back key reaches MainActivity's branch.
     */
    public NavController navController;
    public ContentFragment uiState;
    public MediaPlayer clickPlayer, wrongPlayer, rightPlayer, successPlayer, failPlayer;
    /**
     * Checks each permission in order and stops at the first one not granted, choosing the
     * rationale by a substring of its name; if none of the known names match, rationale keeps
     * whatever the previous request left in it.
     */
    public void requestAppPermissions(final int code, PermissionResultCallback callback, final String... perms) {
        pendingCallback = callback;
        permissionCount = perms.length;
        boolean pass = true;
        String cannotNegative = "";
        for(String permission : perms) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                pass = false;
                if(permission.contains("RECORD_AUDIO")){
                    rationale = "系统需要麦克风权限，才能完成录音功能。\r\n麦克风权限用于录制、回放您的语音，并为您的语音进行测评。";
                }else if(permission.contains("REQUEST_INSTALL_PACKAGES")){
                    rationale = "系统需要安装权限，才能自动下载安装软件更新包。您也可以在应用市场自行下载更新本APP。";
                }else if (permission.contains("CAMERA")) {
                    rationale = "系统需要摄像头权限，才能完成拍照。\r\n摄像头权限用于拍摄照片，完成照片图片的翻译。";
                } else  if (permission.contains("WRITE_EXTERNAL_STORAGE")) {
                    rationale = "系统需要存储权限，以存储图片。\r\n存储权限用于存储您拍摄和上传的图片。";
                } else  if (permission.contains("READ_EXTERNAL_STORAGE")) {
                    rationale = "系统需要存储权限，以读取相册图片。\r\n存储权限用于读取您相册的图片，以便完成图片翻译功能。";
                }
                break;
            }
        }

        // All permissions already held: the callback gets a single PERMISSION_GRANTED entry at
        // once and no dialog appears. Example: perms {CAMERA} already granted calls
        // onPermissionResult(code, [GRANTED]).
        if(pass) {
            rationale = "";
            if(callback != null){
                callback.onPermissionResult(code, new int[]{PackageManager.PERMISSION_GRANTED});
            }
            return;
        }
        PermissionRequest.Builder builder;
        // With useRationale on, any permission for which the system would show its own rationale
        // skips the custom dialog; only when none qualifies is the agree/refuse dialog shown
        // first.
        if(MainApp.lessonState.useRationale){
            for(String permission : perms) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    cannotNegative = permission;
                    break;
                }
            }

            if(TextUtils.isEmpty(cannotNegative)){
                AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);
                builderDialog.setTitle(R.string.app_name);
                builderDialog.setMessage(rationale);
                builderDialog.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Agreeing starts the real EasyPermissions request with the same request
                        // code and permission list.
                        EasyPermissions.requestPermissions(new PermissionRequest.Builder(BaseActivity.this, code,perms)
                                .setRationale(rationale)
                                .setPositiveButtonText("去授权")
                                .setNegativeButtonText("取消")
                                .build());
                        alertDialog.dismiss();
                    }
                });
                builderDialog.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Refusing reports an empty result array, the same shape the denial paths
                        // use.
                        if(pendingCallback != null){
                            pendingCallback.onPermissionResult(code, new int[0]);
                        }
                        alertDialog.dismiss();
                    }
                });

                alertDialog = builderDialog.create();
                alertDialog.show();
                // Returning here makes the system request wait for the user's choice in the
                // dialog.
                return;
            }else {
                builder = new PermissionRequest.Builder(BaseActivity.this, code, perms);
            }
        }else {
            builder = new PermissionRequest.Builder(BaseActivity.this, code, perms);
        }

        // Both remaining branches build the same request; EasyPermissions shows the rationale with
        // these button texts when it decides one is needed.
        EasyPermissions.requestPermissions(builder.setRationale(rationale)
                .setPositiveButtonText("去授权")
                .setNegativeButtonText("取消")
                .build());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backPressState = 0;
        // Registered under the class name, so a second instance of the same class replaces the
        // earlier entry.
        MainApp.activityStack.put(getClass().getName(), this);

        clickPlayer = new MediaPlayer();
        // Each error listener resets its player and reloads the same file so the player can be
        // started again after a failure; an IOException during the reload is only printed.
        clickPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.soundDir + "/click.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        wrongPlayer = new MediaPlayer();
        wrongPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.soundDir + "/wrong.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        rightPlayer = new MediaPlayer();
        rightPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.soundDir + "/right.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        successPlayer = new MediaPlayer();
        successPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.soundDir + "/sucess.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        failPlayer = new MediaPlayer();
        failPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                try {
                    mp.setDataSource(MainApp.soundDir + "/fail.mp3");
                    mp.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        // Players are prepared synchronously in this order, and an IOException on any file skips
        // the setup of every player after it, leaving those unprepared. Wrong and fail sounds get
        // volume 0.1, the others 0.3.
        try {
            clickPlayer.setDataSource(MainApp.soundDir+"/click.mp3");
            clickPlayer.prepare();
            clickPlayer.setVolume(0.3f, 0.3f);

            wrongPlayer.setDataSource(MainApp.soundDir+"/wrong.mp3");
            wrongPlayer.prepare();
            wrongPlayer.setVolume(0.1f, 0.1f);

            rightPlayer.setDataSource(MainApp.soundDir+"/right.mp3");
            rightPlayer.prepare();
            rightPlayer.setVolume(0.3f, 0.3f);

            successPlayer.setDataSource(MainApp.soundDir+"/sucess.mp3");
            successPlayer.prepare();
            successPlayer.setVolume(0.3f, 0.3f);

            failPlayer.setDataSource(MainApp.soundDir+"/fail.mp3");
            failPlayer.prepare();
            failPlayer.setVolume(0.1f, 0.1f);
        }catch(IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroy() {
        // Removing through values() drops one map entry whose value is this activity.
        MainApp.activityStack.values().remove(this);
        finish();
        super.onDestroy();
        // Each player is stopped if playing, released and set to null; the null is what makes the
        // play methods return early afterwards.
        if(clickPlayer != null){
            if (clickPlayer.isPlaying()) {
                clickPlayer.stop();
            }
            clickPlayer.release();
            clickPlayer = null;
        }
        if(wrongPlayer != null){
            if (wrongPlayer.isPlaying()) {
                wrongPlayer.stop();
            }
            wrongPlayer.release();
            wrongPlayer = null;
        }
        if(rightPlayer!= null){
            if (rightPlayer.isPlaying()) {
                rightPlayer.stop();
            }
            rightPlayer.release();
            rightPlayer = null;
        }
        if(successPlayer!= null){
            if (successPlayer.isPlaying()) {
                successPlayer.stop();
            }
            successPlayer.release();
            successPlayer = null;
        }
        if(failPlayer!= null){
            if (failPlayer.isPlaying()) {
                failPlayer.stop();
            }
            failPlayer.release();
            failPlayer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode /*物理键值或音量键*/, KeyEvent event) {
        // Only the back key is handled here; every other key falls to the final return false.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Any activity other than MainActivity simply unregisters and finishes itself.
            if(getClass().getName().equals("com.brineria.czyydct.MainActivity") == false){
                MainApp.activityStack.values().remove(this);
                finish();
                return false;
            }
            MainActivity activity = ((MainActivity)this);
            // An open popup consumes the back press, so nothing navigates behind it.
            if(activity.uiState.popupWindow != null && activity.uiState.popupWindow.isShowing()){
                return true;
            }
            playClickSound();
            // cachePath names the current screen and each case navigates to its parent. Some cases
            // fall through: VideoMain with one video or fewer goes to id_videounit, word screens
            // whose unitId is not -100 go to id_words, and NoteMain with one note or fewer goes to
            // id_noteunit.
            switch (activity.uiState.cachePath) {
                case "GameLink":
                    navController.navigate(R.id.id_gamelinkunit);
                    break;
                case "GameCrossUnit":
                case "GameLinkUnit":
                    navController.navigate(R.id.id_gamehome);
                    break;
                case "GameCross":
                    navController.navigate(R.id.id_gamecrossunit);
                    break;
                case "VideoMain":
                    if(activity.videoList.size() > 1) {
                        navController.navigate(R.id.id_videolist);
                        break;
                    }
                case "VideoList":
                    navController.navigate(R.id.id_videounit);
                    break;
                case "SpokenList":
                    navController.navigate(R.id.id_spokenunit);
                    break;
                case "SpokenMain":
                    navController.navigate(R.id.id_spokenlist);
                    break;
                case "ListeningStart":
                    navController.navigate(R.id.id_listeningunit);
                    break;
                case "DianDuPage":
                    navController.navigate(R.id.id_diandu);
                    break;
                case "PageTrack":
                    navController.navigate(R.id.id_diandupages);
                    break;
                case "ListeningFinish":
                case "ListeningMain":
                    navController.navigate(R.id.id_listenstart);
                    break;
                case "Words":
                    navController.navigate(R.id.id_zalrenia);
                    break;
                case "WordWrite":
                case "WordMain":
                case "WordRead":
                    if(activity.unitId == -100) {
                        navController.navigate(R.id.id_wordbook);
                        break;
                    }
                case "WordExercise1":
                case "WordExercise2":
                case "WordFinish":
                    navController.navigate(R.id.id_words);
                    break;
                case "NoteMain":
                    if(activity.noteList.size() > 1) {
                        navController.navigate(R.id.id_notelist);
                        break;
                    }
                case "NoteList":
                    navController.navigate(R.id.id_noteunit);
                    break;
                case "ExerType1":
                case "ExerType2":
                case "ExerType3":
                case "ExerType4":
                case "ExerType5":
                case "ExerType6":
                case "ExerType7":
                case "ExerType8":
                case "ExerType9":
                case "ExerStart":
                case "ExerFinish":
                case "ExerType11":
                case "ExerType14":
                case "ExerType15":
                case "ExerType16":
                    // A dictationIndex of -200 sends every exercise screen to id_exerbook; any
                    // other value sends it to id_selmeren.
                    if(activity.dictationIndex == -200) {
                        navController.navigate(R.id.id_exerbook);
                        break;
                    }
                    navController.navigate(R.id.id_selmeren);
                    break;
                case "TextbookMain":
                    navController.navigate(R.id.id_textbookunit);
                    break;
                case "HOME":
                    // Two presses exit: the first moves the state from 0 through 1 to 2 while
                    // showing the toast, and the second, finding 2, calls confirmExit and resets
                    // to 0. Other cases never reset the state, so after one press it stays at 2
                    // until onCreate or an exit prompt.
                    if(backPressState == 0) backPressState = 1;
                    if(backPressState == 1) {
                        Toast.makeText(this, "再按一次返回键将退出程序。", Toast.LENGTH_LONG).show();
                        backPressState = 2;
                        return false;
                    }
                    if(backPressState == 2) {
                        activity.confirmExit();
                        backPressState = 0;
                    }
                    return false;
                // Any screen name not listed above returns to id_home.
                default:
                    navController.navigate(R.id.id_home);
                    break;

            }
        }
        return false;
    }

    @Override
    public void onStart(String url) {

    }
    @Override
    public void onResult(JsonRequestTask task, JsonRequestTask.HttpResult result) {
        // Empty bodies stop here with a toast and never reach handleServerData.
        if(TextUtils.isEmpty(result.body)){
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray message;
        try {
            // The reply is read as a JSON array laid out as [errno, errstr, code, msg, data].
            message = new JSONArray(result.body);
        } catch (JSONException e) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }

        int errno = message.optInt(0,-1);      // code
        String errstr = message.optString(1, "");          // message
        // A nonzero errno shows errstr and stops; a missing index 0 defaults to -1, so it stops as
        // well.
        if(errno != 0) {
            Toast.makeText(this, errstr, Toast.LENGTH_LONG).show();
            return;
        }
        int code = message.optInt(2,0);
        String msg = message.optString(3, "");
        // An empty result.message is replaced by errstr, and that value goes into the url
        // parameter of handleServerData. Example: body [0,"ok",5,"done",[1,2]] with an empty
        // message calls handleServerData(5, "done", [1,2], "ok", null).
        if(result.message.equals("")) result.message = errstr;
        JSONArray json = message.optJSONArray(4);

        // blob is always null on this path, and json is null when index 4 is missing or not an
        // array.
        handleServerData(code,msg,json, result.message, null);
    }
    @Override
    public void onError(String errMsg) {

    }
    @Override
    public void onProgress(String url, int current, int total) {

    }

    /**
     * seekTo(0) rewinds before start so each call plays the sound from its beginning; nothing
     * plays while lessonState.visible is false.
     */
    public void playClickSound() {
        if(clickPlayer == null) return;
        if(MainApp.lessonState.visible) {
            clickPlayer.seekTo(0);
            clickPlayer.start();
        }
    }
    public void playWrongSound() {
        if(wrongPlayer == null) return;
        if(MainApp.lessonState.visible) {
            wrongPlayer.seekTo(0);
            wrongPlayer.start();
        }
    }
    public void playRightSound() {
        if(rightPlayer == null) return;
        if(MainApp.lessonState.visible) {
            rightPlayer.seekTo(0);
            rightPlayer.start();
        }
    }
    public void playSuccessSound() {
        if(successPlayer == null) return;
        if(MainApp.lessonState.visible) {
            successPlayer.seekTo(0);
            successPlayer.start();
        }
    }
    /**
     * Empty hook that subclasses override to receive the unpacked reply from onResult.
     */
    public void handleServerData(int code, String message, JSONArray data, String url/*请求链接*/, byte[] blob) {

    }
    /**
     * @param requestCode The request code passed in
     * @param perms The denied permissions. Never null.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms){
        // A denied install-packages permission reports an empty result and returns before the
        // settings dialog; if no callback is stored, the loop continues to the checks below.
        for(int i = 0; i < perms.size(); i++) {
            if(perms.get(i).contains("REQUEST_INSTALL_PACKAGES")){
                if(pendingCallback != null){
                    pendingCallback.onPermissionResult(requestCode, new int[0]);
                    return;
                }
            }
        }
        // Permanently denied permissions open the app settings dialog with the stored rationale
        // extended, and this branch does not call pendingCallback.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle("需要手动设置权限")
                    .setRationale(rationale+ "\r\n您已拒绝此权限 , 需要手动前往设置界面为应用进行授权。")
                    .setPositiveButton("前往设置界面")
                    .setNegativeButton("不使用该功能")
                    .build().show();
        }else {
            if (pendingCallback != null) {
                pendingCallback.onPermissionResult(requestCode, new int[0]);
            }
        }
    }
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Success is reported only when at least as many permissions were granted as were
        // requested; for example, two requested and one granted gives no callback here.
        if (perms.size() >= permissionCount) {
            if (null != pendingCallback) {
                pendingCallback.onPermissionResult(requestCode, new int[]{PackageManager.PERMISSION_GRANTED});
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers onPermissionsGranted and
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,this);
    }

    /**
     * From this class it receives either one PERMISSION_GRANTED entry or an empty array.
     */
    public interface PermissionResultCallback {

        void onPermissionResult(int requestCode, @NonNull int[] grantResults);
    }
}
