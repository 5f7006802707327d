package app.info;

import java.util.ArrayList;
import java.util.List;

/**
 * The getters hand out the live lists, so changes made through them alter the catalog. Size and
 * position are stored separately and never checked against items.
 */
public final class ItemCatalog {
    private int position;
    private int size;
    private List<AppInfo> items;
    private List<AppInfo> selectedItems;

    public ItemCatalog() {
        this.items = new ArrayList<>();
        this.selectedItems = new ArrayList<>();
    }

    public final int getSize() {
        return this.size;
    }

    public final List<AppInfo> getSelectedItems() {
        return this.selectedItems;
    }

    public final int getPosition() {
        return this.position;
    }

    public final List<AppInfo> getItems() {
        return this.items;
    }

    public final void setSize(int size) {
        this.size = size;
    }

    public final void setPosition(int position) {
        this.position = position;
    }
}
