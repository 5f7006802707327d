package app.info;

import java.util.ArrayList;
import java.util.List;

/**
 * The getters hand out the live lists, so changes made through them alter the catalog. The two
 * counts are stored separately and never checked against the lists.
 */
public final class ItemCatalog {
    private int userAppCount;
    private int systemAppCount;
    private List<AppInfo> userApps;
    private List<AppInfo> systemApps;

    public ItemCatalog() {
        this.userApps = new ArrayList<>();
        this.systemApps = new ArrayList<>();
    }

    public final int getSystemAppCount() {
        return this.systemAppCount;
    }

    public final List<AppInfo> getSystemApps() {
        return this.systemApps;
    }

    public final int getUserAppCount() {
        return this.userAppCount;
    }

    public final List<AppInfo> getUserApps() {
        return this.userApps;
    }

    public final void setSystemAppCount(int systemAppCount) {
        this.systemAppCount = systemAppCount;
    }

    public final void setUserAppCount(int userAppCount) {
        this.userAppCount = userAppCount;
    }
}
