/*
 * Validates phone numbers, email addresses and passwords, returning one of the int codes below.
 * Each check returns the first failing code, or ERROR_NONE. checkPassword applies its rules in a
 * fixed order, so a password that breaks several rules reports only the earliest one.
 */
package com.qihoo360.accounts.common2;

import android.text.TextUtils;

/**
 * 密码强度验证.
 */
public final class PasswordChecker {
	// 常见密码
	private static final String[] commonPasswords = { "asdasd", "asdfgh", "asdfghjkl",
										"Iloveyou", "qwerty", "Password", "Passwd",
										"Woaini", "Wodemima", "Woaiwojia", "zxcvbn",
										"tamade", "nimade", "123abc", "0123456", "0123456789", 
										"100200", "102030", "121212", "111222", "115415",
										"123000", "123123", "123789", "12301230", "123321",
										"123456", "1234560", "123465", "1234567", "12345678",
										"123456789", "1234567890", "123123123",
										"1314520", "1314521", "147258369", "147852369",
										"159357", "168168", "201314", "211314",
										"321321", "456456", "4655321", "521521", "5201314", "520520",
										"741852", "741852963", "7758258", "7758521",
										"654321", "852963", "987654", "963852741",
										"000000", "111111", "11111111", "112233",
										"666666", "888888", "abcdef", "abcabc",
										"abc123", "a1b2c3", "aaa111", "123qwe",
										"qweasd", "admin", "password", "p@ssword",
										"passwd", "iloveyou", "1qaz2wsx",
										"qwertyuiop", "qq123456", "1q2w3e4r",
										"123456abc", "abc123456", "qazwsxedc",
										"1q2w3e4r5t" };

	/**
	 * The value 3 is used both for a format failure in checkPhoneNumber or checkEmail and for a
	 * too-short password, so a code is read together with the method that returned it.
	 */
	private final static int ERROR_NONE = 0;
	private final static int ERROR_NULL = 1;
	private final static int ERROR_EMPTY = 2;
	private final static int ERROR_INVALID_EMAIL = 3;

	private final static int ERROR_TOO_SHORT = 3;
	private final static int ERROR_TOO_LONG = 4;

	private final static int ERROR_CHINESE = 5;
	private final static int ERROR_SAME_CHAR = 6;
	private final static int ERROR_SEQUENCE = 7;
	private final static int ERROR_COMMON_PASSWORD = 8;

	/**
	 * 检查手机号码
	 */
	public final static int checkPhoneNumber(String phone) {
		if (phone == null) {
			return ERROR_NULL;
		}

		phone = phone.trim();
		if (TextUtils.isEmpty(phone)) {
			return ERROR_EMPTY;
		}

		if (!phone.matches("\\s*[0-9]{11}")) {
			return ERROR_INVALID_EMAIL;
		}
		return ERROR_NONE;
	}

    /**
     * 是否连续
     * @param str 字符串
     * @param asc 是否是升序,即START_CHAR + 1 = END_CHAR
     * @return 是否连续
     */
    private final static boolean isSequential(String str, boolean asc) {
        boolean sequential = true;
        char c1 = str.charAt(0);
        for (int i = 1; i < str.length(); i++) {
            char c2 = str.charAt(i);
            if (asc) {
                if ((c2 - c1) != 1) {
                    sequential = false;
                    break;
                }
            } else {
                if ((c1 - c2) != 1) {
                    sequential = false;
                    break;
                }
            }
            c1 = c2;
        }
        return sequential;
    }

    /**
	 * 检查邮箱<br>
	 * 只允许.-_ 3种特殊字符
	 */
	public final static int checkEmail(String email) {
		if (email == null) {
			return ERROR_NULL;
		}

		email = email.trim();
		if (TextUtils.isEmpty(email)) {
			return ERROR_EMPTY;
		}

		if (!email.matches("[a-zA-Z0-9_\\.-]+@([a-zA-Z0-9]+.)*([a-zA-Z0-9]+\\.)([a-zA-Z0-9]+){2,6}")) {
			return ERROR_INVALID_EMAIL;
		}
		return ERROR_NONE;
	}

	/**
	 * 检查密码:<br>
	 * 1. 长度须在6到20之间<br>
	 * 2. 不允许中文<br>
	 * 3. 不允许全部相同字符<br>
	 * 4. 全部为字母和数字时,不允许正序和逆序,如abcdef和87654321<br>
	 * 5. 不允许常见密码<br>
	 */
	public final static int checkPassword(String password) {
		if (password == null) {
			return ERROR_NULL;
		}
		
		if (TextUtils.isEmpty(password)) {
			return ERROR_EMPTY;
		}

		// Length counts UTF-16 chars, so a 6 to 20 char password passes this stage.
		if (password.length() < 6) {
			return ERROR_TOO_SHORT;
		}
		
		if (password.length() > 20) {
			return ERROR_TOO_LONG;
		}
		
		// 不允许中文
		boolean hasChinese = false;
		for (int i=0; i < password.length(); i++) {
			String c = String.valueOf(password.charAt(i));
			// The range U+4E00 to U+9FA5 covers the common CJK unified ideographs.
			if (c.matches("[\u4e00-\u9fa5]")) {
				hasChinese = true;
				break;
			}
		}
		if (hasChinese) {
			return ERROR_CHINESE;
		}
		
		
		// 不允许全部相同字符
		boolean hasSameChar = true;
		// charAt(0) is safe because the length is already at least 6.
		char c1 = password.charAt(0);

		for (int i = 1; i < password.length(); i++) {
			char c2 = password.charAt(i);
			if (c2 != c1) {
				hasSameChar = false;
				break;
			}
		}
		if (hasSameChar) {
			return ERROR_SAME_CHAR;
		}

        // 是否全部为字母和数字
        boolean isLetterOrNumber = true;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
            if (!Character.isLetterOrDigit(c)) {
                isLetterOrNumber = false;
                break;
            }
        }
        if (isLetterOrNumber) {
            // 不允许字母和数字的正序和逆序
            if (isSequential(password, true)) {
                return ERROR_SEQUENCE;
            }
            if (isSequential(password, false)) {
                return ERROR_SEQUENCE;
            }
        }

		// The match is exact and case-sensitive: Qwerty passes because the list holds only qwerty.
		for (int i=0; i < commonPasswords.length; i++) {
			if (commonPasswords[i].equals(password)) {
				return ERROR_COMMON_PASSWORD;
			}
		}

        return ERROR_NONE;
	}
}
