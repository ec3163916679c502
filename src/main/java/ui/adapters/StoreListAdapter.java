/*
 * RecyclerView adapter that binds a list of store entries to StoreViewHolder rows. Each holder
 * receives a color palette, the three listeners and the context. The constructor reads the palette
 * and a policy type from SecurePrefs once. setStores swaps in a new list and redraws every row.
 */
package ui.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.ui.StoreViewHolder;
import com.pelvaro.client.Receiver.util.SecurePrefs;

import java.util.List;

public class StoreListAdapter extends RecyclerView.Adapter<StoreViewHolder> {

    private List<IStoreRepository.StoreInput> storeList;
    private final StoreViewHolder.StoreClickListener selectListener;
    private final StoreViewHolder.StoreDeleteListener  editListener;
    private final StoreViewHolder.StoreEditListener actionListener;

    /**
     * Color values resolved from the color_storeArray resource, one per array entry in the same
     * order.
     */
    private  int[] colors;
    private int policyType =0;
    private final Context context;

    public StoreListAdapter(Context context, StoreViewHolder.StoreClickListener selectListener, StoreViewHolder.StoreDeleteListener  editListener,  StoreViewHolder.StoreEditListener actionListener) {
        this.context = context;
        this.selectListener = selectListener;
        this.editListener = editListener;
        this.actionListener = actionListener;
        TypedArray colorResource = context.getResources().obtainTypedArray(R.array.color_storeArray);
        colors = new int[colorResource.length()];
        // Read only here, so a later change to managePolicyType affects rows only in a newly
        // created adapter.
        policyType = SecurePrefs.getInstance().getInt("managePolicyType",0);
        for (int i=0; i<colorResource.length(); i++) {
            // Each entry's resource id is resolved to its color value with no theme applied.
            colors[i] = context.getResources().getColor(colorResource.getResourceId(i,0),null);
        }
        // The TypedArray is released once colors holds every resolved value.
        colorResource.recycle();
    }

    @Override
    public void onBindViewHolder(StoreViewHolder holder, int position) {
        // Guards binds that arrive while no list is set, although getItemCount already reports
        // zero in that case.
        if (storeList == null || storeList.isEmpty()) {
            return;
        }
        holder.bind(storeList.get(position),position);
    }

    @Override
    public StoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.store_view_item, parent, false);
        // Any nonzero policy type hides the delete control on each row as it is created; 0 keeps
        // it visible.
        if (policyType != 0)
            view.findViewById(R.id.store_delete).setVisibility(View.GONE);
        return new StoreViewHolder(view, colors, selectListener, editListener, actionListener, context);
    }

    public void setStores(List<IStoreRepository.StoreInput> storeList) {
        this.storeList = storeList;
        // Every row is rebound, since no per-item difference between the old and new list is
        // computed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list, as before the first setStores call, counts as zero items.
        if (storeList == null || storeList.isEmpty()) {
            return 0;
        }
        return storeList.size();
    }
}
