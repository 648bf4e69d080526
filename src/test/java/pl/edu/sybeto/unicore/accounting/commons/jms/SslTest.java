/*
 * Starts one broker for the whole class with two SSL connectors sharing one SSL context, one
 * demanding a client certificate and one not, then checks a two-way exchange, a one-way send
 * backed only by a trust store, and that an unreadable key store yields no producer. All stores
 * live under src/test/resources with the same password.
 */
package pl.edu.sybeto.unicore.accounting.commons.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SslTest {

	private static final String STORES = "src/test/resources/";
	private static final String TWO_WAY_URL = "ssl://localhost:61618";
	private static final String ONE_WAY_URL = "ssl://localhost:61619";

	private static BrokerService broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		// The participant only serves to build the broker's SSL context from the broker key store
		// and the shared trust store; its queue name is never used.
		JMSParticipant brokerSide = new JMSParticipant(TWO_WAY_URL, "unused");
		brokerSide.setupSslContext(STORES + "broker.p12", "password", STORES + "trust.p12",
				"password");
		broker = new BrokerService();
		broker.setSslContext(brokerSide.sslContext);
		// This connector is added before start without needClientAuth, so clients need no
		// certificate here.
		broker.addConnector(ONE_WAY_URL);
		// startBroker adds the second connector, which requires a client certificate, and starts
		// the broker with both.
		Example.startBroker(broker, TWO_WAY_URL + "?transport.needClientAuth=true");
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	/**
	 * Every client trusts the same store; a null keystore leaves out the key store entries, so
	 * that client presents no certificate.
	 */
	private static Properties properties(String url, String keystore) {
		Properties properties = JMSFactoryTest.properties("jms.url", url, "jms.truststore",
				STORES + "trust.p12", "jms.truststore.password", "password");
		if (keystore != null) {
			properties.setProperty("jms.keystore", keystore);
			properties.setProperty("jms.keystore.password", "password");
		}
		return properties;
	}

	@Test
	public void twoWaySslExchangesAMessage() throws Exception {
		Properties properties = properties(TWO_WAY_URL, STORES + "client.p12");
		properties.setProperty("jms.queue", "two way");
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// Consumer and producer share these properties, so both present the client certificate.
		JMSConsumer consumer = Example.consume(properties, received);
		DataSender producer = JMSFactory.getProducer(properties);
		assertTrue(producer.send("secret"));
		assertEquals("secret", received.poll(10, TimeUnit.SECONDS));
		consumer.stop();
		producer.close();
	}

	@Test
	public void oneWaySslSendsWithTheTrustStoreAlone() throws Exception {
		// Without a key store only the connector that does not ask for client certificates can
		// accept this producer.
		DataSender producer = JMSFactory.getProducer(properties(ONE_WAY_URL, null));
		assertTrue(producer.send("one way"));
		producer.close();
	}

	@Test
	public void keyStoreThatCannotBeLoadedGivesNoProducer() {
		// The test expects getProducer to return null, not to throw, when the key store file does
		// not exist.
		assertNull(JMSFactory.getProducer(properties(TWO_WAY_URL, STORES + "missing.p12")));
	}

}
