/*
 * Sends one signed request to the upgrade gateway and returns the verified business payload. The
 * caller's RequestBuilder supplies the service name, the secure mode and the req_data JSON. The
 * common parameters and req_data are turned into a sign string, signed with the app private key,
 * and posted. The reply must carry status ok, a non-empty rsp_data, and a sign that checks as RSA
 * against the app public key over status, secure_mode and rsp_data; only then is rsp_data parsed
 * and returned. Every failure is logged with an ErrorCodes value and yields null instead of an
 * exception.
 */
package com.brivovia.upgrade.control;

import android.content.Context;
import android.text.TextUtils;

import com.brivovia.apmsdk.common.security.RSASignature;
import com.brivovia.apmsdk.common.webtools.HttpSecurityUtil;
import com.brivovia.apmsdk.common.webtools.ParameterUtil;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.net.netSend;
import com.brivovia.payment.lib.protocol.IShareVarsOperater;
import com.brivovia.upgrade.ErrorCodes;
import com.brivovia.upgrade.util.UpgradeLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayClient {
    private static final String TAG = "GatewayService";

    /**
     * Secure-mode names a RequestBuilder can return from getSecureMode; UpgradeController picks
     * RSA_BIZ or RSA.
     */
    public static final String ALGO_MD5 = "MD5";
    public static final String ALGO_RSA = "RSA";
    public static final String ALGO_RSA_BIZ = "RSA_BIZ";


    /**
     * Takes the gateway URL from the upgrade.gateway.url system property and falls back to the
     * built-in default when it is unset.
     */
    public static JSONObject request(Context context, String gameId, RequestBuilder builder) {
        return request(context, gameId, System.getProperty("upgrade.gateway.url", "https://api.example/sdk/api.htm"), builder);
    }

    /**
     * Returns the parsed rsp_data object, or null on an empty reply, a non-ok status, an empty
     * body, a failed signature check or any exception; callers treat null as a failed check.
     */
    public static JSONObject request(Context context, String gameId, String gatewayUrl, RequestBuilder builder) {
        try {
            Map<String, String> params = new HashMap<String, String>();
            // 填充公共参数
            params.put("service", builder.getService());
            // 固定值：版本号
            params.put("version", "1.0");
            // app标识
            params.put("app_id", IShareVarsOperater.getAPP_ID());
            // 安全模式
            params.put("secure_mode", builder.getSecureMode());
            // 填充业务自定义数据
            JSONObject reqData = new JSONObject();
            // fillData may throw JSONException, which the catch below logs as ERR_JSON.
            builder.fillData(reqData);
            params.put("req_data", reqData.toString());

            // 签名
            String signData = HttpSecurityUtil.getSignData(params, null, true);
            Logs.d(TAG, "签名原始串:" + signData);
            // The sign is computed before it is put into params, so it covers service, version,
            // app_id, secure_mode and req_data but not itself.
            String sign = RSASignature.sign(signData, IShareVarsOperater.getPRIVATE_KEY());
            Logs.d(TAG, "签名结果:" + sign);

            params.put("sign", sign);
            // 发送请求
            netSend ns = new netSend();
            // A null or zero-length body skips to the empty-response warning and then to the final
            // return null.
            byte[] resp = ns.post(gatewayUrl, params);
            if (resp != null && resp.length > 0) {
                String response = new String(resp, "UTF-8");
                JSONObject jo = new JSONObject(response);
                // getString throws JSONException when a field is missing, so a reply without
                // status, secure_mode, rsp_data or sign ends in the ERR_JSON branch.
                String status = jo.getString("status");

                // Status is compared case-insensitively. On a non-ok status, error_code and
                // error_msg are also read with getString, so a reply missing either one is logged
                // as ERR_JSON, not ERR_SERVER_STATUS.
                if (status != null && status.equalsIgnoreCase("ok")) {
                    // 解析并验证应答串
                    String secureModeString = jo.getString("secure_mode");
                    String rspData = jo.getString("rsp_data");
                    boolean verified = false;
                    if (TextUtils.isEmpty(rspData)) {
                        UpgradeLogger.error(TAG, ErrorCodes.ERR_EMPTY_BODY, "响应体body为空!");
                        return null;
                    }
                    // The verify string is built from exactly these three reply fields, and the
                    // reply's sign is checked against it.
                    Map<String, String> vm = new HashMap<String, String>();
                    vm.put("status", status);
                    vm.put("secure_mode", secureModeString);
                    vm.put("rsp_data", rspData);
                    String verifyData = ParameterUtil.getSignData(vm);
                    String s = jo.getString("sign");
                    // Only RSA mode is verified. Any other mode is logged as ERR_SECURE_MODE and
                    // leaves verified false, so the next check also rejects the reply.
                    if (HttpSecurityUtil.SECURE_MODE_RSA.equalsIgnoreCase(secureModeString)) {
                        verified = RSASignature.verify(verifyData, s,
                                IShareVarsOperater.getPUBLIC_KEY());
                    } else {
                        UpgradeLogger.error(TAG, ErrorCodes.ERR_SECURE_MODE, "安全模式错误！");
                    }
                    if (!verified) {
                        //校验失败
                        UpgradeLogger.error(TAG,ErrorCodes.ERR_VERIFY_RESPONSE,"校验响应值错误!");
                        return null;
                    }
                    UpgradeLogger.info(TAG, "request succeed!");
                    // rsp_data arrives as a JSON string inside the envelope, so it is parsed a
                    // second time here.
                    return new JSONObject(rspData);
                } else {
                    //服务器响应status != ok
                    UpgradeLogger.error(TAG,ErrorCodes.ERR_SERVER_STATUS,
                            "(errorCode:"+ jo.getString("error_code")+")服务器响应 status != ok. msg:"+jo.getString("error_msg"));
                    return null;
                }
            } else {
                //升级接口从服务器获取到的数据为空
                UpgradeLogger.warn(TAG, ErrorCodes.ERR_EMPTY_RESPONSE, "升级接口从服务器获取到的数据为空！");
            }
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is a subclass of IOException, so it must be caught
            // first to keep its own code; NullPointerException and everything else map to
            // ERR_OTHER.
            e.printStackTrace();
            UpgradeLogger.error(TAG,ErrorCodes.ERR_UNSUPPORTED_ENCODING,"不支持的编码!"+e);
        } catch (IOException e) {
            e.printStackTrace();
            UpgradeLogger.error(TAG,ErrorCodes.ERR_NETWORK_IO,"网络IO异常!"+e);
        } catch (JSONException e) {
            e.printStackTrace();
            UpgradeLogger.error(TAG,ErrorCodes.ERR_JSON,"Json异常!"+e);
        } catch (NullPointerException e) {
            e.printStackTrace();
            UpgradeLogger.error(TAG, ErrorCodes.ERR_OTHER, "NullPointerException!"+e);
        } catch (Exception e) {
            e.printStackTrace();
            UpgradeLogger.error(TAG, ErrorCodes.ERR_OTHER, "Other Exception!"+e);
        }

        return null;
    }

    /**
     * Supplies the per-service parts of a request: fillData writes into an empty object that
     * becomes req_data, and getSecureMode only sets the secure_mode field that is sent.
     */
    public interface RequestBuilder {
        String getService();

        void fillData(JSONObject jsonObject) throws JSONException;

        String getSecureMode();
    }
}
