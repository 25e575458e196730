/*
 * Maps the network operator name to a carrier code and picks the template file extension for that
 * code.
 */
package jp.co.calrotec.evagate;

import android.content.Context;
import android.telephony.TelephonyManager;

public class UtilityMisc {
    // 各キャリアをINTで表す
    private static final int CARRIER_DOCOMO = 1;
    private static final int CARRIER_KDDI = 2;
    private static final int CARRIER_SB = 3;

    // キャリアをキャリア表現値に変換する
    public static int getCarrier(Context context) {
        TelephonyManager telephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Matching is a case-sensitive substring test. Any name containing neither string,
        // including an empty one, falls through to CARRIER_SB.
        String networkOpName = telephonyMgr.getNetworkOperatorName();
        if(networkOpName.contains("DOCOMO")) {
            return CARRIER_DOCOMO;
        } else if(networkOpName.contains("KDDI")) {
            return CARRIER_KDDI;
        } else {
            return CARRIER_SB;
        }
    }
    
    /**
     * テンプレートの拡張子を取得する
     */
    public static String getTemplateFileExtension(Context context) {
        String ext = "";
        // Every code other than CARRIER_DOCOMO and CARRIER_KDDI gets .hmt, so the returned
        // extension is never empty.
        int carrier = getCarrier(context);
        if(carrier == CARRIER_DOCOMO) { // DOCOMO
            ext = ".dmt";
        } else if(carrier == CARRIER_KDDI) { // KDDI
            ext = ".khm";
        } else { // SB
            ext = ".hmt";
        }
        
        return ext;
    }

}
