package widget;

/**
 * Keeps the home-screen widgets in step with the signed-in user.
 */
public interface WidgetUpdater {
}
