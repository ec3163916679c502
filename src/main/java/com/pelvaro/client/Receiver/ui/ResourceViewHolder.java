/*
 * Shows one resource in a RecyclerView row: bind() fills the title, favorite state and image from
 * a Resource and subscribes this holder as an Observer of it. When that resource notifies
 * observers, update() sends a message to a Handler on the main looper, which calls bindImage()
 * again, so the image is refreshed on the UI thread. Taps on the favorite button, info button,
 * image or title are passed to the ResourceClickListener along with the bound resource. bind()
 * must run before any click or update, since those paths read the resource field.
 */
package com.pelvaro.client.Receiver.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;

import java.util.Observable;
import java.util.Observer;

/**
 * Resource Item View Holder
 */
public class ResourceViewHolder extends RecyclerView.ViewHolder implements Observer, View.OnClickListener
{
    private final ImageView imageView;
    private final TextView titleView;
    private final FavoriteButton favoriteButton;
    private final Button infoButton;
    private final ResourceClickListener listener;
    /**
     * Runs on the main looper so image changes made from update() are applied on the UI thread,
     * whichever thread called notifyObservers.
     */
    private final Handler handler;
    /**
     * Holds the resource from the latest bind() and is null until then; the image reload and the
     * click callbacks all read this field.
     */
    private Resource resource;

    /**
     * @param itemView         The view holds the resource view for a particular resource
     * @param resourceListener Listens for actions on Resource Items
     */
    public ResourceViewHolder(View itemView, ResourceClickListener resourceListener)
    {
        super(itemView);

        itemView.setOnClickListener(this);
        imageView = (ImageView) itemView.findViewById(R.id.res_img);
        titleView = (TextView) itemView.findViewById(R.id.res_tv_title);
        favoriteButton = (FavoriteButton) itemView.findViewById(R.id.res_fav_button);
        infoButton = (Button) itemView.findViewById(R.id.res_info_button);
        favoriteButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        imageView.setOnClickListener(this);
        titleView.setOnClickListener(this);

        favoriteButton.setVisibility(View.VISIBLE);
        if (resource != null && resource instanceof SfResource)
        {
            if (((SfResource) resource).getMamRequired())
            {
                // hide the favorite button when MAM is required
                favoriteButton.setVisibility(View.GONE);
            }
        }

        listener = resourceListener;
        // Message code 1 is the only case handled; messages with any other code are ignored.
        handler = new Handler(Looper.getMainLooper())
        {
            void reloadImage()
            {
                bindImage();
            }

            @Override
            public void handleMessage(Message inputMessage)
            {
                switch (inputMessage.what)
                {
                    case 1:
                        // The reload is posted again to this same main-looper handler, so it runs
                        // on a later pass of the message queue and then reads whatever resource is
                        // bound at that moment.
                        post(() -> {
                            reloadImage();
                        });
                        break;
                }
            }
        };
    }

    private void bindImage()
    {
        // When the resource has no bitmap, the default resource image is shown instead.
        Bitmap bitmap = resource.getBitmap();
        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
        }
        else
        {
            imageView.setImageResource(R.mipmap.ic_default_resource_image);
        }
    }

    public void bind(Resource resource)
    {

        // A recycled holder first stops observing its old resource, so later changes to that item
        // cannot redraw this row.
        if (this.resource != null)
        {
            this.resource.deleteObserver(this);
        }
        this.resource = resource;
        // The argument must be non-null, because addObserver is called on it directly.
        this.resource.addObserver(this);

        titleView.setText(this.resource.getTitle());
        favoriteButton.setFavorite(resource.isPinned());

        // Non-SfResource items always show the button.
        if (this.resource instanceof SfResource)
        {
            // Both branches set visibility explicitly, because a recycled row may still carry GONE
            // from an earlier MAM-required resource.
            if (((SfResource) this.resource).getMamRequired())
            {
                // favorites are not offered for resources that require MAM
                favoriteButton.setVisibility(View.GONE);
            }
            else
            {
                favoriteButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            favoriteButton.setVisibility(View.VISIBLE);
        }

        bindImage();
    }

    /**
     * Touch Listener for the resource items or its sub-items
     * @param view View which received the onClick event
     */
    @Override
    public void onClick(View view)
    {
        if (view.getId() == favoriteButton.getId())
        {
            // The spinner is shown only when the listener returns true; if it returns false, the
            // button is left as it is.
            if (listener.onFavoriteClick(this.resource))
            {
                favoriteButton.setSpinner();
            }
        }
        else if (view.getId() == infoButton.getId())
        {
            listener.onInfoClick(this.resource);
        }
        else if (view.getId() == imageView.getId() || view.getId() == titleView.getId())
        {
            listener.onResourceClick(this.resource);
        }
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // Compares against the currently bound resource, so notices from any other Observable
        // cause no reload.
        if (o.equals(this.resource))
        {
            handler.obtainMessage(1).sendToTarget();
        }
    }

    public interface ResourceClickListener
    {
        void onResourceClick(Resource resource);

        void onInfoClick(Resource resource);

        boolean onFavoriteClick(Resource resource);
    }
}
