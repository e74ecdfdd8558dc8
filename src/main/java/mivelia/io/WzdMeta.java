package mivelia.io;

import mivelia.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * User metadata stored, unencrypted, in the header of a WZD.  In the file it is a run of entries, each
 * the field code (ordinal + 1) as a byte, a 2-byte length and the UTF-8 value, ended by 0xff.
 */
public class WzdMeta {
    private static final Logger LOG = Log.getFor(Log.Cat.WZDIO, WzdMeta.class);

    private static final byte META_END = (byte)0xff;

    public enum UserMeta {
        TITLE("Title"),
        AUTHOR("Author"),
        SUBJECT("Subject"),
        KEYWORDS("Keywords"),
        COMMENTS("Comments");

        public final String label;

        UserMeta(String label) {
            this.label = label;
        }

        /**
         * @return The field named s (by name or label, any case), or null
         */
        static UserMeta find(String s) {
            for(UserMeta m : values()) {
                if(m.name().equalsIgnoreCase(s) || m.label.equalsIgnoreCase(s))
                    return m;
            }
            return null;
        }
    }

    private final EnumMap<UserMeta, String> _data = new EnumMap<>(UserMeta.class);

    private WzdMeta() {
    }

    /**
     * Decodes metadata as stored in a file header.
     * @throws WzdException If the data is damaged
     */
    public WzdMeta(byte[] encoded) throws WzdException {
        try {
            ByteBuffer b = ByteBuffer.wrap(encoded);
            byte code;
            // The loop stops only at 0xff. Data without that marker runs past the end of the
            // buffer, and the BufferUnderflowException is turned into a WzdException below.
            while((code = b.get()) != META_END) {
                // The length is read as unsigned, 0 to 65535.
                byte[] v = new byte[b.getShort() & 0xffff];
                b.get(v);
                // Codes this version does not know are skipped.
                if(code > 0 && code <= UserMeta.values().length)
                    _data.put(UserMeta.values()[code - 1], new String(v, StandardCharsets.UTF_8));
            }
        } catch(RuntimeException e) {
            // This covers underflow and the negative array size a damaged length could cause.
            throw new WzdException("Damaged metadata in file header.", e);
        }
    }

    /**
     * @return Metadata holding the non-empty values of the map, or null if there are none
     */
    public static WzdMeta newFromMap(Map<UserMeta, String> values) {
        WzdMeta m = new WzdMeta();
        for(Map.Entry<UserMeta, String> e : values.entrySet()) {
            m.put(e.getKey(), e.getValue());
        }
        // An empty result is given as null, so null is the one way "no metadata" is represented.
        return m._data.isEmpty() ? null : m;
    }

    /**
     * Reads "field=value" lines, as {@link #writeOut} writes them.  Blank lines and lines starting with
     * '#' or '[' are skipped; a field given twice keeps the last value.
     * @return The metadata, or null if the file holds none
     * @throws IllegalArgumentException If the file cannot be read or names an unknown field
     */
    public static WzdMeta newFromFile(Path p) {
        List<String> lines;
        try {
            lines = Files.readAllLines(p, StandardCharsets.UTF_8);
        } catch(IOException e) {
            throw new IllegalArgumentException(String.format("Cannot read metadata file '%s':  %s", p, Log.d(e)), e);
        }
        WzdMeta m = new WzdMeta();
        for(String line : lines) {
            String t = line.trim();
            if(t.isEmpty() || t.charAt(0) == '#' || t.charAt(0) == '[')
                continue;
            int eq = t.indexOf('=');
            if(eq < 0)
                throw new IllegalArgumentException(String.format("Metadata file '%s' has a line without '=':  %s", p, t));
            // Both sides are trimmed before the value is unescaped, so spaces written as the
            // value's edges are lost. An escaped "\n" becomes a newline again.
            m.put(field(t.substring(0, eq).trim()), unescape(t.substring(eq + 1).trim()));
        }
        return m._data.isEmpty() ? null : m;
    }

    /**
     * Parses a brace expression such as <code>{title="Q3 report", author=me}</code>.  Items are separated by
     * commas; an item without a field name takes the field at its position (title, author, subject,
     * keywords, comments), so <code>{Q3 report,me}</code> means the same.  Double quotes keep commas and '='
     * in a value, and a backslash takes the next character literally.
     * @return The metadata, or null if the expression holds no values
     * @throws IllegalArgumentException If the expression cannot be parsed
     */
    public static WzdMeta newFromExpression(String expr) {
        String t = expr.trim();
        if(t.length() < 2 || t.charAt(0) != '{' || t.charAt(t.length() - 1) != '}')
            throw new IllegalArgumentException("Metadata expression must be enclosed in braces.");
        WzdMeta m = new WzdMeta();
        String in = t.substring(1, t.length() - 1);
        StringBuilder cur = new StringBuilder();
        String key = null;
        boolean quoted = false, escaped = false;
        int pos = 0;
        // One step past the end closes the last item as a comma would.
        for(int i = 0; i <= in.length(); ++i) {
            boolean end = (i == in.length());
            char c = end ? ',' : in.charAt(i);
            // A backslash as the last character is dropped, and the closing step still ends the
            // item.
            if(escaped && !end) {
                cur.append(c);
                escaped = false;
            } else if(c == '\\') {
                escaped = true;
            } else if(quoted && !end) {
                if(c == '"')
                    quoted = false;
                else
                    cur.append(c);
            } else if(c == '"') {
                quoted = true;
            } else if(c == '=' && key == null) {
                key = cur.toString().trim();
                cur.setLength(0);
            } else if(c == ',') {
                if(quoted)
                    throw new IllegalArgumentException("Unclosed quote in metadata expression.");
                UserMeta f;
                if(key != null) {
                    f = field(key);
                } else if(pos < UserMeta.values().length) {
                    f = UserMeta.values()[pos];
                } else {
                    throw new IllegalArgumentException("Too many values in metadata expression.");
                }
                // put drops blank values, but the item still uses up its position, so {,me} sets
                // only author.
                m.put(f, cur.toString());
                cur.setLength(0);
                key = null;
                ++pos;
            } else {
                cur.append(c);
            }
        }
        return m._data.isEmpty() ? null : m;
    }

    private static UserMeta field(String name) {
        UserMeta f = UserMeta.find(name);
        if(f == null) {
            List<String> known = new ArrayList<>();
            for(UserMeta u : UserMeta.values())
                known.add(u.name().toLowerCase());
            throw new IllegalArgumentException(String.format("Unknown metadata field '%s'; known fields are %s.", name, String.join(", ", known)));
        }
        return f;
    }

    private void put(UserMeta key, String value) {
        // Values are always stored trimmed and non-blank; even quoted spaces at either edge are
        // lost. The EnumMap keeps the fields in declaration order for encoding and writing out.
        if(value != null && !value.trim().isEmpty())
            _data.put(key, value.trim());
    }

    /**
     * @return The encoding stored in file headers, see the class comment
     */
    byte[] getEncoded() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(Map.Entry<UserMeta, String> e : _data.entrySet()) {
            byte[] v = e.getValue().getBytes(StandardCharsets.UTF_8);
            // The codes run from 1 to 5, so they never collide with the 0xff end marker.
            out.write(e.getKey().ordinal() + 1);
            // The length is stored big-endian, low 16 bits. A 300-byte value gives 0x01 0x2c.
            out.write(v.length >>> 8);
            out.write(v.length);
            out.write(v, 0, v.length);
        }
        out.write(META_END);
        return out.toByteArray();
    }

    /**
     * Appends the metadata of one file to p, under a "# name" line, in the form {@link #newFromFile} reads.
     * Failures are logged.
     */
    public void writeOut(Path p, String name) {
        // The file is appended to, so the metadata of several files collects in one file. Each "#
        // name" line is read back as a comment.
        try(BufferedWriter w = Files.newBufferedWriter(p, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            w.write("# " + name);
            w.newLine();
            for(Map.Entry<UserMeta, String> e : _data.entrySet()) {
                w.write(e.getKey().name().toLowerCase() + "=" + escape(e.getValue()));
                w.newLine();
            }
            // The blank line separates one file's block from the next.
            w.newLine();
        } catch(IOException e) {
            LOG.error("Could not write metadata of '{}' to '{}':  {}", name, p, Log.d(e));
        }
    }

    private static String escape(String s) {
        // Backslashes are doubled first so the backslashes added for \r and \n are not doubled
        // again.
        return s.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for(int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // A lone backslash at the end is kept. Any other escaped character stands for itself,
            // so "\\" gives "\".
            if(c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                c = (c == 'n') ? '\n' : (c == 'r') ? '\r' : c;
            }
            b.append(c);
        }
        return b.toString();
    }

    /**
     * @return The metadata as a brace expression that {@link #newFromExpression} reads back
     */
    @Override
    public String toString() {
        List<String> items = new ArrayList<>();
        for(Map.Entry<UserMeta, String> e : _data.entrySet()) {
            // Backslashes are escaped before quotes so the backslash put in front of a quote is
            // not doubled.
            items.add(e.getKey().name().toLowerCase() + "=\"" + e.getValue().replace("\\", "\\\\").replace("\"", "\\\"") + '"');
        }
        return "{" + String.join(", ", items) + "}";
    }
}
