/*
 * Feeds a RecyclerView with resources sorted by title, binding each through a ResourceViewHolder
 * that reports clicks to the shared listener.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.ui.ResourceViewHolder;

import java.util.Collections;
import java.util.List;

public class ResourceListAdapter extends RecyclerView.Adapter<ResourceViewHolder> {

    private List<Resource> resources;
    private final ResourceViewHolder.ResourceClickListener listener;

    public ResourceListAdapter(Context context, ResourceViewHolder.ResourceClickListener listener) {
        this.listener = listener;
    }

    /**
     * Uses String.compareTo, so ordering is case-sensitive by code unit; for example, "Zoom" sorts
     * before "apps".
     */
    private static int compareByName(Resource a, Resource b) {
        return (a.getTitle().compareTo(b.getTitle()));
    }

    private void sortResources() {
        if (resources != null && resources.size() > 0) {
            // Sorts the given list in place, so the caller's list is reordered too.
            Collections.sort(this.resources, (a, b) -> compareByName(a, b));
        }
    }

    @Override
    public void onBindViewHolder(ResourceViewHolder holder, int position) {
        // A null list counts as empty, in which case getItemCount reports 0 and nothing is bound.
        if (resources == null || resources.isEmpty()) {
            return;
        }
        holder.bind(resources.get(position));
    }

    @Override
    public int getItemCount() {
        if (resources == null || resources.isEmpty()) {
            return 0;
        }
        return resources.size();
    }

    @Override
    public ResourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.resource_view_item, parent, false);
        return new ResourceViewHolder(view, listener);
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
        sortResources();
        // Redraws every item, since the whole list may have changed and been reordered.
        notifyDataSetChanged();
    }
}
