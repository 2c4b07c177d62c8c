/*
 * Lists the fixed screen sizes, each with a type code; byType returns the first constant whose
 * type matches, and returns the all-zero Screen_NON when none does.
 */
package com.galnevia.sevencolor.obj;

public enum ScreenEnum {
    Screen_NON(0,0,0,0),
    Screen_T1(800,480,800,0),
    Screen_T2(600,448,600,0);
    public int width=0;
    public int height=0;
    public int type=0;
    public int edptype=0;

    private ScreenEnum(int w,int h,int t,int e){
        this.width=w;
        this.height=h;
        this.type=t;
        this.edptype=e;
    }

    public static ScreenEnum byType(int type){
        for(ScreenEnum se:values()){
            if(se.type == type){
                return se;
            }
        }
        return Screen_NON;
    }
}
