package c.a.a.platform.android;

import c.a.a.platform.ServiceFeature;
import c.a.a.peers.Peer;
import c.a.a.peers.search.Criteria;

/**
 * Selector used to return a peer matching the search criteria.
 */
public interface PeerSelector extends ServiceFeature {

        /**
         * Return the best match within the given peers
         * based on the given criteria
         * 
         * @param peers the peer collection
         * @param criteria the search criteria
         * @return the best match
         */
        public Peer selectPeer(Peer[] peers, Criteria criteria);
    }
