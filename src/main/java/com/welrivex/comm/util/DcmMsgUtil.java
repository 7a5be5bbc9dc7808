package com.welrivex.comm.util;

import com.welrivex.extern.comm.MsgHeader;

/**
 *
 * DCM components, and response requests.
 */
public class DcmMsgUtil {
    /**
     * component type.
     */
    public static final String MODELTYPE = "[websvrdcm]";

    /**
     * dispenser thread pool configuration about core pool.
     */
    public static final int CORE_POOL_SIZE = 5;

    /**
     * dispenser thread pool configuration about maximum pool.
     */
    public static final int MAX_POOLSIZE = 50;

    /**
     * dispenser thread pool configuration about keep alive time.
     */
    public static final int KEEP_ALIVE_TIME = 60;

    /**
     * dispenser thread pool configuration about maximum queue num.
     */
    public static final int MAX_QUEUE_SIZE = 25000;

    /**
     * ok result.
     */
    public static final int OK = 0;

    /**
     * error result.
     */
    public static final int ERROR = 1;

    /**
     * start new thrds period.
     */
    public static final int CHECK_PERIOD = 5;

    /**
     * check whether new host period.
     */
    public static final int CHECK_HOST_PERIOD = 270;

    /**
     * registered to hwm period.
     */
    public static final int REG_HWM_PERIOD = 5;

    /**
     * 0 => ipv4.
     */
    public static final String IPV4 = "0";

    /**
     * 1 => ipv6.
     */
    public static final String IPV6 = "1";

    /**
     * the modulse not exist in database.
     */
    public static final int NOT_EXIST = 0;

    /**
     * maximum data message content.
     */
    public static final int MSG_UP_LIMIT_LENGTH = 1024;

    private static final LogUtil logger = LogUtil.getLog(DcmMsgUtil.class.getName());

    private static final String HTTP_STR = "https://";

    // Maximum message length to process
    private static int maxMsgLength = 128 * 1024;

    /**
     * Created lazily; getInstance is synchronized so concurrent first calls still share one
     * instance.
     */
    private static DcmMsgUtil instance = null;

    /**
     * This class never reassigns it, so every URL built here targets this path.
     */
    private String serverName = "httpd/south/receive/service.do";

    private DcmMsgUtil() {

    }

    public static synchronized DcmMsgUtil getInstance() {
        if (instance == null) {
            instance = new DcmMsgUtil();
        }

        return instance;
    }

    /**
     * encapsulation method of system sending URL.
     * @param header
     * @return encapsulation URL
     */
    public String encapsulationURL(MsgHeader header, String ip, int port) {
        StringBuilder builder = new StringBuilder();

        /* convert to https port */
        port = converToHttpsPort(port);

        if (header != null) {
            builder.append(HTTP_STR);
            builder.append(ip);
            builder.append(':');
            builder.append(port);
            builder.append('/');
            builder.append(serverName);
            builder.append("?appid=");
            builder.append(header.getAppid());
            builder.append("&moduleid=");
            builder.append(header.getModuleId());
            builder.append("&requestid=");
            builder.append(header.getRequestId());
            builder.append("&pid=");
            builder.append(header.getPid());

            // The level is checked first so the URL string is not rebuilt for a disabled level.
            if (logger.isInfoEnabled()) {
                logger.info(MODELTYPE + "CommMgr.requestURL method return url is " + builder.toString());
            }
        }

        return builder.toString();
    }

    /**
     * check length of msg,
     *
     * @param msg
     * @return int 0 ok 1 error.
     */
    public static int checkMsg(String msg) {
        // A null message counts as OK.
        if (msg != null) {
            // Counts bytes in the platform default charset, not characters, so multibyte text hits
            // the 131072-byte (128 * 1024) limit sooner.
            int length = msg.getBytes().length;

            if (length > maxMsgLength) {
                logger.error(MODELTYPE + "msg length is too long!" + length + ",maxMsgLength:" + maxMsgLength);
                return ERROR;
            }
        }

        return OK;
    }

    public static int getMaxMsgLength() {
        return maxMsgLength;
    }

    /**
     * Static, unsynchronized and unvalidated: the new limit applies to every caller at once.
     */
    public static void setMaxMsgLength(int iMaxMsgLength) {
        maxMsgLength = iMaxMsgLength;
    }

    /**
     *
     * @param iPort
     * @return port
     */
    public static int converToHttpsPort(int iPort) {
        // Only 8080 and 9090 are remapped. Every other port, including 8443 and 9443, passes
        // through unchanged.
        if (8080 == iPort) {
            return 8443;
        } else if (9090 == iPort) {
            return 9443;
        } else {
            return iPort;
        }
    }

}
