/*
 * Stores entries in a fixed-size array and hands them out in turn, skipping unhealthy ones.
 * Healthy entries (per `isOK`) are kept packed in slots 0..currentWaterLevel, and unhealthy ones
 * follow up to hightWaterLevel. `add` and `update` keep this order by swapping entries, and they
 * keep `keys` (key to slot) in step. `next` walks the cursor only over the healthy prefix.
 */
package com.sylaza.register.routing;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @description 循环轮数组
 *
 */
public abstract class RoundRobinArray<V> {    
	//数组当前可用元素最大索引
	private int currentWaterLevel = -1;
	//数组已存放元素最大索引
	private int hightWaterLevel  = -1;
	//轮询索引游标 每次后移一个索引
	private AtomicInteger cursor = new AtomicInteger(0);
	//数组最大长度
	private int maxLength;
	/**
	 * Slots above hightWaterLevel are null.
	 */
	private V[] array;
	private Object lock = new Object();
	//记录数组现存的key值 value是当前的数组索引
	private  Map<String,Integer> keys = null;

	@SuppressWarnings("unchecked")
	public RoundRobinArray(Class<V> type,int maxLength) {
		this.maxLength = maxLength;
		array = (V[]) Array.newInstance(type, maxLength);
		keys = new HashMap<String,Integer>(maxLength);
	}

	/**
	 * A null entity or a key that is already present is ignored silently. Only a full array
	 * throws.
	 */
	public void add(V entity) throws RoundRobinException{
	    if(null==entity){
			return ;
		}
		String key= getKey(entity);
		if(keys.containsKey(key)){
			return;
		}
		if(hightWaterLevel+1 >= maxLength){
			throw RoundRobinException.create(RoundRobinCode.ErrorCode.ArrayIsFull,maxLength+"");
		}
		synchronized (lock) {
			hightWaterLevel ++;
			if(!isOK(entity)){
				array[hightWaterLevel] = entity;
				keys.put(key,hightWaterLevel);
			}else{
				currentWaterLevel++;
				V v = array[currentWaterLevel];
				array[currentWaterLevel] = entity;
				if(currentWaterLevel!=hightWaterLevel){
					array[hightWaterLevel] = v;
				}
				keys.put(key,currentWaterLevel);
				if(null!=v){
					keys.put(getKey(v),hightWaterLevel);
				}
			}
		}
	}

	public void update(V entity) {
		if(null==entity){
			return ;
		}
		String key= getKey(entity);
		if(!keys.containsKey(key)){
			return;
		}
		synchronized (lock) {
			Integer index = keys.get(key);
			// Becoming healthy swaps the entity with the first non-OK slot, then grows the healthy
			// prefix by one.
			if(isOK(entity)){
				if(index>currentWaterLevel){
					currentWaterLevel++;
					V v = array[currentWaterLevel];
					array[index] = v;
					array[currentWaterLevel] = entity;

					keys.put(getKey(v),index);
					keys.put(key,currentWaterLevel);
				}
			}else{

				// Becoming unhealthy swaps the entity with the last healthy slot, then shrinks the
				// prefix. That way slots 0..currentWaterLevel still hold only OK entries.
				if(index<=currentWaterLevel){
					V v = array[currentWaterLevel];
					array[index] = v;
					array[currentWaterLevel] = entity;

					keys.put(getKey(v),index);
					keys.put(key,currentWaterLevel);

					currentWaterLevel--;
				}
			}
		}
	}

	/**
	 * `count` is passed both as the retry budget and as the limit quoted in the error message.
	 */
	public V next(int count) throws RoundRobinException{
		return next(count,count);
	}
 
	/**
	 * Each skipped non-OK entry uses up one try; after count tries it throws, so next(3) checks at
	 * most three slots. Synchronized, so concurrent callers cannot push the cursor past the last OK
	 * slot.
	 */
	private synchronized V next(int max,int count) throws RoundRobinException{
		if(count <=0){
			throw RoundRobinException.create(RoundRobinCode.ErrorCode.OverMaxRetryTimes,max+"");
		}
		if(currentWaterLevel == -1){
			throw RoundRobinException.create(RoundRobinCode.ErrorCode.EmptyEntity,"");
		}
		// The slot is read before the cursor moves. Wrapping at currentWaterLevel cycles 0..cur.
		// For example, with cur=2 the reads go 0,1,2,0,… The `>=` test also resets a cursor left
		// past a shrunken prefix.
		int cursorIndex = cursor.get();
		V v = array[cursorIndex];
		if(cursorIndex >= currentWaterLevel){
			cursor.set(0);
		} else {
			cursor.addAndGet(1);
		}
		if(!isOK(v)){
			return next(max,count - 1);
		}
		return v;
	}

	protected abstract  boolean isOK(V entity);

	protected abstract  String getKey(V entity);

	public int getMaxLength(){
		return maxLength;
	}
	//打印当前轮询的snapshot
	public String  print(){
		StringBuilder print = new StringBuilder("[");
       for(int i=0;i<maxLength;i++){
    	   V v = array[i];
    	   if(null==v){
    		   print.append(" ");
    	   }else{
    	     boolean isOK=isOK(v);
    	     print.append(isOK?"Y":"N");
    	   }
    	   if(i>hightWaterLevel){
    		   print.append(",...");
    		   break;
    	   }
    	   print.append(",");
       }
       print.append("]");
	   return print.toString();
	}

	 /**
	  * Returns the live map and array fields themselves.
	  */
	 public Map<String, Integer> getKeys() {
		 return keys;
	 }

	public V[] getArray(){
		return array;
	}
}
