package unnamed;

/**
 * Owner of an Entity; no entity uses one yet.
 */
public class Stage {
}
