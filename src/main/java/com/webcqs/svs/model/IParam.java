package com.webcqs.svs.model;

import java.util.Date;
import java.util.Map;

/**
 * The parameters of a request.
 */
public interface IParam extends Map<String,Object> {
	Date getQsrq();
	Date getZzrq();
	String getDwdm();
}
