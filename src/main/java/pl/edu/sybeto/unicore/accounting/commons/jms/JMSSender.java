/*
 * Sends text messages synchronously through a lazily opened connection. A boolean flag marks when
 * a new connection is needed. The flag is set at first, after any send failure, and when the
 * connection reports an error. The next send() then reconnects before sending. A failed connect or
 * send returns false and is not retried.
 */
package pl.edu.sybeto.unicore.accounting.commons.jms;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.broker.SslContext;

/**
 * Synchronous sender of jms messages.
 *
 */
public class JMSSender extends JMSParticipant implements DataSender {

	private MessageProducer producer;

	public JMSSender(String destinationUrl, String queue) throws JMSException {
		super(destinationUrl, queue);
	}

	/**
	 * Starts as true, so the first send() opens the connection.
	 */
	private boolean reconnect = true;

	/**
	 * Opens a new connection and creates the producer.
	 * 
	 * @return true if is connected
	 */
	protected boolean connect() {
		try {
			commonConnect(Session.AUTO_ACKNOWLEDGE);
			connection.setExceptionListener(new ExceptionListener() {
				public void onException(JMSException exception) {
					// This only raises the flag. The actual reconnect happens on the next send().
					reconnect = true;
				}
			});
			producer = session.createProducer(destination);
		} catch (JMSException e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			SslContext.setCurrentSslContext(null);
		}
		reconnect = false;
		return true;
	}

	@Override
	public boolean send(String message) {
		if (reconnect) {
			if (!connect())
				return false;
		}
		try {
			TextMessage jmsMessage = session.createTextMessage(message);
			producer.send(jmsMessage);
		} catch (javax.jms.IllegalStateException e) {
			logger.info("JMS: " + e.getMessage() + " Scheduling reconnect.");
			reconnect = true;
			return false;
		} catch (JMSException e) {
			reconnect = true;
			logger.error(e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public void close() throws JMSException {
		closePreviuosConnectionIfNeeded();
	}
	
}
