/*
 * Shared in-memory list of EslObj tags, with lookups by MAC, counts of checked and bound entries
 * (bound meaning isScanPwd is true), and several in-place sorts. All callers reach the same
 * instance. getList hands out the live list, so the sorts and clear change what other code holds.
 */
package com.galnevia.sevencolor.obj;

import com.galnevia.sevencolor.view.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EslList {
    private List<EslObj> list;
    private Config config;
    private static EslList eslList;
    /**
     * Creates the single instance lazily; every later call returns that same object.
     */
    static public EslList getInstance(){
        if(eslList==null){
            eslList = new EslList();
        }
        return  eslList;
    }
    private EslList(){
        // In a new object list is still null, so a fresh ArrayList is made here.
        if(list==null){
            list= new ArrayList<>();
        }else{
            list.clear();
        }
        config = Config.getInstance();
    }
    /**
     * Matches on MAC string equality only, so two objects with the same MAC count as the same tag.
     */
    public boolean hasEslObj(EslObj eslObj){
        String mac = eslObj.getMac();
        for(EslObj obj:list){
            if(obj.getMac().equals(mac)){
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the first entry whose MAC is equal, or null when none matches.
     */
    public EslObj findbyMac(String mac){
        for(EslObj obj:list){
            if(obj.getMac().equals(mac)){
                return obj;
            }
        }
        return null;
    }
    /**
     * No duplicate check, so the same MAC can appear twice unless hasEslObj is tested first.
     */
    public void add(EslObj obj){
        list.add(obj);
    }
    public List<EslObj> getList(){
        return this.list;
    }
    public int size(){
        return list.size();
    }
    public void clear(){
        list.clear();
    }

    /**
     * Returns true for an empty list, since no entry fails the test.
     */
    public boolean isSelectAll(){
        for(EslObj obj:list){
            if(!obj.Ischecked()){
                return false;
            }
        }
        return true;
    }
    /**
     * True if at least one checked entry is bound; hasUnBind makes the same test for unbound
     * entries.
     */
    public boolean hasBind(){
        for(EslObj obj:list){
            if(obj.Ischecked() && obj.isScanPwd()) {
                return true;
            }
        }
        return false;
    }
    public boolean hasUnBind(){
        for(EslObj obj:list){
            if(obj.Ischecked() && !obj.isScanPwd()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Counts checked entries; gives 0 for an empty list.
     */
    public int hasChecked(){
        int count = 0;
        for(EslObj obj:list){
            if(obj.Ischecked()){
                count++;
            }
        }
        return count;
    }
    /**
     * bindNum plus unBindNum always equals size().
     */
    public int bindNum(){
        int count = 0;
        for(EslObj obj:list){
            if(obj.isScanPwd()) {
                count++;
            }
        }
        return count;
    }
    public int unBindNum(){
        int count = 0;
        for(EslObj obj:list){
            if(!obj.isScanPwd()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sorts ascending by serial number; lists with fewer than two entries are left alone, and
     * Collections.sort is stable, so equal numbers keep their order.
     */
    public void sortBySerail(){
        if(list.size()<2){
            return;
        }
        Collections.sort(list, new Comparator<EslObj>() {
            @Override
            public int compare(EslObj left, EslObj right) {
                if(left.getNumber()< right.getNumber())
                    return -1;
                if(left.getNumber()> right.getNumber())
                    return 1;
                return 0;
            }
        });
    }
    /**
     * Sorts strongest signal first, treating any two entries at or below empty as equal. With
     * empty = -100, -50 comes before -80, while -100 and -120 compare as 0 against each other.
     */
    public void sortByRssi(final int empty){
        if(list.size()<2){
            return;
        }
        Collections.sort(list, new Comparator<EslObj>() {
            @Override
            public int compare(EslObj left, EslObj right) {
                // This shortcut applies only when both values are weak; if just one is at or below
                // empty, the plain comparison below decides.
                if(left.getRssi()<=empty && right.getRssi()<=empty){
                    return 0;
                }
                if(left.getRssi()> right.getRssi())
                    return -1;
                if(left.getRssi()<right.getRssi())
                    return 1;
                return 0;
            }
        });
    }
    /**
     * Strongest rssi first with no threshold; Collections.sort already handles lists of 0 or 1
     * entries.
     */
    public void sortByRssi(){
        Collections.sort(list, new Comparator<EslObj>() {
            @Override
            public int compare(EslObj left, EslObj right) {
                if(left.getRssi()< right.getRssi())
                    return 1;
                if(left.getRssi()> right.getRssi())
                    return -1;
                return 0;
            }
        });
    }
    /**
     * Ascending string order of MAC, with the compareTo result reduced to -1, 0 or 1.
     */
    public void sortByMac(){
        Collections.sort(list, new Comparator<EslObj>() {
            @Override
            public int compare(EslObj obj1, EslObj obj2) {
                int result = obj1.getMac().compareTo(obj2.getMac());
                if(result>0){
                    return 1;
                }else if(result<0){
                    return -1;
                }else{
                    return 0;
                }
            }
        });
    }
    /**
     * Bound entries first; the stable sort keeps the original order within each group.
     */
    public void sortByBind(){
        Collections.sort(list, new Comparator<EslObj>() {
            @Override
            public int compare(EslObj obj1, EslObj obj2) {
                if(!obj1.isScanPwd() && obj2.isScanPwd()){
                    return 1;
                }else if(obj1.isScanPwd() && !obj2.isScanPwd()){
                    return -1;
                }else{
                    return 0;
                }
            }
        });
    }
    /**
     * The reverse of sortByBind: unbound entries come first.
     */
    public void sortByUnBind(){
        Collections.sort(list, new Comparator<EslObj>() {
            @Override
            public int compare(EslObj obj1, EslObj obj2) {
                if(obj1.isScanPwd() && !obj2.isScanPwd()){
                    return 1;
                }else if(!obj1.isScanPwd() && obj2.isScanPwd()){
                    return -1;
                }else{
                    return 0;
                }
            }
        });
    }
}
