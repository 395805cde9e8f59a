/*
 * Carries one posted message and its target queue; ClientMsgQueue reads the package-private fields
 * directly.
 */
package com.norrinex.services;

class MsgHolder {
	 String m_NameSpace;
	 String m_Topic;
	 String m_Data;
	 ClientMsgQueue m_Owner;

	 public MsgHolder(String nameSpace, String topic, String data, ClientMsgQueue owner){
		m_NameSpace = nameSpace;
		m_Topic = topic;
		m_Data = data;
		m_Owner = owner;
	}
}
