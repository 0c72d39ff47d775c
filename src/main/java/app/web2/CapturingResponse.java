/*
 * Response wrapper that diverts the body into an in-memory StringBuilder so rendered output can be
 * read back with getContent. Both getWriter and getOutputStream hand out new writers over that
 * same builder, so text and bytes end up in one buffer. Content type and single-header calls on
 * this wrapper are dropped, while other calls reach the wrapped response. With no real response, a
 * NullResponse stands in.
 */
package app.web2;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import jakarta.servlet.http.Cookie;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.apache.commons.io.output.StringBuilderWriter;

public class CapturingResponse extends HttpServletResponseWrapper {

		private StringBuilder buffer;

        public CapturingResponse()
        {
            // There is no container response here, so status, header and cookie calls that pass
            // through land in NullResponse.
            super( new NullResponse());
			this.buffer = new StringBuilder();
        }


        public CapturingResponse(HttpServletResponse response)
        {
            super(response);
			this.buffer = new StringBuilder();
        }

		public String getContent()
		{
			return this.buffer.toString();
		}

		public void append(String s)
		{
			this.buffer.append(s);
		}

		public void setContent(String s)
		{
			this.clear();
			this.buffer.append(s);
		}
		
		public String toString()
		{
			return this.buffer.toString();
		}
		
		public void clear()
		{
			// A new builder is swapped in rather than the old one being emptied. Any writer or
			// stream handed out earlier keeps appending to the detached builder, and its later
			// output no longer reaches getContent.
			this.buffer = new StringBuilder();
		}

		public void clearContent()
		{
			// Same effect as clear, including detaching writers and streams obtained earlier.
			this.buffer = new StringBuilder();
		}		

        @Override 

		public void setContentType(String contentType) {

            // intentionally ignored
		}

        @Override
        public void setHeader(String header, String value) {
            // intentionally ignored
        }

        @Override
        public PrintWriter getWriter() {

		   // Each call wraps the current builder in a new PrintWriter. StringBuilderWriter appends
		   // straight into the builder, so text appears in getContent without a flush.
		   return new PrintWriter(new StringBuilderWriter(this.buffer));
		}

        @Override

		public ServletOutputStream getOutputStream()
        {
			return new BufferOutputStream(this.buffer);
		}
	
	/**
	 * Response that discards everything; the base for a CapturingResponse made without a real
	 * response. Headers, status and cookies are dropped and output goes nowhere.
	 */
	static class NullResponse implements HttpServletResponse {

		/**
		 * Only encoding, content type, locale and status are remembered; the remaining setters do
		 * nothing.
		 */
		private String characterEncoding = "UTF-8";
		private String contentType = null;
		private Locale locale = Locale.getDefault();
		/**
		 * Starts at 200. setStatus and both sendError forms overwrite it, and sendRedirect sets
		 * 302; getStatus reports the latest value.
		 */
		private int status = SC_OK;

		public String getCharacterEncoding() { return characterEncoding; }
		public String getContentType() { return contentType; }
		public ServletOutputStream getOutputStream() { return new BufferOutputStream(new StringBuilder()); }
		public PrintWriter getWriter() { return new PrintWriter(Writer.nullWriter()); }
		public void setCharacterEncoding(String charset) { characterEncoding = charset; }
		public void setContentLength(int len) { }
		public void setContentLengthLong(long len) { }
		public void setContentType(String type) { contentType = type; }
		public void setBufferSize(int size) { }
		public int getBufferSize() { return 0; }
		public void flushBuffer() { }
		public void resetBuffer() { }
		public boolean isCommitted() { return false; }
		public void reset() { }
		public void setLocale(Locale loc) { locale = loc; }
		public Locale getLocale() { return locale; }

		public void addCookie(Cookie cookie) { }
		public boolean containsHeader(String name) { return false; }
		public String encodeURL(String url) { return url; }
		public String encodeRedirectURL(String url) { return url; }
		public void sendError(int sc, String msg) { status = sc; }
		public void sendError(int sc) { status = sc; }
		public void sendRedirect(String location) { status = SC_FOUND; }
		public void setDateHeader(String name, long date) { }
		public void addDateHeader(String name, long date) { }
		public void setHeader(String name, String value) { }
		public void addHeader(String name, String value) { }
		public void setIntHeader(String name, int value) { }
		public void addIntHeader(String name, int value) { }
		public void setStatus(int sc) { status = sc; }
		public int getStatus() { return status; }
		public String getHeader(String name) { return null; }
		public Collection<String> getHeaders(String name) { return Collections.emptyList(); }
		public Collection<String> getHeaderNames() { return Collections.emptyList(); }
	}
}
