/*
 * Shows a QR preparation screen whose picture depends on a role passed in the fragment arguments.
 * onCreateView inflates the layout, then onViewCreated finds the image through findCachedView,
 * which fills viewCache on demand from getView(). onDestroyView empties that cache, so lookups
 * start fresh for each new view.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.connect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;


import java.util.LinkedHashMap;
import java.util.Map;

import jp.norvemex.mb.datamigration.R;
import jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment;

public final class QRPreparationFragment extends BaseFragment {

    public Map viewCache = new LinkedHashMap();

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    /**
     * Returns the cached view for id, or else searches the current fragment view and caches a hit;
     * a miss, or no fragment view at all, yields null and is not stored, so later calls search
     * again. Example: the first call for qrImage runs findViewById and stores the result, and the
     * second reads it from the map.
     */
    public View findCachedView(int id) {
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View mainView = getView();
            if (mainView != null) {
                view = mainView.findViewById(id);
            } else {
                view = null;
            }
            if (view != null) {
                this.viewCache.put(Integer.valueOf(id), view);
                return view;
            }
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_q_r_preparation, container, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        int resId = R.drawable.ic_image_qr_receiver;
        // The receiver image is the default: null arguments or a missing key_role (getInt falls
        // back to 0) keep it, and only role 2 switches to the sender image.
        if (null != arguments && getArguments().getInt("key_role", 0) == 2) {
            resId = R.drawable.ic_image_qr_sender;
        }
        ((ImageView) findCachedView(R.id.qrImage)).setImageResource(resId);
    }
}
