package com.galnevia.sevencolor.comm;

/**
 * Holds string keys for Intent extras and int request codes for activity results. The request
 * codes 61, 62, 66, 67, 68 and 100 are all different, so a result from picking template A or B,
 * editing a template, or selecting a room can be told apart by its code alone.
 */
public interface IntentKey {


    String Group_ID = "group_id";

    String Group_Name = "group_name";
    int Select_Room = 100;
    int Select_TempA = 61;
    int Select_TempB = 62;
    int Edit_Temp = 68;
    int Edit_TempA = 66;
    int Edit_TempB = 67;
    String Temp_ID = "temp_id";

    String A_Screen = "ascreen";
    String B_Screen = "bscreen";
    String ChScreen = "ch_screen";
    String SelectBg = "select_bg";
    String SelectStyle_InfoId = "infoId";

    String SeniorShooiceGroup = "SeniorSync";
    String SelectCache = "SelectCache";
    String SelectSytle = "select_style";

}
