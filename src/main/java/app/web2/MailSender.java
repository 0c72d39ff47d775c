/*
 * Sends SMTP messages with JavaMail, keeping server settings, message fields and the live
 * connection as mutable state. A send creates the mail Session from buildProperties on first use,
 * connects the SMTPTransport, builds a MimeMessage from the fields, sends it to all recipients and
 * closes the transport. Outside debug mode, failures go into lastError and are reported by a false
 * return; in debug mode most are rethrown. The Session is built once and kept, so server settings
 * must be set before the first send or testConnection.
 */
package app.web2;

import java.io.IOException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public class MailSender {
	
	
	   
		/**
		 * Recipient fields start as empty strings, which addRecipients reads as absent. Each field
		 * may hold a comma-separated address list.
		 */
		private  String to;
		private  String cc;
		private  String bcc;
		private  String from;
		private  String replyTo;

		private  String subject;

		private  String text;
		private  String html;
		
		private java.util.List<String> attachments;
		private Properties headers;
		
		/**
		 * testConnection and buildMessage reject an empty host. A port of 0 means none is
		 * configured, so the protocol default applies.
		 */
		private String host = "";
		private javax.mail.internet.MimeMessage message;
		private int port = 0;
		private boolean useAuth = false;
		private boolean useSsl = false; 
		private boolean startTls = false;
		
		/**
		 * When debug is true, debugOut must be set, because several paths print to it without a
		 * null check.
		 */
		public boolean debug = false;
		public java.io.PrintStream debugOut;
			
		/**
		 * Built on first use and never rebuilt, not even by reset.
		 */
		private javax.mail.Session session = null;
		private  String username = "";
		private  String password = "";

		
		/**
		 * Outside debug mode, each send also appends the server's last response here, so the field
		 * is non-empty even after a successful send.
		 */
		public java.lang.String lastError = "";
		
		/**
		 * Kept between calls. connectTransport reuses it while it is still connected.
		 */
		protected com.sun.mail.smtp.SMTPTransport transport;
		
		public MailSender()
		{
			this.message = null;
			this.cc="";
			this.to="";
			this.bcc = ""; 
		}
		
		public String describeConfig()
		{
			return "\r\nBASIC INFO\r\n" +
					"HOST:"+this.host+"\r\n" +
					"PORT:"+this.port+"\r\n" +
					"useauth:" + this.useAuth+"\r\n" +
					"usessl:" + this.useSsl+"\r\n" +
					"starttls:" + this.startTls+"\r\n" +
					"username:"+this.username+"\r\n" +
					"from:" + this.from+"\r\n" +
					"replyto:" + this.replyTo+"\r\n" + 
					"bcc:" + this.bcc +"\r\n" +
					"cc:" + this.cc + "\r\n" +
					"to:" + this.to+"\r\n"+
					"\r\n";
		}

		public boolean testConnection()
		{ 
			boolean r = false;
			
			try
			{ 
			    if ( this.host == null || this.host.isEmpty() )
			    {
				    throw new MessagingException("SMTP HOST not provided");	
			    }
			    
				if (this.session == null)
				{
					this.session = javax.mail.Session.getInstance(this.buildProperties(), null);
					if (this.debug) this.session.setDebug(true);
					if ( this.debugOut != null) this.session.setDebugOut(this.debugOut);
				}

				// On success the transport is left open, and a later send reuses that connection
				// instead of reconnecting.
				this.connectTransport();
				// Outside debug mode connectTransport swallows connect errors, so isConnected is
				// the real test of success.
				if ( this.transport.isConnected() ) r = true;
				
			} catch (Exception e)
			{
				this.lastError = e.getMessage(); 
				if (this.debug) e.printStackTrace(this.debugOut);
				
			}
			
			return r;
			
		}

		public boolean send() throws MessagingException, IOException
		{
			return sendMessage();
		}
		public boolean sendMessage() throws MessagingException, IOException
		{
			boolean r = true; 
			if (this.session == null)
			{
				this.session = javax.mail.Session.getInstance(this.buildProperties(), null);
				if (this.debug) this.session.setDebug(true);
				if (this.debugOut != null) this.session.setDebugOut(this.debugOut);
			}
			this.connectTransport(); 
			if ( !this.transport.isConnected() )
			{
				// A failed connect has already stored its message in lastError, so only false is
				// returned here.
				return false;
			}

			// A missing host, subject or to address, or a malformed address, ends the send before
			// anything is transmitted. An IOException from building an attachment is not caught
			// here and propagates to the caller.
			try {
			   this.buildMessage();
			} catch(MessagingException e)
			{
				r = false; 
				if (this.debug) throw e;
				this.lastError = e.getMessage();
				return r;
			}
			
			if ( this.debug )
			{
				for ( javax.mail.Address recipient: this.message.getAllRecipients())
				{
					this.debugOut.print("RECEPIENTS: " + recipient.getType()+ " " +recipient.toString()+ "\r\n");
				}
			}
			
			
			try {
			    // getAllRecipients returns the to, cc and bcc addresses together, so all three are
			    // sent in one call.
			    this.transport.sendMessage(this.message, this.message.getAllRecipients());
			} catch (MessagingException e)
			{
				r = false; 
				if (this.debug) throw e;
				this.lastError = e.getMessage();
				return r;
			} finally
			{
				// This runs on success and failure alike, and the transport is closed every time,
				// so the next send reconnects. For example, a failed send followed by a successful
				// one leaves the old error text with both server responses appended; only reset
				// clears it.
				if ( this.debug )
				{
				   System.out.println("Response: " + this.transport.getLastServerResponse() );
				} else
				{
					this.lastError += "\n Last Response: " + this.transport.getLastServerResponse();	
				}
				
				this.disconnect();
			}
		
			return r;
		}

		protected void connectTransport() throws MessagingException
		{
			// A new connection is made only when there is no transport or it has closed. An open
			// one is reused as it is, even if the settings have changed since.
			if ( this.transport == null || !this.transport.isConnected() )
			{
				// The smtps protocol uses TLS from the start and matches the mail.smtps.* keys
				// written by buildProperties. Plain smtp can upgrade later through STARTTLS.
				if (this.useSsl ) 
				{
					this.transport = (com.sun.mail.smtp.SMTPTransport)this.session.getTransport("smtps");
				} else
				{
					this.transport = (com.sun.mail.smtp.SMTPTransport)this.session.getTransport("smtp");
				}
					
				try {
					
					if ( this.useAuth )
					{
						// Without an explicit port, connect looks up the mail.<protocol>.port
						// property set by buildProperties, or falls back to the protocol default.
						if (this.port > 0)
						{
							this.transport.connect(this.host, this.port, this.username, this.password);
						} else
						{
							this.transport.connect(this.host, this.username, this.password);
						}
					
					} else
					{
						this.transport.connect(this.host, this.username, this.password);
					}
					
					
				} catch (MessagingException e)
				{
					if (this.debug) throw e;
					this.lastError = e.getMessage();
				}
			}
		}

		public void disconnect()
		{
			
			try {
			   // Close errors are ignored and the reference is kept, so connectTransport finds it
			   // closed and opens a new connection next time.
			   if (this.transport != null) this.transport.close();
			} catch (Exception e)
			{
			
			}
		}

		protected java.util.Properties buildProperties()
		{

			java.util.Properties r = new java.util.Properties();
			
			if (this.debug) r.put("mail.debug", "true");

			// The SSL and plain paths write separate key sets. SSL always sets smtps auth and
			// turns STARTTLS off, while the plain path enables STARTTLS only when startTls is set.
			if (this.useSsl)
			{
			    r.put("mail.smtps.host", this.host);
			    if ( this.port > 0) r.put("mail.smtps.port", this.port);
				
			    r.put("mail.smtps.auth", "true");
			    r.put("mail.transport.protocol", "smtps");
			    r.put("mail.smtp.starttls.enable", "false");
			    r.put("mail.smtp.ssl.enable", "true");
			    
			    try {
					// If the socket factory cannot be created, the error is only printed in debug
					// mode and the properties are returned without it.
					com.sun.mail.util.MailSSLSocketFactory sf = new com.sun.mail.util.MailSSLSocketFactory();
	
				    r.put("mail.smtp.ssl.socketFactory", sf);
				    
				} catch (Exception s)
				{
					if ( this.debug )
					{
					   this.debugOut.append( s.getMessage() );
					   s.printStackTrace( this.debugOut );
					}
				}
			    
			    	
				if ( this.useAuth )
				{
		           r.put("mail.smtps.auth","true");
				   
				   r.setProperty("mail.user",this.username);
				   r.setProperty("mail.password",this.password);
				}
					
			} else
			{
				r.put("mail.smtp.host", this.host);
				if ( this.port > 0) r.put("mail.smtp.port", this.port);	
				r.put("mail.smtp.ssl.enable", "false");					

				if ( this.startTls ) {
					
				    r.put("mail.smtp.starttls.enable", "true");
					
				} else
				{	
					r.put("mail.smtp.starttls.enable", "false");
					
				}

				if ( this.useAuth )
				{
		           r.put("mail.smtp.auth", "true");
				   
				   r.setProperty("mail.user",this.username);
				   r.setProperty("mail.password",this.password);
	
				}
							
			}

			return r;
			
		}		

		protected void buildMessage() throws MessagingException, IOException
		{
			
			// Host, subject and a to address are required. From, reply-to, headers and body are
			// optional, and with no text, html or attachments the message gets no content.
			if ( this.host == null || this.host.isEmpty() )
			{
				throw new MessagingException("SMPT HOST not provided");
			}

			if ( this.subject == null || this.subject.isEmpty() )
			{
				throw new MessagingException("Subject not provided");	
			}
			
			if ( this.session == null)
			{			
				this.session = javax.mail.Session.getInstance(this.buildProperties(), null);				
				if ( this.debug ) this.session.setDebug(true);
				if (this.debugOut != null) this.session.setDebugOut(this.debugOut);
			} 
			
			// A new message is created on every call and dated now, so nothing carries over from
			// an earlier send.
			this.message = new javax.mail.internet.MimeMessage(this.session);
			this.message.setSentDate(new java.util.Date());
			
			if ( this.headers != null )
			{
				java.util.Enumeration kh = this.headers.keys();
				while (kh.hasMoreElements()) 
				{
		            String key = kh.nextElement().toString();					
		            this.message.setHeader(key, this.headers.getProperty(key) );
		        }
			}	

			if ( this.from != null && !this.from.isEmpty() )
			{
		        this.message.setFrom(new javax.mail.internet.InternetAddress(this.from));							
			}

			if ( this.replyTo != null && !this.replyTo.isEmpty() )
			{
		        this.message.setReplyTo(new javax.mail.Address[]{new javax.mail.internet.InternetAddress(this.replyTo)});							
			}

			this.addRecipients();
			
			this.message.setSubject((this.subject));

            // Without attachments the body is single-part and html takes precedence: with both
            // text and html set, only the html is sent.
            if ( this.attachments == null )
            {
                if (this. html != null) 
                {
                    this.message.setContent(this.html, "text/html");
                    this.message.setHeader("Content-Transfer-Encoding", "base64");
                    
                } else
                {
                    if (this.text != null) this.message.setText(this.text);
                }    
            } else
            {	
                // Any attachment makes the body multipart, in the order text part, html part, then
                // one part per file as added. For example, text plus two files gives three parts.
                javax.mail.Multipart mp = new javax.mail.internet.MimeMultipart();

                if (this.text != null)
                {
                    javax.mail.internet.MimeBodyPart mbp1 = new javax.mail.internet.MimeBodyPart();
                    mbp1.setText(this.text);
                    mp.addBodyPart(mbp1);
                }

                if ( this.html != null )
                {
                    javax.mail.internet.MimeBodyPart mbp2 = new javax.mail.internet.MimeBodyPart();
                    mbp2.setContent(this.html,"text/html");
                    mbp2.setHeader("Content-Transfer-Encoding", "base64");
                    mp.addBodyPart(mbp2);
                }

                for (String a : this.attachments )
                {
                    javax.mail.internet.MimeBodyPart mbp3 = new javax.mail.internet.MimeBodyPart();
                    mbp3.attachFile(a);
                    mp.addBodyPart(mbp3);
                }

                this.message.setContent(mp);
            }
		}
		
		public void reset()
		{
			// Only the per-message recipients, attachments and error are cleared. Subject, text,
			// html, headers, from, reply-to, server settings and the session survive, so a reused
			// sender sends them again unless they are overwritten.
			this.message = null;
			this.attachments = null;
			this.cc = "";
			this.to = "";
			this.bcc = "";			
			this.lastError = "";
		}
		
		public boolean applyPreset(int val)
		{
			boolean ok = false;
			
			// Codes 1 to 5 return true; any other code changes nothing and returns false. Each
			// preset touches only the fields it names, so code 3 keeps the earlier port and code 4
			// keeps the earlier SSL flag, and no preset affects a session that already exists.
			switch(val)
			{
				case 1 : {
					//GMAIL
					this.setHost("smtp.gmail.com");
					this.setPort(465);
					this.setUseSsl(true);
					this.setUseAuth(true);
					ok = true;
					break;
				}
				
				case 2 : {
					//YAHOO
					this.setHost("smtp.mail.yahoo.com");
					this.setPort(465);
					this.setUseSsl(true);
					this.setUseAuth(true);
					ok = true;
					break;
				}
				
				case 3: {
					//HOTMAIL
					this.setHost("smtp.live.com");
					this.setUseSsl(true);
					this.setUseAuth(true);
					ok = true;	
					break;
				}				
				
				case 4: {
					//MON.NEUF
					this.setHost("smtp.neuF.fr");
					this.setUseAuth(true);
					ok = true;	
					break;
				}
				
				case 5: {
					//LOCAL RELAY
					this.setHost("127.0.0.1");
					this.setPort(25);
					this.setUseSsl(false);
					this.setStartTls(false);
					this.setUseAuth(false);
					ok = true;	
					break;
				}	
			}
			
			return ok;
		}

		public void setText(String t)
		{
			this.text = t;
		}
		
		public void setHtml(String h)
		{
			this.html = h;
		}
		
		public void addAttachment(String atchPath)
		{
			// The list is created on first use, and once present, even with one path, buildMessage
			// switches to a multipart body.
			if (this.attachments == null) this.attachments = new java.util.ArrayList<String>();
			this.attachments.add(atchPath);
		}

		public void addHeader(String hKey,String hValue)
		{
			if (this.headers == null) this.headers = new Properties();
			// A repeated key replaces the earlier value. Properties keeps no order, so
			// buildMessage applies custom headers in no fixed order.
			this.headers.setProperty(hKey,hValue);
		}

        public void setHost(String val)
		{
			this.host = val;
		}

        public void setPort(int port)
		{
			this.port = port;
		}

        public void setUsername(String encoded)
		{
			this.username = encoded;
		}

        public void setPassword(String encoded)
		{
			this.password = encoded;
		}

        public void setUseAuth(boolean val)
		{
			this.useAuth = val;
		}

        public void setUseSsl(boolean val)
		{
			this.useSsl = val;
		}

        public void setStartTls(boolean val)
        {
            this.startTls = val;
        }

        public void setSubject(String subject)
		{
			this.subject = subject;
		}

        public void setFrom(String from)
		{
			this.from = from;
		}

        public String getFrom()
		{
			return this.from;
		}

        public void setReplyTo(String replyTo)
		{
			this.replyTo = replyTo;
		}
		
		public String getReplyTo()
		{
			return this.replyTo;
		}
		
		public void setCc(String recipientCc)
		{
			// When debug is on, these setters print to debugOut.
			if (this.debug) this.debugOut.println("Setting cc to:"+recipientCc);
			this.cc = recipientCc;
		}		

		public void setTo(String recipientTo)
		{
			if (this.debug) this.debugOut.println("Setting to to:"+recipientTo);
			this.to = recipientTo;
		}
		
		public String getTo()
		{
			return this.to;
		}		
		
		public void setBcc(String recipientBcc)
		{
			if (this.debug) this.debugOut.println("Setting bcc to:"+recipientBcc);
			this.bcc = recipientBcc;
		}
		
		public String getBcc()
		{
			return this.bcc;
		}
		
		protected void addRecipients() throws MessagingException
		{
			if ( !this.to.isEmpty() ) 
			{
				this.addRecipient(this.to, javax.mail.Message.RecipientType.TO);
			} else
            {
            	throw new MessagingException("The Recipient TO field is empty"); 	
            }
			
			if ( !this.cc.isEmpty() ) this.addRecipient(this.cc, javax.mail.Message.RecipientType.CC);
			if ( !this.bcc.isEmpty() ) this.addRecipient(this.bcc, javax.mail.Message.RecipientType.BCC);
		}

		protected void addRecipient(String email, javax.mail.Message.RecipientType type) throws MessagingException
		{
			if (this.debug) this.debugOut.println("message_setRecipients " + type + " " + email);
            // setRecipients parses the string as a comma-separated list and replaces any
            // recipients of this type. A malformed address throws AddressException, which is a
            // MessagingException.
            this.message.setRecipients(type, email);
		}
		
		public static boolean isValidEmail(String email)
		{
			// Checks run from cheapest to strictest: null or empty, one fixed placeholder address,
			// the split test, then a parse by InternetAddress. For example, a@b passes every
			// check, while a@@b fails at the split.
			if (email != null
		    && !email.isEmpty() 
		    && !email.equalsIgnoreCase("enteremail@noemailaddress.mail")
		    && isWellFormed(email) )
			{
				boolean isValid = true;
			
				try {
			
					// The InternetAddress constructor throws on a malformed address. The object
					// itself is discarded; only whether it throws matters.
					new InternetAddress(email);
			
		    	} catch (Exception ex) {
		         isValid = false;
		    	}
		
		    	return isValid;
			} else
			{
				return false;	
			}
		}
		
		public static boolean isWellFormed(String email)
		{
			// email must not be null. split drops trailing empty strings, so a@ gives one element
			// and fails, @b fails on its empty first part, and a@b@c gives three elements and
			// fails.
			String[] sEmail = email.split("@");
 
			if (sEmail.length==2 && !sEmail[0].isEmpty() && !sEmail[1].isEmpty() )
			{
				return true;
			} else
			{
				return false;
			}
		}		
		
		
	
}
