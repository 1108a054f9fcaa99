/*
 * Copies a fixed set of migratable keys between a named preferences store and the default-named
 * one, with the direction set by the parity flag, then wipes the source. migratePreferences checks
 * needsMigration before copying and afterwards consults the store's pending-migration flag, whose
 * handler does nothing.
 */
package com.jalvibex.library;

import android.content.Context;

import com.jalvibex.library.resourcestore.ResourceStore;

import java.util.Map;

public class PreferencesMigrator {
    //region Nested types

    public static class PreferencesStore extends ResourceStore {
        /**
         * Private constructors make this store constructible only from PreferencesMigrator; the
         * overrides below only call through to ResourceStore so the migrator can use them.
         */
        private PreferencesStore(Context context) {
            super(context);
        }

        private PreferencesStore(Context context, String name) {
            super(context, name);
        }

        //region Methods, overriden as public

        @Override
        public Map<String, ?> getAll() {
            return super.getAll();
        }

        @Override
        public <T> void put(String key, T value) {
            super.put(key, value);
        }

        @Override
        public void remove(String... keys) {
            super.remove(keys);
        }

        @Override
        public void removeAll() {
            super.removeAll();
        }

        //endregion
    }

    //endregion

    //region Public API

    public static void migratePreferences(final Context context, final ResourceStore store, boolean parity) {
        if (needsMigration(context, store, parity)) {
            copyPreferences(context, store, parity);
        }

        if (store.isMigrationPending()) {
            handlePendingMigration(context, store);
        }
    }

    //endregion

    //region Private methods

    private static void copyPreferences(Context context, ResourceStore store, boolean parity) {
        // With parity true the source is the store's own preferences name, or the unnamed store
        // when that name is empty, and the destination is the default name; with parity false the
        // default-named store is the source and the unnamed store the destination.
        PreferencesStore oldOne;
        PreferencesStore newOne;

        if (parity) {
            String name = store.getPreferencesName();
            if ("".equals(name)) {
                oldOne = new PreferencesStore(context);
            } else {
                oldOne = new PreferencesStore(context, name);
            }
            newOne = new PreferencesStore(context, ResourceStore.getDefaultPreferencesName(context));
        } else {
            oldOne = new PreferencesStore(context, ResourceStore.getDefaultPreferencesName(context));
            newOne = new PreferencesStore(context);
        }

        Map<String, ?> data = oldOne.getAll();
        // Only keys present in the source are written, so a destination value for a key the source
        // lacks is kept.
        for (String key : ResourceStore.MIGRATABLE_KEYS) {
            if (data.containsKey(key)) {
                newOne.put(key, data.get(key));
            }
        }

        // The source is cleaned only after the copy, and its two bookkeeping keys are then removed
        // as well.
        oldOne.clean();

        oldOne.remove("jalvibex:preferencesVersion", "jalvibex:preferencesName");
    }

    /**
     * Parity true defers to store.isMigrationRequired(); parity false checks whether the
     * default-named store is already marked migrated.
     */
    private static boolean needsMigration(Context context, ResourceStore store, boolean parity) {
        if (parity && store.isMigrationRequired()) {
            return true;
        } else if (!parity) {
            PreferencesStore ps = new PreferencesStore(context, ResourceStore.getDefaultPreferencesName(context));
            if (!ps.isMigrated()) {
                return true;
            }
        }

        return false;
    }

    private static void handlePendingMigration(Context context, ResourceStore store) {

    }

    //endregion
}
