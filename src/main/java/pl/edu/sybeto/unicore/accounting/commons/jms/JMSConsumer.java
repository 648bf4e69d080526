/*
 * Receives queue messages asynchronously and keeps the subscription alive with a daemon timer.
 * start() schedules a first connection attempt almost at once. Each attempt connects in
 * client-acknowledge mode and attaches the stored listener. If an attempt fails, or the live
 * connection later reports an error, another attempt is scheduled with a doubled delay that is
 * capped at ten minutes. stop() clears the listener so that queued attempts do nothing, cancels
 * the timer, and closes the consumer and the connection.
 */
package pl.edu.sybeto.unicore.accounting.commons.jms;

import java.util.Timer;
import java.util.TimerTask;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.broker.SslContext;

/**
 * Asynchronous consumer of messages. If connection is broken, it will be 
 * automatically restarted.
 * 
 */
public class JMSConsumer extends JMSParticipant {

	public static final int RESCHEDULE_DELAY_MULT = 2;
	public static final int RESCHEDULE_DELAY_MAX = 10 * 60 * 1000;
	public static final int RESCHEDULE_DELAY_START = 10 * 1000;

	private MessageConsumer consumer;
	private MessageListener listener;


	/**
	 * Each run is one connection attempt. lastTimeout carries the previous delay, so the backoff
	 * grows from one retry to the next.
	 */
	private final class Reconnect extends TimerTask {

		private long lastTimeout;

		public Reconnect(long lastTimeout) {
			this.lastTimeout = lastTimeout;
		}

		@Override
		public void run() {
			// A null listener means stop() has run, so the attempt is dropped without
			// reconnecting.
			if (listener == null)
				return;
			try {
				setup(listener);
			} catch (JMSException e) {
				// Backoff from start(): 5000 gives 10s, then 20s, 40s and so on, until
				// RESCHEDULE_DELAY_MAX of 600s is reached and held.
				long delay = rescheduleTime(lastTimeout);
				logger.error("Rescheduling JMS connection. Will retry in "
						+ delay / 1000 + "s. Cause: " + e.getMessage(), e);
				timer.schedule(new Reconnect(delay), delay);
			}
		}
	}

	/**
	 * Daemon timer, so pending reconnects do not keep the JVM alive. Made by start() and
	 * cancelled by stop().
	 */
	private Timer timer;

	public JMSConsumer(String destinationUrl, String queue)
			throws JMSException {
		super(destinationUrl, queue);
	}

	@Override
	protected void commonConnect(int ackType) throws JMSException {
		super.commonConnect(ackType);
		consumer = session.createConsumer(destination);
	}

	public void setMessageListener(MessageListener messageListener) {
		listener = messageListener;
	}

	private void setup(final MessageListener listener) throws JMSException {
		try {
			commonConnect(Session.CLIENT_ACKNOWLEDGE);
			consumer.setMessageListener(listener);
			connection.setExceptionListener(new ExceptionListener() {
				public void onException(JMSException exception) {
					// A connection-level failure restarts the backoff from 5000, so the first
					// retry comes after 10s.
					long delay = rescheduleTime(5000L);
					timer.schedule(new Reconnect(delay), delay);
				}
			});
		} finally {
			// commonConnect installed the SSL context for this thread. It is cleared here whether
			// the attempt succeeded or threw.
			SslContext.setCurrentSslContext(null);
		}
	}

	public void start() {
		logger.info("RUS JMS Consumer started");
		timer = new Timer("JMS Consumer Timer", true);
		timer.schedule(new Reconnect(5000L), 2);
	}

	public void stop() {
		setMessageListener(null);
		if (timer != null)
			timer.cancel();
		try {
			if (consumer != null)
				consumer.close();
			if (connection != null)
				connection.close();
		} catch (JMSException e) {
			logger.error(e.getMessage(), e);
		}
	}

	public long rescheduleTime(long previous) {
		long delay = previous * RESCHEDULE_DELAY_MULT;
		if (delay > RESCHEDULE_DELAY_MAX)
			delay = RESCHEDULE_DELAY_MAX;
		return delay;
	}

}
