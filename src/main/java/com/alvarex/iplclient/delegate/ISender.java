package com.alvarex.iplclient.delegate;

import com.alvarex.iplclient.model.InstallInfo;
import com.alvarex.iplclient.model.InstallReferrer;

import org.json.JSONObject;

/**
 * Where IPLLib hands its reports. The app gives one to IPLLib.init; it decides how each report
 * is encoded and sent.
 */
public interface ISender {

    /**
     * How long the app has been in use since its first start, from the first day (LEVEL_1) to
     * a month or more (LEVEL_6).
     */
    enum ActiveLevel {
        LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, LEVEL_6
    }

    void reportActive(ActiveLevel level);

    void reportAlive();

    void reportInstallInfo(InstallInfo info);

    void reportInstallReferrer(InstallReferrer referrer);

    void reportJson(JSONObject json);

    void reportOrganicStatus();

    void reportEvent(String name, String value);

    void reportSign(String sign);

    void reportStage(String productId);

    void reportStart();
}
