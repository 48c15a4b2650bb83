/*
 * Shows a description page whose text and picture depend on two arguments. onCreateView inflates
 * fragment_saf_description3. Then onViewCreated picks a string id and a drawable id from
 * "key_device" and "key_saf_type" and applies them to the text and image views. The text is set by
 * resource id without HTML conversion. findCachedView caches each lookup in viewCache, and
 * onDestroyView clears it.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer.saf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.norvemex.mb.datamigration.R;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ZenroVio3Fragment extends Fragment {
    public Map<Integer, View> viewCache = new LinkedHashMap();

    public void clearViewCache() {
        this.viewCache.clear();
    }

    // Finds a view in the fragment's root view, caching it by id.
    public View findCachedView(int i) {
        View findViewById;
        // Keyed by the boxed id; a cached view is returned at once.
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View view2 = getView();
        // Returns null without caching if there is no root view yet or the id is not found, so a
        // later call can still succeed.
        if (view2 == null || (findViewById = view2.findViewById(i)) == null) {
            return null;
        }
        this.viewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // The view is not attached here; the fragment manager places it in the container.
        return inflater.inflate(R.layout.fragment_saf_description3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String device = args != null ? args.getString("key_device") : null;
		if (device == null) device = "Android";
        Bundle b = this.getArguments();
		// Default 0 when the Bundle or the key is missing; together with the "Android" fallback
		// above, this selects the android pair.
		int safType = b != null ? b.getInt("key_saf_type", 0) : 0;

        int textId, imgId;

        // Example: device "NFP" with safType 1 still takes this branch, giving
        // text_saf_nfp_description3 and ic_saf_03_nfp; the safType test applies only to other
        // devices.
        if (Intrinsics.areEqual(device, "NFP")) {
            textId = R.string.text_saf_nfp_description3;
            imgId = R.drawable.ic_saf_03_nfp;
        } else {
            if (safType == 1) {
                textId = R.string.text_saf_sd_description3;
                imgId = R.drawable.ic_sd_03;
            } else {
                textId = R.string.text_saf_android_description3;
                imgId = R.drawable.ic_saf_03_20;
            }
        }

        // getView() is already the view passed in here, so the lookup finds the inflated text
        // view.
        Object requireTextView = (TextView) findCachedView(R.id.text_saf_description3);
        ((TextView) requireTextView).setText(textId);

        Object requireImageView = (ImageView) findCachedView(R.id.image_saf_description3);
        ((ImageView) requireImageView).setImageResource(imgId);
    }
}
