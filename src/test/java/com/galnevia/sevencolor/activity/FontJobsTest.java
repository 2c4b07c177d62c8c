/*
 * Robolectric tests drive the font manager screen, which is reached from the settings tab. They
 * cover importing a font file from device storage through the folder picker and deleting it again,
 * bundled-font rows that ignore taps, and an empty list when the font folder has been renamed
 * away. Each test signs in a new account through AppDriver, follows each started activity with a
 * time limit, and checks both the on-screen list and the files in Config's font folder. A test
 * that adds font files removes them itself, or renames the folder back in a finally block.
 */
package com.galnevia.sevencolor.activity;

import static com.galnevia.sevencolor.AppDriver.click;
import static com.galnevia.sevencolor.AppDriver.follow;
import static com.galnevia.sevencolor.activity.template.TemplateJobsTest.press;
import static com.galnevia.sevencolor.activity.template.TemplateJobsTest.row;
import static com.galnevia.sevencolor.AppDriver.settings;
import static com.galnevia.sevencolor.AppDriver.toastText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.adapter.TTfManagerAdapter;
import com.galnevia.sevencolor.utils.FolderInfo;
import com.galnevia.sevencolor.utils.TtfManagerBean;
import com.galnevia.sevencolor.view.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FontJobsTest
{
    /**
     * Clicks every list position whose FolderInfo folder name equals the given name, passing the
     * position as both position and id. The loop goes on after a match, and with no match nothing
     * is clicked. Every adapter item must be a FolderInfo, or the cast throws.
     */
    static void tap(ListView list, String name)
    {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((FolderInfo) list.getAdapter().getItem(i)).getFolderName()))
                list.performItemClick(null, i, i);
    }

    /** J22: the font list keeps the bundled fonts; a .ttf from a folder is imported under a new name, then deleted. */
    @Test
    public void importAndDeleteFont() throws Exception
    {
        // A fresh account, signed in and switched to the settings tab, which holds the font bank
        // button.
        SettingActivityNew set = settings(AppDriver.signInNewAccount());
        // A .ttf in a folder of the device's storage: a copy of a bundled font under another name.
        File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        // mkdirs returns false when the folder already exists, and that result is ignored, so a
        // leftover Download folder does no harm.
        folder.mkdirs();
        File font = new File(Config.getInstance().getFontdir(), "黑体.TTF");
        // Files.copy with no options throws FileAlreadyExistsException if Sans.ttf is already
        // there.
        Files.copy(font.toPath(), new File(folder, "Sans.ttf").toPath());

        click(set, R.id.btn_font_bank);
        // follow waits up to 5000 ms for the activity started from the settings tab.
        TTfManagerActivity fonts = follow(set, TTfManagerActivity.class, 5000);
        RecyclerView list = fonts.findViewById(R.id.recyview);
        // This is the starting row count, and the same count is checked again after the delete at
        // the end of the test.
        assertEquals(4, list.getAdapter().getItemCount());
        // The checkbox of a bundled row is GONE, so that font cannot be picked for deletion.
        assertEquals("bundled fonts cannot be checked", View.GONE,
                row(list, R.id.ttf_name, "黑体.TTF").findViewById(R.id.checkbox).getVisibility());

        click(fonts, R.id.btn_import);
        FolderActivity folders = follow(fonts, FolderActivity.class, 5000);
        ListView files = folders.findViewById(R.id.folder_list);
        // The Download folder is tapped first to enter it, and then the file inside it.
        tap(files, "Download");
        tap(files, "Sans.ttf");
        // btn_show opens a preview popup, and only whether that popup is showing is checked.
        click(folders, R.id.btn_show);
        assertTrue("preview", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        click(folders, R.id.btn_folder_comfirm);
        // The confirm opens a rename popup, which is taken as the latest popup window the shadow
        // application recorded.
        PopupWindow rename = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((TextView) rename.getContentView().findViewById(R.id.edit_rename)).setText("Plain");
        // The typed name "Plain" is stored as Plain.ttf, as the file check below shows.
        rename.getContentView().findViewById(R.id.pop_confirm).performClick();
        assertEquals(folders.getString(R.string.set_fontadd_succ), toastText());
        File imported = new File(Config.getInstance().getFontdir(), "Plain.ttf");
        // Byte-for-byte equality with the bundled font shows that the chosen Sans.ttf was copied
        // unchanged under the new name.
        assertArrayEquals(Files.readAllBytes(font.toPath()), Files.readAllBytes(imported.toPath()));

        folders.finish();
        // onPostResume is called by hand after the picker finishes, so that the font list, which
        // is still open, can show the new font; the row lookup on the next line needs the
        // Plain.ttf row.
        fonts.onPostResume(); // back on the font list
        // Tapping the layout of an imported row checks it, and btn_folder_comfirm then asks for
        // the checked fonts to be deleted.
        row(list, R.id.ttf_name, "Plain.ttf").findViewById(R.id.ttfLayout).performClick();
        click(fonts, R.id.btn_folder_comfirm);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(imported.exists());
        // row returns null when no row shows that name.
        assertNull(row(list, R.id.ttf_name, "Plain.ttf"));
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /** A bundled font's row ignores taps, also when it was last bound to an imported font. */
    @Test
    public void bundledFontRowsIgnoreTaps() throws Exception
    {
        SettingActivityNew set = settings(AppDriver.signInNewAccount());
        File font = new File(Config.getInstance().getFontdir(), "黑体.TTF");
        // Two extra fonts are copied straight into the font folder, so no import step is needed.
        // The copy throws if either file is left over from an earlier run.
        for (String name : new String[]{"A.ttf", "B.ttf"})
            Files.copy(font.toPath(), new File(Config.getInstance().getFontdir(), name).toPath());
        click(set, R.id.btn_font_bank);
        TTfManagerActivity fonts = follow(set, TTfManagerActivity.class, 5000);
        RecyclerView list = fonts.findViewById(R.id.recyview);
        row(list, R.id.ttf_name, "A.ttf").findViewById(R.id.ttfLayout).performClick(); // checks A, binds every row again
        // Taps the first four positions again. The check below allows A.ttf as the only checked
        // bean, so these taps must leave every bean as it was.
        for (int i = 0; i < 4; i++)
            AppDriver.row(fonts, R.id.recyview, i).findViewById(R.id.ttfLayout).performClick();
        // Walks the adapter's bean list and requires isChecked to be true for A.ttf alone, using
        // the font name as the failure message.
        for (TtfManagerBean bean : ((TTfManagerAdapter) list.getAdapter()).getTTfList())
            assertEquals(bean.getTTfName(), bean.getTTfName().equals("A.ttf"), bean.isChecked());
        for (String name : new String[]{"A.ttf", "B.ttf"})
            new File(Config.getInstance().getFontdir(), name).delete(); // the font folder outlives the test
    }

    /** The font list opens empty when the font folder is gone from the storage. */
    @Test
    public void fontListWithoutTheFontFolder() throws Exception
    {
        SettingActivityNew set = settings(AppDriver.signInNewAccount());
        File fonts = new File(Config.getInstance().getFontdir());
        File moved = new File(fonts.getParentFile(), "Fonts.moved");
        // The font folder is moved aside, and the assert fails the test if the rename is refused.
        assertTrue(fonts.renameTo(moved));
        try
        {
            click(set, R.id.btn_font_bank);
            TTfManagerActivity list = follow(set, TTfManagerActivity.class, 5000);
            // With no folder the adapter holds zero items, not even the bundled fonts.
            assertEquals(0, ((RecyclerView) list.findViewById(R.id.recyview)).getAdapter().getItemCount());
        } finally
        {
            // The finally block puts the folder back even when the check above fails, so later
            // tests still find their fonts.
            assertTrue(moved.renameTo(fonts));
        }
    }
}
