/*
 * Counts calls per wall-clock second for one channel and reports each finished second's count
 * through MQFactory. In controlSpeed, once the count reaches the given limit, it also pauses the
 * caller until the next second. lastsendsecond holds the epoch second being counted and atmi holds
 * the number of calls seen in it.
 */
package cn.com.talrolor.sms.channel.util;

import cn.com.talrolor.sms.channel.mq.MQFactory;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeedControlUtil {
	private final static Logger log = LoggerFactory.getLogger(SpeedControlUtil.class);
	
	
	private AtomicInteger atmi=new AtomicInteger();
	
	private long lastsendsecond=0L;
	
	/**
	 * 控制发送速度
	 * @param speed
	 */
	public void controlSpeed(int speed,JSONObject param){
		
		synchronized (param) {
			String channelId = param.getString("channelId");
			
			if(lastsendsecond>0){
				long currentsecond=System.currentTimeMillis();
				// currentsecond is in milliseconds here, so dividing by 1000 compares whole
				// seconds.
				if((currentsecond/1000) == lastsendsecond){
					int currentspeed=atmi.incrementAndGet();
					if(currentspeed>=speed) {
						// Waits until the next second starts. With lastsendsecond 1000 and the
						// call at 1000750 ms, sleep_time is 1001000 - 1000750 = 250 ms. The window
						// is not advanced here, so the next call falls into the other branch.
						long sleep_time=(lastsendsecond+1)*1000-currentsecond;
						if(sleep_time>=1L) {
							try {
								Thread.sleep(sleep_time);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						log.info("send sleep: " + sleep_time + ",currentspeed:"+currentspeed+",maxspeed:"+speed);

						String msg = "cs_"+channelId+"_"+lastsendsecond+"_"+currentspeed;
						MQFactory.getInstance().send(msg,"sms_channel_speed","speed");
					}
				}else{
					int currentspeed=atmi.get();
					log.info(",currentsecond:"+currentsecond+",currentspeed:"+currentspeed+",maxspeed:"+speed);

					String msg = "cs_"+channelId+"_"+lastsendsecond+"_"+currentspeed;
					MQFactory.getInstance().send(msg,"sms_channel_speed","speed");
					// Any different second ends the window. The old count is reported under the
					// old second, and this call starts the new window at a count of 1.
					lastsendsecond=(currentsecond/1000);
					atmi.set(1);
				}
			}else{
				lastsendsecond=System.currentTimeMillis()/1000;
				atmi.set(1);
			}
		}
		
	}
	
	/**
	 * 统计发送速度
	 */
	public void getSpeed(JSONObject param){
		
		synchronized (param) {
			if(lastsendsecond>0){
				long currentsecond=System.currentTimeMillis()/1000;
				// Same counting as controlSpeed, without the limit or the sleep.
				if(currentsecond == lastsendsecond){
					atmi.incrementAndGet();
				}else{
					String channelId = param.getString("channelId");
					int currentspeed=atmi.get();
					log.info(",currentsecond:"+currentsecond+",currentspeed:"+currentspeed);

					String msg = "cs_"+channelId+"_"+lastsendsecond+"_"+currentspeed;
					MQFactory.getInstance().send(msg,"sms_channel_speed","speed");
					lastsendsecond=currentsecond;
					atmi.set(1);
				}
			}else{
				lastsendsecond=System.currentTimeMillis()/1000;
				atmi.set(1);
			}
		}
		
	}

}
