/*
 * Runs an end-to-end exchange by hand: a broker is started in this JVM, a consumer is registered
 * that copies each received text into a blocking queue, every argument after the properties path
 * is sent through a producer, and the main thread waits for as many arrivals as sends before
 * shutting everything down. The two static helpers are reused by the tests, which pass in their
 * own preconfigured brokers.
 */
package pl.edu.sybeto.unicore.accounting.commons.jms;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Logger;

/**
 * Example: starts an in-process ActiveMQ broker at the jms.url of the properties file given as
 * the first argument, consumes its queue and sends the remaining arguments to it.
 */
public class Example {

	protected static final Logger logger = Logger.getLogger(Example.class);

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			properties.load(in);
		}
		// When the properties file has no jms.url, the broker listens at
		// JMSFactory.DEFAULT_JMS_BROKER_URL.
		BrokerService broker = startBroker(new BrokerService(), properties.getProperty(
				JMSFactory.PROP_NAME_JMS_BROKER_URL, JMSFactory.DEFAULT_JMS_BROKER_URL));
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		JMSConsumer consumer = consume(properties, received);
		DataSender producer = JMSFactory.getProducer(properties);
		// Counting starts at 1 because args[0] is the properties file path.
		for (int i = 1; i < args.length; i++) {
			System.out.println("Sent: " + args[i] + " -> " + producer.send(args[i]));
		}
		for (int i = 1; i < args.length; i++) {
			// The poll result is ignored, so a message that never arrives only delays shutdown by
			// up to 30 seconds per missing message.
			received.poll(30, TimeUnit.SECONDS);
		}
		// Shutdown goes consumer, producer, then broker, so both clients disconnect while the
		// broker is still up.
		consumer.stop();
		producer.close();
		broker.stop();
	}

	/**
	 * The broker is passed in so callers can set plugins, an SSL context or extra connectors
	 * first; it keeps messages only in memory, opens no JMX, and returns only once fully started
	 * so clients can connect at once.
	 */
	static BrokerService startBroker(BrokerService broker, String url) throws Exception {
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(url);
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	/**
	 * Starts a consumer that prints and acknowledges each message and puts its text in received.
	 */
	static JMSConsumer consume(Properties properties, final BlockingQueue<String> received) {
		JMSConsumer consumer = JMSFactory.getConsumer(properties);
		consumer.setMessageListener(new MessageListener() {
			public void onMessage(Message message) {
				try {
					String text = ((TextMessage) message).getText();
					System.out.println("Received: " + text);
					// The message is acknowledged before its text is queued, so a caller that
					// polls the text sees a message that is already acknowledged.
					message.acknowledge();
					received.add(text);
				} catch (JMSException e) {
					// On failure the text is not queued, so a waiting poll times out instead of
					// receiving it.
					logger.error(e.getMessage(), e);
				}
			}
		});
		consumer.start();
		return consumer;
	}

}
