package api;

import java.util.ArrayList;
import java.util.List;

/**
 * The lenses of one tab, with the tab's lock and the paging state of a server tab.
 */
public class EyeGroup {
    private final List<EyeItem> items = new ArrayList<>();
    private boolean locked;
    private int page = 1;
    private boolean exhausted;

    public EyeGroup(String[] names, boolean locked) {
        this.locked = locked;
        replaceEyes(names);
    }

    /**
     * A server tab: no items yet, page 1 comes first.
     */
    public EyeGroup(String locked) {
        this.locked = Boolean.parseBoolean(locked);
    }

    /**
     * The live list, not a copy.
     */
    public List<EyeItem> getItems() {
        return items;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getPage() {
        return page;
    }

    public void nextPage() {
        page++;
    }

    public boolean isExhausted() {
        return exhausted;
    }

    public void setExhausted(boolean exhausted) {
        this.exhausted = exhausted;
    }

    public void addEyes(List<EyeItem> eyes) {
        items.addAll(eyes);
    }

    public void replaceEyes(String[] names) {
        items.clear();
        for (String name : names) {
            items.add(new EyeItem(name, false));
        }
    }

    /**
     * Returns the index the item had, or -1 when the group does not hold it.
     */
    public int removeEye(EyeItem item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
        }
        return index;
    }
}
