package com.welrivex.comm.util;

import com.welrivex.common.model.HostInfo;
import com.welrivex.extern.frm.WebappManager;
import com.welrivex.extern.frm.model.BasicRequest;
import com.welrivex.extern.frm.model.BasicResponse;

import java.text.Normalizer;
import java.text.Normalizer.Form;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * to check host information,
 *
 * reg to hwm when start
 */
@Service
public class HostInfoCheck {

    /**
     * the order to query servers
     */
    public static final String CMD_QUERY_SERVER = "queryserver";

    /**
     * to compose hwm register json identifier
     */
    public static final String SRV_IDENTIFIER = "srv_identifiers";

    /**
     * to compose hwm register json ip
     */
    public static final String SRV_IP = "IP";

    private static final LogUtil logger = LogUtil.getLog(HostInfoCheck.class);

    /**
     * Static so the static regHwmRegUrl can use it. regHwmRegUrl depends on a bean having been
     * injected first.
     */
    private static RestTemplate restTemplate = null;

    private static final int SUCCESS_NO = 0;

    /**
     * @param t
     *            the restTemplate to set
     */
    @Autowired
    public void setRestTemplate(RestTemplate t) {
        // Only the first injected template is kept; later injections are ignored.
        if (null == restTemplate) {
            restTemplate = t;
        }
    }

    /**
     * @return the restTemplate
     */
    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    /**
     * Check whether IPv4 is legal.
     * @param ip
     *            IPv4 address
     * @return true if legal; else false
     */
    public static boolean checkIPV4(String ip) {
        boolean isRight = true;
        // 255 is the max value of an ipv4 segment
        int maxNum = 255;
        if (ip == null) {
            isRight = false;
            return isRight;
        }
        // if ipv4 is ok, split by '.' and check every split num
        String reg = "\\d{1,3}+\\.\\d{1,3}+\\.\\d{1,3}+\\.\\d{1,3}";
        // Java's \d matches only ASCII digits. NFKC first maps forms such as fullwidth digits to
        // ASCII, so those are accepted too.
        ip = Normalizer.normalize(ip, Form.NFKC);
        if (ip.matches(reg)) {
            String[] ips = ip.split("\\.");
            for (int i = 0; i < ips.length; i++) {
                // Cannot throw here, since each part is 1-3 ASCII digits.
                int num = Integer.parseInt(ips[i]);
                if (num > maxNum) {
                    isRight = false;
                    return isRight;
                }
            }
        } else {
            isRight = false;
        }
        return isRight;
    }

    /**
     * Check whether IPv6 is legal.
     * @param ipv6
     *            IPv6 address
     * @return true if legal; else false
     */
    public static boolean checkIPV6(String ipv6) {
        if (ipv6 == null) {
            return false;
        }
        ipv6 = Normalizer.normalize(ipv6, Form.NFKC);
        // Only the full eight-group form is accepted. Compressed "::" forms and embedded IPv4
        // tails are rejected.
        String reg = "^([0-9A-Fa-f]{1,4}:){7}[0-9A-Fa-f]{1,4}$";
        return ipv6.matches(reg);
    }

    /**
     * Check whether Port is legal.
     * @param port
     *            Port
     * @return true if legal; else false
     */
    public static boolean checkPort(String port) {
        boolean isRight = false;
        // 65535 is system max port num
        int maxPort = 65535;
        if (port == null) {
            return false;
        }
        port = Normalizer.normalize(port, Form.NFKC);
        // Up to five digits, so "00080" and port 0 both pass the range check below.
        isRight = port.matches("[0-9]{1,5}");
        if (isRight) {
            int intPort = Integer.parseInt(port);
            if (intPort >= 0 && intPort <= maxPort) {
                isRight = true;
            } else {
                isRight = false;
            }
        }
        return isRight;
    }

    /**
     * Check whether Number is legal.
     * @param strNumber
     *            strNumber
     * @return true if legal; else false
     */
    public static boolean isNumber(String strNumber) {
        if (strNumber == null) {
            return false;
        }
        boolean isNumber = false;
        strNumber = Normalizer.normalize(strNumber, Form.NFKC);
        // Ten digits always fit in a Long, so "9999999999" parses safely and is then rejected by
        // the int bound. "2147483648" is rejected the same way.
        isNumber = strNumber.matches("[0-9]{1,10}");
        if (isNumber) {
            long num = Long.parseLong(strNumber);
            if (num >= 0 && num <= Integer.MAX_VALUE) {
                isNumber = true;
            } else {
                isNumber = false;
            }
        }
        return isNumber;
    }

    /**
     * check host information of http cmd
     * @param host
     *            host info returned by http
     * @return true or false
     */
    public static boolean checkHostInfo(HostInfo host) {
        if (null == host) {
            return false;
        }
        return checkHostInfo(host.getType(), host.getIpv4(), host.getIpv6(), host.getPort(), host.getName());
    }

    /**
     * check host information of five parameters
     * @param type
     * @param ipv4
     * @param ipv6
     * @param port
     * @param name
     * @return true or false
     */
    public static boolean checkHostInfo(String type, String ipv4, String ipv6, String port, String name) {
        if (type == null) {
            logger.error(DcmMsgUtil.MODELTYPE + "type of host info is null");
            return false;
        }
        type = Normalizer.normalize(type, Form.NFKC);
        // Trimmed before comparing, so " 0 " is accepted as IPv4.
        if (!type.trim().equals(DcmMsgUtil.IPV4) && !type.trim().equals(DcmMsgUtil.IPV6)) {
            logger.error(DcmMsgUtil.MODELTYPE + "type of host info is not correct");
            return false;
        }

        // Only the address that matches the type is validated. The other one may be null or
        // anything else.
        if (type.trim().equals(DcmMsgUtil.IPV4) && !checkIPV4(ipv4)) {
            logger.error(DcmMsgUtil.MODELTYPE + "ipv4 of host info is not correct");
            return false;
        }
        ipv4 = ipv4 == null ? null : Normalizer.normalize(ipv4, Form.NFKC);

        if (type.trim().equals(DcmMsgUtil.IPV6) && !checkIPV6(ipv6)) {
            logger.error(DcmMsgUtil.MODELTYPE + "ipv6 of host info is not correct");
            return false;
        }
        ipv6 = ipv6 == null ? null : Normalizer.normalize(ipv6, Form.NFKC);

        port = port == null ? null : Normalizer.normalize(port, Form.NFKC);

        // checkPort normalizes again and returns false for null, so a missing port fails here.
        if (!checkPort(port)) {
            logger.error(DcmMsgUtil.MODELTYPE + "port of host info is not correct");
            return false;
        }

        // Name is only checked for null; an empty name passes.
        if (name == null) {
            logger.error(DcmMsgUtil.MODELTYPE + "name of host info is null");
            return false;
        }
        name = Normalizer.normalize(name, Form.NFKC);

        return true;
    }

    /**
     * regist the hwm callback url
     *
     * @return succsess or not
     */
    public static boolean regHwmRegUrl() {

        String addHostUrl = getHwmAddHostUrl();
        logger.info(DcmMsgUtil.MODELTYPE + "addHostValidUrl is: " + addHostUrl);

        String rmvHostUrl = getHwmRmvHostUrl();
        logger.info(DcmMsgUtil.MODELTYPE + "rmvHostValidUrl is: " + rmvHostUrl);

        String regUrl = getHwmRegUrl();
        logger.info(DcmMsgUtil.MODELTYPE + "hwmRegUrl is: " + regUrl);

        BasicRequest request = new BasicRequest();
        request.put("cmd", "regserverntf");
        // The current webapp name is appended to "websvrdcm" to form the registered module name.
        request.put("module_name", "websvrdcm" + WebappManager.getInstance().getCurrentWebapp());
        request.put("afteraddserver", addHostUrl);
        request.put("afterrmvserver", rmvHostUrl);

        try {
            BasicResponse bResponse = restTemplate.postForObject(regUrl, request, BasicResponse.class);
            // Any result other than 0 counts as a failed registration.
            if (SUCCESS_NO != bResponse.getResult()) {
                logger.error(DcmMsgUtil.MODELTYPE + "regHwmRegUrl failed, url is: " + regUrl);
                return false;
            }
        } catch (RestClientException e) {
            logger.error(DcmMsgUtil.MODELTYPE + "regHwmRegUrl error, url is: " + regUrl + e.toString());
            return false;
        }

        logger.info(DcmMsgUtil.MODELTYPE + "regHwmRegUrl success, url is: " + regUrl);
        return true;
    }

    /**
     * get hwm regist url
     * @return hwm url
     */
    private static String getHwmRegUrl() {

        String url = WebappManager.getInstance().getUrl("hardware", "/hardware/serverntf/ntf/regiset");
        return url;
    }

    /**
     * get hwm callback url after add host
     * @return callback url
     */
    private static String getHwmAddHostUrl() {
        String url = WebappManager.getInstance().getUrlCurentWebapp("/comm/host/synServer");
        return url;
    }

    /**
     * get hwm callback url after remove host
     * @return callback url
     */
    private static String getHwmRmvHostUrl() {
        // Both callbacks point at the same path, so one endpoint receives both add and remove
        // notifications.
        String url = WebappManager.getInstance().getUrlCurentWebapp("/comm/host/synServer");
        return url;
    }
}
