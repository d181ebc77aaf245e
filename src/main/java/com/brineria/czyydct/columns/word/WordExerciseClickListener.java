/*
 * Handles the two buttons of a word multiple-choice exercise. Back returns to the word list one
 * item earlier. Next grades the chosen option, keeps the best level reached for the current
 * question, and then moves on according to the button caption. Grading, saving and navigation all
 * work on state held by the exercise and its session.
 */
package com.brineria.czyydct.columns.word;

import android.view.View;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.ScoreCalc;

public final class WordExerciseClickListener  implements View.OnClickListener {
    public final WordExercise2 exercise;
    public WordExerciseClickListener(WordExercise2 e2)
    {
        exercise=e2;

    }

    @Override
    public void onClick(View view) {
        if (view == exercise.backButton) {  //Back
            exercise.activity.disableBack(); //禁用返回键
            // StudyingIndex is never decremented below 0.
            if (exercise.unitInfo.StudyingIndex > 0)
                exercise.unitInfo.StudyingIndex -= 1;
            exercise.activity.navController.navigate(R.id.id_wordmain);
            return;

        }
        if (view == exercise.nextButton) {  //Next-Enter
            if (exercise.selectedIndex == -1) {  //请选择正确答案
                exercise.activity.enableBack();
                Toast.makeText(exercise.activity, "请选择正确选项。", Toast.LENGTH_LONG).show();
                return;
            }
            exercise.activity.disableBack();//禁用返回
            int i = 0;
            String answer = exercise.word.answer;
            // Only the text before the first '^' is parsed as the correct index, so "2^x" gives 2.
            // A null answer becomes -1, which cannot match because -1 was rejected above. A
            // non-numeric prefix throws NumberFormatException.
            if (Integer.parseInt(answer != null ? (answer.indexOf("^") >= 0 ? answer.substring(0, answer.indexOf("^")) : answer) : "-1") == exercise.selectedIndex) {
                i = 60;
            }
            // Up to 40 points for speed plus 60 for a correct choice. With totalTime 20 and
            // usedTime 5, a correct answer scores 40*15/20+60 = 90, which is stored as 900 after
            // scaling by 10.
            double exerciseScore = (40.0 * (exercise.totalTime - exercise.usedTime)) / exercise.totalTime + i;
           //计算整体的学习进度
            int newscore = ScoreCalc.toLevel(exerciseScore);
            // Only questions 0 and 1 keep a level. Each is saved and uploaded only when the new
            // level beats the one already held.
            if (exercise.session.questionIndex == 0) {
                if (newscore > exercise.session.firstLevel) {
                    exercise.session.firstLevel = newscore;
                    exercise.session.firstScore = (int) Math.round(exerciseScore * 10);
                    exercise.saveProgress();
                    exercise.uploadProgress();//上报网站
                }
            } else if (exercise.session.questionIndex == 1 && newscore > exercise.session.secondLevel) {
                exercise.session.secondLevel = newscore;
                exercise.session.secondScore=(int)Math.round(exerciseScore*10);
                exercise.saveProgress();
                exercise.uploadProgress();//上报网站
            }
            // The caption decides the next step: "下一个" advances to the next word, "继续" opens the
            // next question, and "结束" finishes.
            if ((exercise.nextButton.getText()).equals("下一个")) {
                exercise.unitInfo.StudyingIndex += 1;
                exercise.activity.navController.navigate(R.id.id_wordmain);
            } else if ((exercise.nextButton.getText()).equals("继续")) {
                exercise.session.questionIndex += 1;//继续下一题
                // Question type 1 or 2 picks the exercise screen; any other type leaves the
                // current screen without navigating.
                int nextQuestionType = exercise.session.questions.get(exercise.session.questionIndex).type;
                if (nextQuestionType == 1)
                    exercise.activity.navController.navigate(R.id.id_wordexercise1);
                else if (nextQuestionType == 2)
                    exercise.activity.navController.navigate(R.id.id_wordexercise2);
            } else if ((exercise.nextButton.getText()).equals("结束")) {
                exercise.activity.navController.navigate(R.id.id_wordfinish);//结束,退出
            }

        }
    }
}
