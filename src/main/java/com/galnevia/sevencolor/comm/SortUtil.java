/*
 * Sorts a list of ESL objects in place by number, then by MAC.
 */
package com.galnevia.sevencolor.comm;

import com.galnevia.sevencolor.obj.EslObj;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortUtil {

    public static void sortNumber(List<EslObj> dataList) {
        Collections.sort(dataList, new Comparator<EslObj>() {
            @Override
            public boolean equals(Object o) {
                return false;
            }

            @Override
            public int compare(EslObj o1, EslObj o2) {
                String mac1 = o1.getMac();
                String mac2 = o2.getMac();
                int n1 = o1.getNumber();
                int n2 = o2.getNumber();

                if (n1 < n2) {
                    return -1;
                }
                if (n1 > n2) {
                    return 1;
                }

                return mac1.compareTo(mac2);
            }
        });
    }

}
