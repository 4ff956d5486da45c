package com.telrenor.gisagri.utils;

/**
 * Result codes, each carrying a number that getType maps back to a constant.
 */
public enum ResultCode {
    // Success
    SUCCESS(1),

    // Invalid token
    TOKEN_INVALID(2),

    // Token expired
    TOKEN_EXPIRED(3),

    // Token is required
    TOKEN_REQUIRED(4),

    // Incorrect username or password
    INVALID_CREDENTIALS(5),

    // Error processing call
    UNKNOW_ERROR(99),

    // Code not mapped to any known result
    NOT_MAPPED(-1);


    public int code;


    ResultCode(int aValue)
    {
        code = aValue;
    }


    /**
     * Unlisted numbers map to NOT_MAPPED, e.g. getType(6). getType(-1) also lands there through
     * the default case. A new constant needs its own case here to be returned.
     */
    public static ResultCode getType(int i) {
        ResultCode ret;
        switch(i) {
            case 1:
                ret =  SUCCESS;
                break;
            case 2:
                ret = TOKEN_INVALID;
                break;
            case 3:
                ret = TOKEN_EXPIRED;
                break;
            case 4:
                ret = TOKEN_REQUIRED;
                break;
            case 5:
                ret = INVALID_CREDENTIALS;
                break;
            case 99:
                ret = UNKNOW_ERROR;
                break;
            default:
                ret = NOT_MAPPED;
                break;
        }

        return ret;
    }
}
