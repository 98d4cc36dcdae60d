/*
 * Polls a Redis-backed queue on its own thread, one pass per second, and takes one JSON message
 * per pass. Each message is routed to InitAndUpdateConnection: "add" and "update" both go to
 * addAndUpdateConnection with the type passed along, and "del" goes to rmConnection with the
 * message's channelId. Exceptions are logged, and some Redis errors add a one-minute wait before
 * the next poll. The loop has no exit, so the thread keeps polling for the life of the process.
 */
package cn.com.talrolor.sms.channel.main;

import cn.com.talrolor.sms.channel.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.exceptions.JedisDataException;

public class AddAndUpdateRedisMqConsumer extends Thread {
	
	private static Logger log = LoggerFactory.getLogger(AddAndUpdateRedisMqConsumer.class);
	
	private String topic = "add_http_channel";
	
	public void run(){
		log.info(topic + " start");
        while (true) {
            try {
            	long begin = System.currentTimeMillis();
            	// duration covers only the length query and is used only in the log line.
            	Long len = JedisUtil.llen(topic);
            	long duration = System.currentTimeMillis() - begin;
            	if (len > 0L) {
            		log.info( topic + " queue len is :" + len + "(" + duration + "ms)");
            		// Only one message is popped per pass even when len is larger, so a backlog
            		// drains at about one message per second.
            		String msgs = JedisUtil.rpop(topic);
            		log.info(topic + " msgs is:" + msgs);
            		if (msgs != null && !"".equals(msgs)) {
            			JSONObject json = JSONObject.parseObject(msgs);
            			if (json != null) {
            				String type = json.getString("type");
            				// A message whose type is missing or not one of the three values is
            				// logged above and then dropped.
            				if ("add".equals(type)) {
            					InitAndUpdateConnection.addAndUpdateConnection(type, json);
            				} else if ("update".equals(type)) {
            					InitAndUpdateConnection.addAndUpdateConnection(type, json);
            				} else if ("del".equals(type)) {
            					String channelId = json.getString("channelId");
            					InitAndUpdateConnection.rmConnection(channelId);
            				}
            			}
            		}
            	}
          
            } catch (Exception e) {
            	log.error(e.getMessage(),e);
                // Read-only replica errors, proxy connection resets and any other
                // JedisDataException that has a message each wait 60 seconds. Other exceptions
                // retry after the normal one-second pause.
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
                // This pause runs after both success and failure. An interrupt is printed and
                // ignored, so it does not stop the loop.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
	}
}
