package jp.co.calrotec.evagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallPaperSetTest {

    @Test
    public void launcherOpensTheSiteTopPageAndCloses() {
        WallPaperSet activity = Robolectric.buildActivity(WallPaperSet.class, new Intent(Intent.ACTION_MAIN)).setup().get();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.protocol_name) + "://" + activity.getString(R.string.host_name)
                + activity.getString(R.string.site_path) + "?uid=NULLGWDOCOMO&mmmsid=" + activity.getString(R.string.mmmsid)
                + "&actype=page&page_id=sys_top", browser.getDataString());
        assertTrue(activity.isFinishing());
    }
}
