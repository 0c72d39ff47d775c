/*
 * Sends the file root.der from the web application's root directory as an X.509 CA certificate.
 * Any letter case of the /ca path is accepted, and the response allows any origin. If the file is
 * absent, the response carries only the headers and an empty body.
 */
package app.web;

import app.web2.AppHelper;
import app.web2.BaseServlet;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import lombok.SneakyThrows;

// serves the root certificate (root.der) for download
@WebServlet(name = "ca", urlPatterns = {"/CA","/ca","/Ca","/cA"})
public class RootCertServlet extends BaseServlet{

	@Override
	@SneakyThrows
public void handleRequest(HttpServletRequest request, HttpServletResponse response) {

		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setContentType("application/x-x509-ca-cert");

		PrintWriter out = response.getWriter();
		// The file name matches the root.der link that the insecure-request page offers.
		File crt = new File(AppHelper.resolveContextPath(getContext(), "/")+"/root.der");
		if(crt.isFile())
			{
			int size;
				FileInputStream fin = null;
				try {
					fin = new FileInputStream(crt);
					// Copies one byte per read() call until read returns -1 at end of file.
					size =fin.read();
					while (size != -1) {
						out.write(size);
						size =fin.read();
					}
					
				} finally {
					// Close errors are ignored so that they cannot replace an exception thrown
					// from the copy loop.
					if (fin != null)try {fin.close();} catch (IOException e) {}
				}
			}
		

	}

}
