/*
 * Holds one published resource's catalogue data and its icon, and lets observers hear when the
 * icon changes. Raw strings from the feed are turned into enum values through the nested
 * fromString parsers as they are set, so later checks compare enums rather than text. The icon is
 * stored twice, as a plain field and as LiveData, and each setBitmap call updates both and then
 * notifies Observable listeners. Subclasses supply the launch URL and type name.
 */
package com.pelvaro.client.Receiver.repository.stores;

import android.graphics.Bitmap;

import androidx.lifecycle.MutableLiveData;

import com.pelvaro.client.Receiver.util.AndroidUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

public abstract class Resource extends Observable
{

    public enum ResourceResponseType {
        LAUNCH,
        ADD_FAVOURITE,
        REMOVE_FAVOURITE,
        DISMISS,
        INVALID_REQUEST,
        APPLICATION_ERROR_OCCURRED
    }

    public enum ClientType
    {
        ICA,
        ANDROID,
        CONTENT,
        UNKOWN;

        /**
         * Matching is by case-insensitive substring, checked in the order ANDROID, ICA, CONTENT,
         * so "android-ica" gives ANDROID. A null argument throws NullPointerException.
         */
        public static ClientType fromString(String mode)
        {
            if (mode.toLowerCase().contains(ANDROID.name().toLowerCase()))
            {
                return ANDROID;
            }
            if (mode.toLowerCase().contains(ICA.name().toLowerCase()))
            {
                return ICA;
            }
            if (mode.toLowerCase().contains(CONTENT.name().toLowerCase()))
            {
                return CONTENT;
            }
            return UNKOWN;
        }
    }

    public enum ResourceType
    {
        APPLICATION,
        DESKTOP,
        DOCUMENT,
        SESSION,
        UNKNOWN,
        SAAS,
        PUBLISHED_CONTENT,
        XENMOBILE_APP,
        CITRIX_FILES;

        /**
         * DESKTOP is tested before APPLICATION, so "desktopapplication" gives DESKTOP. "app" and
         * "session" must match whole, so "sessions" falls through to UNKNOWN. SAAS,
         * PUBLISHED_CONTENT, XENMOBILE_APP and CITRIX_FILES are never returned here.
         */
        public static ResourceType fromString(String t)
        {
            if (t.toLowerCase(Locale.ENGLISH).contains(DESKTOP.name().toLowerCase(Locale.ENGLISH)))
            {
                return DESKTOP;
            }
            else if (t.toLowerCase(Locale.ENGLISH).contains(APPLICATION.name().toLowerCase(Locale.ENGLISH)))
            {
                return APPLICATION;
            }
            else if (t.equalsIgnoreCase("app"))
            {
                return APPLICATION;
            }
            else if (t.equalsIgnoreCase("session"))
            {
                return SESSION;
            }
            else if (t.toLowerCase(Locale.ENGLISH).contains(DOCUMENT.name().toLowerCase(Locale.ENGLISH)))
            {
                return DOCUMENT;
            }
            return UNKNOWN;
        }
    }
    private String resourceId;
    private String title;
    private String description;
    private boolean favourite;
    private boolean pinned;
    private ResourceType resourceType;
    /**
     * Icon sizes in pixels, filled by addSize in the order received.
     */
    private List<Integer> sizes = new ArrayList<>();
    private List<ClientType> clientTypes = new ArrayList<>();
    /**
     * LiveData view of the icon for UI observers, kept in step with currentBitmap by setBitmap.
     */
    private MutableLiveData<Bitmap> bitmapHolder = new MutableLiveData<>();
    private Bitmap currentBitmap;
    private String url;

    public Resource()
    {
    }

    public Resource(String id)
    {
        resourceId = id;
    }

    public void addClientType(String clientType)
    {
        clientTypes.add(ClientType.fromString(clientType));
    }

    /**
     * Each string is parsed on its own, and duplicates are kept.
     */
    public void addClientTypes(List<String> list)
    {
        if (list.isEmpty())
        {
            return;
        }
        for (String type : list)
        {
            addClientType(type);
        }
    }

    /**
     * A non-numeric string throws NumberFormatException, so "48" adds 48 but "48px" fails.
     */
    public void addSize(String size)
    {
        sizes.add(Integer.parseInt(size));
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * Gives the largest recorded size, for example 64 for sizes 16, 64 and 32.
     */
    public Integer getMaxSize()
    {
        if (sizes.isEmpty())
        {
            // With no sizes recorded, a default of 32 is used.
            return 32;
        }
        for (Integer i : sizes)
        {
            i.intValue();
        }
        int max = Collections.max(sizes);
        new StringBuilder().append(" Max:").append(max);
        return max;
    }

    public String getResourceId()
    {
        return resourceId;
    }

    public synchronized Bitmap getBitmap()
    {
        return currentBitmap;
    }

    public MutableLiveData<Bitmap> getBitmapHolder()
    {
        return bitmapHolder;
    }

    public String getDescription()
    {
        return description;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Linear scan with identity comparison, which is sound for enum constants.
     */
    public boolean supportsClientType(ClientType currentClientType)
    {
        for (ClientType type : clientTypes)
        {
            if (type == currentClientType)
            {
                return true;
            }
        }

        return false;
    }

    public boolean isFavourite()
    {
        return favourite;
    }

    public boolean isPinned()
    {
        return pinned;
    }

    /**
     * A DOCUMENT whose URL is present but fails AndroidUtil.isValidUrl matches no type at all.
     * With a null URL, the plain comparison applies.
     */
    public boolean matchesType(ResourceType type)
    {
        if (resourceType == ResourceType.DOCUMENT && getUrl() != null)
        {
            if (!AndroidUtil.isValidUrl(getUrl()))
            {
                return false;
            }
        }
        return resourceType == type;
    }

    public abstract URL getLaunchUrl();

    public abstract String getTypeName();

    public void setUrl(String resensw9summaryurl)
    {
        url = resensw9summaryurl;
    }

    public void setFavourite(boolean favourite)
    {
        this.favourite = favourite;
    }

    public void setPinned(boolean pinned)
    {
        this.pinned = pinned;
    }

    /**
     * Synchronized with getBitmap, so a reader sees either the old or the new icon.
     */
    public synchronized void setBitmap(Bitmap bitmap)
    {
        currentBitmap = bitmap;
        // postValue lets this run off the main thread, and LiveData observers get the value later
        // on the main thread.
        bitmapHolder.postValue(bitmap);
        // Observable.notifyObservers does nothing unless the changed flag is set first.
        setChanged();
        notifyObservers();
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        // The id line is always written, even as "mId=null", while title and type lines are left
        // out when unset.
        sb.append("mId=").append(resourceId).append('\n');
        if (title != null)
        {
            sb.append("mTitle=").append(title).append('\n');
        }
        if (resourceType != null)
        {
            sb.append("mResType=").append(resourceType).append('\n');
        }

        return sb.toString();
    }

    /**
     * The raw type string is parsed at once, so an unrecognised value is stored as UNKNOWN.
     */
    public void setResourceType(String type)
    {
        this.resourceType = ResourceType.fromString(type);
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setTitle(String blob)
    {
        title = blob;
    }
}
