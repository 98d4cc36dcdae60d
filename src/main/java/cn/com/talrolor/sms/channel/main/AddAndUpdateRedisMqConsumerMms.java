/*
 * Consumes the add_mms_http_channel queue with the same loop as the other consumers, passing work
 * to InitAndUpdateConnectionMms. Once per second it reads the queue length and, if that is
 * positive, pops one message and parses it as JSON. "add" and "update" share
 * addAndUpdateConnection, and "del" removes by channelId through rmConnection. Failures are
 * logged, some Redis errors pause the loop for a minute, and nothing ends the loop.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.exceptions.JedisDataException;

public class AddAndUpdateRedisMqConsumerMms extends Thread {
	
	private static Logger log = LoggerFactory.getLogger(AddAndUpdateRedisMqConsumerMms.class);
	
	private String topic = "add_mms_http_channel";
	
	public void run(){
		log.info(topic + " start");
        while (true) {
            try {
            	long begin = System.currentTimeMillis();
            	// The returned Long is unboxed in the test below, so a null length would throw and
            	// be handled by the catch block.
            	Long len = JedisUtil.llen(topic);
            	long duration = System.currentTimeMillis() - begin;
            	if (len > 0L) {
            		log.info( topic + " queue len is :" + len + "(" + duration + "ms)");
            		// One message per pass, whatever len reports.
            		String msgs = JedisUtil.rpop(topic);
            		log.info(topic + " msgs is:" + msgs);
            		if (msgs != null && !"".equals(msgs)) {
            			JSONObject json = JSONObject.parseObject(msgs);
            			if (json != null) {
            				// Types other than add, update and del are ignored after logging.
            				String type = json.getString("type");
            				if ("add".equals(type)) {
            					InitAndUpdateConnectionMms.addAndUpdateConnection(type, json);
            				} else if ("update".equals(type)) {
            					InitAndUpdateConnectionMms.addAndUpdateConnection(type, json);
            				} else if ("del".equals(type)) {
            					String channelId = json.getString("channelId");
            					InitAndUpdateConnectionMms.rmConnection(channelId);
            				}
            			}
            		}
            	}
          
            } catch (Exception e) {
            	log.error(e.getMessage(),e);
                // Each listed condition sleeps 60 seconds before the regular one-second wait.
                // Exceptions without a message, or other kinds, get only the one-second wait.
                if(e.getMessage() != null && e.getMessage().contains("NOREAD You can't read against a non-read redis")){
                	try {
    					Thread.sleep(1000L * 60L);
        			} catch (Exception e1) {
        				e1.printStackTrace();
					}
                }
                else if (e.getMessage() != null && e.getMessage().contains("ERR handle response, backend conn reset")) {
                	try {
    					Thread.sleep(60000L);
        			} catch (Exception e1) {
        				e1.printStackTrace();
					}
				}
                else if (e.getMessage() != null && e instanceof JedisDataException) {
                	try {
    					Thread.sleep(60000L);
        			} catch (Exception e1) {
        				e1.printStackTrace();
					}
				}
            }
            try {
                // Keeps the loop at most one pass per second. An interrupt is printed and the loop
                // carries on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
	}
}
