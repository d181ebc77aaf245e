/*
 * Describes one page-ranged section of a unit, with its names, cover photo fields and an initially
 * null list of dialog items.
 */
package com.brineria.czyydct.userdata;

import com.brineria.czyydct.columns.diandu.DianduMain;

import java.util.ArrayList;

public class SectionData {
	public int _id;
	public int page_start;
	public int page_end;
	public String sectioncn;
	public String sectionname;
	public String photo;
	public String photourl;
	
	public ArrayList<DianduMain.DialogItem> dialogdatalist=null;
	
}
