/*
 * Collects the integer result codes used across the service layer as compile-time constants, in
 * families that sit in distinct numeric ranges. These are small negative system-style codes,
 * general codes from -1 down to -9 plus -32768, purchase JSON codes counted down from -100,
 * positive package codes from 0x0100000 to 0x0600000, and large positive purchase codes near the
 * top of the int range. Zero means success in every family. Because some values repeat within and
 * across families, a code has a single meaning only once the caller knows which family produced
 * it.
 */
package com.norratro.service;

import com.norratro.utils.noSdkProguardInterface;

/**
 * Holds only static final ints, so each use is inlined into the calling class when it is compiled;
 * changing a value here needs every dependent class rebuilt before the new value takes effect.
 */
public class MyErrorCode implements noSdkProguardInterface{

	/**
	 * Success is 0 here and also in GGEE_SUCCESS and RPK_PACKAGE_SUCCESS, so a test for zero means
	 * success whichever family the code came from.
	 */
	public static final int E_SUCCESS       =  0;
    /**
     * -1 also equals GGEE_ERROR_SYSTEM and RPK_PACKAGE_ERROR_UNKWON, so a bare -1 cannot be read
     * without knowing which family returned it.
     */
    public static final int E_ACCES         = -1;  //      /* Permission denied */
    /**
     * -8 is also the value of GGEE_ERROR_NO_DEFINED.
     */
    public static final int E_BUSY          = -8;  //      /* Device or resource busy */
    public static final int E_CONNRESET     = -10; //      /* Connection reset by peer */
    public static final int E_EPERM         = -33; //      /* No such process(Operation not permitted) */
    public static final int E_INVAL         = -17; //      /* Invalid argument */
    public static final int E_IO            = -18; //      /* I/O error */
    public static final int E_HOSTUNREACH   = -15; //      /* No route to host */
    public static final int E_NO_DATA       = -29; //      /* No data available */
    /**
     * Holds the same -18 as E_IO, so comparing against either constant matches both, and Java
     * rejects the two as case labels in one switch because duplicate labels do not compile.
     */
    public static final int E_HTTP_IO       = -18;  //      /* I/O error */
    public static final int E_HTTP_FILEIO   = -24;  //      /* File open error */
    public static final int E_NOMEM         = -25; //      /* Not enough space */
    public static final int E_NOSYS         = -27; //      /* Function not implemented */
    public static final int E_NOTCONN       = -28; //      /* Socket is not connected */

    public static final int E_NOTSUPPORT    = -31; //      /* Operation not supported */
    public static final int E_PERMISSION    = -37; //      /* Operation not permitted */
    /**
     * Shares -37 with E_PERMISSION, so a returned -37 passes an equality check against either
     * name.
     */
    public static final int E_TRY_AGAIN     = -37; //      /* Please Try Again */

    /**
     * General codes step by one from -1 to -9; -1 and -8 overlap the E_ values above, so the
     * source of a code decides its meaning.
     */
    public static final int GGEE_ERROR_SYSTEM               = -1;   // system error
    public static final int GGEE_ERROR_NOT_SUPPORT          = -2;   // not support
    public static final int GGEE_ERROR_OUTOFMEMORY          = -3;   // out of memory
    public static final int GGEE_ERROR_FILE_IO              = -4;   // io error
    public static final int GGEE_ERROR_BAD_ARGUMENT         = -5;   // bad argument
    public static final int GGEE_ERROR_NETWORK              = -6;   // network error
    public static final int GGEE_ERROR_NO_MEMBERSHIP        = -7;   // Not Membership
    public static final int GGEE_ERROR_NO_DEFINED           = -8;   // no defined
    public static final int GGEE_ERROR_CANCEL               = -9;   // cancel
    /**
     * -32768 equals Short.MIN_VALUE and lies far outside the -1 to -9 run, so range checks over
     * the general codes must handle it on its own.
     */
    public static final int GGEE_ERROR_UNKWON		        = -32768;

    public static final int GGEE_SUCCESS                    = 0;

    public static final int RPK_PACKAGE_SUCCESS             = 0;
    /**
     * This is the only negative package code and every other package failure is positive, so a
     * test such as code < 0 catches only this one.
     */
    public static final int RPK_PACKAGE_ERROR_UNKWON        = -1;
    /**
     * Package failures are positive: one block at 0x0100000 to 0x01F0000 spaced by 0x10000, APK
     * codes at 0x0201000 to 0x0201700 spaced by 0x100, then install at 0x0400000 and uninstall at
     * 0x0600000. No two package codes share a value.
     */
    public static final int RPK_PACKAGE_ERROR_DOWNLOAD_UNKWON       = 0x0100000;
    public static final int RPK_PACKAGE_ERROR_RO_RESCODE            = 0x0110000;
    public static final int RPK_PACKAGE_ERROR_RO_CONTENTTYPE        = 0x0120000;
    public static final int RPK_PACKAGE_ERROR_RO_EXCEPTION          = 0x0130000;
    /**
     * Declaration order is not numeric order here (ANALYSIS is 0x0150000 and BODYNUM is
     * 0x0140000), so do not infer a value from its place in the list.
     */
    public static final int RPK_PACKAGE_ERROR_ROXML_ANALYSIS        = 0x0150000;
    public static final int RPK_PACKAGE_ERROR_ROXML_BODYNUM         = 0x0140000;
    public static final int RPK_PACKAGE_ERROR_ROXML_EXCEPTION       = 0x0160000;
    public static final int RPK_PACKAGE_ERROR_NETWORK_RESCODE       = 0x0170000;
    public static final int RPK_PACKAGE_ERROR_NETWORK_SIZECHECK     = 0x0190000;
    public static final int RPK_PACKAGE_ERROR_NETWORK_RANGE         = 0x0180000;
    public static final int RPK_PACKAGE_ERROR_CONNECT_EXCEPTION     = 0x01C0000;
    public static final int RPK_PACKAGE_ERROR_SERVICE_DEAD          = 0x01D0000;
    public static final int RPK_PACKAGE_ERROR_SIGNATURE             = 0x01E0000;
    public static final int RPK_PACKAGE_ERROR_RO_REQUEST_SIZE       = 0x01F0000;
    public static final int RPK_PACKAGE_ERROR_FILE_ACCESS           = 0x01A0000;
    public static final int RPK_PACKAGE_ERROR_FILE_DISKFULL         = 0x01B0000;
    public static final int RPK_PACKAGE_ERROR_INSTALL               = 0x0400000;
    public static final int RPK_PACKAGE_ERROR_UNINSTALL             = 0x0600000;
    public static final int RPK_PACKAGE_ERROR_APK_VERSION_UP        = 0x0201600;
    public static final int RPK_PACKAGE_ERROR_APK_VERSION_IMPROPER  = 0x0201700;
    public static final int RPK_PACKAGE_ERROR_APK_EXPANSION_INIT     = 0x0201200;
    public static final int RPK_PACKAGE_ERROR_APK_EXPANSION_UNKWON   = 0x0201000;
    public static final int RPK_PACKAGE_ERROR_APK_EXPANSION_META     = 0x0201100;
    public static final int RPK_PACKAGE_ERROR_APK_EXPANSION_NO_REQUIRED = 0x0201300;
    public static final int RPK_PACKAGE_ERROR_APK_EXPANSION_DOWNLOAD = 0x0201400;
    public static final int RPK_PACKAGE_ERROR_APK_EXPANSION_FILE_NAME = 0x0201500;

    // json
    public static final int GGEE_ERROE_PURCHASE_BASE                    = -100;
    /**
     * Each purchase JSON code is the base minus its offset, and the offset is the suffix minus 63.
     * So P63 is -100, P70 is -100 - 7 = -107, and P102 is -100 - 39 = -139.
     */
    public static final int GGEE_ERROR_PURCHASE_JSON_P63                = GGEE_ERROE_PURCHASE_BASE;
    public static final int GGEE_ERROR_PURCHASE_JSON_P64                = GGEE_ERROE_PURCHASE_BASE - (1);
    public static final int GGEE_ERROR_PURCHASE_JSON_P65                = GGEE_ERROE_PURCHASE_BASE - (2);
    public static final int GGEE_ERROR_PURCHASE_JSON_P66                = GGEE_ERROE_PURCHASE_BASE - (3);
    public static final int GGEE_ERROR_PURCHASE_JSON_P67                = GGEE_ERROE_PURCHASE_BASE - (4);
    public static final int GGEE_ERROR_PURCHASE_JSON_P68                = GGEE_ERROE_PURCHASE_BASE - (5);
    public static final int GGEE_ERROR_PURCHASE_JSON_P69                = GGEE_ERROE_PURCHASE_BASE - (6);
    public static final int GGEE_ERROR_PURCHASE_JSON_P70                = GGEE_ERROE_PURCHASE_BASE - (7);
    public static final int GGEE_ERROR_PURCHASE_JSON_P71                = GGEE_ERROE_PURCHASE_BASE - (8);
    public static final int GGEE_ERROR_PURCHASE_JSON_P72                = GGEE_ERROE_PURCHASE_BASE - (9);
    public static final int GGEE_ERROR_PURCHASE_JSON_P73                = GGEE_ERROE_PURCHASE_BASE - (10);
    public static final int GGEE_ERROR_PURCHASE_JSON_P74                = GGEE_ERROE_PURCHASE_BASE - (11);
    public static final int GGEE_ERROR_PURCHASE_JSON_P75                = GGEE_ERROE_PURCHASE_BASE - (12);
    public static final int GGEE_ERROR_PURCHASE_JSON_P76                = GGEE_ERROE_PURCHASE_BASE - (13);
    public static final int GGEE_ERROR_PURCHASE_JSON_P77                = GGEE_ERROE_PURCHASE_BASE - (14);
    public static final int GGEE_ERROR_PURCHASE_JSON_P78                = GGEE_ERROE_PURCHASE_BASE - (15);
    public static final int GGEE_ERROR_PURCHASE_JSON_P79                = GGEE_ERROE_PURCHASE_BASE - (16);
    public static final int GGEE_ERROR_PURCHASE_JSON_P80                = GGEE_ERROE_PURCHASE_BASE - (17);
    public static final int GGEE_ERROR_PURCHASE_JSON_P81                = GGEE_ERROE_PURCHASE_BASE - (18);
    public static final int GGEE_ERROR_PURCHASE_JSON_P82                = GGEE_ERROE_PURCHASE_BASE - (19);
    public static final int GGEE_ERROR_PURCHASE_JSON_P83                = GGEE_ERROE_PURCHASE_BASE - (20);
    public static final int GGEE_ERROR_PURCHASE_JSON_P84                = GGEE_ERROE_PURCHASE_BASE - (21);
    public static final int GGEE_ERROR_PURCHASE_JSON_P85                = GGEE_ERROE_PURCHASE_BASE - (22);
    public static final int GGEE_ERROR_PURCHASE_JSON_P86                = GGEE_ERROE_PURCHASE_BASE - (23);
    public static final int GGEE_ERROR_PURCHASE_JSON_P87                = GGEE_ERROE_PURCHASE_BASE - (24);
    public static final int GGEE_ERROR_PURCHASE_JSON_P88                = GGEE_ERROE_PURCHASE_BASE - (25);
    public static final int GGEE_ERROR_PURCHASE_JSON_P89                = GGEE_ERROE_PURCHASE_BASE - (26);
    public static final int GGEE_ERROR_PURCHASE_JSON_P90                = GGEE_ERROE_PURCHASE_BASE - (27);
    public static final int GGEE_ERROR_PURCHASE_JSON_P91                = GGEE_ERROE_PURCHASE_BASE - (28);
    public static final int GGEE_ERROR_PURCHASE_JSON_P92                = GGEE_ERROE_PURCHASE_BASE - (29);
    public static final int GGEE_ERROR_PURCHASE_JSON_P93                = GGEE_ERROE_PURCHASE_BASE - (30);
    public static final int GGEE_ERROR_PURCHASE_JSON_P94                = GGEE_ERROE_PURCHASE_BASE - (31);
    public static final int GGEE_ERROR_PURCHASE_JSON_P95                = GGEE_ERROE_PURCHASE_BASE - (32);
    public static final int GGEE_ERROR_PURCHASE_JSON_P96                = GGEE_ERROE_PURCHASE_BASE - (33);
    public static final int GGEE_ERROR_PURCHASE_JSON_P97                = GGEE_ERROE_PURCHASE_BASE - (34);
    public static final int GGEE_ERROR_PURCHASE_JSON_P98                = GGEE_ERROE_PURCHASE_BASE - (35);
    public static final int GGEE_ERROR_PURCHASE_JSON_P99                = GGEE_ERROE_PURCHASE_BASE - (36);
    public static final int GGEE_ERROR_PURCHASE_JSON_P100               = GGEE_ERROE_PURCHASE_BASE - (37);
    public static final int GGEE_ERROR_PURCHASE_JSON_P101               = GGEE_ERROE_PURCHASE_BASE - (38);
    public static final int GGEE_ERROR_PURCHASE_JSON_P102               = GGEE_ERROE_PURCHASE_BASE - (39);
    /**
     * -199 lies outside the -100 to -139 run, so it can never equal one of the numbered JSON
     * codes.
     */
    public static final int GGEE_ERROR_PURCHASE_JSON_UNKNOWN            = -199;

    /**
     * Purchase codes are large positive values whose low 20 bits are all zero, well away from
     * every other family.
     */
    public static final int PURCHASE_MYCARD_ERROR                       = 0x7F900000;
    /**
     * Uses the same 0x7F900000 as PURCHASE_MYCARD_ERROR, so an equality test cannot tell these two
     * apart.
     */
    public static final int PURCHASE_AMAZON_IN_APP_PURCHASEV2_ERROR     = 0x7F900000;
    public static final int PURCHASE_AMAZON_IN_APP_PURCHASE_ERROR       = 0x7FA00000;
    public static final int PURCHASE_GOOGLE_IN_APP_BILLING_ERROR        = 0x7FC00000;
    public static final int PURCHASE_RPK_CALLING_ARG_ERROR              = 0x7FB00000;
    public static final int PURCHASE_GGEE_WEB_API_ERROR                 = 0x7FE00000;
    public static final int PURCHASE_SETTLEMENT_ERROR                   = 0x7FD00000;
    /**
     * 0x7FF00000 leaves only 0xFFFFF below Integer.MAX_VALUE (0x7FFFFFFF), so adding any larger
     * amount to it wraps to a negative int.
     */
    public static final int PURCHASE_INTERNAL_ERROR                     = 0x7FF00000;

}
