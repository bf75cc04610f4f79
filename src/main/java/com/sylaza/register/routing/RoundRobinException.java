/*
 * Signals round-robin failures with a message chosen from the error code. Callers use the static
 * factory because the constructor is private.
 */
package com.sylaza.register.routing;

/**
 * @description 轮循异常
 *
 */
public class RoundRobinException extends Exception {

	private static final long serialVersionUID = 3991710910863470492L;
	
	/**
	 * The message is kept in this field and returned by the overridden `getMessage`, because it is
	 * not passed to the `Exception` constructor.
	 */
	private String message;
	
	private RoundRobinException(String message){
		this.message = message;
	}

	
	/**
	 * Appends `param` (for example the limit or the array size) to the message for the code. Codes
	 * without a case get the generic message, and their `param` is dropped.
	 */
	public static RoundRobinException create(RoundRobinCode.ErrorCode code,String param){	
		switch (code.getCode()) {
		case RoundRobinCode.OverMaxRetryTimes:
			return new RoundRobinException("轮循超出最大尝试次数"+param);
		case RoundRobinCode.EmptyEntity:
			return new RoundRobinException("轮循数组为空"+param);
		case RoundRobinCode.ArrayIsFull:
			return new RoundRobinException("轮循数组已满"+param);		
		case RoundRobinCode.ExistsEntity:
			return new RoundRobinException("元素已存在，无法重复追加"+param);
		case RoundRobinCode.CenterNotDefined:
			return new RoundRobinException("服务中心未定义"+param);
		case RoundRobinCode.ArrayNotDefined:
			return new RoundRobinException("轮循数组未定义"+param);
		default:{
		  return new RoundRobinException("轮循异常");
		}
		}
	}

	@Override
	public String getMessage() {
		return message;
	}
}
