/*
 * Shows a check screen that lists which phone and SD card data categories are in the migration,
 * along with the estimated transfer time. onViewCreated reads sizes and times from the fragment
 * arguments and copies the task results from the hosting DataMigrationActivity's ClientService
 * into typeStates. Each category whose state reports paused counts as selected, and those flags
 * set row visibility, section titles, blank placeholders and the padding rows in updateDummyViews.
 * updateEstimatedTime then posts the summed time to the UI thread. The manage link starts
 * SelectWriteMethodActivity with request code 5, and its OK result goes through onActivityResult
 * to the host, which must implement OnFragmentInteractionListener.
 */
package jp.norvemex.mb.datamigration.presentation.datamigration.transfer;

import app.util.Logger;

import kotlin.collections.MapsKt;

import kotlin.math.MathKt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.backup.request.DataCategory;
import app.backup.request.MigrationState;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.norvemex.mb.datamigration.R;
import jp.norvemex.mb.datamigration.presentation.client.ClientService;
import jp.norvemex.mb.datamigration.presentation.datamigration.BaseFragment;
import jp.norvemex.mb.datamigration.presentation.datamigration.DataMigrationActivity;

/**
 * The host activity must implement OnFragmentInteractionListener or onAttach throws. The view must
 * exist before findCachedViewById returns anything but null.
 */
public final class DataCheckFragment extends BaseFragment {
    private static final String TAG = DataCheckFragment.class.getSimpleName();
    public static final Companion Companion = new Companion();
    /**
     * Copied from the arguments in onViewCreated, with a missing key or missing arguments giving
     * 0. Only the two times are used below, summed by updateEstimatedTime.
     */
    private long externalSize;
    private long externalTime;
    private long internalSize;
    private long internalTime;
    /**
     * Set in onAttach and cleared in onDetach, so a result that arrives while detached is dropped.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Per-category states copied from the client service; the LinkedHashMap keeps insertion order.
     * It is refilled on every onViewCreated.
     */
    private final Map<DataCategory, MigrationState> typeStates = new LinkedHashMap<>();
    /**
     * Keyed by view id, this holds only views found so far. It is emptied in onDestroyView so
     * views of a destroyed hierarchy are not handed out.
     */
    public java.util.Map viewCache = new LinkedHashMap();

    /**
     * Receives the user's overwrite choice after the write-method screen returns OK.
     */
    public interface OnFragmentInteractionListener {
        void onOverwriteSelected(boolean overwrite);
    }

    public static final class Companion {
        private Companion() {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the fragment machinery adds the view to the
        // container itself.
        return inflater.inflate(2131492928, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments every size and time is 0, so the estimate later shows 0 seconds.
        if (arguments != null) {
            this.internalSize = arguments.getLong("internal_size", 0);
            this.externalSize = arguments.getLong("external_size", 0);
            this.internalTime = arguments.getLong("internal_time", 0);
            this.externalTime = arguments.getLong("external_time", 0);
        } else {
            this.internalSize = 0;
            this.externalSize = 0;
            this.internalTime = 0;
            this.externalTime = 0;
        }
        // The cast assumes the host is a DataMigrationActivity. getActivity() is null when
        // detached, which leaves clientService null.
        DataMigrationActivity activity = (DataMigrationActivity) getActivity();
        ClientService clientService;
        if (activity != null) {
            clientService = activity.getClientService();
        } else {
            clientService = null;
        }
        // Cleared first so a recreated view keeps no categories from an earlier pass.
        this.typeStates.clear();
        Map migrationStates;
        Map copiedStates;
        // With no service, or no task results, an empty map is used. Every category below then
        // reads as not selected and both sections show their blank titles.
        if (clientService == null || (migrationStates = clientService.getTaskResults()) == null || (copiedStates = MapsKt.toMutableMap(migrationStates)) == null) {
            copiedStates = new LinkedHashMap();
        }
        this.typeStates.putAll(copiedStates);
        // A category is selected only when it has a state and that state reports paused; a missing
        // key gives false.
        MigrationState contactState = this.typeStates.get(DataCategory.CONTACT);
        boolean contactSelected = contactState != null && contactState.isPaused();
        MigrationState mailState = this.typeStates.get(DataCategory.MAIL);
        boolean mailSelected = mailState != null && mailState.isPaused();
        MigrationState callLogState = this.typeStates.get(DataCategory.CALL_LOG);
        boolean callSelected = callLogState != null && callLogState.isPaused();
        MigrationState calendarState = this.typeStates.get(DataCategory.CALENDAR);
        boolean calendarSelected = calendarState != null && calendarState.isPaused();
        MigrationState imageState = this.typeStates.get(DataCategory.IMAGE);
        boolean imageSelected = imageState != null && imageState.isPaused();
        MigrationState videoState = this.typeStates.get(DataCategory.VIDEO);
        boolean videoSelected = videoState != null && videoState.isPaused();
        MigrationState audioState = this.typeStates.get(DataCategory.AUDIO);
        boolean musicSelected = audioState != null && audioState.isPaused();
        MigrationState sdImageState = this.typeStates.get(DataCategory.EXTERNAL_IMAGE);
        boolean sdImageSelected = sdImageState != null && sdImageState.isPaused();
        MigrationState sdVideoState = this.typeStates.get(DataCategory.EXTERNAL_VIDEO);
        boolean sdVideoSelected = sdVideoState != null && sdVideoState.isPaused();
        MigrationState sdAudioState = this.typeStates.get(DataCategory.EXTERNAL_AUDIO);
        boolean sdMusicSelected = sdAudioState != null && sdAudioState.isPaused();
        // The manage link appears only when contacts or calendar are selected. Visibility 0 is
        // View.VISIBLE and 8 is View.GONE. The click handler captures the two flags as they are
        // now, plus the service.
        if (calendarSelected || contactSelected) {
            ((TextView) findCachedViewById(R.id.textView_manage_calendars)).setVisibility(0);
            ((TextView) findCachedViewById(R.id.textView_manage_calendars)).setOnClickListener(it -> openSelectWriteMethod(this, contactSelected, calendarSelected, clientService, it));
        } else {
            ((TextView) findCachedViewById(R.id.textView_manage_calendars)).setVisibility(8);
        }

        // Phone data rows, counting the visible ones
        ((TextView) findCachedViewById(R.id.textView_contact)).setVisibility(contactSelected ? 0 : 8);
        // phoneItemCount ends as the number of visible phone rows, from 0 to 7. For example,
        // contact, mail and image selected give 3. It is later passed to updateDummyViews.
        int phoneItemCount = contactSelected ? 1 : 0;
        if (mailSelected) {
            phoneItemCount++;
        }
        ((TextView) findCachedViewById(R.id.textView_mail)).setVisibility(mailSelected ? 0 : 8);
        if (callSelected) {
            phoneItemCount++;
        }
        ((TextView) findCachedViewById(R.id.textView_calllog)).setVisibility(callSelected ? 0 : 8);
        if (calendarSelected) {
            phoneItemCount++;
        }
        ((TextView) findCachedViewById(R.id.textView_calendar)).setVisibility(calendarSelected ? 0 : 8);
        if (imageSelected) {
            phoneItemCount++;
        }
        ((TextView) findCachedViewById(R.id.textView_image)).setVisibility(imageSelected ? 0 : 8);
        if (videoSelected) {
            phoneItemCount++;
        }
        ((TextView) findCachedViewById(R.id.textView_video)).setVisibility(videoSelected ? 0 : 8);
        if (musicSelected) {
            phoneItemCount++;
        }
        ((TextView) findCachedViewById(R.id.textView_music)).setVisibility(musicSelected ? 0 : 8);
        boolean phoneHasItems;
        // If no phone category is selected, the whole phone table is hidden and its blank title is
        // shown instead.
        if (contactSelected || mailSelected || callSelected || calendarSelected || imageSelected || videoSelected || musicSelected) {
            ((TextView) findCachedViewById(R.id.phoneTitle)).setVisibility(0);
            ((TextView) findCachedViewById(R.id.phoneSubTitle)).setVisibility(0);
            ((TextView) findCachedViewById(R.id.phoneNote)).setVisibility(0);
            if ("sp".equals("sp")) {
                ((TextView) findCachedViewById(R.id.textView_sharing_sp)).setVisibility(0);
            }
            ((TextView) findCachedViewById(R.id.phoneBlankTitle)).setVisibility(8);
            phoneHasItems = true;
        } else {
            ((LinearLayout) findCachedViewById(R.id.linearLayout2)).setVisibility(8);
            ((TextView) findCachedViewById(R.id.phoneBlankTitle)).setVisibility(0);
            phoneHasItems = false;
        }

        // SD card data rows, counting the visible ones
        ((TextView) findCachedViewById(R.id.textView_sd_image)).setVisibility(sdImageSelected ? 0 : 8);
        // The same counting is done for the three SD rows, giving 0 to 3.
        int sdItemCount = sdImageSelected ? 1 : 0;
        if (sdVideoSelected) {
            sdItemCount++;
        }
        ((TextView) findCachedViewById(R.id.textView_sd_video)).setVisibility(sdVideoSelected ? 0 : 8);
        if (sdMusicSelected) {
            sdItemCount++;
        }
        ((TextView) findCachedViewById(R.id.textView_sd_music)).setVisibility(sdMusicSelected ? 0 : 8);
        boolean sdHasItems;
        if (sdImageSelected || sdVideoSelected || sdMusicSelected) {
            ((TextView) findCachedViewById(R.id.sdCardTitle)).setVisibility(0);
            ((TextView) findCachedViewById(R.id.sdCardSubTitle)).setVisibility(0);
            int sdCardNote = R.id.sdCardNote;
            ((TextView) findCachedViewById(sdCardNote)).setVisibility(0);
            TextView noteView;
            int drawable;
            // The note text and its left icon depend on whether the service reports SD storage as
            // mounted. A null service takes the not-mounted branch.
            if (clientService != null && clientService.getMountSdStorage()) {
                ((TextView) findCachedViewById(sdCardNote)).setText(2131755413);
                noteView = (TextView) findCachedViewById(sdCardNote);
                drawable = 2131230904;
            } else {
                ((TextView) findCachedViewById(sdCardNote)).setText(2131755416);
                noteView = (TextView) findCachedViewById(sdCardNote);
                drawable = 2131230895;
            }
            // Only the left drawable is set; the zeros leave the other three sides without one.
            noteView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
            ((TextView) findCachedViewById(R.id.blankTitle)).setVisibility(8);
            sdHasItems = true;
        } else {
            ((LinearLayout) findCachedViewById(R.id.sdcardTable1)).setVisibility(8);
            ((TextView) findCachedViewById(R.id.blankTitle)).setVisibility(0);
            sdHasItems = false;
        }
        // linearLayout3 is hidden only when both sections have rows; if either section is empty it
        // stays visible.
        if (phoneHasItems && sdHasItems) {
            ((LinearLayout) findCachedViewById(R.id.linearLayout3)).setVisibility(8);
        } else {
            ((LinearLayout) findCachedViewById(R.id.linearLayout3)).setVisibility(0);
        }
        if (!"sp".equals("nfp")) {
            // The padding rows are sized from the two visible-row counts worked out above.
            updateDummyViews(phoneItemCount, sdItemCount);
        }
        // Runs last, after all row visibility is set.
        updateEstimatedTime();
    }

    /**
     * target_data is a bit mask: contacts set 1 and calendar sets 2, so both give 3 and calendar
     * alone gives 2. extra_overwrite passes the service's current reuse flag, or false without a
     * service. Request code 5 must match the check in onActivityResult.
     */
    private static final void openSelectWriteMethod(DataCheckFragment fragment, boolean contactSelected, boolean calendarSelected, ClientService clientService, View it) {
        Intent intent = new Intent(fragment.getActivity(), SelectWriteMethodActivity.class);
        intent.putExtra("target_data", (contactSelected ? 0 | 1 : 0) | (calendarSelected ? 2 : 0));
        intent.putExtra("extra_overwrite", clientService == null ? false : clientService.getReuseResults());
        intent.addFlags(67108864);
        fragment.startActivityForResult(intent, 5);
    }

    private final void updateEstimatedTime() {
        // The estimate is the sum of both times; for example, internal 40 and external 80 give
        // 120.
        long tmpTime = this.internalTime + this.externalTime;
        Logger.LoggerCompanion companion = Logger.companion;
        String str = TAG;
        companion.logDebugWithTag(str, () -> "Transferring estimated time: " + tmpTime);
        Activity activity = getActivity();
        if (activity != null) {
            // The text is set on the UI thread. When the fragment has no activity, nothing is
            // shown.
            activity.runOnUiThread(() -> showEstimatedTime(this, tmpTime));
        }
    }

    private static final void showEstimatedTime(DataCheckFragment fragment, long tmpTime) {
        // Totals of 60 or more are shown as rounded minutes, and smaller ones as seconds. For
        // example, 100 gives 100/60 = 1.67, rounded to 2 minutes, while 45 gives 45 seconds.
        if (tmpTime / 60 >= 1) {
            TextView textView = (TextView) fragment.findCachedViewById(R.id.textView_estimated_remaining_time);
            Resources resources = fragment.getResources();
            textView.setText(resources.getString(R.string.data_check_remaining_minutes, Long.valueOf(MathKt.roundToLong(((double) tmpTime) / ((double) 60)))));
            return;
        }
        TextView textView2 = (TextView) fragment.findCachedViewById(R.id.textView_estimated_remaining_time);
        Resources resources2 = fragment.getResources();
        textView2.setText(resources2.getString(R.string.data_check_remaining_seconds, Long.valueOf(MathKt.roundToLong(((double) tmpTime) / ((double) 1)))));
    }

    /**
     * The parameters receive row counts. Each of the six padding rows per section is made
     * invisible (4, keeping its space) when its index is at least count minus one, and gone (8)
     * otherwise. With 3 phone rows, indexes 0 and 1 are gone and 2 to 5 are invisible. With 0 or 1
     * rows, all six are invisible.
     */
    private final void updateDummyViews(int phoneViewLastPosition, int sdCardViewLastPosition) {
        TextView dummy1 = (TextView) findCachedViewById(R.id.data_check_dummy1_internal);
        TextView dummy2 = (TextView) findCachedViewById(R.id.data_check_dummy2_internal);
        TextView dummy3 = (TextView) findCachedViewById(R.id.data_check_dummy3_internal);
        TextView dummy4 = (TextView) findCachedViewById(R.id.data_check_dummy4_internal);
        TextView dummy5 = (TextView) findCachedViewById(R.id.data_check_dummy5_internal);
        TextView dummy6 = (TextView) findCachedViewById(R.id.data_check_dummy6_internal);
        View[] internalViews = {dummy1, dummy2, dummy3, dummy4, dummy5, dummy6};
        int index = 0;
        while (index < 6) {
            // A fresh copy is made on each pass because the lambda may only capture an effectively
            // final variable.
            int count = index;
            Logger.companion.logDebug(() -> "count:" + count);
            internalViews[index].setVisibility(index >= phoneViewLastPosition - 1 ? 4 : 8);
            index++;
        }
        TextView dummy12 = (TextView) findCachedViewById(R.id.data_check_dummy1_sd);
        TextView dummy22 = (TextView) findCachedViewById(R.id.data_check_dummy2_sd);
        TextView dummy32 = (TextView) findCachedViewById(R.id.data_check_dummy3_sd);
        TextView dummy42 = (TextView) findCachedViewById(R.id.data_check_dummy4_sd);
        TextView dummy52 = (TextView) findCachedViewById(R.id.data_check_dummy5_sd);
        TextView dummy62 = (TextView) findCachedViewById(R.id.data_check_dummy6_sd);
        View[] externalViews = {dummy12, dummy22, dummy32, dummy42, dummy52, dummy62};
        index = 0;
        // The same rule is applied to the SD padding rows, using sdCardViewLastPosition.
        while (index < 6) {
            int count = index;
            Logger.companion.logDebug(() -> "count:" + count);
            externalViews[index].setVisibility(index >= sdCardViewLastPosition - 1 ? 4 : 8);
            index++;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops results from reaching a detached host.
        this.listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context without the listener fails at once with a RuntimeException, not
        // later when a result arrives.
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
            return;
        }
        throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    /**
     * Returns a cached view, or looks it up under the root view and caches it. It returns null
     * when the view is not created yet or the id is not in it. Misses are not cached, so a later
     * call after inflation can still find the view.
     */
    public View findCachedViewById(int id) {
        Map cache = this.viewCache;
        View view = (View) cache.get(id);
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(id);
                if (view != null) {
                    cache.put(id, view);
                    return view;
                }
            }
            view = null;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptied after the base teardown so the next view hierarchy is looked up fresh.
        clearViewCache();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean overwrite;
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 5 from openSelectWriteMethod with result -1 (Activity.RESULT_OK) is
        // handled. A cancelled screen leaves the choice unsent.
        if (requestCode == 5) {
            if (resultCode == -1) {
                // No data, or data without the extra, counts as not overwriting.
                if (data == null || !data.hasExtra("extra_overwrite")) {
                    overwrite = false;
                } else {
                    overwrite = data.getBooleanExtra("extra_overwrite", false);
                }
                Logger.LoggerCompanion companion = Logger.companion;
                String str = TAG;
                companion.logDebugWithTag(str, () -> "set " + overwrite + " on overwrite");
                OnFragmentInteractionListener onFragmentInteractionListener = this.listener;
                if (onFragmentInteractionListener != null) {
                    onFragmentInteractionListener.onOverwriteSelected(overwrite);
                }
            }
        }
    }
}
