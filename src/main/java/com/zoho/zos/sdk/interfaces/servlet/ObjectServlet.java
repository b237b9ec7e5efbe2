/*
 * Routes GET and POST to a new ObjectServletImpl made for each request, so no state in that
 * instance is shared between requests.
 */
package com.zoho.zos.sdk.interfaces.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class ObjectServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        new ObjectServletImpl().doGet(req, resp);
    }

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		new ObjectServletImpl().doPost(req, resp);
	}
}
