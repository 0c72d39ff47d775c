package app.web2;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.PrintWriter;

import org.apache.commons.io.output.StringBuilderWriter;

/**
 * Response wrapper that collects written output in a StringBuilder instead of sending it.
 */
public class CapturingResponse extends HttpServletResponseWrapper {

		private StringBuilder buffer;

        public CapturingResponse()
        {
            // The no-argument form wraps a NullResponse, so no real response is needed.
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
			// Makes a new builder; writers and streams created earlier still point at the old one,
			// and their later output is lost to getContent.
			this.buffer = new StringBuilder();
		}

		public void clearContent()
		{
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

		   // Every call makes a new writer over the current buffer; text shows up in the buffer
		   // only after the writer flushes.
		   return new PrintWriter(new StringBuilderWriter(this.buffer));
		}

        @Override

		public ServletOutputStream getOutputStream()
        {
			// Bytes become chars one at a time, so multibyte encodings such as UTF-8 are not
			// decoded.
			return new BufferOutputStream(this.buffer);
		}
	}
