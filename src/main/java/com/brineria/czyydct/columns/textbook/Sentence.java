package com.brineria.czyydct.columns.textbook;

public class Sentence {
    public boolean expanded;
    public int displayMode;
    public boolean playing;
    public int score;
    public String scoreLabel, scoreAppendix;
    public int sentenceId, sectionId;
    public String sectionTitle, audioFile, englishText, sentenceKey, chineseText;
    public double startTime, endTime, playStart, playEnd;
    public String patternText, sentenceExample, analysis;
    public int rating;
    public String keyWord1, keyWord2, keyWord3;
    public String word1, word1Meanings, word1Phonetic, word1Audio, word1Examples;
    public int wordId1;
    public String helpNote1, wordForm1;
    public String word2, word2Meanings, word2Phonetic, word2Audio, word2Examples;
    public int wordId2;
    public String helpNote2, wordForm2;
    public String word3, word3Meanings, word3Phonetic, word3Audio, word3Examples;
    public int wordId3;
    public String helpNote3, wordForm3;
    public Sentence() {
        this.expanded = true;
        this.displayMode = 0;
        this.playing = false;
        this.score = -1;
        this.scoreLabel = "";
        this.scoreAppendix = "";
        this.sentenceId = 0;
        this.sectionId = 0;
        this.sectionTitle = "";
        this.audioFile = "";
        this.englishText = "";
        this.sentenceKey = "";
        this.chineseText = "";
        this.startTime = 0;
        this.endTime = 0;
        this.playStart = 0;
        this.playEnd = 0;
        this.patternText = "";
        this.sentenceExample = "";
        this.analysis = "";
        this.rating = 0;
        this.keyWord1 = "";
        this.keyWord2 = "";
        this.keyWord3 = "";
        this.word1 = "";
        this.word1Meanings = "";
        this.word1Phonetic = "";
        this.word1Audio = "";
        this.word1Examples = "";
        this.wordId1 = 0;
        this.word2 = "";
        this.word2Meanings = "";
        this.word2Phonetic = "";
        this.word2Audio = "";
        this.word2Examples = "";
        this.wordId2 = 0;
        this.word3 = "";
        this.word3Meanings = "";
        this.word3Phonetic = "";
        this.word3Audio = "";
        this.word3Examples = "";
        this.wordId3 = 0;
    }
    public static int getWordId1(Sentence a) {
        return a.wordId1;
    }
    public static String getHelpNote1(Sentence a) {
        return a.helpNote1;
    }
    public static String getWordForm1(Sentence a) {
        return a.wordForm1;
    }

    public static String getWord2(Sentence a) {
        return a.word2;
    }

    public static String getWord2Meanings(Sentence a) {
        return a.word2Meanings;
    }

    public static String getWord2Phonetic(Sentence a) {
        return a.word2Phonetic;
    }

    public static String getWord2Audio(Sentence a) {
        return a.word2Audio;
    }

    public static String getWord2Examples(Sentence a) {
        return a.word2Examples;
    }

    public static int getWordId2(Sentence a) {
        return a.wordId2;
    }

    public static String getHelpNote2(Sentence a) {
        return a.helpNote2;
    }

    public static String getWordForm2(Sentence a) {
        return a.wordForm2;
    }

    public static String getWord3(Sentence a) {
        return a.word3;
    }

    public static String getWord3Meanings(Sentence a) {
        return a.word3Meanings;
    }

    public static String getWord3Phonetic(Sentence a) {
        return a.word3Phonetic;
    }

    public static String getWord3Audio(Sentence a) {
        return a.word3Audio;
    }

    public static String getWord3Examples(Sentence a) {
        return a.word3Examples;
    }

    public static int getWordId3(Sentence a) {
        return a.wordId3;
    }

    public static String getHelpNote3(Sentence a) {
        return a.helpNote3;
    }

    public static String getWordForm3(Sentence a) {
        return a.wordForm3;
    }
}
