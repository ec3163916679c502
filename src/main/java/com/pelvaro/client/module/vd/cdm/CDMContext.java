package com.pelvaro.client.module.vd.cdm;

import android.content.Context;

import display.DeviceUtils;

import com.pelvaro.hdx.client.LocalizedStrings;
import com.pelvaro.hdx.client.session.SessionComponents;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import app.featureflag.FeatureFlagManager;

/**
 * Per-session table of drive mappings indexed by letter, with A at 0 and Z at 25. Only C through Z
 * (2..25) are handed out.
 */
class CDMContext
{
    private SessionComponents display;
    private String[] paths = new String[26];
    private boolean[] readPrompt = new boolean[26];
    private boolean[] writePrompt = new boolean[26];
    private boolean[] writeAllowed = new boolean[26];
    private boolean[] readAllowed = new boolean[26];
    private boolean[] removable = new boolean[26];
    private String[] volumeNames = new String[26];

    private boolean canAccess(char drive, boolean write)
    {
        int driveIndex = getIndex(drive);

        // Access level 1 allows reading and writing, level 2 only reading
        boolean canAccess = CDMVirtualDriver.getSdcardAccessLevel() == 1;
        boolean canRead = canAccess || CDMVirtualDriver.getSdcardAccessLevel() == 2;

        if (write)
            return (writeAllowed[driveIndex] && canAccess);
        else
            return (readAllowed[driveIndex] && canRead);
    }

    private boolean doPrompt(char drive, boolean write)
    {
        String access, accessAction;

        if (write)
        {
            access = LocalizedStrings.getBundle().getString("CDM_TITLE_WRITE");
            accessAction = LocalizedStrings.getBundle().getString("CDM_MESSAGE_WRITE");
        }
        else
        {
            access = LocalizedStrings.getBundle().getString("CDM_TITLE_READ");
            accessAction = LocalizedStrings.getBundle().getString("CDM_MESSAGE_READ");
        }

        Object[] titleArgs = { access };
        Object[] actionArgs = { accessAction };

        String title = MessageFormat.format(LocalizedStrings.getBundle().getString("CDM_ACCESS_TITLE"), titleArgs);
        String message = MessageFormat.format(LocalizedStrings.getBundle().getString("CDM_ACCESS_MESSAGE"), actionArgs);

        try
        {
            // An interrupted prompt counts as a refusal.
            return display.mSessionLogger.awaitEvent(title, message);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private int getCDMNextDriveLetterIndexToMap()
    {
        int ret = -1;

        // Searching starts at 2, so A and B are never given out.
        for (int i = 2; i < 26; i++)
            if (paths[i] == null)
            {
                ret = i;
                break;
            }

        return ret;
    }

    private int getIndex(char drive)
    {
        int c = drive - 'A';

        // Only indices 0..25, matching the array slots, pass this check.
        if (c < 0 || c > 25)
            throw new IllegalArgumentException("Invalid drive char: '" + drive + "'.  Error in hyperspace ether?");

        return c;
    }

    private String getPlainString(String path)
    {
        // At most one trailing slash is removed, so paths that differ only by that slash compare
        // as equal.
        return path.substring(0, path.length() - (path.endsWith("/") ? 1 : 0));
    }

    static boolean isCdmEnabled(Context context)
    {
        return FeatureFlagManager.getInstance().isFeatureEnabled(context.getString(R.string.cdmFeatureFlagKey),
            Boolean.TRUE);
    }

    private boolean mustPrompt(char drive, boolean write)
    {
        int driveIndex = getIndex(drive);
        return write ? writePrompt[driveIndex] : readPrompt[driveIndex];
    }

    private void promptDone(char drive, boolean write, boolean allowed)
    {
        int driveIndex = getIndex(drive);

        if (write)
        {
            writePrompt[driveIndex] = false;
            writeAllowed[driveIndex] = allowed;
        }
        else
        {
            readPrompt[driveIndex] = false;
            readAllowed[driveIndex] = allowed;
        }
    }

    boolean canRead(String path)
    {
        return canAccess(path, false);
    }

    boolean canWrite(String path)
    {
        return canAccess(path, true);
    }

    String resolvePath(String path, boolean physical)
    {
        // Only absolute paths of the form X:\... are resolved, and anything else yields null.
        if ((path.length() > 2) && (path.charAt(1) == ':') && (path.charAt(2) == '\\'))
        {
            // Dot segments are collapsed before the drive base is prepended. A path that climbs
            // above the root makes this return null.
            path = CDMPaths.resolveDotSegments(path);

            if (path == null) // Error if resolve error
                return null;

            // If the drive is unmapped, the base is null and null is returned.
            String basePath = getPath(getDriveFromPath(path));

            if (basePath == null)
                return null;

            String realPath = basePath + path.substring(3).replace('\\', File.separatorChar);

            // On legacy platforms the physical path is canonicalised, and it is returned only when
            // it is still under the drive's canonical base. This rejects escapes through symbolic
            // links.
            if (physical && DeviceUtils.isLegacyPlatform())
            {
                try
                {
                    realPath = new File(realPath).getCanonicalPath();

                    if (realPath.startsWith(new File(basePath).getCanonicalPath()))
                        return realPath;
                }
                catch (IOException e)
                {
                    // fall-through
                }

                return null;
            }
            else
                return realPath;
        }
        else
            return null;
    }

    String getPath(char drive)
    {
        int driveIndex = getIndex(drive);
        return paths[driveIndex];
    }

    boolean isDriveRemovable(char drive)
    {
        int driveIndex = getIndex(drive);
        return removable[driveIndex];
    }

    boolean isPathRemovable(String path)
    {
        return isDriveRemovable(getDriveFromPath(path));
    }

    public char getDriveFromPath(String path)
    {
        return Character.toUpperCase(path.charAt(0));
    }

    public String getVolumeName(String path)
    {
        int driveIndex = getIndex(getDriveFromPath(path));
        return volumeNames[driveIndex];
    }

    /**
     * Returns the one-based drive number that was freed, for example 3 for C, or -1 if no mapping
     * matched.
     */
    int unmapPath(String path)
    {
        int ret = -1;

        for (int i = 2; i < 26; i++)
        {
            if (paths[i] != null && getPlainString(paths[i]).equals(getPlainString(path)))
            {
                setDriveMapping((char) (i + 'A'), null, false, false, false, false, null);
                ret = i + 1;
                break;
            }
        }

        return ret;
    }

    void setDisplay(SessionComponents display)
    {
        this.display = display;
    }

    void setDriveMapping(char drive, String path, boolean promptRead, boolean promptWrite,
        boolean allowWrite, boolean isRemovable, String volumeLabel)
    {
        int driveIndex = getIndex(drive);

        paths[driveIndex] = path;

        // Clearing a mapping also resets every permission flag, so a later mapping to the same
        // letter starts from false.
        if (paths[driveIndex] != null)
        {
            readPrompt[driveIndex] = promptRead;
            writePrompt[driveIndex] = promptWrite;
            // Reading is always allowed on a new mapping, and only writing depends on the caller.
            readAllowed[driveIndex] = true;
            writeAllowed[driveIndex] = allowWrite;
            removable[driveIndex] = isRemovable;
        }
        else
        {
            readPrompt[driveIndex] = false;
            writePrompt[driveIndex] = false;
            readAllowed[driveIndex] = false;
            writeAllowed[driveIndex] = false;
            removable[driveIndex] = false;
        }

        volumeNames[driveIndex] = volumeLabel;
    }

    int mapDrive(String path, String accessMode, String name)
    {
        int mappedDrive = getCDMNextDriveLetterIndexToMap();

        // Returns 0 when the path overlaps an existing mapping, whether equal to it, inside it, or
        // containing it.
        for (int i = 2; i < 26; i++)
            if (paths[i] != null && path != null
                && (paths[i].contains(path) || paths[i].equals(path) || path
                    .contains(paths[i])))
                return 0;

        // When no letter is free, mappedDrive is -1, nothing is set, and 0 is returned, the same
        // value as an overlap.
        if (mappedDrive >= 2)
            setDriveMapping((char) (mappedDrive + 'A'), path, false, false,
                !accessMode.equals("mounted_ro"), true, name);

        return mappedDrive + 1;
    }

    private boolean canAccess(String path, boolean write)
    {
        // The drive is read only when there is a colon at index 1 and the path is longer than two
        // characters.
        if (path.length() > 2 && path.charAt(1) == ':')
        {
            char drive = getDriveFromPath(path);

            if (canAccess(drive, write))
            {
                // The prompt is shown only once per drive and mode. After an uninterrupted prompt,
                // promptDone records the answer and later calls use the stored result.
                if (mustPrompt(drive, write))
                {
                    boolean ok = doPrompt(drive, write);
                    if (!Thread.currentThread().isInterrupted())
                        promptDone(drive, write, ok);
                    return ok;
                }

                return true;
            }
        }

        return false;
    }
}
