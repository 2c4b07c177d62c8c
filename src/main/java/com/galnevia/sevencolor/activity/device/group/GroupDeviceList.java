/*
 * Keeps one process-wide list of EslObj devices, reached through getInstance, with lookups done by
 * MAC string. hasGdObj doubles as an update: on a MAC match it copies the incoming object's status
 * fields onto the stored entry. add appends without any MAC check, and getList hands out the live
 * list, so changes made through it affect every user of the instance.
 */
package com.galnevia.sevencolor.activity.device.group;

import com.galnevia.sevencolor.obj.EslObj;

import java.util.ArrayList;
import java.util.List;

public class GroupDeviceList {
    private List<EslObj> list;
    private static GroupDeviceList gdList;

    /**
     * The first call creates the instance; later calls return the same one, so all callers share a
     * single list.
     */
    public static GroupDeviceList getInstance() {
        if (null == gdList)
            gdList = new GroupDeviceList();
        return gdList;
    }

    private GroupDeviceList() {
        if (null == list) {
            list = new ArrayList<>();
        } else {
            list.clear();
        }
    }

    /**
     * Returns true at the first MAC match after copying fields onto that stored entry; the stored
     * object itself is kept, not replaced by obj.
     */
    public boolean hasGdObj(EslObj obj) {
        String mac = obj.getMac();
        for (EslObj gd : list) {
            if (gd.getMac().equals(mac)) {
                gd.screen_size = obj.screen_size;
                gd.auth = obj.auth;
                gd.scan_pwd = obj.scan_pwd;
                gd.onLine = obj.onLine;
                gd.SVersion = obj.SVersion;
                gd.screen_size = obj.screen_size;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first entry whose MAC equals sMac, or null when none matches.
     */
    public EslObj findbyMac(String sMac) {
        for (EslObj gd : list) {
            if (gd.getMac().equals(sMac)) {
                return gd;
            }
        }
        return null;
    }

    public void add(EslObj gd) {
        list.add(gd);
    }

    public List<EslObj> getList() {
        return list;
    }

    public int size() {
        return list.size();
    }

    public void clear() {
        list.clear();
    }

    /**
     * Returns true for an empty list, since no entry is found unchecked.
     */
    public boolean isSelectAll() {
        for (EslObj gd : list) {
            if (!gd.Ischecked()) {
                return false;
            }
        }
        return true;
    }


}
