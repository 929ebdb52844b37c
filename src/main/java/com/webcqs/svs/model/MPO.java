/*
 * A reply built by copyFrom with the request's parameters, then filled by setState, setDescription
 * and addData; Jackson serializes its getters, so Server's JSON carries state, description, error,
 * param and data.
 */
package com.webcqs.svs.model;

import com.webcqs.svs.inf.IPMO;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply to one request; it carries the request's parameters back.
 */
public class MPO implements IPMO {
	/**
	 * Stays 0 until setState is called.
	 */
	private int state;
	private String description, error;
	private IParam param;
	private final List<Wto> data = new ArrayList<Wto>();

	public static MPO copyFrom(IParam param) {
		MPO m = new MPO();
		m.param = param;
		return m;
	}

	public void addData(Wto wto) {
		data.add(wto);
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * e must not be null; error keeps e.toString(), its class name and message.
	 */
	public void setDescription(String description, Throwable e) {
		this.description = description;
		error = e.toString();
	}

	public int getState() {
		return state;
	}

	public String getDescription() {
		return description;
	}

	public String getError() {
		return error;
	}

	public IParam getParam() {
		return param;
	}

	public List<Wto> getData() {
		return data;
	}
}
