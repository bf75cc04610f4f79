/*
 * Numbers each round-robin failure kind with an int constant, wrapped by an enum.
 * `RoundRobinException.create` switches on the enum's int to pick a message.
 */
package com.sylaza.register.routing;

/**
 * @description 轮循Common 
 * 
 * 
 */
public class RoundRobinCode {
	
	public static final int OverMaxRetryTimes = 0;
	public static final int EmptyEntity = 1;
	public static final int ArrayIsFull = 2;
	public static final int ExistsEntity = 3;
	public static final int CenterNotDefined = 4;
	public static final int ArrayNotDefined = 5;
	/**
	 * No case in `RoundRobinException.create` handles this code, so it falls to the default
	 * message.
	 */
	public static final int NameIsNullOrEmpty = 6;

	/**
	 * Each constant carries the matching int, so the exception's switch can use the `case` labels
	 * from the int fields.
	 */
	public static enum ErrorCode {

		ExistsEntity(RoundRobinCode.ExistsEntity),
		ArrayIsFull(RoundRobinCode.ArrayIsFull),
		EmptyEntity(RoundRobinCode.EmptyEntity),
		CenterNotDefined(RoundRobinCode.CenterNotDefined),
		ArrayNotDefined(RoundRobinCode.ArrayNotDefined),
		OverMaxRetryTimes(RoundRobinCode.OverMaxRetryTimes),
		NameIsNullOrEmpty(RoundRobinCode.NameIsNullOrEmpty);
 
		private int code ;
		
		public int getCode() {
			return code;
		}

		private ErrorCode(int code){
			this.code = code;
		}
	}
	
}
