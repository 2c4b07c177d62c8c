package com.galnevia.sevencolor.comm;

/**
 * Holds the int codes that Handlers receive as Message.what. They are grouped by range: 2xx codes
 * for UI steps, 3xx codes for HTTP requests, 4xx codes for NFC, 5xx codes for Bluetooth and 6xx
 * codes for binding, plus Msg_SVTip at 998 and Msg_SyncEnd at 360. From Http_GroupInfo (317)
 * onward, each request code is followed by its result code at the next number, for example 319 and
 * 320. Every value here is distinct, so one Handler can switch on all of them. MyHttpPostFile
 * sends Http_Err (-1) when an upload fails.
 */
public interface MHKey {
    int Msg_SelectAllEsl = 209;
    int Msg_ShowList = 211;
    int Msg_BleQueue = 210;
    int Msg_CheckSV = 212;
    int Msg_SVTip = 998;
    int Msg_CheckSVRes = 213;
    int Msg_UpdateInfo = 214;
    int Msg_UpdateInfoRes = 215;
    int Msg_ClearScreen = 217;
    int Msg_NoEsl = 216;
    int Msg_SyncEnd = 360;

    int Msg_BleNextOne = 207;

    int Msg_AdminUnBind = 206;
    int Msg_ChSize = 205;
    int Msg_UpdateEslShow = 204;
    int Msg_Device_Filter = 203;
    int Msg_Filter = 208;
    int Msg_ChangeText = 202;
    int Msg_LoginEnable = 200;
    int Msg_ScreenSize = 201;

    int Ble_Connect = 500;
    int Ble_ConnectED = 501;
    int Ble_DisConnect = 502;
    int Ble_TrainSucc = 503;
    int Ble_TrainFail = 504;
    int Ble_Scan = 505;
    int Interrup_Map = 506;
    int Ble_SearchEsl = 507;
    int NFC_InitFail = 400;
    int NFC_InitSucc = 401;
    int NFC_TrainFail = 402;
    int NFC_TrainSucc = 403;
    int NFC_SV = 410;
    int NFC_SaveShowPic = 411;
    int Http_Err = -1;
    int Http_LoginRes = 301;
    int Http_Room = 302;
    int Http_RoomRes = 303;
    int Http_Staff = 304;
    int Http_StaffRes = 305;
    int Http_Pic = 306;
    int Http_PicRes = 307;
    int Http_Temp = 308;
    int Http_TempRes = 309;
    int Http_TempDel = 310;
    int Http_TempDelRes = 311;
    int Http_UpdateTemp = 312;
    int Http_UpdateTempRes = 313;
    int Http_EslName = 314;
    int Http_EslNameRes = 315;
    int Http_SyncEnd = 316;
    int Http_GroupInfo = 317;
    int Http_GroupInfoRes = 318;
    int Http_AddRoom = 319;
    int Http_AddRoomRes = 320;
    int Http_DelRoom = 321;
    int Http_DelRoomRes = 322;
    int Http_UpdateInfo = 323;
    int Http_UpdateInfoRes = 324;
    int Http_DelInfo = 325;
    int Http_DelInfoRes = 326;
    int Http_AddInfo = 327;
    int Http_AddInfoRes = 328;
    int Http_DelPic = 329;
    int Http_DelPicRes = 330;
    int Http_UpdateStyle = 331;
    int Http_UpdateStyleRes = 332;

    int Http_UpdateFile = 333;

    int Http_UpdateFileRes = 334;
    int Http_ReName = 335;
    int Http_ReNameRes = 336;
    int Http_UpdateEslSort = 337;
    int Http_UpdateEslSortRes = 338;

    int Http_GetEslSort = 339;
    int Http_GetEslSortRes = 340;

    int Http_DelEslSort = 341;
    int Http_DelEslSortRes = 342;

    int Http_GetDGroup = 343;
    int Http_GetDGroupRes = 344;

    int Http_CreateDGroup = 345;

    int Http_CreateDGroupRes = 346;

    int Http_GroupReName = 347;

    int Http_GroupReNameRes = 348;
    int Http_DelDGroup = 349;

    int Http_DelDGroupRes = 350;

    int Http_GetGDevice = 351;
    int Http_GetGDeviceRes = 352;

    int Http_UpdateGDevice = 353;
    int Http_UpdateGDeviceRes = 354;
    int Http_CheckAdmin = 355;
    int Http_CheckAdminRes = 356;

    int Http_Bind = 600;
    int Http_BindSucc = 601;
    int Http_UnBind = 602;
    int Http_UnBindSucc = 603;
    int HttpB_GroupList = 604;
    int HttpB_GroupListRes = 605;
}
