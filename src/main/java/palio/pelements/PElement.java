package palio.pelements;

/**
 * A stored element of an instance.
 */
public interface PElement {
}
