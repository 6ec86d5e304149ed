/*
 * Abstract base holding an owning Stage, with equality by reference identity only.
 */
package unnamed;

public abstract class Entity {
    public Stage owner;

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return false;
    }
}
