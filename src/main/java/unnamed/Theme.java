package unnamed;

/**
 * Style handed to a Pane; no pane implements one yet.
 */
public class Theme {
}
