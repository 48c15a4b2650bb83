/*
 * Supplies a view pager with five fixed guide pages. The pager asks getCount for the total, then
 * calls getItem for each position it needs, and each getItem call builds a new fragment.
 */
package bridalia;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.norvemex.mb.datamigration.presentation.datamigration.connect.qr.BridaLia1Fragment;
import jp.norvemex.mb.datamigration.presentation.datamigration.connect.qr.BridaLia2Fragment;
import jp.norvemex.mb.datamigration.presentation.datamigration.connect.qr.BridaLia3Fragment;
import jp.norvemex.mb.datamigration.presentation.datamigration.connect.qr.BridaLia4Fragment;
import jp.norvemex.mb.datamigration.presentation.datamigration.connect.qr.BridaLia5Fragment;

/**
 * The pages of the guide to scanning the QR code.
 */
public final class BridaLiaPagerAdapter extends FragmentPagerAdapter {
    public BridaLiaPagerAdapter(FragmentManager fragmentManager) {
        // With this behavior only the page on screen is resumed; pages kept beside it stay merely
        // started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new BridaLia1Fragment();
            case 1:
                return new BridaLia2Fragment();
            case 2:
                return new BridaLia3Fragment();
            case 3:
                return new BridaLia4Fragment();
            // Catches every position other than 0 to 3; since getCount is 5, the pager only
            // reaches here for position 4.
            default:
                return new BridaLia5Fragment();
        }
    }

    @Override
    public int getCount() {
        return 5;
    }
}
