/*
 * Future for one request message that passes cancellation to the DefaultMessageService it was
 * built with. Two futures are equal, and hash alike, exactly when their requests are equal, so
 * equality follows MessageImpl.equals.
 */
package com.h3c.imf;

/**
 *消息Future的实现类。
 * 
 *
 */
class MessageFuture extends AbstractMessageFuture {
	
	/**
	 * 消息发送器的实现对象，用于消息发送。
	 */
	private DefaultMessageService msgService;
	
	/**
	 * 该方法为包级别公共方法，用于构造<code>MessageFuture</code>对象。
	 * @param service 消息发送器的实现对象。
	 * @param msg 原始请求消息
	 * 
	 */
	MessageFuture(DefaultMessageService service,MessageImpl msg) {
		super(msg);
		// A service is required because cancellImpl always delegates to it.
		if(null == service){
			throw new NullPointerException();
		}
		msgService = service;
		this.request = msg;
	}
	
	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if ((null != object) && (object.getClass() == this.getClass())) {
			MessageFuture myObj = (MessageFuture)object;
			return this.request.equals(myObj.request);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.request.hashCode();
	}
	
	@Override
	protected boolean cancellImpl() {
		return msgService.cancell(this);
	}

}
