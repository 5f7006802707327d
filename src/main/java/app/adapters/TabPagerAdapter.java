/*
 * Supplies the eight pages of a ViewPager2 tab set, building a new fragment for a page position
 * whenever the pager asks for one.
 */
package app.adapters;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.welteza.deviceinfo.Fragments.Fragment4BatteryInfo;
import com.welteza.deviceinfo.Fragments.Fragment6NetworkInfo;

import kotlin.jvm.internal.Intrinsics;

import app.info.fragments.DeviceInfoFragment2;
import app.info.fragments.CpuInfoFragment;
import app.info.fragments.RamGpuFragment;
import app.info.fragments.StorageFragment;
import app.info.fragments.SensorInfoFragment;
import app.info.fragments.MiscInfoFragment;

public final class TabPagerAdapter extends FragmentStateAdapter {
    public TabPagerAdapter(Fragment fragment) {
        super(fragment);
        Intrinsics.checkNotNullParameter(fragment, "fragment");
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = null;
        // Positions 0 to 6 map to fixed fragments. Any other position falls to MiscInfoFragment,
        // and with eight pages that is only position 7.
        switch(position) {
            case 0:
                fragment = new DeviceInfoFragment2();
                break;
            case 1:
                fragment = new CpuInfoFragment();
                break;
            case 2:
                fragment = new RamGpuFragment();
                break;
            case 3:
                fragment = new Fragment4BatteryInfo();
                break;
            case 4:
                fragment = new StorageFragment();
                break;
            case 5:
                fragment = new Fragment6NetworkInfo();
                break;
            case 6:
                fragment = new SensorInfoFragment();
                break;
            default:
                fragment = new MiscInfoFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        // This count must stay in step with the switch above: raising it without adding cases
        // would show MiscInfoFragment again at each extra position.
        return 8;
    }
}
