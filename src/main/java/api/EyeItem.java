package api;

/**
 * One lens: a colour "#rrggbb", a custom eye file name, an asset name or an image URL.
 */
public class EyeItem {
    private String value;
    private boolean locked;

    public EyeItem(String value, boolean locked) {
        this.value = value;
        this.locked = locked;
    }

    public String getValue() {
        return value;
    }

    public boolean isLocked() {
        return locked;
    }
}
