package mivelia.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Character string held in a plain array, so that its contents can be erased once it is no longer
 * needed (unlike a {@link String}). Ordering is by character value, the same as String.
 */
public final class CString implements Comparable<CString>, Iterable<Character>
{
    private final char[] chars;

    /** Copies the given characters; the caller may erase its own array afterwards. */
    public CString(char[] text)
    {
        // Clone so that erasing either array leaves the other intact.
        chars = text.clone();
    }

    public int length()
    {
        return chars.length;
    }

    /** @return the backing array itself, not a copy */
    public char[] directArray()
    {
        // Writes through this array change the string, including its hash and order. Erasing it
        // erases this string too.
        return chars;
    }

    public CString toLowerCase()
    {
        char[] lower = new char[chars.length];
        for (int i = 0; i < chars.length; i++)
        {
            // Each char is mapped on its own, with no locale, so the length never changes.
            lower[i] = Character.toLowerCase(chars[i]);
        }
        // The constructor clones, so the temporary copy can be zeroed and only the result holds
        // the text.
        CString result = new CString(lower);
        Pass.zap(lower);
        return result;
    }

    /** Overwrites the characters with zeros. */
    public void erase()
    {
        Pass.zap(chars);
    }

    @Override
    public int compareTo(CString other)
    {
        return Arrays.compare(chars, other.chars);
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof CString) && Arrays.equals(chars, ((CString) o).chars);
    }

    @Override
    public int hashCode()
    {
        // The hash follows the contents. Do not erase or alter a CString while it is a key in a
        // hash map or an element of a sorted list.
        return Arrays.hashCode(chars);
    }

    @Override
    public Iterator<Character> iterator()
    {
        return new Iterator<Character>()
        {
            private int next = 0;

            public boolean hasNext()
            {
                return next < chars.length;
            }

            public Character next()
            {
                if (next >= chars.length) throw new NoSuchElementException();
                // The iterator reads the live array, so it sees an erase. remove() is not
                // supported.
                return chars[next++];
            }
        };
    }
}
