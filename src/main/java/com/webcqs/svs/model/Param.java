package com.webcqs.svs.model;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The parameters of a request, as the start fills them.
 */
public class Param extends HashMap<String,Object> implements IParam {
	public Date getQsrq() {
		return date(get("qsrq"));
	}

	public Date getZzrq() {
		return date(get("zzrq"));
	}

	public String getDwdm() {
		Object v = get("dwdm");
		return v==null ? null : v.toString();
	}

	/** A Date as it is; text as yyyy-MM-dd, optionally with HH:mm or HH:mm:ss; missing or empty gives null. */
	static Date date(Object v) {
		if(v instanceof Date)	return (Date)v;
		if(v==null || "".equals(v))	return null;
		String s = v.toString();
		SimpleDateFormat f = new SimpleDateFormat(s.length()>16 ? "yyyy-MM-dd HH:mm:ss" : s.length()>10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd");
		f.setLenient(false);
		ParsePosition p = new ParsePosition(0);
		Date d = f.parse(s, p);
		if(d==null || p.getIndex()!=s.length())
			throw new IllegalArgumentException("bad date: "+s);
		return d;
	}
}
