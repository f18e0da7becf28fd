/*
 * UrlCodec holds three string helpers. urlDecode turns runs of %XX escapes into bytes and decodes
 * each run as one string. escapeSpaces trims the text and escapes only spaces and %. encodeValue
 * trims the text and percent-encodes everything except ASCII letters and digits. In its mode 1,
 * encodeValue XORs each character first and wraps the result in fixed markers. Each helper returns
 * its input (trimmed, for the last two) when nothing needed escaping.
 */
package unnamed;

public final class UrlCodec {

    public static final String urlDecode(String input) {
        boolean flag = false;
        StringBuffer stringbuffer = new StringBuffer();
        int i = input.length();
        int j = 0;
        while (j < i) {
            char charAt = input.charAt(j);
            if (charAt == '%') {
                // Sized for the most escapes the rest of the text can hold: 7 characters left give
                // room for 2 bytes.
                byte abyte[] = new byte[(i - j) / 3];
                int k = 0;
                try {
                    while ((j + 2) < i && charAt == '%') {
                        // k counts a byte only once it is parsed, so a non-hex escape adds none.
                        abyte[k] = (byte) Integer.parseInt(input.substring(j + 1, j + 3), 16);
                        k++;
                        j += 3;
                        if (j < i) {
                            charAt = input.charAt(j);
                        }
                    }

                    // A % with fewer than two characters after it, as in "ab%4" or "%41%4" ("A%4"),
                    // leaves the rest undecoded.
                    if (j < i && charAt == '%') {
                        throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
                    }
                    // The whole run is decoded together with the default charset, so a multi-byte
                    // character spread over several escapes can come out as one character.
                    stringbuffer.append(new String(abyte, 0, k));
                } catch (Exception _ex) {
                    // keep what the run decoded so far, then the undecodable rest as it is
                    stringbuffer.append(new String(abyte, 0, k));
                    stringbuffer.append(input.substring(j));
                    j = i;
                }
                // The flag is set once any % is seen. Text with no % is returned as the same
                // object.
                flag = true;
            } else {
                stringbuffer.append(charAt);
                j++;
            }
        }
        if (flag) {
            return stringbuffer.toString();
        } else {
            return input;
        }
    }

    public static final String escapeSpaces(String input) {
        boolean flag = false;

        StringBuffer stringbuffer = new StringBuffer();
        String trimmed = input.trim();
        int i = trimmed.length();
        for (int j = 0; j < i; j++) {
            char charAt = trimmed.charAt(j);
            // " a b% " becomes "a%20b%25". Other characters, including the trimmed outer spaces,
            // are not escaped.
            if (charAt == ' ') {
                stringbuffer.append("%20");
                flag = true;
            } else if (charAt == '%') {
                stringbuffer.append("%25");
                flag = true;
            } else {
                stringbuffer.append(charAt);
            }
        }
        if (flag) {
            return stringbuffer.toString();
        } else {
            return trimmed;
        }
    }

    public static final String encodeValue(String str, int decodeMode) {
        // Null comes back as null. Any other input is trimmed before encoding.
        if (str == null) {
            return null;
        }
        boolean needsEncoding = false;
        StringBuffer stringbuffer = new StringBuffer();
        int length = (str = str.trim()).length();
        int start = 0;

        if (decodeMode == 1) {
            // Mode 1 always returns the encoded form, even for letters only, because the markers
            // count as encoding.
            needsEncoding = true;
            stringbuffer.append("%21%0a");
        }
        for (; start < length; start++) {
            char charAt = str.charAt(start);
            if (decodeMode == 1) {
                // In mode 1 the character is XORed with 85 before it is classified, so the output
                // escapes the changed character, not the original one.
                charAt = (char) (charAt ^ 85);
            }
            if (charAt >= '0' && charAt <= '9') {
                stringbuffer.append(charAt);
            } else if ((charAt >= 'a' && charAt <= 'z') || charAt >= 'A' && charAt <= 'Z') {
                stringbuffer.append(charAt);
            } else {
                needsEncoding = true;
                // Hex digits are lower case and padded to two digits, so '\n' gives "%0a" and 'é'
                // gives "%e9". Characters above 0xFF give three or four digits.
                String hex = Integer.toHexString(charAt);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                stringbuffer.append("%" + hex);
            }
        }
        if (decodeMode == 1) {
            stringbuffer.append("%21");
        }
        if (needsEncoding) {
            return stringbuffer.toString();
        } else {
            return str;
        }
    }
}
