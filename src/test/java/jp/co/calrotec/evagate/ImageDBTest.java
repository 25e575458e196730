/*
 * Checks on Robolectric's SQLite that ImageDB keeps a single picture: getImage gives null while
 * nothing is stored, and a second insertImage replaces the first instead of adding a row.
 */
package jp.co.calrotec.evagate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageDBTest {

    @Test
    public void secondInsertReplacesTheFirstAndGetImageGivesTheNewest() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(ImageDB.getImage(context));

        assertTrue(ImageDB.insertImage(context, new byte[] {1, 2}));
        assertTrue(ImageDB.insertImage(context, new byte[] {3}));

        assertArrayEquals(new byte[] {3}, ImageDB.getImage(context));
        // Counts rows directly through ImageDBHelper, proving that only one row is left after two
        // inserts and not only that the newest comes back.
        assertEquals(1, DatabaseUtils.longForQuery(new ImageDBHelper(context).getReadableDatabase(),
                "select count(*) from download_image_table_wekajsfyedjo", null));
    }
}
