package api;

import java.util.HashMap;
import java.util.List;

/**
 * The server's tabs, each a map with "name" and "locked", and its page size.
 */
public class TabsResponse {
    private int customEyeCount;
    private List<HashMap<String, String>> tabs;

    public int getCustomEyeCount() {
        return customEyeCount;
    }

    public List<HashMap<String, String>> getTabs() {
        return tabs;
    }
}
