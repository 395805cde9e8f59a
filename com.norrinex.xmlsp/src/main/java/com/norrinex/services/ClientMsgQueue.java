/*
 * Fans messages out to client queues kept in one static registry. put adds a namespace/topic/data
 * message to every registered queue whose toString() differs from the sender id, and a consumer
 * calls next() and then reads that message through the getters. Queues are reference-counted:
 * attach reuses the queue whose toString() equals the id, or creates and registers one, and detach
 * unregisters it when its count reaches zero.
 */
package com.norrinex.services;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

public class ClientMsgQueue {
	static Logger _logger = Logger.getLogger(ClientMsgQueue.class );
	private int m_UseCount; 
	private List m_MsgQueue;
	private MsgHolder m_MsgHolder = null;
	/**
	 * Every live queue; its own lock guards it while attach, detach and put walk or change it.
	 */
	private static List m_QueueList = Collections.synchronizedList(new LinkedList());

	private ClientMsgQueue(){
		m_UseCount = 1;
		m_MsgQueue =  new LinkedList();
		m_QueueList.add(this);
	}
	public static synchronized ClientMsgQueue attach(String ownerId){
		ClientMsgQueue queue = null;
		_logger.debug("ownerId=" + ownerId);
		if (null != ownerId){
			synchronized(m_QueueList){
				ListIterator i = m_QueueList.listIterator();
				while(i.hasNext()){
					ClientMsgQueue me = (ClientMsgQueue) i.next();
					if (0 == ownerId.compareTo(me.toString())){
						me.m_UseCount++;
						queue = me;
						_logger.debug("Attaching to an existing queue");
						break;
					}
				}
			}
		}
		if (null == queue) {
			queue = new ClientMsgQueue();
			_logger.debug("Creating new queue");
		}
		return queue;
	}
	
	public void detach(){
		synchronized(m_QueueList){
			if (m_UseCount > 0){
				// Extra detach calls past zero are ignored, so the count never goes negative.
				if (0 == --m_UseCount){
					m_QueueList.remove(this);
					_logger.debug("Removing  queue");
				}else{
					_logger.debug("Detaching from a queue");				
				}
			}
		}
	}
	public String getNameSpace(){
		return (null == m_MsgHolder? null: m_MsgHolder.m_NameSpace);
	}
	public String getTopic(){
		return (null == m_MsgHolder? null: m_MsgHolder.m_Topic);
	}
	public String getData(){
		return (null == m_MsgHolder? null: m_MsgHolder.m_Data);
	}
	/**
	 * Waits once, at most timeOut ms (0 means until notified, per Object.wait); an interrupt just
	 * ends the wait, and false means nothing arrived.
	 */
	public boolean next(int timeOut){
		m_MsgHolder = null;
		synchronized(m_MsgQueue){
			if (m_MsgQueue.isEmpty()){
				try {
					m_MsgQueue.wait(timeOut);
				} catch(InterruptedException e) {}
			}
			if(!m_MsgQueue.isEmpty()){
				m_MsgHolder = (MsgHolder) m_MsgQueue.get(0);
				m_MsgQueue.remove(0);
			}
		}
		return (null != m_MsgHolder);
	}
	public boolean isSingleOwner(){
		_logger.debug("Owner counter is ..." + m_UseCount);
		return (m_UseCount <= 1);
	}
	
	public static void put(String namespace, String topic, String data, String ownerId){
		MsgHolder msg;
		_logger.debug("Entering put");
		synchronized(m_QueueList){
			ListIterator i = m_QueueList.listIterator();
			while(i.hasNext()){
				ClientMsgQueue me = (ClientMsgQueue) i.next();
				// Skips the sender's own queue.
				if (0 != ownerId.compareTo(me.toString()) ){
					List msgQueue = me.m_MsgQueue;
					synchronized(msgQueue){
						_logger.debug("Posting message to..." + me);
						msg = new MsgHolder(namespace, topic, data, me); 
						msgQueue.add(msg);
						msgQueue.notifyAll();
					}
				}
				else{
					_logger.debug("Skipping message to..." + me);
				}
			}
		}
	}
}
