/*
 * Tracks one named slot plus four independent flags (ready, active, visible, locked) that have
 * plain getters and setters with no checks between them. The slot's selection is -1 when empty and
 * 0 when filled: setName fills it only from -1, reset empties it only from 0, and getName returns
 * the stored name only while it is 0, otherwise "-". setSelectionAndName skips both checks and
 * writes selection and name directly.
 */
package app.info;

public final class FragmentSlot {
    private boolean ready;
    private boolean active;
    private boolean visible;
    private int selection;
    /**
     * Always length 1; only index 0 is ever read or written, and "-" is its placeholder until a
     * name is set.
     */
    private String[] names;
    private boolean locked;

    public FragmentSlot() {
        this.names = new String[1];

        for (int i = 0; i < 1; ++i) {
            this.names[i] = "-";
        }

        // -1 marks the slot as empty, which is the only state in which setName takes effect.
        this.selection = -1;
        this.active = false;
        this.ready = false;
        this.locked = false;
        this.visible = false;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final int getSelection() {
        return this.selection;
    }

    /**
     * Returns the internal array itself, so writes to it change what getName returns.
     */
    public final String[] getNames() {
        return this.names;
    }

    public final String getName() {
        String name;
        switch (this.selection) {
            case 0:
                name = this.names[0];
                break;
            // Any selection other than 0 gives "-", including -1 and values such as 3 set through
            // setSelectionAndName.
            default:
                name = "-";
        }

        return name;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    /**
     * Only selection 0 goes back to -1; after setSelectionAndName(3, "x") this does nothing, and
     * setName stays blocked too.
     */
    public final void reset() {
        switch (this.selection) {
            case 0:
                this.selection = -1;
            default:
        }
    }

    public final void setName(String fragName) {
        // Only an unselected slot (-1) takes the name
        switch (this.selection) {
            case -1:
                this.selection = 0;
                this.names[0] = fragName;
                break;
            default:
                break;
        }

    }

    /**
     * Accepts any int; a value other than -1 or 0 leaves the slot where neither setName nor reset
     * can change it.
     */
    public final void setSelectionAndName(int selection, String name) {
        this.selection = selection;
        this.names[0] = name;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }
}
