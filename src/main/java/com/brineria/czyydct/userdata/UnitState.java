package com.brineria.czyydct.userdata;

// 当前选中的栏目单元
public class UnitState {
    public static int unitId;
    public static String unitName;
}
