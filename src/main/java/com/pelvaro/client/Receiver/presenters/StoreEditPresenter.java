/*
 * Presents one saved store's gateway and authentication settings and writes the user's changes
 * back through the store repository. addStore must run first, since nearly every other method
 * dereferences storeRecord and its Store. The list-state queries compare the active gateway with
 * the store's gateway list by normalized host. getAllTags rebuilds the authTypes list that
 * getPageCount and setPageIndex later index, so it has to run before either of them. removeStore
 * logs off all sessions through a use case, and only on success calls removeStoreAfterLogoff to
 * drop the store's local data.
 */
package com.pelvaro.client.Receiver.presenters;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.EmptyRequest;
import app.storeflow.ResponseWithErrorKind;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.contracts.ResourceListState;
import com.pelvaro.client.Receiver.contracts.StoreEditView;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.mdm.MDMHelper;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.UrlUtils;

import app.featureflag.FeatureFlags;
import lease.LeaseSyncManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class StoreEditPresenter implements ResourceListState {
    private final StoreEditView view;
    /**
     * Sort position given by addStore and returned unchanged by getSortOrder.
     */
    private int index;
    /**
     * Record being edited; null until addStore runs, so most getters throw NullPointerException if
     * called earlier.
     */
    private IStoreRepository.StoreInput storeRecord;
    private String title;
    private String subtitle;
    /**
     * Display labels returned by getAllTags, index-aligned with authTypes.
     */
    private ArrayList<String> authTypeNames;
    /**
     * Auth types in the same order as authTypeNames, so row i in the view's list maps to
     * authTypes.get(i); only getAllTags rebuilds it.
     */
    private ArrayList<AuthType> authTypes;
    public StoreEditPresenter(UseCaseHandler useCases, StoreEditView view) {
        this.view = view;
        this.authTypeNames = new ArrayList<String>();
        this.authTypes = new ArrayList<AuthType>();
     }

    /**
     * Two URLs count as the same gateway when their normalized string forms match ignoring case,
     * so letter case alone never separates them.
     */
    private static boolean sameHost(URL a, URL b) {
        return UrlUtils.normalizeUrl(a).equalsIgnoreCase(UrlUtils.normalizeUrl(b));
    }
    /**
     * Walks AuthType.values() in declaration order. For every handled type it appends a label to
     * the returned list and the enum itself to this.authTypes at the same position, keeping the
     * two lists parallel. UNKNOWN and any unhandled type are left out of both, so the lists can be
     * shorter than the enum. It appends without clearing, so the caller must clear authTypes
     * first, as getAllTags does.
     */
    private ArrayList<String> buildAuthTypeNames(){
        ArrayList<String> xlTypes = new ArrayList<>();
        final AuthType[] authTypes = AuthType.values();
        for (AuthType authType : authTypes) {
            switch (authType) {
                case CERT:
                    xlTypes.add("Cert");
                    this.authTypes.add(authType);
                    break;

                case CERT_AND_DOMAIN:
                    xlTypes.add("Cert and Domain");
                    this.authTypes.add(authType);
                    break;

                case CERT_AND_RSA:
                    xlTypes.add("Cert and RSA");
                    this.authTypes.add(authType);
                    break;

                case DOMAIN:
                    xlTypes.add("Domain");
                    this.authTypes.add(authType);
                    break;

                case DOMAIN_AND_RSA:
                    xlTypes.add("Domain and RSA");
                    this.authTypes.add(authType);
                    break;

                case NONE:
                    xlTypes.add("Anonymous");
                    this.authTypes.add(authType);
                    break;

                case RSA:
                    xlTypes.add("RSA");
                    this.authTypes.add(authType);
                    break;

                case SMS:
                    xlTypes.add("SMS");
                    this.authTypes.add(authType);
                    break;

                case GATEWAY_KNOWS:
                    xlTypes.add("Gateway Knows");
                    this.authTypes.add(authType);
                    break;

                case UNKNOWN:
                    break;
                // Reached only for enum constants not listed above; they are logged and get no
                // label.
                default:
                    AppLog.info("StoreEditPresenter",
                            ":AuthType to String can't be done, as this authtype is unknown at time of writing this code Ordinal:" + authType.ordinal() + " value:" + authType.toString());
                    break;
            }
        }
        return xlTypes;
    }

    /**
     * Persists the store's secure and offline flags. When createStoreInput returns null, the
     * edited record itself goes to getStoreIndex. Otherwise the flags are copied onto the returned
     * input's store, which then goes to getStoreStatusCode.
     */
    private void saveStore(){
        IStoreRepository repository = DependencyFactory.createStoreRepository();
        IStoreRepository.StoreInput first = repository.createStoreInput(this.storeRecord.getUserInput(), this.storeRecord.getStore());
        if (first == null) {
            repository.getStoreIndex(this.storeRecord.getUserInput(), this.storeRecord.getStore());
        } else {
            first.getStore().setSecure(this.storeRecord.getStore().isSecure());
            first.getStore().setOffline(this.storeRecord.getStore().isOffline());
            repository.getStoreStatusCode(this.storeRecord.getUserInput(), first.getStore());
        }
    }

    /**
     * Finds where the active gateway's auth type sits in authTypes, so the view can preselect it.
     * It returns 0 when there is no gateway and also when the type is missing from the list, which
     * cannot be told apart from a real match at position 0. It depends on getAllTags having filled
     * authTypes; with an empty list it returns 0.
     */
    @Override
    public int getPageCount(){
        Gateway gateway = storeRecord.getStore().getGateway();
        if(gateway == null){
           return 0;
        }
        for(int i = 0; i < authTypes.size(); i++){
            if(authTypes.get(i) == gateway.getAuthType()){
               return i;
            }
        }
        return 0;
    }

    /**
     * Lists every gateway URL, or a single "<Not Present>" entry when the list is null or empty,
     * so the view always has at least one row.
     */
    @Override
    public List<String> getTags(){
        ArrayList<String> xlTags = new ArrayList<String>();
        List<Gateway> gateways = storeRecord.getStore().getGateways();
        if(gateways == null || gateways.size() == 0){
            xlTags.add("<Not Present>");
        } else {
            for (Gateway o : gateways) {
                xlTags.add(o.getUrl().toString());
            }
        }
        return xlTags;
    }

    /**
     * True when there is no active gateway, or when some listed gateway shares its host with the
     * active one. For example, an active gateway on host h with the list [x, h] returns true at
     * the second entry. A null gateway list gives false.
     */
    @Override
    public boolean isEmpty(){
        Gateway gateway = storeRecord.getStore().getGateway();
        if(gateway == null){
           return true;
        } else {
            List<Gateway> gateways = storeRecord.getStore().getGateways();
            if (gateways == null) {
                return false;
            } else {
                for (Gateway o : storeRecord.getStore().getGateways()) {
                    if(sameHost(gateway.getUrl(), o.getUrl())){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when some listed gateway shares the active gateway's host but carries a different
     * auth type; having no gateway or a null list gives false.
     */
    @Override
    public boolean isSelected(){
        Gateway gateway = storeRecord.getStore().getGateway();
        if(gateway == null){
            return false;
        } else {
            List<Gateway> gateways = storeRecord.getStore().getGateways();
            if (gateways == null) {
                return false;
            } else {
                for (Gateway o : storeRecord.getStore().getGateways()) {
                    if(sameHost(gateway.getUrl(), o.getUrl()) && gateway.getAuthType() != o.getAuthType()){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int getSortOrder(){
        return index;
    }

    /**
     * Enabled exactly when the store has an active gateway.
     */
    @Override
    public boolean isEnabled(){
        Gateway gateway = storeRecord.getStore().getGateway();
        if(gateway == null){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Replaces the active gateway with one at the same URL but with the auth type at position in
     * authTypes, named through AMParams.toName. position must be a valid index into the list built
     * by the latest getAllTags call, or get throws IndexOutOfBoundsException. As in saveStore, the
     * change lands on the edited record when createStoreInput returns null, and on the returned
     * input's store otherwise. In that second case, storeRecord's own gateway is left as it was.
     */
    @Override
    public void setPageIndex(int position) {
        IStoreRepository repository = DependencyFactory.createStoreRepository();
        IStoreRepository.StoreInput first = repository.createStoreInput(this.storeRecord.getUserInput(), this.storeRecord.getStore());
        if (first == null) {
            // Only the URL of the copy is used; the auth type comes from the selection instead.
            Gateway gate = Gateway.copy(storeRecord.getStore().getGateway());
            this.storeRecord.getStore().setGateway(new Gateway(gate.getUrl(), AMParams.toName(this.authTypes.get(position))));
            repository.getStoreIndex(this.storeRecord.getUserInput(), this.storeRecord.getStore());
        } else {
            Gateway gate = Gateway.copy(storeRecord.getStore().getGateway());
            first.getStore().setGateway(new Gateway(gate.getUrl(), AMParams.toName(this.authTypes.get(position))));
            repository.getStoreStatusCode(this.storeRecord.getUserInput(), first.getStore());
        }
    }

    @Override
    public String getTitle(){
        return title;
    }

    /**
     * Replaces all per-row state at once without checks, so a null storeRecord only fails at the
     * first getter that dereferences it.
     */
    @Override
    public void addStore(IStoreRepository.StoreInput storeRecord, int index, String subtitle, String title){
        this.storeRecord = storeRecord;
        this.index = index;
        this.subtitle = subtitle;
        this.title = title;
    };

    /**
     * Removal runs in two steps: a logoff of all sessions comes first, and the store's data is
     * dropped in the callback only if that logoff succeeds. When isRepositoryReady is false,
     * nothing happens at all.
     */
    @Override
    public void removeStore(final IStoreRepository.StoreInput record){
        if(!isRepositoryReady()) return;
        UseCaseHandler workflow = ServiceLocator.getWorkflow();
        IStoreRepository repository = DependencyFactory.createStoreRepository();
        repository.handleLogout(IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners);
        UseCase useCase = DependencyFactory.createLogoffAllUseCase();
        EmptyRequest requestModel = DependencyFactory.createRequestBuilder();
        useCase.clearCancel();
        workflow.execute(useCase, requestModel, new ResponseDispatcher<>(new UnhandledResponseCallback() {
            @Override
            public void handleResponse(ResponseWithErrorKind response) {
                // On success, the cache is cleared, the logout state recorded and the view
                // scrolled to the top; a null record then means only the logoff was done.
                MDMHelper.clearCache();
                AppLog.info("StoreEditPresenter", "LogOff All Successful from StoreEdit");
                repository.setLogoutState(IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners);
                //reset scroll to top
                view.scrollToTop();
                if (record != null) {
                    removeStoreAfterLogoff(record);
                }
            }
            @Override
            public void reportError(ResponseWithErrorKind response){
                AppLog.error("StoreEditPresenter", "LogOff All UnSuccessful from StoreEdit:" + response.toString());
                repository.setLogoutState(IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners);
            }
        }));
    }

    /**
     * Stores the flag on the record and persists it at once through saveStore, whose second branch
     * copies it to the repository's input.
     */
    @Override
    public void setLoading(boolean isSecure){
        storeRecord.getStore().setSecure(isSecure);
        saveStore();
    }

    @Override
    public String getIconUrl(){
        return subtitle;
    }
    /**
     * Makes the gateway at position the active one, then shows the loading state. When the store
     * has no gateways, nothing happens, not even the loading state. When createStoreInput returns
     * non-null, position indexes that input's gateway list, not storeRecord's.
     */
    @Override
    public void setPosition(int position){
        List<Gateway> gateways = storeRecord.getStore().getGateways();
        if(gateways == null || gateways.size() == 0){
        } else {
            IStoreRepository repository = DependencyFactory.createStoreRepository();
            IStoreRepository.StoreInput first = repository.createStoreInput(this.storeRecord.getUserInput(), this.storeRecord.getStore());
            if (first == null) {
                Gateway gate = Gateway.copy(storeRecord.getStore().getGateways().get(position));
                this.storeRecord.getStore().setGateway(gate);
                repository.getStoreIndex(this.storeRecord.getUserInput(), this.storeRecord.getStore());
            } else {
                Gateway gate = Gateway.copy(first.getStore().getGateways().get(position));
                first.getStore().setGateway(gate);
                repository.getStoreStatusCode(first.getUserInput(), first.getStore());
            }
            view.showLoadingState();
        }
    };

    /**
     * Shows the active gateway's URL, or "<Not Present>" when there is none.
     */
    @Override
    public String getDescription(){
        Gateway gateway = storeRecord.getStore().getGateway();
        if(gateway == null){
            return "<Not Present>";
        } else {
            return gateway.getUrl().toString();
        }
    }
    /**
     * True only when there is an active gateway and the list holds more than one entry; for
     * example, two gateways give true and one gives false.
     */
    @Override
    public boolean hasMore(){
        Gateway gateway = storeRecord.getStore().getGateway();
        if(gateway == null){
          return false;
        } else {
            List<Gateway> gateways = storeRecord.getStore().getGateways();
            if (gateways == null) {
                return false;
            } else if (storeRecord.getStore().getGateways().size() > 1) {
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * Uses the store's own URL, not a gateway URL.
     */
    @Override
    public String getSubtitle(){
        return storeRecord.getStore().getUrl().toString();
    }

    /**
     * Rebuilds both parallel lists. With no active gateway they hold only "<Not Present>" and
     * NONE, so getPageCount returns 0 and setPageIndex(0) selects NONE. Otherwise authTypeNames is
     * replaced by the new list from buildAuthTypeNames, while authTypes, already cleared here, is
     * refilled inside that call.
     */
    @Override
    public List<String> getAllTags(){
        authTypeNames.clear();
        authTypes.clear();
        if(storeRecord.getStore().getGateway() == null) {
            authTypeNames.add("<Not Present>");
            authTypes.add(AuthType.NONE);
            return authTypeNames;
        }
        authTypeNames = buildAuthTypeNames();
        return authTypeNames;
    }

    /**
     * Reads the same secure flag that setLoading writes.
     */
    @Override
    public boolean isPinned(){
        return storeRecord.getStore().isSecure();
    }

    /**
     * Returns the position of the first listed gateway whose host matches the active gateway. For
     * a list [a, b, c] where only b shares the host, the loop passes a with i = 0, then matches b
     * and returns 1. Having no gateway, a null list or no match gives 0, the same result as a
     * match on the first entry.
     */
    @Override
    public int getTotalCount(){
        Gateway gateway = storeRecord.getStore().getGateway();
        if(gateway == null){
            return 0;
        } else {
            List<Gateway> gateways = storeRecord.getStore().getGateways();
            if (gateways == null) {
                return 0;
            } else {
                int i = 0;
                for (Gateway o : storeRecord.getStore().getGateways()) {
                    if(sameHost(gateway.getUrl(), o.getUrl())){
                        return i;
                    }
                    i++;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the repository's isSyncPending value; removeStore goes ahead only when it is true.
     */
    public boolean isRepositoryReady() {
        IStoreRepository repository = DependencyFactory.createStoreRepository();
        return repository.isSyncPending();
    }

    /**
     * Drops local data for a store after logoff. StoreFrontStore instances lose their lease files,
     * feature flags keyed by the store title are cleared, and the record is passed to
     * getStoreStatus. Aggregated stores also reinitialize XMAdapter and clear the MDM cache. The
     * view scrolls to the top again at the end, after these changes.
     */
    public void removeStoreAfterLogoff(final IStoreRepository.StoreInput record) {
        Store store = record.getStore();

        if (store instanceof StoreFrontStore) {
            AppLog.debug("StoreEditPresenter", "Delete lease files and keys files when removing store");
            LeaseSyncManager.INSTANCE.deleteLeaseFiles(store.getTitle());
        }

        IStoreRepository repository = DependencyFactory.createStoreRepository();
        FeatureFlags.getInstance().clearForStore(store.getTitle());
        repository.getStoreStatus(record.getUserInput(), store);

        if (store.isAggregated()) {
            XMAdapter.getInstance().initXmhl();
            MDMHelper.clearCache();
        }
        view.scrollToTop();
    }
}
