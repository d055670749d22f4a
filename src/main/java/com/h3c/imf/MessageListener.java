package com.h3c.imf;

import java.util.EventListener;

/**
 * 消息监听者。
 * 
 * 
 */
public interface MessageListener extends EventListener {
	/**
	 * 当有消息到达时回调。
	 * 
	 * @param me 消息事件对象<code>MessageEvent</code>。
	 */
	void onMessage(MessageEvent me);
}
