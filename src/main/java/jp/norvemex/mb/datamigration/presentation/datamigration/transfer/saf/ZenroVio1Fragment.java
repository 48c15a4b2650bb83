/*
 * Shows one description page. onCreateView inflates its layout. onViewCreated then turns the
 * "key_device" and "key_saf_type" arguments into one string resource and one drawable, and puts
 * them in the page's text and image views. The text goes through
 * ViewUtils.companion.fromHtmlCompat before it is displayed. Views are looked up through
 * findCachedView, which fills viewCache from getView(), and onDestroyView empties that cache so a
 * later view hierarchy starts fresh.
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
import app.util.ViewUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ZenroVio1Fragment extends Fragment {
    public Map<Integer, View> viewCache = new LinkedHashMap();

    public void clearViewCache() {
        this.viewCache.clear();
    }

    // Finds a view in the fragment's root view, caching it by id.
    public View findCachedView(int i) {
        View findViewById;
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View view2 = getView();
        // With no root view yet, or no view with this id, null is returned and nothing is cached,
        // so a later call searches again.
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_saf_description1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String device = args != null ? args.getString("key_device") : null;
		// A missing Bundle or key falls back to "Android", which takes the non-"NFP" branch below;
		// safType likewise falls back to 0.
		if (device == null) device = "Android";
        Bundle b = this.getArguments();
		int safType = b != null ? b.getInt("key_saf_type", 0) : 0;

        int textId, imgId;

        // "NFP" wins whatever safType is; otherwise safType 1 picks the sd pair and any other
        // value picks the android pair. Example: no arguments gives "Android" and 0, so
        // text_saf_android_description1 with ic_saf_01_20.
        if (Intrinsics.areEqual(device, "NFP")) {
            textId = R.string.text_saf_nfp_description1;
            imgId = R.drawable.ic_saf_01_nfp;
        } else {
            if (safType == 1) {
                textId = R.string.text_saf_sd_description1;
                imgId = R.drawable.ic_sd_01;
            } else {
                textId = R.string.text_saf_android_description1;
                imgId = R.drawable.ic_saf_01_20;
            }
        }

        // The lookup finds the inflated view because onViewCreated runs after onCreateView has
        // returned it, so getView() is already set.
        TextView requireTextView = (TextView) findCachedView(R.id.text_saf_description1);

        ViewUtils.ViewUtilsCompanion companion = ViewUtils.companion;
        String text = getResources().getString(textId);
        // Throws, naming this expression, if getString returned null, before the view is touched.
        Intrinsics.checkNotNullExpressionValue(text, "resources.getString(textResId)");
        requireTextView.setText(companion.fromHtmlCompat(text));

        Object requireImageView = (ImageView) findCachedView(R.id.image_saf_description1);
        ((ImageView) requireImageView).setImageResource(imgId);
    }
}
