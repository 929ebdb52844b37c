package com.webcqs.svs.inf;

import com.webcqs.svs.model.IParam;

/**
 * A service: answers one request.
 */
public interface Ti {
	IPMO fetch(IParam param);
}
