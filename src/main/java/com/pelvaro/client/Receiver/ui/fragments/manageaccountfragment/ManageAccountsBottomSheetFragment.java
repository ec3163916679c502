/*
 * A bottom sheet listing the user's stores, opened fully expanded, with a trailing add-account
 * row. After the view is built, a store presenter is created with this fragment as its
 * StoreListView, and it calls back into showStores, onLoadingChanged, onError and showStatus.
 * Tapping a store saves it in selectedStore and then does one of three things: opens add-store for
 * policy placeholder stores, opens the migration feedback screen, or asks the host activity to log
 * in. When the feedback screen returns, onActivityResult resumes the login with the same
 * selectedStore. showStatus dismisses the sheet and opens either the web or the browser store
 * activity.
 */
package com.pelvaro.client.Receiver.ui.fragments.manageaccountfragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.StorePolicy;
import com.pelvaro.client.Receiver.contracts.StoreSelectionActions;
import com.pelvaro.client.Receiver.contracts.StoreListView;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.PolicyStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.ui.StoreViewHolder;
import com.pelvaro.client.Receiver.ui.activities.BaseActivity;
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity;
import com.pelvaro.client.Receiver.ui.cloudmigration.MigrationConstants;
import com.pelvaro.client.Receiver.ui.cloudmigration.activity.MigrationFeedbackActivity;
import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.ReceiverHelper;
import com.pelvaro.client.Receiver.util.SecurePrefs;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;
import org.parceler.Parcels;

import receiver.ui.ListDividerDecoration;
import launcher.ActivityLauncher;
import listitems.AddAccountItem;
import listitems.NoAccountItem;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class ManageAccountsBottomSheetFragment extends BottomSheetDialogFragment implements StoreListView {
    private RecyclerView recyclerView;
    AccountAdapter adapter;
    private StoreSelectionActions storeManager;
    /**
     * Null until a store row is tapped; needsMigrationFeedback, finishSelection and
     * onActivityResult all read it afterwards.
     */
    private IStoreRepository.StoreInput selectedStore = null;
    /**
     * Resolved from Koin by its named qualifier when the fragment is constructed.
     */
    public final CloudMigrationHelper cloudMigrationHelper = KoinJavaComponent.get(CloudMigrationHelper.class, QualifierKt.named("cloudMigrationHelper"));


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // On show, the Material bottom sheet container is forced to the expanded state, so the
        // whole list is visible rather than only the collapsed peek height.
        dialog.setOnShowListener(dialog1 -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog1;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    /**
     * Passes the cloud migration state to the migration helper when migration is enabled.
     *
     * @param status indicates whether migration is enabled/disabled for the store.
     */
    public void updateMigrationState(boolean status) {
        // When the helper is disabled this does nothing, so the state is never recorded.
        if (cloudMigrationHelper.isEnabled()) {
            cloudMigrationHelper.setMigrationState(status);
        }
    }

    /**
     * Relies on selectedStore being set; it is called only from handleSelection after a tap.
     * Because && short-circuits, eligibility and feedback are checked only for enabled,
     * non-aggregated stores.
     */
    protected boolean needsMigrationFeedback() {
        return cloudMigrationHelper.isEnabled() &&
                !selectedStore.getStore().isAggregated() &&
                cloudMigrationHelper.isEligible(selectedStore.getUserInput()) &&
                cloudMigrationHelper.isFeedbackRequired();
    }

    @Override
    public void onLoadingChanged(boolean shown) {
        if (shown) {
            ReceiverHelper.PlatformHelper.showProgress(getContext());
        } else {
            ReceiverHelper.PlatformHelper.dismissProgress(getContext());
        }
    }

    @Override
    public void onError(ErrorType errorType) {
        ReceiverHelper.PlatformHelper.showError(getContext(), getLayoutInflater(), errorType);
    }

    @Override
    public void showStatus(boolean isNative, String storeIdentifier) {
        Intent intent;
        // Native stores record migration state true and target the store web activity; other
        // stores record false and target the browser activity.
        if (isNative) {
            updateMigrationState(true);
            intent = new Intent(getContext(), ReceiverModule.getStoreWebActivityClass());
        } else {
            updateMigrationState(false);
            intent = new Intent(getContext(), ReceiverModule.getStoreBrowserActivityClass());
        }
        intent.putExtra("storeID", storeIdentifier);
         /** Launch the associated Web view **/
        dismiss();
        // The native path launches through the application's context, while the other path uses
        // the fragment's own context.
        if (isNative)
            ActivityLauncher.launchActivityWithIntent(CitrixApplication.getApplication().getContext(),ReceiverModule.getStoreWebActivityClass(),intent);
        else
            ActivityLauncher.startIntent(getContext(), intent);
    }

    private void initStoreManager() {
        // The presenter receives this fragment as its view, and auto-launch is turned off before
        // any stores are shown.
        storeManager = ReceiverModule.createStorePresenter(this);
        storeManager.setAutoLaunch(false);
    }

    private void launchAddStore(IStoreRepository.StoreInput selectedStore) {
        AppLog.debug("ManageAccountsFragment", "Launching Add Store Activity");
        // The cast holds because this is reached only for stores of type POLICY_DUMMY. The policy
        // carries the store address, and the web-interface flag comes from isAggregated. It is
        // wrapped with Parceler so it can travel as the "storePolicy" parcelable extra.
        PolicyStore tempStore = (PolicyStore) selectedStore.getStore();
        StorePolicy.Builder storePolicyBuilder = new StorePolicy.Builder(tempStore.getAddress());
        storePolicyBuilder.setWebInterfaceEnabled(tempStore.isAggregated());
        StorePolicy storePolicy = storePolicyBuilder.build();
        Bundle extras = new Bundle();
        extras.putParcelable("storePolicy", Parcels.wrap(storePolicy));
        Intent activityIntent = new Intent(getActivity(), ReceiverModule.getAddStoreActivityClass());
        activityIntent.putExtras(extras);
        ActivityLauncher.launchIntent(getActivity(), activityIntent);
    }

    private void launchMigrationFeedback() {
        // Skips the launch when the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            // Started through the fragment, so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(new Intent(getActivity(), MigrationFeedbackActivity.class), MigrationConstants.getRequestCode());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login resumes only when the result code equals the migration request code and the
        // fragment is still attached. The host must also be a PreferencesActivity; the smart card
        // reader is taken by casting the context to BaseActivity.
        if ((resultCode == MigrationConstants.getRequestCode()) && (getContext() != null)) {
            if (getActivity() instanceof PreferencesActivity) {
                ((PreferencesActivity) getActivity()).loginToStore(selectedStore,
                        storeManager,
                        ((BaseActivity) getContext()).getSmartCardReader());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(com.pelvaro.Receiver.droid.ADDVALUEPART.R.layout.manage_account_bottomsheet_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Handler handler = new Handler(Looper.getMainLooper());
        // The adapter starts with this empty list and is filled later by showStores.
        ArrayList<Object> items = new ArrayList<>();
        recyclerView = view.findViewById(com.pelvaro.Receiver.droid.ADDVALUEPART.R.id.manage_accounts_recycler_view);
        final LinearLayoutManager llManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llManager);
        recyclerView.addItemDecoration(new ListDividerDecoration(recyclerView.getContext(), llManager.getOrientation()));
        adapter = new AccountAdapter(items);
        recyclerView.setAdapter(adapter);

        // Posting defers presenter creation until after onViewCreated returns. The adapter is
        // already assigned by then, so early showStores calls have a list to fill.
        handler.post(() -> initStoreManager());
    }

    @Override
    public void showStoreDetails(IStoreRepository.StoreInput store) {

    }

    @Override
    public IStoreRepository.StoreInput getSelectedStore() {
        return null;
    }

    @Override
    public void showStores(java.util.List<IStoreRepository.StoreInput> stores) {
        // Rebuilds the rows in order: the stores, then NoAccountItem if there are none, then
        // AddAccountItem when managePolicyType is 0, which is also the default when the key is
        // absent. For example, two stores with type 0 give three rows (store, store, add), and no
        // stores with type 1 give only the no-account row.
        adapter.items.clear();
        adapter.items.addAll(stores);
        if (stores.size() == 0) {
            adapter.items.add(new NoAccountItem());
        }
        if (SecurePrefs.getInstance().getInt("managePolicyType", 0) == 0) {
            adapter.items.add(new AddAccountItem());
        }
        // A full refresh, since the list contents are replaced wholesale.
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds a mixed list of store inputs and marker items, and picks each row's view type with
     * instanceof.
     */
    private class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Object> items;
        /**
         * Loaded once from the store color array and handed to every store row holder.
         */
        private int[] colors;
        /**
         * These Integer fields unbox when returned from getItemViewType or compared with the int
         * viewType, so == compares values.
         */
        public final Integer TYPE_ADD = 1;
        public final Integer TYPE_ACCOUNT = 0;
        public final Integer TYPE_NO_ACCOUNT = 2;

        AccountAdapter(List<Object> items) {
            this.items = items;
            this.colors = ReceiverHelper.PlatformHelper.getColorArray(getContext(), com.pelvaro.Receiver.droid.ADDVALUEPART.R.array.color_storeArray);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Any item that is neither marker is treated as a store and is later cast to
            // StoreInput when bound.
            if (items.get(position) instanceof AddAccountItem) {
                return TYPE_ADD;
            } else if (items.get(position) instanceof NoAccountItem){
                return TYPE_NO_ACCOUNT;
            } else {
                return TYPE_ACCOUNT;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only store rows need binding; the add and no-account rows show static layouts.
            if (holder instanceof StoreItemViewHolder) {
                StoreItemViewHolder storeViewHolder = (StoreItemViewHolder) holder;
                storeViewHolder.storeName.setText(
                        StoreViewHolder.getStoreTitle((IStoreRepository.StoreInput) items.get(position)));
                storeViewHolder.storeImage.setText(
                        StoreViewHolder.getStoreLetter((IStoreRepository.StoreInput) items.get(position)));
                storeViewHolder.storeUsername.setText(
                        ReceiverHelper.getStoreRefUrl((IStoreRepository.StoreInput) items.get(position)));
                // The color is chosen by position from the colors array. The background is checked
                // by drawable class because each class sets its color differently; any other
                // drawable type keeps its color.
                int color = StoreViewHolder.getColor(position, storeViewHolder.colors);
                Drawable background = storeViewHolder.storeImage.getBackground();
                if (background instanceof ShapeDrawable) {
                    ((ShapeDrawable) background).getPaint().setColor(color);
                } else if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setColor(color);
                } else if (background instanceof ColorDrawable) {
                    ((ColorDrawable) background).setColor(color);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_ADD) {
                return new AddAccountViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(com.pelvaro.Receiver.droid.ADDVALUEPART.R.layout.manage_account_dialog_addaccount_display_item, parent, false), parent);
            } else if ((TYPE_NO_ACCOUNT == viewType)) {
                return new NoAccountViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(com.pelvaro.Receiver.droid.ADDVALUEPART.R.layout.manage_account_noaccount_present, parent, false), parent);

            } else {
                return new StoreItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(com.pelvaro.Receiver.droid.ADDVALUEPART.R.layout.manage_account_bottomsheet_dialog_item, parent, false), parent, this.colors);
            }
        }
    }

    private class NoAccountViewHolder extends RecyclerView.ViewHolder {
        NoAccountViewHolder(View itemView, ViewGroup parent) {
            super(itemView);
        }
    }

    private class AddAccountViewHolder extends RecyclerView.ViewHolder {

        AddAccountViewHolder(final View itemView, ViewGroup parent) {
            super(itemView);
            itemView.setOnClickListener(view -> onClick(view));
        }

        private void onClick(View view) {
            // NO_POSITION means the row is being removed or not yet laid out, so the tap is
            // ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                // The sheet is dismissed first, then the add-store activity is launched.
                dismiss();
                ActivityLauncher.launchActivity(getContext(), ReceiverModule.getAddStoreActivityClass());
            }
        }
    }

    private class StoreItemViewHolder extends RecyclerView.ViewHolder {
        TextView storeName;
        TextView storeImage;
        TextView storeUsername;
        int[] colors;

        StoreItemViewHolder(View itemView, ViewGroup parent, int[] colors) {
            super(itemView);
            // Hands the fragment's context to StoreViewHolder's static setter before its title,
            // letter and color helpers are used during binding.
            com.pelvaro.client.Receiver.ui.StoreViewHolder.setContext(getContext());
            storeName = itemView.findViewById(com.pelvaro.Receiver.droid.ADDVALUEPART.R.id.bs_store_name);
            storeUsername = itemView.findViewById(com.pelvaro.Receiver.droid.ADDVALUEPART.R.id.bs_store_username);
            storeImage = itemView.findViewById(com.pelvaro.Receiver.droid.ADDVALUEPART.R.id.bs_store_image);
            itemView.setOnClickListener(view -> onItemClick(view));
            this.colors = colors;
        }

        private void onItemClick(View view) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                // Stored on the fragment rather than the holder, so the feedback result handler
                // can find the same store later.
                selectedStore = (IStoreRepository.StoreInput) adapter.items.get(getAdapterPosition());
                handleSelection();
            }
        }

        /**
         * After store selection is complete, starts the login to the selected store.
         */
        private void finishSelection() {
            IStoreRepository.StoreInput selected = selectedStore;
            if (selected.getStore().isAggregated()) {
                // Aggregated stores mark feedback as pending before the login starts.
                cloudMigrationHelper.setFeedbackPending(true);
            }
            if (getContext() != null) {
                // Login happens only when the fragment is attached and the host is a BaseActivity;
                // otherwise the tap has no further effect.
                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).loginToStore(selectedStore,
                            storeManager,
                            ((BaseActivity) getContext()).getSmartCardReader());
                }
            }

        }

        /**
         * Upon selection of a store from manage accounts list, perform the following:
         * 1. Launch Add Store screen if store type is Policy.
         * 2. Launch Migration feedback screen, if feedback is required.
         * 3. Initiate login to the selected store.
         */
        private void handleSelection() {
            if (selectedStore.getStore().getStoreType() == Store.StoreType.POLICY_DUMMY) {
                launchAddStore(selectedStore);
            } else {
                // On the feedback path, login is not started here; it waits for the feedback
                // activity's result in onActivityResult.
                if (needsMigrationFeedback()) {
                    launchMigrationFeedback();
                } else {
                    finishSelection();
                }
            }
        }
    }

}
