/*
 * Wraps a named topic destination. Each constructor form (bare name, name with loc and file, DOM
 * node with optional URL, or Map with URL) goes straight to DorbevelDestination, and getTopicName
 * reports the inherited name.
 */
package com.dorbevel.server.jms;

import java.net.URL;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Topic;

import org.w3c.dom.Node;

/**
 * Topic destination. All of its state lives in DorbevelDestination.
 */
public final class DorbevelTopic extends DorbevelDestination
	implements Topic {

	static final long serialVersionUID = -161029211631569891l;

	public DorbevelTopic(String name) {
		super(name);
	}

	DorbevelTopic(String name, String loc, String file) {
		super(name, loc, file);
	}

	public DorbevelTopic(Node parent) throws InstantiationException {
		// The null URL goes on to the two-argument DOM constructor.
		this(parent, null);
	}

	public DorbevelTopic(Node parent, URL url) throws InstantiationException {
		super(parent, url);
	}

	DorbevelTopic(Map info, URL url) throws InstantiationException {
		super(info, url);
	}

	public synchronized String getTopicName() throws JMSException {
		return getName();
	}
}
