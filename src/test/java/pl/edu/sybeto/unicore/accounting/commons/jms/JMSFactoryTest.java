/*
 * Exercises the JMS factory against real in-process brokers on localhost: ordered delivery,
 * fallback defaults, password checks, a sender created before its broker, consumer reconnection
 * after a broker restart, and the retry delay growth. Whatever a test opens is kept in fields so
 * tearDown closes it even when an assertion fails.
 */
package pl.edu.sybeto.unicore.accounting.commons.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.junit.After;
import org.junit.Test;

public class JMSFactoryTest {

	/**
	 * Port 61617 keeps most tests off 61616, which one test uses as the default broker address.
	 */
	private static final String URL = "tcp://localhost:61617";

	private BrokerService broker;
	private JMSConsumer consumer;
	private DataSender producer;
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	@After
	public void tearDown() throws Exception {
		// Each field is checked because a test may open only some of them, or fail before opening
		// any.
		if (consumer != null)
			consumer.stop();
		if (producer != null)
			producer.close();
		if (broker != null)
			broker.stop();
	}

	/**
	 * Arguments alternate key and value, so ("jms.url", URL) sets one property; an odd count
	 * throws ArrayIndexOutOfBoundsException when pairs[i + 1] is read.
	 */
	static Properties properties(String... pairs) {
		Properties properties = new Properties();
		for (int i = 0; i < pairs.length; i += 2)
			properties.setProperty(pairs[i], pairs[i + 1]);
		return properties;
	}

	@Test
	public void sentMessagesReachTheListenerInOrder() throws Exception {
		broker = Example.startBroker(new BrokerService(), URL);
		Properties properties = properties("jms.url", URL, "jms.queue", "test");
		consumer = Example.consume(properties, received);
		producer = JMSFactory.getProducer(properties);
		assertTrue(producer.send("first"));
		assertTrue(producer.send("second"));
		// poll returns null after 10 seconds, so a lost message fails the assertion instead of
		// hanging the test.
		assertEquals("first", received.poll(10, TimeUnit.SECONDS));
		assertEquals("second", received.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void blankUrlAndMissingQueueFallBackToDefaults() throws Exception {
		broker = Example.startBroker(new BrokerService(), "tcp://localhost:61616");
		// A blank URL and no jms.queue: the test expects the producer to reach the broker on port
		// 61616 and put the message into the queue named jobs.
		producer = JMSFactory.getProducer(properties("jms.url", " "));
		assertTrue(producer.send("default"));
		// With no consumer attached the message stays on the broker, so its queue statistics show
		// exactly one.
		assertEquals(1, broker.getDestination(new ActiveMQQueue("jobs"))
				.getDestinationStatistics().getMessages().getCount());
	}

	@Test
	public void brokerWithAuthenticationAcceptsOnlyTheRightPassword() throws Exception {
		BrokerService secured = new BrokerService();
		secured.setPlugins(new BrokerPlugin[] { new SimpleAuthenticationPlugin(
				Arrays.asList(new AuthenticationUser("user", "secret", "users"))) });
		broker = Example.startBroker(secured, URL);
		producer = JMSFactory.getProducer(properties("jms.url", URL, "jms.username", "user",
				"jms.password", "secret"));
		assertTrue(producer.send("allowed"));
		DataSender intruder = JMSFactory.getProducer(properties("jms.url", URL, "jms.username",
				"user", "jms.password", "wrong"));
		// The test expects a rejected login to make send return false rather than throw.
		assertFalse(intruder.send("refused"));
		intruder.close();
	}

	@Test
	public void senderConnectsOnceTheBrokerIsUp() throws Exception {
		producer = JMSFactory.getProducer(properties("jms.url", URL));
		// With no broker listening the send fails, yet the same producer succeeds below once the
		// broker is up, so it must connect again on a later send.
		assertFalse(producer.send("lost"));
		broker = Example.startBroker(new BrokerService(), URL);
		assertTrue(producer.send("delivered"));
	}

	@Test
	public void consumerRetriesAndReconnectsAfterTheBrokerRestarts() throws Exception {
		Properties properties = properties("jms.url", URL, "jms.queue", "test");
		// No broker yet: the first connect fails and is retried after 10s.
		consumer = Example.consume(properties, received);
		// One second lets the first connection attempt fail before the broker exists.
		Thread.sleep(1000);
		broker = Example.startBroker(new BrokerService(), URL);
		producer = JMSFactory.getProducer(properties);
		assertTrue(producer.send("before"));
		// 20 seconds leaves room for the 10 second retry delay.
		assertEquals("before", received.poll(20, TimeUnit.SECONDS));
		broker.stop();
		// Waiting for a full stop frees the port before a new broker binds the same URL; the new
		// broker starts empty because none is persistent.
		broker.waitUntilStopped();
		broker = Example.startBroker(new BrokerService(), URL);
		// The first send may still find the broken connection; the next one opens a new one.
		assertTrue(producer.send("after") || producer.send("after"));
		assertEquals("after", received.poll(20, TimeUnit.SECONDS));
	}

	@Test
	public void rescheduleTimeDoublesUpToTenMinutes() throws Exception {
		// The consumer is never started and not stored in a field, so only its delay calculation
		// is used.
		JMSConsumer jmsConsumer = new JMSConsumer(URL, "test");
		assertEquals(20000, jmsConsumer.rescheduleTime(10000));
		// 400000 doubled is 800000, which is capped at 600000, ten minutes.
		assertEquals(600000, jmsConsumer.rescheduleTime(400000));
	}

}
