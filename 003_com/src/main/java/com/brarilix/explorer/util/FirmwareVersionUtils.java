/*
 * Classifies device firmware version strings by family and strips a trailing timestamp from them.
 * Each check returns false for null or blank input, and the stripping returns an empty string.
 * Prefix checks compare in lower case; regex checks are case-sensitive unless the pattern says
 * otherwise.
 */
package com.brarilix.explorer.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirmwareVersionUtils {

    //hac softver format: hios 08.0.00 GiGaBit 2020-12-14 15:45
    public static final String HAC_FIRM_VER_TIMED_PATTERN = "(.*?)(?:\\s+|-)\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}";

    private FirmwareVersionUtils(){}

    /**
     * Input without a timestamp is kept unchanged only if it matches one of these. The second
     * pattern is case-insensitive and allows an optional hyphen and spaces after HIEOS.
     */
    static final String[] HAC_FIRM_VER_NO_TIME_ACCEPTED_PATTERNS = {"^HiSecOS-\\d{2}\\.\\d{1}\\.\\d{2}.*",
            "^(?i)HIEOS-?\\s*+\\d{2}\\.\\d{1}\\.\\d{2}.*"};

    public static final String HIOS_FIRM_VER_PREFIX = "hios-";
    public static final String HISECOS_FIRM_VER_PREFIX = "hisecos-";
    public static final String HIEOS_FIRM_VER_PREFIX = "hieos";

    public static final String CLASSIC_FIRM_VERS_PATTERN = "^L\\d[BEPU].*";

    public static final String PROSOFT_FIRM_VERS_PATTERN = "(?:\\d{2}.){5}\\d{2}$";

    public static final String UNKNOWN_SOFTWARE_VERSION = "";


    public static String getFirmwareVersionWithoutTime(String softVerFromDevice) {
        if (softVerFromDevice == null || softVerFromDevice.isBlank()) {
            //empty value as default
            return "";
        }

        // matches() needs the whole string to fit, and the lazy group ends at the space or hyphen
        // just before the date. So a version followed by a space, a yyyy-MM-dd date and an HH:mm
        // time yields the text before that space.
        Pattern patternForVersionWithTime = Pattern.compile(HAC_FIRM_VER_TIMED_PATTERN);
        Matcher matcherForVersionWithTime = patternForVersionWithTime.matcher(softVerFromDevice);

        if (matcherForVersionWithTime.matches()) {
            return matcherForVersionWithTime.group(1);
        } else {
            // return what you got if it matches an accepted pattern, otherwise empty string
            for (String hacFirmVerNoTimeAcceptedPatternStr : HAC_FIRM_VER_NO_TIME_ACCEPTED_PATTERNS) {
                Pattern acceptedPattern = Pattern.compile(hacFirmVerNoTimeAcceptedPatternStr);
                Matcher acceptedMather = acceptedPattern.matcher(softVerFromDevice);
                if (acceptedMather.matches()) {
                    return softVerFromDevice;
                }
            }
        }

        // Input that is neither timed nor accepted also maps to the empty string, so callers
        // cannot tell it apart from blank input.
        return UNKNOWN_SOFTWARE_VERSION;
    }

    public static boolean isHiOS(String softVerFromDevice) {
        if (softVerFromDevice == null || softVerFromDevice.isBlank()) {
            return false;
        }

        // The hyphen is required: HiOS-10 passes, but hios 08.0.00 with a space does not.
        return softVerFromDevice.toLowerCase().startsWith(HIOS_FIRM_VER_PREFIX);
    }

    public static boolean isHiSecOS(String softVerFromDevice) {
        if (softVerFromDevice == null || softVerFromDevice.isBlank()) {
            return false;
        }

        return softVerFromDevice.toLowerCase().startsWith(HISECOS_FIRM_VER_PREFIX);
    }

    public static boolean isHiEOS(String softVerFromDevice) {
        if (softVerFromDevice == null || softVerFromDevice.isBlank()) {
            return false;
        }

        // Unlike the other two prefixes, this one has no hyphen, so HiEOS 01 and hieos-01 both
        // pass.
        return softVerFromDevice.toLowerCase().startsWith(HIEOS_FIRM_VER_PREFIX);
    }

    public static boolean isClassic(String softVerFromDevice) {
        if (softVerFromDevice == null || softVerFromDevice.isBlank()) {
            return false;
        }

        Pattern p = Pattern.compile(CLASSIC_FIRM_VERS_PATTERN);
        Matcher m = p.matcher(softVerFromDevice);
        return m.matches();
    }

    public static boolean isProsoft(String softVerFromDevice) {
        if (softVerFromDevice == null || softVerFromDevice.isBlank()) {
            return false;
        }


        // The unescaped dot accepts any single separator, so 01.02.03.04.05.06 and
        // 01:02:03:04:05:06 both match. The whole string must be exactly 17 characters.
        Pattern p = Pattern.compile(PROSOFT_FIRM_VERS_PATTERN);
        Matcher m = p.matcher(softVerFromDevice);
        return m.matches();
    }

}
