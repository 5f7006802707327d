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

/**
 * Supplies the pages of the tab pager. Page order is fixed by the switch below.
 */
public final class TabPagerAdapter extends FragmentStateAdapter {
    public TabPagerAdapter(Fragment fragment) {
        super(fragment);
        Intrinsics.checkNotNullParameter(fragment, "fragment");
    }

    @Override
    public Fragment createFragment(int i) {
        Fragment f = null;
        // Builds a new fragment on every call, as FragmentStateAdapter requires. Index 7, and any
        // index outside 0..6, falls to MiscInfoFragment.
        switch(i) {
            case 0:
                f = new DeviceInfoFragment2();
                break;
            case 1:
                f = new CpuInfoFragment();
                break;
            case 2:
                f = new RamGpuFragment();
                break;
            case 3:
                f = new Fragment4BatteryInfo();
                break;
            case 4:
                f = new StorageFragment();
                break;
            case 5:
                f = new Fragment6NetworkInfo();
                break;
            case 6:
                f = new SensorInfoFragment();
                break;
            default:
                f = new MiscInfoFragment();
                break;
        }
        return f;
    }

    @Override
    public int getItemCount() {
        // Must stay one above the last explicit case, so the default branch serves exactly one
        // page.
        return 8;
    }
}
