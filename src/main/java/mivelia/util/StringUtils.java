package mivelia.util;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.ListIterator;

/**
 * Contains static methods that deal primarily with string transformation and display.
 * 
 */
public final class StringUtils {

    /**
     * Cached on first call; later changes to COLUMNS are not seen.
     */
    private static Integer MAXCOLUMNS;

    /**
     * hexidecimal symbols to translate a one byte value
     */
    private static final char[] BIN_TO_HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * binary value to translate hexidecimal symbols back to byte values
     */
    private static final int[] HEX_TO_BIN = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0, 0, 0, 0, 0,
        0, 10, 11, 12, 13, 14, 15 };

    /**
     * Parse the COLUMNS environment variable for the number of columns to format output.  Return 80 if there is an error.
     * 
     * @return number of columns to display on the terminal.
     */
    public static int getColumns() {
        if (MAXCOLUMNS == null) {
            String columnVar = System.getenv("COLUMNS");
            if (columnVar != null) {
                try {
                    // A non-numeric COLUMNS value leaves the cache null so the default of 80 is
                    // used below.
                    MAXCOLUMNS = Integer.valueOf(columnVar);
                } catch (final NumberFormatException e) {
                    // fall through to set it
                }
            }
            if (MAXCOLUMNS == null) {
                MAXCOLUMNS = 80;
            }
        }
        return MAXCOLUMNS;
    }

    /**
     * Detect if the current {@link String} ends a phrase (i.e. ends with one of: [":","!",".","?"]).
     * 
     * @param s String to test
     * @return {@code true} if the string ends with any character in the list.
     */
    private static boolean lastWord(String s) {
        // An empty word, as split gives for leading whitespace or an empty paragraph, ends nothing.
        if (s.isEmpty())
            return false;
        switch (s.charAt(s.length()-1)) {
            case ':':
            case '!':
            case '.':
            case '?':
                return true;
            default:
        }
        return false;
    }

    /**
     * Reflow the input into lines of at most the given width, with paragraphs separated by {@code "##"} in the input.
     * 
     * @param input text to process
     * @param splitRegex pattern to divide lines into words
     * @param wordEnd string to join adjacent words
     * @param lineEnd string to end each line
     * @param hangIndent string used to hang-indent wrapped lines
     * @param width desired line length
     * @return formatted text
     */
    public static String wrap(final String input, final String splitRegex, final String wordEnd, final String lineEnd, final String hangIndent,
            int width) {
        StringBuilder sb = new StringBuilder(input.length());        // total input buffer
        StringBuilder line = new StringBuilder(width);            // current clean line
        // Paragraph breaks are marked by "##" in the input and come out as one blank line each.
        String[] paragraphs = input.split("##");                     // split into paragraphs
        for (int x = 0; x < paragraphs.length; x++) {
            line.setLength(0);                              // start a fresh line for this paragraph
            if (hangIndent != null) {
                line.append(hangIndent);
            }
            // A paragraph starting with whitespace yields an empty first word, which adds a
            // leading separator.
            String[] words = paragraphs[x].split(splitRegex);        // split into words
            for (String word : words) {
                // The check reserves room for two separators, since a word ending a phrase gets a
                // second wordEnd; e.g. width 80, line 70, word 9, wordEnd " " gives 81, so the
                // line breaks first.
                if (line.length() + word.length() + 2*wordEnd.length() > width) {    // leave room for the separators added with the word
                    // Each emitted line keeps its trailing wordEnd; a word longer than the width
                    // still goes on a line by itself.
                    sb.append(line.toString()).append(lineEnd);   // append the cleaned-up line
                    line.setLength(0);                          // "reset" the line before continuing
                    if (hangIndent != null) {
                        line.append(hangIndent);
                    }
                }
                line.append(word).append(wordEnd);
                // Phrase-ending words get a double separator, e.g. "end." followed by two spaces.
                if (StringUtils.lastWord(word)) {
                    line.append(wordEnd);
                }
            }
            sb.append(line.toString()).append(lineEnd);       // append the "cleaned" line
            if (x < paragraphs.length-1) {  // not the last paragraph
                sb.append(lineEnd);  // insert blank line between paragraphs
            }
        }
        return sb.toString();
    }

    /**
     * Format a text wrap from a single string considering the preferred number of columns for the enclosing width of
     * output.  Use this for monospace text that will not be run into a sentence of other text (i.e. prompt text).
     * 
     * @param input Text to wrap
     * @return reformatted (and reflowed) text
     */
    public static String wrap(final String input) {
        return StringUtils.wrap(input, "\\s+", " ", "\n", null, StringUtils.getColumns());
    }

    /**
     * Format a text wrap from a single string to 80 columns, ending lines with HTML line breaks.
     * 
     * @param input Text to wrap
     * @return reformatted (and reflowed) text
     */
    public static String wrapHTML(final String input) {
        // HTML output uses a fixed width of 80 rather than the terminal's COLUMNS.
        return StringUtils.wrap(input, "\\s+", " ", "<br>", null, 80);
    }

    /**
     * Encode the raw data to base64 bytes.
     * 
     * @param in data to encode
     * @return {@code byte[]} base64 result
     */
    public static byte[] toBase64(final byte[] in) {
        return Base64.getMimeEncoder().encode(in);
    }

    /**
     * Encode the raw data to a base64 {@link String}.
     * 
     * @param in data to encode
     * @return string with base64 result
     */
    public static String toBase64String(final byte[] in) {
        return Base64.getMimeEncoder().encodeToString(in);
    }

    /**
     * Formats the input {@code byte[]} as a hexadecimal display.  Every byte in the array is taken into account, and if the
     * {@code delimiter} is non-{@code null}, then the bytes are separated by it in the output.  The first byte in the HEX display is
     * the beginning of the array (MSB first).  This can be used as an input to {@link StringUtils#hexToByteArray(String)}.
     * 
     * @param bs byte sequence to format
     * @param delimiter to use between digits (leave {@code null} for no delimiter)
     * @return String representation of byte[] in MSB hexidecimal
     */
    public static String toHexString(final byte[] bs, Character delimiter) {
        if (bs == null) {
            throw new NullPointerException("hex conversion called with null data pointer");
        }

        StringBuilder sb = new StringBuilder(3*bs.length);
        for (int bn = 0; bn < bs.length; bn++) {
            byte v = bs[bn];
            // The unsigned shift and mask take the high nibble without sign extension; e.g. byte
            // 0xDB gives 0xD, then 0xB, i.e. "DB".
            int k = (v >>> 4) & 0x0f;
            sb.append(BIN_TO_HEX[k]);
            k = (v & 0x0f);
            sb.append(BIN_TO_HEX[k]);
            // The delimiter goes only between bytes, never after the last one.
            if (delimiter != null && bn < bs.length-1) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * Formats the input {@code byte[]} as a hexadecimal display format without delimiters.  The first byte
     * in the HEX display is the beginning of the array (MSB first).  This can be used as an input to {@link StringUtils#hexToByteArray(String)}.
     * 
     * @param bs the byte[] to convert
     * @return String representation of byte[] in MSB hexidecimal.
     */
    public static String toHexString(final byte[] bs) {
        return StringUtils.toHexString(bs, null);
    }

    /**
     * Converts the hex {@code String} representation back to a byte array.  The string must have an even number of upper case hex
     * digits, and every two digits are converted to a byte.
     * <p>
     * <b>Example</b>: {@code 0F2136DB80F641300D01} would be a ten-byte array:
     * {@code [ 0x0f, 0x21, 0x36, 0xdb, 0x80, 0xf6, 0x41, 0x30, 0x0d, 0x01 ]}
     * 
     * @param hexStr to convert to byte array
     * @return byte array
     */
    public static byte[] hexToByteArray(final String hexStr) {
        // An odd-length string drops its final character.
        final byte[] out = new byte[hexStr.length()/2];

        for (int x = 0; x < out.length; x++) {
            char hi = hexStr.charAt(2*x);
            char lo = hexStr.charAt(2*x + 1);
            // Each pair becomes one byte: "DB" gives (13 << 4) | 11 = 0xDB.
            out[x] = (byte)((HEX_TO_BIN[hi] << 4) | (HEX_TO_BIN[lo] & 0x0f));
        }
        return out;
    }

    /**
     * Formats the input {@code byte} a printable/hexadecimal display.  A byte shows visibly as {@code <char>} unless it is NUL, which is
     * represented as the string "{@code NUL}"; non-printable bytes display as "{@code .(HH)}" with their hex value.
     * 
     * @param b byte value to format
     * @return String representation of the printable character representation 
     */
    public static String toPrintableString(final byte b) {
        StringBuilder sb = new StringBuilder(8);   // should be more than enough length (plus one)
        // Zero is handled before the printable range test so it reads as "NUL" rather than
        // ".(00)".
        if (b == 0) {
            return "NUL";
        }
        // Bytes are signed, so values 0x80..0xFF are negative and fall to the hex form.
        if (b > 31 && b < 127) {
            sb.append(Character.toChars(b));
        } else {
            sb.append(".(").append(BIN_TO_HEX[(b >>> 4) & 0x0f]).append(BIN_TO_HEX[b & 0x0f]).append(')');
        }

        return sb.toString();
    }

    /**
     * Formats the input {@code byte[]} a printable/hexadecimal display format: Those with visible positions use the character to
     * mark output, while all others use {@code .(HH)}, where the {@code HH} holds the hex bytes of the unmatched output.  Runs of
     * zero bytes are compressed.
     * 
     * @param bs array of bytes to display (cannot be {@code null})
     * @param range optional start offset and length of the portion of the byte array to display
     * @return printable representation of the bytes
     */
    public static String toPrintableString(final byte[] bs, final int... range) {
        if (bs == null) {
            throw new NullPointerException("hex conversion called with null data pointer");
        }

        // Set the range of bytes to convert: go from the first byte through the entire length.
        int from = 0;
        int size = bs.length;
        // Exactly zero or two range values are accepted; from and size are not range-checked, so
        // bytes outside the array throw.
        if (range.length == 2) {
            from = range[0];
            size = range[1];
        } else {
            if (range.length != 0) {
                throw new IllegalArgumentException("Bad argument list for printable hex conversion");
            }
        }

        // Build the string representation of the byte array.
        StringBuilder sb = new StringBuilder(3*size);
        boolean inZeroRun = false;
        int zeroCount = 0;
        for (int bn = from; bn < from+size; bn++) {
            byte v = bs[bn];
            // A run of n zero bytes prints as "0(0", then n-1 more '0's, then "*n)"; e.g. three
            // zeros give "0(000*3)".
            if (v == 0) {        // print compressed 0* run
                zeroCount++;
                if (inZeroRun) {
                    sb.append('0');
                } else {
                    sb.append("0(0");
                    inZeroRun = true;
                }
                continue;
            }
            // The pending run is closed before the next non-zero byte is printed.
            if (inZeroRun) {    // put the last 0-run out to the string
                sb.append('*').append(zeroCount).append(')');
                inZeroRun = false;
                zeroCount = 0;
            }
            if (v > 31 && v < 127) {
                sb.append(Character.toChars(v));
            } else {
                sb.append(".(").append(BIN_TO_HEX[(v >>> 4) & 0x0f]).append(BIN_TO_HEX[v & 0x0f]).append(')');
            }
        }
        // Without this, a run ending at the last byte would be left unclosed.
        if (inZeroRun) {    // close a 0-run that reaches the end
            sb.append('*').append(zeroCount).append(')');
        }
        return sb.toString();
    }

    /**
     * Convert a {@link Path} object to an HTML encoded {@link String}.
     * 
     * @param path to convert
     * @return encoded path, with non-breaking spaces instead of normal spaces
     */
    public static String encodeHTML(Path path) {
        return encodeHTML(path.toString(), Boolean.TRUE);
    }

    /**
     * Convert the special characters in a {@link String} into HTML entity references.
     * 
     * @param in string to convert (cannot be {@code null})
     * @param nbsp {@code optional} if the first value is {@code true} then non-breaking spaces ({@code &nbsp;}) are used
     * @return new string with special chars as entity references.
     * @throws NullPointerException if the input string parameter or the first element of the array is {@code null}.
     */
    public static String encodeHTML(String in, Boolean... nbsp) {
        StringBuilder d = new StringBuilder(in.length());
        // Spaces become non-breaking only when a first flag is given and true; a null first
        // element throws on unboxing.
        final boolean encodeSP = ((nbsp != null && nbsp.length > 0) ? nbsp[0] : false);

        for (int ch = 0; ch < in.length(); ch++) {
            char c = in.charAt(ch);
            boolean encodeIt = false;
            switch (c) {
                case ' ':
                    if (encodeSP) {
                        d.append("&nbsp;");
                        continue;
                    }
                    break;
                case '"':
                case '<':
                case '>':
                case '&':
                    encodeIt = true;
                    break;
                default:
                    // Characters above 127 are written as numeric references; e.g. 'é' becomes
                    // "&#233;".
                    if (c > 127) {
                        encodeIt = true;
                    }
            }
            if (encodeIt) {
                // Quote, angle brackets and ampersand use numeric references, e.g. '<' becomes
                // "&#60;".
                d.append("&#").append((int) c).append(';');
            } else {
                d.append(c);
            }
        }

        return d.toString();
    }

    /**
     * Convert all HTML tags strip out, replace HTML entity references with plain text.
     * 
     * @param content with tags to remove and replace plain-text equivalents
     * @return simple text representation
     */
    public static String stripHTML(final String content) {
        // Line breaks must become newlines before the general tag removal erases them; "&amp;" and
        // numeric references are left unchanged.
        return content
                .replaceAll("<br/?>", "\n")
                .replaceAll("<.*?>", "")
                .replaceAll("&quot;", "\"")
                .replaceAll("&gt;", ">")
                .replaceAll("&lt;", "<")
                .replaceAll("&nbsp;", " ");
    }

    /**
     * Break a {@link String} apart at whitespace taking into account things that are in single or double quotes.  Omits extra embedded
     * whitespace as well as leading and trailing whitespace.
     * 
     * @param str to split up into the list.
     * @return {@link List} list of (trimmed) {@link String} components of the input 
     */
    public static List<String> tokenize(CharSequence str) {
        final List<String> tokens = new ArrayList<>();
        boolean escaping = false;
        char quoteChar = ' ';
        boolean quoting = false;
        StringBuilder current = new StringBuilder();
        for (int x = 0; x < str.length(); x++) {
            char c = str.charAt(x);
            if (escaping) {
                current.append(c);  // append everything as a literal.
                escaping = false;
            } else if (c == '\\' && !(quoting && quoteChar == '\'')) {  // escape the next char (in single quotes \ is literal)
                escaping = true;
            } else if (quoting && c == quoteChar) {    // close quotation if matching quote char.
                quoting = false;
            } else if (!quoting && (c == '\'' || c == '"')) {    // if not quoting and have a quote char then quote till closer.
                quoting = true;
                quoteChar = c;
            } else if (!quoting && Character.isWhitespace(c)) {    // extra whitespace is not added if not quoting; may add token if not empty.
                if (current.length() > 0) {    // add current token to collection and reset current for next token.
                    tokens.add(current.toString());
                    current = new StringBuilder();
                }
            } else {
                current.append(c);  // just add this character.
            }
        }
        // An empty quoted string such as "" yields no token, and an unclosed quote runs to the
        // end.
        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    /**
     * Join the array of objects into a {@link String} using the delimiter as a separator.  This uses the
     * {@link String#valueOf(Object)} value of each array element.
     * 
     * @param input array of objects (e.g. elements such as {@link String}s) to join together
     * @param delimiter string used to separate joined elements
     * @return joined {@link String} or {@code null} if the array is {@code null}
     */
    public static String join(final Object[] input, final String delimiter) {
        if (input == null) {
            return null;
        }
        return join(Arrays.asList(input), delimiter, false);
    }

    /**
     * @param input to join together
     * @param delimiter to separate successive elements of the list
     * @return joined {@link String} or {@code null} if the {@link List} is also {@code null}
     */
    public static String join(final List<?> input, final String delimiter) {
        return join(input, delimiter, false);
    }

    /**
     * Join the list of objects into a string with an inserted delimiter between elements.
     *
     * @param input list of objects (e.g. {@link String}s, {@link Integer}s) etc. to join; this uses the {@link String#valueOf(Object)} value of the element.
     * @param delimiter string to use to join each element
     * @param emptyTokens {@code true} to include {@code null} elements in the output, while {@code false} skips them
     * @return joined input, delimited by {@code delimiter}.
     */
    public static String join(final List<?> input, final String delimiter, final boolean emptyTokens) {
        if (input == null) {
            return null;
        }

        if (input.size() == 0) {
            return "";
        }

        // A single element is returned as its String.valueOf, so a lone null gives "null" even
        // when emptyTokens is false.
        if (input.size() == 1) {
            return String.valueOf(input.get(0));
        }

        final StringBuffer buf = new StringBuffer();
        final ListIterator<?> it = input.listIterator();
        // The first kept element is written without a delimiter; later ones get the delimiter
        // before them.
        do {
            Object next = it.next();
            if (next != null || emptyTokens) {
                buf.append(String.valueOf(next));
                break;
            }
        } while (it.hasNext());

        while (it.hasNext()) {
            Object next = it.next();
            if (next != null || emptyTokens) {
                buf.append(delimiter).append(String.valueOf(next));
            }
        }

        return buf.toString();
    }

    /**
     * A rough human readable size (GiB, MiB, KiB or bytes) of the byte count given.
     * 
     * @param bytes input to calculate,
     * @return string with the size representation of the byte count.
     */
    public static String getByteSizeString(long bytes) {
        final double bytesDbl = bytes;
        double magnitude = bytesDbl / (1024.0 * 1024.0 * 1024.0);
        // The strict comparison means exactly 1 GiB shows as "1024.0 MiB"; likewise 1024 bytes
        // shows as "1024 bytes".
        if (magnitude > 1.0) {
            return String.format("%.1f GiB", magnitude);
        }
        magnitude = bytesDbl / (1024.0 * 1024.0);
        if (magnitude > 1.0) {
            return String.format("%.1f MiB", magnitude);
        }
        magnitude = bytesDbl / 1024.0;
        if (magnitude > 1.0) {
            return String.format("%.1f KiB", magnitude);
        }

        return String.format("%d bytes", bytes);
    }
}
