package com.mivorio.dev455392.app675995;

/**
 * The only override, onCreatePreferences, has an empty body.
 */
public class MivorioPreferencesFragment extends android.support.v7.preference.PreferenceFragmentCompat {
    // No preferences are added.
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
    }
}
