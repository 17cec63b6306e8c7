/*
 * Pairs a table of int codes with a set of server operations. The constants fall into a version
 * triple, two handshake markers, two status codes, command codes grouped by thousands (connection,
 * destination, transaction, consumer, browse, enqueue and dequeue), and message kinds. The methods
 * cover the same operations with typed arguments and results.
 */
package com.dorbevel.server.jms;

import java.util.List;

import javax.jms.JMSException;

public interface JMSCommands {

	/**
	 * Together these give version 1.0.2, kept as three separate ints.
	 */
	public final static int JMS_MAJOR_VERSION = 1;
	public final static int JMS_MINOR_VERSION = 0;
	public final static int JMS_REV = 2;

	public final static int JMS_PROTOCOL = 0xdeadbef1;
	public final static int JMS_LOGIN = 0xbabecafe;
	public final static int JMS_OK = 1234;
	public final static int JMS_EXCEPTION = 4321;

	/**
	 * Connection-level codes run from 1000 to 1004; each later group starts at the next thousand,
	 * e.g. the two transaction codes are 3000 and 3001.
	 */
	public final static int JMS_REGISTERCONN = 1000;
	public final static int JMS_PING = 1001;
	public final static int JMS_CLOSECONN = 1002;
	public final static int JMS_GETKNOBS = 1003;
	public final static int JMS_GETSTATS = 1004;

	public final static int JMS_GETDEST = 2000;
	public final static int JMS_GETDUR = 2001;
	public final static int JMS_CREATETEMP = 2002;
	public final static int JMS_DELETETEMP = 2003;

	public final static int JMS_COMMIT = 3000;
	public final static int JMS_ROLLBACK = 3001;

	public final static int JMS_CREATECONS = 4000;
	public final static int JMS_CLOSECONS = 4001;
	public final static int JMS_UNSUBSCRIBE = 4002;

	public final static int JMS_LISTMSGS = 5000;
	public final static int JMS_PEEKMSG = 5001;

	public final static int JMS_ENQMSG = 6000;
	public final static int JMS_DEQMSG = 6001;

	/**
	 * Message kind codes run 0 to 6 and JMS_CONSUMER continues the same numbering at 7, so these
	 * values must stay distinct from one another.
	 */
	public final static int JMS_SERIALIZED = 0;
	public final static int JMS_BYTESMESSAGE = 1;
	public final static int JMS_MAPMESSAGE = 2;
	public final static int JMS_MESSAGE = 3;
	public final static int JMS_OBJECTMESSAGE = 4;
	public final static int JMS_STREAMMESSAGE = 5;
	public final static int JMS_TEXTMESSAGE = 6;
	public final static int JMS_CONSUMER = 7;
	
	public void registerConnection(String user, String pass,
		String clientID) throws JMSException;
	/**
	 * Unlike the other methods, it returns its failure as a value instead of throwing.
	 */
	public JMSException ping();
	public void closeConnection();
	public String getKnobs() throws JMSException;
	public String getStats() throws JMSException;
	public List getDestinations(boolean includeTemporary)
		throws JMSException;
	public List getDurables() throws JMSException;
	public void createTemporary(String name, boolean isTopic, int msgMode)
		throws JMSException;
	public void deleteTemporary(String name) throws JMSException;
	/**
	 * The transaction is named by a String txID, the same key that listMessages, peekMessage and
	 * enqMessage take.
	 */
	public void commit(String txID) throws JMSException;
	public void rollback(String txID) throws JMSException;
	/**
	 * The returned int is the consumer ID later passed to closeConsumer and deqMessage.
	 */
	public int createConsumer(String destination, String selector,
		String subscriptionName, boolean noLocal) throws JMSException;
	public void closeConsumer(int consumerID) throws JMSException;
	public void unsubscribe(String durableName) throws JMSException;
	public List listMessages(String destination, String selector,
		String txID, String subscriptionName) throws JMSException;
	public DorbevelMessage peekMessage(String destination,
		String selector, String txID) throws JMSException;
	public void enqMessage(String destination, String txID,
		boolean persistent, DorbevelMessage msg, boolean doCommit)
		throws JMSException;
	/**
	 * Dequeues by consumer ID and destination with an optional selector, and doCommit is passed
	 * without a txID, unlike enqMessage.
	 */
	public DorbevelMessage deqMessage(int consumerID, String destination,
		String selector, boolean nonWaitMode, boolean doCommit)
		throws JMSException;
}
