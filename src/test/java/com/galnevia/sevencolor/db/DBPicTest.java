/*
 * Checks that a background picture stored through DBPic comes back from DBPic.AllData only when
 * the requested width and height match its own, and only while its show flag is nonzero. Every
 * test starts from the one row that the setup inserts, and queries it through the same DB object.
 */
package com.galnevia.sevencolor.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnevia.sevencolor.obj.PicBgObj;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBPicTest {
    /**
     * One picture record in JSON form, 800 by 480, which the PicBgObj constructor parses; the size
     * checks below depend on these two numbers.
     */
    private static final String ITEM = "{\"id\":\"P100\",\"name\":\"Sea\",\"url\":\"https://pictures.example:5678/files/P100.png\","
            + "\"width\":800,\"height\":480,\"type\":\"png\",\"owner\":\"alice\",\"time\":\"2024-05-06 07:08:09\",\"desc\":\"blue\"}";
    private DB db;

    @Before
    public void storeSyncedPicture() throws Exception {
        db = new DB(RuntimeEnvironment.getApplication());
        // The user name is set before the insert, and the queries below run on the same db with
        // this name still set.
        db.setUserName("alice");
        PicBgObj pic = new PicBgObj(new JSONObject(ITEM));
        // The JSON has no local save path, so it is set here and expected back unchanged from
        // getSave_url.
        pic.setSave_url("/pic/P100");
        DBPic.insert(db, pic);
    }

    @Test
    public void syncedPictureIsListedForItsScreenSize() {
        List<PicBgObj> list = new ArrayList<>();
        // 800 by 480 is the size in ITEM, so exactly one row is expected.
        DBPic.AllData(db, 800, 480, 7, list);
        assertEquals(1, list.size());
        PicBgObj pic = list.get(0);
        assertEquals("P100", pic.getId());
        assertEquals("Sea", pic.getName());
        assertEquals(1, pic.getShow());
        assertEquals("/pic/P100", pic.getSave_url());
        assertEquals("https://pictures.example:5678/files/P100.png", pic.getPic_url());
    }

    @Test
    public void syncedPictureIsNotListedForAnotherSize() {
        List<PicBgObj> list = new ArrayList<>();
        // 600 by 448 differs from the stored 800 by 480, so the list must stay empty.
        DBPic.AllData(db, 600, 448, 7, list);
        assertTrue(list.isEmpty());
    }

    @Test
    public void hiddenPictureIsNotListed() {
        PicBgObj pic = DBPic.queryByPicId(db, "P100");
        // Writing the cleared flag back with update is enough to drop the row from the same query
        // that found it in the first test.
        pic.setShow(0);
        DBPic.update(db, pic);
        List<PicBgObj> list = new ArrayList<>();
        DBPic.AllData(db, 800, 480, 7, list);
        assertTrue(list.isEmpty());
    }
}
