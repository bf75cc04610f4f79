/*
 * Defines the numeric registration error codes 0 through 9 and an enum that pairs each name with
 * its number through getCode. Callers pass enum values, while the int constants serve as switch
 * case labels. NoChildren and MutiAppDefined have no case of their own in
 * RegisterException.create, so they get its default message.
 */
package com.sylaza.register;

/**
 * Gateway服务注册异常码，可根据code定位异常
 *
 */
public class RegisterCode {

	/**
	 * Values must stay distinct, since two equal case labels in create would not compile.
	 */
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
	 * Each enum code is the constant of the same name, which the case labels in
	 * RegisterException.create use.
	 */
	public static enum ErrorCode {
		
		NameIsNull(RegisterCode.NameIsNull),
		
		PathNotExists(RegisterCode.PathNotExists),
		
		PathExists(RegisterCode.PathExists),
		
		StatIsNull(RegisterCode.StatIsNull),
		
		ZKNotInitialized(RegisterCode.ZKNotInitialized),
		
		ConfigFormatError(RegisterCode.ConfigFormatError),
		
		ConfigDataNotInitialized(RegisterCode.ConfigDataNotInitialized),
		
		NoChildren(RegisterCode.NoChildren),
		
		MutiAppDefined(RegisterCode.MutiAppDefined),
		
		MaxAsyncFailTimes(RegisterCode.MaxAsyncFailTimes);
		
		private int code;
		
		public int getCode() {
			return code;
		}
		
		private ErrorCode(int code) {
			this.code = code;
		}
	}
}
