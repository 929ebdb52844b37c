package com.webcqs.svs.inf;

import java.util.List;

/**
 * The reply of a service.
 */
public interface IPMO {
	int getState();
	String getDescription();
	List<?> getData();
}
