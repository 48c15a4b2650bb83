/*
 * Supplies a pager with a single page, a new PrisaRioFragment built on each getItem call; getCount
 * fixes the count at one, so the position is never read.
 */
package prisario;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.sda.PrisaRioFragment;

/**
 * The one page of the guide to the SD card.
 */
public final class PrisaRioPagerAdapter extends FragmentPagerAdapter {
    public PrisaRioPagerAdapter(FragmentManager fragmentManager) {
        // With this behavior only the page on screen reaches the resumed state.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        return new PrisaRioFragment();
    }

    @Override
    public int getCount() {
        return 1;
    }
}
