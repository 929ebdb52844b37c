/*
 * Counts data records per report code and unit code across per-year databases named with the
 * prefix and a four-digit year. fetch first picks a time mode: mode 1 filters main records by
 * their last-modified timestamp, and mode 0 filters by accounting year and month taken from the
 * start and end dates. It then lists the server catalogs to choose the year databases in range.
 * For each one it builds a grouped count query on one shared QueryObject and adds each row to the
 * MPO copied from the request. Any throwable turns the result into a failure.
 */
package com.ws.ksoft.impl;

import com.webcqs.common.DBI;
import com.webcqs.common.QueryObject;
import com.webcqs.common.UCI;
import com.webcqs.spring.Config;
import com.webcqs.svs.inf.IPMO;
import com.webcqs.svs.inf.Ti;
import com.webcqs.svs.model.IParam;
import com.webcqs.svs.model.MPO;
import com.webcqs.svs.model.Wto;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class GNum implements Ti{
	/**
	 * Catalog names qualify only as this prefix plus exactly four characters that parse as a year,
	 * such as njsys_2021.
	 */
	private static final String PREFIX_ND_MSS = "njsys_";
	@Override
	public IPMO fetch(IParam param) {
		MPO mpo = MPO.copyFrom(param);
		try{
			// -1 marks an open bound; in mode 1 all four stay -1, so the catalog scan keeps every
			// year database.
			int startYear = -1,startMonth = -1, endYear = -1, endMonth = -1;
			int timeMode = 0;
			try{
				// A Number is used as is, so a value other than 0 or 1 applies neither the
				// timestamp nor the month filter; a String means mode 1 only when it is exactly
				// "1".
				Object v = param.get("useLasttime");
				if(v!=null && !"undefined".equals(v)){
					if( v instanceof Number)
						timeMode = ((Number)v).intValue();
					else if( v instanceof String){
						timeMode = "1".equals(v)?1:0;
					}
				}else{
					// Without an explicit mode, a start or end time that is not midnight, checked
					// to the minute, selects mode 1, for example 2021-03-05 08:30.
					Date d = param.getQsrq();	boolean t = false;
					if(d!=null)	t =	d.getHours()!=0 || d.getMinutes()!=0;
					d = param.getZzrq();
					if(d!=null)	t =	t || d.getHours()!=0 || d.getMinutes()!=0;
					timeMode = t ? 1 : 0;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			Date qsrq = param.getQsrq();
			Date zzrq = param.getZzrq();
			if(timeMode==0){
				if(qsrq!=null){
					startYear = qsrq.getYear()+1900; startMonth = qsrq.getMonth() + 1;
				}
				if(zzrq!=null){
					endYear = zzrq.getYear()+1900;  endMonth  = zzrq.getMonth()  + 1;
					if(zzrq.getDate()==1){ //截止日期恰好是该月第一天时，实际截止到上个月
						// Example: an end of 2022-01-01 gives endMonth 0, which wraps to December
						// 2021.
						if(--endMonth==0){
							endMonth = 12;
							endYear--;
						}
					}
				}
				// Reversed dates are swapped as whole year-month pairs, so a start of 2023-05 and
				// an end of 2021-08 become 2021-08 to 2023-05. The endYear check keeps an open end
				// from being swapped in.
				if(startYear>endYear && endYear!=-1){
					int k  = startYear;
					startYear = endYear;
					endYear = k;
					k  = startMonth;
					startMonth = endMonth;
					endMonth = k;
				}else if(startYear==endYear){
					if(startMonth > endMonth){
						int k  = startMonth;
						startMonth = endMonth;
						endMonth = k;
					}
				}
			}
			final int finalStartYear = startYear, finalEndYear = endYear;

			DBI db = (DBI) Config.getBean("dbi");
			//先得打数据库 再得到数据
			Object r = db.invoke(new UCI() {
				public Object useConnection(Connection cnn) {
					List<String> nddb = new ArrayList<String>();
					try {
						ResultSet rs = cnn.getMetaData().getCatalogs();
						int l = PREFIX_ND_MSS.length(), nl = l+4;
						while(rs.next()){
							String cl = rs.getString(1);
							// The prefix test ignores case, but the year is parsed from the name
							// as returned.
							if(cl.toLowerCase().startsWith(PREFIX_ND_MSS) && (nl==cl.length())){
								try {
									Integer i = Integer.parseInt(cl.substring(l));
									// Both ends are inclusive; a -1 start admits any parsed year,
									// and names whose suffix does not parse are skipped by the
									// empty catch.
									if(i>=finalStartYear && (finalEndYear==-1 || finalEndYear>=i)){
										nddb.add(cl);																	
									}
								} catch (Exception e) {
								
								}
							}
						}
						
					} catch (SQLException e) {
						e.printStackTrace();
						// The call then fails, with state 0.
						throw new RuntimeException(e);
					}
					
					return nddb;
				}
			});
			List<String> ndbs = null;
			// Anything other than a List from invoke counts as no databases, which gives an empty
			// result with state 1.
			if(r!=null && (r instanceof List)){
				ndbs = (List<String>) r;
			}else{
				ndbs = new ArrayList<String>();
			}

			QueryObject query = QueryObject.getSQLQuery();
			String dwdm = param.getDwdm();
			// A String limit becomes a prefix LIKE bound to :dwdm, so 3201 binds 3201%. Any other
			// non-null value is passed to buildDwdmLike as a collection.
			Object dwxzl = db.dwdmlimit(dwdm);
			String szlimit = null;
			if(dwxzl!=null){
				if(dwxzl instanceof String){
					szlimit = dwxzl+"%";
					dwxzl = "m.dwdm like :dwdm";
				}else{
					dwxzl = db.buildDwdmLike(" m.dwdm", (Collection<Object>)dwxzl);
				}
			}
			
			Object reportcodes = param.get("reportcode");
			// A comma-separated string becomes a list with empty pieces dropped, so "A1,,B2" gives
			// [A1, B2]; a non-string value is bound unchanged.
			if(reportcodes!=null && (reportcodes instanceof String)){
				List infs = new ArrayList();
				for(String rc: ((String)reportcodes).split(",")){
					if(rc!=null && !"".equals(rc))
						infs.add(rc);
				}
				reportcodes = infs;
			}
			for (String n : ndbs) {
				Integer num = Integer.parseInt(n.substring(PREFIX_ND_MSS.length()));
				
				// The one QueryObject is reused for every database, so it is cleared at the start
				// of each pass.
				query.clear();
				// The year goes in as a literal column, and each row records the bracketed
				// database it came from.
				query.append(" select count(dataid),").append(num.toString())
				.append(" as ndbs,reportcode,dwdm  from [").append(n).append("]..gk_v_data_main m where 1=1 ");
				// Mode 1 uses a half-open interval: lasttime at or after qsrq and strictly before
				// zzrq.
				if(1==timeMode){
					if(qsrq!=null){
						query.append(" and m.lasttime>=:stime").addParam("stime", qsrq);							
					}
					if(zzrq!=null) {
						query.append(" and m.lasttime <:etime").addParam("etime", zzrq);
					}
					
				}else if(timeMode==0){
					// For 2020-03 to 2022-05, njsys_2020 gets qskjqj>=3, njsys_2021 gets no
					// filter, and njsys_2022 gets zjkjqj<=5. With one date only, its bound applies
					// to its own year's database alone.
					if(startYear!=endYear){
						if(endYear==-1){
							if(num==startYear)	query.append(" and m.qskjqj>=:stm").addParam("stm", startMonth);
						}else{
							//startYear也有可能是-1
							if(startYear==-1){
								if(num==endYear)	query.append(" and m.zjkjqj<=:edm").setParameter("edm", endMonth);
							}else{
								if(num==startYear){
									query.append(" and m.qskjqj>=:stm").addParam("stm", startMonth);
								}else if(num==endYear){
									query.append(" and m.zjkjqj<=:edm").setParameter("edm", endMonth);
								}
							}
						}
					}else if(startYear!=-1){
						query.append(" and m.zjkjqj<=:edm").setParameter("edm", endMonth)
						.append(" and m.qskjqj>=:stm").addParam("stm", startMonth);
					}
				}
				if( dwxzl!=null)
					query.append(" and ").append(dwxzl.toString());
				if(szlimit!=null)
					query.addParam("dwdm", szlimit);
				
				if(reportcodes!=null){
					query.append(" and m.reportcode in (:reportcode)")
						 .addParam("reportcode", reportcodes);
					
				}

				query.append( " group by reportcode,dwdm");
				List<Object[]> vobj = db.fetchQuery(query);
				// Row columns follow the select order: count, year, report code, unit code.
				for (Object[] rcs : vobj) {
					Wto wto = new Wto();
					wto.put("count", rcs[0]);					
					wto.put("ndbs", rcs[1]);
					wto.put("reportcode", rcs[2]);
					wto.put("dwdm", rcs[3]);
					mpo.addData(wto);
				}
			}
			mpo.setState(1);
			mpo.setDescription("@ksoft_count_suc");
			return mpo;
		}catch(Throwable e){
			e.printStackTrace();
			mpo.setDescription("@ksoft_count_failed", e);
			mpo.setState(0);
			return mpo;
		}
	}


}
