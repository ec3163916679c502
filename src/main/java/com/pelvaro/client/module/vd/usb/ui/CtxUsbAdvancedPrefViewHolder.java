/*
 * Holds the row view and context for the advanced-preferences row, which CtxUsbDeviceAdapter
 * creates for every list item that is not a CtxUsbDevice.
 */
package com.pelvaro.client.module.vd.usb.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

//<editor-fold desc="CtxUsbAdvancedPrefViewHolder class implementation">
class CtxUsbAdvancedPrefViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    private View view;
    private Context context;

    public CtxUsbAdvancedPrefViewHolder(View itemView, Context context)
    {
        super(itemView);
        this.view = itemView;
        this.context = context;
    }

    @Override
    public void onClick(View v)
    {

    }
}
//</editor-fold>
