/*
 * Every field is final and set only by the constructor, so an entry never changes after it is
 * created, and each getter returns its value as given.
 */
package banner;

/**
 * One banner entry: its tag, title and image URL.
 */
public class BannerEntry {
    private final String tag;
    private final String title;
    private final String imageUrl;

    public BannerEntry(String tag, String title, String imageUrl) {
        this.tag = tag;
        this.title = title;
        this.imageUrl = imageUrl;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
