package mivelia.util;

import mivelia.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * The list of common words and passphrases that the strength check rates as weak. It is read once
 * from the resource {@value #RESOURCE}, one word per line; blank lines are skipped.
 */
public final class Dictionary
{
    private static final Logger LOGGER = Log.getFor(Dictionary.class);

    private static final String RESOURCE = "dictionary.txt";

    /**
     * Read and written only inside synchronized getDictionary.
     */
    private static Dictionary instance = null;

    private final List<CString> words;

    private Dictionary(List<CString> words)
    {
        this.words = words;
    }

    public static synchronized Dictionary getDictionary()
    {
        if (instance == null)
        {
            // load never throws. A missing or unreadable resource yields a short or empty list for
            // the life of the process, with no retry.
            instance = new Dictionary(load());
        }
        return instance;
    }

    /**
     * @return the words, lower-cased and sorted, ready for
     *         {@link Collections#binarySearch(List, Object)}
     */
    public List<CString> getDictWords()
    {
        return words;
    }

    private static List<CString> load()
    {
        List<CString> list = new ArrayList<CString>();
        InputStream in = SysUtils.getEWStream(RESOURCE);
        if (in == null)
        {
            LOGGER.warn("Dictionary resource {} not found; no dictionary check", RESOURCE);
            // An empty list makes every binarySearch miss, so no word is rated weak.
            return Collections.unmodifiableList(list);
        }
        // Read as UTF-8 whatever the platform charset. Closing the reader also closes the resource
        // stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                line = line.trim();
                if (line.isEmpty()) continue;
                // Lookups must compare against a lower-cased candidate, as entries are stored
                // lower-cased.
                list.add(new CString(line.toLowerCase().toCharArray()));
            }
        }
        catch (IOException e)
        {
            // Words read before the error are kept.
            LOGGER.warn("Failed to read dictionary {}, {}", RESOURCE, Log.d(e));
        }
        // binarySearch needs this order. Duplicates are kept.
        Collections.sort(list);
        // The list cannot be changed, but its CStrings can. Erasing one breaks the search order
        // for every user.
        return Collections.unmodifiableList(list);
    }
}
