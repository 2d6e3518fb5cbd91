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

	//消息连接的类型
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
		if (type == MessageConnection.TEXT_MESSAGE){
			return new TextMessageImpl(type,null);
		}
		if (type == MessageConnection.BINARY_MESSAGE){
			return new BinaryMessageImpl(type,null);
		}
		return null;
	}

	/**
	 * 模拟发送消息，等待一段时间后返回
	 */
	public void send(Message message) throws IOException, InterruptedIOException {
		if(message == null){
			throw new IllegalArgumentException("parameter can not be null");
		}
		
		//开始发送短信,请等待
		System.out.println("开始发送短信,请等待" + TIMER_LENGTH + "毫秒...");
		try {
			Thread.sleep(TIMER_LENGTH);
		} catch (InterruptedException e) {
			//do nothing
		}
		System.out.println("发送完毕，请查看模拟器所显示的结果");
	}
	
    public void close() throws IOException
    {
    }
}
