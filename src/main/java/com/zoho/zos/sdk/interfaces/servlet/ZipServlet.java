/*
 * Hands each POST to a new ZipServletImpl, so its handler, services and authorization result are
 * built fresh for every call.
 */
package com.zoho.zos.sdk.interfaces.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class ZipServlet extends HttpServlet {

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        new ZipServletImpl().doPost(req, resp);
    }

}
