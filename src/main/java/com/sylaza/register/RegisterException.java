/*
 * Unchecked exception carrying one of the RegisterCode numbers and a message that create builds
 * from a fixed text for that code plus a caller parameter.
 */
package com.sylaza.register;

public class RegisterException extends RuntimeException {

	private static final long serialVersionUID = 3991710910863470492L;

	/**
	 * Kept here rather than passed to the superclass, so getMessage is overridden to return it,
	 * and setMessage can replace it.
	 */
	private String message;
	
	private int code;

	private RegisterException(int code, String message) {
		this.code = code;
		this.message = message;
	}
	
	/**
	 * MaxAsyncFailTimes places param inside its sentence; every other code appends it to the end.
	 */
	public static RegisterException create(RegisterCode.ErrorCode code, String param) {
		switch (code.getCode()) {
			case RegisterCode.NameIsNull:
				return new RegisterException(code.getCode(), "系统参数未配置" + param);
			case RegisterCode.PathNotExists:
				return new RegisterException(code.getCode(), "配置路径不存在" + param);
			case RegisterCode.PathExists:
				return new RegisterException(code.getCode(), "配置路径已存在" + param);
			case RegisterCode.StatIsNull:
				return new RegisterException(code.getCode(), "状态为空" + param);
			case RegisterCode.ZKNotInitialized:
				return new RegisterException(code.getCode(), "ZK连接未初始化" + param);
			case RegisterCode.ConfigFormatError:
				return new RegisterException(code.getCode(), "注册中心配置格式不正确" + param);
			case RegisterCode.ConfigDataNotInitialized:
				return new RegisterException(code.getCode(), "注册中心配置数据未初始化" + param);
			case RegisterCode.MaxAsyncFailTimes:
				return new RegisterException(code.getCode(), "连续同步失败" + param + "次，注册中心连接异常，客户端强制中断！");
			default:
				return new RegisterException(code.getCode(), "注册异常" + param);
		}
	}
	
	public int getCode() {
		return code;
	}
	
	@Override
	public String getMessage() {
		return this.message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
}
