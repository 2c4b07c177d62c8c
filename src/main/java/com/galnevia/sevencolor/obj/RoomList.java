/*
 * Shared in-memory list of RoomObj entries, found by room id and sortable by room time in
 * descending order. Every caller gets the same instance. getList returns the live list, so clear
 * and the sort act on what callers hold.
 */
package com.galnevia.sevencolor.obj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoomList {
    private List<RoomObj> list;
    private static RoomList roomList;
    static public RoomList getInstance(){
        if(roomList==null){
            roomList = new RoomList();
        }
        return  roomList;
    }
    private RoomList(){
        if(list==null){
            list= new ArrayList<>();
        }
        list.clear();
    }
    /**
     * isExit and get do the same lookup: the first entry whose room id equals roomId, or null.
     */
    public RoomObj isExit(String roomId){
        for(RoomObj obj:list){
            if(obj.getRoom_id().equals(roomId)){
                return obj;
            }
        }
        return null;
    }
    public RoomObj get(String roomId){
        for(RoomObj obj:list){
            if(obj.getRoom_id().equals(roomId)){
                return obj;
            }
        }
        return null;
    }
    public void add(RoomObj obj){
        list.add(obj);
    }
    public List<RoomObj> getList(){
        return this.list;
    }
    public int size(){
        return list.size();
    }
    public void clear(){
        list.clear();
    }
    /**
     * Negates the compareTo result of getRoom_time, so greater times come first; equal times keep
     * their order, since the sort is stable.
     */
    public void sortByTimeDown(){
        Collections.sort(list, new Comparator<RoomObj>() {
            @Override
            public int compare(RoomObj room1, RoomObj room2) {
                int result = room1.getRoom_time().compareTo(room2.getRoom_time());
                if(result>0)
                    return -1;
                if(result<0)
                    return 1;
                return 0;
            }

            // This equals override affects only comparisons between comparator objects, not the
            // order the sort produces.
            @Override
            public boolean equals(Object o) {
                return false;
            }
        });
    }
}
