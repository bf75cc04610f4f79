package com.sylaza.register;

/**
 * Gateway服务注册异常码，可根据code定位异常
 *
 */
public class RegisterCode {

	public static final int NameIsNull = 0;
	
	public static final int PathNotExists = 1;
	
	public static final int PathExists = 2;
	
	public static final int StatIsNull = 3;
	
	public static final int ZKNotInitialized = 4;
	
	public static final int ConfigFormatError = 5;
	
	public static final int ConfigDataNotInitialized = 6;
	
	public static final int NoChildren = 7;
	
	public static final int MutiAppDefined = 8;
	
	public static final int MaxAsyncFailTimes = 9;
	
	/**
	 * Each enum code must equal the constant of the same name, so the case labels in
	 * RegisterException.create stay valid.
	 */
	public static enum ErrorCode {
		
		NameIsNull(0),
		
		PathNotExists(1),
		
		PathExists(2),
		
		StatIsNull(3),
		
		ZKNotInitialized(4),
		
		ConfigFormatError(5),
		
		ConfigDataNotInitialized(6),
		
		NoChildren(7),
		
		MutiAppDefined(8),
		
		MaxAsyncFailTimes(9);
		
		private int code;
		
		public int getCode() {
			return code;
		}
		
		private ErrorCode(int code) {
			this.code = code;
		}
	}
}
