/*
 * Contract for sending one text message with a success flag, then releasing resources.
 */
package pl.edu.sybeto.unicore.accounting.commons.jms;

public interface DataSender {

	boolean send(String message);
	
	void close() throws Exception; 
	
}
