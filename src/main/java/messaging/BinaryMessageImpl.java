/*
 * Carries the payload bytes, address and creation time of a binary message for the Wireless
 * Messaging API. The setters replace fields, and getTimestamp wraps the stored time in a new Date
 * on each call.
 */
package messaging;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;

/**
 * Wireless Message API 的二进制消息实现类
 */
final class BinaryMessageImpl implements BinaryMessage {

    /**
     * 二进制消息的负载数据内容
     */
    protected byte[] payloadData;
    
    /**
     * 二进制消息的接收(发送)地址
     */
    protected String address;
    
    /**
     * 二进制消息的时间戳
     */
    protected long timestamp;
    
    /**
     * 构造一个二进制消息实现类
     * @param address -消息接收(发送)地址
     * @param buffer -消息要发送或接收的二进制数据
     */
    protected BinaryMessageImpl(String address, byte buffer[]) {
        // The buffer is kept as passed, so a message from newMessage has a null payload until one
        // is set. The timestamp is fixed here.
        payloadData = buffer;
        this.address = address;
        this.timestamp = System.currentTimeMillis();
    }
    
	/**
	 * 获得消息的负载
	 */
	public final byte[] getPayloadData() {
		return payloadData;
	}
	
	/**
	 * 设置消息的负载
	 */
	public final void setPayloadData(byte[] data) {
		this.payloadData = data;
	}
	
	/**
	 * 获得消息的接收(发送)地址
	 */
	public final String getAddress() {
		return address; 
	}
	
	/**
	 * 设置消息的接收(发送)地址
	 */
	public final void setAddress(String addr) {
		address = addr;
	}
	
	/**
	 * 获得消息的发送时间(接收时间)
	 */
	public final Date getTimestamp() {
		return new Date(timestamp);
	}

}
