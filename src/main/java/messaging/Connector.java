package messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * 模拟的连接工厂: 为 sms:// 地址打开消息连接
 */
public final class Connector {

	private Connector() {
	}

	/**
	 * 打开 sms://号码 形式的消息连接
	 */
	public static Connection open(String url) throws IOException {
		if (url == null || !url.startsWith("sms://")) {
			throw new IllegalArgumentException("unsupported url: " + url);
		}
		return new MessageConnectionImpl(url);
	}
}
