/*
 * Runs one of several deferred UI actions, chosen by kind, against a target whose expected type
 * depends on that kind. Some branches run once. Others schedule further work, such as the sentence
 * tracker, which reposts itself every 27 ms, and the image switcher, which hands itself to an
 * animation listener. The actions cover image fading, frame animation, sentence cueing during
 * video, resetting the record button, drawer peeking, payment completion and small view updates.
 */
package com.brineria.czyydct.utilitis;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.alipay.sdk.m.b0.d;
import com.brineria.czyydct.Advert;
import com.brineria.czyydct.R;
import com.brineria.czyydct.aliapi.Alipayresult;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.games.gameCross;
import com.brineria.czyydct.columns.rhyme.rhymeMain;
import com.brineria.czyydct.qcode.Qcodepay;

public final class UiTask implements Runnable {
    /**
     * kind selects the branch in run(). target must be the type that branch casts to, or run()
     * throws ClassCastException.
     */
    public final int kind;
    public final Object target;
    public UiTask(int _kind, Object _target)
    {
        kind=_kind;
        target=_target;
    }

    @Override
    public final void run() {
        GifFrameDrawable gif;
        CustomVideoView video;
        switch (kind)
        {
            case 0: //自动变幻的图片
                    AutoSwitchImageView imageView= (AutoSwitchImageView)target;
                    // Scheduling stops only when looping is off, the last image is showing and
                    // forceNext is unset. Otherwise an 830 ms fade-out starts and this task is
                    // handed to the animation listener.
                    if ((!imageView.loop) && (imageView.currentIndex == (-1 + imageView.images.length)) && (!imageView.forceNext))
                        imageView.removeCallbacks(this);
                    else {
                        Animation animation = new AlphaAnimation(1F, 0F);
                        animation.setFillAfter(true);
                        animation.setDuration(830L);
                        imageView.startAnimation(animation);
                        animation.setAnimationListener(new ResourceReleasable(imageView, this));
                    }
                return;

            case 1:
                //逐帧动画
                gif= (GifFrameDrawable)target;
                // Before the last frame, frameDelay is forced to 100 ms and the next frame is
                // posted. On the last frame, onLastFrame takes over.
                if (gif.getFrame(-1 + gif.getNumberOfFrames()) != gif.getCurrent()) {
                    gif.frameDelay = 100;
                    gif.handler.postDelayed(gif.nextFrame, gif.frameDelay);
                } else
                    GifFrameDrawable.onLastFrame(gif);
                return;

            case 2:
                StepAnimator.StepCallback STC=(StepAnimator.StepCallback)target;
                STC.onStep(0);
                return;

            case 3:
                //断句提示
                rhymeMain rhyme=(rhymeMain)target;
                if ((rhyme.playMode) == 0 && !rhyme.paused) {
                    video = rhyme.videoView;
                    if (!(video.seeking || video.preparing ||video.completed || rhyme.isRecording || rhyme.isPlayingBack))
                    {
                        int i1 = video.getCurrentPosition();
                        int c_index = -1;
                        // With no sentences there is nothing to cue, so only the progress bar is
                        // updated.
                        if ((rhyme.sentenceCount <= 0))
                        {
                            rhyme.updateProgress(rhyme.videoView.duration, i1);
                            rhyme.handler.postDelayed(this, 27L);
                            return;
                        }

                        // Finds the first sentence whose end time in seconds exceeds the position
                        // in milliseconds. An end below 0.001 counts as the video's end. At 4500
                        // ms, with ends of 3.2 s and 5.0 s, c_index is 1. The full scan is dropped
                        // once it agrees with currentSentence.
                        if (rhyme.checkAll)  //遍历全部断句
                        {
                            for (int i2 = 0; i2 < rhyme.sentenceCount; ++i2) {
                                double end = rhyme.sentences.get(i2).endTime;
                                if (i1 < (end < 0.001 ? rhyme.videoView.duration : (int) (end * 1000.0)))
                                {
                                    c_index = i2;
                                    break;
                                }
                            }
                            if ((rhyme.currentSentence==c_index))
                            {
                                rhyme.checkAll=false;
                                Log.i("Video", "Pos:" + i1 + "Want:" + rhyme.currentSentence
                                        + "#####NOW:" + c_index + "#######");
                            }
                        } else {
                            //一般循环，断句提示
                            for (int i2 = rhyme.currentSentence + 1; i2 < rhyme.sentenceCount; i2++) {
                                // Scanning forward from the sentence after the current one,
                                // c_index ends at the last sentence whose start has been reached.
                                // With current 1, position 7000 ms and starts of 6.0 s and 8.0 s,
                                // it is 2.
                                if (i1 < rhyme.sentences.get(i2).startTime * 1000.0)
                                    break;
                                c_index = i2;
                            }

                            if ((c_index != -1) && (c_index != rhyme.currentSentence)) {
                                // A pending pause-after-sentence is used once: the flag is
                                // cleared, the video pauses and the button shows play with tag 1.
                                // Otherwise playback jumps to the new sentence.
                                if ((rhyme.pauseAfterSentence) && !rhyme.autoContinue) {
                                    rhyme.pauseAfterSentence = false;
                                    rhyme.paused = true;
                                    rhyme.playButton.setImageResource(R.drawable.ic_bottom_play);
                                    rhyme.playButton.setTag(1);
                                    rhyme.videoView.pause();
                                } else {
                                    Log.i("Video", "POS:" + i1 + "GO:" + c_index + "###################");
                                    rhymeMain.goToSentence(rhyme, c_index);
                                }
                            }
                        }
                        rhyme.updateProgress(rhyme.videoView.duration, i1);
                        rhyme.handler.postDelayed(this, 27L); //27毫秒
                        return;
                    }
                }
                rhyme.handler.postDelayed(this, 27L);
                return;

        //录音按钮
            case 4:
                RecordHelper.RecordTaskState RS=(RecordHelper.RecordTaskState)target;
                // Once the recorder is no longer busy, the progress bar is filled (length of
                // length) and the record label and icon are reset. While it is busy nothing
                // happens, and this branch does not repost.
                if ((!((RhymeHelper.RhymeListener) RS.listener).rhyme.recorderBusy)) {
                    int length = ((RhymeHelper.RhymeListener) RS.listener).rhyme.recordLength;
                    ((RhymeHelper.RhymeListener) RS.listener).rhyme.updateProgress(length, length);
                    rhyme=((RhymeHelper.RhymeListener) RS.listener).rhyme;
                    rhyme.recordText.setText("点击录音");
                    rhyme.recordButton.setImageLevel(1);
                }
                return;

            case 5:
                ViewPager vp = (ViewPager) target;
                // 0 is ViewPager's idle scroll state.
                vp.setScrollState(0x0);
                vp.x8yl6ug13v5ldv();
                return;

            case 6:
                Qcodepay WPP = (Qcodepay) target;
                // Same completion handling as the default branch: payment is marked finished and
                // Advert opens with "hasadv" 0.
                MainApp.onPaymentFinished();
                Intent intent = new Intent(WPP.getApplicationContext(), Advert.class);
                intent.putExtra("hasadv", 0);
                WPP.startActivity(intent);
                return;

            case 7:
                DrawerHelper.Holder Holder=(DrawerHelper.Holder)target;
                // Computes the drawer's target left edge so that edgeSize pixels show. A left
                // drawer 300 px wide with edgeSize 20 targets -280. On a 1080 px layout a right
                // drawer targets 1060.
                int NewX =Holder.dragger.edgeSize ;
                boolean leftDrawerOpened = Holder.gravity == Gravity.LEFT;
                DrawerLayout drawerLayout = Holder.drawerLayout;
                int minscrollX = 0;
                final View openingDrawerView;
                if (leftDrawerOpened) {
                    openingDrawerView = drawerLayout.O00O0o80(Gravity.LEFT);
                    if (openingDrawerView != null) {
                        minscrollX=-openingDrawerView.getWidth();
                    }
                    minscrollX += NewX;
                } else {
                    openingDrawerView = drawerLayout.O00O0o80(Gravity.RIGHT);
                    minscrollX = drawerLayout.getWidth() - NewX;
                }

                if (openingDrawerView != null) {
                    // The drawer slides only if it shows less than the target, and only when
                    // IiLII1 reports STATE_IDLE for it.
                    if ((leftDrawerOpened && openingDrawerView.getLeft() < minscrollX)
                            || (!leftDrawerOpened && openingDrawerView.getLeft() > minscrollX)) {

                        if (drawerLayout.IiLII1(openingDrawerView) == DrawerLayout.STATE_IDLE) {
                            final DrawerHelper.DrawerLayoutParams lp = (DrawerHelper.DrawerLayoutParams) openingDrawerView.getLayoutParams();
                            // peeking is set, and the layout is invalidated so the slide starts.
                            Holder.dragger.smoothSlideViewTo(openingDrawerView, minscrollX, openingDrawerView.getTop());
                            lp.peeking = true;
                            drawerLayout.invalidate();

                            // The drawer on the opposite side is passed to 毩霻.
                            View toClose=drawerLayout.O00O0o80(leftDrawerOpened?Gravity.RIGHT:Gravity.LEFT);
                            if (toClose != null)
                            {  drawerLayout.毩霻(toClose);
                            }
                            // Once per layout, since OO08oO8 is then set, a synthetic
                            // ACTION_CANCEL (action 3) is sent to every child so touches in
                            // progress end. The event is recycled afterwards.
                            if (!drawerLayout.OO08oO8) {
                                MotionEvent motionEvent;
                                long uptimeMillis = SystemClock.uptimeMillis();
                                motionEvent = MotionEvent.obtain(uptimeMillis,
                                        uptimeMillis, 3, 0.0F, 0.0F, 0);
                                for (int MEC = drawerLayout.getChildCount(), MEC1 = 0; MEC1 < MEC; ++MEC1)
                                {   drawerLayout.getChildAt(MEC1).dispatchTouchEvent(motionEvent);
                                }
                                motionEvent.recycle();
                                drawerLayout.OO08oO8 = true;
                            }

                        }
                    }
                }
                return;

            case 8:
                RotatingDrawableHelper.RotatingDrawable RTD=(RotatingDrawableHelper.RotatingDrawable)target;
                // Rotation is turned on, and invalidateSelf forces a redraw.
                RTD.setRotating(true);
                RTD.invalidateSelf();
                return;

            case 9:
                gameCross gem = (gameCross) target;
                // The board size is read when this runs; before layout, getHeight and getWidth
                // return 0.
                gem.boardHeight = gem.board.getHeight();
                gem.boardWidth = gem.board.getWidth();
                return;

            case 10:
                d aD = (d) target;
                aD.毩霻.finish();
                return;

            case 11:
                View subject = (View) target;
                subject.setEnabled(true);
                return;

            default:
                // Every other kind, including values of 12 and above and negatives, treats target
                // as an Alipayresult and handles it like case 6.
                Alipayresult APR = (Alipayresult) target;
                MainApp.onPaymentFinished();
                intent = new Intent(APR.getApplicationContext(), Advert.class);
                intent.putExtra("hasadv", 0);
                APR.startActivity(intent);
        }


    }

}
