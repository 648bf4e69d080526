/*
 * Builds a queue consumer or sender from a Properties object. A missing or blank broker URL or
 * queue name falls back to a local default. Credentials and SSL store settings are applied before
 * the object is returned. Every failure during construction is logged and yields null instead of
 * an exception, so callers of both static methods must check the result.
 */
package pl.edu.sybeto.unicore.accounting.commons.jms;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Creates JMSConsumer and DataSender objects that get the information about
 * the queue from properties.
 */
public class JMSFactory {

	protected static final Logger logger = Logger.getLogger(JMSFactory.class);

	public static final String PROP_NAME_JMS_BROKER_URL = "jms.url";
	public static final String PROP_NAME_JMS_QUEUE = "jms.queue";
	public static final String PROP_NAME_JMS_USERNAME = "jms.username";
	public static final String PROP_NAME_JMS_PASSWORD = "jms.password";

	/** client keystore. If not set enable only one way ssl */
	public static final String PROP_NAME_JMS_KEYSTORE = "jms.keystore";

	public static final String PROP_NAME_JMS_KEYSTORE_PASSWORD = "jms.keystore.password";
	/** server certificate. The host certificate of jms broker */
	public static final String PROP_NAME_JMS_TRUSTSTORE = "jms.truststore";
	public static final String PROP_NAME_JMS_TRUSTSTORE_PASSWORD = "jms.truststore.password";

	public static final String DEFAULT_JMS_BROKER_URL = "tcp://localhost:61616";
	public static final String DEFAULT_JMS_PORT = "61616";
	public static final String DEFAULT_JMS_QUEUE = "jobs";

	public static JMSConsumer getConsumer(Properties properties) {
		JMSFactory factory = new JMSFactory();
		// Returns null if construction or SSL setup failed.
		return (JMSConsumer) factory.getObject(properties, true);
	}
	
	public static DataSender getProducer(Properties properties) {
		JMSFactory factory = new JMSFactory();
		return (DataSender) factory.getObject(properties, false);
	}
	
	private JMSParticipant getObject(Properties properties, boolean isConsumer) {

		JMSParticipant jms = null;
		String brokerUrl = properties
				.getProperty(PROP_NAME_JMS_BROKER_URL);
		String queueName = properties.getProperty(PROP_NAME_JMS_QUEUE);

		String username = properties.getProperty(PROP_NAME_JMS_USERNAME);
		String password = properties.getProperty(PROP_NAME_JMS_PASSWORD);

		String keystore = properties.getProperty(PROP_NAME_JMS_KEYSTORE);
		String keystorePassword = properties.getProperty(PROP_NAME_JMS_KEYSTORE_PASSWORD);

		String truststore = properties.getProperty(PROP_NAME_JMS_TRUSTSTORE);
		String truststorePassword = properties.getProperty(PROP_NAME_JMS_TRUSTSTORE_PASSWORD);

		if (brokerUrl == null || brokerUrl.trim().equals("")) {
			logger.warn("Unable to find jms broker url. Using default: "
					+ DEFAULT_JMS_BROKER_URL);
			brokerUrl = DEFAULT_JMS_BROKER_URL;
		}
		if (queueName == null || queueName.trim().equals("")) {
			logger.warn("Unable to find jms queue name. Using default: "
					+ DEFAULT_JMS_QUEUE);
			queueName = DEFAULT_JMS_QUEUE;
		}
		try {
			logger.info("Using JMS server: " + brokerUrl + " queue: "
					+ queueName);
			if (isConsumer) {
				jms = new JMSConsumer(brokerUrl, queueName);
			} else {
				jms = new JMSSender(brokerUrl, queueName);
			}
			// Credentials are applied only with a non-blank username and a non-null password. An
			// empty password is still passed on.
			if (username != null && password != null
					&& !username.trim().equals("")) {
				jms.setCredentials(username, password);
			}
			// Runs even when no store paths are configured, so every participant gets an SSL
			// context.
			jms.setupSslContext(keystore, keystorePassword, truststore, truststorePassword);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			jms = null;
		}

		return jms;
	}
}
