/*
 * Simulates a Wireless Messaging API connection. newMessage builds text or binary messages
 * addressed to the connection string, send only prints the message and sleeps, numberOfSegments
 * counts 70-character or 140-byte segments, and receive always fails.
 */
package messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * Wireless Message API 的消息连接的实现类
 */
public class MessageConnectionImpl implements MessageConnection{

	//消息连接的地址 (sms://号码), 新消息的目标地址
	private final String type;
	
	//消息事件监听者
	private MessageListener listener;
	
	/**
     * 模拟发送需要花的时间长度(毫秒)
     */
    private static final long TIMER_LENGTH = 500;
	
	public MessageConnectionImpl(String connectionType) {
		this.type = connectionType;
		this.listener = null; 
	}
	
	
	/**
	 * 按照消息类型生成新的消息对象
	 */
	public Message newMessage(String type) {
		// New messages take the connection string as their address and a null payload; the
		// two-argument overload then replaces the address.
		if (MessageConnection.TEXT_MESSAGE.equals(type)){
			return new TextMessageImpl(this.type,null);
		}
		if (MessageConnection.BINARY_MESSAGE.equals(type)){
			return new BinaryMessageImpl(this.type,null);
		}
		throw new IllegalArgumentException("unknown message type: " + type);
	}

	/**
	 * 模拟发送消息，等待一段时间后返回
	 */
	public void send(Message message) throws IOException, InterruptedIOException {
		// A null message is rejected before anything prints.
		if(message == null){
			throw new IllegalArgumentException("parameter can not be null");
		}
		
		//开始发送短信,请等待
		System.out.println("发送短信到 " + message.getAddress()
				+ (message instanceof TextMessageImpl ? ": " + ((TextMessageImpl) message).getPayloadText() : ""));
		System.out.println("开始发送短信,请等待" + TIMER_LENGTH + "毫秒...");
		// An interrupted sleep ends the wait early, and the completion line still prints.
		try {
			Thread.sleep(TIMER_LENGTH);
		} catch (InterruptedException e) {
			//do nothing
		}
		System.out.println("发送完毕，请查看模拟器所显示的结果");
	}
	
	/**
	 * 按照消息类型和目标地址生成新的消息对象
	 */
	public Message newMessage(String type, String address) {
		Message message = newMessage(type);
		message.setAddress(address);
		return message;
	}

	/**
	 * 计算发送消息所需的短信条数: 文本每条70字, 二进制每条140字节
	 */
	public int numberOfSegments(Message message) {
		int length = 0;
		int perSegment = 140;
		if (message instanceof TextMessageImpl) {
			String text = ((TextMessageImpl) message).getPayloadText();
			length = text == null ? 0 : text.length();
			perSegment = 70;
		} else if (message instanceof BinaryMessageImpl) {
			byte[] data = ((BinaryMessageImpl) message).getPayloadData();
			length = data == null ? 0 : data.length;
		} else {
			return 0;
		}
		// Empty or null payloads count as one segment, and other message types as zero. A
		// 150-character text needs (150+69)/70 = 3 segments, and 141 bytes need 2.
		return length == 0 ? 1 : (length + perSegment - 1) / perSegment;
	}

	/**
	 * 模拟环境中没有短信送达, 客户端连接不能接收
	 */
	public Message receive() throws IOException, InterruptedIOException {
		// No message is ever delivered; each call throws.
		throw new IOException("模拟连接 " + type + " 没有可接收的短信");
	}

	/**
	 * 注册消息事件监听者
	 */
	public void setMessageListener(MessageListener listener) throws IOException {
		// The listener is only stored.
		this.listener = listener;
	}

    public void close() throws IOException
    {
    }
}
