package messaging;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

/**
 * Wireless Messaging API 的文本消息类
 *
 */

public class TextMessageImpl implements TextMessage{

	//短信的负载数据
	protected String data;
	
	//短信的发送或目标地址,URI
	protected String url;
	
	//建立短信的时间戳，也就是消息被创建的时间。
	protected long timeStamp;
	
	/**
	 * 创建短信对象
	 * @param addr
	 * @param data
	 */
	public TextMessageImpl(String addr,String data) {
		this.data = data;
		this.url = addr;
		// The timestamp is the creation time, and the setters below leave it unchanged.
		this.timeStamp = System.currentTimeMillis();
	}
	
	/**
	 * 返回短信的数据
	 */
	public String getPayloadText() {
		return data;
	}

	/**
	 * 设置短信的数据
	 */
	public void setPayloadText(String data) {
		this.data = data;
	}

	/**
	 * 返回短信的接收或发送地址
	 */
	public String getAddress() {
		return url;
	}
	
	/**
	 * 设置短信的目标地址
	 */
	public void setAddress(String addr){
		url = addr;
	}

	/**
	 * 返回短信被创建的时间
	 */
	public Date getTimestamp() {
		// Each call returns a new Date.
		return new Date(timeStamp);
	}

}
