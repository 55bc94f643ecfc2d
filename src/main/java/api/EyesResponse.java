package api;

import java.util.List;

/**
 * One page of a server tab's lenses.
 */
public class EyesResponse {
    private List<EyeItem> eyes;

    public List<EyeItem> getEyes() {
        return eyes;
    }
}
