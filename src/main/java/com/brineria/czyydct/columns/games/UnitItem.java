package com.brineria.czyydct.columns.games;

public class UnitItem {
    public String time;
    public String rate;
    public String title;
    public int unlockState;
    public int kind;
}
