/*
 * Drives Evagate_decActivity the way a phone would: a dec link is opened in WallPaperSet, and the
 * activity is started from the intent that WallPaperSet hands on. A ContentServer serving
 * tmp/content prints every request and status into requests. The tests check the files saved under
 * external storage's download folder, the toasts, the rename dialog, and whether any request was
 * sent. The remaining tests call checkFileName, getTemplateFileExtension and decodeBase64
 * directly.
 */
package jp.co.calrotec.evagate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class Evagate_decActivityTest {
    /**
     * The codes these tests expect checkFileName to return, one for each kind of name.
     */
    private static final int FILENAME_OK = 0;
    private static final int FILENAME_LENGTH_0 = 1;
    private static final int FILENAME_SAME_NAME = 2;
    private static final int FILENAME_ILLEGAL_NAME = 3;

    /**
     * A dec download link up to the dldata value; tests append the template's file name and
     * sometimes &sitecheck=.
     */
    private static final String TEMPLATE_LINK = "evagate://dl?type=dec&actype=download&obj_id=7&uidNo=U1&dldata=";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Receives each request line followed by its "  -> status" line; tests match it against a
     * pattern, or compare it with "" to prove that no request reached the server.
     */
    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    private ContentServer server;

    @Before
    public void startServer() throws IOException {
        // Templates that the tests write into tmp/content are served under /index.php/NAME.
        server = new ContentServer(tmp.newFolder("content"), new PrintStream(requests, true, "UTF-8"));
        // This operator name makes getTemplateFileExtension give .dmt, matching the tpl.dmt and
        // none.dmt names used below.
        shadowOf(telephony()).setNetworkOperatorName("NTT DOCOMO");
    }

    @After
    public void stopServer() {
        // ContentServer binds the fixed port 8080, so each test's server must be stopped before
        // the next test's server can bind it.
        server.stop();
    }

    @Test
    public void templateLinkSavesTheServersBytesUnderDownloadOffTheUiThread() throws Exception {
        byte[] template = "deco-mail template".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(tmp.getRoot(), "content/tpl.dmt").toPath(), template);

        Evagate_decActivity activity = open(TEMPLATE_LINK + "tpl.dmt&sitecheck=20120401");
        // open only creates and starts the activity without settling, so not finishing yet shows
        // that the download was left running rather than done inside onStart.
        assertFalse("onStart waited for the download", activity.isFinishing());
        // Runs the queued main-thread work and waits until the AsyncTask pool has finished, so the
        // download's result is in place before the assertions.
        Start.settle();

        File saved = new File(Environment.getExternalStorageDirectory(), "download/tpl.dmt");
        assertArrayEquals(template, Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowToast.showedToast("タイムマシン使用中です。"));
        // The request must be for tpl.dmt, carry date=20120401 from sitecheck and uid=U1 from
        // uidNo, and be answered 200; \\s+ spans the line break before the status line.
        assertTrue(requests.toString("UTF-8"), requests.toString("UTF-8").matches(
                "GET /index.php/tpl.dmt \\{.*date=20120401.*uid=U1}\\s+-> 200.*\\s*"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingTemplateIsReportedAndLeavesNoFile() throws Exception {
        // none.dmt is absent from tmp/content, so the server answers 404.
        Evagate_decActivity activity = open(TEMPLATE_LINK + "none.dmt");
        Start.settle();

        assertTrue(ShadowToast.showedToast("ダウンロードに失敗しました。"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download/none.dmt").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void takenNameOpensTheRenameDialogWhoseOkSavesUnderTheTypedNameAndCancelStops() throws Exception {
        byte[] template = "deco-mail template".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(tmp.getRoot(), "content/tpl.dmt").toPath(), template);
        // The first download saves download/tpl.dmt, so the next open of the same link finds the
        // name taken.
        open(TEMPLATE_LINK + "tpl.dmt");
        Start.settle();

        Evagate_decActivity activity = open(TEMPLATE_LINK + "tpl.dmt");
        // No settle is needed before this: the name dialog is already showing after create and
        // start.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("名前入力", shadowOf(dialog).getTitle().toString());
        EditText name = (EditText) shadowOf(dialog).getView();
        // The field is prefilled with the name without its extension.
        assertEquals("tpl", name.getText().toString());
        name.setText("mine");
        // OK saves the download under the typed name plus the template extension, giving mine.dmt.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(template, Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "download/mine.dmt").toPath()));
        assertTrue(activity.isFinishing());

        // Clearing the log lets the last assertion prove that Cancel sent no request at all.
        requests.reset();
        // tpl.dmt still exists, so the dialog appears again.
        activity = open(TEMPLATE_LINK + "tpl.dmt");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ShadowToast.showedToast("ダウンロードを中止しました。"));
        assertTrue(activity.isFinishing());
        assertEquals("", requests.toString());
    }

    @Test
    public void checkFileNameSortsEmptyOutsideTakenAndFreeNames() throws IOException {
        Evagate_decActivity activity = new Evagate_decActivity();
        File download = tmp.newFolder("download");
        try (FileOutputStream out = new FileOutputStream(new File(download, "taken.dmt"))) {
            out.write(1);
        }
        assertTrue(new File(download, "empty.dmt").createNewFile());

        // Empty name gives the length-0 code before anything else is looked at.
        assertEquals(FILENAME_LENGTH_0, activity.checkFileName(download, "", true));
        // The path ../taken.dmt leaves the folder and names no existing file, so this code comes
        // from the name's form, not from a clash.
        assertEquals(FILENAME_ILLEGAL_NAME, activity.checkFileName(download, "../taken.dmt", true));
        // An existing non-empty file with the flag set is reported as taken.
        assertEquals(FILENAME_SAME_NAME, activity.checkFileName(download, "taken.dmt", true));
        // With the flag false, the same taken name is accepted.
        assertEquals(FILENAME_OK, activity.checkFileName(download, "taken.dmt", false));
        // A zero-length file does not count as taken.
        assertEquals(FILENAME_OK, activity.checkFileName(download, "empty.dmt", true));
        assertEquals(FILENAME_OK, activity.checkFileName(download, "new.dmt", true));
    }

    @Test
    public void templateExtensionFollowsTheNetworkOperatorName() {
        Context context = RuntimeEnvironment.getApplication();

        // The operator name set in startServer gives .dmt, and each of the other two names gives
        // its own extension.
        assertEquals(".dmt", UtilityMisc.getTemplateFileExtension(context));
        shadowOf(telephony()).setNetworkOperatorName("KDDI");
        assertEquals(".khm", UtilityMisc.getTemplateFileExtension(context));
        shadowOf(telephony()).setNetworkOperatorName("SoftBank");
        assertEquals(".hmt", UtilityMisc.getTemplateFileExtension(context));
    }

    /**
     * The output array has length*3/4+1 bytes in integer arithmetic: 8 characters give 6+1 = 7
     * bytes (five decoded plus two zeros), and 10 characters give 7+1 = 8 bytes.
     */
    @Test
    public void decodeBase64DecodesIntoAnArrayOfLengthTimesThreeQuartersPlusOne() {
        // "=" decodes as 0, and the array keeps its unused tail of zeros
        assertArrayEquals("hello\0\0".getBytes(StandardCharsets.US_ASCII),
                new Evagate_decActivity().decodeBase64("aGVsbG8="));
        // length 10: two groups in the loop, the remainder 2 adds one byte
        assertArrayEquals("abcdef!\0".getBytes(StandardCharsets.US_ASCII),
                new Evagate_decActivity().decodeBase64("YWJjZGVmIQ"));
    }

    /**
     * The app's TelephonyManager, whose Robolectric shadow lets the tests set the network operator
     * name.
     */
    private static TelephonyManager telephony() {
        return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Opens a link in WallPaperSet and starts the template download that it hands on, running
     * nothing that onStart leaves to the main thread's queue.
     */
    private static Evagate_decActivity open(String link) {
        WallPaperSet wallPaperSet = Robolectric.buildActivity(WallPaperSet.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The next intent recorded by WallPaperSet's shadow, which for a type=dec link is the
        // start of Evagate_decActivity.
        Intent decIntent = shadowOf(wallPaperSet).getNextStartedActivity();
        return Robolectric.buildActivity(Evagate_decActivity.class, decIntent).create().start().get();
    }

    private static void press(AlertDialog dialog, int button) throws InterruptedException {
        // The click handler runs at once, and settle then lets any download it started finish
        // before the caller asserts.
        dialog.getButton(button).performClick();
        Start.settle();
    }
}
