/*
 * Holds the shared connection state for queue clients: the broker URL, the queue name, optional
 * credentials, an SSL context, and the current connection, session and destination. commonConnect
 * installs the SSL context for the calling thread and replaces any earlier connection. It then
 * starts the new connection and opens a non-transacted session and a queue destination. Subclasses
 * call it and then add their own consumer or producer.
 */
package pl.edu.sybeto.unicore.accounting.commons.jms;

import java.io.File;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.SslContext;
import org.apache.log4j.Logger;

import pl.edu.sybeto.unicore.accounting.commons.utils.StringUtils;

public class JMSParticipant {

	protected static final Logger logger = Logger
			.getLogger(JMSParticipant.class);
	protected String destinationUrl;
	protected String queue;
	protected boolean useCredentials = false;
	protected String username;
	protected String password;
	protected EasySslContext sslContext = null;

	protected Connection connection;
	protected Session session;
	protected Destination destination;

	public JMSParticipant(String destinationUrl, String queue)
			throws JMSException {
		this.destinationUrl = destinationUrl;
		this.queue = queue;
	}

	public void setCredentials(String username, String password) {
		logger.debug("Using credentials: username[" + username
				+ "], password[******]");
		useCredentials = true;
		this.username = username;
		this.password = password;
	}

	
	/**
	 * Passwords are always set, even if null. Store files are set only when their paths are
	 * non-blank.
	 */
	public void setupSslContext(String keyStore, String keyStorePassword, String truststore, String truststorePassword) throws Exception
	{
		sslContext = new EasySslContext();
		
		sslContext.setKeyStorePassword(keyStorePassword);
		sslContext.setTrustStorePassword(truststorePassword);
		
		if (keyStore != null && !keyStore.trim().equals(""))
		{
			sslContext.setKeyStore(new File(keyStore));
		}
		
		if (truststore != null && !truststore.trim().equals(""))
		{
			sslContext.setTrustStore(new File(truststore));
		}
		sslContext.afterPropertiesSet();
	}
	
	/**
	 * Errors while closing are ignored. The field is reset to null either way, so the next connect
	 * starts fresh.
	 */
	protected void closePreviuosConnectionIfNeeded() {
		if (connection != null) {
			try {
				logger.info("JMS: Closing unused connection...");
				connection.close();
			} catch (JMSException e) {
				// ignore
			}
		}
		connection = null;
	}

	protected void commonConnect(int ackType) throws JMSException {
		String infoString = "Connecting to jms: " + destinationUrl + ", queue name = " + queue;
		if (!StringUtils.isEmpty(username))
		{
			infoString += ", username: " + username;
		}
		logger.info(infoString);
		// This must come before the connection is created so the SSL transport can use this
		// context. Subclasses clear it in a finally block.
		SslContext.setCurrentSslContext(sslContext);
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
				destinationUrl);
		// Closing first means a reconnect never leaves the old connection open.
		closePreviuosConnectionIfNeeded();

		if (useCredentials) {
			connection = connectionFactory.createConnection(username, password);
		} else {
			connection = connectionFactory.createConnection();
		}
		// Without start(), an attached consumer receives no messages.
		connection.start();
		// ackType chooses the acknowledgement mode, for example client acknowledgement for the
		// consumer.
		session = connection.createSession(false, ackType);
		destination = session.createQueue(queue);
	}

}
