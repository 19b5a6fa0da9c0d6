package com.duapps.gifmaker.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.duapps.gifmaker.GIFMakerApp;

public class SignatureChecker {

    /**
     * The tag is computed only when none has been stored yet. After that, the stored value is
     * returned unchanged.
     */
    public static String getSignatureChecksum() {
        Context ctx = GIFMakerApp.getInstance();
        String keySign = AppSettings.getKeySignTag();
        if (keySign == null) {
            Signature[] signs = getPackageSignatures(ctx, ctx.getPackageName());
            if (signs != null && signs.length > 0) {
                // Only the first signature of the package is checked.
                String sign = CodecUtils.md5Base36(signs[0].toByteArray());
                Logger.info("SignatureChecker", "signature checksum: " + sign);
                if (sign != null) {
                    // Two known checksums map to fixed short tags. Any other checksum is reduced
                    // to its first five characters.
                    if ("2wioi4tb9idxctczzhx8jk2pa".equals(sign)) {
                        keySign = "r1";
                    } else if ("6q2f72pbvsundumlbh8qo54ta".equals(sign)) {
                        keySign = "d2";
                    } else {
                        keySign = sign.substring(0, 5);
                    }
                    AppSettings.setKeySignTag(keySign);
                }
            }
        }
        return keySign;
    }

    /**
     * Returns null when the package is not installed.
     */
    public static Signature[] getPackageSignatures(Context ctx, String packageName) {
        PackageManager pm = ctx.getPackageManager();
        Signature[] signs = null;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            signs = info.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return signs;
    }
}
