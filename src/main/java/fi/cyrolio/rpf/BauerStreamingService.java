/*
 * Live streaming service for this app that takes all its behaviour from StreamingService.
 */
package fi.cyrolio.rpf;

import com.renvolia.framework.player.StreamingService;

public class BauerStreamingService extends StreamingService {
}
