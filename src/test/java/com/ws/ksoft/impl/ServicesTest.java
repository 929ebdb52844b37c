/*
 * Checks the GNum and GVdata beans against MariaDB databases named njsys_*. data() rebuilds them
 * once, call runs a bean directly with string parameters, and rows and years turn replies into
 * sorted strings for assertEquals. servedOverHttp runs the same bean through Server. The expected
 * strings pin down the year, month, time and code filters the services apply.
 */
package com.ws.ksoft.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.webcqs.spring.Config;
import com.webcqs.svs.Server;
import com.webcqs.svs.inf.IPMO;
import com.webcqs.svs.inf.Ti;
import com.webcqs.svs.model.Param;
import com.webcqs.svs.model.Wto;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.sql.DataSource;

import static org.junit.Assert.assertEquals;

/**
 * GNum and GVdata on the SQL Server stand-in. Each yearly database YYYY holds main rows
 * 1 (r1, 1001, months 1-3, YYYY-02-10), 2 (r1, 1002, 4-6, YYYY-05-10), 3 (r1, 1001, 7-9, YYYY-08-10),
 * 4 (r2, 2001, 10-12, YYYY-11-10 12:00), and data rows for 1, 2 and a missing main row.
 */
public class ServicesTest {
	/**
	 * Times of main rows 1 to 4 within their year, appended to the database's year.
	 */
	private static final String[] YEAR = {"-02-10 00:00:00", "-05-10 00:00:00", "-08-10 00:00:00", "-11-10 12:00:00"};

	@BeforeClass
	public static void data() throws Exception {
		// Run per database by splitting on ;, so no statement in it may contain one.
		String ddl = new String(ServicesTest.class.getResourceAsStream("/njsys.sql").readAllBytes(), StandardCharsets.UTF_8);
		try(Connection c = ((DataSource)Config.getBean("dataSource")).getConnection(); Statement s = c.createStatement()){
			List<String> old = new ArrayList<String>();
			// Drops every njsys_ database first so counts come only from the rows inserted here.
			for(ResultSet rs = c.getMetaData().getCatalogs(); rs.next();)
				if(rs.getString(1).startsWith("njsys_"))	old.add(rs.getString(1));
			for(String n : old)
				s.execute("drop database `"+n+"`");
			// njsys_abcd and njsys_20201 must be skipped.
			for(String n : new String[]{"2020", "2021", "2022", "abcd", "20201"}){
				s.execute("create database njsys_"+n);
				// setCatalog makes the DDL and inserts below land in the new database.
				c.setCatalog("njsys_"+n);
				for(String t : ddl.split(";"))
					if(!t.isBlank())	s.execute(t);
				PreparedStatement ps = c.prepareStatement("insert into gk_v_data_main values ('1','r1','1001',1,3,?),('2','r1','1002',4,6,?),('3','r1','1001',7,9,?),('4','r2','2001',10,12,?)");
				for(int i = 0; i < 4; i++)
					ps.setTimestamp(i+1, Timestamp.valueOf((n.matches("\\d{4}") ? n : "2021")+YEAR[i]));
				ps.execute();
				// Data row 0 points at no main row and is expected never to appear in GVdata
				// output.
				s.execute("insert into gk_v_data values ('1','1001','r1','t1',1,3,1.5),('2','1002','r1','t2',4,6,2.5),('0','1001','r1','t3',1,3,9)");
			}
		}
	}

	/**
	 * kv holds name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	static IPMO call(String bean, String... kv) {
		Param p = new Param();
		for(int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i+1]);
		return ((Ti)Config.getBean(bean)).fetch(p);
	}

	static List<String> rows(String bean, String... kv) {
		List<String> l = new ArrayList<String>();
		for(Object o : call(bean, kv).getData())
			l.add(((Wto)o).values().toString());
		// Sorting removes any dependence on the order in which databases or rows come back.
		Collections.sort(l);
		return l;
	}

	/** GNum's counts summed per yearly database. */
	static String years(String... kv) {
		Map<String,Long> m = new TreeMap<String,Long>();
		for(Object o : call("GNum", kv).getData())
			m.merge(String.valueOf(((Wto)o).get("ndbs")), ((Number)((Wto)o).get("count")).longValue(), Long::sum);
		return m.toString();
	}

	@Test
	public void countsPerReportUnitAndYear() {
		IPMO r = call("GNum");
		assertEquals(1, r.getState());
		assertEquals("@ksoft_count_suc", r.getDescription());
		assertEquals("{2020=4, 2021=4, 2022=4}", years());
		// Rows read [count, ndbs, reportcode, dwdm]; within 2021 the two r1 1001 rows combine into
		// a count of 2.
		assertEquals("[[1, 2021, r1, 1002], [1, 2021, r2, 2001], [2, 2021, r1, 1001]]", rows("GNum", "qsrq", "2021-01-15", "zzrq", "2021-12-15").toString());
	}

	@Test
	public void dataRowsWithTheirMainRow() {
		assertEquals("[[1001, t1, r1, 1, 3, 1.50]]", rows("GVdata", "qsrq", "2021-01-15", "zzrq", "2021-12-15", "dwdm", "1001").toString());
		assertEquals("[[1002, t2, r1, 4, 6, 2.50]]", rows("GVdata", "qsrq", "2021-05-01", "zzrq", "2021-06-01", "useLasttime", "1").toString());
		// One date only bounds the months of its own year alone.
		assertEquals("[[1001, t1, r1, 1, 3, 1.50]]", rows("GVdata", "qsrq", "2021-05-15", "dwdm", "1001").toString());
	}

	@Test
	public void monthBounds() {
		// An end date on the 1st ends with the month before.
		assertEquals("{2020=2, 2021=4, 2022=2}", years("qsrq", "2020-05-01", "zzrq", "2022-09-01"));
		// End 2021-01-01 ends with December 2020, so 2021 adds nothing; from May, 2020 keeps
		// months 7-9 and 10-12 but not 4-6.
		assertEquals("{2020=2}", years("qsrq", "2020-05-01", "zzrq", "2021-01-01"));
		// With no start, earlier years count whole; 2021 keeps months 1-3 and 4-6, which end
		// before July.
		assertEquals("{2020=4, 2021=2}", years("zzrq", "2021-07-01"));
		assertEquals("{2021=2, 2022=4}", years("qsrq", "2021-05-15"));
	}

	@Test
	public void reversedDates() {
		// Compared with the same dates in order, each end year keeps one more row: 2020 also
		// months 4-6, 2022 also 7-9.
		assertEquals("{2020=3, 2021=4, 2022=3}", years("qsrq", "2022-09-01", "zzrq", "2020-05-01"));
		assertEquals("{2021=2}", years("qsrq", "2021-10-15", "zzrq", "2021-04-15"));
	}

	@Test
	public void lasttimeMode() {
		// Main row times decide here: 05-10 00:00 counts at the start, while 11-10 12:00 falls
		// after the end 2021-11-10.
		assertEquals("{2021=2}", years("qsrq", "2021-05-10", "zzrq", "2021-11-10", "useLasttime", "1"));
		// undefined is expected to act like 1: 2021-11-10 12:00 counts, while 2022-02-10 00:00 at
		// the end does not.
		assertEquals("{2021=1}", years("qsrq", "2021-11-10 12:00", "zzrq", "2022-02-10", "useLasttime", "undefined"));
		// With 0 the month rule applies, and no row's months lie wholly between November 2021 and
		// February 2022.
		assertEquals("{}", years("qsrq", "2021-11-10 12:00", "zzrq", "2022-02-10", "useLasttime", "0"));
	}

	@Test
	public void unitAndReportCodes() {
		// dwdm codes match as prefixes: 10 takes 1001, 1002 and 1001, while 1002,20 takes 1002 and
		// 2001.
		assertEquals("{2021=3}", years("qsrq", "2021-01-15", "zzrq", "2021-12-15", "dwdm", "10"));
		assertEquals("{2021=2}", years("qsrq", "2021-01-15", "zzrq", "2021-12-15", "dwdm", "1002,20"));
		// The quote in o'x must not break the SQL; o'x matches nothing, leaving 1002.
		assertEquals("{2021=1}", years("qsrq", "2021-01-15", "zzrq", "2021-12-15", "dwdm", "1002,o'x"));
		// The empty code between the commas is expected not to widen the match to every row.
		assertEquals("{2021=1}", years("qsrq", "2021-01-15", "zzrq", "2021-12-15", "reportcode", "r2,,x"));
	}

	@Test
	public void badDateFails() {
		// A slashed date fails to parse, and the bean is expected to report failure rather than
		// throw.
		IPMO r = call("GNum", "qsrq", "2021/01/01");
		assertEquals(0, r.getState());
		assertEquals("@ksoft_count_failed", r.getDescription());
	}

	@Test
	public void servedOverHttp() throws Exception {
		// Binding port 0 picks a free port, closed again so Server can bind it.
		try(ServerSocket f = new ServerSocket(0)){
			System.setProperty("server.port", String.valueOf(f.getLocalPort()));
		}
		Server.main(new String[0]);
		String u = "http://localhost:"+System.getProperty("server.port")+"/";
		// The JSON row keeps the order count, ndbs, reportcode, dwdm.
		JsonNode r = new ObjectMapper().readTree(new URL(u+"GNum?qsrq=2021-11-10+12%3A00&zzrq=2022-02-10"));
		assertEquals(1, r.get("state").asInt());
		assertEquals("[{\"count\":1,\"ndbs\":2021,\"reportcode\":\"r2\",\"dwdm\":\"2001\"}]", r.get("data").toString());
		// Names that are not Ti beans answer 404, whether or not such a bean exists.
		assertEquals(404, ((HttpURLConnection)new URL(u+"dbi").openConnection()).getResponseCode());
		assertEquals(404, ((HttpURLConnection)new URL(u+"Nope").openConnection()).getResponseCode());
	}
}
