/*
 * Thread base with volatile flags: close() sets stop; isDown() reports down.
 */
package cn.com.talrolor.sms.channel.mq;

public class HookThread extends Thread{

	protected volatile boolean stop = false; 
	
	protected volatile boolean down=false;
	
	public void close() {
		this.stop=true;
	}

	public boolean isDown() {
		return down;
	}
	
}
