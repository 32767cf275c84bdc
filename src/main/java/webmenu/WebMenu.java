/*
 * Declares WebMenu with one empty nested class carrying no fields.
 */
package webmenu;

/**
 * Menu of a web page. Only its event type is named: the parameter of
 * EmbeddedWebFragment.Listener.onMenuEvent.
 */
public class WebMenu {
    public static class MenuEvent {
    }
}
