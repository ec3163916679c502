/*
 * Button that adds one custom drawable state to the standard ones, so a state-list background can
 * show either a favorite look or a spinner look. setSpinner disables it while a request is
 * pending, and setFavorite ends that, stores the result and refreshes the drawable state.
 */
package com.pelvaro.client.Receiver.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

/**
 * Button showing the Favorite and spinner states of a resource
 */
public class FavoriteButton extends AppCompatButton
{

    private static final int[] favoriteStateSet = { R.attr.state_fav_selected };
    private static final int[] spinnerStateSet = { R.attr.state_spinner_enabled };

    private boolean favorite = false;
    private boolean spinning = false;

    public FavoriteButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void clearSpinner()
    {
        spinning = false;
        setEnabled(true);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace)
    {
        // One slot is reserved because at most one custom state is merged; spinning wins over
        // favorite when both flags are set.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (spinning)
        {
            Button.mergeDrawableStates(drawableState, spinnerStateSet);
        }
        else if (favorite)
        {
            Button.mergeDrawableStates(drawableState, favoriteStateSet);
        }
        return drawableState;
    }

    public void setFavorite(boolean favorite)
    {
        clearSpinner();
        this.favorite = favorite;
        if (favorite)
        {
            setSelected(true);
        }
        else
        {
            setSelected(false);
        }

        refreshDrawableState();
    }

    public void setSpinner()
    {
        spinning = true;
        // Changing the enabled flag makes the view recompute its drawable state, so the spinner
        // look shows without a manual refresh.
        setEnabled(false);
    }
}
