/*
 * Shows the account authenticator's settings screen: the activity's onCreate fills its whole
 * content area with a preference fragment, and that fragment builds its entries from the
 * authenticator_preferences XML resource.
 */
package jp.norvemex.mb.datamigration.data.account;

import jp.norvemex.mb.datamigration.R;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AuthenticatorPreferenceActivity extends AppCompatActivity {

    public Map<Integer, View> findViewCache = new LinkedHashMap<>();

    public static final class AuthenticatorPreferenceFragment extends PreferenceFragmentCompat {

        public Map<Integer, View> findViewCache = new LinkedHashMap<>();

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            clearFindViewByIdCache();
        }

        public void clearFindViewByIdCache() {
            this.findViewCache.clear();
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String str) {
            // The root key from the framework is passed through, so a non-null key opens the
            // screen at that preference.
            setPreferencesFromResource(R.xml.authenticator_preferences, str);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Replace swaps out whatever fragment is already in the content container, so the screen
        // never stacks two copies.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AuthenticatorPreferenceFragment()).commit();
    }
}
