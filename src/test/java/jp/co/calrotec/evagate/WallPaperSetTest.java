/*
 * Drives WallPaperSet, the activity for launcher taps and picture links, against a ContentServer
 * serving the temporary folder's root. The tests check the browser intent for the top page, acc
 * registration with and without a SIM, and the three-step download. That download stores the
 * picture in ImageDB and opens the live-wallpaper chooser. The error and cancel paths are checked
 * too. Every test starts with a ready SIM with a fixed serial, and reads the requests log that the
 * server writes.
 */
package jp.co.calrotec.evagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallPaperSetTest {
    /**
     * Tests append the picture's file name as obj_id, plus &acc= or &sitecheck= where needed.
     */
    private static final String PICTURE_LINK = "evagate://dl?type=pic&mmmsid=m1&obj_type=wallpaper&obj_id=";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    private ContentServer server;

    @Before
    public void startServerAndInsertSim() throws IOException {
        // Serving the root means a picture written into tmp is found under its bare file name.
        server = new ContentServer(tmp.getRoot(), new PrintStream(requests, true, "UTF-8"));
        shadowOf(telephony()).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony()).setSimSerialNumber("8981100000000000001");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherOpensTheSiteTopPageAndCloses() {
        WallPaperSet activity = Robolectric.buildActivity(WallPaperSet.class, new Intent(Intent.ACTION_MAIN)).setup().get();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected URL is built from the same string resources the app reads, so it follows
        // changes to them.
        assertEquals(activity.getString(R.string.protocol_name) + "://" + activity.getString(R.string.host_name)
                + activity.getString(R.string.site_path) + "?uid=NULLGWDOCOMO&mmmsid=" + activity.getString(R.string.mmmsid)
                + "&actype=page&page_id=sys_top", browser.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accLinkRegistersTheSimSerialUnlessThereIsNoSimCard() {
        open(PICTURE_LINK + "p.png&acc=A1");
        // The server records the SIM serial under the acc code that the link carries.
        assertEquals("8981100000000000001", server.registrations.get("A1"));
        assertEquals("確認", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        requests.reset();
        // Same link shape with no SIM: an error dialog instead, no registration, and an empty log
        // proving that no request was sent.
        shadowOf(telephony()).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        open(PICTURE_LINK + "p.png&acc=A2");
        assertEquals("エラー", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(server.registrations.get("A2"));
        assertEquals("", requests.toString());
    }

    @Test
    public void downloadStoresThePictureOpensTheChooserAndCloses() throws Exception {
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The red picture is saved as red.png, the obj_id that the link names.
        try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "red.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WallPaperSet activity = open(PICTURE_LINK + "red.png&sitecheck=20120401");
        press(AlertDialog.BUTTON_POSITIVE);

        // Indices 0, 2 and 4 are requests because each request line is followed by its "  ->
        // status" line.
        String[] calls = requests.toString("UTF-8").split("\n");
        // The sitecheck value must travel with all three steps, begin, dl and end.
        assertTrue(calls[0], calls[0].matches("POST /download.php \\{proc=begin.*sitecheck=20120401}"));
        assertTrue(calls[2], calls[2].matches("GET /download.php \\{.*proc=dl.*sitecheck=20120401}"));
        assertTrue(calls[4], calls[4].matches("POST /download.php \\{.*proc=end.*sitecheck=20120401}"));
        byte[] stored = ImageDB.getImage(activity);
        int pixel = BitmapFactory.decodeByteArray(stored, 0, stored.length).getPixel(4, 4);
        // Ranges rather than exact red, so that small colour changes in the stored bytes still
        // pass.
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPictureShowsTheServersMessageAndCancelSendsNothing() throws Exception {
        WallPaperSet activity = open(PICTURE_LINK + "none.png");
        // none.png does not exist, so the begin step is answered 404 with the message that the
        // dialog must show, and the activity stays open.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("指定された壁紙はありません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());

        requests.reset();
        activity = open(PICTURE_LINK + "none.png");
        // Cancel closes the activity before any request; the reset log must stay empty.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals("", requests.toString());
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static WallPaperSet open(String link) {
        return Robolectric.buildActivity(WallPaperSet.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    /** Presses a button of the latest dialog and waits for the download that it starts. */
    private static void press(int button) throws InterruptedException {
        // The click runs at once, and Start.settle waits for the background download that it
        // starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Start.settle();
    }
}
