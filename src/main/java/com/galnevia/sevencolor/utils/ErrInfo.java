/*
 * Turns a two-part error code such as "30-1" into readable text: the first number picks the
 * operation text and the second appends the reason.
 */
package com.galnevia.sevencolor.utils;

import android.content.Context;
import android.text.TextUtils;

import com.galnevia.sevencolor.R;

public class ErrInfo {
    //失败原因
    public static String getReason(Context context, String err) {
        // Expects "stage-detail" form such as "30-1". The first number selects the operation text
        // and the second appends a reason. A null err throws here, before the emptiness check.
        String[] errs = err.split("-");
        // An empty err splits to one empty part, but this check returns "" before the length test.
        if (TextUtils.isEmpty(err)) return "";
        // Anything not exactly two parts lands here; "30-" gives one part because split drops
        // trailing empty strings, and "-5-1" gives three.
        if (errs.length != 2) return "未知错误" + err;

        // A non-numeric part throws NumberFormatException, which this method does not catch.
        int no1 = Integer.parseInt(errs[0]);
        int no2 = Integer.parseInt(errs[1]);
        String errInfo = "";

        // Unlisted first numbers fall to nfc_none; 1000 to 1004 all map to nfc_ic.
        switch (no1) {
            case 10:
                errInfo = context.getString(R.string.nfc_err_IO);
                break;
            case 11:
                errInfo = context.getString(R.string.nfc_err_FM327Dep);
                break;
            case 12:
                errInfo = context.getString(R.string.nfc_err_IsoDep);
                break;
            case 13:
                errInfo = context.getString(R.string.nfc_err_no_PAPDU);
                break;
            case 14:
                errInfo = "通讯超时";
                break;
            case 29:
                errInfo = context.getString(R.string.nfc_cscreen);
                break;
            case 30:
                errInfo = context.getString(R.string.nfc_savedata);
                break;

            case 40:
                errInfo = context.getString(R.string.nfc_showpic);
                break;
            case 44:
                errInfo = context.getString(R.string.nfc_refresh);
                break;
            case 65:
                errInfo = context.getString(R.string.nfc_sv);
                break;
            case 66:
                errInfo = context.getString(R.string.set_esldef);
                break;
            case 67:
                errInfo = context.getString(R.string.nfc_mac);
                break;
            case 68:
                errInfo = context.getString(R.string.nfc_batter);
                break;
            case 69:
                errInfo = context.getString(R.string.nfc_updatetime);
                break;
            case 70:
                errInfo = context.getString(R.string.nfc_hv);
                break;
            case 74:
                errInfo = context.getString(R.string.get_esldef);
                break;

            case 86:
                errInfo = context.getString(R.string.nfc_isauth);
                break;
            case 100:
                errInfo = "重启:";
                break;
            case 106:
                errInfo = context.getString(R.string.nfc_changepwd);
                break;
            case 118:
                errInfo = context.getString(R.string.nfc_ispwd);
                break;
            case 131:
                errInfo = context.getString(R.string.nfc_devicetime);
                break;
            case 1000:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
                errInfo = context.getString(R.string.nfc_ic);
                break;
            default:
                errInfo = context.getString(R.string.nfc_none) + "";
                break;
        }

        // 0 adds nothing. An unlisted reason appends nfc_none plus the raw code, so "30-55" gives
        // nfc_savedata, nfc_none and "30-55", while "30-1" gives nfc_savedata followed by
        // nfc_err_crc.
        switch (no2) {
            case 0:
                break;
            case 1:
                errInfo = errInfo + context.getString(R.string.nfc_err_crc);
                break;
            case 2:
                errInfo = errInfo + context.getString(R.string.nfc_err_cmd);
                break;
            case 3:
                errInfo = errInfo + context.getString(R.string.nfc_err_unzip);
                break;
            case 4:
                errInfo = errInfo + context.getString(R.string.nfc_err_cmdlen);
                break;
            case 5:
                errInfo = errInfo + context.getString(R.string.nfc_err_datalen);
                break;
            case 6:
                errInfo = errInfo + context.getString(R.string.nfc_err_busy);
                break;
            case 7:
                errInfo = errInfo + context.getString(R.string.nfc_err_nodate);
                break;
            case 8:
                errInfo = errInfo + context.getString(R.string.nfc_err_cmd_para);
                break;
            case 9:
                errInfo = errInfo + context.getString(R.string.nfc_err_pwd);
                break;
            case 47:
                errInfo = errInfo + "NV is error";
                break;
            case 100:
                errInfo = errInfo + context.getString(R.string.nfc_err_dis);
                break;
            case 101:
                errInfo = errInfo + context.getString(R.string.nfc_err_recmd_len);
                break;
            case 102:
                errInfo = errInfo + context.getString(R.string.nfc_err_recmd);
                break;
            default:
                errInfo = errInfo + context.getString(R.string.nfc_none) + err;
                break;
        }

        return errInfo;
    }
}
