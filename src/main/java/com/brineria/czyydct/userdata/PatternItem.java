package com.brineria.czyydct.userdata;

// 单元的句型（BookInfo.UnitInfo.m_patternlist）
public class PatternItem {
}
