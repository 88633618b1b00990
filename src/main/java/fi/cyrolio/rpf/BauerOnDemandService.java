/*
 * On-demand playback service for this app that adds nothing to OnDemandService.
 */
package fi.cyrolio.rpf;

import com.renvolia.framework.player.OnDemandService;

public class BauerOnDemandService extends OnDemandService {
}
