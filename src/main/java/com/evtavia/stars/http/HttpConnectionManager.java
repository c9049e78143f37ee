/*
 * Creates HTTP connections for a StarsConnect service, initializes each from a Message and keeps
 * it in a list until finishConnection removes it. The list is a CopyOnWriteArrayList, so each add
 * or remove copies the backing array and any iteration sees a snapshot.
 */
package com.evtavia.stars.http;

import com.evtavia.stars.entities.Message;
import com.evtavia.stars.services.AbstractConnectionManager;
import com.evtavia.stars.services.StarsConnect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpConnectionManager extends AbstractConnectionManager {

	private List<HttpConnection> connections = new CopyOnWriteArrayList<>();

	public HttpConnectionManager(StarsConnect service) {
		super(service);

	}

	public HttpConnection createNewConnection(Message message) {
		HttpConnection connection = new HttpConnection(this);
		connection.init(message);
		this.connections.add(connection);

		return connection;
	}

	public void finishConnection(HttpConnection connection) {
		this.connections.remove(connection);
	}

}
