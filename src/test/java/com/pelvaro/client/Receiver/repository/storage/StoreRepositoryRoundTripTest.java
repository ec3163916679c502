package com.pelvaro.client.Receiver.repository.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.Receiver.repository.android.AppContextHolder;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoreRepositoryRoundTripTest {

    /** A repository as a fresh start of the app makes it: nothing cached, reading the database. */
    private static IStoreRepository newRepository() throws Exception {
        Constructor<StoreRepositoryImpl> constructor = StoreRepositoryImpl.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Map<String, Store> byTitle(List<IStoreRepository.StoreInput> inputs) {
        Map<String, Store> map = new HashMap<>();
        for (IStoreRepository.StoreInput input : inputs) {
            map.put(input.getStore().getTitle(), input.getStore());
        }
        return map;
    }

    @Test
    public void savedStoresAndAccountsAreReadBackAfterARestart() throws Exception {
        AppContextHolder.Companion.init(RuntimeEnvironment.getApplication());
        koin.context.KoinTestReset.emptyStoreDatabase();
        StoreFrontStore account = new StoreFrontStore("https://sf.example.test", new URL("https://sf.example.test/Citrix/Store/discovery"), "Store1");
        account.setAggregate(true);
        account.setCustomerId("cust-1");
        account.setFriendlyName("Work");
        account.setLastSyncTime(1234L);
        PnaStore pna = new PnaStore("pna.example.test", new URL("http://pna.example.test/Citrix/PNAgent/config.xml"), "Pna1");

        IStoreRepository repository = newRepository();
        assertEquals(0, repository.getStoreIndex("sf.example.test", account));
        assertEquals(0, repository.getStoreIndex("pna.example.test", pna));
        // Saving again replaces the row instead of adding a second one.
        account.setCustomerId("cust-2");
        assertEquals(0, repository.getStoreIndex("sf.example.test", account));
        StoreDatabaseHelper.getInstance().close();

        List<IStoreRepository.StoreInput> inputs = newRepository().getAllStoreInputs();
        assertEquals(2, inputs.size());
        Map<String, Store> stores = byTitle(inputs);

        StoreFrontStore readAccount = (StoreFrontStore) stores.get("Store1");
        assertNotNull(readAccount);
        assertEquals("https://sf.example.test", readAccount.getAddress());
        assertEquals(account.getUrl(), readAccount.getUrl());
        assertTrue(readAccount.isAggregated());
        assertEquals("cust-2", readAccount.getCustomerId());
        assertEquals("Work", readAccount.getFriendlyName());
        assertEquals(1234L, readAccount.getLastSyncTime());

        Store readPna = stores.get("Pna1");
        assertTrue(readPna instanceof PnaStore);
        assertEquals(pna.getUrl(), readPna.getUrl());
        for (IStoreRepository.StoreInput input : inputs) {
            if (input.getStore() == readPna) {
                assertEquals("pna.example.test", input.getUserInput());
            }
        }
    }

    @Test
    public void aDeletedStoreStaysDeleted() throws Exception {
        AppContextHolder.Companion.init(RuntimeEnvironment.getApplication());
        koin.context.KoinTestReset.emptyStoreDatabase();
        StoreFrontStore store = new StoreFrontStore("https://gone.example.test", new URL("https://gone.example.test/discovery"), "Gone");
        IStoreRepository repository = newRepository();
        repository.getStoreIndex("gone.example.test", store);
        repository.applySettings(store);

        assertTrue(byTitle(newRepository().getAllStoreInputs()).isEmpty());
    }
}
