package com.pelvaro.client.module.vd.cdm;

import display.DeviceUtils;

import com.pelvaro.hdx.client.util.DiacriticComposer;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Matches names exactly, ignoring case, or by prefix when a wildcard is present.
 */
class CDMFileFilter
    implements FilenameFilter
{
    private String name;
    private String prefix;

    CDMFileFilter(File file)
    {
        this(file.getName());
    }

    private CDMFileFilter(String str)
    {
        if (DeviceUtils.hasKnoxSupport())
        {
            str = DiacriticComposer.compose(str);
        }
        int pos = str.indexOf('?');
        // The prefix ends at the first '?' or '*', whichever comes first, so any
        // text after the wildcard is ignored.
        boolean isPrefix = (pos >= 0) || (str.indexOf('*') >= 0);
        if (isPrefix)
        {
            if (pos < 0 || (str.indexOf('*') >= 0 && str.indexOf('*') < pos))
            {
                pos = str.indexOf('*');
            }
            prefix = str.substring(0, pos);
        }
        else
        {
            name = str;
        }
    }

    boolean hasPrefix()
    {
        return (prefix != null);
    }

    @Override
    public boolean accept(File dir, String fileName)
    {
        if (name != null)
        {
            // With Knox support both the pattern and the candidate name are composed, so names
            // with decomposed diacritics still match.
            if (DeviceUtils.hasKnoxSupport())
            {
                fileName = DiacriticComposer.compose(fileName);
                return name.equalsIgnoreCase(fileName);
            }
            else
            {
                return name.equalsIgnoreCase(fileName);
            }
        }
        if (prefix != null)
        {
            // Prefix matching is case-sensitive, unlike the exact-name match above.
            return fileName.startsWith(prefix);
        }
        return true;
    }
}
