package com.welrivex.comm.util;

import java.security.SecureRandom;

/**
 * to generate request ID class
 *
 */
public class GenerateRequestId {

    private static final LogUtil logger = LogUtil.getLog(GenerateRequestId.class);

    /**
     * Eight hex digits cover every value of a 32-bit int.
     */
    private static final int HEX_LENGTH = 8;

    private static final int BASE_NUMBER = 16;

    // build a pseudo-random number generator for secure
    private static SecureRandom random = new SecureRandom();

    /**
     * to get one request ID
     * @return request ID number
     */
    public synchronized static Long getRequestId() {

        // 1 obtain random number and current time value
        // 1.1 obtain random number
        int iRandomOne = random.nextInt();
        // 1.2 obtain current time as int, made non-negative
        int iCurrentTime = (int)System.currentTimeMillis();
        // Math.abs leaves Integer.MIN_VALUE unchanged; its hex form still has exactly 8 digits, so
        // the layout below holds.
        iCurrentTime = Math.abs(iCurrentTime);

        // set requestID default value as random number plus current time
        long requestID = iCurrentTime + iRandomOne;

        try {
            // 2 new a random string
            // 2.1 obtain 2 nums of random number
            int iRandomTwo = random.nextInt();
            int iRandomThree = random.nextInt();
            // 2.2 calculate nums of random number
            int randomCount = iRandomOne - iRandomTwo + iRandomThree;
            // make non-negative
            randomCount = Math.abs(randomCount);
            // 2.3 transform random number into hex string
            String randomHead = Integer.toHexString(randomCount);
            // 2.4 if hex string is shorter than 8 digits, fill zero before num
            randomHead = addZero(randomHead);

            // 3 transform current time int value and execute same steps with random number
            String strCurrentTime = Integer.toHexString(iCurrentTime);
            strCurrentTime = addZero(strCurrentTime);

            // 4 splice random and time strings to one long request id
            requestID = Long.parseLong(randomHead + strCurrentTime, BASE_NUMBER);
        } catch (NumberFormatException e) {
            // if has exception, return requestId with random and time value plusing splice
            logger.error("[webdcm] exception: " + e.toString());
        }
        // The fallback sum stays within int range, so abs of this long is never negative.
        return Math.abs(requestID);
    }

    /**
     * if hex string is shorter than 8 digits, fill zero before num
     *
     * @param str
     *            random transformed num str
     * @return str after fill zeros
     */
    private static String addZero(String str) {
        StringBuilder sb = new StringBuilder();
        // Inputs of 8 or more characters are returned unchanged. Integer.toHexString never exceeds
        // 8, so the result is always exactly 8 characters.
        for (int i = 0; i < (HEX_LENGTH - str.length()); i++) {
            sb.append("0");
        }
        sb.append(str);
        return sb.toString();
    }
}
