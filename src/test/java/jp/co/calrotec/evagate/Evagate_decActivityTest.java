package jp.co.calrotec.evagate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Evagate_decActivityTest {
    private static final int FILENAME_OK = 0;
    private static final int FILENAME_LENGTH_0 = 1;
    private static final int FILENAME_SAME_NAME = 2;
    private static final int FILENAME_ILLEGAL_NAME = 3;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checkFileNameSortsEmptyOutsideTakenAndFreeNames() throws IOException {
        Evagate_decActivity activity = new Evagate_decActivity();
        File download = tmp.newFolder("download");
        try (FileOutputStream out = new FileOutputStream(new File(download, "taken.dmt"))) {
            out.write(1);
        }
        assertTrue(new File(download, "empty.dmt").createNewFile());

        assertEquals(FILENAME_LENGTH_0, activity.checkFileName(download, "", true));
        assertEquals(FILENAME_ILLEGAL_NAME, activity.checkFileName(download, "../taken.dmt", true));
        assertEquals(FILENAME_SAME_NAME, activity.checkFileName(download, "taken.dmt", true));
        assertEquals(FILENAME_OK, activity.checkFileName(download, "taken.dmt", false));
        assertEquals(FILENAME_OK, activity.checkFileName(download, "empty.dmt", true));
        assertEquals(FILENAME_OK, activity.checkFileName(download, "new.dmt", true));
    }

    @Test
    public void templateExtensionFollowsTheNetworkOperatorName() {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(telephony).setNetworkOperatorName("NTT DOCOMO");
        assertEquals(".dmt", UtilityMisc.getTemplateFileExtension(context));
        shadowOf(telephony).setNetworkOperatorName("KDDI");
        assertEquals(".khm", UtilityMisc.getTemplateFileExtension(context));
        shadowOf(telephony).setNetworkOperatorName("SoftBank");
        assertEquals(".hmt", UtilityMisc.getTemplateFileExtension(context));
    }

    @Test
    public void decodeBase64DecodesIntoAnArrayOfLengthTimesThreeQuartersPlusOne() {
        // "=" decodes as 0, and the array keeps its unused tail of zeros
        assertArrayEquals("hello\0\0".getBytes(StandardCharsets.US_ASCII),
                new Evagate_decActivity().decodeBase64("aGVsbG8="));
        // length 10: two groups in the loop, the remainder 2 adds one byte
        assertArrayEquals("abcdef!\0".getBytes(StandardCharsets.US_ASCII),
                new Evagate_decActivity().decodeBase64("YWJjZGVmIQ"));
    }
}
