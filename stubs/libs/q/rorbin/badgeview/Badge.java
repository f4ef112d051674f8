// Stand-in for the Badge interface of the QBadgeView library (q.rorbin.badgeview), which Maven
// Central does not serve: only the members the app calls.
package q.rorbin.badgeview;

/**
 * A red-dot badge drawn over a target view. Empty text draws a plain dot, null text (and hide)
 * draws nothing.
 */
public interface Badge {

    Badge setBadgeText(String text);

    Badge setBadgeBackgroundColor(int color);

    Badge setShowShadow(boolean showShadow);

    /**
     * Takes the badge away (clears its text); animate only asks for a visual effect.
     */
    void hide(boolean animate);
}
