/*
 * Gives implementers the Koin container held by WHKoin.INSTANCE and falls back to the standard
 * KoinComponent lookup when that is null; KoinDefaults holds this logic.
 */
package com.pelvaro.workspace.helper;

public interface KoinAware extends org.koin.core.KoinComponent {

    @Override
    default org.koin.core.Koin getKoin() {
        return KoinDefaults.getKoin(this);
    }

    final class KoinDefaults {
        public static org.koin.core.Koin getKoin(KoinAware koinAware) {
            org.koin.core.Koin koin = WHKoin.INSTANCE.getKoin();
            if(koin == null) {
                koin = org.koin.core.KoinComponent.DefaultImpls.getKoin(koinAware);
            }
            return koin;
        }
    }

}
