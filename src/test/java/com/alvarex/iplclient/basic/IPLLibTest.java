package com.alvarex.iplclient.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alvarex.iplclient.model.IPLPrefStorage;
import com.baidu.mobula.reportsdk.StatReporter;
import com.duapps.gifmaker.util.IplSender;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class IPLLibTest {

    // The payload's "c" is the report encrypted with the AES key carried in "b" (the embedded
    // RSA key does not load, so IplSender sends the AES key as it is).
    private static JSONObject decrypt(String payload) throws Exception {
        JSONObject outer = new JSONObject(payload);
        byte[] key = Base64.getMimeDecoder().decode(outer.getString("b"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(outer.getString("c"))), "UTF-8"));
    }

    // The names of the reports sent after the first `from` ones, once `expected` have arrived.
    private static List<String> reportsAfter(StatReporter reporter, int from, int expected) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (reporter.getReports().size() < from + expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        List<String> names = new ArrayList<>();
        List<StatReporter.Report> reports = reporter.getReports();
        for (StatReporter.Report report : reports.subList(from, reports.size())) {
            assertEquals("ipl_ua", report.type);
            JSONObject json = decrypt(report.payload);
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String name = keys.next();
                if (name.startsWith("ipl_")) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    @Test
    public void startsReportInstallInfoOnceReferrerIsKnownAndWriteOnceValuesAreNotResent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IPLPrefStorage.getInstance(app).clearAll();
        // No advertising-id service on this device.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        StatReporter reporter = StatReporter.getInstance(app);

        IPLLib.InitParameter parameter = new IPLLib.InitParameter(app);
        parameter.signature = "12345";
        parameter.lc = "en_US";
        parameter.firstActiveTime = System.currentTimeMillis();
        IPLLib.init(parameter, new IplSender(app, parameter));

        int before = reporter.getReports().size();
        IPLLib.applicationStarted();
        List<String> first = reportsAfter(reporter, before, 4);
        assertTrue(first.toString(), first.containsAll(java.util.Arrays.asList("ipl_active", "ipl_start", "ipl_alive", "ipl_sign")));
        assertTrue(first.toString(), !first.contains("ipl_install_info"));

        before = reporter.getReports().size();
        new InstallReferrerReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=google-play&utm_medium=organic"));
        List<String> referred = reportsAfter(reporter, before, 3);
        assertTrue(referred.toString(), referred.containsAll(java.util.Arrays.asList(
                "ipl_install_referrer", "ipl_org", "ipl_install_info")));
        assertTrue(IPLLib.isOrganicUser());

        before = reporter.getReports().size();
        new InstallReferrerReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=campaign"));
        IPLLib.applicationStarted();
        List<String> second = reportsAfter(reporter, before, 3);
        assertTrue(second.toString(), second.contains("ipl_start"));
        assertTrue(second.toString(), !second.contains("ipl_install_referrer") && !second.contains("ipl_install_info"));
        assertEquals("utm_source=google-play&utm_medium=organic",
                IPLPrefStorage.getInstance(app).getInstallReferrer().getReferrer());
    }
}
