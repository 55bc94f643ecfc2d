package its.myapps.eyecolorchanger;

/**
 * Rewarded video callbacks: the video's availability changed, or the user earned the reward.
 */
public interface ActionListener {
    void onAdStateChanged();

    void onRewarded();
}
