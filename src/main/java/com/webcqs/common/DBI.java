package com.webcqs.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sql.DataSource;

/**
 * Database access over one DataSource.
 */
public class DBI {
	private static final Pattern NAME = Pattern.compile(":(\\w+)");
	private final DataSource ds;

	public DBI(DataSource ds) {
		this.ds = ds;
	}

	public Object invoke(UCI uci) throws SQLException {
		try(Connection cnn = ds.getConnection()){
			return uci.useConnection(cnn);
		}
	}

	/** Runs the query, each :name bound as ? (a Collection as one ? per element), and returns its rows. */
	public List<Object[]> fetchQuery(QueryObject query) throws SQLException {
		List<Object> vs = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		Matcher m = NAME.matcher(query.sql);
		while(m.find()){
			Object v = query.params.get(m.group(1));
			Collection<?> c = v instanceof Collection ? (Collection<?>)v : Collections.singleton(v);
			m.appendReplacement(sql, String.join(",", Collections.nCopies(c.size(), "?")));
			for(Object o : c)
				vs.add(o instanceof Date ? new Timestamp(((Date)o).getTime()) : o);
		}
		m.appendTail(sql);
		try(Connection cnn = ds.getConnection(); PreparedStatement ps = cnn.prepareStatement(sql.toString())){
			for(int i = 0; i < vs.size(); i++)
				ps.setObject(i+1, vs.get(i));
			ResultSet rs = ps.executeQuery();
			int n = rs.getMetaData().getColumnCount();
			List<Object[]> rows = new ArrayList<Object[]>();
			while(rs.next()){
				Object[] row = new Object[n];
				for(int i = 0; i < n; i++)
					row[i] = rs.getObject(i+1);
				rows.add(row);
			}
			return rows;
		}
	}

	/** No limit (null) for no code, a List for several comma-separated codes, else the one code. */
	public Object dwdmlimit(String dwdm) {
		if(dwdm==null || dwdm.isEmpty())	return null;
		return dwdm.contains(",") ? Arrays.asList(dwdm.split(",")) : dwdm;
	}

	/** (column like 'c1%' or column like 'c2%'), each code a quoted literal. */
	public String buildDwdmLike(String column, Collection<Object> codes) {
		StringJoiner j = new StringJoiner(" or ", "(", ")");
		for(Object c : codes)
			j.add(column+" like '"+String.valueOf(c).replace("'", "''")+"%'");
		return j.toString();
	}
}
