/*
 * Holds the per-book state shared through MainApp.currentBook. This covers the full unitList
 * parsed from server JSON, the filteredUnits subset, and the currentUnit with its currentUnitIndex
 * chosen on the unit list screen, plus display and study settings. UnitInfo is the per-unit record
 * whose field names serve as JSON keys for Gson, with client-side fields such as _index, fullName
 * and userType filled in afterwards. The constructor creates four built-in pseudo-units, and
 * saveCurrentBook stores the chosen book id in shared preferences.
 */
package com.brineria.czyydct.userdata;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.brineria.czyydct.columns.Dictionary;
import com.brineria.czyydct.columns.textbook.Sentence;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BookInfo {
	/**
	 * One unit of a book; its m_ lists hold loaded unit content, and clearData releases the video,
	 * word and section lists.
	 */
	public static class UnitInfo{
		public int _id;
		/**
		 * Position in the full unitList, set by showUnitList; it stays tied to the unfiltered list
		 * even for units that are filtered out.
		 */
		public int _index;
		public String unitname;
		public String unittitle;
		public String namecn;
		public String unittext;
		public String photo;
		public String photourl;
		public int wordcount;
		public int videocount;
		public String firstclassname;
		public int freecount;
		public int page_start;
		public int page_end;
		public int hassection;
		public int is_word;
		public int is_word2;
		public int is_text;
		public int is_exercise;
		public int is_diandu;
		public int is_diandu2;
		public int is_pz;
		public int is_notes;
		public int is_lesson;
		public int is_video;
		public int is_hb;
		public int is_song;
		public int is_pattern;
		public int unittype;
		public int donecount;
		public int readscore;
		public int writescore;
		public int usescore;
		public int level1word;
		public int level2word;
		public int level3word;
		public String fullName;
		/**
		 * Access level: zero or below means locked, 1 to 99 shows the free label, and values from
		 * 100 up are used by the built-in units and by showUnitList's 101 and 102 cases.
		 */
		public int userType;
		public ArrayList<Sentence> m_textlist;
		public ArrayList<ExerciseInfo> m_exerlist;
		public ArrayList<WordItem2> m_wordlist;
		public ArrayList<HashMap<String, Object>> m_classlist;
		public ArrayList<HashMap<String, Object>> m_songlist;
		public ArrayList<HashMap<String, Object>> m_videolist;
		public ArrayList<HashMap<String, Object>> m_noteslist;
		public ArrayList<TextItem> m_dttextlist;
		public ArrayList<WordItem> m_dtwordlist;
		public ArrayList<PatternItem> m_patternlist;
		public int m_exerCount;

		public ArrayList<SectionData> m_sectionlist=null;
		public int StudyingPage=1;
		public int StudyingIndex=-1;

		public int m_wordtype;
		public int m_questionCount=0;
		public SectionData m_cursection;
		public String wordrightrate="0.0%";
		public int wordwrongcount=0;
		public int m_Exerstate;
		public int exerlastscore=-1;
		public String exerrightrate="0.0%";
		public Date m_ExerStarttime;
		public boolean dataupdated=false;
		public boolean ischecked;

		/**
		 * Gson calls this no-argument constructor before filling fields from JSON. Any key missing
		 * from the reply therefore keeps these defaults, such as empty strings instead of null,
		 * page_start and page_end of -1, and the "0.0%" rate strings.
		 */
		public UnitInfo(){
			_id=0;
			unitname="";
			unittitle="";
			namecn="";
			unittext="";
			photo="";
			photourl="";
			wordcount=0;
			videocount=0;
			firstclassname="";
			freecount=0;
			page_start=-1;
			page_end=-1;
			hassection=0;
			is_word=0;
			is_word2=0;
			is_text=0;
			is_exercise=0;
			is_diandu=0;
			is_diandu2=0;
			is_pz=0;
			is_notes=0;
			is_lesson=0;
			is_video=0;
			is_hb=0;
			is_song=0;
			is_pattern=0;
			unittype=0;
			donecount=0;
			readscore=0;
			writescore=0;
			usescore=0;
			level1word=0;
			level2word=0;
			level3word=0;
			fullName="";
			userType=0;
			m_wordlist=null;
			m_sectionlist=null;
			StudyingPage=1;
			StudyingIndex=-1;
			m_questionCount=0;
			wordrightrate="0.0%";
			wordwrongcount=0;
			exerlastscore=-1;
			exerrightrate="0.0%";
			dataupdated=false;
		}
		/**
		 * Empties and trims the video, word and section lists, then sets them to null so their
		 * memory can be reclaimed and a later load starts from null.
		 */
		public void clearData(){
			if(m_videolist!=null){
				m_videolist.clear();
				m_videolist.trimToSize();
			}
			m_videolist=null;
			if(m_wordlist!=null){
				m_wordlist.clear();
				m_wordlist.trimToSize();
			}
			m_wordlist=null;
			if(m_sectionlist!=null){
				m_sectionlist.clear();
				m_sectionlist.trimToSize();
			}
			m_sectionlist=null;
		}
	}
	
	public int currentBookId=0;
	public String selectBookHint="请点击选择您的课本";
	public String noBookMessage="您尚未选择课本";
	public ArrayList<UnitInfo> unitList;
	public int bookState=0;
	public int lastUnitId=0;
	public int wordCount=0;
	public int bookFlags=0;
	public int versionCode=0;
	public int reserveCount=0;
	public int selectedVersion=0;
	public int localCount=0;
	public int bookIndex=0;
	public int maxRetry=0;
	public int syncCount=0;
	public int syncFlag;
	public int scoreLimit=3;
	public int studyMode;
	public int displayMode;
	public String bookName="";
	public boolean isVipUser =false;
	/**
	 * Units with is_word2 above zero as listed on the unit list screen; null until showUnitList
	 * runs.
	 */
	public ArrayList<UnitInfo> filteredUnits=null;
	public UnitInfo currentUnit=null;
	/**
	 * Index into filteredUnits, not unitList; -1 until a unit is tapped.
	 */
	public int currentUnitIndex=-1;
	public int pageIndex;
	public boolean autoPlay=true;
	public boolean showHints=true;
	public boolean enableSound=true;
	public int sortOrder;
	public int progressIndex;
	public Dictionary.WordEntry dictionary=null;
	public UnitInfo wordBookUnit;
	public UnitInfo favoriteSongUnit;
	public UnitInfo findSongUnit;
	public UnitInfo exercisesBookUnit;

	public int stateCode;
	public int bookType;
	public boolean isReady;
	
	/**
	 * Each pseudo-unit gets a negative _id and a userType from 103 to 106, which showUnitCover
	 * would treat as unlocked with the free label hidden.
	 */
	public BookInfo(){
		UnitInfo unitWordBook=new UnitInfo();
		wordBookUnit=unitWordBook;
		unitWordBook._id=-100;
		unitWordBook.unitname="WordBook";
		unitWordBook.namecn="单词本";
		unitWordBook.fullName="单词本";
		unitWordBook.userType=103;
		UnitInfo unitSongBook=new UnitInfo();
		favoriteSongUnit=unitSongBook;
		unitSongBook._id=-200;
		unitSongBook.unitname="FavoriteSong";
		unitSongBook.namecn="收藏夹";
		unitSongBook.fullName="收藏夹";
		unitSongBook.userType=104;
		UnitInfo unitFindSong=new UnitInfo();
		findSongUnit=unitFindSong;
		unitFindSong._id=-300;
		unitFindSong.unitname="FindSong";
		unitFindSong.namecn="查找歌曲";
		unitFindSong.fullName="查找歌曲";
		unitFindSong.userType=105;
		unitFindSong.freecount=1;
		UnitInfo exercisesReviewUnit=new UnitInfo();
		exercisesBookUnit=exercisesReviewUnit;
		exercisesReviewUnit._id=-400;
		exercisesReviewUnit.unitname="ExercisesBook";
		exercisesReviewUnit.namecn="错题本";
		exercisesReviewUnit.fullName="错题本";
		exercisesReviewUnit.userType=106;
		isReady=false; //---the default
	}
	
	/**
	 * Releases the content lists of every unit in unitList and of the word-book, favorite-song and
	 * find-song units, then drops unitList.
	 */
	@Override
	public void finalize(){
		if(unitList!=null){
			for(UnitInfo unitInfo:unitList){unitInfo.clearData();}
			unitList.clear();
		}
		unitList=null;
		wordBookUnit.clearData();
		favoriteSongUnit.clearData();
		findSongUnit.clearData();
	}
	
	/**
	 * commit writes synchronously, and the lint warning for that is suppressed. The application
	 * context is used so that any Context passed in reaches the same private preferences file.
	 */
	@SuppressLint("ApplySharedPref")
    public static void saveCurrentBook(Context context,int bookId){
		SharedPreferences sharedPref=context.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles",Context.MODE_PRIVATE);
		SharedPreferences.Editor sharededitor=sharedPref.edit();
		sharededitor.putInt("CurBook", bookId);
		sharededitor.commit();
	}
	
}
