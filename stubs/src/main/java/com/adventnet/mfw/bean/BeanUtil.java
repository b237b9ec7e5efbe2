package com.adventnet.mfw.bean;

import com.adventnet.persistence.internal.Db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host framework's bean registry. Bean definitions (name to implementation class)
 * come from {@code conf/bean.xml} of the main code ({@code <bean name=".." class=".."/>}); each bean
 * is created on its first lookup and shared after. A bean with interfaces is handed out as a proxy
 * that sets the thread's dataspace, when one is given, around each call, and for beans named
 * *TxnWrapper runs each call in one transaction (a call made inside another joins it).
 */
public final class BeanUtil {

	private static final Map<String, Object> BEANS = new HashMap<>();
	private static Map<String, String> definitions;

	private BeanUtil() {
	}

	public static Object lookup(String beanName) throws Exception {
		return lookup(beanName, null);
	}

	public static Object lookup(String beanName, String dataspace) throws Exception {
		Object bean = bean(beanName);
		Set<Class<?>> interfaces = new LinkedHashSet<>();
		for (Class<?> type = bean.getClass(); type != null; type = type.getSuperclass()) {
			interfaces.addAll(Arrays.asList(type.getInterfaces()));
		}
		if (interfaces.isEmpty()) {
			return bean;
		}
		boolean transactional = beanName.endsWith("TxnWrapper");
		return Proxy.newProxyInstance(bean.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]), (proxy, method, args) -> {
			String previous = Db.DATASPACE.get();
			if (dataspace != null) {
				Db.DATASPACE.set(dataspace);
			}
			try {
				Callable<Object> call = () -> invoke(bean, method, args);
				return transactional ? Db.transact(call) : call.call();
			} finally {
				Db.DATASPACE.set(previous);
			}
		});
	}

	private static Object invoke(Object bean, Method method, Object[] args) throws Exception {
		try {
			return method.invoke(bean, args);
		} catch (InvocationTargetException e) {
			throw cause(e);
		}
	}

	private static synchronized Object bean(String beanName) throws Exception {
		Object bean = BEANS.get(beanName);
		if (bean == null) {
			String className = definitions().get(beanName);
			if (className == null) {
				throw new IllegalArgumentException("No bean named " + beanName + " in " + Db.confFile("bean.xml"));
			}
			try {
				bean = Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (InvocationTargetException e) {
				throw cause(e);
			}
			BEANS.put(beanName, bean);
		}
		return bean;
	}

	/** The exception the bean itself threw. */
	private static Exception cause(InvocationTargetException e) {
		if (e.getCause() instanceof Error error) {
			throw error;
		}
		return (Exception) e.getCause();
	}

	private static Map<String, String> definitions() throws Exception {
		if (definitions == null) {
			Path file = Db.confFile("bean.xml");
			NodeList beans = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getElementsByTagName("bean");
			Map<String, String> classes = new HashMap<>();
			for (int i = 0; i < beans.getLength(); i++) {
				Element bean = (Element) beans.item(i);
				classes.put(bean.getAttribute("name"), bean.getAttribute("class"));
			}
			definitions = classes;
		}
		return definitions;
	}
}
