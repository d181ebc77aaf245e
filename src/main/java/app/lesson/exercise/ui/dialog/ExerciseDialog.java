/*
 * Builds and runs a modal exercise dialog whose layout and behaviour depend on the exercise type.
 * Types 1 and 4 are text multiple choice, with type 4 able to play audio. Type 2 chooses among
 * images after an audio prompt, type 3 reorders words into blanks, and types 5 and 6 drag answers
 * into blanks in sentences or under pictures. The constructor parses the exercise's text, options
 * and answer strings, builds the option and blank views, and attaches the nested listeners, which
 * share state through instance fields such as selectedIndex, dragView, blankViews and the two
 * WordWrapView containers. For the drag types, each answer chip is linked through view tags to a
 * hidden floating copy in dragArea, and a filled blank is tagged with the copy it holds;
 * checkAnswers compares the blanks in order against the "^"-separated answer. Call show() after
 * construction; dismissing cancels the tip timer, releases the media player and reports to the
 * callback.
 */
package app.lesson.exercise.ui.dialog;

import app.media.AppUtils;
import app.text.StringUtils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.ExerciseInfo;
import com.brineria.czyydct.utilitis.BaseActivity;
import com.brineria.czyydct.utilitis.WordWrapView;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Owns one Dialog together with the views and per-exercise state; the listener classes are inner
 * (non-static) classes so they read and write these fields directly.
 */
public class ExerciseDialog
{
	/**
	 * Touch handler for the type 2 image options; on release it scores the tapped image, draws a
	 * right or wrong mark on it and a key mark on the correct image, and reloads the others from
	 * disk to clear marks left by earlier taps.
	 */
	public class ImageChoiceTouchListener implements View.OnTouchListener
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Down only shows the pressed background; cancel restores it without scoring, so an
			// answer is taken only on ACTION_UP.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				v.setBackgroundResource(R.drawable.gradual_bluefull_d);
			}
			else
			{
				if (event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					v.setBackgroundResource(R.drawable.gradual_bluefull);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// 恢复背景
					selectedIndex = (Integer) v.getTag();
					v.setBackgroundResource(R.drawable.gradual_bluefull);
					// 看看对错
					String option;
					// The tag holds the option index set when the image was built, so it indexes
					// imagePaths directly; the bitmap is decoded fresh from the file each time, so
					// marks from earlier taps are not stacked.
					ImageView imageView = (ImageView) v;
					int index = (Integer) imageView.getTag();
					Bitmap bm = null;
					if (index >= 0 && index < imagePaths.length)
					{
						bm = BitmapFactory.decodeFile(resourceBasePath + imagePaths[index]);
					}
					// A missing or undecodable file consumes the touch without scoring and without
					// any sound.
					if (bm == null)
					{
						return true;
					}
					int oriW = bm.getWidth();
					int oriH = bm.getHeight();
					int picW = resources.getDimensionPixelSize(R.dimen.App_size_dp120);
					int picH = resources.getDimensionPixelSize(R.dimen.App_size_dp88);
					// The mark is one sixth of the displayed width, scaled up by how much larger
					// the source bitmap is than the view; e.g. picW 240, picH 176 and a 960x720
					// bitmap give markW = 4 * 40 = 160 and markH = (720 / 176) * 40 = 163. Both
					// use picW / 6, so the mark follows the displayed width in both directions.
					int markW = (int) ((oriW * 1.0 / picW) * ((picW / 6.0)));
					int markH = (int) ((oriH * 1.0 / picH) * ((picW / 6.0)));
					// The correct image index is the text before the first "^", e.g. "2^..." gives
					// 2; a null answer becomes "-1", which matches no option, so every tap is
					// scored wrong.
					String str = exercise.answer;
					if (str != null)
					{
						option = str.substring(0, str.indexOf("^"));
					}
					else
					{
						option = "-1";
					}
					int answer = Integer.parseInt(option);
					Bitmap markImage = null;
					if (answer == selectedIndex)
					{
						activity.playRightSound();
						markImage = AppUtils.createDrawableBitmap(context, R.drawable.ic_right, markW, markH, false);
					}
					else
					{
						activity.playWrongSound();
						markImage = AppUtils.createDrawableBitmap(context, R.drawable.ic_wrong, markW, markH, false);
					}
					if (markImage != null)
					{
						// Decoded bitmaps can be immutable and a Canvas can only draw into a
						// mutable bitmap, so an ARGB_8888 mutable copy is made first.
						if (bm.isMutable() == false)
						{
							bm = bm.copy(Bitmap.Config.ARGB_8888, true);
						}
						Canvas canvas = new Canvas(bm);
						canvas.save();
						// The mark is drawn 4 px in from the top-left corner of the
						// full-resolution bitmap, which FIT_XY then scales down with the image.
						canvas.drawBitmap(markImage, 4, 4, new Paint());
					}
					imageView.setImageBitmap(bm);
					// 显示正确答案
					int colCount = optionContainer.getChildCount();
					// The outer counter col walks the row layouts and the inner counter row walks
					// the images inside one row; i = col * 2 + row recovers the option index
					// because the constructor starts a new row every two images, e.g. the first
					// image of the second row is index 2.
					for (int col = 0; col < colCount; col++)
					{
						LinearLayout layout = (LinearLayout) optionContainer.getChildAt(col);
						for (int row = 0; row < layout.getChildCount(); row++)
						{
							int i = col * 2 + row;
							if (i == selectedIndex)
							{
								continue;
							}
							imageView = (ImageView) layout.getChildAt(row);
							// Only the correct, untapped image gets the key mark; every other
							// untapped image is reloaded from its file, which removes any mark
							// drawn by a previous tap.
							if (i == Integer.parseInt(option))
							{
								index = (Integer) imageView.getTag();
								bm = null;
								if (index >= 0 && index < imagePaths.length)
								{
									bm = BitmapFactory.decodeFile(resourceBasePath + imagePaths[index]);
								}
								if (bm == null)
								{
									continue;
								}
								oriW = bm.getWidth();
								oriH = bm.getHeight();
								picW = resources.getDimensionPixelSize(R.dimen.App_size_dp120);
								picH = resources.getDimensionPixelSize(R.dimen.App_size_dp88);
								// The key mark is a quarter of the displayed width, larger than
								// the one-sixth right/wrong mark, and is drawn at the very corner
								// (0, 0).
								markW = (int) ((oriW * 1.0 / picW) * ((picW / 4.0)));
								markH = (int) ((oriH * 1.0 / picH) * ((picW / 4.0)));
								markImage = AppUtils.createDrawableBitmap(context, R.drawable.ic_key_answer, markW, markH, false);
								if (markImage != null)
								{
									if (bm.isMutable() == false)
									{
										bm = bm.copy(Bitmap.Config.ARGB_8888, true);
									}
									Canvas canvas = new Canvas(bm);
									canvas.save();
									canvas.drawBitmap(markImage, 0, 0, new Paint());
								}
								imageView.setImageBitmap(bm);
							}
							else
							{
								// Reloading by URI restores the clean image; a missing file gets
								// the same 120x88 dp failure placeholder used elsewhere.
								File file = new File(resourceBasePath + imagePaths[i]);
								if (file.exists())
								{
									imageView.setImageURI(Uri.fromFile(file));
								}
								else
								{
									imageView.setImageBitmap(AppUtils.createDrawableBitmap(context, R.drawable.img_load_failure,
														resources.getDimensionPixelSize(R.dimen.App_size_dp120), resources.getDimensionPixelSize(R.dimen.App_size_dp88), false));
								}
							}
						}
					}
				}
			}
			// Every action is consumed, so the view keeps receiving the rest of the gesture,
			// including the final ACTION_UP.
			return true;
		}
	}


	/**
	 * Reveals the tip on tap and starts a timer that puts the placeholder text back. The tip comes
	 * from the hint for type 4, from the text after the first "^" in the question for types 1 and
	 * 2, and from the whole question text for type 3.
	 */
	public class TipClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Acting only while the placeholder is shown makes a tap on a visible tip do nothing
			// until the timer restores the placeholder.
			if (tipsView.getText().equals("点击提示") == true)
			{
				String tips = null;
				if (exercise.type == 4)
				{
					tips = exercise.hint;
				}
				else if (exercise.type == 1 || exercise.type == 2)
				{
					String question = exercise.text;
					if (TextUtils.isEmpty(question) == false)
					{
						int index = question.indexOf("^");
						// index > 0 skips both a missing "^" (-1) and a leading one (0), so those
						// questions show no tip.
						if (index > 0)
						{
							tips = question.substring(index + 1);
						}
					}
				}
				else if (exercise.type == 3)
				{
					tips = exercise.text;
				}
				// An empty tip leaves the placeholder in place, but the timer is still restarted.
				if (TextUtils.isEmpty(tips) == false)
				{
					tipsView.setText(tips);
				}
				// Cancel followed by start restarts the 3-second countdown from zero, so the tip
				// always stays visible for a full interval.
				tipTimer.cancel();
				tipTimer.start();
			}
		}
	}


	/**
	 * Used as a one-shot delay: it is created with equal duration and interval, onTick does
	 * nothing, and only onFinish matters.
	 */
	public class AnswerCountDownTimer extends CountDownTimer
	{
		public AnswerCountDownTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
		}

		@Override
		public void onFinish()
		{
			// Restoring the placeholder re-arms TipClickListener, whose check compares the view
			// text against this same string.
			if (activity != null && tipsView != null)
			{
				tipsView.setText("点击提示");
			}
		}
	}


	/**
	 * Handles every drag for types 3, 5 and 6; it is attached to dragArea, which also holds the
	 * floating copies. On down it finds what is under the finger, checking answer chips first and
	 * then blanks. A chip is hidden and its floating copy is shown over it; a filled blank is
	 * emptied and its copy is shown over the blank. Move drags the copy within the area, and up
	 * drops it onto the blank it overlaps most or sends it back.
	 */
	public class DragTouchListener implements View.OnTouchListener
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN)
			{
				// Raw screen coordinates are compared with getLocationOnScreen, so scrolled or
				// nested views are tested where they are drawn; the strict inequalities make edge
				// pixels miss.
				float x = event.getRawX();
				float y = event.getRawY();
				TextView dragSource = null;
				int[] location = new int[2];
				int count = answerWrap.getChildCount();
				for (int i = 0; i < count; i++)
				{
					dragSource = (TextView) answerWrap.getChildAt(i);
					dragSource.getLocationOnScreen(location);
					float left = location[0];
					float top = location[1];
					float right = left + dragSource.getWidth();
					float bottom = top + dragSource.getHeight();
					if ((x > left && x < right))
					{
						if ((y > top && y < bottom))
						{
							break;
						}
					}
					// Reset on every miss, so after the loop a non-null dragSource is exactly the
					// view hit when break ran.
					dragSource = null;
				}
				if (dragSource == null)
				{
					if (exercise.type == 3)
					{
						count = questionWrap.getChildCount();
					}
					else
					{
						// Type 3 blanks are the children of questionWrap; types 5 and 6 keep their
						// blanks in blankViews.
						count = blankViews.size();
					}
					for (int i = 0; i < count; i++)
					{
						if (exercise.type == 3)
						{
							dragSource = (TextView) questionWrap.getChildAt(i);
						}
						else
						{
							dragSource = blankViews.get(i);
						}
						dragSource.getLocationOnScreen(location);
						float left = location[0];
						float top = location[1];
						float right = left + dragSource.getWidth();
						float bottom = top + dragSource.getHeight();
						if ((x > left && x < right))
						{
							if ((y > top && y < bottom))
							{
								break;
							}
						}
						dragSource = null;
					}
					if (dragSource == null)
					{
						// Nothing under the finger: the event is consumed but dragView is left as
						// it was, so the following move and up events do nothing once the previous
						// drop has cleared it.
						return true;
					}
					// A blank holds its floating copy in the tag only while filled; an empty blank
					// has a null tag and cannot be picked up.
					if ((dragSource.getTag()instanceof TextView) == false)
					{
						return true;
					}
					if (dragSource.getVisibility() == View.INVISIBLE)
					{
						return true;	// 当前位置已经被清空了，不能再次点击
					}
					// 把dragSource中的内容返回到原位置
					dragView = (TextView) dragSource.getTag();
					// The floating copy's tag is its answer chip in answerWrap, which stays hidden
					// while the answer sits in a blank or is being dragged.
					TextView textView = (TextView) dragView.getTag();
					// 计算新的位置
					String text = "_____";
					if (exercise.type == 3)
					{
						String word = dragSource.getText().toString();
						String lastChar = word.substring(word.length() - 1);
						if (lastChar.equals(".") || lastChar.equals("?") || lastChar.equals("!") || lastChar.equals(",") ||
								lastChar.equals("。") || lastChar.equals("？") || lastChar.equals("！") || lastChar.equals("，"))
						{
							text = StringUtils.concatTwo(text, lastChar);
						}
						// The copy lives in dragArea, so its position is the blank's offset plus
						// its container's offset, which places the copy over the blank before it
						// moves.
						dragView.setX(questionWrap.getX() + dragSource.getX());
						dragView.setY(questionWrap.getY() + dragSource.getY());
					}
					else
					{
						// A type 6 blank sits in an image column inside a row layout, so both
						// parent offsets are added; a type 5 blank sits directly in its row, so
						// one offset is enough.
						if (exercise.type != 5)
						{
							ViewGroup linearLayout = (ViewGroup) dragSource.getParent();
							ViewGroup wrapLayout = (ViewGroup) linearLayout.getParent();
							float X = wrapLayout.getX() + linearLayout.getX();
							dragView.setX(X + dragSource.getX());
							dragView.setY(wrapLayout.getY() + linearLayout.getY() + dragSource.getY());
						}
						else
						{
							ViewGroup linearLayout = (ViewGroup) dragSource.getParent();
							dragView.setX(linearLayout.getX() + dragSource.getX());
							dragView.setY(linearLayout.getY() + dragSource.getY());
						}
					}
					// 清空左边
					dragSource.setText(text);
					// 重新计算长度
					if (exercise.type == 6)
					{
						// Type 6 blanks are font-fitted to their column, so the fit is redone for
						// the shorter underscore text.
						fitTextToView(dragSource);
					}
					// 显示拖拽视图
					dragSource.setTag(null);
					// Clearing the blank's tag above, showing the copy and keeping the chip hidden
					// together move the answer from the blank into the hand.
					dragView.setVisibility(View.VISIBLE);
					textView.setVisibility(View.INVISIBLE);
				}
				else
				{
					// A chip tag always holds its floating copy, but a chip that is already placed
					// is INVISIBLE and is ignored here.
					if ((dragSource.getTag()instanceof TextView) == false)
					{
						return true;
					}
					if (dragSource.getVisibility() == View.INVISIBLE)
					{
						return true;	// 当前位置已经被清空了，不能再次点击
					}
					dragView = (TextView) dragSource.getTag();
					dragSource.setVisibility(View.INVISIBLE);
					// The copy is placed over the chip, using answerWrap's offset inside the
					// shared parent, and the chip is hidden so the answer appears to lift off.
					dragView.setX(answerWrap.getX() + dragSource.getX());
					dragView.setY(answerWrap.getY() + dragSource.getY());
					dragView.setVisibility(View.VISIBLE);
				}
				// 记录起始拖拽坐标
				lastTouchX = event.getRawX();
				lastTouchY = event.getRawY();
				// The start point becomes the reference for the relative moves below; returning
				// true keeps this listener receiving the gesture.
				return true;
			}
			// Actions such as a second finger's pointer events are not consumed.
			if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_CANCEL)
			{
				return false;
			}
			// No answer is being carried, because the down hit nothing valid or the previous drop
			// already finished.
			if (dragView == null)
			{
				return false;
			}
			// The flag holds the position update until after the up and cancel handling, which
			// both clear dragView.
			boolean flagDrag = false;
			if (action == MotionEvent.ACTION_MOVE)
			{
				flagDrag = true;
			}
			else if (action == MotionEvent.ACTION_CANCEL)
			{
				// 取消拖拽，显示原位置，隐藏dragView
				TextView textView = (TextView) dragView.getTag();
				textView.setVisibility(View.VISIBLE);
				dragView.setVisibility(View.INVISIBLE);
				dragView = null;
			}
			else if (action == MotionEvent.ACTION_UP)
			{
				// 判断拖入的有效位置
				Rect rect = new Rect();
				// Both the copy and each blank are measured with global visible rects, so the
				// overlap is computed in one coordinate space.
				dragView.getGlobalVisibleRect(rect);
				double area = rect.width() * rect.height();
				double maxOverlap = 0;
				int overlapIndex = 0;
				double overlapRatio = 0;
				int count = 0;
				if (exercise.type == 3)
				{
					count = questionWrap.getChildCount();
				}
				else
				{
					count = blankViews.size();
				}
				for (int i = 0; i < count; i++)
				{
					TextView textView = null;
					if (exercise.type == 3)
					{
						textView = (TextView) questionWrap.getChildAt(i);
					}
					else
					{
						textView = blankViews.get(i);
					}
					Rect rectI = new Rect();
					textView.getGlobalVisibleRect(rectI);
					double overlapArea = AppUtils.intersectionArea(rect, rectI);
					// Overlaps of 1 px² or less count as no contact; among the others the largest
					// wins, and overlapRatio records that blank's own area, not a ratio.
					if (overlapArea > 1)
					{
						if (overlapArea > maxOverlap)
						{
							maxOverlap = overlapArea;
							overlapIndex = i;
							overlapRatio = rectI.width() * rectI.height();
						}
					}
				}
				TextView target = null;

				// The drop counts when the overlap covers more than half of the copy or more than
				// half of the blank. E.g. a 200x60 copy (12000) over a 150x60 blank (9000) with a
				// 100x60 overlap (6000): 6000 > 6000 is false but 6000 > 4500 is true, so the drop
				// is accepted.
				if (maxOverlap > 1 && (maxOverlap > area * 0.5 || maxOverlap > overlapRatio * 0.5))
				{
					if (exercise.type == 3)
					{
						target = (TextView) questionWrap.getChildAt(overlapIndex);
					}
					else
					{
						target = blankViews.get(overlapIndex);
					}
				}
				// A filled target is swapped: its previous copy is hidden and that copy's chip
				// reappears in answerWrap, so each answer sits in at most one blank.
				if (target != null)
				{
					// 放入相关的位置
					if (target.getTag() != null)
					{
						// 把target中的内容返回到原位置
						TextView textView = (TextView) target.getTag();
						TextView sourceView = (TextView) textView.getTag();
						sourceView.setVisibility(View.VISIBLE);
						textView.setVisibility(View.INVISIBLE);
					}
					// 把飞起的dragView中的文本信息填入target中
					target.setTag(dragView);
					// The blank now references the dropped copy; for type 3 the blank's trailing
					// punctuation is carried over, e.g. dropping "home" on "_____." shows "home.".
					String text = dragView.getText().toString();
					if (exercise.type == 3)
					{
						String str = target.getText().toString();
						String lastChar = str.substring(str.length() - 1);
						if (lastChar.equals(".") || lastChar.equals("?") || lastChar.equals("!") || lastChar.equals(",") ||
								lastChar.equals("。") || lastChar.equals("？") || lastChar.equals("！") || lastChar.equals("，"))
						{
							text = StringUtils.concatTwo(text, lastChar);
						}
					}
					target.setText(text);
					if (exercise.type == 6)
					{
						fitTextToView(target);
					}
					// 把原来的视图隐藏起来
					TextView textView = (TextView) dragView.getTag();
					// Once placed, both the chip and the copy are hidden and only the blank shows
					// the text, until the blank is picked up again.
					textView.setVisibility(View.INVISIBLE);
					dragView.setVisibility(View.INVISIBLE);
					dragView = null;
					// Forces a redraw of the question area after its text and size changed.
					questionContainer.postInvalidate();
				}
				else
				{
					// 显示原位置，隐藏dragView
					TextView textView = (TextView) dragView.getTag();
					// No valid target: the chip reappears in answerWrap and the copy is hidden,
					// the same as a cancel.
					textView.setVisibility(View.VISIBLE);
					dragView.setVisibility(View.INVISIBLE);
					dragView = null;
				}
			}
			if (flagDrag == true)
			{
				// 计算拖拽的位置
				float distanceX = lastTouchX - event.getRawX();
				// Moves are relative to the previous event, and the copy is clamped inside
				// dragArea, e.g. in a 1000x600 area a 200x60 copy asked to go to x = 950 stops at
				// x = 800. dragAreaWidth and dragAreaHeight stay 0 until the posted measurement
				// runs, and until then the copy is held at 0.
				float distanceY = lastTouchY - event.getRawY();
				float x = dragView.getX() - distanceX;
				float y = dragView.getY() - distanceY;
				// 边框检查
				if (y < 0)
				{
					y = 0;
				}
				else if (y > dragAreaHeight - dragView.getHeight())
				{
					y = dragAreaHeight - dragView.getHeight();
				}
				if (x < 0)
				{
					x = 0;
				}
				else if (x > dragAreaWidth - dragView.getWidth())
				{
					x = dragAreaWidth - dragView.getWidth();
				}
				dragView.setX(x);
				dragView.setY(y);
				// 记录新的拖拽点
				lastTouchX = event.getRawX();
				lastTouchY = event.getRawY();
			}
			return true;
		}
	}


	/**
	 * Touch handler for the text options of types 1 and 4. On release it marks the chosen option
	 * right or wrong with an icon, sound and light background, puts the key icon on the correct
	 * option when another was chosen, and clears every other option. The answer must equal the
	 * option index as a string, e.g. "2" marks option C.
	 */
	public class WordTouchListener implements View.OnTouchListener
	{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				v.setBackgroundResource(R.drawable.gradual_blue_d);
			}
			else 
			{
				if (event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					// Cancel keeps the light background on the option already chosen and plain
					// blue on the rest.
					v.setBackgroundResource((Integer) v.getTag() == selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					TextView textView = (TextView) v;
					selectedIndex = (Integer) v.getTag();
					// 看看对错
					String answer = exercise.answer;
					// 处理所有选项的图标
					for (int i = 0; i < optionContainer.getChildCount(); i++)
					{
						// Every unchosen option is reset on each answer, so icons from a previous
						// choice do not remain.
						if (i != selectedIndex)
						{
							TextView textViewI = (TextView) optionContainer.getChildAt(i);
							textViewI.setBackgroundResource(R.drawable.gradual_blue);
							// 更改图标
							Drawable drawable = null;
							if (TextUtils.isEmpty(answer) == false && answer.equals(String.valueOf(i)) == true)
							{
								drawable = ContextCompat.getDrawable(context, R.drawable.ic_key_answer);
							}
							else
							{
								drawable = ContextCompat.getDrawable(context, R.drawable.shape_none);
							}
							if (drawable != null)
							{
								// The same 24 dp bounds as the initial placeholder icon keep the
								// text from shifting when the icon changes.
								drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24), resources.getDimensionPixelSize(R.dimen.App_size_dp24));
							}
							textViewI.setCompoundDrawables(drawable, null, null, null);
							textViewI.setCompoundDrawablePadding(0);
						}
					}
					// 处理选中项目
					Drawable drawable = null;
					if (TextUtils.isEmpty(answer) == false && answer.equals(String.valueOf(selectedIndex)) == true)
					{
						drawable = ContextCompat.getDrawable(context, R.drawable.ic_right);
						activity.playRightSound();
					}
					else
					{
						drawable = ContextCompat.getDrawable(context, R.drawable.ic_wrong);
						activity.playWrongSound();
					}
					if (drawable != null)
					{
						// setBounds takes left, top, right and bottom, so "width" is the right
						// edge: a 16 dp icon inset 4 dp, e.g. at density 2 the bounds are 8, 0,
						// 40, 32.
						int left = resources.getDimensionPixelSize(R.dimen.App_size_dp4);
						int width = resources.getDimensionPixelSize(R.dimen.App_size_dp16) + resources.getDimensionPixelSize(R.dimen.App_size_dp4);
						int height = resources.getDimensionPixelSize(R.dimen.App_size_dp16);
						drawable.setBounds(left, 0, width, height);
					}
					textView.setCompoundDrawables(drawable, null, null, null);
					textView.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
					textView.setBackgroundResource(R.drawable.gradual_lblue);
					// 处理听句选择时，显示出答案
					if (exercise.type == 4)
					{
						// Answering a type 4 question also writes the hint into tipsView without
						// starting the timer, so it stays visible.
						String hint = exercise.hint;
						if (TextUtils.isEmpty(hint) == false)
						{
							tipsView.setText(hint);
						}
					}
				}
			}
			return true;
		}
	}


	/**
	 * Plays the audio file whose path is stored in the clicked view's tag. Taps during playback
	 * are ignored, and a tag that is missing or names no existing file does nothing.
	 */
	public class AudioClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			String filePath = (String) v.getTag();
			if (filePath == null)
			{
				return;
			}
			if (StringUtils.fileExists(filePath) == false)
			{
				return;
			}
			// The player is null once the dialog has been dismissed and released.
			if (mediaPlayer == null)
			{
				return;
			}
			if (mediaPlayer.isPlaying() == true)
			{
				// 已经在播放过程中，忽略点击事件
				return;
			}
			// The player may still hold the previous source, so reset is required before
			// setDataSource; prepare runs synchronously, and an IOException is printed and
			// ignored.
			mediaPlayer.reset();
			try
			{
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Notified when the dialog closes; the dismiss listener passes 0.
	 */
	public interface ExerciseCallback
	{
		void onClosed(int result);
	}


	/**
	 * Created in the constructor with the dialog style; show() puts dialogView into its window.
	 */
	public final Dialog
		dialog;
	public final View
		dialogView;
	public final Context
		context;
	public final BaseActivity
		activity;
	public final Resources
		resources;
	public final ExerciseInfo
		exercise;
	public final ExerciseCallback
		callback;

	/**
	 * orientation 0 uses the full screen width and 88% of the screen height; any other value uses
	 * 75% of the screen height as the width and the full screen width as the height.
	 */
	public final int
		orientation,
		dialogWidth,
		dialogHeight;

	/**
	 * Created only for types 2, 3 and 4; it is released and set to null on dismiss, which every
	 * user checks for.
	 */
	public MediaPlayer
		mediaPlayer;
	/**
	 * Exists only when there is a tip to reveal, or for type 3 with a non-empty answer.
	 */
	public AnswerCountDownTimer
		tipTimer;
	/**
	 * Media and image names are appended to this path directly.
	 */
	public final String
		resourceBasePath;
	/**
	 * optionContainer holds the type 1, 2 and 4 options; questionContainer holds the type 5 and 6
	 * rows.
	 */
	public LinearLayout
		optionContainer,
		questionContainer;
	public ImageView
		audioButton;
	/**
	 * Type 2 image file names in option order; index i matches the tag of the i-th image view.
	 */
	public String[]
		imagePaths;

	/**
	 * selectedIndex is the last option tapped; the drag-area size is read after layout and used to
	 * clamp dragging.
	 */
	public int
		selectedIndex,
		dragAreaWidth,
		dragAreaHeight;
	public float
		lastTouchX,
		lastTouchY;
	// 拖放工具
	public WordWrapView
		answerWrap,
		questionWrap;
	/**
	 * Blanks for types 5 and 6 in option order; checkAnswers matches blank i with the i-th
	 * "^"-separated answer.
	 */
	public ArrayList<TextView>
		blankViews;

	/**
	 * The pixel text size of the first type 6 blank, captured before fitting so every refit starts
	 * from the same size.
	 */
	public float
		baseTextSize;
	public RelativeLayout
		dragArea;
	/**
	 * dragView is the floating copy currently being carried, or null; tipsView is the tip or
	 * message line of the active layout.
	 */
	public TextView
		dragView,
		tipsView;

	/**
	 * Sets the orientation and gravity on the given layout and returns new params for the caller
	 * to adjust and apply; callers pass 0, which is LinearLayout.HORIZONTAL.
	 */
	@SuppressLint({"InflateParams", "ClickableViewAccessibility", "SetTextI18n"})
	// 选项行：横排或竖排，子项按 gravity 对齐
	public static LinearLayout.LayoutParams createParams(LinearLayout layout, int orientation, int gravity, int width, int height)
	{
		layout.setOrientation(orientation);
		layout.setGravity(gravity);
		return new LinearLayout.LayoutParams(width, height);
	}

	/**
	 * Builds the whole view tree up front; context must be a BaseActivity because the listeners
	 * call its sound methods.
	 */
	public ExerciseDialog(Context context, ExerciseInfo info, ExerciseCallback back, int orientation)
	{
		// 把上下文转为Activity类型，如果抛出异常，说明新建对话框时候的调用有问题
		dialog = new Dialog(context, R.style.DialogTools);
		activity = (BaseActivity) context;
		resources = context.getResources();
		dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_test, null);
		// Views created later use the inflated view's context, so they match the dialog layout.
		this.context = dialogView.getContext();

		exercise = info;
		callback = back;

		this.orientation = orientation;
		// E.g. with a 2160x1080 screen and orientation 0, the dialog is 2160 wide and (int)(1080 *
		// 0.88) = 950 high.
		if (orientation == 0)
		{
			dialogWidth = MainApp.screenWidth;
			dialogHeight = (int) (MainApp.screenHeight * 0.88);
		}
		else
		{
			dialogWidth = (int) (MainApp.screenHeight * 0.75);
			dialogHeight = MainApp.screenWidth;
		}

		// Cancelling the timer first stops a pending onFinish from touching the closed view; the
		// player is released and nulled so the listeners' null checks stop further playback.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (tipTimer != null)
				{
					tipTimer.cancel();
				}
				if (mediaPlayer != null)
				{
					mediaPlayer.release();
					mediaPlayer = null;
				}
				if (callback != null)
				{
					callback.onClosed(0);
				}
			}
		});
		// The base directory for this lesson's media, built from the app files directory, a
		// "/book" segment, the selected id and the "/lesson/" suffix.
		resourceBasePath = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/lesson/");
		TextView infoView = dialogView.findViewById(R.id.tvExerciseInfo);
		final String media = info.media;
		final String options = info.options;
		ScrollView svType1_2_4 = dialogView.findViewById(R.id.svtype1_2_4);
		ScrollView svType3_5_6 = dialogView.findViewById(R.id.svtype3_5_6);
		// Types 1, 2 and 4 use the first scroll view and types 3, 5 and 6 the second; any other
		// type shows the second, empty one.
		switch (info.type)
		{
			case 1:
			case 2:
			case 4:
			{
				tipsView = dialogView.findViewById(R.id.tvTips_1_2_4);
				audioButton = dialogView.findViewById(R.id.ivAudio);
				optionContainer = dialogView.findViewById(R.id.llItems);
				ImageView imageView = dialogView.findViewById(R.id.ivExercise);
				TextView tvQuestion = dialogView.findViewById(R.id.tvQuestion);
				String question = info.text;
				svType1_2_4.setVisibility(View.VISIBLE);
				svType3_5_6.setVisibility(View.GONE);
				if (info.type == 1)
				{
					audioButton.setVisibility(View.GONE);
					// A media name longer than two characters counts as an image being present.
					if (media != null && media.length() > 2)
					{
						infoView.setText("请根据题干和图片，选出正确的选项。");
						int imageWidth = 0;
						int imageHeight = 0;
						// E.g. orientation 0, dialogWidth 1080 and density 2: 152 * 2 + 0.5 rounds
						// to 304, so the image is 776 wide and 582 high (3:4). Otherwise the image
						// takes a third of the dialog height at 16:9.
						if (orientation == 0)
						{
							imageWidth = dialogWidth - (int) (152 * MainApp.density + 0.5f);
							imageHeight = (int) (imageWidth * 0.75);
						}
						else
						{
							imageHeight = dialogHeight / 3;
							imageWidth = imageHeight * 16 / 9;
						}
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
						imageView.setLayoutParams(params);
						File file = new File(StringUtils.concatTwo(resourceBasePath, media));
						if (file.exists())
						{
							imageView.setImageURI(Uri.fromFile(file));
						}
						else
						{
							imageView.setImageBitmap(AppUtils.createDrawableBitmap(this.context, R.drawable.img_load_failure, imageWidth, imageHeight, false));
						}
					}
					else
					{
						infoView.setText("请根据题干，选出正确的选项。");
						imageView.setVisibility(View.GONE);
					}
					String text = "";
					boolean flagHasTip = false;
					if (!TextUtils.isEmpty(question))
					{
						// The question has the form "stem^tip". In the stem each "___" is replaced
						// by a highlighted five-underscore span, and the trimmed text after "^"
						// becomes the tip, e.g. "I ___ a cat^verb" gives the tip "verb". With no
						// "^" the whole text is the stem.
						int hintIndex = question.indexOf("^");
						if (hintIndex < 0)
						{
							hintIndex = question.length();
						}
						text = question.substring(0, hintIndex).replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
						tvQuestion.setText(Html.fromHtml(text));
						text = hintIndex < question.length() ? question.substring(hintIndex + 1).trim() : "";
						if (!TextUtils.isEmpty(text))
						{
							flagHasTip = true;
						}
					}
					else
					{
						tvQuestion.setText("");
					}
					if (flagHasTip == true)
					{
						tipsView.setVisibility(View.VISIBLE);
						tipsView.setOnClickListener(new TipClickListener());
						// Equal duration and interval give a single onFinish 3 seconds after each
						// start.
						tipTimer = new AnswerCountDownTimer(3000, 3000);
					}
					else
					{
						tipsView.setVisibility(View.GONE);
					}
					WordTouchListener touchListener = new WordTouchListener();
					if (options != null && options.trim().length() > 0)
					{
						// Options are separated by CRLF and labelled A., B., … from character 65 +
						// i; the tag i is the index WordTouchListener compares with the answer.
						String[] items = options.split("\r\n");
						for (int i = 0; i < items.length; i++)
						{
							text = (char) (65 + i) + ". " + items[i];
							TextView tv = new TextView(this.context);
							tv.setGravity(Gravity.START);
							tv.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0, resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							params.gravity = Gravity.START;
							params.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp1), resources.getDimensionPixelSize(R.dimen.App_size_dp4), resources.getDimensionPixelSize(R.dimen.App_size_dp1), resources.getDimensionPixelSize(R.dimen.App_size_dp4));
							tv.setLayoutParams(params);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
							tv.setPadding(0, resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0, resources.getDimensionPixelSize(R.dimen.App_size_dp4));
							tv.setText(text);
							tv.setTextColor(resources.getColor(R.color.colorAndroidText));
							tv.setBackgroundResource(R.drawable.gradual_blue);
							// The placeholder icon with 24 dp bounds reserves the icon slot that
							// WordTouchListener later swaps for a right, wrong or key icon.
							Drawable drawable = ContextCompat.getDrawable(this.context, R.drawable.shape_none);
							if (drawable != null)
							{
								int width = resources.getDimensionPixelSize(R.dimen.App_size_dp24);
								int height = resources.getDimensionPixelSize(R.dimen.App_size_dp24);
								drawable.setBounds(0, 0, width, height);
							}
							tv.setCompoundDrawablePadding(0);
							tv.setCompoundDrawables(drawable, null, null, null);
							tv.setOnTouchListener(touchListener);
							tv.setTag(i);
							optionContainer.addView(tv);
						}
					}
				}
				else if (info.type == 2)
				{
					imageView.setVisibility(View.GONE);
					audioButton.setVisibility(View.VISIBLE);
					// The audio button's image level shows its state: 1 when a valid file can be
					// played, 0 once playback is prepared or when no file exists; on completion
					// level 1 returns only if the file is still a non-empty regular file.
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp)
						{
							audioButton.setImageLevel(0);
						}});
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							// 播放结束，音频文件有效时恢复可播放图标
							if (audioButton != null && audioButton.isEnabled())
							{
								String path = (String) audioButton.getTag();
								if (path != null && path.length() >= 3)
								{
									File file = new File(path);
									if (file.exists() && file.isFile() && file.length() > 0)
									{
										audioButton.setImageLevel(1);
									}
								}
							}
						}});
					boolean flagHasTip = false;
					AudioClickListener audioListener = new AudioClickListener();
					String path = StringUtils.concatTwo(resourceBasePath, media);
					File file = new File(path);
					// Only a non-empty regular file gets a click listener; otherwise the button
					// stays at level 0 and does nothing.
					if (file.exists() == true && file.isFile() == true && file.length() > 0)
					{
						audioButton.setTag(path);
						audioButton.setImageLevel(1);
						audioButton.setOnClickListener(audioListener);
					}
					else
					{
						audioButton.setImageLevel(0);
					}
					String text = "";
					int index = 0;
					if (!TextUtils.isEmpty(question))
					{
						// Unlike type 1, a leading "^" (index 0) is not split, so the whole
						// question, "^" included, is shown.
						index = question.indexOf("^");
						if (index > 0)
						{
							text = question.substring(0, question.indexOf("^"));
							tvQuestion.setText(text);
							text = question.substring(index + 1).trim();
							if (!TextUtils.isEmpty(text))
							{
								flagHasTip = true;
							}
						}
						else
						{
							tvQuestion.setText(question);
						}
						tvQuestion.setOnClickListener(audioListener);
					}
					else
					{
						tvQuestion.setText("");
					}
					infoView.setText("请根据题干，选出正确的图片。");
					if (options != null && options.trim().length() > 0)
					{
						// Images are laid out two per row, with a new horizontal row started at
						// each even index; each image is 128x96 dp, tagged with its index, and
						// scored by ImageChoiceTouchListener.
						imagePaths = options.split("\r\n");
						LinearLayout linearLayout = null;
						ImageChoiceTouchListener touchListener = new ImageChoiceTouchListener();
						for (int i = 0; i < imagePaths.length; i++)
						{
							if (i % 2 == 0)
							{
								linearLayout = new LinearLayout(this.context);
								LinearLayout.LayoutParams params = createParams(linearLayout,
										0, Gravity.CENTER,
										LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								params.gravity = Gravity.CENTER;
								linearLayout.setLayoutParams(params);
								optionContainer.addView(linearLayout);
							}
							ImageView mImageView = new ImageView(this.context);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.App_size_dp128), resources.getDimensionPixelSize(R.dimen.App_size_dp96));
							params.gravity = Gravity.CENTER;
							params.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp8), resources.getDimensionPixelSize(R.dimen.App_size_dp8), resources.getDimensionPixelSize(R.dimen.App_size_dp8), resources.getDimensionPixelSize(R.dimen.App_size_dp8));
							mImageView.setLayoutParams(params);
							mImageView.setBackgroundResource(R.drawable.gradual_bluefull);
							file = new File(resourceBasePath + imagePaths[i]);
							if (file.exists())
							{
								mImageView.setImageURI(Uri.fromFile(file));
							}
							else
							{
								mImageView.setImageBitmap(AppUtils.createDrawableBitmap(this.context, R.drawable.img_load_failure, resources.getDimensionPixelSize(R.dimen.App_size_dp128), resources.getDimensionPixelSize(R.dimen.App_size_dp96), false));
							}
							mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
							mImageView.setOnTouchListener(touchListener);
							mImageView.setTag(i);
							linearLayout.addView(mImageView);
						}
					}
					if (flagHasTip == true)
					{
						tipsView.setVisibility(View.VISIBLE);
						tipsView.setOnClickListener(new TipClickListener());
						tipTimer = new AnswerCountDownTimer(3000, 3000);
					}
					else
					{
						tipsView.setVisibility(View.GONE);
					}
				}
				else if (info.type == 4)
				{
					audioButton.setVisibility(View.GONE);
					// For type 4 the image view becomes a 32 dp play/pause toggle whose tag holds
					// the state: 1 while playing, 0 when idle, null when no valid audio file
					// exists.
					int width = resources.getDimensionPixelSize(R.dimen.App_size_dp32);
					int height = resources.getDimensionPixelSize(R.dimen.App_size_dp32);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
					imageView.setLayoutParams(params);
					imageView.setVisibility(View.VISIBLE);
					imageView.setTag(0);
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							imageView.setTag(0);
							imageView.setImageResource(R.drawable.ic_playdd);
						}
					});
					// Returning false from onError makes MediaPlayer also call OnCompletion, so
					// both paths reset the toggle to idle.
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
					{
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra)
						{
							imageView.setTag(0);
							imageView.setImageResource(R.drawable.ic_playdd);
							return false;
						}
					});
					boolean flagHasTip = false;
					if (media != null && media.length() > 2)
					{
						infoView.setText("听语音，选答案。");
						String path = resourceBasePath + media;
						File file = new File(path);
						if (file.exists() == true && file.isFile() == true && file.length() > 0)
						{
							if (mediaPlayer != null)
							{
								if (mediaPlayer.isPlaying() == true)
								{
									mediaPlayer.stop();
								}
								mediaPlayer.reset();
								try
								{
									mediaPlayer.setDataSource(path);
									mediaPlayer.prepare();
									// Valid audio starts playing as soon as the dialog is built,
									// before it is shown, and the toggle starts in the playing
									// state.
									mediaPlayer.start();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
							imageView.setTag(1);	// 正在播放
							imageView.setImageResource(R.drawable.ic_pausedd);
							imageView.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// From idle, the audio restarts from the beginning, since
									// reset and prepare discard the old position; from playing, it
									// stops and the toggle returns to idle.
									int flag = (Integer) v.getTag();
									if (flag == 0)
									{
										if (mediaPlayer == null)
										{
											return;
										}
										if (mediaPlayer.isPlaying() == true)
										{
											mediaPlayer.stop();
										}
										mediaPlayer.reset();
										try
										{
											mediaPlayer.setDataSource(path);
											mediaPlayer.prepare();
											mediaPlayer.start();
										}
										catch (IOException e)
										{
											e.printStackTrace();
										}
										imageView.setTag(1);
										imageView.setImageResource(R.drawable.ic_pausedd);
									}
									else 
									{
										if (mediaPlayer == null)
										{
											return;
										}
										if (mediaPlayer.isPlaying() == true)
										{
											mediaPlayer.stop();
										}
										imageView.setTag(0);
										imageView.setImageResource(R.drawable.ic_playdd);
									}
								}
							});
						}
						else
						{
							imageView.setTag(null);
							imageView.setImageResource(R.drawable.ic_playdd_u);
						}
					}
					else
					{
						infoView.setText("请根据题干，选出正确的选项。");
						imageView.setVisibility(View.GONE);
					}
					String text = "";
					// Type 4 shows the whole question as HTML with no "^" split; its tip comes
					// from the hint field instead.
					if (!TextUtils.isEmpty(question))
					{
						text = question;
						tvQuestion.setText(Html.fromHtml(text));
					}
					else
					{
						tvQuestion.setText(text);
					}
					String hint = info.hint;
					if (TextUtils.isEmpty(hint) == false)
					{
						flagHasTip = true;
					}
					if (flagHasTip == true)
					{
						tipsView.setVisibility(View.VISIBLE);
						tipsView.setOnClickListener(new TipClickListener());
						tipTimer = new AnswerCountDownTimer(3000, 3000);
					}
					else
					{
						tipsView.setVisibility(View.GONE);
					}
					WordTouchListener touchListener = new WordTouchListener();
					if (options != null && options.trim().length() > 0)
					{
						String[] items = options.split("\r\n");
						for (int i = 0; i < items.length; i++)
						{
							text = (char) (65 + i) + ". " + items[i];
							TextView tv = new TextView(this.context);
							tv.setGravity(Gravity.START);
							tv.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0, resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0);
							params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							params.gravity = Gravity.START;
							params.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp1), resources.getDimensionPixelSize(R.dimen.App_size_dp4), resources.getDimensionPixelSize(R.dimen.App_size_dp1), resources.getDimensionPixelSize(R.dimen.App_size_dp4));
							tv.setLayoutParams(params);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
							tv.setPadding(0, resources.getDimensionPixelSize(R.dimen.App_size_dp4), 0, resources.getDimensionPixelSize(R.dimen.App_size_dp4));
							tv.setText(text);
							tv.setTextColor(resources.getColor(R.color.colorAndroidText));
							tv.setBackgroundResource(R.drawable.gradual_blue);
							Drawable drawable = ContextCompat.getDrawable(this.context, R.drawable.shape_none);
							if (drawable != null)
							{
								int width2 = resources.getDimensionPixelSize(R.dimen.App_size_dp24);
								int height2 = resources.getDimensionPixelSize(R.dimen.App_size_dp24);
								drawable.setBounds(0, 0, width2, height2);
							}
							tv.setCompoundDrawablePadding(0);
							tv.setCompoundDrawables(drawable, null, null, null);
							tv.setOnTouchListener(touchListener);
							tv.setTag(i);
							optionContainer.addView(tv);
						}
					}
				}
				break;
			}
			case 3:
			case 5:
			case 6:
			{
				svType1_2_4.setVisibility(View.GONE);
				svType3_5_6.setVisibility(View.VISIBLE);
				tipsView = dialogView.findViewById(R.id.tvTips_3);
				View splitView = dialogView.findViewById(R.id.vsplit);
				questionWrap = dialogView.findViewById(R.id.wwQuestion);
				questionContainer = dialogView.findViewById(R.id.llQuestions);
				answerWrap = dialogView.findViewById(R.id.wwAnswer_3_5_6);
				dragArea = dialogView.findViewById(R.id.rlDrag);
				// Width and height are zero until layout, so the measurement is posted to run
				// after the view has been laid out.
				dragArea.post(new Runnable()
				{
					@Override
					public void run()
					{
						dragAreaHeight = dragArea.getHeight();
						dragAreaWidth = dragArea.getWidth();
					}
				});
				// All drag input goes through dragArea; the chips and blanks are found by
				// hit-testing, not by their own listeners.
				dragArea.setOnTouchListener(new DragTouchListener());
				String answer = info.answer;
				Button btOK = (Button) dialogView.findViewById(R.id.btOK);
				if (info.type == 3)
				{
					questionContainer.setVisibility(View.GONE);
					splitView.setVisibility(View.GONE);
					tipsView.setVisibility(View.VISIBLE);
					questionWrap.setVisibility(View.VISIBLE);
					mediaPlayer = new MediaPlayer();
					infoView.setText("拖动单词到空格排序，放错重新拖放。");
					if (answer != null && answer.trim().length() > 0)
					{
						// The answer lists the words in the correct order separated by "^"; each
						// word becomes a blank of five underscores that keeps the word's trailing
						// punctuation, e.g. "home." becomes "_____.".
						String[] answers = answer.split("\\^");
						for (String oneItem : answers)
						{
							String item = oneItem.trim();
							TextView textView = new TextView(this.context);
							textView.setGravity(Gravity.CENTER);
							textView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							textView.setLayoutParams(params);
							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
							
							String str = item.substring(item.length() - 1);
							if (str.equals(".") || str.equals("?") || str.equals("!") || str.equals(",") ||
									str.equals("。") || str.equals("？") || str.equals("！") || str.equals("，"))
							{
								item = StringUtils.concatTwo("_____", str);
							}
							else
							{
								item = "_____";
							}
							textView.setText(item);
							textView.setTextColor(resources.getColor(R.color.colorAndroidText));
							textView.setBackgroundResource(R.drawable.shape_wordquestion);
							questionWrap.addView(textView);
						}
						tipsView.setText("点击提示");
						tipsView.setOnClickListener(new TipClickListener());
						tipTimer = new AnswerCountDownTimer(3000, 3000);
						// Arrays.asList is backed by the answers array, so shuffling also reorders
						// answers; the blanks above were already built in the correct order.
						List<String> list = Arrays.asList(answers);
						Collections.shuffle(list);
						for (int size = list.size(), i = 0; i < size; i++)
						{
							String item = list.get(i).trim();
							TextView textView = new TextView(this.context);
							textView.setGravity(Gravity.CENTER);
							textView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							textView.setLayoutParams(params);
							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
							// 去掉结尾的标点
							String str = item.substring(item.length() - 1);
							if (str.equals(".") || str.equals("?") || str.equals("!") || str.equals(",") ||
									str.equals("。") || str.equals("？") || str.equals("！") || str.equals("，"))
							{
								item = item.substring(0, item.length() - 1);
							}
							textView.setText(item);
							textView.setTextColor(resources.getColor(R.color.colorAndroidText));
							textView.setBackgroundResource(R.drawable.shape_clicktext);
							answerWrap.addView(textView);
							// Each chip gets a hidden twin in dragArea with the same look; the two
							// tags point at each other, so either can be found from the other.
							TextView textDragView = new TextView(this.context);
							textDragView.setGravity(Gravity.CENTER);
							textDragView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
							textDragView.setLayoutParams(params);
							textDragView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
							textDragView.setText(item);
							textDragView.setTextColor(resources.getColor(R.color.colorAndroidText));
							textDragView.setBackgroundResource(R.drawable.shape_clicktext);
							textDragView.setVisibility(View.INVISIBLE);
							dragArea.addView(textDragView);
							// 记录相互对应关系
							textView.setTag(textDragView);
							textDragView.setTag(textView);
						}
					}
					// On release the question audio plays if its name is longer than three
					// characters, otherwise the click sound plays, and then the answers are
					// checked; returning false leaves the button's own touch handling in place.
					btOK.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							if (event.getAction() == MotionEvent.ACTION_DOWN)
							{
								v.setBackgroundResource(R.drawable.gradual_yellow_d);
							}
							else if (event.getAction() == MotionEvent.ACTION_CANCEL)
							{
								v.setBackgroundResource(R.drawable.gradual_yellow);
							}
							else if (event.getAction() == MotionEvent.ACTION_UP)
							{
								v.setBackgroundResource(R.drawable.gradual_yellow);
								if (media != null && media.length() > 3)
								{
									if (mediaPlayer != null)
									{
										if (mediaPlayer.isPlaying())
										{
											mediaPlayer.stop();
										}
										mediaPlayer.reset();
										try
										{
											mediaPlayer.setDataSource(resourceBasePath + media);
											mediaPlayer.prepare();
											mediaPlayer.start();
										}
										catch (IOException e)
										{
											e.printStackTrace();
										}
									}
								}
								else
								{
									activity.playClickSound();
								}
								checkAnswers(ExerciseDialog.this);
							}
							return false;
						}});
				}
				else
				{
					if (info.type == 5)
					{
						questionContainer.setVisibility(View.VISIBLE);
						splitView.setVisibility(View.VISIBLE);
						tipsView.setVisibility(View.GONE);
						questionWrap.setVisibility(View.GONE);
						infoView.setText("拖动选项到空格，放错重新拖放。");
						blankViews = new ArrayList<TextView>();
						if (options != null && options.trim().length() > 0)
						{
							// Type 5 items are separated by "##"; any "^" becomes a space, a "___"
							// marker is widened to five underscores, and an item with no marker
							// gets a blank appended at the end.
							String[] items = options.split("##");
							for (int i = 0; i < items.length; i++)
							{
								LinearLayout linearLayout = new LinearLayout(this.context);
								LinearLayout.LayoutParams params = createParams(linearLayout,
										0, Gravity.START,
										LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								params.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
								params.gravity = Gravity.START;
								linearLayout.setLayoutParams(params);
								linearLayout.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4), resources.getDimensionPixelSize(R.dimen.App_size_dp4), resources.getDimensionPixelSize(R.dimen.App_size_dp4), resources.getDimensionPixelSize(R.dimen.App_size_dp4));
								linearLayout.setBackgroundResource(R.drawable.shape_item_view);
								questionContainer.addView(linearLayout);
								//
								String item = items[i].trim().replace("^", " ");
								if (item.contains("___") == false)
								{
									item = StringUtils.concatTwo(item, "  _____");
								}
								else
								{
									item = item.replace("___", "_____");
								}
								int index = item.indexOf("_____");
								// E.g. "I _____ here" has the blank at index 2; the space before
								// it is dropped, so text1 = "I" and text2 = " here". Each row then
								// gets a number, text1, the blank and text2 when it is not empty.
								String text1 = item.substring(0, index > 0 && item.charAt(index - 1) == ' ' ? index - 1 : index);
								String text2 = item.substring(index + 5);
								// 序号
								TextView textView = new TextView(this.context);
								textView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp4), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
								params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								textView.setLayoutParams(params);
								textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
								textView.setText((i + 1) + ". ");
								textView.setTextColor(resources.getColor(R.color.colorAndroidText));
								linearLayout.addView(textView);
								// 前面部分
								textView = new TextView(this.context);
								textView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
								textView.setLayoutParams(params);
								textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
								textView.setText(text1);
								textView.setTextColor(resources.getColor(R.color.colorAndroidText));
								linearLayout.addView(textView);
								// 空格
								textView = new TextView(this.context);
								textView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp8), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp8), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
								textView.setLayoutParams(params);
								textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
								textView.setText("_____");
								textView.setTextColor(resources.getColor(R.color.colorAndroidText));
								textView.setBackgroundResource(R.drawable.shape_wordquestion);
								linearLayout.addView(textView);
								// Blanks are added in option order, which must match the order of
								// the "^"-separated answer for checking.
								blankViews.add(textView);
								// 后面
								if (text2.length() > 0)
								{
									textView = new TextView(this.context);
									textView.setPadding(0, resources.getDimensionPixelSize(R.dimen.App_size_dp2), 0, resources.getDimensionPixelSize(R.dimen.App_size_dp2));
									textView.setLayoutParams(params);
									textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
									textView.setText(text2);
									textView.setTextColor(resources.getColor(R.color.colorAndroidText));
									linearLayout.addView(textView);
								}
							}
							if (answer != null && answer.trim().length() > 0)
							{
								// Type 5 chips keep their full text, punctuation included, unlike
								// type 3.
								List<String> list = Arrays.asList(answer.split("\\^"));
								Collections.shuffle(list);
								for (int size = list.size(), i = 0; i < size; i++)
								{
									String item = list.get(i).trim();
									TextView textView = new TextView(this.context);
									textView.setGravity(Gravity.CENTER);
									textView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
									ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
									textView.setLayoutParams(params);
									textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
									textView.setText(item);
									textView.setTextColor(resources.getColor(R.color.colorAndroidText));
									textView.setBackgroundResource(R.drawable.shape_clicktext);
									answerWrap.addView(textView);
									TextView textDragView = new TextView(this.context);
									textDragView.setGravity(Gravity.CENTER);
									textDragView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
									textDragView.setLayoutParams(params);
									textDragView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
									textDragView.setText(item);
									textDragView.setTextColor(resources.getColor(R.color.colorAndroidText));
									textDragView.setBackgroundResource(R.drawable.shape_clicktext);
									textDragView.setVisibility(View.INVISIBLE);
									dragArea.addView(textDragView);
									// 记录相互对应关系
									textView.setTag(textDragView);
									textDragView.setTag(textView);
								}
							}
						}
						btOK.setOnTouchListener(new View.OnTouchListener()
						{
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
								if (event.getAction() == MotionEvent.ACTION_DOWN)
								{
									v.setBackgroundResource(R.drawable.gradual_yellow_d);
								}
								else if (event.getAction() == MotionEvent.ACTION_CANCEL)
								{
									v.setBackgroundResource(R.drawable.gradual_yellow);
								}
								else if (event.getAction() == MotionEvent.ACTION_UP)
								{
									v.setBackgroundResource(R.drawable.gradual_yellow);
									activity.playClickSound();
									//
									checkAnswers(ExerciseDialog.this);
								}
								return false;
							}});
						// Posted because shrinking needs the row widths, which are known only
						// after layout.
						questionContainer.post(new Runnable()
						{
							@Override
							public void run()
							{
								fitAllBlanks(ExerciseDialog.this);
							}
						});
					}
					else if (info.type == 6)
					{
						questionContainer.setVisibility(View.VISIBLE);
						splitView.setVisibility(View.VISIBLE);
						tipsView.setVisibility(View.GONE);
						questionWrap.setVisibility(View.GONE);
						infoView.setText("请将选项拖拽到正确图片的下方空格处，放错可重新拖放，确认之后不能修改。");
						blankViews = new ArrayList<TextView>();
						if (options != null && options.trim().length() > 0)
						{
							String[] items = options.split("\r\n");
							LinearLayout linearLayout = null;
							int count = 0;
							int width;
							int height;
							// Grid sizing. Orientation 0 with up to four pictures uses 2 per row
							// at 128x88 dp; with more it uses 3 per row, each a third of the
							// dialog width less 32 dp, then less 16 dp of margins, at 2:3 height,
							// e.g. 1080 px at density 2 gives 306x204. Other orientations use
							// 96x72 dp pictures and fit as many as (dialogWidth - 32 dp) / (96 +
							// 16 dp + 2) allows.
							if (orientation == 0)
							{
								if (items.length <= 4)
								{
									count = 2;
									width = resources.getDimensionPixelSize(R.dimen.App_size_dp128);
									height = resources.getDimensionPixelSize(R.dimen.App_size_dp88);
								}
								else
								{
									count = 3;
									int temp = dialogWidth - resources.getDimensionPixelSize(R.dimen.App_size_dp16) * 2;
									width = temp / 3;
									width -= resources.getDimensionPixelSize(R.dimen.App_size_dp8) * 2;
									height = width * 2 / 3;
								}
							}
							else
							{
								int temp = dialogWidth - resources.getDimensionPixelSize(R.dimen.App_size_dp16) * 2;
								width = resources.getDimensionPixelSize(R.dimen.App_size_dp96);
								height = resources.getDimensionPixelSize(R.dimen.App_size_dp72);
								count = temp / (width + resources.getDimensionPixelSize(R.dimen.App_size_dp8) * 2 + 2);
							}
							for (int i = 0; i < items.length; i++)
							{
								if (i % count == 0)
								{
									linearLayout = new LinearLayout(this.context);
									LinearLayout.LayoutParams params = createParams(linearLayout,
											0, Gravity.CENTER,
											LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
									params.gravity = Gravity.CENTER;
									linearLayout.setLayoutParams(params);
									questionContainer.addView(linearLayout);
								}
								// 为了让图片和文字居中显示，这里构建2个Layout整合在一起
								LinearLayout linearLayout2 = new LinearLayout(this.context);
								linearLayout2.setOrientation(LinearLayout.VERTICAL);
								linearLayout2.setGravity(Gravity.CENTER);
								// Zero width with weight 1 makes the columns share the row width
								// equally, so each picture and blank is centred in its share.
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
								params.gravity = Gravity.CENTER;
								linearLayout2.setLayoutParams(params);
								linearLayout.addView(linearLayout2);
								//
								ImageView image = new ImageView(this.context);
								params = new LinearLayout.LayoutParams(width, height);
								params.gravity = Gravity.CENTER;
								params.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp8), resources.getDimensionPixelSize(R.dimen.App_size_dp4), resources.getDimensionPixelSize(R.dimen.App_size_dp8), resources.getDimensionPixelSize(R.dimen.App_size_dp1));
								image.setLayoutParams(params);
								image.setBackgroundResource(R.drawable.gradual_bluefull);
								File file = new File(resourceBasePath + items[i]);
								if (file.exists())
								{
									image.setImageURI(Uri.fromFile(file));
								}
								else
								{
									image.setImageBitmap(AppUtils.createDrawableBitmap(this.context, R.drawable.img_load_failure, width, height, false));
								}
								image.setScaleType(ImageView.ScaleType.FIT_XY);
								linearLayout2.addView(image);
								// 空格
								TextView textView = new TextView(this.context);
								textView.setGravity(Gravity.CENTER);
								LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								textView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
								textView.setLayoutParams(params2);
								textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
								textView.setText("_____");
								textView.setTextColor(resources.getColor(R.color.colorAndroidText));
								textView.setBackgroundResource(R.drawable.shape_wordquestion);
								linearLayout2.addView(textView);
								//
								blankViews.add(textView);
							}
						}
						if (answer != null && answer.trim().length() > 0)
						{
							List<String> list = Arrays.asList(answer.split("\\^"));
							Collections.shuffle(list);
							for (int size = list.size(), i = 0; i < size; i++)
							{
								String item = list.get(i).trim();
								TextView textView = new TextView(this.context);
								textView.setGravity(Gravity.CENTER);
								textView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
								ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								textView.setLayoutParams(params);
								textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
								textView.setText(item);
								textView.setTextColor(resources.getColor(R.color.colorAndroidText));
								textView.setBackgroundResource(R.drawable.shape_clicktext);
								answerWrap.addView(textView);
								TextView textDragView = new TextView(this.context);
								textDragView.setGravity(Gravity.CENTER);
								textDragView.setPadding(resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2), resources.getDimensionPixelSize(R.dimen.App_size_dp12), resources.getDimensionPixelSize(R.dimen.App_size_dp2));
								textDragView.setLayoutParams(params);
								textDragView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
								textDragView.setText(item);
								textDragView.setTextColor(resources.getColor(R.color.colorAndroidText));
								textDragView.setBackgroundResource(R.drawable.shape_clicktext);
								textDragView.setVisibility(View.INVISIBLE);
								dragArea.addView(textDragView);
								// 记录相互对应关系
								textView.setTag(textDragView);
								textDragView.setTag(textView);
							}
							// For type 6 the OK button is wired only when an answer exists, and
							// the drag area is measured again after checking.
							btOK.setOnTouchListener(new View.OnTouchListener()
							{
								@Override
								public boolean onTouch(View v, MotionEvent event)
								{
									if (event.getAction() == MotionEvent.ACTION_DOWN)
									{
										v.setBackgroundResource(R.drawable.gradual_yellow_d);
									}
									else if (event.getAction() == MotionEvent.ACTION_CANCEL)
									{
										v.setBackgroundResource(R.drawable.gradual_yellow);
									}
									else if (event.getAction() == MotionEvent.ACTION_UP)
									{
										v.setBackgroundResource(R.drawable.gradual_yellow);
										activity.playClickSound();
										//
										checkAnswers(ExerciseDialog.this);

										dragArea.post(new Runnable()
										{
											@Override
											public void run()
											{
												dragAreaHeight = dragArea.getHeight();
												dragAreaWidth = dragArea.getWidth();
											}
										});
									}
									return false;
								}});
						}
						questionContainer.post(new Runnable()
						{
							@Override
							public void run()
							{
								fitAllBlanks(ExerciseDialog.this);
							}
						});
					}
				}
				break;
			}
			default:
			{
				svType1_2_4.setVisibility(View.GONE);
				svType3_5_6.setVisibility(View.VISIBLE);
				break;
			}
		}
		//
		Button btBack = dialogView.findViewById(R.id.btBack);
		btBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}});
	}

	/**
	 * Puts the built view into the dialog window and sizes it; it must be called after the
	 * constructor, and Back or a cancel goes through the same dismiss listener.
	 */
	public void show()
	{
		if (dialog != null && dialog.getWindow() != null)
		{
			dialog.getWindow().setContentView(dialogView);
			if (orientation == 0)
			{
				// Orientation 0 fills the width at dialogHeight; any other value uses dialogWidth
				// and the full height.
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight);
			}
			else
			{
				dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			dialog.setCancelable(true);
			dialog.show();
		}
	}

	/**
	 * Fits the blanks after layout: type 6 fits each blank's font to its own column starting from
	 * the first blank's size, and type 5 shrinks whole sentence rows that overflow.
	 */
	public static void fitAllBlanks(ExerciseDialog exerciseDialog)
	{
		int count = exerciseDialog.blankViews.size();
		if (exerciseDialog.exercise.type == 6)
		{
			if (count > 0)
			{
				exerciseDialog.baseTextSize = exerciseDialog.blankViews.get(0).getTextSize();
			}
			for (int i = 0; i < count; i++)
			{
				TextView textView = exerciseDialog.blankViews.get(i);
				exerciseDialog.fitTextToView(textView);
			}
		}
		else
		{
			for (int i = 0; i < count; i++)
			{
				LinearLayout linearLayout = (LinearLayout) exerciseDialog.blankViews.get(i).getParent();
				exerciseDialog.shrinkTextToFit(linearLayout);
			}
		}
	}

	/**
	 * The available width is the parent's inner width less the blank's own padding. Starting from
	 * baseTextSize, the loop sets a size, steps down 2 px and measures at the size just set, so it
	 * ends at the first size that fits or once the next size would be 2 px or less. E.g. base 36
	 * px, with text fitting first at 30 px, applies 36, 34, 32 and 30.
	 */
	public final void fitTextToView(TextView textView)
	{
		LinearLayout linearLayout = (LinearLayout) textView.getParent();
		float width = linearLayout.getWidth() - linearLayout.getPaddingLeft() - linearLayout.getPaddingRight() 
									- textView.getPaddingLeft() - textView.getPaddingRight();
		float textSize = baseTextSize;
		do
		{
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			textSize -= 2;
		}while (textSize > 2.0f && textView.getPaint().measureText(textView.getText().toString()) > width);
	}
	/**
	 * Shrinks every text in a row by 2 px per pass until the summed text widths, paddings and
	 * margins fit the row's inner width; rows with a width of 0 or 1 are skipped, so it has no
	 * effect before layout.
	 */
	public final void shrinkTextToFit(LinearLayout layout)
	{
		// 计算整句话的总长度
		int count = layout.getChildCount();
		float width = 0;
		for (int j = 0; j < count; j++)
		{
			TextView t = (TextView) layout.getChildAt(j);
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) t.getLayoutParams();
			width += t.getPaint().measureText(t.getText().toString()) + t.getPaddingLeft() + 
					t.getPaddingRight() + p.leftMargin + p.rightMargin;
		}
		float dw = layout.getWidth() - layout.getPaddingLeft() - layout.getPaddingRight();
		// 判断宽度是否溢出，若溢出，不断缩小文字
		while (width > 1 && dw > 1 && width > dw)
		{
			width = 0;
			for (int j = 0; j < count; j++)
			{
				TextView t = (TextView) layout.getChildAt(j);
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() - 2);
				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) t.getLayoutParams();
				width += t.getPaint().measureText(t.getText().toString()) + t.getPaddingLeft() + 
						t.getPaddingRight() + p.leftMargin + p.rightMargin;
			}
		}
	}
	/**
	 * Splits the answer on "^" and compares item i with the trimmed text of blank i, painting the
	 * blank right or wrong. For type 3 a blank showing "home." matches the item "home.", because
	 * the drop handler restored the punctuation.
	 */
	public static void checkAnswers(ExerciseDialog exerciseDialog)
	{
		String next = null;
		// 答案使用^隔开
		String answer = exerciseDialog.exercise.answer;
		if (answer != null && answer.trim().length() > 0)
		{
			String[] answers = answer.split("\\^");
			for (int index = 0, length = answers.length; index < length; index++)
			{
				String item = answers[index].trim();
				TextView tvBlank = null;
				if (exerciseDialog.exercise.type == 3)
				{
					tvBlank = (TextView) exerciseDialog.questionWrap.getChildAt(index);
				}
				else
				{
					tvBlank = exerciseDialog.blankViews.get(index);
				}
				next = tvBlank.getText().toString().trim();
				if (next.equals(item))
				{
					tvBlank.setBackgroundResource(R.drawable.shape_wordquestionright);
				}
				else
				{
					tvBlank.setBackgroundResource(R.drawable.shape_wordquestionwrong);
					// 在空格旁显示正确答案
					if (exerciseDialog.exercise.type == 5 || exerciseDialog.exercise.type == 6)
					{
						LinearLayout wrapLayout = (LinearLayout) tvBlank.getParent();
						// The parent's tag caches the correct-answer view, so repeated checks add
						// it only once; for type 5 it follows the row's text, and for type 6 it
						// appears under the blank in the picture column.
						TextView newView = (TextView) wrapLayout.getTag();
						if (newView == null)
						{
							newView = new TextView(exerciseDialog.context);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							if (exerciseDialog.exercise.type == 5)
							{
								params.setMargins(exerciseDialog.resources.getDimensionPixelSize(R.dimen.App_size_dp8), 0, 0, exerciseDialog.resources.getDimensionPixelSize(R.dimen.App_size_dp4));
								newView.setLayoutParams(params);
								newView.setPadding(exerciseDialog.resources.getDimensionPixelSize(R.dimen.App_size_dp4), exerciseDialog.resources.getDimensionPixelSize(R.dimen.App_size_dp1), exerciseDialog.resources.getDimensionPixelSize(R.dimen.App_size_dp4), exerciseDialog.resources.getDimensionPixelSize(R.dimen.App_size_dp1));
								newView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
							}
							else
							{
								params.setMargins(0, exerciseDialog.resources.getDimensionPixelSize(R.dimen.App_size_dp2), 0, 0);
								newView.setLayoutParams(params);
								newView.setGravity(Gravity.CENTER);
								newView.setPadding(exerciseDialog.resources.getDimensionPixelSize(R.dimen.App_size_dp2), exerciseDialog.resources.getDimensionPixelSize(R.dimen.App_size_dp1), exerciseDialog.resources.getDimensionPixelSize(R.dimen.App_size_dp2), exerciseDialog.resources.getDimensionPixelSize(R.dimen.App_size_dp1));
							}
							newView.setText(item);
							newView.setTextColor(exerciseDialog.resources.getColor(R.color.colorAndroidText));
							newView.setBackgroundColor(exerciseDialog.resources.getColor(R.color.colorLightText));
							wrapLayout.addView(newView);
							wrapLayout.setTag(newView);
						}
						if (exerciseDialog.exercise.type == 5)
						{
							// The added view can overflow a type 5 row, so the row is shrunk
							// again.
							exerciseDialog.shrinkTextToFit(wrapLayout);
						}
					}
				}
			}
			//以下是重排单词
			if (exerciseDialog.exercise.type == 3)
			{
				String str = StringUtils.startBuilder("正确答案：").append(answer.replace("^", " ")).toString();
				exerciseDialog.tipsView.setText(str);
			}
		}
	}
}
