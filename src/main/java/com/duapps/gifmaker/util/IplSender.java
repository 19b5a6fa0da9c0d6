/*
 * Sends install-tracking reports from an attribution library to a stat reporter. Each report is an
 * encrypted JSON payload posted on a dedicated background thread. Most callbacks become a
 * one-field JSON object; a timestamp and a fixed string are then added, and the result is
 * encrypted with a fresh AES key for each payload. That AES key is RSA-encrypted with a fixed
 * public key, and fields "a", "b" and "c" carry the key digest, the wrapped key and the
 * ciphertext. The static handler and reporter are set by the constructor, so an instance must
 * exist before anything is posted.
 */
package com.duapps.gifmaker.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import com.baidu.mobula.reportsdk.StatReporter;
import com.daldato.common.security.codec.ByteEncoder;
import com.daldato.dxservice.stat.StatKeyUtils;
import com.briromex.base.log.Logger;
import com.alvarex.iplclient.basic.IPLLib;
import com.alvarex.iplclient.delegate.DefaultSender;
import com.alvarex.iplclient.delegate.ISender;
import com.alvarex.iplclient.model.InstallInfo;
import com.alvarex.iplclient.model.InstallReferrer;
import com.alvarex.iplclient.utils.Flag;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class IplSender extends DefaultSender {
    private static final String publicKey;
    private static Context appContext;
    /**
     * Shared by all the static posting methods. Each constructor call overwrites these fields and
     * starts another HandlerThread.
     */
    private static Handler handler;
    private static StatReporter statReporter;
    private final static IPLLib.ValueCallback<Boolean> organicCallback;

    static {
        byte[] key = "MIGfMA0GCScMGDw5JCDXBZVVB3MHXYQXwQMSbDBM9C8P11rOjlL51j7pv1ZenXoXXVKNa0ljwd8UKD59njAgGflfYHpNp2aQ6Ldg+2NjrmdbfWfsQUacokAjJo7QzCVE/6IDiPf6+dDkiaNlbNSGchrHS7JgvSOKjkbEMhVjcYg/RHpfWsc1R3na7xIoiZAiiykDcymnb+LVhDA95RQEHZWI"
                .getBytes();
        // Stores the MD5 digest (base 36) of the key text, which goes out as field "a". buildPayload
        // uses the key text itself for RSA.
        publicKey = CodecUtils.md5Base36(key);
        // Turns the library's organic-user answer into an "ipl_org" event with value "isorg" or
        // "notorg".
        organicCallback = new IPLLib.ValueCallback<Boolean>() {
            @Override
            public void onValueFetched(Boolean isOrganicUser) {
                onOrganicResult(isOrganicUser);
            }

            public void onOrganicResult(Boolean organic) {
                // A null answer throws NullPointerException here, when the Boolean is unboxed.
                String status = organic ? "isorg" : "notorg";
                postEvent("ipl_org", status);
            }
        };
    }

    public IplSender(Context context, IPLLib.InitParameter parameter) {
        super(context, parameter);
        appContext = context.getApplicationContext();
        statReporter = StatReporter.getInstance(appContext);
        // The HandlerThread gives posts their own looper, so encryption and reporting run off the
        // caller's thread, one post at a time and in order.
        HandlerThread thread = new HandlerThread("AsyncIPLSender");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * 通过AES加密
     *
     * @param input         用来加密的数据
     * @param encryptionKey 加密密钥，已经base64编码过
     * @return 加密并且编码后的结果
     */
    public static synchronized String aesEncrypt(String input, String encryptionKey) {
        try {
            // Null or whitespace-only input is returned as is, and so is any input when encryption
            // throws.
            if (input == null || input.trim().length() == 0) {
                return input;
            }
            // The key arrives as Base64 text, as produced by generateAesKey, and decodes to the
            // raw AES key bytes.
            byte[] keyBytes = Base64.decode(encryptionKey, 0);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherText = cipher.doFinal(input.getBytes("utf-8"));
            return ByteEncoder.encode(cipherText);
        } catch (Exception e) {
            if (Flag.DEBUG_LOG) {
                Log.e("stat.EncryptionUtil", "Failed to encrypt via AES.", e);
            }
        }
        return input;
    }

    /**
     * Creates a random 128-bit AES key and returns it as Base64 text. If key generation throws, it
     * falls back to StatKeyUtils.generateKey.
     */
    private static String generateAesKey() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128);
            SecretKey secretKey = keyGen.generateKey();
            byte[] bytes = secretKey.getEncoded();
            // Flag 0 is Base64.DEFAULT, whose output ends in a newline; Base64.decode in
            // aesEncrypt accepts it.
            return new String(Base64.encode(bytes, 0));
        } catch (Exception e) {
            if (Flag.DEBUG_LOG) {
                Log.e("IPLLibDefaultSender", e.toString());
            }
        }
        return StatKeyUtils.generateKey();
    }

    /**
     * buildPayload adds "et" and "v" to js itself on the handler thread, so the caller's object
     * changes after the post.
     */
    private static void postJson(final JSONObject js) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                statReporter.report("ipl_ua", buildPayload(js), 0);
            }
        });
    }

    /**
     * A JSONException stops at the failing put. The object built so far, possibly missing "b" or
     * "c", is still returned.
     */
    private static String buildPayload(JSONObject originalData) {
        JSONObject encryptedJson = new JSONObject();
        try {
            // "et" is the encryption time in ms. "v" is a fixed string literal written into every
            // payload.
            originalData.put("et", System.currentTimeMillis());
            originalData.put("v", "2.3.4.2");
            if (Flag.DEBUG_LOG) {
                Log.d("IPLLibDefaultSender", "time: " + System.currentTimeMillis() + " stype: ipl_ua js: " + originalData.toString());
            }
            String aesKey = generateAesKey();
            // The same key text as in the static block, used here as a Base64 X.509 RSA public
            // key. Only the short AES key goes through RSA, because RSA with PKCS1 padding can
            // encrypt just one block smaller than its modulus.
            String encryptedKey = rsaEncrypt(aesKey, "MIGfMA0GCScMGDw5JCDXBZVVB3MHXYQXwQMSbDBM9C8P11rOjlL51j7pv1ZenXoXXVKNa0ljwd8UKD59njAgGflfYHpNp2aQ6Ldg+2NjrmdbfWfsQUacokAjJo7QzCVE/6IDiPf6+dDkiaNlbNSGchrHS7JgvSOKjkbEMhVjcYg/RHpfWsc1R3na7xIoiZAiiykDcymnb+LVhDA95RQEHZWI");
            encryptedJson.put("a", publicKey);
            encryptedJson.put("b", encryptedKey);
            // Recovering "c" needs the AES key, which only the holder of the RSA private key can
            // unwrap from "b".
            encryptedJson.put("c", aesEncrypt(originalData.toString(), aesKey));
        } catch (JSONException e) {
            if (Flag.DEBUG_LOG) {
                Log.e("IPLLibDefaultSender", e.toString());
            }
        }
        if (Flag.DEBUG_LOG) {
            Log.d("IPLLibDefaultSender", "time: " + System.currentTimeMillis() + " Encrypted json: " + encryptedJson.toString());
        }
        return encryptedJson.toString();
    }

    /**
     * Builds { traceType: event } on the handler thread, and a JSON failure is logged rather than
     * thrown.
     */
    private static void postEvent(final String traceType, final String event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // A null event adds no field, because org.json's put with a null value removes
                    // the key; the payload then holds only "et" and "v".
                    jsonObject.put(traceType, event);
                    statReporter.report("ipl_ua", buildPayload(jsonObject), 0);
                } catch (JSONException e) {
                    Logger.logFailure("ipl report failed", e);
                }
            }
        });
    }

    /**
     * 通过RSA加密
     *
     * @param input     用来加密的数据
     * @param publicKey rsa加密公钥
     * @return 加密并且编码后的结果
     */
    private static synchronized String rsaEncrypt(String input, String publicKey) {
        try {
            if (input == null || input.trim().length() == 0) {
                return input;
            }
            // The key text is Base64-decoded with default flags into X.509 SubjectPublicKeyInfo
            // bytes for the RSA key factory.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKey.getBytes(), 0));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = keyFactory.generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(input.getBytes("utf-8"));
            return ByteEncoder.encode(encrypted);
        } catch (Exception e) {
            if (Flag.DEBUG_LOG) {
                Log.e("stat.EncryptionUtil", "Failed to encrypt via RSA.", e);
            }
        }
        return input;
    }

    @Override
    public void reportActive(ISender.ActiveLevel level) {
        if (Flag.DEBUG_LOG) {
            Log.i("IPLLibDefaultSender", "report active" + level.name());
        }
        // Every level is posted. All levels except LEVEL_6 also send a start event and ask the
        // library to report its period status.
        postEvent("ipl_active", level.name());
        if (!level.equals(ISender.ActiveLevel.LEVEL_6)) {
            reportStart();
            IPLLib.tryReportPeriodStatus();
        }
    }

    @Override
    public void reportAlive() {
        if (Flag.DEBUG_LOG) {
            Log.i("IPLLibDefaultSender", "report alive");
        }
        postEvent("ipl_alive", "alive");
    }

    @Override
    public void reportInstallInfo(InstallInfo info) {
        try {
            JSONObject infoJson = new JSONObject();
            infoJson.put("install_time", info.getInstallTimeMillis());
            infoJson.put("sign", info.getSign());
            infoJson.put("lc", info.getLc());
            infoJson.put("referrer", info.getReferrer());
            infoJson.put("deep_link", info.getDeepLink());
            infoJson.put("deep_link_time", info.getDeepLinkFetchedTime());
            infoJson.put("deep_link_retry", info.getDeepLinkRetry());
            infoJson.put("aid", info.getAndroidId());
            infoJson.put("gaid", info.getGoogleAdvertisingId());
            JSONObject json = new JSONObject();
            // The info object is stored as a string, so the payload carries one escaped JSON
            // string under "ipl_install_info", not a nested object.
            json.put("ipl_install_info", infoJson.toString());
            postJson(json);
        } catch (JSONException e) {
            if (Flag.DEBUG_LOG) {
                Log.e("IPLLibDefaultSender", e.toString(), e);
            }
        }
    }

    @Override
    public void reportInstallReferrer(InstallReferrer referrer) {
        postEvent("ipl_install_referrer", referrer.getReferrer());
    }

    @Override
    public void reportJson(JSONObject js) {
        postJson(js);
    }

    @Override
    public void reportOrganicStatus() {
        if (Flag.DEBUG_LOG) {
            // isOrganicUser is read only for this log line. The confirmed answer comes back
            // through organicCallback as an "ipl_org" event.
            Log.d("IPLLibDefaultSender", "Start confirming organic status..." + "now: " + IPLLib.isOrganicUser());
        }
        IPLLib.confirmIsOrganicUser(organicCallback);
    }

    @Override
    public void reportEvent(String name, String event) {
        postEvent(name, event);
    }

    @Override
    public void reportSign(String sign) {
        postEvent("ipl_sign", sign);
    }

    @Override
    public void reportStage(String productId) {
    }

    @Override
    public void reportStart() {
        if (Flag.DEBUG_LOG) {
            Log.i("IPLLibDefaultSender", "report start");
        }
        postEvent("ipl_start", "start");
    }
}
