/*
 * Answers each HTTP request by taking the path after the first slash as a bean name. Only a Ti
 * bean is called, with the decoded query parameters in a Param, and its reply goes out as JSON
 * with status 200; a missing or non-Ti bean gets an empty 404.
 */
package com.webcqs.svs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.webcqs.spring.Config;
import com.webcqs.svs.inf.Ti;
import com.webcqs.svs.model.Param;
import org.springframework.beans.BeansException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Serves the Ti beans over HTTP: GET /NAME?… calls bean NAME with the query's parameters and
 * answers its reply as JSON.
 */
public class Server {
	private static final ObjectMapper JSON = new ObjectMapper();

	public static void main(String[] args) throws IOException {
		// Port comes from the server.port system property, 8080 when unset.
		HttpServer s = HttpServer.create(new InetSocketAddress(Integer.getInteger("server.port", 8080)), 0);
		s.createContext("/", Server::handle);
		s.start();
	}

	static void handle(HttpExchange x) throws IOException {
		Object b;
		try{
			b = Config.getBean(x.getRequestURI().getPath().substring(1));
		}catch(BeansException e){
			b = null;
		}
		byte[] out = new byte[0];
		if(b instanceof Ti){
			Param p = new Param();
			String q = x.getRequestURI().getRawQuery();
			if(q!=null)
				for(String kv : q.split("&")){
					int i = kv.indexOf('=');
					// A parameter without = gets an empty value, a repeated name keeps its last
					// value, and + decodes to a space: qsrq=2021-11-10+12%3A00 gives 2021-11-10
					// 12:00.
					p.put(decode(i<0 ? kv : kv.substring(0, i)), i<0 ? "" : decode(kv.substring(i+1)));
				}
			out = JSON.writeValueAsBytes(((Ti)b).fetch(p));
			x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		}
		// Length -1 tells HttpServer no body follows, as for the 404; the Content-Type set above
		// must come before this call.
		x.sendResponseHeaders(b instanceof Ti ? 200 : 404, out.length==0 ? -1 : out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
