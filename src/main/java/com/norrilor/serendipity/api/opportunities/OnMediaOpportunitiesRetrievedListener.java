package com.norrilor.serendipity.api.opportunities;

import java.util.List;

/**
 * Receives the result of a Serendipity call, on the SDK's worker thread.
 */
public interface OnMediaOpportunitiesRetrievedListener {

    void onSuccess(List<FenvaRa> mediaOpportunities);

    void onError(FenvaRaError error, String message);
}
