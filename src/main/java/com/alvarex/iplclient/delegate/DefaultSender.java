package com.alvarex.iplclient.delegate;

import android.content.Context;

import com.alvarex.iplclient.basic.IPLLib;
import com.alvarex.iplclient.model.InstallInfo;
import com.alvarex.iplclient.model.InstallReferrer;
import com.alvarex.iplclient.utils.Flag;
import com.briromex.base.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base sender: it turns each report into one JSON object ({name: value}) and hands it to
 * reportJson, which here only logs it. Apps extend it and send the reports their own way.
 */
public class DefaultSender implements ISender {
    private static final String TAG = "IPLLibDefaultSender";

    protected final Context context;
    protected final IPLLib.InitParameter parameter;

    public DefaultSender(Context context, IPLLib.InitParameter parameter) {
        this.context = context;
        this.parameter = parameter;
    }

    @Override
    public void reportActive(ActiveLevel level) {
        reportValue("ipl_active", level.name());
    }

    @Override
    public void reportAlive() {
        reportValue("ipl_alive", "alive");
    }

    @Override
    public void reportInstallInfo(InstallInfo info) {
        reportValue("ipl_install_info", info.getReferrer());
    }

    @Override
    public void reportInstallReferrer(InstallReferrer referrer) {
        reportValue("ipl_install_referrer", referrer.getReferrer());
    }

    @Override
    public void reportJson(JSONObject json) {
        if (Flag.DEBUG_LOG) {
            Logger.debug(TAG, json.toString());
        }
    }

    @Override
    public void reportOrganicStatus() {
        reportValue("ipl_org", IPLLib.isOrganicUser() ? "isorg" : "notorg");
    }

    @Override
    public void reportEvent(String name, String value) {
        reportValue(name, value);
    }

    @Override
    public void reportSign(String sign) {
        reportValue("ipl_sign", sign);
    }

    @Override
    public void reportStage(String productId) {
        reportValue("ipl_stage", productId);
    }

    @Override
    public void reportStart() {
        reportValue("ipl_start", "start");
    }

    private void reportValue(String name, String value) {
        try {
            JSONObject json = new JSONObject();
            json.put(name, value);
            reportJson(json);
        } catch (JSONException e) {
            Logger.logException(TAG, e);
        }
    }
}
