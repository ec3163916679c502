/*
 * Path helpers for drive-style paths. resolveDotSegments collapses "." and ".." in an "X:\..."
 * path, returning null if ".." would climb above the root. getCanonicalDirectory turns a local
 * directory into its canonical form with a trailing separator, returning null for non-directories,
 * and upper-cases the drive letter on restricted devices.
 */
package com.pelvaro.client.module.vd.cdm;

import display.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;

final class CDMPaths
{
    /**
     * Both backslash and slash count as separators when splitting and when detecting a trailing
     * separator.
     */
    private static final String ALL_SEPARATORS = "\\/";

    private CDMPaths()
    {
    }

    static String resolveDotSegments(String path)
    {
        // Assumes the first three characters are a drive prefix such as "C:\". For example,
        // "C:\a\.\b\..\c\" gives "C:\a\c\", and "C:\a\.." gives "C:\".
        if (path.length() == 3) // If drive root don't process
            return path;

        int pathSegmentsStartIndexSkipThree = 3;
        boolean hasTrailingBackslashes = ALL_SEPARATORS.indexOf(path.charAt(path.length() - 1)) != -1;

        String drivePrefixPath = path.substring(0, pathSegmentsStartIndexSkipThree);
        StringTokenizer st = new StringTokenizer(path.substring(pathSegmentsStartIndexSkipThree),
            ALL_SEPARATORS);

        Stack<String> stackSegments = new Stack<String>();

        try
        {
            while (st.hasMoreElements())
            {
                String segment = st.nextToken();

                // Popping an empty stack throws here, which turns an escape above the root into a
                // null result.
                if (segment.equals(".."))
                    stackSegments.pop();
                else if (!segment.equals("."))
                    stackSegments.push(segment);
            }
        }
        catch (EmptyStackException e)
        {
            // If the user tries to do: C:\foo\..\..\bar an exception will be thrown
            return null; // Abort on catching any error
        }

        String stackPrefixPath = null;

        // Segments are rebuilt with backslashes whatever separators the input used, and repeated
        // separators collapse.
        while (!stackSegments.empty())
            stackPrefixPath = stackSegments.pop() + (stackPrefixPath != null ? "\\" + stackPrefixPath : "");

        return drivePrefixPath + (stackPrefixPath != null ? stackPrefixPath : "") + (hasTrailingBackslashes ? "\\" : "");
    }

    public static String getCanonicalDirectory(String path)
    {
        if (path == null)
            return null;

        String separator = File.separator;

        // A trailing separator is added first so the result can end with exactly one separator.
        if (!path.endsWith(separator))
            path += separator;

        String normalizedPath = null;
        File file = new File(path);

        try
        {
            normalizedPath = file.getCanonicalPath();

            if (!file.isDirectory())
            {
                if (normalizedPath.length() == 3 && normalizedPath.endsWith(":\\"))
                {
                    new File(normalizedPath + "a\\").getCanonicalPath();
                }

                // Anything that is not an existing directory yields null.
                return null;
            }
        }
        catch (IOException e)
        {
            // When canonicalising fails, the absolute path is used and the directory check is
            // skipped.
            normalizedPath = file.getAbsolutePath();
        }

        separator = File.separator;

        if (!normalizedPath.endsWith(separator))
            normalizedPath += (separator);

        return normalisePath(normalizedPath);
    }

    private static String normalisePath(String path)
    {
        if(path == null)
        {
            return null;
        }
        // This rule applies only to restricted devices and to paths of the form "x:\...", for
        // example "c:\data\" becoming "C:\data\".
        if (DeviceUtils.isRestricted() && path.length() >= 3 && path.charAt(1) == ':' && path.charAt(2) == '\\')
        {
            path = path.substring(0, 1).toUpperCase() + path.substring(1);
        }
        return path;
    }
}
