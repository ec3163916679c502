/*
 * Holds the views for one store row: a colored letter badge, a title and an address, with delete,
 * edit and whole-row clicks forwarded to three listener interfaces. bind fills the views from a
 * StoreInput and its list position. The static helpers derive the badge letter, the title and the
 * color from a store, and they can also be called without a holder. The title and letter helpers
 * read string resources through a context kept in a static field that each constructor sets, so a
 * holder must have been built before they reach a branch that reads a resource.
 */
package com.pelvaro.client.Receiver.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;

/**
 * Store View Holder , View items managed by the Store Recycler View Adapter
 */
public class StoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    /**
     * Shared by every holder; each constructor overwrites it with the context it receives.
     */
    private static Context appContext;
    private final TextView logoView;
    private final TextView titleView;
    private final TextView urlView;
    private final StoreClickListener clickListener;
    private final StoreDeleteListener deleteListener;
    private final StoreEditListener editListener;
    private ImageButton deleteButton;
    private ImageButton editButton;
    private IStoreRepository.StoreInput store;
    private int[] colors;
    /**
     * Stays -1 until bind; getColor maps any negative position to the first color.
     */
    private int position = -1;
    private String letter;

    /**
     * Single Store Item View Holder
     * @param itemView Store View
     * @param colors Color array for selection
     * @param clickListener Listener for click events on single store item view
     * @param deleteListener Listener for Delete click events on single store item view
     * @param editListener Listener for Edit click events on single store item view
     * @param context Current Context
     */
    public StoreViewHolder(View itemView, int[] colors, StoreClickListener clickListener, StoreDeleteListener deleteListener, StoreEditListener editListener, Context context)
    {
        super(itemView);

        this.colors = colors;
        StoreViewHolder.setContext(context);
        itemView.setOnClickListener(this);
        logoView = (TextView) itemView.findViewById(R.id.store_img);
        titleView = (TextView) itemView.findViewById(R.id.store_tv_title);
        urlView = (TextView) itemView.findViewById(R.id.store_tv_url);
        deleteButton = (ImageButton) itemView.findViewById(R.id.store_delete);
        // The listener reads the store field at click time, so it reports whichever store was
        // bound last. The deleteListener field assigned below is already set by then, because
        // clicks only arrive after construction.
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                StoreViewHolder.this.deleteListener.onStoreDelete(store);
            }
        });

        this.deleteListener = deleteListener;
        this.clickListener = clickListener;

        new Handler(Looper.getMainLooper())
        {
            void reloadLogo()
            {
                updateLogo();
            }

            @Override
            public void handleMessage(Message inputMessage)
            {
                switch (inputMessage.what)
                {
                    case 1:
                        post(() -> {
                            reloadLogo();
                        });
                        break;
                }
            }
        };
        this.editListener = editListener;
        editButton = (ImageButton) itemView.findViewById(R.id.store_edit);
        // Edit passes along the same color, letter and title the row shows, so the edit screen can
        // match the badge.
        editButton.setOnClickListener(v -> {
            onEditClicked(v);
        });
        editButton.setVisibility(View.VISIBLE);
    }

    public static String getStoreLetter(IStoreRepository.StoreInput store)
    {
        String letter = "";
        // Storefront and discovery stores use the first character of their title in upper case,
        // e.g. "sales" gives "S", and a null or empty title falls back to a string resource. The
        // other listed types use a fixed letter or a resource, and any type not listed returns the
        // empty string.
        switch (store.getStore().getStoreType())
        {
            case DISCOVERY_STORE:
            case CITRIX_STOREFRONT:
                letter = getStoreTitle(store);
                if (letter == null || letter.isEmpty())
                {
                    letter = getContext().getResources().getString(R.string.store_list_SF);
                }
                else
                {
                    letter = letter.toUpperCase().substring(0, 1);
                }

                break;
            case POLICY_DUMMY:
                letter = "M";
                break;

            case CITRIX_PNA:

                letter = getContext().getResources().getString(R.string.store_list_PNA);
                break;

            case CITRIX_WI_STORE:

                letter = getContext().getResources().getString(R.string.store_list_WI);
                break;
        }

        return letter;
    }

    /**
     * Colors repeat by position: with five colors, position 7 gives index 7 % 5 = 2. The array
     * must not be empty, since both the modulo and the index fail on length 0.
     */
    public static int getColor(int position, int[] colors)
    {
        if (position < 0)
        {
            return colors[0];
        }
        position = position % colors.length;
        return colors[position];
    }

    public static Context getContext()
    {
        return appContext;
    }

    public static String getStoreTitle(IStoreRepository.StoreInput store)
    {
        String title = "";
        // Discovery stores and any unlisted type fall to the default branch and show the text the
        // user entered.
        switch (store.getStore().getStoreType())
        {
            case CITRIX_STOREFRONT:
                    //check if it's demo account, use different title
                    String url = store.getStore().getAddress();
                    // A storefront whose address starts with the fixed demo prefix gets the demo
                    // account title and skips the name lookup.
                    if (url.toLowerCase().startsWith("https://demo-store.example"))
                    {
                        title = getContext().getResources().getString(R.string.store_list_DemoAccount_full);
                        break;
                    }
                    // Without a stored name, the title is the part after the last slash: an
                    // address ending "/sales" gives "sales". One that ends in a slash gives an
                    // empty string, so the whole address is used.
                    title = store.getStore().getStoreName();
                    if (title == null || title.isEmpty())
                    {
                        //use substring after last slash
                        title = url.substring(url.lastIndexOf('/') + 1);
                        if (title == null || title.isEmpty())
                        {
                            //just use full string
                            title = url;
                        }
                    }
                break;
            case POLICY_DUMMY:
                // This case reads the string through the application object instead of the static
                // context.
                title = CitrixApplication.getApplication().getString(R.string.managed_store);
                break;
            case CITRIX_PNA:
                title = getContext().getResources().getString(R.string.store_list_PNA_full);
                break;

            case CITRIX_WI_STORE:

                title = getContext().getResources().getString(R.string.store_list_WI_full);
                break;
            default:
                title = store.getUserInput();
                break;
        }

        return title;
    }

    private void onEditClicked(View v)
    {
        String letter = getStoreLetter(store);
        int c = getColor(position, colors);
        editListener.onStoreEdit(store, c, letter, getStoreTitle(store));
    }

    public static void setContext(Context context)
    {
        appContext = context;
    }

    /**
     * Reads the letter and position fields, so callers must set both first, as bind does. The
     * background is recolored in place only for shape, gradient or color drawables; any other kind
     * keeps its color.
     */
    private void updateLogo()
    {
        logoView.setText(letter);
        int c = getColor(position, colors);
        Drawable drawable = logoView.getBackground();
        if (drawable instanceof ShapeDrawable)
        {
            ((ShapeDrawable) drawable).getPaint().setColor(c);
        }
        else if (drawable instanceof GradientDrawable)
        {
            ((GradientDrawable) drawable).setColor(c);
        }
        else if (drawable instanceof ColorDrawable)
        {
            ((ColorDrawable) drawable).setColor(c);
        }
    }

    /**
     * Called to bind the Store Item with the corresponding view
     * @param store Current store item to bind the view
     * @param position Position of the view to be bound in the Recycler View
     */
    public void bind(IStoreRepository.StoreInput store, int position)
    {
        this.store = store;
        titleView.setText(getStoreTitle(store));
        urlView.setText(this.store.getStore().getUrl().toString());
        this.letter = getStoreLetter(this.store);
        this.position = position;
        updateLogo();
    }

    @Override
    public void onClick(View v)
    {
        // Row clicks report the bound store, which is null if bind has not run yet.
        this.clickListener.onStoreClick(this.store);
    }

    public interface StoreClickListener
    {
        void onStoreClick(IStoreRepository.StoreInput store);
    }

    public interface StoreDeleteListener
    {
        void onStoreDelete(IStoreRepository.StoreInput store);
    }

    public interface StoreEditListener
    {
        void onStoreEdit(IStoreRepository.StoreInput store, int color, String letter, String title);
    }
}
