/*
 * Servlet output stream that appends each written byte to a StringBuilder supplied by its owner,
 * and never reports itself as blocked.
 */
package app.web2;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

class BufferOutputStream extends ServletOutputStream {

		private final StringBuilder buffer;

		public BufferOutputStream(StringBuilder b)
		{
			this.buffer = b;
		}

        @Override
		public void write(int b) {
			// Each byte becomes one char with the same numeric value and no charset decoding, so a
			// multi-byte UTF-8 character is stored as several chars.
			this.buffer.append((char) b);
		}

        @Override

        public boolean isReady() {
            return true;
        }

        @Override

        public void setWriteListener(WriteListener writeListener) {
            return;
        }
	}
