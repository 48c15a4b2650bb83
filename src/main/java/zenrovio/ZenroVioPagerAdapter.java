/*
 * Supplies a pager with six guide pages. getItem builds a new fragment for the position and hands
 * it the device string and safType in a Bundle under fixed keys. Positions 0 to 4 each get their
 * own fragment class, and any other position gets the sixth. Because getCount returns 6, the pager
 * asks only for positions 0 to 5, so the default branch serves position 5.
 */
package zenrovio;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.saf.ZenroVio1Fragment;
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.saf.ZenroVio2Fragment;
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.saf.ZenroVio3Fragment;
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.saf.ZenroVio4Fragment;
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.saf.ZenroVio5Fragment;
import jp.norvemex.mb.datamigration.presentation.datamigration.transfer.saf.ZenroVio6Fragment;

/**
 * The pages of the guide to granting access to a storage: each page is told the device and the
 * guide's kind (0 the phone's storage, 1 the SD card).
 */
public final class ZenroVioPagerAdapter extends FragmentPagerAdapter {
    private final String device;
    private final int safType;

    public ZenroVioPagerAdapter(FragmentManager fragmentManager, String device, int safType) {
        // With this behavior only the page on screen is resumed; the other loaded pages stay at
        // the started state.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.device = device;
        this.safType = safType;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment page;
        switch (position) {
            case 0:
                page = new ZenroVio1Fragment();
                break;
            case 1:
                page = new ZenroVio2Fragment();
                break;
            case 2:
                page = new ZenroVio3Fragment();
                break;
            case 3:
                page = new ZenroVio4Fragment();
                break;
            case 4:
                page = new ZenroVio5Fragment();
                break;
            default:
                page = new ZenroVio6Fragment();
                break;
        }
        // Each call builds its own Bundle, so no two pages share an arguments object; setArguments
        // has to run before the fragment is attached.
        Bundle arguments = new Bundle();
        arguments.putString("key_device", device);
        arguments.putInt("key_saf_type", safType);
        page.setArguments(arguments);
        return page;
    }

    @Override
    public int getCount() {
        // Must agree with the switch: any count above 6 would show more copies of the sixth page
        // through the default branch.
        return 6;
    }
}
