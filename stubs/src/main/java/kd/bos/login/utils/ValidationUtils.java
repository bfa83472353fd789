/* Stand-in of the host platform's ValidationUtils, not the real one. */
package kd.bos.login.utils;

public class ValidationUtils {

    /** a mainland mobile number: 11 digits starting 1[3-9] */
    public static boolean isPhone(String text) {
        return text != null && text.matches("1[3-9]\\d{9}");
    }
}
