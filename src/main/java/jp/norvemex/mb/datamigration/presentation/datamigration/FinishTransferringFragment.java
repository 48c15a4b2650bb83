/*
 * Fragment for the end of a transfer. It inflates a fixed layout and requires its host activity to
 * implement OnFragmentInteractionListener, holding that reference only between attach and detach.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FinishTransferringFragment extends BaseFragment {

    private OnFragmentInteractionListener listener;

    private final Handler handler = new Handler();

    public Map<Integer, View> findViewCache = new LinkedHashMap<>();

    /**
     * Marker interface with no methods; a host that does not implement it makes onAttach fail.
     */
    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        return layoutInflater.inflate(2131492932, viewGroup, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
            return;
        }
        // Failing here reports a wrong host at attach time, with the context's toString in the
        // message.
        throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after it detaches.
        this.listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is emptied along with the view, so views from a destroyed hierarchy are not
        // reused.
        clearViewCache();
    }

    @Override
    public void clearViewCache() {
        this.findViewCache.clear();
    }
}
