package com.norrilor.serendipity.internal.servicelayer.retrofit.response;

import java.io.Serializable;

/**
 * Answer to the framework data delete request; only its status is read.
 */
public class ResponseDelete implements Serializable {
}
