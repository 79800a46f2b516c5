package c.a.a.peers.search;

/**
 * Search criteria a peer is selected by.
 */
public interface Criteria {
}
