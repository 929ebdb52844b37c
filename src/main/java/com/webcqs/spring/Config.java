/*
 * Builds the context on the first getBean call and reuses it afterwards; synchronized keeps
 * concurrent first calls from building two. Unknown names throw BeansException.
 */
package com.webcqs.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The Spring context, built once from applicationContext.xml.
 */
public class Config {
	private static ApplicationContext ctx;

	public static synchronized Object getBean(String name) {
		if(ctx==null)
			ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
		return ctx.getBean(name);
	}
}
